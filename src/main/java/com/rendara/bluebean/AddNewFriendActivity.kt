/*
 * Builds the add-friends screen. The header shows the stored user's avatar and ID. Tapping a row
 * opens one of four things: the user's own QR code screen, the camera scanner after a permission
 * check, a text share into one of two messaging apps, or a copy of the share link to the
 * clipboard. The toolbar menu keeps only the search action, which opens the friend search screen.
 * Each share first asks the package manager whether the target package is installed, shows a toast
 * if it is not, and otherwise sends a plain-text ACTION_SEND intent limited to that package.
 */
package com.rendara.bluebean

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseToolbarActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.LogUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.model.UserInfo
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.functions.Consumer

class AddNewFriendActivity : BaseToolbarActivity() {

    /**
     * Read from the shared preferences helper on first use and then kept, so the avatar and the ID
     * line show the same snapshot for the life of this activity.
     */
    private val userInfo: UserInfo by lazy { AppSharePre.getPersonalInfo() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_friend)
        title=getString(R.string.add_friends)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_add, menu)
        // The shared menu resource also holds an add item; it is hidden here so this screen offers
        // only search.
        menu.findItem(R.id.menu_item_add).isVisible = false
        val toolbar = getTbNavigation()
        // The listener is set on the toolbar view itself rather than through
        // onOptionsItemSelected, so a null toolbar means menu clicks start nothing.
        toolbar?.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when(item?.itemId) {
                    R.id.menu_item_search -> { SearchNewFriendActivity.start(this@AddNewFriendActivity) }
                }
                // Returning false reports the click as not consumed, even after the search screen
                // has been started.
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun initView() {
        super.initView()
        findViewById<CircleImageView>(R.id.iv_avatar).loadAvatar(userInfo.avatar)
        // The prefix uses a full-width colon, so a uid of 1024 shows as "ID：1024".
        val idStr = "ID：${userInfo.uid}"
        findViewById<TextView>(R.id.tv_phone).text = idStr
        findViewById<ConstraintLayout>(R.id.cl_account)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@AddNewFriendActivity.startActivity(MyQRCodeActivity::class.java)
            }
        })
        findViewById<ConstraintLayout>(R.id.cl_scan)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The request emits true only when camera access is granted; on denial nothing
                // happens and no message is shown.
                RxPermissions(this@AddNewFriendActivity).request(Manifest.permission.CAMERA).subscribe(object : Consumer<Boolean>{
                    override fun accept(t: Boolean?) {
                        if (t == true) {
                            QRCodeScanActivity.start(this@AddNewFriendActivity, true)
                        }
                    }
                })
            }
        })

        findViewById<ConstraintLayout>(R.id.invite_tv_wechat)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (isAppInstall("com.tencent.mm")) {
                    // The share link goes in as the content and a single space as the url, so the
                    // sent text is the link followed by two spaces.
                    weChatShare(" ",getString(R.string.share_link))
                } else {
                    ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_wechat))
                }
            }
        })

        findViewById<ConstraintLayout>(R.id.invite_tv_qq)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (isAppInstall("com.tencent.mobileqq")) {
                    QQShare(" ",getString(R.string.share_link))
                } else {
                    ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_qq))
                }
            }
        })

        findViewById<ConstraintLayout>(R.id.invite_tv_copylink)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The clipboard gets the share link text, replacing whatever it held before, and a
                // toast confirms the copy.
                val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.text = getString(R.string.share_link)
                ToastUtils.getInstance().shortToast(getString(R.string.has_been_copied_to_the_clipboard))
            }
        })
    }

    /**
     * 检测某应用是否安装
     * com.tencent.mm
     * com.tencent.mobileqq
     * com.whatsapp
     */
    private fun isAppInstall(appName:String):Boolean{
        // getPackageInfo throws NameNotFoundException for a package that is not installed; the
        // catch leaves packageInfo null, so the result is false instead of a crash.
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(appName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return packageInfo!=null
    }

    private fun QQShare(url:String,content:String){
        try {
            // setPackage limits resolution to that one app; if it has no activity for a text/plain
            // ACTION_SEND, startActivity throws and the catch only logs it, so the user sees
            // nothing.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.tencent.mobileqq")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "$content $url")
            startActivity(intent)
        } catch (ex: Exception) {
            LogUtils.e("TAG", "QQShare:$ex")
        }
    }

    private fun whatsAppShare(url:String,content:String){
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.whatsapp")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "$content $url")
            startActivity(intent)
        } catch (ex: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$ex")
        }
    }

    private fun weChatShare(url:String,content:String){
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.tencent.mm")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "$content $url")
            startActivity(intent)
        } catch (ex: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$ex")
        }
    }

    companion object{
        /**
         * Entry point for other screens; it takes an Activity rather than any Context.
         */
        fun start(context: Activity) {
            context.startActivity(AddNewFriendActivity::class.java)
        }
    }
}
