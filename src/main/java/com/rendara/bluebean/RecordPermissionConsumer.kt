package com.rendara.bluebean

import com.rendara.aillo.common.utils.SoftInputHelper

import io.reactivex.functions.Consumer

class RecordPermissionConsumer(private val outer: InputItemPermissionRequest) : Consumer<Boolean> {

    override fun accept(t: Boolean) {
        if (t) {
            outer.activity.isSoftOpen =
                SoftInputHelper.isSHowKeyboard(outer.activity, outer.activity.chatInput)
            MediaRecorderActivity.start(
                outer.activity,
                outer.activity.roomId,
                null,
                outer.activity.groupInfo?.isEncrypt == 1
            )
        }
    }

}
