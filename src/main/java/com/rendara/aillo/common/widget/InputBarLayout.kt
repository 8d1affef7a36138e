/*
 * A chat input bar that inflates input_chat_layout into itself and wires up its text field, emoji
 * panel, audio recorder button and action icons. Send, camera, album, emoji and more taps are
 * passed on to an InputBarListener. The bar moves between an expanded row, with other_items shown
 * and a single-line field, and a collapsed row, with the send button and a three-line field. The
 * isShowOpen flag and the visibility of ivShowOther decide those moves. The emoji and extension
 * panels go through the InputAwareLayout passed to initEmoji, and until that call those panel
 * toggles do nothing.
 */
package com.rendara.aillo.common.widget

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiImageView
import com.vanniktech.emoji.emoji.Emoji
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener
import com.vanniktech.emoji.listeners.OnEmojiClickListener
import com.rendara.aillo.common.R
import com.rendara.aillo.common.ext.textWatcher
import com.rendara.aillo.common.listener.AudioTouchCallback
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.utils.Theme

class InputBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Last position reported by the record button's touch callback; reset() checks it against
     * 0x110.
     */
    private var audioState: Int = 0

    /**
     * 根布局对象
     */
    private var rootLinearLayout: InputAwareLayout? = null

    /**
     * Set only by the ivShowOther tap; while true, collapse() returns at once, so the expanded row
     * stays until a length-changing edit or inputOperate() clears it.
     */
    private var isShowOpen = false

    init {
        init()
    }

    /**
     * Must run before the emoji and more toggles, because every rootLinearLayout call below is a
     * safe call that is skipped while the field is null.
     */
    fun initEmoji(activity: Activity, mapView: AilloMapView, rootInputAwareLayout: InputAwareLayout) {
        findViewById<ChatMore>(R.id.chatMore).initRootView(activity, mapView)
        this.rootLinearLayout = rootInputAwareLayout
    }

    fun setChatMore(onMoreItemClickListener: ChatMore.OnMoreItemClickListener) {
        findViewById<ChatMore>(R.id.chatMore).setOnMoreItemClickListener(onMoreItemClickListener)
    }

    fun getChatMore(): ChatMore {
        return findViewById<ChatMore>(R.id.chatMore)
    }

    private fun init() {
        // Inflation has to come first, since every findViewById in this class looks up children of
        // the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.input_chat_layout, this)
        // 表情包选择
        val text = findViewById<EmojiEditText>(R.id.chatInput)
        val view = findViewById<MyEmojiView>(R.id.evMenu)
        view.setView(object : OnEmojiClickListener {
            override fun onEmojiClick(emoji: EmojiImageView, imageView: Emoji) {
                // A negative start means the field has no selection, so the emoji is appended.
                // Otherwise the selected range is replaced; a selection from 5 back to 2 replaces
                // characters 2 to 5 with the emoji's unicode.
                val start = text?.selectionStart ?: 0
                val end = text?.selectionEnd ?: 0
                if (start < 0) {
                    text?.append(imageView.unicode)
                } else {
                    text?.text?.replace(
                        Math.min(start, end),
                        Math.max(start, end),
                        imageView.unicode,
                        0,
                        imageView.unicode.length
                    )
                }
                // Records the emoji in the recent and variant lists, then refreshes the tapped
                // image.
                view.recent.addEmoji(imageView)
                view.variant.addVariant(imageView)
                emoji.updateEmoji(imageView)
            }
        }, object : OnEmojiBackspaceClickListener {
            override fun onEmojiBackspaceClick(v: View?) {
                // Builds a key-down DEL event flagged as coming from the soft keyboard, so the
                // field's own key handling does the delete rather than this code editing the text.
                val event = KeyEvent(
                    0.toLong(), 0.toLong(), KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL, 0,
                    0.toInt(), 0,
                    0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                )
                text.dispatchKeyEvent(event)
            }
        })
        findViewById<AudioRecorderButton>(R.id.btnAudioRecord).setAnchor(this)
        findViewById<AudioRecorderButton>(R.id.btnAudioRecord).setAudioTouchCallback(object : AudioTouchCallback{
            override fun onTouchCallback(position: Int) {
                audioState = position
            }
        })
        initAudioButton()
        //更多
        findViewById<ImageView>(R.id.ivShowOther).setOnClickListener {
            // The flag is set before expand() so that later collapse() calls are held back while
            // the expanded row is wanted.
            isShowOpen = true
            expand()
        }
        // 文本输入控制伸缩
        var startLength = 0
        findViewById<EmojiEditText>(R.id.chatInput).textWatcher {
            beforeTextChanged { s, start, count, after ->
                startLength = findViewById<EmojiEditText>(R.id.chatInput).text.toString().length
            }

            onTextChanged { s, start, before, count ->
                if (s != null) {
                    if (s.isNotEmpty()) {
                        if (startLength != s.length) {
                            isShowOpen = false
                        }
                        if (isShowOpen()) {
                            collapse()
                        }
                    }
                }
            }

        }
        //点击编辑
        findViewById<LinearLayout>(R.id.layout_edit).setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                // Hides the tap-to-edit overlay, focuses the field and opens the keyboard, then
                // runs the shared collapse path.
                findViewById<LinearLayout>(R.id.layout_edit).visibility = View.GONE
                findViewById<EmojiEditText>(R.id.chatInput).requestFocus()
                SoftInputHelper.openSoftKeyboard(findViewById<EmojiEditText>(R.id.chatInput))
                inputOperate()
            }
        })
        //点击编辑
        findViewById<EmojiEditText>(R.id.chatInput).setOnClickListener {
            inputOperate()
        }
        // 发送文本
        findViewById<ImageView>(R.id.ivSendButton).setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                // The !! throws if the field's text is null.
                val inputText = findViewById<EmojiEditText>(R.id.chatInput).text!!.toString()

                // 去掉首尾的空白及控制字符
                val s1 = inputText
                // Trims from both ends every character at or below ' ' (space and control codes).
                // The loop walks forward from the start until it meets a non-blank character, then
                // walks backward from the end. For "  hi \n", startIndex stops at 2 and endIndex
                // moves from 5 to 3, giving "hi". For all-blank or empty input the range is empty,
                // so nothing is sent.
                var flag: Boolean
                var startIndex = 0
                var endIndex = s1.length - 1
                var isBlankChar: Boolean
                flag = false
                while (startIndex <= endIndex) {
                    isBlankChar = s1[if (!flag) startIndex else endIndex] <= ' '
                    if (!flag) {
                        if (!isBlankChar) {
                            flag = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!isBlankChar) {
                            break
                        }
                        endIndex--
                    }
                }
                val trimInputText = inputText.subSequence(startIndex, endIndex + 1).toString()
                // The field is cleared only when something was actually sent.
                if (!TextUtils.isEmpty(trimInputText)) {//发送文字消息
                    inputBarListener?.sendTextMessage(trimInputText)
                    findViewById<EmojiEditText>(R.id.chatInput).setText("")
                }
            }
        })

        // 拓展
        findViewById<ImageView>(R.id.ivChatMore).setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                // Toggles the extension panel. If it is already the attached input, the code
                // switches back to the soft keyboard; otherwise the panel is shown. The listener
                // is told in both cases.
                emojiNormal()
                if (rootLinearLayout?.getCurrentInput() == findViewById<KeyboardHeightFrameLayout>(R.id.extContainerContainerLayout)) {
                    hideConversationExtension()
                    rootLinearLayout?.showSoftkey(findViewById<EmojiEditText>(R.id.chatInput))
                } else {
                    showConversationExtension()
                }
                inputBarListener?.onChatMoreClick()
            }
        })
        // 相机
        findViewById<ImageView>(R.id.ivChatCamera).setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                inputBarListener?.onChatCameraClick()
            }
        })
        // 相册
        findViewById<ImageView>(R.id.ivChatAlbum).setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                inputBarListener?.onChatAlbumClick()
            }
        })
        // 表情
        findViewById<ImageView>(R.id.chatEmoji).setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                // Same toggle for the emoji panel, with the emoji icon's selected state kept in
                // step with whether the panel is showing.
                if (rootLinearLayout?.getCurrentInput() == findViewById<KeyboardHeightFrameLayout>(R.id.emotionContainerFrameLayout)) {
                    rootLinearLayout?.showSoftkey(findViewById<EmojiEditText>(R.id.chatInput))
                    updateEmojiIcon(false)
                } else {
                    showEmotionLayout()
                    updateEmojiIcon(true)
                }
                inputBarListener?.onChatEmojiClick()
            }
        })


    }

    /**
     * 表情包显示
     */
    private fun showEmotionLayout() {
        rootLinearLayout?.show(findViewById<EmojiEditText>(R.id.chatInput), findViewById<KeyboardHeightFrameLayout>(R.id.emotionContainerFrameLayout))
    }

    private fun showConversationExtension() {
        rootLinearLayout?.show(findViewById<EmojiEditText>(R.id.chatInput), findViewById<KeyboardHeightFrameLayout>(R.id.extContainerContainerLayout))
    }

    private fun hideConversationExtension() {

    }

    private fun initAudioButton() {
        // Any theme position other than 0 gets the blue microphone icon.
        if (Theme.getThemePosition() != 0) {
            findViewById<AudioRecorderButton>(R.id.btnAudioRecord).setImageResource(R.mipmap.mic_icon_blue)
        } else {
            findViewById<AudioRecorderButton>(R.id.btnAudioRecord).setImageResource(R.mipmap.mic_icon)
        }
    }

    fun emojiNormal() {
        // Clears the emoji icon's selected state; called whenever another input takes over.
        findViewById<ImageView>(R.id.chatEmoji).isSelected = false
    }

    fun updateEmojiIcon(isShow: Boolean) {
        findViewById<ImageView>(R.id.chatEmoji).isSelected = isShow
    }

    fun endAudio(){
        findViewById<AudioRecorderButton>(R.id.btnAudioRecord).endAudio()
    }
    /**
     * shuru
     */
    private fun inputOperate() {
        // The flag must be cleared first, because collapse() returns early while isShowOpen is
        // true.
        isShowOpen = false
        collapse()
        emojiNormal()
        inputBarListener?.onOperate()
    }

    // 是否展开
    fun isShowOpen(): Boolean {
        // Judges expansion by the visibility of other_items, not by the isShowOpen flag.
        return findViewById<LinearLayout>(R.id.other_items).visibility == View.VISIBLE
    }

    fun getChatInput() = findViewById<EmojiEditText>(R.id.chatInput)

    fun setFinishRecorderCallBack(callback: AudioRecorderButton.AudioFinishRecorderCallBack) {
        findViewById<AudioRecorderButton>(R.id.btnAudioRecord).setFinishRecorderCallBack(callback)
    }

    /**
     * Shows the extra items, hides ivShowOther and the send button, and makes the field
     * single-line with the cursor at the end.
     */
    fun expand() {
        findViewById<LinearLayout>(R.id.other_items).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivShowOther).visibility = View.GONE
        findViewById<ImageView>(R.id.viewLine).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSendButton).visibility = View.GONE
        findViewById<EmojiEditText>(R.id.chatInput).inputType = InputType.TYPE_CLASS_TEXT
        findViewById<EmojiEditText>(R.id.chatInput).maxLines = 1
        findViewById<EmojiEditText>(R.id.chatInput).setSelection(findViewById<EmojiEditText>(R.id.chatInput).text.toString().length)
    }

    fun collapse() {
        if (isShowOpen) return
        // The input type is rewritten only when it is not already multi-line text. The field then
        // gets up to 3 lines, with the cursor moved to the end.
        if (findViewById<EmojiEditText>(R.id.chatInput).inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
            findViewById<EmojiEditText>(R.id.chatInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            findViewById<EmojiEditText>(R.id.chatInput).setSingleLine(false)
            findViewById<EmojiEditText>(R.id.chatInput).maxLines = 3
            findViewById<EmojiEditText>(R.id.chatInput).setSelection(findViewById<EmojiEditText>(R.id.chatInput).text!!.toString().length)
        }
        // A GONE ivShowOther marks the state left by expand(). After tmpStyle() it is INVISIBLE
        // instead, so this block leaves those views alone.
        if (findViewById<ImageView>(R.id.ivShowOther).visibility == View.GONE) {
            findViewById<ImageView>(R.id.ivShowOther).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivSendButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.viewLine).visibility = View.GONE
            findViewById<LinearLayout>(R.id.other_items).visibility = View.GONE
        }
    }

    fun tmpStyle() {
        // INVISIBLE keeps the icon's space in the layout and, unlike GONE, keeps collapse() from
        // restoring it.
        findViewById<ImageView>(R.id.ivShowOther).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivSendButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.viewLine).visibility = View.GONE
        findViewById<LinearLayout>(R.id.other_items).visibility = View.GONE
    }

    fun reset() {
        // When the last recorder position was 0x110, the input layout is shown again and the
        // recorder dialog's tips and timer are updated. In every case the attached panel is hidden
        // and the emoji icon is reset.
        if (audioState == 0x110) {
            findViewById<LinearLayout>(R.id.input_layout).visibility = View.VISIBLE
            findViewById<AudioRecorderButton>(R.id.btnAudioRecord).getmDialogManager().updateTips(context.getString(R.string.release_your_finger_and_cancel_sending))
            findViewById<AudioRecorderButton>(R.id.btnAudioRecord).getmDialogManager().stopTime()
        }
        rootLinearLayout?.hideAttachedInput(true)
        emojiNormal()
    }

    /**
     * Callbacks for the bar's user actions; onOperate fires whenever the user starts editing the
     * text.
     */
    interface InputBarListener {
        /**
         * 发送文本消息
         */
        fun sendTextMessage(textContent: String)

        fun onChatEmojiClick()

        fun onChatCameraClick()

        fun onChatAlbumClick()

        fun onOperate()

        fun onChatMoreClick()

    }

    /**
     * Stays null until setInputBarListener is called, and until then every event is dropped
     * through the safe calls.
     */
    private var inputBarListener: InputBarListener? = null

    fun setInputBarListener(inputBarListener: InputBarListener){
        this.inputBarListener = inputBarListener
    }

    fun showNoInputLayout(){
        // Swaps the whole input row for the no-input layout; showInputLayout reverses it.
        findViewById<LinearLayout>(R.id.llInputLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llNoInputLayout).visibility = View.VISIBLE
    }

    fun showInputLayout(){
        findViewById<LinearLayout>(R.id.llNoInputLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llInputLayout).visibility = View.VISIBLE
    }

}
