/*
 * Supplies a new default CameraInfo instance every time it is invoked.
 */
package com.evnovik.im.utils

import com.evnovik.im.core.model.CameraInfo
import kotlin.jvm.functions.Function0

/**
 *
 * description 相机信息
 *
 */
internal object CameraInfoProvider : Function0<CameraInfo> {

    override fun invoke(): CameraInfo {
        return CameraInfo()
    }
}
