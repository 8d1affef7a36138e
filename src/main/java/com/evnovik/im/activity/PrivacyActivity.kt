/*
 * Shows the user's privacy switches, seeded from a locally stored PrivacyRecord, and syncs each
 * tap with the server. A tap goes through onClick to updateStatus, which flips the matching switch
 * and takes its new value. updateSetting then sends that value with UserInterface.operatePrivacy;
 * on success the returned record is saved through PrivacyDao, and on failure the message is shown
 * and the switch is flipped back without a new request. A separate hide-conversation switch,
 * present only when a crypto setting record exists, flips that record after
 * CommonHelper.cryptoSettingCallback succeeds.
 */
package com.evnovik.im.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.Callback
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.core.database.PrivacyRecord
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.database.dao.PrivacyDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.PrivacyStatus
import com.evnovik.im.viewmodel.DataViewModel
import kotlinx.android.synthetic.main.activity_mine_privacy.*
import org.greenrobot.eventbus.EventBus

/**
 * 隐私设置
 */
class PrivacyActivity : BaseToolbarActivity() {

    /**
     * Built on first access, which is the setValue call in initView. Its observer copies every
     * field of a non-null record onto its switch; a null record leaves the switches as the layout
     * defines them.
     */
    private val viewModel: DataViewModel<PrivacyRecord> by lazy {
        val viewModel = DataViewModel<PrivacyRecord>()
        viewModel.observe(this, Observer {
            if (it != null) {
                toggleRequireMe.setChecked(it.requireMeFlag)
                toggleLayout(it.requireMeFlag)
                toggleFriendRequest.setChecked(it.requestFlag)
                toggleMobile.setChecked(it.mobileFlag)
                toggleId.setChecked(it.idFlag)
                toggleGroupChat.setChecked(it.groupFlag)
                toggleQRCode.setChecked(it.qrCodeFlag)
                toggleContactCard.setChecked(it.cardFlag)
            }
        })
        viewModel
    }


    /**
     * Maps a clicked view's id to a privacy status. The ids come from com.rendara.bluebean.R, so
     * they must match the ids in the inflated layout; an unmatched id or a null view does nothing.
     */
    private fun onClick(view: View?) {
        when (view?.id) {
            com.rendara.bluebean.R.id.toggleRequireMe -> {
                updateStatus(PrivacyStatus.requireMe)
            }
            com.rendara.bluebean.R.id.toggleFriendRequest -> {
                updateStatus(PrivacyStatus.request)
            }
            com.rendara.bluebean.R.id.toggleMobile -> {
                updateStatus(PrivacyStatus.mobile)
            }
            com.rendara.bluebean.R.id.toggleId -> {
                updateStatus(PrivacyStatus.id)
            }
            com.rendara.bluebean.R.id.toggleGroupChat -> {
                updateStatus(PrivacyStatus.group)
            }
            com.rendara.bluebean.R.id.toggleQRCode -> {
                updateStatus(PrivacyStatus.qrCode)
            }
            com.rendara.bluebean.R.id.toggleContactCard -> {
                updateStatus(PrivacyStatus.card)
            }
            // 拉黑名单
            com.rendara.bluebean.R.id.tvBlackList -> {
                startActivity<BlackListActivity>(this)
            }
        }
    }

    /**
     * The friend-request section is shown only while the require-me flag is true.
     */
    private fun toggleLayout(flag: Boolean) {
        llRequestLayout.visibility = if (flag) View.VISIBLE else View.GONE
    }

    /**
     * @param status PrivacyStatus操作类型
     * @param flag Boolean 操作行为
     */
    private fun updateSetting(status: PrivacyStatus, flag: Boolean) {
        // The callback runs later, so while the request is in flight the switch already shows the
        // requested value.
        UserInterface.operatePrivacy(status.type, flag, object : BaseRequestCallback<PrivacyRecord>() {
            override fun onFailure(errorCode: Int?, errorMsg: String?) {
                super.onFailure(errorCode, errorMsg)
                errorMsg?.let { toast(it) }

                // Reverts the optimistic flip by flipping the same switch again. isRequest=false
                // stops the revert from sending another request, which on repeated failures would
                // otherwise keep toggling and resending.
                updateStatus(status, false)
            }

            override fun onSuccess(data: PrivacyRecord) {
                // The record returned by the server, not the local switch state, is what gets
                // stored, keyed by AppSharePre.getId().
                PrivacyDao.updateRecord(data, AppSharePre.getId())
            }
        })
    }

    private fun updateStatus(status: PrivacyStatus, isRequest: Boolean = true) {
        // Each branch flips its switch and yields the resulting Boolean, which becomes the flag
        // sent to the server. Because the when is used as an expression, it must cover every
        // PrivacyStatus value.
        val flag = when (status) {
            PrivacyStatus.requireMe -> {
                // Require-me also updates the dependent layout with the new value, and this
                // includes the revert after a failed request.
                toggleRequireMe.reverse().also {
                    toggleLayout(it)
                }
            }
            PrivacyStatus.request -> {
               toggleFriendRequest.reverse()
            }
            PrivacyStatus.mobile -> {
                toggleMobile.reverse()
            }
            PrivacyStatus.id -> {
                toggleId.reverse()
            }
            PrivacyStatus.group -> {
                toggleGroupChat.reverse()
            }
            PrivacyStatus.qrCode -> {
                toggleQRCode.reverse()
            }
            PrivacyStatus.card -> {
                toggleContactCard.reverse()
            }
        }

        if (isRequest) updateSetting(status, flag)
    }

    override fun initView() {
        super.initView()

        // Seeds the view model with the stored record; this first access is also what creates the
        // view model and registers its observer.
        viewModel.setValue(PrivacyDao.getRecord())

        toggleRequireMe.setOnClickListener(::onClick)
        toggleFriendRequest.setOnClickListener(::onClick)
        toggleMobile.setOnClickListener(::onClick)
        toggleId.setOnClickListener(::onClick)
        toggleGroupChat.setOnClickListener(::onClick)
        toggleQRCode.setOnClickListener(::onClick)
        toggleContactCard.setOnClickListener(::onClick)

        // With no stored crypto setting record, the hide-conversation switch gets neither a state
        // nor a listener.
        CryptoSettingDao.getRecord()?.let {cryptoSettingRecord->
            toggleHideConversation.setChecked(cryptoSettingRecord.hiddenFlag)
            toggleHideConversation.setOnClickListener {
                CommonHelper.cryptoSettingCallback(this,object :Callback(){
                    override fun onSuccess() {
                        // These changes apply only when cryptoSettingCallback reports success.
                        // settingFlag is cleared on every flip, the hidden flag is inverted and
                        // shown, the record is saved, and then a MessageEvent is posted so the
                        // chat screen can refresh its conversations.
                        cryptoSettingRecord.settingFlag = false
                        cryptoSettingRecord.hiddenFlag = !cryptoSettingRecord.hiddenFlag
                        toggleHideConversation.setChecked(cryptoSettingRecord.hiddenFlag)
                        cryptoSettingRecord.saveOrUpdate()
                        EventBus.getDefault().post(MessageEvent("chatFragment","updateConversationRefresh"))
                    }
                })
            }
        }

        tvBlackList.setOnClickListener(::onClick)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_privacy)
        setTitle(getString(R.string.privacy))
    }
}
