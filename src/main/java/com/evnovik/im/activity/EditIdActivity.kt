/*
 * Lets the user choose a new account ID and sends it to the server after a confirmation dialog.
 * After each edit, verification checks the trimmed length and decides whether the Complete button
 * is enabled. The button starts disabled until the first edit. A click refuses all-digit input,
 * then asks for confirmation, shows a loading view and calls UserInterface.modifyId. On success
 * the activity closes with RESULT_OK and carries no data.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.textWatcher
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import kotlinx.android.synthetic.main.activity_edit_id.*

class EditIdActivity : BaseToolbarActivity() {

    companion object {
        const val REQUEST_CODE = 108
    }

    fun verification(): Boolean {
        val content = editContent.text.toString().trim()
        val length = content.length
        // The range is inclusive and applies to the trimmed text: "abcde" (5) fails, six to
        // eighteen characters pass, and 19 fails. No input filter caps this field, so longer text
        // can be typed but leaves the button disabled.
        return length in 6..18
    }
  
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_id)
        setTitle("ID")
        setRightButtonText(getString(R.string.Complete))
        // While the field is empty, the hint shows the current uid from the saved personal info.
        editContent.hint = getString(R.string.default_id, AppSharePre.getPersonalInfo().uid)



        editContent.textWatcher {
            afterTextChanged {
                setRightButtonClickEnable(verification())
            }
        }
        setRightButtonClickEnable(false)
        getTextRightView()?.setOnClickListener {
            // Trimmed text accepted by StringUtils.isInteger is refused here, before any dialog
            // or request.
            if (StringUtils.isInteger(editContent.text.toString().trim())) {
                toast(getString(R.string.cannot_be_modified_pure_numbers))
                return@setOnClickListener
            }
 

            DialogHelper.showSimpleDialog(this, getString(R.string.id_can_only_modified_once), DialogInterface.OnClickListener { dialogInterface, _ ->
                dialogInterface?.dismiss()
                showLoadingPromptView()

                // Sends the trimmed text; the loading view is dismissed on both failure and
                // success.
                UserInterface.modifyId(editContent.text.toString().trim(), object : BaseRequestCallback<Any>() {
                    // The activity stays open on failure so the user can edit and retry; a null
                    // message shows no toast.
                    override fun onFailure(code: Int?, message: String?) {
                        super.onFailure(code, message)
                        dismissPromptView()
                        message?.let {
                            toast(message)
                        }
                    }

                    override fun onSuccess(t: Any) {
                        dismissPromptView()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })

            }).show()
 
        }

    }
 
}
