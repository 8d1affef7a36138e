/*
 * Shows the current user's profile card with a QR code that encodes the user's id, and lets the
 * user save the card to the album, share it, or open the QR scanner. initView fills in the name,
 * gender icon, avatar and id text. It then builds the QR bitmap on a background thread, either
 * reusing a cached image file or encoding a new code with the avatar as logo, and posts the result
 * back to the UI thread. Saving and sharing both render the `container` layout into a bitmap with
 * getViewBitmap and write it through FileQUtils. Sharing also wraps that file in a FileProvider
 * URI for an ACTION_SEND chooser. The scan button asks for camera permission before onClick runs.
 */
package com.evnovik.im.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.bumptech.glide.Glide
import com.tbruyelle.rxpermissions2.RxPermissions as PermissionRequester
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.FileQUtils
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.SharedDataTool
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.SelectorImageView

import java.io.File

class MyQRCodeActivity : BaseToolbarActivity() {

    private val userInfo by lazy {
        AppSharePre.getPersonalInfo()
    }

    private var shareUri: Uri? = null

    /**
     * Draws the view as it is currently laid out into a new ARGB_8888 bitmap of the view's own
     * size, so it must run after layout; Bitmap.createBitmap throws on a zero width or height.
     */
    private fun getViewBitmap(view: View): Bitmap {
        //设置当前可画
        view.isDrawingCacheEnabled = true
        //新建一个可画
        var bitmap: Bitmap = Bitmap.createBitmap(
            view.width,
            view.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        //画的东西
        view.draw(canvas)
        //设置可画状态
        view.isDrawingCacheEnabled = false
        view.destroyDrawingCache()
        return bitmap
    }

    /**
     * Used by the "save picture" button: writes the rendered card with FileQUtils, then copies it
     * into the album using the bitmap's size. It returns a File for the path that copyFileToAlbum
     * reports, which the caller shows in a toast.
     */
    private fun initScreen(): File {
        val rootView = findViewById<ConstraintLayout>(R.id.container)
        getViewBitmap(rootView).let { b ->
            val file = FileQUtils.saveSignImageBox(b)
            val sucAbsolutePath = CompatUtil.copyFileToAlbum(file, b.width, b.height)
            return File(sucAbsolutePath)
        }
    }

    /**
     * Renders and writes the card like initScreen but skips the album copy; the returned file is
     * what gets shared.
     */
    private fun initShare(): File {
        val rootView = findViewById<ConstraintLayout>(R.id.container)
        getViewBitmap(rootView).let { b ->
            val file = FileQUtils.saveSignImageBox(b)
            return File(file)
        }
    }

    /**
     * Dispatches on the clicked view's id: the scan id opens QRCodeScanActivity, the share id
     * shares the card, and any other id or a null view does nothing.
     */
    @SingleClick
    private fun onClick(v: View?) {
        val id = v?.id
        when (id == com.rendara.bluebean.R.id.ivIconScan) {
            true -> {
                QRCodeScanActivity.start(this, true)
            }
            false -> {
                when (id == com.rendara.bluebean.R.id.ivIconShare) {
                    true -> {
                        initShare().let { file ->
                            shareUri = FileProvider.getUriForFile(this,
                                "${packageName}.fileProvider", file)
                            shareUri?.let { uri ->
                                val shareIntent = Intent(Intent.ACTION_SEND)
                                shareIntent.type = "image/*"
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                                startActivity(Intent.createChooser(shareIntent, "二维码"))
                            }

                        }
                    }
                    false -> {
                    }
                }
            }
        }
    }

    override fun initView() {
        super.initView()

        findViewById<TextView>(R.id.tvUserName).apply {
            this.text = userInfo.name
        }
        findViewById<ImageView>(R.id.ivGender).apply {
            this.setImageResource(
                if (userInfo?.sex == "1")
                    R.mipmap.ic_feminie_12dp else R.mipmap.ic_gender_12dp
            )
        }
        findViewById<ImageView>(R.id.ivAvatar2).apply {
            PictureHelper.loadRound(
                userInfo.avatar,
                this,
                corner = 4f,
                placeholder = R.mipmap.ic_avatar
            )
        }
        // Falls back to the "not set" string when uid is null.
        val id = userInfo?.uid ?: getString(R.string.no_set)
        findViewById<TextView>(R.id.tvRegion).apply {
            this.text = "${getString(R.string.id)}：${id}"
        }
        doAsync {

            // The QR logo is the default avatar resource when no avatar URL is set, otherwise the
            // downloaded avatar with 4f rounded corners.
            val logo: Bitmap? = if (userInfo.avatar.isNullOrEmpty()) {
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_avatar
                )
            } else {
                // submit(100, 100) followed by get() blocks until Glide finishes, which is why
                // this runs inside doAsync rather than on the main thread.
                val futureTarget = Glide.with(this@MyQRCodeActivity).asBitmap()
                    .load(userInfo.avatar)
                    .submit(100, 100)

                try {
                    val bitmap = futureTarget.get()
                    PhotoBitmapUtils.getRoundedCornerBitmap(bitmap, 4f)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_avatar
                    )
                }
            }
            // The cached QR file is reused only when this preference flag is true and the file
            // exists; otherwise a fresh code is encoded and the file is overwritten.
            val isQuickGead = SharedDataTool.getBoolean(this@MyQRCodeActivity, "qr_code_first_get")

            // The cache name comes from the user id, e.g. id "42" gives "AilloQRCode42.jpeg".
            val uri = "AilloQRCode${userInfo.id}.jpeg"
            val imgPath = CompatUtil.getImageFileName(uri)
            val imgFile = File(imgPath)
            val bitmap: Bitmap? = if (imgFile.exists() && isQuickGead) {
                BitmapFactory.decodeFile(imgFile.absolutePath)
            } else {
                // Encodes userInfo.id (not the uid shown in the text) as a black QR code 255dp
                // wide that carries the logo.
                QRCodeEncoder.syncEncodeQRCode(
                    userInfo.id,
                    DisplayUtils.dp2px(this@MyQRCodeActivity, 255.0f),
                    Color.BLACK,
                    logo
                ).let { bmp ->
                    val savePhotoToSD = PhotoBitmapUtils.savePhotoToSD(bmp, imgFile.absolutePath)
                    // Also stores the same image through FileQUtils under the cache file's name;
                    // the displayed bitmap is whatever savePhotoToSD returns.
                    FileQUtils.saveSignImageBox(savePhotoToSD, imgFile.name)
                    savePhotoToSD
                }
            }
            // View updates must happen on the main thread; a null bitmap produces a failure toast
            // instead.
            runOnUiThread {
                bitmap?.let {
                    findViewById<ImageView>(R.id.ivQRCode).apply {
                        this.setImageBitmap(it)
                    }
                } ?: ToastUtils.getInstance().shortToast(getString(R.string.failed_to_generate_qr_code))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_main)
        setTitle(getString(R.string.my_qr_code))
        setRightButtonText(getString(R.string.save_picture))
        getTextRightView()?.setOnClickListener {
            val absolutePath = initScreen().absolutePath
            toast(getString(R.string.saved_to_unit, absolutePath))
        }
        // The camera permission request is asked on each tap; onClick runs only if it is granted,
        // and a denial is silently ignored.
        findViewById<SelectorImageView>(R.id.ivIconScan).setOnClickListener { v ->
            PermissionRequester(this)
                .request(Manifest.permission.CAMERA)
                .subscribe({ isGranted ->
                    if (isGranted) {
                        onClick(v)
                    }
                })
        }
        findViewById<SelectorImageView>(R.id.ivIconShare).setOnClickListener { onClick(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<ConstraintLayout>(R.id.container)?.destroyDrawingCache()
    }

}
