/*
 * Receives the capturer's switch result and clears the helper's busy flag on both success and
 * error, so the next SwitchCameraInternal run is not rejected.
 */
package com.evnovik.im.utils

import org.webrtc.CameraVideoCapturer

internal class SwitchCameraInternalHandler(private val runner: SwitchCameraInternal) :
        CameraVideoCapturer.CameraSwitchHandler {

    override fun onCameraSwitchDone(isFront: Boolean) {
        runner.helper.isSwitchCamera = false
    }

    override fun onCameraSwitchError(error: String) {
        runner.helper.isSwitchCamera = false
    }
}
