/*
 * Shows a group's avatar, name and a scannable QR code, and lets the user save a snapshot of the
 * card as a JPEG. The group arrives as a serialized extra that initView reads back. Its room id is
 * sent to ChatInterface, and the returned string is encoded into a bitmap on a background thread,
 * then shown on the UI thread. The save button captures the container's drawing cache, which
 * onDestroy releases.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import base.BaseToolbarActivity

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.loadGroupAvatar
import com.rendara.aillo.common.utils.DateFormatHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.OSUtils
import com.rendara.aillo.common.utils.PhotoBitmapUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.listener.BaseRequestCallback

import helper.ChatInterface

import kotlinx.android.synthetic.main.activity_group_qr_code.*

import java.io.File

class GroupQRCodeActivity : BaseToolbarActivity() {

    companion object {
        /**
         * initView reads this extra back with getSerializableExtra under the same key, so the two
         * key strings must stay identical.
         */
        fun start(context: Context, groupInfo: GroupInfo) {
            context.startActivity(Intent(context, GroupQRCodeActivity::class.java)
                    .putExtra("groupInfoList", groupInfo))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_qr_code)

        val qrCode = getString(R.string.group_qr_code)
        title = qrCode
    }

    override fun initView() {
        super.initView()

        // If the extra is missing this cast throws, so the screen must be opened through start.
        val groupInfo = intent.getSerializableExtra("groupInfoList") as GroupInfo

        //头像
        loadAvatar(groupInfo)

        //群名称
        tvGroupName.text = groupInfo.name

        // The path is built once, but the folder is made on every click, so a folder deleted in
        // between is recreated.
        val dir = FileUtils.getSDPath() + File.separator + "DCIM" + File.separator + "Screenshots"
        //右上角保存图片
        setRightButtonText(getString(R.string.save_picture))
        textRightView?.also {
            it.setOnClickListener {
                FileUtils.makeFolders(dir)
                // The cache holds whatever the container currently draws, so a save before the QR
                // code arrives stores the card without it.
                container.isDrawingCacheEnabled = true
                container.buildDrawingCache()
                // A null cache skips the save, the toast and the media notification together.
                container.drawingCache?.also {
                    // The millisecond timestamp gives each save its own file name.
                    val file = File(dir, "AilloQRCode_" + System.currentTimeMillis() + ".jpeg")
                    PhotoBitmapUtils.savePhotoToSD(it, file.absolutePath)
                    ToastUtils.getInstance().shortToast(getString(R.string.successfully_saved))
                    OSUtils.notifyImage(file)
                }
            }
        }

        // The QR image spans the screen width minus 80dp. For example, 1080px wide at 3px per dp
        // gives 1080 - 240 = 840px square.
        val QRSize = DisplayUtils.getScreenPoint(this).x - DisplayUtils.dp2px(this, 80f)

        //生成二维码动态设置ImageView尺寸
        val layoutParams = ivQRCode.layoutParams
        layoutParams.width = QRSize
        layoutParams.height = QRSize
        ivQRCode.layoutParams = layoutParams

        val allGroup = groupInfo.roomId
        ChatInterface.generateGroupQRCode(allGroup, object : BaseRequestCallback<String>() {
            override fun onSuccess(result: String) {
                doAsync {
                    // Encoding runs inside doAsync, off the main thread, at a fixed 255dp
                    // resolution; the ImageView then scales it to QRSize.
                    val qr = QRCodeEncoder.syncEncodeQRCode(result, DisplayUtils.dp2px(this@GroupQRCodeActivity, 255f))
                    runOnUiThread {
                        // The tip states a validity date seven days from today, built from the
                        // device's current date.
                        val tipText = getString(R.string.valid_until) + DateFormatHelper.getDateAfter(7) + getString(R.string.will_update_upon_joining_group)
                        tvDateLimitTip.text = tipText
                        ivQRCode.setImageBitmap(qr)
                        progressBar.visibility = View.GONE
                    }
                }
            }

            // On failure only the spinner is hidden, so the image and the date tip stay empty.
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                progressBar.visibility = View.GONE
            }
        })
    }

    private fun loadAvatar(groupInfo: GroupInfo) {
        ivGroupAvatar.loadGroupAvatar(groupInfo.avatar)
    }

    override fun onDestroy() {
        super.onDestroy()
        container?.destroyDrawingCache()
    }
}
