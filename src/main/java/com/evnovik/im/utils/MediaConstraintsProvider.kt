/*
 * Each invoke returns a new MediaConstraints with no mandatory or optional entries set.
 */
package com.evnovik.im.utils

import kotlin.jvm.functions.Function0
import org.webrtc.MediaConstraints

/**
 *
 * description 音视频配置
 *
 */
internal object MediaConstraintsProvider : Function0<MediaConstraints> {

    override fun invoke(): MediaConstraints {
        return MediaConstraints()
    }
}
