package com.evnovik.im.activity

import android.Manifest

/**
 * The camera button of the group chat: with camera, storage and microphone granted, opens the
 * recorder that takes a photo or records a video for the room.
 */
internal class VoiceRecordAction(private val callback: InputBarCallback) : () -> Unit {
    override fun invoke() {
        val activity = callback.activity
        activity.rxPermissions!!
            .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
            .subscribe(PermissionGrantConsumer<Unit> {
                MediaRecorderActivity.start(activity, activity.getRoomId(), null, activity.groupInfo?.isEncrypt == 1)
            })
    }
}
