/*
 * Screen for adding friends: it shows the current user's avatar and ID, links to the user's QR
 * code and to a QR scanner that needs the camera, and offers three ways to pass on an invite link.
 * Each invite path first asks the server for a new invite code through getInviteCode. Only when
 * that request succeeds does it hand the formatted link to WeChat, WhatsApp or the clipboard.
 * WeChat and WhatsApp are checked for installation first; copying to the clipboard is not.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.UserInfo
import io.reactivex.functions.Consumer

class AddNewFriendActivity : BaseToolbarActivity() {

    /**
     * Read from AppSharePre on first use, which is in initView, and reused for the life of the
     * screen.
     */
    private val userInfo: UserInfo by lazy {
        AppSharePre.getPersonalInfo()
    }

    companion object {
        /**
         * Takes an Activity and starts this screen through the startActivity extension with no
         * extras.
         */
        fun start(context: Activity) {
            context.startActivity(AddNewFriendActivity::class.java)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_friend)
        title = getString(R.string.add_friends)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_add, menu)
        val menuItemAdd = menu.findItem(R.id.menu_item_add)
        // The shared menu has an add item this screen does not use, so only the search item stays
        // visible.
        menuItemAdd.isVisible = false

        val tbNavigation = tbNavigation
        // The listener is set on the toolbar rather than handled in onOptionsItemSelected. Any
        // item other than search does nothing.
        tbNavigation?.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.menu_item_search -> {
                    SearchNewFriendActivity.start(this@AddNewFriendActivity)
                }

                else -> {

                }
            }
            // Returning false reports the click as not consumed, after the search screen has
            // already been started.
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun initView() {
        super.initView()
        val ivHead = findViewById<View>(R.id.iv_avatar) as RoundImageView
        ivHead.loadAvatar(userInfo.avatar)
        val str = "ID：${userInfo.uid}"
        findViewById<TextView>(R.id.tv_phone).text = str
        // The account row opens the user's own QR code screen.
        findViewById<ConstraintLayout>(R.id.cl_account)?.setOnClickListener{
            this@AddNewFriendActivity.startActivity(MyQRCodeActivity::class.java)
        }
        findViewById<ConstraintLayout>(R.id.cl_scan)?.setOnClickListener {
            // The scanner opens only when the camera permission result is true. A denial is
            // ignored without any message.
            RxPermissions(this).request(Manifest.permission.CAMERA)
                .subscribe(Consumer {
                    if (it) {
                        QRCodeScanActivity.start(this, true)
                    }
                })
        }


        findViewById<ConstraintLayout>(R.id.invite_tv_wechat)?.setOnClickListener {
            if (isAppInstall("com.tencent.mm")) {
                // The share intent is built inside the callback, so nothing happens until the
                // server returns a code. A failed request shows nothing here.
                getInviteCode {

                    weChatShare(" ", it)
                }
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_wechat))
            }
        }
        findViewById<ConstraintLayout>(R.id.invite_tv_whatsapp)?.setOnClickListener {

            if (isAppInstall("com.whatsapp")) {
                getInviteCode {

                    whatsAppShare(" ", it)
                }
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_whatsapp))
            }
        }
        findViewById<ConstraintLayout>(R.id.invite_tv_copylink)?.setOnClickListener {

            // Copying also waits for the server code, and the toast appears only after the text is
            // on the clipboard.
            getInviteCode {

                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.text = it
                ToastUtils.getInstance().shortToast(getString(R.string.has_been_copied_to_the_clipboard))
            }
        }

    }

    /**
     * The intent is pinned to the WeChat package, so it goes straight to that app. Any exception
     * from startActivity is logged and swallowed.
     */
    private fun weChatShare(title: String, address: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.tencent.mm")
            intent.type = "text/plain"
            // The link comes first, then a space, then the title. With the " " title passed by
            // initView, the text is the link followed by two spaces.
            intent.putExtra(Intent.EXTRA_TEXT, "$address $title")
            startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$e")

        }
    }

    /**
     * Same as weChatShare but pinned to the WhatsApp package. A launch failure is only logged.
     */
    private fun whatsAppShare(title: String, address: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.whatsapp")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "$address $title")
            startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$e")

        }

    }

    /**
     * Treats a package as installed when getPackageInfo returns it. NameNotFoundException means
     * not installed and gives false.
     */
    private fun isAppInstall(uri: String): Boolean {
        var packageInfo: PackageInfo?
        try {
            packageInfo = packageManager.getPackageInfo(uri, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            packageInfo = null
            e.printStackTrace()
        }
        return packageInfo != null
    }

    /**
     * Wraps the server call so callers get the complete share text. Only onSuccess is overridden,
     * so the callback never runs on failure.
     */
    private fun getInviteCode(callback: (content: String) -> Unit) {
        UserInterface.generateInviteCode(object : BaseRequestCallback<String>() {
            override fun onSuccess(t: String) {
                // The raw code is placed into the share_link string resource to build the full
                // link text.
                callback(getString(R.string.share_link, t))
            }
        })
    }


}
