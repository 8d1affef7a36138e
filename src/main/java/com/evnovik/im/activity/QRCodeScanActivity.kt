/*
 * Ties the camera to both the preview surface and the activity state. surfaceCreated keeps the
 * holder and opens the camera. onResume reopens it when a holder is still kept. onPause and
 * surfaceDestroyed release it. Each preview frame is decoded, and the first text found releases
 * the camera, is routed or returned as the result, and closes the screen.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evnovik.im.R
import com.evnovik.im.helper.Router
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 扫一扫: shows the camera preview and decodes its frames with ZXing. The first text found goes to
 * Router.decodeQRCodeStart (friend, group, web login, link or plain search) and the screen closes.
 */
class QRCodeScanActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    companion object {
        const val RESULT_KEY = "result"
        /**
         * Read with a default of true, so an intent without this extra decodes and routes the
         * text.
         */
        private const val DECODE_KEY = "decode"

        /**
         * With decode false the text is handed back as the activity result under RESULT_KEY instead.
         */
        @JvmStatic
        fun start(context: Context, decode: Boolean) {
            context.startActivity(Intent(context, QRCodeScanActivity::class.java).putExtra(DECODE_KEY, decode))
        }

        @JvmStatic
        fun start(fragment: Fragment, decode: Boolean) = start(fragment.requireContext(), decode)
    }

    /**
     * Non-null only between a successful open and releaseCamera. onPreviewFrame checks it to drop
     * frames that arrive after release.
     */
    var camera: Camera? = null
        private set
    /**
     * Kept so onResume can reopen the camera on a surface that survived a pause; null while there
     * is no surface.
     */
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * One reader serves every frame; it is reset after each attempt.
     */
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scan)
        title = getString(R.string.scan_it)
        findViewById<SurfaceView>(R.id.svScan).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // With no holder yet, surfaceCreated opens the camera instead.
        surfaceHolder?.let { openCamera(it) }
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        openCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        releaseCamera()
    }

    private fun openCamera(holder: SurfaceHolder) {
        // onResume and surfaceCreated can both call this for the same surface; the guard keeps the
        // camera from being opened twice.
        if (camera != null) return
        // Any failure here, such as no usable camera, releases whatever was opened, shows a toast
        // and closes the screen.
        try {
            val opened = Camera.open()
            camera = opened
            opened.apply {
                // Rotates the preview by 90 degrees for a portrait screen.
                setDisplayOrientation(90)
                setPreviewDisplay(holder)
                setPreviewCallback(this@QRCodeScanActivity)
                startPreview()
            }
        } catch (e: Exception) {
            releaseCamera()
            Toast.makeText(this, R.string.no_camera_detected, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun releaseCamera() {
        camera?.apply {
            // The callback is cleared before stopping, so no frame is delivered to a released
            // camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * Frames come in the camera's default NV21 format: the first width*height bytes are the
     * luminance plane that ZXing reads. Frames without a code are skipped.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        // The parameter camera shadows the field. The field being null means the camera was
        // released, so late frames are ignored.
        if (data == null || this.camera == null) return
        val size = camera.parameters.previewSize
        val text = try {
            // The crop starts at 0,0 and covers the whole preview size; false means no horizontal
            // flip.
            val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        } finally {
            // Runs on success and on failure, so state from one frame never carries into the next.
            reader.reset()
        } ?: return
        // Released first so no later frame can decode a second result.
        releaseCamera()
        // The default true matches the start overloads' decode flag.
        if (intent.getBooleanExtra(DECODE_KEY, true)) {
            Router.decodeQRCodeStart(this, text)
        } else {
            setResult(RESULT_OK, Intent().putExtra(RESULT_KEY, text))
        }
        finish()
    }
}
