/*
 * Shows the user's name, avatar, phone and a QR code that encodes the user id. It also lets the
 * user save or share a snapshot of that card. initView fills the views and, on a background
 * thread, either decodes a cached QR image or encodes and stores a new one, then posts the result
 * to the UI thread. Saving and sharing both call initScreen, which renders the container's drawing
 * cache to a JPEG and records the outcome in lastSaveOk. Scanning runs only after the camera
 * permission is granted.
 */
package com.rendara.bluebean

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import base.BaseToolbarActivity

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import com.tbruyelle.rxpermissions2.RxPermissions

import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.loadUrl
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.OSUtils
import com.rendara.aillo.common.utils.PhotoBitmapUtils
import com.rendara.aillo.common.utils.SharedDataTool
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.RoundImageView
import com.rendara.aillo.core.model.UserInfo

import java.io.File

class MyQRCodeActivity : BaseToolbarActivity() {
    private var shareUri: Uri? = null
    private var lastSaveOk = false
    /**
     * Target folder for saved snapshots: the SD root from FileUtils followed by DCIM/Screenshots.
     */
    private val screenShotsPath =FileUtils.getSDPath() + File.separator + "DCIM" + File.separator + "Screenshots"
    /**
     * Read from AppSharePre on first access and reused for the activity's lifetime.
     */
    internal val userInfo: UserInfo by lazy {
        AppSharePre.getPersonalInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_main)
        setTitle(getString(R.string.my_qr_code))
        // The scan click requests CAMERA first and forwards to onClick only when it is granted, so
        // a denial does nothing.
        findViewById<ImageView>(R.id.ivIconScan).setOnClickListener {view->
            val rxPermission = RxPermissions(this)
            rxPermission
                .request(Manifest.permission.CAMERA)
                .subscribe { granted ->
                    if (granted) {
                        onClick(view)
                    }
                }
        }
        findViewById<ImageView>(R.id.ivIconShare).setOnClickListener {view->
            onClick(view)
        }
        findViewById<Button>(R.id.btnSavePicture).setOnClickListener {
            // lastSaveOk, set by initScreen, gates the media notification and the toast, so a
            // failed write shows no message.
            val file= initScreen(screenShotsPath)
            if (lastSaveOk) {
                OSUtils.notifyImage(file)
                ToastUtils.getInstance().longToastCenter(getString(R.string.successfully_saved))
            }
        }



    }

    // Renders the container layout to a JPEG in the given folder and returns the file
    private fun initScreen(screenShotsPath:String): File{
        // The drawing cache must be enabled and built before drawingCache is read.
        FileUtils.makeFolders(screenShotsPath)
        findViewById<ConstraintLayout>(R.id.container).apply {
            isDrawingCacheEnabled = true
        }
        findViewById<ConstraintLayout>(R.id.container).buildDrawingCache()

        val drawingCache = findViewById<ConstraintLayout>(R.id.container).drawingCache
        // The name depends only on the user id, so each snapshot replaces that user's previous
        // file.
        val file = File(screenShotsPath, "AilloQRCode${userInfo.id}.jpeg")
        // Success means savePhotoToSD returned non-null; the save button reads this field right
        // after the call.
        lastSaveOk = PhotoBitmapUtils.savePhotoToSD(drawingCache, file.absolutePath) != null
        return file
    }

    @SingleClick
    internal fun onClick(view: View?) {
        // Dispatches on view id; a null view or any other id falls through without effect.
        when (view?.id) {

            R.id.ivIconScan -> {
                QRCodeScanActivity.start(this, true)
            }

            R.id.ivIconShare -> {
                val file = initScreen(screenShotsPath)
                // Converts the file to a content URI under the "$packageName.fileProvider"
                // authority, which the chooser's target app receives as EXTRA_STREAM.
                shareUri = FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
                shareUri?.let {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/*"
                    intent.putExtra(Intent.EXTRA_STREAM, it)
                    startActivity(Intent.createChooser(intent,"二维码"))
                }

            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the cache built by initScreen; the safe call tolerates a null result from
        // findViewById.
        findViewById<ConstraintLayout>(R.id.container)?.destroyDrawingCache()
    }

    override fun initView() {
        super.initView()

        findViewById<TextView>(R.id.tvUserName).apply {
            text = userInfo.name
        }
        findViewById<RoundImageView>(R.id.ivAvatar2).apply {
            this?.loadUrl(userInfo.avatar?:"", R.mipmap.default_user_pic_square)
        }
        // For example, dialCode 1 and mobile 5550100 give "+1 5550100".
        val phone = "+" + userInfo.dialCode + " " + userInfo.mobile
        findViewById<TextView>(R.id.tvPhone).apply {
            this.text = getString(R.string.mobile_number_, phone)
        }
        doAsync {
            val qrCodeFirstGet =
                SharedDataTool.getBoolean(this@MyQRCodeActivity, "qr_code_first_get")
            val qrCodePic = File(Constants.IMAGE_FILE_PATH, "AilloQRCode${userInfo.id}.jpeg")
            var bitmap: Bitmap? = null
            // The cached file is decoded only when it exists and the "qr_code_first_get" flag is
            // true; otherwise a fresh code is encoded.
            bitmap = if (qrCodePic.exists() && qrCodeFirstGet) {
                BitmapFactory.decodeFile(qrCodePic.absolutePath)

            } else {
                // Encodes the user id at 255dp converted to pixels, in black, passing null for the
                // last argument.
                val qrCodePicture = QRCodeEncoder.syncEncodeQRCode(
                    userInfo.id, DisplayUtils.dp2px(
                        this@MyQRCodeActivity, 255f
                    ),
                    Color.BLACK, null
                )
                // The else branch's value is whatever savePhotoToSD returns, so a null here leads
                // to the failure toast.
                PhotoBitmapUtils.savePhotoToSD(qrCodePicture, qrCodePic.absolutePath)
            }
            // View updates must run on the UI thread, not inside doAsync.
            runOnUiThread {
                if (bitmap != null) {
                    findViewById<ImageView>(R.id.ivQRCode).setImageBitmap(bitmap)
                } else {
                    ToastUtils.getInstance()
                        .shortToast(getString(R.string.failed_to_generate_qr_code))
                }
            }
        }
    }
}
