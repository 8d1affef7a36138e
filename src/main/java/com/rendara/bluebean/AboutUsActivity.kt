/*
 * Shows the About screen: the app name, a version label, a row that opens the dialer with the
 * listed phone number, and rows that open feedback or run an update check. The update check asks a
 * shared interface for the latest version and compares its version code with the installed one.
 * When the server's build is newer, it shows one of two dialogs depending on the online value.
 * Confirming requests storage permissions through the RxPermissions instance made in initView,
 * then hands the URL and file name to a download dialog whose listener installs the APK or reports
 * the error. A separate helper builds a faded, mirrored copy of a drawable resource.
 */
package com.rendara.bluebean

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import base.BaseToolbarActivity

import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.SharedDataTool
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.model.VersionResponse

import helper.CommonInterface

import io.reactivex.functions.Consumer

import java.io.File

import utils.ApplicationUtils

class AboutUsActivity : BaseToolbarActivity() {
    /**
     * Created in initView and dereferenced with !! inside both update dialogs' confirm handlers,
     * so those handlers rely on initView having run first.
     */
    var rxPermissions: RxPermissions? = null

    override fun initView() {
        rxPermissions = RxPermissions(this)

        val tvVersion = findViewById<TextView>(R.id.version)
        tvVersion.text = "Version 1.0.1"
        val appName = findViewById<TextView>(R.id.tvAppName)
        appName.setText(ApplicationUtils.getAppName(this))

        findViewById<LinearLayout>(R.id.llContactPhone).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            // The number is read from the telephone TextView at click time, so whatever that view
            // shows is what gets dialed. ACTION_DIAL only opens the dialer with the number filled
            // in.
            val data = Uri.parse(
                "tel:" + findViewById<TextView>(
                    R.id.telephone
                ).text
            )
            intent.data = data
            startActivity(intent)
        }
        // Both contact rows go through startItemActivity, which branches on the view id passed in.
        findViewById<LinearLayout>(R.id.llContactFeedBack).setOnClickListener { startItemActivity(R.id.llContactFeedBack) }
        findViewById<LinearLayout>(R.id.llContactUpdate).setOnClickListener {
            startItemActivity(
                R.id.llContactUpdate
            )
        }
    }

    private fun createReflectedBitmap(
        imgId: Int,
        merge: Boolean = true,
        scale: Int = 2
    ): Bitmap {
        // Decodes the resource fresh on each call; every later size is derived from its width and
        // height.
        val original = BitmapFactory.decodeResource(this.resources, imgId)
        val width: Int = original.width
        val height: Int = original.height
        //生成上下翻转的镜像图像
        val matrix = Matrix()
        // A y-scale of -1 flips the copied rows vertically, so the slice taken next comes out
        // upside down.
        matrix.preScale(1.0f, -1.0f)
        // Copies the bottom height / scale rows, starting at height - height / scale. E.g. height
        // 200 and scale 2 take rows 100 to 199. Height 201 takes 100 rows starting at 101, because
        // of integer division.
        val reflectionBitmap: Bitmap = Bitmap.createBitmap(
            original, 0, (height - height / scale), width, height / scale, matrix, false
        )
        if (merge) {
            //合并图片
            val compose: Bitmap = Bitmap.createBitmap(width, height + height / scale, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(compose)
            canvas.drawBitmap(original, 0f, 0f, null)
            var paint: Paint = Paint()
            canvas.drawRect(
                0f,
                height.toFloat(),
                width.toFloat(),
                (height + 0).toFloat(),
                paint
            )
            // The reflection is drawn directly under the original, starting at y = height.
            canvas.drawBitmap(reflectionBitmap, 0f, height.toFloat(), null)
            paint = Paint()
            // Alpha runs from 0x70 at the seam down to 0 at the bottom edge of the composed
            // bitmap.
            val shader = LinearGradient(
                0f,
                original.height.toFloat(),
                0f,
                (compose.height + 0).toFloat(),
                0x70ffffff,
                0x00ffffff,
                Shader.TileMode.MIRROR
            )
            paint.shader = shader
            // DST_IN keeps the pixels already drawn and scales their alpha by the gradient's, so
            // the reflection fades toward the bottom. The original above y = height lies outside
            // the rect and is left untouched.
            paint.xfermode =
                PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas.drawRect(
                0f,
                height.toFloat(),
                width.toFloat(),
                (compose.height + 0).toFloat(),
                paint
            )
            return compose
        } else {
            // Without merging, the gradient mask is painted onto the reflection bitmap itself and
            // spans only its own height.
            val canvas = Canvas(reflectionBitmap)
            val paint = Paint()
            val shader = LinearGradient(
                0f,
                0f,
                0f,
                reflectionBitmap.height.toFloat(),
                0x70ffffff,
                0x00ffffff,
                Shader.TileMode.MIRROR
            )
            paint.shader = shader
            paint.xfermode =
                PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                reflectionBitmap.height.toFloat(),
                paint
            )
            // Returns only the faded, flipped slice, height / scale pixels tall.
            return reflectionBitmap
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setTitle(getString(R.string.About))
    }

    @SingleClick
    fun startItemActivity(id: Int) {
        // Any other id does nothing.
        if (id == R.id.llContactFeedBack) {
            startActivity(this@AboutUsActivity, FeedbackActivity::class.java)
        } else if (id == R.id.llContactUpdate) {
            checkNewVersion()
        }
    }

    private fun checkNewVersion() {
        run {
            CommonInterface.checkNewVersion(object : CommonInterface.OnCheckNewVersionCallback {
                override fun onSuccess(response: VersionResponse?) {
                    if (response == null) return
                    if (!response.isSuccess) return
                    // A null response, a failed flag or absent data each end the check with no
                    // message to the user.
                    val versionData = response.data ?: return
                    // no newer version available
                    if (packageManager.getPackageInfo(packageName, 0).versionCode >= versionData.code) return
                    val online = versionData.online
                    // For online 1, the dialog is cancelable and offers a second button, and the
                    // download that follows is started with cancelable = true.
                    if (online == 1) {
                        DialogHelper.showSimpleDialog(
                            this@AboutUsActivity,
                            getString(R.string.new_version_update) + versionData.versionNo,
                            null,
                            versionData.updateMsg,
                            getString(R.string.update_immediately),
                            { dialog, which ->
                                rxPermissions!!
                                    .request(*Constants.WRITE_READ)
                                    .subscribe(Consumer { granted ->
                                        dialog.dismiss()
                                        // The prompt closes whether or not permission was granted;
                                        // a denial ends without a download.
                                        if (granted) {
                                            doDownloadApk(
                                                versionData.versionUrl,
                                                versionData.fileName + ".apk",
                                                versionData.versionNo,
                                                true
                                            )
                                        }
                                    })
                            },
                            getString(R.string.no_longer_remind),
                            { di, which ->
                                di.dismiss()
                                // The second button stores 2 under version_codes_key; nothing in
                                // this class reads that value back.
                                SharedDataTool.setInt(
                                    this@AboutUsActivity,
                                    "version_codes_key", 2
                                )
                            },
                            true
                        ).show()
                        return
                    }

                    // For online 2, the prompt passes null for the second button and false for
                    // cancelable, and the download is also started non-cancelable. Any online
                    // value other than 1 or 2 shows nothing.
                    if (online == 2) {
                        DialogHelper.showSimpleDialog(
                            this@AboutUsActivity,
                            getString(R.string.new_version_tips) + versionData.versionNo,
                            null,
                            versionData.updateMsg,
                            getString(R.string.update_immediately),
                            { dialog, which ->
                                rxPermissions!!
                                    .request(*Constants.WRITE_READ)
                                    .subscribe(Consumer { granted ->
                                        dialog.dismiss()
                                        if (granted) {
                                            doDownloadApk(
                                                versionData.versionUrl,
                                                versionData.fileName + ".apk",
                                                versionData.versionNo,
                                                false
                                            )
                                        }
                                    })
                            },
                            null,
                            null,
                            false
                        ).show()
                        return
                    }
                }
            })
        }
    }

    /**
     * Opens the download dialog targeting Constants.FILE_PATH and installs the result.
     * identification and cancelable are passed through unchanged to that dialog.
     */
    fun doDownloadApk(
        versionUrl: String,
        fileName: String,
        identification: String,
        cancelable: Boolean
    ) {
        // File(fileName).name drops any directory part of the name, e.g. "a/b/app.apk" becomes
        // "app.apk".
        DialogHelper.showDownloadDialog(
            this@AboutUsActivity,
            versionUrl,
            Constants.FILE_PATH,
            File(fileName).name,
            identification,
            cancelable,
            object : DialogHelper.OnDownloadListener {
                override fun onSuccess(file: File?) {
                    // Installs only when the listener hands back a file that exists on disk;
                    // otherwise a toast reports the missing APK.
                    if (file != null && file.exists()) {
                        ApplicationUtils.installApk(this@AboutUsActivity, file)
                    } else {
                        ToastUtils.getInstance()
                            .shortToast(getString(R.string.the_apk_does_not_exist))
                    }
                }

                override fun onFailure(e: Throwable) {
                    // A failure shows the throwable's message in a short toast; nothing is
                    // retried.
                    Toast.makeText(
                        this@AboutUsActivity,
                        e.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }
}
