/*
 * Watches the chat input. beforeTextChanged stores the input's length in startLength, and
 * onTextChanged compares it with the new length to clear the activity's isShowOpen flag. Any
 * non-empty edit also collapses the input bar's open panel. A single typed character that
 * isSpecialChar accepts opens ChooseAtPersonActivity, but only while the soft keyboard is showing.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher

import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.widget.InputBarLayout

class InputTextWatcher(
    private val layout: InputBarLayout,
    private val activity: GroupChatActivity
) : TextWatcher {

    /**
     * Length of the chat input just before the current edit.
     */
    private var startLength: Int = 0

    /**
     * 编辑框内容改变之前执行
     *
     * s    原始字符串
     * start    被改变部分的初始位置
     * count    被改变部分的原始长度
     * after    改变后的长度
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // 1.获取编辑框内容改变之前的数据
        val chatInput = activity.chatInput
        startLength = chatInput.text!!.toString().length
    }

    /**
     * 编辑框内容改变的时候
     *
     * s    改变后的字符串
     * start    被改变部分的初始位置
     * before    被改变部分的原始长度
     * count    被改变部分的改变后的长度
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isNotEmpty()) {
            if (startLength != s.length) {
                activity.isShowOpen = false
            }
            if (layout.isShowOpen()) {
                layout.collapse()
            }
            // Only a one-character insertion qualifies: pasting two characters gives count 2 and
            // is skipped, and the character checked is the one at start.
            if (count > 0 && GroupChatActivity.isSpecialChar(
                    s.subSequence(start, start + 1).toString()
                ) && count == 1
            ) {
                if (SoftInputHelper.isSHowKeyboard(
                        activity,
                        activity.chatInput
                    )
                ) {
                    val intent = Intent(activity, ChooseAtPersonActivity::class.java)
                    intent.putExtra("roomId", activity.getRoomId())
                    // Request code 77 marks the ChooseAtPersonActivity result when it returns; the
                    // keyboard is closed after launch.
                    activity.startActivityForResult(intent, 77)
                    SoftInputHelper.closeSoftKeyboard(activity.chatInput)
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {

    }

}
