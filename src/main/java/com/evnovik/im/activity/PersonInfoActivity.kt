/*
 * Shows the stored personal profile (name, phone, sex, region, introduction and avatar) and opens
 * a separate editor activity for each field. Profile data is read from AppSharePre into userInfo,
 * and fillData copies it into the views. After an editor returns RESULT_OK, the stored profile is
 * read again and redisplayed. Avatar changes arrive as EventBus messages, so the activity stays
 * registered from onCreate until onDestroy.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.UserInfo
import kotlinx.android.synthetic.main.activity_person_info.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx_activity_result2.RxActivityResult

class PersonInfoActivity : BaseToolbarActivity() {

    private lateinit var rxPermissions: RxPermissions

    /**
     * Avatar value last shown in the head view; it is passed to BigImageActivity on tap and
     * returned from onBackPressed.
     */
    private var avatar: String? = null

    private var userInfo: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers before super.onCreate so events can arrive from the start; this is paired with
        // the unregister in onDestroy.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_info)
    }

    override fun initView() {
        setTitle(getString(R.string.personal_information))

        userInfo = AppSharePre.getPersonalInfo()
        rxPermissions = RxPermissions(this)

        tvheadLabel.setBoldText(true)
        tvNameLabel.setBoldText(true)
        tvPhoneLabel.setBoldText(true)

        bindEvent()
        fillData()
    }

    private fun bindEvent() {
        info_civ_head.setOnClickListener {
            BigImageActivity.launch(this, info_civ_head, avatar, -1, true)
        }

        // Reuses this activity's intent to open the name editor and refreshes the name on success
        info_ll_name.setOnClickListener {
            intent.setClass(this, AlertInfoActivity::class.java)
            // The same editor gets type 2 here, 5 for region and 6 for introduction, plus the
            // current value under result where one is passed.
            intent.putExtra("type", 2)
            intent.putExtra("result", userInfo?.name)
            RxActivityResult.on(this).startIntent(intent).subscribe { result ->
                if (result.resultCode() == RESULT_OK) {
                    userInfo = AppSharePre.getPersonalInfo()
                    // An empty stored name leaves the previous text on screen instead of blanking
                    // it.
                    if (!TextUtils.isEmpty(userInfo?.name)) {
                        info_tv_name.text = userInfo?.name
                    }
                    // Tells the caller the profile changed, though onBackPressed later replaces
                    // this result with one that carries the avatar.
                    setResult(RESULT_OK)
                }
            }
        }

        info_ll_sex.setOnClickListener { startEditor(Intent(this, AlertSexActivity::class.java)) }
        info_ll_region.setOnClickListener {
            startEditor(Intent(this, AlertInfoActivity::class.java).putExtra("type", 5).putExtra("result", userInfo?.region))
        }
        info_ll_introduce.setOnClickListener { startEditor(Intent(this, AlertInfoActivity::class.java).putExtra("type", 6)) }
    }

    // Opens a field's editor and shows the stored user info again on success
    private fun startEditor(editor: Intent) {
        RxActivityResult.on(this).startIntent(editor).subscribe { result ->
            if (result.resultCode() == RESULT_OK) {
                userInfo = AppSharePre.getPersonalInfo()
                fillData()
                setResult(RESULT_OK)
            }
        }
    }

    private fun fillData() {
        info_tv_name.text = userInfo?.name
        // A null dial code gives no prefix: dialCode 86 with mobile 5551234 shows "+86 5551234",
        // while a null dial code shows " 5551234" with a leading space.
        val dialCode = if(userInfo?.dialCode == null) "" else "+${userInfo?.dialCode}"
        info_tv_phone.text = "${dialCode} ${userInfo?.mobile ?: ""}"
        // Only "0" maps to male; any other value, including null, shows female.
        info_tv_sex.text = getString(if (userInfo?.sex == "0") R.string.male else R.string.female)
        info_tv_region.text = userInfo?.region
        info_tv_introduce.text = userInfo?.introduce
        avatar = userInfo?.avatar
        loadAvatar()
    }

    private fun loadAvatar() {
        // Skips the image load once the activity is finishing, for example when an event arrives
        // during teardown.
        if(!this.isFinishing) {
            info_civ_head.loadAvatar(avatar)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior

        // Only the updateHead behavior aimed at mainActivity is handled; all other events are
        // ignored.
        if (target == "mainActivity") {
            when (behavior) {
                "updateHead" -> {
                    // This local value shadows the userInfo field, so only the avatar refreshes
                    // and the other cached fields keep their old values.
                    val userInfo = AppSharePre.getPersonalInfo()
                    avatar = userInfo.avatar
                    loadAvatar()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        val data = Intent()
        // Returns the current avatar on every back press, overriding any earlier setResult.
        data.putExtra("avatar", avatar)
        setResult(RESULT_OK, data)
        super.onBackPressed()
    }
}
