/*
 * Builds, shows and returns AlertDialogs for the app: confirm/cancel prompts, a three-choice
 * prompt, item lists, text-entry dialogs and a download progress dialog. Every showSimpleDialog
 * overload ends in the eleven-argument version, which builds the dialog, shows it and only then
 * recolors its buttons, since getButton has nothing to return before the dialog is shown. The
 * text-entry dialogs place an EditText inside a padded LinearLayout used as the dialog view, and
 * hand the typed string to an OnEditTextDialogPositiveClickListener. The download dialog is driven
 * by OkGo's FileCallback: it is created in onStart, updated on progress, and dismissed on success
 * or error before the OnDownloadListener is called.
 */
package com.evnovik.im.common.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request

import com.evnovik.im.common.R
import com.evnovik.im.common.widget.LinearProgressView
import com.evnovik.im.common.widget.OneKeyClearEditText

import java.io.File

object DialogHelper {

    /**
     * @param context
     * @param title 不要也传null
     * @param message
     * @param confirmText
     * @param confirmListener
     * @param cancelText
     * @param cancelListener
     * @return
     */
    fun showSimpleDialog(context: Context, title: CharSequence?, icon: Drawable?,
                         message: CharSequence?, confirmText: CharSequence,
                         confirmListener: DialogInterface.OnClickListener?, cancelText: CharSequence?,
                         cancelListener: DialogInterface.OnClickListener?, canceled: Boolean = true): AlertDialog {
        // Forwards with a light gray cancel button and isSystem false, so this dialog never uses
        // an overlay window type.
        return showSimpleDialog(context, title, icon, message, confirmText, confirmListener,
                cancelText, Color.LTGRAY, cancelListener, false, canceled)
    }

    fun showSimpleDialog(context: Context, message: CharSequence, confirmText: CharSequence,
                         confirmListener: DialogInterface.OnClickListener?): AlertDialog {
        // canceled is false, so the dialog has only the confirm button and no cancel button.
        return showSimpleDialog(context, message, confirmText, confirmListener, null, null, false, false)
    }

    fun showSimpleDialog(context: Context, message: CharSequence,
                         confirmListener: DialogInterface.OnClickListener?): AlertDialog {
        // Shows the localized sure/cancel buttons; the cancel button has no listener, so clicking
        // it only dismisses the dialog.
        return showSimpleDialog(context, message, context.getString(R.string.sure),
                confirmListener, context.getString(R.string.cancel), null, false, true)
    }

    fun showSimpleDialog(context: Context, message: CharSequence,
                         confirmListener: DialogInterface.OnClickListener?, canceled: Boolean = true): AlertDialog {
        return showSimpleDialog(context, message, context.getString(R.string.sure),
                confirmListener, context.getString(R.string.cancel), null, false, canceled)
    }

    fun showSimpleDialog(context: Context, message: CharSequence, confirmText: CharSequence,
                         confirmListener: DialogInterface.OnClickListener?,
                         cancelText: CharSequence?, cancelListener: DialogInterface.OnClickListener?,
                         isSystem: Boolean? = false, canceled: Boolean = true): AlertDialog {
        // No title and no icon, with a light gray cancel button.
        return showSimpleDialog(context, null, null, message, confirmText, confirmListener,
                cancelText, Color.LTGRAY, cancelListener, isSystem, canceled)
    }

    fun showDoubleChooseDialog(context: Context, title: String, message: String,
                               firstChoose: String, secondChoose: String, cancel: String,
                               firstChooseClickListener: DialogInterface.OnClickListener,
                               secondChooseClickListener: DialogInterface.OnClickListener,
                               cancelClickListener: DialogInterface.OnClickListener): AlertDialog {
        // Positive, negative and neutral map to the first choice, second choice and cancel, in
        // that order.
        val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(firstChoose, firstChooseClickListener)
                .setNegativeButton(secondChoose, secondChooseClickListener)
                .setNeutralButton(cancel, cancelClickListener)
                .create()
        dialog.show()
        // Colors are set after show() because the buttons only exist once the dialog has been
        // shown.
        setDialogButtonColor(dialog, AlertDialog.BUTTON_POSITIVE, Color.DKGRAY)
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, Color.DKGRAY)
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEUTRAL, Color.LTGRAY)
        return dialog
    }

    fun showSimpleDialog(context: Context, title: CharSequence?, icon: Drawable?,
                         message: CharSequence?, confirmText: CharSequence,
                         confirmListener: DialogInterface.OnClickListener?, cancelText: CharSequence?,
                         cancelColor: Int, cancelListener: DialogInterface.OnClickListener?,
                         isSystem: Boolean? = false, canceled: Boolean = true): AlertDialog {
        val builder = AlertDialog.Builder(context)
        // An empty or null title leaves the builder without a title, so no title area is shown.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        if (icon != null) {
            builder.setIcon(icon)
        }
        builder.setMessage(message).setPositiveButton(confirmText, confirmListener)
        // Back press and outside taps never close this dialog; canceled only decides whether a
        // cancel button exists.
        builder.setCancelable(false)
        if (canceled) {
            if (cancelText != null) {
                builder.setNegativeButton(cancelText, cancelListener)
            }
        } else {
            // A null label means AlertDialog shows no negative button.
            builder.setNegativeButton(null, null)
        }
        val dialog = builder.create()
        if (isSystem == true) {
            // On API 26 and later TYPE_SYSTEM_ALERT is deprecated for apps, so
            // TYPE_APPLICATION_OVERLAY is used instead; either type needs the draw-over-other-apps
            // permission to show.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                dialog.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
            }
        }
        dialog.show()
        setDialogDefaultColor(dialog)
        // Replaces the light gray that setDialogDefaultColor just gave the negative button with
        // cancelColor.
        setNegativeButtonColor(dialog, cancelColor)
        return dialog
    }


    fun showItemsChooseDialog(context: Context, items: Array<String>,
                              onChooseClickListener: DialogInterface.OnClickListener): AlertDialog {
        // Returned without show(); the caller must show it, and the click listener receives the
        // index of the chosen item.
        return AlertDialog.Builder(context).setItems(items, onChooseClickListener).create()
    }

    fun showItemsChooseDialog(context: Context, title: String?, items: Array<String>, onChooseClickListener: DialogInterface.OnClickListener): AlertDialog {
        return AlertDialog.Builder(context).setTitle(title).setItems(items, onChooseClickListener).create()
    }

    fun showLongEditTextDialog(context: Context, message: CharSequence?,
                               listener: OnEditTextDialogPositiveClickListener): AlertDialog {
        val editText = OneKeyClearEditText(context)
        val frameLayout = LinearLayout(context)
        // The container is 180 dp wide, converted to pixels by DisplayUtils.dp2px.
        val frameLayoutParams = ViewGroup.LayoutParams(DisplayUtils.dp2px(context, 180f), ViewGroup.LayoutParams.WRAP_CONTENT)
        frameLayout.layoutParams = frameLayoutParams
        editText.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        editText.textSize = 14f
        val leftRightPadding = DisplayUtils.dp2px(context, 16f)
        val topBottonPadding = DisplayUtils.dp2px(context, 10f)
        // The outer container gets twice the side padding, 32 dp per side, so the box sits inset
        // from the dialog edges; the edit text itself gets 16 dp sides and 10 dp top and bottom.
        frameLayout.setPadding(leftRightPadding * 2, topBottonPadding, leftRightPadding * 2, topBottonPadding)
        editText.setPadding(leftRightPadding, topBottonPadding, leftRightPadding, topBottonPadding)
        editText.gravity = Gravity.TOP
        editText.background = ContextCompat.getDrawable(context, R.drawable.bg_white_bound_gray_4dp)
        // Min and max lines both 3 keep a fixed three-line box that scrolls once longer text is
        // typed.
        editText.maxLines = 3
        editText.minLines = 3
        frameLayout.addView(editText)
        // The positive button keeps AlertDialog's default auto-dismiss, so the listener is handed
        // the text after the dialog has begun closing; cancel with a null listener simply
        // dismisses.
        val dialog = AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.sure) { dialogInterface, _ -> listener.onClick(dialogInterface, editText.text.toString()) }
                .setNegativeButton(R.string.cancel, null)
                .setView(frameLayout)
                .create()
        dialog.show()
        return dialog
    }

    fun showEditTextDialog(context: Context, title: CharSequence?,
                           listener: OnEditTextDialogPositiveClickListener?) {
        // Opens with no message, no preset text or hint, plain text input and no character filter;
        // the returned dialog is discarded.
        showEditTextDialog(context, title, null, context.getString(R.string.sure),
                context.getString(R.string.cancel), null, null, InputType.TYPE_CLASS_TEXT,
                null, listener, null)
    }

    interface OnEditTextDialogPositiveClickListener {
        fun onClick(dialog: DialogInterface, text: String)
    }

    /**
     * @param context
     * @param title
     * @param positiveText
     * @param negativeText
     * @param listener
     * @param cancelClickListener
     * @return
     */
    fun showEditTextDialog(context: Context, title: CharSequence?, message: CharSequence?,
                           positiveText: String, negativeText: String, currentText: String? = null,
                           hintText: String? = null, inputType: Int = InputType.TYPE_CLASS_TEXT, filterChar: CharSequence? = null,
                           listener: OnEditTextDialogPositiveClickListener?,
                           cancelClickListener: DialogInterface.OnClickListener?): AlertDialog {
        val altDigBuilder = AlertDialog.Builder(context)
        altDigBuilder.setCancelable(false)

        // Inflated with no parent, so layout params from the XML root are replaced by the ones set
        // below.
        val editText = LayoutInflater.from(context).inflate(R.layout.widget_edit_text, null, false) as EditText
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.setText(currentText)
        editText.hint = hintText
        editText.inputType = inputType
        editText.textSize = 14f
        // The preset currentText is selected when focused, so typing replaces it instead of
        // appending.
        editText.setSelectAllOnFocus(true)
        editText.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (filterChar != null) {
            // Limits typed characters to those in filterChar, e.g. "0123456789" allows digits
            // only; setting a key listener also resets the input type to the listener's own,
            // overriding inputType.
            editText.keyListener = DigitsKeyListener.getInstance(filterChar.toString())
        }
        val editContainer = LinearLayout(context)
        editContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Padding is in raw pixels, not dp, so it looks narrower on denser screens.
        editContainer.setPadding(80, 20, 80, 0)
        editContainer.addView(editText)

        if (!TextUtils.isEmpty(title)) {
            altDigBuilder.setTitle(title)
        }
        if (!TextUtils.isEmpty(message)) {
            altDigBuilder.setMessage(message)
        }
        // When the caller supplies cancelClickListener, it replaces this default in full, so
        // closing the keyboard and dismissing the dialog become the caller's job.
        val dialogClickListener = cancelClickListener ?: DialogInterface.OnClickListener { dialog, _ ->
            SoftInputHelper.closeSoftKeyboard(editText)
            dialog.dismiss()
        }
        // Null listeners here are replaced after show() by listeners on the buttons themselves,
        // which bypasses AlertDialog's auto-dismiss; the dialog stays open until the listener
        // closes it, letting callers reject bad input.
        altDigBuilder.setView(editContainer).setPositiveButton(positiveText, null).setNegativeButton(negativeText, null)
        val dialog = altDigBuilder.create()
        dialog.show()
        val confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Only hides the keyboard and reports the text; the listener must dismiss the dialog
        // itself.
        confirmButton.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(editText)
            listener?.onClick(dialog, editText.text.toString())
        }
        val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Reports BUTTON_NEGATIVE as which, matching what a normal AlertDialog negative click
        // would pass.
        cancelButton.setOnClickListener { dialogClickListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE) }
        setDialogDefaultColor(dialog)
        // Opens the keyboard 100 ms after show(), once the just-shown dialog's edit text can take
        // focus.
        Handler().postDelayed({ SoftInputHelper.openSoftKeyboard(editText) }, 100)
        return dialog
    }

    /**
     * A null whichButton leaves the dialog untouched; the dialog is returned so calls can be
     * chained.
     */
    private fun setDialogButtonColor(dialog: AlertDialog, whichButton: Int?, color: Int): AlertDialog {
        if (whichButton != null) {
            val button = dialog.getButton(whichButton)
            button.setTextColor(color)
        }
        return dialog
    }

    private fun setDialogDefaultColor(dialog: AlertDialog) {
        // Positive uses the color from Theme.getThemeColor(), negative light gray; callers may
        // override either afterwards.
        setDialogButtonColor(dialog, AlertDialog.BUTTON_POSITIVE, Theme.getThemeColor())
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, Color.LTGRAY)
    }

    fun setPositiveButtonColor(dialog: AlertDialog, color: Int): AlertDialog {
        return setDialogButtonColor(dialog, AlertDialog.BUTTON_POSITIVE, color)
    }

    fun setNegativeButtonColor(dialog: AlertDialog, color: Int): AlertDialog {
        return setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, color)
    }

    interface OnDownloadListener {
        fun onSuccess(file: File?)
        fun onFailure(throwable: Throwable)
    }

    fun showDownloadDialog(activity: Context, url: String?, downloadDirPath: String?, newFileName: String?, tag: String?,
                           cancelable: Boolean = true,
                           listener: OnDownloadListener? = null) {
        var dialog: AlertDialog? = null
        var view: View? = null
        // The fixed tag matches the one CancelDownloadClickListener cancels, so its button aborts
        // this request along with any other request carrying the same tag; the tag parameter is
        // used only as a subfolder name.
        var request = OkGo.get<File>(url).tag("download_file_tag")
        // Saves under downloadDirPath, or else the app's external files directory, plus the tag as
        // a subfolder, e.g. "/x/files" and "apk" give "/x/files/apk".
        val path = (downloadDirPath ?: activity.getExternalFilesDir(null)?.path) + File.separator + tag

        request.execute(object : FileCallback(path, newFileName) {
            override fun onStart(request: Request<File, out Request<*, *>>?) {
                super.onStart(request)
                // The dialog is built when the request starts, and view and dialog are captured
                // variables shared by all the callbacks below.
                view = View.inflate(activity, R.layout.dialog_download, null)
                val builder = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.downloading)).setCancelable(cancelable)
                if (cancelable) {
                    // The cancel button is labeled cancel but set as the positive button; it
                    // dismisses the dialog and cancels the download.
                    builder.setPositiveButton(R.string.cancel, CancelDownloadClickListener.CANCEL_DOWNLOAD_CLICK_LISTENER)
                }
                dialog = builder.setView(view).create()
                dialog?.show()
            }

            override fun downloadProgress(progress: Progress?) {
                super.downloadProgress(progress)
                // fraction runs from 0 to 1 and is scaled to a percentage, e.g. 0.25 gives 25; a
                // null progress shows 0.
                view?.findViewById<LinearProgressView>(R.id.progressBar)?.setPrimaryRate(((progress?.fraction ?: 0f) * 100).toFloat())
                // Shows downloaded size over total size, each formatted by
                // Formatter.formatFileSize.
                view?.findViewById<TextView>(R.id.tvProgress)?.text = "${Formatter.formatFileSize(progress?.currentSize)}/${Formatter.formatFileSize(progress?.totalSize)}"
            }

            override fun onSuccess(response: Response<File>?) {
                dialog?.dismiss()
                // Closes the progress dialog before handing the saved file to the listener.
                listener?.onSuccess(response?.body())
            }

            override fun onError(response: Response<File>?) {
                super.onError(response)
                dialog?.dismiss()
                // Closes the dialog, then passes the request's exception to the listener.
                listener?.onFailure(response?.exception!!)
            }
        })
    }
}
