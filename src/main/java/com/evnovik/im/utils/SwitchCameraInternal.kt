/*
 * Runs one front/back camera switch for a VideoChatHelper and uses isSwitchCamera as a busy flag,
 * so a run that overlaps an unfinished switch returns at once. The flag is set before any checks
 * and is cleared here on each failure path, or later by SwitchCameraInternalHandler when the
 * capturer reports done or error.
 */
package com.evnovik.im.utils

import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import org.webrtc.CameraVideoCapturer

/**
 *
 * description  切换摄像头帮助
 *
 */
internal class SwitchCameraInternal(val helper: VideoChatHelper) : Runnable {

    override fun run() {
        helper.apply {
            if (isSwitchCamera) {
                return
            }
            isSwitchCamera = true
            if (videoCapturer is CameraVideoCapturer) {
                if (!videoCallEnabled || videoCapturer == null) {
                    callBack
                            .onWebSocketError(
                                    MyApplication.getContext()
                                            .getString(R.string.no_camera_detected),
                                    false
                            )
                    isSwitchCamera = false
                    return
                }
                // cameraInfo is flipped and swapped is reported right away, before the capturer's
                // asynchronous result arrives.
                cameraInfo.isFront = !cameraInfo.isFront
                (videoCapturer as CameraVideoCapturer)
                        .switchCamera(
                                SwitchCameraInternalHandler(this@SwitchCameraInternal)
                        )

                callBack.swapped(cameraInfo)
            } else {
                isSwitchCamera = false
                callBack.onWebSocketError(
                        MyApplication.getContext().getString(R.string.no_camera_detected),
                        false
                )
            }
        }

    }


}
