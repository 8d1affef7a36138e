/*
 * Activity that shows the user's privacy switches and a hide-conversation switch, and sends each
 * privacy change to the server. The lazily built viewModel pushes a stored PrivacyRecord onto the
 * switches. initView loads that record from PrivacyDao and wires the click handlers. Each privacy
 * tap flips its switch locally and sends the new flag through updateSetting, and a failed request
 * flips it back. The hide-conversation switch changes only after
 * CommonHelper.cryptoSettingCallback reports success.
 */
package com.rendara.bluebean

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.listener.Callback
import com.rendara.aillo.common.net.UserInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.CommonHelper
import com.rendara.aillo.core.database.PrivacyRecord
import com.rendara.aillo.core.database.dao.CryptoSettingDao
import com.rendara.aillo.core.database.dao.PrivacyDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.PrivacyStatus
import kotlinx.android.synthetic.main.activity_mine_privacy.*
import org.greenrobot.eventbus.EventBus
import viewmodel.DataViewModel

class PrivacyActivity:BaseToolbarActivity(){
    /**
     * Being lazy, the observer is attached on first access, which is the setValue call in
     * initView; a null record leaves every switch as it is.
     */
    private val viewModel:DataViewModel<PrivacyRecord> by lazy {
        val viewModel = DataViewModel<PrivacyRecord>()
        viewModel.observe(this,Observer {
            it?.let {
                toggleRequireMe.setChecked(it.requireMeFlag)
                toggleLayout(it.requireMeFlag)
                toggleFriendRequest.setChecked(it.requestFlag);
                toggleMobile.setChecked(it.mobileFlag);
                toggleId.setChecked(it.idFlag);
                toggleGroupChat.setChecked(it.groupFlag);
                toggleQRCode.setChecked(it.qrCodeFlag);
                toggleContactCard.setChecked(it.cardFlag);
            }
        })
        viewModel
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_privacy)
        val privacy = getString(R.string.privacy)
        setTitle(privacy)
    }

    override fun initView() {
        super.initView()
        // Setting the value here runs the observer above, so the switches show the stored record
        // before any click listener is attached.
        viewModel.setValue(PrivacyDao.getRecord())
        toggleRequireMe.setOnClickListener(::onClick)
        toggleFriendRequest.setOnClickListener(::onClick)
        toggleMobile.setOnClickListener(::onClick)
        toggleId.setOnClickListener(::onClick)
        toggleGroupChat.setOnClickListener(::onClick)
        toggleQRCode.setOnClickListener(::onClick)
        toggleContactCard.setOnClickListener(::onClick)
        // When no crypto setting record exists, the hide-conversation switch gets neither a
        // checked state nor a click listener.
        val record = CryptoSettingDao.getRecord()
        record?.let {
            toggleHideConversation.setChecked(it.hiddenFlag)
            toggleHideConversation.setOnClickListener {
                // The record is changed, shown, saved and announced only inside onSuccess, after a
                // success reported by cryptoSettingCallback.
                CommonHelper.cryptoSettingCallback(this,object :Callback{
                    override fun onSuccess() {
                        // Each success clears settingFlag and inverts hiddenFlag, so two successes
                        // bring hiddenFlag back to its starting value.
                        record.settingFlag = false
                        record.hiddenFlag = !record.hiddenFlag
                        toggleHideConversation.setChecked(record.hiddenFlag)
                        record.saveOrUpdate()
                        // Tells subscribers to the chatFragment message to refresh the
                        // conversation list with the new hidden state.
                        EventBus.getDefault().post(MessageEvent("chatFragment","updateConversationRefresh"))
                    }
                })
            }
        }
        tvBlackList.setOnClickListener(::onClick)
    }
    fun toggleLayout(toggle:Boolean){
    }

    private fun onClick(view: View?) {
        // Maps each view id to exactly one action; a null view or an id not listed does nothing.
        when(view?.id){
            R.id.toggleRequireMe->updateStatus(PrivacyStatus.requireMe)
            R.id.toggleFriendRequest->updateStatus(PrivacyStatus.request)
            R.id.toggleMobile->updateStatus(PrivacyStatus.mobile)
            R.id.toggleId->updateStatus(PrivacyStatus.id)
            R.id.toggleGroupChat->updateStatus(PrivacyStatus.group)
            R.id.toggleQRCode->updateStatus(PrivacyStatus.qrCode)
            R.id.toggleContactCard->updateStatus(PrivacyStatus.card)
            R.id.tvBlackList->startActivity(BlackListActivity::class.java)
        }
    }

    /**
     * Each branch flips one switch and uses the Boolean that reverse() returns as the flag to
     * send. With toggle false only the local flip runs, and no request is made.
     */
    private fun updateStatus(status: PrivacyStatus,toggle:Boolean = true){
        val statusFlag = when(status){
            PrivacyStatus.requireMe->{
                val toggleFlag = toggleRequireMe.reverse()
                toggleLayout(toggleFlag)
                toggleFlag
            }
            PrivacyStatus.request->toggleFriendRequest.reverse()
            PrivacyStatus.mobile->toggleMobile.reverse()
            PrivacyStatus.id->toggleId.reverse()
            PrivacyStatus.group->toggleGroupChat.reverse()
            PrivacyStatus.qrCode->toggleQRCode.reverse()
            PrivacyStatus.card->toggleContactCard.reverse()
        }
        if (toggle)
        updateSetting(status,statusFlag)
    }

    private fun updateSetting(status: PrivacyStatus,statusFlag:Boolean){
        // status.type selects which privacy setting the request changes, and statusFlag is its new
        // value.
        UserInterface.operatePrivacy(status.type,statusFlag,object : BaseRequestCallback<PrivacyRecord>() {
            override fun onSuccess(t: PrivacyRecord) {
                // The returned record is stored under the current user id. The switches are not
                // refreshed from it here, so they keep the local flip.
                PrivacyDao.updateRecord(t, AppSharePre.getId())
            }

            // The failure path runs the same reverse() a second time, which undoes the earlier
            // flip. For requireMe this also calls toggleLayout with the restored value.
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                message?.let {
                    it.toast()
                }
                // flip the switch back without sending another request
                updateStatus(status,false)
            }
        })
    }
}
