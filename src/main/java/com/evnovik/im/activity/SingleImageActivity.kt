/*
 * Shows one local media file full screen on black, chosen by intent extras: a video in videoView,
 * a scaled image in the subsampling view when the MeasureModel asks for it, or else a GIF or
 * bitmap in photoView. launch builds the intent and starts this screen with a shared-element
 * transition named SHARED_ELEMENT_NAME. In every mode a tap goes back, and a long press opens a
 * save/cancel dialog that copies the file into the album. The isRelease flag, set by onBackPressed
 * or onDestroy, keeps the lifecycle callbacks from touching the video view once it has been
 * released.
 */
package com.evnovik.im.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.smarx.notchlib.NotchScreenManager
import com.evnovik.im.R
import com.evnovik.im.base.BaseActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.utils.MediaFileUtil

import kotlinx.android.synthetic.main.activity_single_image.*

import java.io.File

class SingleImageActivity : BaseActivity() {

    /**
     * True once videoView has been stopped and released, whether or not a video was shown. onStop
     * and onDestroy check it so that nothing runs on the released view.
     */
    private var isRelease = false

    override fun initView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置界面全屏
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The black decor background shows around media that does not fill the screen.
        window.decorView.setBackgroundColor(Color.BLACK)
        setContentView(R.layout.activity_single_image)
        // The cast assumes the extra was written by launch, which takes a non-null MeasureModel.
        // Its width and height are later passed to copyFileToAlbum when an image is saved.
        val measureModel = intent.getSerializableExtra(MEASURE_MODEL) as MeasureModel
        val imageUrl = intent.getStringExtra(IMAGE_URL_KEY)
        val isVideo = intent.getBooleanExtra(IS_VIDEO, false)
        // Video mode hides photoView and shows rootView and ivVideoFrame. The frame gets the
        // transition name that launch used, so the shared-element animation lands on it.
        if (isVideo) {
            photoView.visibility = View.GONE
            rootView.visibility = View.VISIBLE
            ivVideoFrame.visibility = View.VISIBLE
            ViewCompat.setTransitionName(ivVideoFrame, SHARED_ELEMENT_NAME)
            playVideo(imageUrl)
        } else {
            // isScale selects the subsampling view, which allows zoom from 1x up to 10x with the
            // image aligned to its start. Otherwise the image is loaded whole into photoView.
            if (measureModel.isScale) {
                photoView.visibility = View.GONE
                scaleImageView.visibility = View.VISIBLE
                scaleImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
                scaleImageView.minScale = 1f
                scaleImageView.maxScale = 10f
                scaleImageView.setOnClickListener {
                    onBackPressed()
                }
                scaleImageView.setImage(ImageSource.uri(imageUrl ?: ""))
                scaleImageView.setOnLongClickListener {
                    // The item index follows the array order: 0 is save and 1 is cancel.
                    DialogHelper.showItemsChooseDialog(
                        this,
                        arrayOf(
                            getString(R.string.save), getString(R.string.cancel)
                        ),
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                0 -> {
                                    // Save copies the file at imageUrl into the album, with the
                                    // size taken from the MeasureModel. The value copyFileToAlbum
                                    // returns is formatted into the saved_to_unit toast. If the
                                    // path no longer exists, only a toast is shown.
                                    val file = File(imageUrl)
                                    if (file.exists()) {
                                        ToastUtils.getInstance().shortToast(
                                            getString(
                                                R.string.saved_to_unit,
                                                CompatUtil.copyFileToAlbum(
                                                    file.absolutePath,
                                                    measureModel.width,
                                                    measureModel.height
                                                )
                                            )
                                        )
                                    } else {
                                        toast(getString(R.string.file_does_not_exist))
                                    }
                                }
                                1 -> {
                                    // The listener's dialog parameter is nullable, hence the safe
                                    // call.
                                    dialog?.dismiss()
                                }
                            }
                        }
                    ).show()
                    // Returning true consumes the long press, so the click listener's back
                    // navigation does not also fire.
                    return@setOnLongClickListener true
                }
            } else {
                // The loader is chosen from the file name alone. GIF names go to the GIF loader
                // and are set as a drawable, and all other names are set as a bitmap. The empty
                // lambda leaves the loader's other callback doing nothing.
                val fileName = File(imageUrl).name
                if (MediaFileUtil.isImageGifFileType(fileName)) {
                    PictureHelper.loadImageGifFromPath(imageUrl, photoView, {}) { gifDrawable ->
                        photoView.setImageDrawable(gifDrawable)
                    }
                } else {
                    PictureHelper.loadImageFromPath(imageUrl, photoView, {}) { bitmap ->
                        photoView.setImageBitmap(bitmap)
                    }
                }
                photoView.setOnClickListener {
                    onBackPressed()
                }
                // 长按保存到相册本地
                photoView.setOnLongClickListener {
                    DialogHelper.showItemsChooseDialog(
                        this,
                        arrayOf(
                            getString(R.string.save), getString(R.string.cancel)
                        ),
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                0 -> {
                                    // This is the same save path as the scaled branch, again sized
                                    // from the MeasureModel rather than from the decoded image.
                                    val file = File(imageUrl)
                                    if (file.exists()) {
                                        ToastUtils.getInstance().shortToast(
                                            this.getString(
                                                R.string.saved_to_unit,
                                                CompatUtil.copyFileToAlbum(
                                                    file.absolutePath,
                                                    measureModel.width,
                                                    measureModel.height
                                                )
                                            )
                                        )
                                    } else {
                                        toast(getString(R.string.file_does_not_exist))
                                    }
                                }
                                1 -> {
                                    dialog?.dismiss()
                                }
                            }
                        }
                    ).show()
                    return@setOnLongClickListener true
                }
            }
        }
    }

    /**
     * This pauses through the controller only while the player is still alive. After Back has
     * released it, isRelease skips the call.
     */
    override fun onStop() {
        super.onStop()
        if (!isRelease) {
            viewController.videoPause()
        }
    }

    override fun onDestroy() {
        // When the screen goes away without Back, the player is stopped and released here.
        if (!isRelease) {
            // The flag is set before the work so that this block and onBackPressed together
            // release the view at most once. The controller's queued messages are cleared before
            // the view is stopped and released.
            isRelease = true
            viewController.removeAllMessage()
            videoView.stop()
            videoView.release()
        }
        super.onDestroy()
    }

    /**
     * Preparation is asynchronous. VideoPreparedListener, not this method, sizes the view and
     * starts playback. On completion the controller shows its finish view.
     */
    private fun playVideo(videoUrl: String?) {
        videoView.setVideoPath(videoUrl)
        videoView.setOnPreparedListener(
            VideoPreparedListener(
                videoView,
                this,
                videoUrl
            )
        )
        videoView.setOnCompletionListener(
            MediaPlayer.OnCompletionListener {
                viewController.showPlayFinishView()
            }
        )
        viewController.ivVideoClose.setOnClickListener {
            onBackPressed()
        }
        rootView.setOnClickListener {
            onBackPressed()
        }
        // A long press on rootView offers the same save/cancel choice as for images.
        rootView.setOnLongClickListener {
            DialogHelper.showItemsChooseDialog(
                this,
                arrayOf(
                    getString(R.string.save), getString(R.string.cancel)
                ),
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            // Video save takes the size from the video view's own videoWidth and
                            // videoHeight instead of the MeasureModel.
                            val file = File(videoUrl)
                            if (file.exists()) {
                                ToastUtils.getInstance().shortToast(
                                    getString(
                                        R.string.saved_to_unit,
                                        CompatUtil.copyFileToAlbum(
                                            file.absolutePath,
                                            videoView.videoWidth,
                                            videoView.videoHeight
                                        )
                                    )
                                )
                            } else {
                                toast(getString(R.string.file_does_not_exist))
                            }
                        }
                        1 -> {
                            dialog?.dismiss()
                        }
                    }
                }
            ).show()
            return@setOnLongClickListener true
        }
    }

    /**
     * The video view is stopped and released before the default back handling runs the return
     * transition, even in image mode. isRelease is set so that onStop and onDestroy skip the same
     * work afterwards.
     */
    override fun onBackPressed() {
        isRelease = true
        viewController.removeAllMessage()
        videoView.stop()
        videoView.release()
        super.onBackPressed()
    }

    companion object {
        private const val IMAGE_URL_KEY = "imageUrl"
        private const val FAVORITE_RECORD = "record"
        private const val MEASURE_MODEL = "measure_model"
        private const val IS_VIDEO = "is_video"
        private const val SHARED_ELEMENT_NAME = "image"

        /**
         * A null imageUrl is stored as "". The transition pairs transitionView with
         * SHARED_ELEMENT_NAME, which onCreate sets on ivVideoFrame in video mode.
         */
        fun launch(
            activity: AppCompatActivity,
            transitionView: View,
            record: FavoriteRecord?,
            imageUrl: String?,
            measureModel: MeasureModel,
            isVideo: Boolean = false
        ) {
            val intent = Intent(activity, SingleImageActivity::class.java)
            intent.putExtra(IMAGE_URL_KEY, imageUrl ?: "")
            intent.putExtra(MEASURE_MODEL, measureModel)
            intent.putExtra(FAVORITE_RECORD, record)
            intent.putExtra(IS_VIDEO, isVideo)
            ContextCompat.startActivity(
                activity,
                intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    transitionView,
                    SHARED_ELEMENT_NAME
                ).toBundle()
            )
        }
    }
}
