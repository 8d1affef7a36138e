/*
 * Once the video is ready, this hands the MediaPlayer and its duration to the activity's
 * controller. It then resizes the video view to the screen width and starts playback.
 */
package com.evnovik.im.activity

import android.media.MediaPlayer
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.views.MyVideoView
import kotlinx.android.synthetic.main.activity_single_image.*

class VideoPreparedListener(
    private val view: MyVideoView,
    private val activity: SingleImageActivity,
    videoUrl: String?
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        activity.viewController.setTouchListener()
        activity.viewController.setMediaPlayer(mediaPlayer)
        val layoutParams = view.layoutParams
        val screenWidth = DisplayUtils.getScreenPoint(activity).x
        val videoWidth = view.videoWidth
        // Scale the video height so that its width fills the screen
        val scale = videoWidth.toFloat() / screenWidth
        layoutParams.height = (view.videoHeight / scale).toInt()
        view.layoutParams = layoutParams
        activity.viewController.setDuration(mediaPlayer.duration)
        activity.viewController.updatePlayTimeAndProgress()
        // Playback starts only after the layout and the controller have been set up.
        view.start()
    }

}
