/*
 * Watches the group chat input. When text arrives it collapses the input bar's open panel, and
 * when a single special character is typed while the keyboard shows it opens
 * ChooseAtPersonActivity. The length before each change is kept in startLength so that
 * onTextChanged can tell a length change from a same-length replacement.
 */
package com.rendara.bluebean

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.widget.InputBarLayout

internal class GroupChatInputTextWatcher(private val layout: InputBarLayout,
                                         private val activity: GroupChatActivity
) : TextWatcher {

    private var startLength = 0

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Reads chatInput rather than s, which assumes this watcher is attached to chatInput; its
        // text must not be null.
        startLength = activity.chatInput.text!!.toString().length
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isNotEmpty()) {
            // Replacing one character with another keeps the length the same, so isShowOpen stays
            // as it was.
            if (startLength != s.length)
                activity.isShowOpen = false
            //收起输入栏展开的面板
            if (layout.isShowOpen) {
                layout.collapse()
            }
            // Only the first inserted character is checked, and count == 1 limits this to
            // single-character typing; pasting three characters gives count 3 and no chooser.
            if (count > 0 && GroupChatActivity.isSpecialChar(s.subSequence(start, start + 1).toString())) {//需要 @ 功能
                if (count == 1) {
                    if (SoftInputHelper.isSHowKeyboard(activity, activity.chatInput)) {
                        val intent = Intent(activity, ChooseAtPersonActivity::class.java)
                        intent.putExtra("roomId", activity.roomId)
                        // The chosen person comes back through onActivityResult with request code
                        // 0x4d.
                        activity.startActivityForResult(intent, 0x4d)
                        SoftInputHelper.closeSoftKeyboard(activity.chatInput)
                    }
                }
            }
        }

    }

    override fun afterTextChanged(s: Editable) {}
}
