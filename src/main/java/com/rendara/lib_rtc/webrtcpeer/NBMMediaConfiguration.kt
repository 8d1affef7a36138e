package com.rendara.lib_rtc.webrtcpeer

/**
 * What the local media of a multi-party call is made of: renderer, codecs with their bandwidth limits
 * (0 = none), the camera format and which camera starts.
 */
class NBMMediaConfiguration(
    val rendererType: NBMRendererType,
    val audioCodec: NBMAudioCodec,
    val audioBandwidth: Int,
    val videoCodec: NBMVideoCodec,
    val videoBandwidth: Int,
    val receiverVideoFormat: NBMVideoFormat,
    val cameraPosition: NBMCameraPosition
) {
    enum class NBMRendererType { NATIVE, OPENGLES }
    enum class NBMAudioCodec { OPUS, ISAC }
    enum class NBMVideoCodec { VP8, VP9, H264 }
    enum class NBMCameraPosition { ANY, BACK, FRONT }

    class NBMVideoFormat(val width: Int, val height: Int, val imageFormat: Int, val frameRate: Double)
}
