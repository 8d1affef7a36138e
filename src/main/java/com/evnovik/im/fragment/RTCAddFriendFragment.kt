package com.evnovik.im.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evnovik.im.R
import com.evnovik.im.activity.UidNonEmptyPredicate
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.FriendInfoDao

/**
 * Picks friends to add to a running multi-party call: every person not yet in the call (people only, as
 * ChooseLinkmanActivity lists them, not the app's own rooms), several at once; the chosen ones go to
 * onSelected on confirm.
 */
class RTCAddFriendFragment(private val onSelected: ((List<FriendInfo>) -> Unit)? = null) : DialogFragment() {
    private var inCall: List<String> = emptyList()

    fun show(manager: FragmentManager, tag: String, inCallUserIds: ArrayList<String>?) {
        inCall = inCallUserIds ?: emptyList()
        show(manager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val friends = FriendInfoDao.getFriends().filter { UidNonEmptyPredicate.test(it) && it.friend_id !in inCall }
        val checked = BooleanArray(friends.size)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.invite_friend)
            .setMultiChoiceItems(friends.map { it.showname ?: it.name }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.sure) { _, _ -> onSelected?.invoke(friends.filterIndexed { i, _ -> checked[i] }) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
