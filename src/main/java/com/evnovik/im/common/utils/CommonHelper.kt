/*
 * Decides whether an end-to-end encrypted chat with a friend may start, optionally asking for a
 * numeric password stored by CryptoSettingDao. The first cryptoSettingCallback checks the password
 * and then calls startNormalChat. That call reuses a stored cryptoRoomId, or asks CryptoInterface
 * for one and saves the response on the FriendInfo. startNormalChatSynchronize does the same fetch
 * as a blocking call that returns the updated friend. The second cryptoSettingCallback only gates
 * on CryptoToggle and the password and reports through Callback.
 */
package com.evnovik.im.common.utils

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.text.TextUtils

import com.evnovik.im.common.R
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.Callback
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.response.FriendCryptoResponse

object CommonHelper {
    /**
     * Results arrive through the lambdas, either right away or after the dialog or the network
     * request. A wrong password shows a toast and calls neither lambda.
     */
    fun cryptoSettingCallback(
        context: Context, friendInfo: FriendInfo,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        // This room id skips both the password and the crypto setup.
        if ("100008" == friendInfo.roomId) {
            onSuccess.invoke()
            return
        } else if (friendInfo.isEncrypted) {
            startNormalChat(friendInfo, success = onSuccess, failure = onFailure)
            return
        }
        var cryptoRecord = CryptoSettingDao.getRecord()
        if (cryptoRecord != null) {
            // The password is asked only when a record exists and its settingFlag is set. With no
            // record, or with the flag off, the chat goes ahead directly.
            if (cryptoRecord.settingFlag) {
                val title = context.getString(R.string.please_enter_password)
                val confirm = context.getString(R.string.sure)
                val negative = context.getString(R.string.cancel)
                DialogHelper.showEditTextDialog(
                    context,
                    title,
                    null,
                    confirm,
                    negative,
                    null,
                    context.getString(R.string.please_enter_password),
                    InputType.TYPE_CLASS_NUMBER,
                    null,
                    object : DialogHelper.OnEditTextDialogPositiveClickListener {
                        override fun onClick(dialog: DialogInterface, content: String) {
                            dialog.dismiss()
                            // Compares the typed text exactly to the stored password. The numeric
                            // input type limits what the user can enter, but the compare is a
                            // plain string equality.
                            if (cryptoRecord?.password == content) {
                                startNormalChat(
                                    friendInfo,
                                    success = onSuccess,
                                    failure = onFailure
                                )
                            } else {
                                context.getString(R.string.password_error).toast()
                            }
                        }
                    },
                    null
                )
            } else {
                startNormalChat(friendInfo, success = onSuccess, failure = onFailure)
            }
        } else {
            startNormalChat(friendInfo, success = onSuccess, failure = onFailure)
        }

    }


    /**
     * The isAdd flag forces a fresh request even when a cryptoRoomId is already stored.
     */
    fun startNormalChat(
        friendInfo: FriendInfo,
        isAdd: Boolean = false,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // Returns without a network call. It sets isEncrypted in memory only and does not save it.
        if (!TextUtils.isEmpty(friendInfo.cryptoRoomId) && !isAdd) {
            friendInfo.isEncrypted = true
            success.invoke()
            return
        }
        CryptoInterface.beforeEndToEndChat(friendInfo.friend_id,
            object : BaseRequestCallback<FriendCryptoResponse>() {
                override fun onFailure(errorCode: Int?, msg: String?) {
                    super.onFailure(errorCode, msg)
                    failure.invoke()
                }

                // Stores the room id and the whole response as JSON, then persists the friend
                // before the caller is notified.
                override fun onSuccess(response: FriendCryptoResponse) {
                    friendInfo.cryptoRoomId = response.enctryptRoomId
                    friendInfo.publicKeyJson = GsonHelper.toJson(response)
                    friendInfo.replaceSave()
                    friendInfo.isEncrypted = true
                    success.invoke()
                }
            })
    }

    /**
     * Blocking counterpart of startNormalChat. It returns the updated friend only when a request
     * was made and it returned a room id.
     */
    fun startNormalChatSynchronize(friendInfo: FriendInfo?, isAdd: Boolean = false): FriendInfo? {
        if (TextUtils.isEmpty(friendInfo?.cryptoRoomId) || isAdd) {
            val response =
                CryptoInterface.beforeEndToEndChat(friendInfo?.friend_id)
            // A null response or a null room id leaves the friend unchanged and falls through to
            // null.
            response?.enctryptRoomId?.let {
                friendInfo?.cryptoRoomId = it
                friendInfo?.publicKeyJson = GsonHelper.toJson(response)
                friendInfo?.replaceSave()
                friendInfo?.isEncrypted = true
                return friendInfo
            }
        }
        // Also reached when a room id already exists and isAdd is false. Unlike startNormalChat,
        // that case returns null instead of counting as success.
        return null
    }

    /**
     * @param isVerify 是否是验证密码
     * */
    fun cryptoSettingCallback(
        context: Context, callback: Callback, iskey: Boolean? = false,
        isVerify: Boolean = false
    ) {
        // Gate: outside verification, any continuing CryptoToggle state fails. During
        // verification, it fails only when iskey is false, so iskey null with isVerify true still
        // reaches the password check.
        if (!isVerify) {//在端对端聊天场景
            if (CryptoToggle.isContinues()) {
                callback.onError()
                return
            }
        } else if (iskey == false && CryptoToggle.isContinues()) {
            callback.onError()
            return
        }
        // With iskey true, success is reported without a password. During verification this also
        // bypasses the toggle check above.
        if (iskey == true) {
            callback.onSuccess()
            return
        }
        var cryptoRecord = CryptoSettingDao.getRecord()
        if (cryptoRecord != null) {
            // Same password flow as the FriendInfo overload, but on a match it only calls
            // callback.onSuccess. A mismatch shows a toast and calls neither onSuccess nor
            // onError.
            if (cryptoRecord.settingFlag) {
                val title = context.getString(R.string.please_enter_password)
                val confirm = context.getString(R.string.sure)
                val negative = context.getString(R.string.cancel)
                DialogHelper.showEditTextDialog(
                    context,
                    title,
                    null,
                    confirm,
                    negative,
                    null,
                    context.getString(R.string.please_enter_password),
                    InputType.TYPE_CLASS_NUMBER,
                    null,
                    object : DialogHelper.OnEditTextDialogPositiveClickListener {
                        override fun onClick(dialog: DialogInterface, content: String) {
                            dialog.dismiss()
                            if (cryptoRecord?.password == content) {
                                callback.onSuccess()
                            } else {
                                context.getString(R.string.password_error).toast()
                            }
                        }
                    },
                    null
                )
            } else {
                callback.onSuccess()
            }
        } else {
            callback.onSuccess()
        }

    }
}
