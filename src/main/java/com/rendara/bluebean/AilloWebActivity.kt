/*
 * Shows a screen with the toolbar border turned off and a scan icon that opens the QR code
 * scanner. Tapping the icon first asks for camera permission, and the scanner starts only if the
 * request reports true; a denial does nothing.
 */
package com.rendara.bluebean

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import base.BaseToolbarActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer

class AilloWebActivity : BaseToolbarActivity() {
    override fun initView() {
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A new RxPermissions is created on each tap, and its request emits true only when
                // the camera permission is granted.
                RxPermissions(this@AilloWebActivity).request(Manifest.permission.CAMERA).subscribe(object : Consumer<Boolean>{
                    override fun accept(t: Boolean?) {
                        if (t == true) {
                            QRCodeScanActivity.start(this@AilloWebActivity, true)
                        }
                    }
                })
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aillo_web)
        setTitle(getString(R.string.aillo_web))
        setBorderEnable(false)
    }
}
