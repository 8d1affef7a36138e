/*
 * Lists the device's contacts so the user can tick some and send each ticked number an SMS
 * invitation, with a header row for sharing to a chat app or copying the link. Once the contacts
 * permission is granted, initView posts message 0 to the handler, which calls getPhone, and the
 * result is pushed into the lazily built adapter. The adapter's count listener keeps the right
 * button's label, its enabled state and the shared checkList in step with selections. Every share
 * path first asks the server for a code through getInviteCode and acts only inside its success
 * callback.
 */
package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.adapter.InviteFriendAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.PhoneUtil
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.WrapContentLinearLayoutManager
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.PhoneDto
import com.evnovik.im.views.HeaderAndFooterWrapper

class InviteFriendActivity : BaseToolbarActivity() {

    internal var view: View? = null
    internal var invite_tv_wechat: TextView? = null
    internal var invite_tv_whatsapp: TextView? = null
    internal var invite_tv_copylink: TextView? = null
    /**
     * Replaced, not merged, by each getPhone result.
     */
    private var phoneDtos = arrayListOf<PhoneDto>()
    /**
     * Holds numbers rather than PhoneDto objects, so the same number can appear more than once;
     * the right button does nothing while it is empty.
     */
    internal var checkList = arrayListOf<String>()
    val list = ArrayList<PhoneDto>()
    /**
     * First read inside getPhone's handler.post, and only when the contact list is not empty; the
     * initializer also sets the RecyclerView's layout manager and adapter, so the share header
     * appears only after contacts arrive.
     */
    private val inviteFriendAdapter by lazy {
        val layoutManager = WrapContentLinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val adapter =
            InviteFriendAdapter().apply {
                this.setOnUpdateCountListener(object : InviteFriendAdapter.OnUpdateCountListener {
                    override fun onUpdateCount(count: Int, model: PhoneDto) {
                        // Example: a count of 3 gives the Complete text followed by "(3)"; a count
                        // of 0 restores the plain label and disables the button.
                        if (count > 0) {
                            setRightButtonClickEnable(true)
                            setRightButtonText(getString(R.string.Complete) + "(" + count + ")")
                        } else {
                            setRightButtonClickEnable(false)
                            setRightButtonText(getString(R.string.Complete))
                        }

                        // Toggles the number in checkList by the contact's own selection, so two
                        // contacts with the same number keep two entries.
                        if (!model.isSelect) {
                            checkList.remove(model.telPhone)
                        } else {
                            checkList.add(model.telPhone)
                        }
                    }
                })
            }
        view = LayoutInflater.from(this).inflate(R.layout.view_invite_footer, null)
        invite_tv_wechat = view?.findViewById(R.id.invite_tv_wechat)
        invite_tv_whatsapp = view?.findViewById(R.id.invite_tv_whatsapp)
        invite_tv_copylink = view?.findViewById(R.id.invite_tv_copylink)
        invite_tv_wechat?.setOnClickListener {
            // The button asks for a code only when this package is installed; otherwise it just
            // shows a toast.
            if (isAppInstall("com.tencent.mm")) {
                // The code passed here is already the formatted share_link text, which is placed
                // before the single-space argument.
                getInviteCode { code ->
                    weChatShare(" ", code)
                }
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_wechat))
            }
        }
        invite_tv_whatsapp?.setOnClickListener {
            if (isAppInstall("com.whatsapp")) {
                getInviteCode { code ->
                    whatsAppShare(" ", code)
                }
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_whatsapp))
            }
        }
        invite_tv_copylink?.setOnClickListener {
            // Needs no installed app: the full share text goes to the clipboard, and the dialog
            // shows the same text while its button only shows a toast.
            getInviteCode { code ->
                val cm = this@InviteFriendActivity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.text = code
                DialogHelper.showSimpleDialog(this, code,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            ToastUtils.getInstance().shortToast(getString(R.string.has_been_copied_to_the_clipboard))
                        },
                        false).show()
            }
        }

        // The RecyclerView's adapter is this wrapper, so data changes are announced through
        // footerWrapper rather than the inner adapter.
        footerWrapper = HeaderAndFooterWrapper(adapter)
        footerWrapper?.addHeaderView(view)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = footerWrapper
        adapter
    }

    internal var footerWrapper: HeaderAndFooterWrapper? = null

    /**
     * Only what 0 loads contacts; returning false passes the message on to the Handler's
     * handleMessage, which this plain Handler does not override.
     */
    private var handler = Handler(Handler.Callback { message ->
        if (message.what == 0) {

            getPhone()
        }
        false
    })

    /**
     * On success, the raw server code is wrapped in the share_link string before the callback
     * runs. On failure, the server message is shown, or an empty toast if it is null, and the
     * callback never runs.
     */
    internal fun getInviteCode(callback: (String) -> Unit): Unit {
        UserInterface.generateInviteCode(object : BaseRequestCallback<String>() {
            override fun onFailure(integer: Int?, s: String?) {
                super.onFailure(integer, s)
                toast(s ?: "")
            }

            override fun onSuccess(data: String) {
                val shareLink = getString(R.string.share_link, data)
                callback(shareLink)
            }
        })
    }

    private fun getPhone() {
        // The button is disabled before loading, since nothing is checked yet.
        setRightButtonClickEnable(false)
        setRightButtonText(getString(R.string.Complete))
        val phoneUtil = PhoneUtil(this)
        phoneUtil.getPhone(object : PhoneUtil.CallBackListener {
            override fun onSuccess(phoneList: ArrayList<PhoneDto>) {
                phoneDtos = phoneList
                // An empty result returns before the adapter is touched.
                if (phoneDtos.size == 0) {
                    return
                }
                // Runs on the looper the handler was built on, the activity's creating thread,
                // whatever thread PhoneUtil calls back on.
                handler.post{
                    inviteFriendAdapter.setData(phoneDtos)
                    footerWrapper?.notifyDataSetChanged()
                }
            }

            // Per-item results are ignored; the list is shown only once the whole list arrives.
            override fun onItemSuccess(phone: PhoneDto) {
            }

        })
    }

    internal fun isAppInstall(packageName: String): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            // getPackageInfo throws when the package is absent; the catch leaves packageInfo null,
            // so the method returns false.
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return packageInfo != null
    }

    internal fun itemIsChecked(telPhone: String): Boolean {
        if (checkList.size == 0) {
            return false
        }
        // A linear scan by exact string equality over checkList.
        val filter = checkList.find {
            it == telPhone
        }
        return !filter.isNullOrEmpty()
    }

    @SuppressLint("CheckResult")
    override fun initView() {
        setTitle(getString(R.string.invite_friend))
        textRightView?.setOnClickListener {
            // Pressing the button with nothing checked does nothing.
            if (checkList.size == 0) {
                return@setOnClickListener
            }
            sendSmsWithNumber(listToString())
        }
        val permissionRequester = RxPermissions(this)
        // Emits one combined result that is true only if both permissions are granted; on denial
        // nothing loads.
        permissionRequester.request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                .subscribe ({ granted ->
                    if (granted) {
                        LogUtils.e("cursor_time", System.currentTimeMillis().toString())
                        handler.sendEmptyMessage(0)
                    }
                })
    }

    // Joins the checked numbers with commas
    private fun listToString(): String {
        // Example: ["111","222","333"] becomes "111,222,333"; each entry except the last gets a
        // trailing comma, and a single entry is returned as is.
        if (checkList.size < 1) {
            return ""
        }
        var builder = ""
        for (i in 0 until checkList.size) {
            if (checkList.size - i > 1) {
                if (i == 0) {
                    builder = checkList[i] + ","
                } else {
                    builder += checkList[i] + ","
                }
            } else {
                // return@builderTo only leaves this run block, not the loop.
                run builderTo@{
                    builder += checkList[i]
                    return@builderTo
                }
            }
        }
        return builder
    }

    private fun sendSmsWithNumber(telPhone: String) {
        getInviteCode { code ->
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$telPhone"))
            smsIntent.putExtra("sms_body", code)
            startActivity(smsIntent)
        }
    }

    /**
     * The second argument, the share text, is placed first in EXTRA_TEXT, followed by a space and
     * the first argument. setPackage limits ACTION_SEND to that one app, and a failed
     * startActivity is only logged.
     */
    internal fun weChatShare(appName: String, packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.tencent.mm")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "$packageName $appName")
            this.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$e")
        }

    }

    internal fun whatsAppShare(appName: String, packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // Works like weChatShare but targets this package.
            intent.setPackage("com.whatsapp")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "$packageName $appName")
            this.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$e")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the lazy adapter is first read, because the adapter looks up
        // R.id.recyclerView.
        setContentView(R.layout.activity_invite_friend)

    }
}
