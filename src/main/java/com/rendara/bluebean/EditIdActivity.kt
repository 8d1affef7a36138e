/*
 * Lets the user change their account ID. The field starts with the stored uid, and the Complete
 * button is enabled only while verification() accepts the text. A press rejects IDs made only of
 * digits, then asks for confirmation before calling UserInterface.modifyId. Success returns
 * RESULT_OK and closes the screen. Failure hides the loading view and shows the server's message.
 */
package com.rendara.bluebean

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.textWatcher
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.UserInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.StringUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import kotlinx.android.synthetic.main.activity_edit_id.*

class EditIdActivity : BaseToolbarActivity() {

    companion object {
        const val REQUEST_CODE = 108
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_id)
        title = "Aillo ID"
        setRightButtonText(getString(R.string.Complete))
        editContent.setText(AppSharePre.getPersonalInfo().uid)

        editContent.textWatcher {
            afterTextChanged {
                setRightButtonClickEnable(verification())
            }
        }
        // The watcher was attached after setText, so it never ran for the prefilled uid. The
        // button stays disabled until the user edits the field, even if the stored uid is already
        // valid.
        setRightButtonClickEnable(false)

        textRightView?.setOnClickListener {
            // This runs before the dialog, so an ID such as "123456" passes the length check but
            // is stopped here with a toast. This check and modifyId both use the untrimmed text.
            if (StringUtils.isInteger(editContent.text.toString())) {
                toast(getString(R.string.cannot_be_modified_pure_numbers))
                return@setOnClickListener
            }

            DialogHelper.showSimpleDialog(
                    this,
                    getString(R.string.id_can_only_modified_once),
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog?.dismiss()
                        // Both callbacks below dismiss this loading view, so it is hidden whether
                        // the request succeeds or fails.
                        showLoadingPromptView()
                        UserInterface.modifyId(editContent.text.toString(),
                                object : BaseRequestCallback<Any>() {
                                    override fun onSuccess(t: Any) {
                                        dismissPromptView()
                                        // No data intent is attached; the caller only learns that
                                        // the change succeeded.
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }

                                    override fun onFailure(code: Int?, message: String?) {
                                        // The base handling runs first. The message is shown only
                                        // when the server supplied one; a null message gives no
                                        // toast.
                                        super.onFailure(code, message)
                                        dismissPromptView()
                                        message?.let {
                                            toast(it)
                                        }
                                    }
                                })

                    }
            ).show()
        }
    }

    // The ID is valid when its trimmed length is between 6 and 18 characters.
    private fun verification(): Boolean {
        // Example: "  abc123  " trims to 6 characters and is accepted, while "abcde" (5
        // characters) keeps the button disabled.
        val length = editContent.text.toString().trim().length
        return length in 6 .. 18
    }
}
