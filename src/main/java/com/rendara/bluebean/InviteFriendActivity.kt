/*
 * Loads the phone's contacts into a selectable list and sends an SMS with the share link to the
 * chosen numbers. A header row above the list offers sharing through two messaging apps and
 * copying the link. initView asks for contact permissions; if they are granted it sends message 0
 * to handler, which calls getPhone. getPhone then hands the loaded contacts to the lazily built
 * adapter on the main thread. The adapter's count callback keeps the invite button's label and
 * enabled state and checkList in step. The invite button joins checkList into one SMS recipient
 * string.
 */
package com.rendara.bluebean

import adapter.InviteFriendAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.utils.LogUtils
import com.rendara.aillo.common.utils.PhoneUtil
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.WrapContentLinearLayoutManager
import com.rendara.aillo.core.model.PhoneDto
import kotlinx.android.synthetic.main.activity_invite_friend.*
import views.HeaderAndFooterWrapper

class InviteFriendActivity : BaseToolbarActivity() {


    /**
     * Replaced wholesale by each contact lookup result and then passed to the adapter.
     */
    var phoneDtos: ArrayList<PhoneDto> = ArrayList()
    /**
     * Selected phone numbers in the order they were picked; listToString joins them for the SMS
     * and itemIsChecked searches them.
     */
    var checkList: ArrayList<String> = ArrayList()
    /**
     * Matched by reference (===), so toggling follows the exact PhoneDto object rather than an
     * equal copy.
     */
    private val checkedModels: ArrayList<PhoneDto> = ArrayList()
    /**
     * Built on first access and reads recyclerView, so it must first be touched after the content
     * view is set; the only access is in the runnable posted from getPhone. The RecyclerView gets
     * a HeaderAndFooterWrapper around this adapter, with the share row as its header.
     */
    val inviteFriendAdapter: InviteFriendAdapter by lazy {
        val mLayoutManager = WrapContentLinearLayoutManager(this)
        mLayoutManager.orientation = RecyclerView.VERTICAL

        recyclerView.layoutManager = mLayoutManager
        val adapter = InviteFriendAdapter()
        adapter.setOnUpdateCountListener(object : InviteFriendAdapter.OnUpdateCountListener {
            override fun onUpdateCount(count: Int, model: PhoneDto) {
                // Any count that is not positive is shown as zero, which leaves the invite button
                // disabled.
                if (count > 0){
                    setCompleteButton(count)
                }else{
                    setCompleteButton(0)
                }
                // This toggles selection per contact: a selected contact's number is removed once
                // and an unselected one's added. Two contacts with the same number keep two entries.
                if (checkedModels.any { it === model }) {
                    checkedModels.removeAll { it === model }
                    checkList.remove(model.telPhone)
                } else {
                    checkedModels.add(model)
                    checkList.add(model.telPhone)
                }

            }
        })
        view = LayoutInflater.from(this).inflate(R.layout.view_invite_footer, null)
        invite_tv_wechat = view?.findViewById(R.id.invite_tv_wechat)
        invite_tv_QQ = view?.findViewById(R.id.invite_tv_QQ)
        invite_tv_copylink = view?.findViewById(R.id.invite_tv_copylink)
        invite_tv_wechat?.setOnClickListener {
            // Shares only when isAppInstall finds the package; otherwise it shows a toast.
            if (isAppInstall("com.tencent.mm")) {

                // The url argument is a single space, so the sent text is the link followed by two
                // spaces.
                weChatShare(" ", getString(R.string.share_link))
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_wechat))
            }
        }
        invite_tv_QQ?.setOnClickListener {
            if (isAppInstall("com.tencent.mobileqq")) {
                QQShare(" ", getString(R.string.share_link))
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.you_have_not_installed_qq))
            }
        }

        invite_tv_copylink?.setOnClickListener {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.text = getString(R.string.share_link)
            ToastUtils.getInstance().shortToast(getString(R.string.has_been_copied_to_the_clipboard))
        }


        footerWrapper = HeaderAndFooterWrapper(adapter)
        footerWrapper?.addHeaderView(view)
        // The list shows the wrapper, not the adapter itself, so change notifications must go to
        // the wrapper.
        recyclerView.adapter = footerWrapper
        adapter
    }


    val list = ArrayList<PhoneDto>()
    var invite_tv_QQ: TextView? = null
    var invite_tv_wechat: TextView? = null
    var invite_tv_copylink: TextView? = null
    var view: View? = null

    var footerWrapper: HeaderAndFooterWrapper? = null

    @SuppressLint("CheckResult")
    override fun initView() {
        setTitle(getString(R.string.invite_friend))

        btnInviteRegister.setOnClickListener({
            // With nothing selected, a tap does nothing.
            if (checkList.size == 0) return@setOnClickListener
            sendSmsWithNumber(listToString())

        })

        // The subscriber gets one combined result, which is true only if both permissions are
        // granted; on denial the contacts are never loaded.
        val rxPermissions = RxPermissions(this)
        rxPermissions
                .request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                .subscribe {
                    val startTime = System.currentTimeMillis()
                    if (it) {
                        LogUtils.e("cursor_time", startTime.toString())
                        handler.sendEmptyMessage(0)
                        return@subscribe
                    }

                }


    }


    @SuppressLint("HandlerLeak")
    var handler = object : Handler(Callback { msg ->
        when (msg!!.what) {
            0 -> getPhone()
        }
        false
    }) {}

    private fun getPhone() {
        setCompleteButton(0)
        val phoneUtil = PhoneUtil(this)
        phoneUtil.getPhone(object : PhoneUtil.CallBackListener {
            override fun onItemSuccess(phone: PhoneDto) {
            }

            override fun onSuccess(phoneList: ArrayList<PhoneDto>) {

                // An empty result returns before the adapter is touched, so the lazy adapter, the
                // list and its share header row are never built.
                phoneDtos = phoneList
                if (phoneDtos.size == 0) {
                    return
                }
                // Posting through handler runs the adapter update on the main thread, whatever
                // thread PhoneUtil calls back on.
                handler.post(Runnable {
                    inviteFriendAdapter.setData(phoneDtos)
                    footerWrapper?.notifyDataSetChanged()
                })
            }
        })


    }

    private fun sendSmsWithNumber(number: String) {
        // Several recipients go in one comma-separated smsto URI, e.g. "smsto:111,222"; sms_body
        // fills in the message text.
        val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))
        sendIntent.putExtra("sms_body", getString(R.string.share_link))
        startActivity(sendIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friend)
    }

    /**
     * getPackageInfo throws when the package is not found; the catch leaves pkMan null, so the
     * result is false.
     */
    fun isAppInstall(appName: String?): Boolean {
        var pkMan: PackageInfo? = null
        val manager = packageManager
        try {
            pkMan = manager.getPackageInfo(appName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if (pkMan == null) false else true
    }


    private fun whatsAppShare(url: String, content: String) {
        try {
            val share = Intent(Intent.ACTION_SEND)
            share.setPackage("com.whatsapp")
            share.type = "text/plain"
            // The text is content, then a space, then url: content "hi" with url "x" gives "hi x".
            share.putExtra(Intent.EXTRA_TEXT, "$content $url")
            startActivity(share)
        } catch (e: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$e")
        }
    }

    fun QQShare(url: String, content: String) {
        try {
            val share = Intent(Intent.ACTION_SEND)
            share.setPackage("com.tencent.mobileqq")
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, "$content $url")
            startActivity(share)
        } catch (e: Exception) {
            LogUtils.e("TAG", "QQShare:$e")
        }
    }

    fun weChatShare(url: String, content: String) {
        try {
            val share = Intent(Intent.ACTION_SEND)
            share.setPackage("com.tencent.mm")
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, "$content $url")
            startActivity(share)
        } catch (e: Exception) {
            LogUtils.e("TAG", "whatsAppShare:$e")
        }
    }

    fun itemIsChecked(targetId: String): Boolean {
        if (checkList.size == 0) return false
        val isCheck = checkList.find {
            it == targetId
        }
        // Returns true only when targetId matches a non-empty entry. With checkList ["123"], "123"
        // is found and gives true, and "999" finds null and gives false. An empty targetId
        // matching an empty entry also gives false.
        return if (isCheck.isNullOrEmpty()) !isCheck.isNullOrEmpty() else !isCheck?.isEmpty()!!
    }


    /**
     * Joins the numbers with commas and no spaces. For ["111","222","333"] it builds "111,", then
     * "111,222,", then "111,222,333". A single entry gives "111", and an empty list gives "".
     */
    private fun listToString(): String {

        var result: String = ""
        if (checkList.size < 1) {
            return ""
        } else {
            for (i in 0..(checkList.size - 1)) {
                if (checkList.size - i > 1) {
                    if (i == 0) {
                        result = checkList.get(i) + ","
                    } else {
                        result += checkList.get(i) + ","
                    }
                } else {
                    result += checkList.get(i)
                }

            }
        }


        return result
    }

    /**
     * Sets the label first so counts never pile up: 3 gives the label plus "(3)" and an enabled
     * button, while 0 gives the bare label and a disabled button.
     */
    fun setCompleteButton(size: Int) {
        btnInviteRegister.setText(getString(R.string.invite_register))
        if (size > 0) {
            btnInviteRegister.append("(${size})")
        }
        btnInviteRegister.isEnabled = size > 0
    }

}
