package com.rendara.bluebean

import com.rendara.aillo.common.matisse.GlideEngine
import com.rendara.aillo.common.matisse.Matisse
import com.rendara.aillo.common.matisse.MimeType
import com.rendara.aillo.common.utils.SoftInputHelper

import io.reactivex.functions.Consumer

class AlbumPermissionConsumer(private val outer: InputItemPermissionRequest) : Consumer<Boolean> {

    override fun accept(t: Boolean) {
        if (t) {
            outer.activity.isSoftOpen =
                SoftInputHelper.isSHowKeyboard(outer.activity, outer.activity.chatInput)

            Matisse.from(outer.activity)
                .choose(MimeType.ofAll(), false)
                .countable(false)
                .theme(R.style.Matisse_Zhihu)
                .originalEnable(true)
                .maxOriginalSize(10 * 1024 * 1024)
                .maxSelectable(9)
                .crypto(outer.activity.groupInfo?.isEncryptGroup == 1)
                .imageEngine(GlideEngine())
                .forResult(23)
        }
    }
}
