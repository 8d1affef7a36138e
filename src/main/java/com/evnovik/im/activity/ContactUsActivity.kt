/*
 * Shows contact details fetched from the server and makes each field act on a tap. The phone opens
 * the dialer, the email opens a mail composer, the tvQQ number opens a chat URI, and the address
 * is copied to the clipboard. Each handler reads its view's current text and ignores the tap while
 * that text is empty. The text stays empty until the getContactUs callback fills the views.
 */
package com.evnovik.im.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ContactUsModel
import com.evnovik.im.helper.CommonInterface

class ContactUsActivity : BaseToolbarActivity() {

    override fun initView() {
        setTitle(getString(R.string.contact_us))

        // ACTION_DIAL only fills the dialer with the number; it does not place the call.
        findViewById<TextView>(R.id.tvMobile).setOnClickListener {
            val telPhone = findViewById<TextView>(R.id.tvMobile).text
            if (telPhone.isNullOrEmpty()){
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + telPhone.toString())
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tvEMail).setOnClickListener {
            val eMail = findViewById<TextView>(R.id.tvEMail).text
            if (eMail.isNullOrEmpty()){
                return@setOnClickListener
            }
            // ACTION_SENDTO with a mailto URI targets only email apps. If none is installed,
            // startActivity throws and a toast is shown instead.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = android.net.Uri.parse("mailto:" + eMail.toString())
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_aillo_unit))
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.not_found_email_app), Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<TextView>(R.id.tvQQ).setOnClickListener {
            val qqNumber = findViewById<TextView>(R.id.tvQQ).text
            if (qqNumber.isNullOrEmpty()){
                return@setOnClickListener
            }
            try {
                // If no app handles this URI scheme, startActivity throws and an error toast is
                // shown.
                val url = "mqqwpa://im/chat?chat_type=wpa&uin=$qqNumber"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                val qqError = getString(R.string.please_check_qq)
                qqError.toast()
            }
        }

        findViewById<TextView>(R.id.tvLocAddress).setOnClickListener {
            val copyStr = findViewById<TextView>(R.id.tvLocAddress).text
            if (copyStr.isNullOrEmpty()){
                return@setOnClickListener
            }
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the whole displayed text, including the contact_local prefix added in
            // onSuccess.
            cm.text = findViewById<TextView>(R.id.tvLocAddress).text
            ToastUtils.getInstance().shortToast(getString(R.string.has_been_copied_to_the_clipboard))
        }

        // The request is sent from initView. The views stay empty, and every tap is ignored, until
        // onSuccess sets their text.
        CommonInterface.getContactUs(object : BaseRequestCallback<ContactUsModel>() {

            override fun onSuccess(t: ContactUsModel) {
                findViewById<TextView>(R.id.tvMobile).text = t.phone
                findViewById<TextView>(R.id.tvEMail).text = t.email
                findViewById<TextView>(R.id.tvQQ).text = t.qqNumber
                findViewById<TextView>(R.id.tvLocAddress).text = getString(R.string.contact_local) + t.address
            }

        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must provide tvMobile, tvEMail, tvQQ and tvLocAddress, which initView looks
        // up by id.
        setContentView(R.layout.activity_contact_us)
    }
}
