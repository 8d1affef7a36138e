/*
 * Shows one favorite's image or video full screen, entered through a shared-element transition
 * started by launch. launch packs the URL, MeasureModel, FavoriteRecord and video flag into the
 * intent, and onCreate reads them back to pick one of three displays: a video player, a zoomable
 * subsampling view when measureModel.isScale() is true, or a Glide-loaded photoView. Each display
 * closes on tap through onBackPressed and opens a forward / save / cancel dialog on long press.
 * The isRelease flag is shared by onBackPressed and onStop so that the controller is not paused
 * after the video has been released.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat

import base.BaseActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.smarx.notchlib.NotchScreenManager
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.model.MeasureModel

import helper.ForwardHelper

import java.io.File

import kotlinx.android.synthetic.main.activity_single_image.*

class SingleImageActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys; launch writes and onCreate reads with the same constants, so renaming
         * one side alone breaks the lookup.
         */
        private const val FAVORITE_RECORD = "record"
        private const val IMAGE_URL_KEY = "imageUrl"
        private const val MEASURE_MODEL = "measure_model"
        private const val IS_VIDEO = "is_video"
        /**
         * Must match the transition name set on photoView or ivVideoFrame in onCreate, or the
         * shared-element animation finds no target view.
         */
        private const val SHARED_ELEMENT_NAME = "image"

        /**
         * 使用指定的过渡动画启动此活动。
         * 动画使用 [transitionView] 作为共享元素。
         */
        fun launch(activity: AppCompatActivity, transitionView: View, record: FavoriteRecord, url: String?, measureModel: MeasureModel, isVideo: Boolean = false) {
            // A null url is stored as an empty string, so the extra is always present. The cast on
            // getSerializableExtra in onCreate requires measureModel to arrive as a Serializable.
            val context: Context = activity
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra(IMAGE_URL_KEY, url ?: "")
            intent.putExtra(MEASURE_MODEL, measureModel)
            intent.putExtra(FAVORITE_RECORD, record)
            intent.putExtra(IS_VIDEO, isVideo)
            // Pairs transitionView in the calling activity with the view named SHARED_ELEMENT_NAME
            // in this one.
            val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, SHARED_ELEMENT_NAME)
            ActivityCompat.startActivity(context, intent, activityOptions.toBundle())
        }
    }

    // Left empty; all view setup happens in onCreate after setContentView.
    override fun initView() {
    }

    // Becomes true in onBackPressed before videoView is released. onStop runs after that finish
    // and checks it so that videoPause is skipped.
    private var isRelease = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw into the notch, with translucent status and navigation bars and
        // fullscreen, so the media fills the screen on a black background.
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        this.window.decorView.setBackgroundColor(Color.BLACK)
        setContentView(R.layout.activity_single_image)

        // The cast throws if the extra is missing; launch always supplies it, even though the
        // video branch never uses it.
        val measureModel: MeasureModel = intent.getSerializableExtra(MEASURE_MODEL) as MeasureModel
        val imageUrl = intent.getStringExtra(IMAGE_URL_KEY)
        val isVideo = intent.getBooleanExtra(IS_VIDEO,false)
        // The video branch returns early, so none of the image listeners below are installed for
        // videos.
        if (isVideo){
            photoView.visibility = View.GONE
            rootView.visibility = View.VISIBLE
            ivVideoFrame.visibility = View.VISIBLE
            ViewCompat.setTransitionName(ivVideoFrame, SHARED_ELEMENT_NAME)
            playVideo(imageUrl)
            return
        }

        // Scale mode uses the subsampling view: zoom is bounded between 1x and 10x, and at minimum
        // scale the image is aligned to its start edge.
        if (measureModel.isScale()) {
            photoView.visibility = View.GONE
            scaleImageView.visibility = View.VISIBLE
            scaleImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
            scaleImageView.minScale = 1F
            scaleImageView.maxScale = 10F
            scaleImageView.setOnClickListener { onBackPressed() }
            scaleImageView.setImage(ImageSource.uri(imageUrl))
            scaleImageView.setOnLongClickListener {
                // The which index follows the array order: 0 forward, 1 save, 2 cancel.
                DialogHelper.showItemsChooseDialog(
                    this, arrayOf(getString(R.string.forward), getString(
                        R.string.save
                    ), getString(R.string.cancel)), DialogInterface.OnClickListener { dialog, which ->
                        when(which){
                            0->{
                                // The record is read only when Forward is tapped; the cast throws
                                // if the intent has no record.
                                val record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
                                // Only failures are reported to the user; progress and success
                                // callbacks do nothing here.
                                ForwardHelper.start(this,record,object :UpDownloadInterface.OnDownloadCallback{
                                    override fun onProgress(progress: com.lzy.okgo.model.Progress?) {

                                    }

                                    override fun onSuccess(file: File?) {

                                    }

                                    override fun onFailure(errorMsg: String?) {
                                        toast(getString(R.string.download_failed))
                                    }

                                })
                            }

                            1->{
                                // Saving works only when imageUrl is a local file path. A remote
                                // URL names no local file, so exists() is false and the "file does
                                // not exist" toast is shown.
                                val file = File(imageUrl)
                                if (file.exists()) {
                                    FileUtils.copyVideoFile(file.absoluteFile)
                                    ToastUtils.getInstance().shortToast(getString(R.string.saved_to_album))
                                } else {
                                    toast(getString(R.string.file_does_not_exist))
                                }
                            }

                            2->{
                                dialog?.dismiss()
                            }
                        }

                })?.show()
                // Returning true consumes the long press, so the tap-to-close listener does not
                // also fire.
                true
            }
        } else {
            // DiskCacheStrategy.DATA keeps the original fetched data in Glide's disk cache rather
            // than the resized result.
            Glide.with(this)
                .load(imageUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(photoView)
            // Only this branch and the video branch set the shared transition name on their target
            // view.
            ViewCompat.setTransitionName(photoView, SHARED_ELEMENT_NAME)
            photoView.setOnClickListener { onBackPressed() }
            // Same three-item dialog as the scale view, with the same index order.
            photoView.setOnLongClickListener {
                DialogHelper.showItemsChooseDialog(
                    this, arrayOf(getString(R.string.forward), getString(
                        R.string.save
                    ), getString(R.string.cancel)), DialogInterface.OnClickListener { dialog, which ->
                        when(which){
                            0->{
                                val record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
                                ForwardHelper.start(this,record,object :UpDownloadInterface.OnDownloadCallback{
                                    override fun onProgress(progress: com.lzy.okgo.model.Progress?) {

                                    }

                                    override fun onSuccess(file: File?) {

                                    }

                                    override fun onFailure(errorMsg: String?) {
                                        toast(getString(R.string.download_failed))
                                    }

                                })
                            }

                            1->{
                                // Same local-path rule as in the scale branch; remote URLs end in
                                // the "file does not exist" toast.
                                val file = File(imageUrl)
                                if (file.exists()) {
                                    FileUtils.copyVideoFile(file.absoluteFile)
                                    ToastUtils.getInstance().shortToast(getString(R.string.saved_to_album))
                                } else {
                                    toast(getString(R.string.file_does_not_exist))
                                }
                            }

                            2->{
                                dialog?.dismiss()
                            }
                        }

                    }
                )?.show()
                true
            }
        }
    }

    // Sets the source first. Sizing, controller wiring and start all wait for the prepared
    // callback, because the video dimensions and duration are only known then.
    private fun playVideo(videoPath:String?){

        videoView.setVideoPath(videoPath)
        videoView.setOnPreparedListener {
            viewController.setTouchListener()
            viewController.setMediaPlayer(it)
            val layoutParam = videoView.layoutParams
            val screenWidthPx = DisplayUtils.getScreenPoint(this@SingleImageActivity).x
            val videoWidth = videoView.videoWidth
            val videoHeight = videoView.videoHeight
            // 按屏幕宽度等比缩放视频高度
            val realHeight = videoHeight / (videoWidth.toFloat() / screenWidthPx)
            layoutParam.height = realHeight.toInt()
            videoView.layoutParams = layoutParam
            // The controller needs the duration before updatePlayTimeAndProgress can draw the time
            // and progress; playback starts only after that.
            viewController.setDuration(it.duration)
            viewController.updatePlayTimeAndProgress()
            videoView.start()

        }

        // On completion playback stops and the controller shows its finished view; nothing
        // restarts the video.
        videoView.setOnCompletionListener {
            viewController.showPlayFinishView()
        }

        // Both the close button and a tap on rootView go through onBackPressed, so the release
        // sequence there always runs.
        viewController.ivVideoClose.setOnClickListener {
            onBackPressed()
        }

        rootView.setOnClickListener {
            onBackPressed()
        }

        // Video long press opens the same dialog; Save here uses videoPath instead of imageUrl.
        rootView.setOnLongClickListener { 

            DialogHelper.showItemsChooseDialog(
                this@SingleImageActivity, arrayOf(getString(R.string.forward), getString(
                    R.string.save
                ), getString(R.string.cancel)), DialogInterface.OnClickListener { dialog, which ->
                    when(which){
                        0->{
                            val record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
                            ForwardHelper.start(this@SingleImageActivity,record,object :UpDownloadInterface.OnDownloadCallback{
                                override fun onProgress(progress: com.lzy.okgo.model.Progress?) {

                                }

                                override fun onSuccess(file: File?) {

                                }

                                override fun onFailure(errorMsg: String?) {
                                    toast(getString(R.string.download_failed))
                                }

                            })
                        }

                        1->{
                            // As with images, only a videoPath that names an existing local file
                            // is copied.
                            val file = File(videoPath)
                            if (file.exists()) {
                                FileUtils.copyVideoFile(file.absoluteFile)
                                ToastUtils.getInstance().shortToast(getString(R.string.saved_to_album))
                            } else {
                                toast(getString(R.string.file_does_not_exist))
                            }
                        }

                        2->{
                            dialog?.dismiss()
                        }
                    }

                })?.show()

            // Consumes the long press so rootView's click listener does not close the screen.
            true
        }

    }

    // Pauses playback when the screen leaves the foreground, unless onBackPressed has already
    // released the player.
    override fun onStop() {
        super.onStop()
        if (!isRelease) {
            viewController.videoPause()
        }
    }

    // isRelease is set before release so the onStop that follows the finish skips videoPause.
    // Pending controller messages are removed and the player is stopped and released before super
    // runs the exit transition.
    override fun onBackPressed() {
        isRelease = true
        viewController.removeAllMessage()
        videoView.stop()
        videoView.release()
        super.onBackPressed()
    }

}
