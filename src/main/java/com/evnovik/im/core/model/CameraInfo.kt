/*
 * Camera options. isFront starts false and isFull starts true.
 */
package com.evnovik.im.core.model

data class CameraInfo(
    var isFront: Boolean = false,
    var isFull: Boolean = true,
)
