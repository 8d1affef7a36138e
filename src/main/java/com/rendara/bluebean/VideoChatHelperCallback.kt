/*
 * Turns events from VideoChatHelper into changes on VideoActivity, which it reaches through the
 * factory's activity property. Most handlers post their work with runOnUiThread before touching
 * views, the control fragment or toasts; hangUp and onSwappedFeeds run on whatever thread calls
 * them. Several handlers share one routing rule: the local and remote proxy renderers are pointed
 * at either the fullscreen or the pip SurfaceViewRenderer, and mirroring follows whichever view
 * shows local video. Push results, connection state and room closing move the call status forward
 * or end the call through disconnect.
 */
package com.rendara.bluebean

import android.util.Log
import android.view.View
import com.rendara.aillo.common.utils.ToastUtils
import fragment.VideoControlFragment
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import utils.VideoChatHelper

class VideoChatHelperCallback(private val initializer: VideoChatHelperFactory) : VideoChatHelper.VideoChatCallBack {
    /**
     * True sends local video to the fullscreen view and remote video to the pip view, then hides
     * pip; false reverses the targets and shows pip. Mirroring follows local video, so with true
     * the fullscreen view is mirrored and pip is not.
     */
    override fun onlyShowLocalScreen(isShow: Boolean) {
        initializer.activity.runOnUiThread {
            Log.e("onlyShowLocalScreen", isShow.toString())
            initializer.activity.videoChatHelper.localProxyRenderer
                ?.setTarget(if (isShow) initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view) else initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view))
            initializer.activity.videoChatHelper.remoteProxyRenderer
                ?.setTarget(if (isShow) initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view) else initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view))
            initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view).visibility = if (isShow) View.GONE else View.VISIBLE
            initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view).setMirror(isShow)
            initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view).setMirror(!isShow)
        }
    }

    override fun sendPush() {
    }

    /**
     * On failure, messageId carries the text shown in the toast rather than an id.
     */
    override fun onPush(success: Boolean, messageId: String?) {
        initializer.activity.runOnUiThread {
            try {
                if (success) {
                    // toLong throws NumberFormatException for non-numeric text, which lands in the
                    // catch below and ends the call the same way as a failed push.
                    initializer.activity.params_2?.messageId = messageId?.toLong()
                    initializer.activity.controlFragment.setCallingStatus()
                    initializer.activity.countDownTimer()
                } else {
                    initializer.activity.controlFragment.setStatus(VideoControlFragment.STATUS.CALLING_START)
                    ToastUtils.getInstance().shortToastOffset(messageId)
                    initializer.activity.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                initializer.activity.controlFragment.setStatus(VideoControlFragment.STATUS.CALLING_START)
                ToastUtils.getInstance().shortToastOffset(messageId)
                initializer.activity.disconnect()
            }
        }
    }

    override fun hangUp() {
        initializer.activity.sendHangUp()
    }

    override fun onNetWorkState(isPoor: Boolean) {
        initializer.activity.runOnUiThread {
            initializer.activity.controlFragment.setNetWorkState(isPoor)
        }
    }

    /**
     * The dialog opens only when isMirror is exactly false; a null renderer makes the comparison
     * false == null, which is false, so the toast branch runs instead.
     */
    override fun requestSwappedVideo() {
        initializer.activity.runOnUiThread(Runnable {
            initializer.activity.apply {
                if (false == videoChatHelper.getSelfRenderer()?.isMirror) {
                    initializer.activity.controlFragment.showRequestSwappedVideoDialog()
                } else {
                    ToastUtils.getInstance().shortToast("请先切换镜头")
                }
            }
        })
    }

    /**
     * The toast depends on role: the caller is told the request was rejected, and the callee is
     * told it was canceled.
     */
    override fun requestCancelSwapped() {
        initializer.activity.runOnUiThread {
            if (initializer.activity.isCaller()) {
                ToastUtils.getInstance().shortToastOffset(initializer.activity.getString(R.string.the_other_party_rejected_your_video_request))
            } else {
                ToastUtils.getInstance().shortToastOffset(initializer.activity.getString(R.string.the_other_party_canceled_the_video_request))
            }
            initializer.activity.controlFragment.hideRequestSwappedView()
        }
    }

    override fun onCloseSwapped(content: String) {
        initializer.activity.runOnUiThread {
            ToastUtils.getInstance().shortToastOffset(content)
            initializer.activity.controlFragment.hideRequestSwappedView()
        }
    }

    override fun onSwappedVoice() {
        initializer.activity.runOnUiThread(Runnable {
            initializer.activity.apply {
                controlFragment.swappedVoice()
                findViewById<SurfaceViewRenderer>(R.id.pip_video_view).visibility = View.GONE
            }
        })
    }

    /**
     * The toast always appears, but the fragment and pip view change only when isJoin() returns
     * exactly true; a null result counts as not joined.
     */
    override fun onSwappedVideo() {
        initializer.activity.runOnUiThread {
            ToastUtils.getInstance().shortToastOffset("已切到视频通话。")
            if (initializer.activity.videoChatHelper.isJoin()==true) {
                initializer.activity.controlFragment.swappedVideo()
                initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Prepare status is set for either value of join, and the beep plays only when the stored ring
     * setting for this user and friend is enabled.
     */
    override fun onJoinStatus(join: Boolean) {
        initializer.activity.runOnUiThread(Runnable {
            initializer.activity.apply {
                controlFragment.setPrepareStatus()
                val enabled = RingChoiceActivity.getVideoCalledRing(BusinessManager.get().getUserID(), params_2?.friendsId)

                if (enabled) {
                    videoChatHelper.playerBeep()
                }
            }
        })
    }

    /**
     * The report dialog is always opened with false as its second argument.
     */
    override fun onWebSocketError(error: String, isFinish: Boolean) {
        initializer.activity.runOnUiThread {
            initializer.activity.showReportDialog(error, false)
        }
    }

    /**
     * The flag picks the fullscreen or pip view, and mirror is applied to that one view only.
     */
    override fun onSwappedMirror(isSullscreen: Boolean, mirror: Boolean) {
        initializer.activity.runOnUiThread(Runnable {
            if (isSullscreen) {
                initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view)
            } else {
                initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view)
            }.setMirror(mirror)
        })
    }

    /**
     * Stores the flag on the activity and routes renderers like onlyShowLocalScreen: true puts
     * local video fullscreen, mirrored, and remote video in pip.
     */
    override fun onSwappedFeeds(
        isSwappedFeeds: Boolean,
        localProxyRenderer: VideoChatHelper.ProxyRenderer?,
        remoteProxyRenderer: VideoChatHelper.ProxyRenderer?,
    ) {
        initializer.activity.isSwappedFeeds = isSwappedFeeds
        localProxyRenderer?.setTarget(if (isSwappedFeeds) initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view) else initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view))
        remoteProxyRenderer?.setTarget(if (isSwappedFeeds) initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view) else initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view))
        initializer.activity.findViewById<SurfaceViewRenderer>(R.id.fullscreen_video_view).setMirror(isSwappedFeeds)
        initializer.activity.findViewById<SurfaceViewRenderer>(R.id.pip_video_view).setMirror(!isSwappedFeeds)
    }

    /**
     * CONNECTED on a video call resets to unswapped feeds, with local in pip and remote
     * fullscreen. FAILED calls createOffers again, and every other state is ignored.
     */
    override fun onConnectionChange(newState: PeerConnection.IceConnectionState?) {
        initializer.activity.runOnUiThread(Runnable {
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    if (initializer.activity.isVideo()) {
                        initializer.activity.apply {
                            videoChatHelper.setSwappedFeeds(false)
                        }
                    }
                }
                PeerConnection.IceConnectionState.FAILED -> {
                    initializer.activity.videoChatHelper.createOffers()
                }
                else -> {}
            }
        })
    }

    /**
     * An empty message skips the toast. The logged-in-elsewhere message gets disconnect(false),
     * and every other message gets the default disconnect().
     */
    override fun onCloseRoom(content: String) {
        initializer.activity.runOnUiThread {
            if (content.isNotEmpty()) {
                ToastUtils.getInstance().shortToastOffset(content)
            }
            if (content == initializer.activity.getString(R.string.your_account_has_been_logged_in_at_another_terminal_please_log_in_again)) {
                initializer.activity.disconnect(false)
            } else {
                initializer.activity.disconnect()
            }
        }
    }

    override fun onCloseWithUserId(userId: String) {
    }
}
