/*
 * Builds and shows AlertDialog variants: confirm prompts, a three-choice dialog, list pickers,
 * single-line and multi-line text input, and a file download dialog with progress. The
 * showSimpleDialog overloads fill in defaults and all end in the nine-argument version. Dialogs
 * are shown first and their buttons recolored afterwards, because AlertDialog.getButton returns
 * buttons only once the dialog's views exist. The download dialog is driven by an OkGo file
 * request tagged with a shared constant. Its callbacks create the dialog on start, update its
 * views on progress, and dismiss it before reporting success or failure to the listener.
 */
package com.rendara.aillo.common.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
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
import com.rendara.aillo.common.R
import com.rendara.aillo.common.widget.LinearProgressView
import com.rendara.aillo.common.widget.OneKeyClearEditText

import java.io.File

object DialogHelper {
    /**
     * Uses the "sure" and "cancel" strings, no negative listener and no overlay window. A cancel
     * tap therefore only closes the dialog.
     */
    fun showSimpleDialog(
        context: Context,
        message: CharSequence,
        onPositiveClickListener: DialogInterface.OnClickListener?,
        isCancel: Boolean = true
    ): AlertDialog {
        return showSimpleDialog(
            context, message, context.getString(R.string.sure), onPositiveClickListener,
            context.getString(R.string.cancel), null, false, isCancel
        )
    }

    /**
     * Produces a confirm-only dialog. Because isCancel is false, the full overload calls
     * setNegativeButton(null, null) and no negative button appears.
     */
    fun showSimpleDialog(
        context: Context,
        message: CharSequence,
        confirmText: CharSequence,
        onPositiveClickListener: DialogInterface.OnClickListener?
    ): AlertDialog {
        return showSimpleDialog(
            context, message, confirmText, onPositiveClickListener,
            null, null, false, false
        )
    }

    /**
     * Passes no title or icon, and light gray as the cancel text color.
     */
    fun showSimpleDialog(
        context: Context,
        message: CharSequence,
        confirmText: CharSequence,
        onPositiveClickListener: DialogInterface.OnClickListener?,
        cancelText: CharSequence?,
        onNegativeClickListener: DialogInterface.OnClickListener?,
        isOver: Boolean? = false,
        isCancel: Boolean = true
    ): AlertDialog {
        return showSimpleDialog(
            context, null, null, message,
            confirmText, onPositiveClickListener, cancelText, Color.LTGRAY, onNegativeClickListener, isOver, isCancel
        )
    }

    /**
     * isOver keeps its default of false, since isCancel is passed by name.
     */
    fun showSimpleDialog(
        context: Context, title: CharSequence?, icon: Drawable?, message: CharSequence?,
        confirmText: CharSequence,
        onPositiveClickListener: DialogInterface.OnClickListener?,
        cancelText: CharSequence?,
        onNegativeClickListener: DialogInterface.OnClickListener?,
        isCancel: Boolean = true
    ): AlertDialog {
        return showSimpleDialog(
            context, title, icon, message,
            confirmText, onPositiveClickListener, cancelText, Color.LTGRAY, onNegativeClickListener, isCancel = isCancel
        )
    }

    /**
     * Back presses and outside taps never close this dialog because of setCancelable(false). It
     * closes only through its buttons.
     */
    fun showSimpleDialog(
        context: Context, title: CharSequence?, icon: Drawable?, message: CharSequence?,
        confirmText: CharSequence,
        onPositiveClickListener: DialogInterface.OnClickListener?,
        cancelText: CharSequence?, cancelColor: Int,
        onNegativeClickListener: DialogInterface.OnClickListener?,
        isOver: Boolean? = false, isCancel: Boolean = true
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)

        // TextUtils.isEmpty treats null and "" alike, so either one leaves the title unset.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        if (icon != null) {
            builder.setIcon(icon)
        }
        builder.setMessage(message)
            .setPositiveButton(confirmText, onPositiveClickListener)
            .setCancelable(false)

        // isCancel only decides whether a negative button is added. With isCancel true but
        // cancelText null, no negative button appears either.
        if (isCancel) {
            if (cancelText != null) {
                builder.setNegativeButton(cancelText, onNegativeClickListener)
            }
        } else {
            builder.setNegativeButton(null, null)
        }

        val dialog = builder.create()
        // The window type must be set before show(). API 26 (O) and later use
        // TYPE_APPLICATION_OVERLAY; older releases use TYPE_SYSTEM_ALERT.
        if (isOver == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                dialog.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
            }
        }
        // Recoloring must follow show(). Before that, getButton returns null and
        // setDialogButtonColor silently does nothing.
        dialog.show()
        setDialogDefaultColor(dialog)
        // Runs after the default colors are applied, so cancelColor replaces the light gray set
        // there.
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, cancelColor)
        return dialog
    }

    /**
     * firstChoose is the positive button and secondChoose the negative one, both dark gray. cancel
     * is the neutral button in light gray. The builder's default cancelability is left unchanged.
     */
    fun showDoubleChooseDialog(
        context: Context, title: String, message: String,
        firstChoose: String, secondChoose: String, cancel: String,
        firstChooseClickListener: DialogInterface.OnClickListener,
        secondChooseClickListener: DialogInterface.OnClickListener,
        cancelClickListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context).setTitle(title)
            .setMessage(message)
            .setPositiveButton(firstChoose, firstChooseClickListener)
            .setNegativeButton(secondChoose, secondChooseClickListener)
            .setNeutralButton(cancel, cancelClickListener)
        val dialog = builder.create()
        dialog.show()
        setDialogButtonColor(dialog, AlertDialog.BUTTON_POSITIVE, Color.DKGRAY)
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, Color.DKGRAY)
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEUTRAL, Color.LTGRAY)
        return dialog
    }

    /**
     * Creates the dialog but does not show it; the caller must call show(). The listener's which
     * argument is the index of the tapped entry in items.
     */
    fun showItemsChooseDialog(
        context: Context,
        title: String?,
        items: Array<String>,
        onChooseClickListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context).setTitle(title)
            .setItems(items, onChooseClickListener)
        return builder.create()
    }

    /**
     * Same as the titled version: the dialog is created but not shown.
     */
    fun showItemsChooseDialog(
        context: Context,
        items: Array<String>,
        onChooseClickListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context).setItems(items, onChooseClickListener)
        return builder.create()
    }

    /**
     * Receives the dialog and the EditText's current text. The dialog is not dismissed
     * automatically, so an implementation must dismiss it once the input is accepted.
     */
    interface OnEditTextDialogPositiveClickListener {
        fun onClick(dialog: DialogInterface?, text: String?)
    }

    /**
     * Returns nothing, so the caller has no handle on the dialog. An empty message, content and
     * hint are used with plain text input.
     */
    fun showEditTextDialog(
        context: Context, title: CharSequence?,
        positiveClickListener: OnEditTextDialogPositiveClickListener?
    ) {
        showEditTextDialog(
            context, title, null, context.getString(R.string.sure),
            context.getString(R.string.cancel), null, null, InputType.TYPE_CLASS_TEXT, null, positiveClickListener, null
        )
    }

    /**
     * The dialog cannot be cancelled by back or outside taps. It closes only when a listener
     * dismisses it.
     */
    fun showEditTextDialog(
        context: Context, title: CharSequence?, message: CharSequence?,
        positiveText: String, negativeText: String,
        content: String? = null, hint: String? = null,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        digits: CharSequence? = null,
        positiveClickListener: OnEditTextDialogPositiveClickListener?,
        negativeClickListener: DialogInterface.OnClickListener?
    ): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        // The widget_edit_text layout's root must be an EditText, otherwise this cast throws
        // ClassCastException.
        val editText = LayoutInflater.from(context).inflate(R.layout.widget_edit_text, null, false) as EditText
        editText.apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }
        editText.setText(content)
        editText.hint = hint
        editText.inputType = inputType
        editText.textSize = 14F
        // Selecting all on focus lets typing replace prefilled content at once.
        editText.setSelectAllOnFocus(true)
        editText.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // When digits is given, only the characters in it are accepted from key input.
        if (digits != null) {
            editText.keyListener = DigitsKeyListener.getInstance(digits.toString())
        }
        val container = LinearLayout(context)
        val containerParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        container.layoutParams = containerParams
        // The padding values are raw pixels, not dp, so the visible inset changes with screen
        // density.
        container.setPadding(80, 20, 80, 0)
        container.addView(editText)
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message)
        }

        // The default negative action hides the keyboard and dismisses. A caller-supplied listener
        // replaces both and receives BUTTON_NEGATIVE as which.
        val negative = negativeClickListener ?: DialogInterface.OnClickListener { dialog, which ->
            SoftInputHelper.closeSoftKeyboard(editText)
            dialog.dismiss()
        }

        builder.setView(container)
            .setPositiveButton(positiveText, null)
            .setNegativeButton(negativeText, null)

        val dialog = builder.create()
        dialog?.show()
        // Button clicks are handled after show() so they don't dismiss the dialog automatically
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(editText)
            // A positive tap hides the keyboard and hands over the text. With a null listener, the
            // tap only hides the keyboard.
            positiveClickListener?.onClick(dialog, editText.text.toString())
        }
        dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener{
            negative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
        }
        setDialogDefaultColor(dialog)
        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one, such as the main thread. The keyboard request runs 100 ms after show(), once
        // the dialog has been laid out.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                SoftInputHelper.openSoftKeyboard(editText)
            }
        }, 100L)

        return dialog
    }

    /**
     * The EditText is fixed at exactly three lines with text aligned to the top. The container is
     * 180 dp wide with 32 dp side and 10 dp vertical padding; the field has 16 dp and 10 dp
     * padding. The positive button uses the default behavior, so the dialog dismisses after the
     * listener gets the text. Cancel closes it without a callback.
     */
    fun showLongEditTextDialog(
        context: Context, message: CharSequence?,
        listener: OnEditTextDialogPositiveClickListener
    ): AlertDialog {
        val editText = OneKeyClearEditText(context)
        val linearLayout = LinearLayout(context)
        linearLayout.layoutParams = ViewGroup.LayoutParams(DisplayUtils.dp2px(context, 180f),
            ViewGroup.LayoutParams.WRAP_CONTENT)
        editText.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT
        )
        editText.textSize = 14f
        val horizontalLinearPadding = DisplayUtils.dp2px(context,16f)
        val verticalLinearPadding = DisplayUtils.dp2px(context,10f)
        linearLayout.setPadding(horizontalLinearPadding * 2,verticalLinearPadding, horizontalLinearPadding * 2, verticalLinearPadding)
        editText.setPadding(horizontalLinearPadding, verticalLinearPadding,horizontalLinearPadding, verticalLinearPadding)
        editText.gravity = Gravity.TOP
        editText.background = ContextCompat.getDrawable(context, R.drawable.bg_white_bound_gray_4dp)
        editText.maxLines = 3
        editText.minLines = 3

        linearLayout.addView(editText)

        val dialog = AlertDialog.Builder(context).setMessage(message)
            .setPositiveButton(R.string.sure) { dialog, which -> listener.onClick(dialog, editText.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .setView(linearLayout)
            .create()
        dialog.show()
        return dialog
    }

    /**
     * 下載個檔案吧
     *
     * @param activity              上下文
     * @param downloadUrl           下載路徑
     * @param fileName              檔案名稱
     * @param cancelable            是否可以取消
     * @param onDownloadListener    下載結果回傳
     */
    fun showDownloadDialog(
        activity: Context, downloadUrl: String?,
        dir: String?, fileName: String?,
        identification: String?,
        cancelable: Boolean = true,
        onDownloadListener: OnDownloadListener? = null
    ) {
        // These are captured by the callbacks and stay null until onStart runs. Progress or
        // results arriving earlier find nothing to update or dismiss.
        var dialog: AlertDialog? = null
        var downloadView: View? = null
        // The file goes into a folder made of dir, or the app's external files directory when dir
        // is null, followed by identification. For example, dir "/data/x" and identification "v2"
        // give "/data/x/v2/<fileName>".
        OkGo.get<File>(downloadUrl).tag(DownloadFileTag)
            .execute(object: FileCallback("${dir ?: activity.getExternalFilesDir(null)?.path}${File.separator}$identification",fileName) {
                override fun onStart(request: Request<File, out Request<Any, Request<*, *>>>?) {
                    super.onStart(request)
                    downloadView = View.inflate(activity, R.layout.dialog_download, null)
                    dialog = AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.downloading))
                        .setCancelable(cancelable)
                        .also { builder ->
                            if (cancelable) {
                                // The cancel button appears only when cancelable is true. It
                                // cancels every OkGo request carrying DownloadFileTag, not just
                                // this download.
                                builder.setPositiveButton(R.string.cancel) { dialog, _ ->
                                    dialog.dismiss()
                                    OkGo.getInstance().cancelTag(DownloadFileTag)
                                }
                            }
                        }
                        .setView(downloadView)
                        .create()
                    dialog?.show()
                }

                override fun onSuccess(response: Response<File>?) {
                    dialog?.dismiss()
                    // The listener gets the downloaded File from the response body.
                    onDownloadListener?.onSuccess(response?.body())
                }

                override fun onError(response: Response<File>?) {
                    super.onError(response)
                    dialog?.dismiss()
                    onDownloadListener?.onFailure(response?.exception ?: throw NullPointerException())
                }

                override fun downloadProgress(progress: Progress?) {
                    super.downloadProgress(progress)
                    downloadView?.findViewById<LinearProgressView>(R.id.progressBar)?.let {progressBar ->
                        progressBar.setPrimaryRate((progress?.fraction ?: 0f) * 100)
                    }
                    downloadView?.findViewById<TextView>(R.id.tvProgress)?.let { textView ->
                        val str = "${Formatter.formatFileSize(progress?.currentSize)}/${Formatter.formatFileSize(progress?.totalSize)}"
                        textView.text = str
                    }
                }
            })
    }

    /**
     * Shared by every download started here, so cancelling the tag stops all of them together.
     */
    private const val DownloadFileTag = "download_file_tag"
    /**
     * onFailure gets the response's exception; onSuccess gets the saved file.
     */
    interface OnDownloadListener {
        fun onFailure(e: Throwable)
        fun onSuccess(file: File?)
    }


    /**
     * Returns the dialog for chaining. A null button id, or a button that does not exist yet,
     * leaves the dialog unchanged.
     */
    private fun setDialogButtonColor(dialog: AlertDialog, button: Int?, color: Int) = dialog.also {
        button?.let { dialog.getButton(it)?.setTextColor(color) }
    }

    /**
     * Sets the positive text to the theme blue and the negative text to light gray. Later calls
     * can override either one.
     */
    private fun setDialogDefaultColor(dialog: AlertDialog) {
        setDialogButtonColor(dialog, AlertDialog.BUTTON_POSITIVE,
            ContextCompat.getColor(dialog.context, R.color.basic_theme_colors_blue))
        setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, Color.LTGRAY)
    }

    /**
     * Like every recolor here, this has an effect only after the dialog has been shown.
     */
    fun setPositiveButtonColor(dialog: AlertDialog, color: Int) = setDialogButtonColor(dialog, AlertDialog.BUTTON_POSITIVE, color)

    fun setNegativeButtonColor(dialog: AlertDialog, color: Int) = setDialogButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, color)
}
