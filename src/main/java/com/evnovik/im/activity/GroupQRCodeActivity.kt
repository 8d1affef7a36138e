/*
 * Shows a group's avatar, name and a server-issued QR code for the GroupInfo passed under
 * "groupInfoList", and saves the visible card as a JPEG. initView sizes the QR view as a square,
 * requests the code text from ChatInterface, encodes it off the main thread with doAsync and posts
 * the bitmap plus a validity tip back on the UI thread. The progress bar is hidden whether the
 * request succeeds or fails. The save button snapshots the container's drawing cache into
 * DCIM/Screenshots, and onDestroy releases that cache.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.helper.ChatInterface
import java.io.File

class GroupQRCodeActivity : BaseToolbarActivity() {

    private fun loadAvatar(info: GroupInfo) {
        PictureHelper.loadRound(info.avatar, findViewById<ImageView>(R.id.ivGroupAvatar), 4f, R.mipmap.create_group)
    }

    companion object {
        /**
         * Stores the group under the same key that initView reads back.
         */
        fun start(context: Context, groupInfo: GroupInfo) {
            context.startActivity(Intent(context, GroupQRCodeActivity::class.java)
                    .putExtra("groupInfoList", groupInfo))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_qr_code)
        setTitle(getString(R.string.group_qr_code))
    }

    override fun initView() {
        super.initView()
        val groupInfo = intent.getSerializableExtra("groupInfoList") as GroupInfo
        loadAvatar(groupInfo)
        findViewById<TextView>(R.id.tvGroupName).text = groupInfo.name

        val path = FileUtils.getSDPath() + File.separator + "DCIM" + File.separator + "Screenshots"
        setRightButtonText(getString(R.string.save_picture))
        // Each tap creates the folder if needed and rebuilds the container's cache; if the cache
        // bitmap is null, nothing is written and no toast appears.
        textRightView?.setOnClickListener {
            FileUtils.makeFolders(path)
            findViewById<ConstraintLayout>(R.id.container).isDrawingCacheEnabled = true
            findViewById<ConstraintLayout>(R.id.container).buildDrawingCache()
            val bitmap = findViewById<ConstraintLayout>(R.id.container).drawingCache
            bitmap?.let {
                // The millisecond timestamp gives each save its own file name, so repeated saves
                // do not overwrite one another.
                val file = File(path, "ChatQRCode_${System.currentTimeMillis()}.jpeg")
                PhotoBitmapUtils.savePhotoToSD(bitmap, file.absolutePath)
                ToastUtils.getInstance().shortToast(getString(R.string.successfully_saved))
                OSUtils.notifyImage(file)
            }
        }

        // The view is a square of screen width minus 80dp, e.g. a 1080px-wide screen at density 3
        // gives 1080 − 240 = 840px per side.
        val imageW = DisplayUtils.getScreenPoint(this).x - DisplayUtils.dp2px(this, 80f)
        findViewById<ImageView>(R.id.ivQRCode).apply {
            layoutParams = layoutParams.apply {
                width = imageW
                height = imageW
            }
        }

        ChatInterface.generateGroupQRCode(groupInfo.roomId, object : BaseRequestCallback<String>() {

            override fun onFailure(integer: Int?, errorMessage: String?) {
                super.onFailure(integer, errorMessage)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onSuccess(t: String) {
                doAsync {
                    // Encoding runs in the doAsync block, so the bitmap must be handed to the
                    // views inside runOnUiThread.
                    val bitmap = cn.bingoogolapple.qrcode.zxing.QRCodeEncoder.syncEncodeQRCode(t, DisplayUtils.dp2px(this@GroupQRCodeActivity, 255f))

                    runOnUiThread {
                        // The expiry date is seven days after the device's current date, computed
                        // locally rather than taken from the server response.
                        findViewById<TextView>(R.id.tvDateLimitTip).text = getString(R.string.valid_until) + DateFormatHelper.getDateAfter(7) + getString(R.string.will_update_upon_joining_group)
                        findViewById<ImageView>(R.id.ivQRCode).setImageBitmap(bitmap)
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the drawing cache built by the save button.
        findViewById<ConstraintLayout>(R.id.container)?.destroyDrawingCache()
    }
}
