/*
 * Handles input-bar actions for the group chat activity. Opening a panel clears any selection and
 * scrolls the list. Sending text builds a text message for the room. Camera and album clicks first
 * request runtime permissions through rxPermissions, and the results go to
 * CameraPermissionConsumer or AlbumPermissionConsumer, each of which gets this listener.
 */
package com.rendara.bluebean

import android.Manifest
import com.rendara.aillo.common.widget.InputBarLayout
import com.rendara.aillo.core.database.User
import com.rendara.aillo.core.model.MessageType
import helper.ChatHelper

internal class GroupChatInputListener(val activity: GroupChatActivity) : InputBarLayout.InputBarListener {

    override fun onOperate() {
        activity.chatAdapter.clearSelectAll()
        activity.scrollPosition()
    }

    override fun sendTextMessage(text: String) {
        // The text parameter is not used; the content is read again from chatInput so that the
        // User spans inside the same Editable can be collected.
        val content = activity.chatInput.text.toString()
        val message = ChatHelper.createTextMessage(content, null, activity.groupInfo?.roomId)
        // Each @-mention is a User span somewhere in the input; if there are none, atModelList is
        // left as createTextMessage set it.
        val userSpans = activity.chatInput.text?.getSpans(0, activity.chatInput.text?.length?:0, User::class.java)
        if (!userSpans.isNullOrEmpty()){
            message.atModelList = userSpans.toList()
        }
        activity.sendUtils?.sendMessageThree(MessageType.TEXT, message)

    }

    override fun onChatMoreClick() {
        activity.chatAdapter.clearSelectAll()
        activity.scrollPosition()
    }



    override fun onChatCameraClick() {
        // rxPermissions must be set before this click, or the !! throws.
        activity.rxPermissions!!
                .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(CameraPermissionConsumer(this))
    }

    override fun onChatAlbumClick() {
        activity.rxPermissions!!.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(AlbumPermissionConsumer(this))
    }

    override fun onChatEmojiClick() {
        activity.chatAdapter.clearSelectAll()
        activity.scrollPosition()
    }

}
