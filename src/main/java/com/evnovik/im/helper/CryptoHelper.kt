/*
 * Generates, uploads and installs Signal-protocol key material for the current user and for
 * members of encrypted groups. Most entry points run on a background thread via doAsync. register
 * creates local keys, uploads them, and removes them again if the upload fails. The group paths
 * list members, collect user ids that have no local IdentityRecords row, and pass them to
 * initMemberKeys. initMemberKeys fetches those users' public keys and hands them to
 * initCryptoResponse, which saves each identity key and builds a session when a one-time key is
 * present and the application store exists.
 */
package com.evnovik.im.helper

import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.IdentityRecords
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ChatPartner
import com.evnovik.im.core.model.SignalUser
import com.evnovik.im.core.response.FriendCryptoResponse
import org.litepal.crud.DataSupport
import org.whispersystems.libsignal.SignalProtocolAddress

object CryptoHelper {

    /**
     * @param userId 用户id
     * @param token  上传密钥时使用的token
     * @param callback 返回回调
     */
    fun register(userId: Long,
                 token: String,
                 callback: Callback? = null) {

        doAsync {
            // Keys are generated locally before anything is sent. The check below rejects a result
            // that has no one-time key or whose first public key is empty, and reports -1 without
            // any upload.
            val user = SignalWrapper.register(MyApplication.getContext(), userId)

            if ((user.oneTimeKey?.size ?: 0) > 0 && user.oneTimeKey?.get(0)?.publicKey != "") {

                CryptoInterface.postSignalPreKey(
                    user,
                    token,
                    object : BaseRequestCallback<Any>() {
                        override fun onSuccess(t: Any) {
                            callback?.onResult(user)
                        }

                        override fun onFailure(code: Int?, error: String?) {
                            super.onFailure(code, error)
                            // After a failed upload, the local registration for userId is removed.
                            // The callback then gets the server code, or -1 when no code came
                            // back.
                            SignalWrapper.remove(MyApplication.getContext(), userId)
                            callback?.onFailure(code ?: -1)
                        }
                    })
            } else {
                callback?.onFailure(-1)
            }
        }
    }

    /**
     * @param roomId
     *
     * 从服务端获取群组的加密信息
     */
    fun getCryGroupMember(roomId: String) {

        doAsync {
            getCryGroupMemberSynchronize(roomId)
        }
    }

    /**
     * Runs on the calling thread and makes blocking network calls; getCryGroupMember wraps it in
     * doAsync.
     */
    fun getCryGroupMemberSynchronize(roomId: String) {

        val groupMember = GroupInterface.getGroupMemberSynchronize(roomId)

        /**
         * 刷新
         */
        if ((groupMember?.size ?: 0) > 0) {
            // Stored members of the room are deleted only when the server returned at least one
            // member. A null or empty reply therefore leaves the local list untouched.
            DataSupport.deleteAll(GroupMember::class.java, "roomId=?", roomId)
        }

        val ids = ArrayList<Long>()

        groupMember?.forEach {

            // Each member is saved again after the delete above.
            it.replaceSave()

            // Only users with no IdentityRecords row whose address equals their userId are queued,
            // and ids are deduplicated. For example, members 5, 5 and 7, with only 7 already
            // known, yield ids [5].
            if (DataSupport.select("address")
                    .where("address=?", it.userId)
                    .findFirst(IdentityRecords::class.java) == null) {

                it.userId?.takeIf { it.isNotEmpty() }?.let {
                    // toLong throws for a userId that is not numeric, which ends the whole loop.
                    val key = it.toLong()
                    if (!ids.contains(key)) {
                        ids.add(key)
                    }
                }
            }
        }

        // With an empty ids list, initMemberKeys returns false without making a request.
        CryptoHelper.initMemberKeys(ids)
    }

    /**
     * 初始化群聊的加密群配置
     */
    fun getCryGroups(callback: Callback? = null) {

        // Only groups with isEncrypt == 1 are scanned. Ids are gathered across all such groups, so
        // a user who is in several groups is requested once.
        doAsync {
            val groups =
                GroupInterface.getGroupListSynchronize()

            val ids = ArrayList<Long>()

            groups?.forEach {
                if (it.isEncrypt == 1) {
                    val groupMember =
                        GroupInterface.getGroupMemberSynchronize(
                            it.roomId
                        )
                    groupMember?.forEach {


                        if (DataSupport.select("address")
                                .where("address=?", it.userId)
                                .findFirst(IdentityRecords::class.java) == null &&
                            !it.userId.isNullOrEmpty()) {
                            val key = it.userId.toLong()
                            if (!ids.contains(key)) {
                                ids.add(key)
                            }
                        }
                    }
                }
            }

            CryptoHelper.initMemberKeys(ids)

            // onResult receives null once key setup returns, whether or not any key was installed.
            callback?.onResult(null)
        }
    }

    /**
     * 初始化群聊的加密群配置
     */
    @Throws(Exception::class)
    fun getCryGroupsSynchronize() {


        // Uses the same member scan as getCryGroups but runs on the caller's thread. Keys are
        // installed inline instead of through initCryptoResponse, so entries with an empty
        // identity key or one-time key are not filtered out here.
        val groups =
            GroupInterface.getGroupListSynchronize()

        val ids = ArrayList<Long>()

        groups?.forEach {
            if (it.isEncrypt == 1) {
                val groupMember =
                    GroupInterface.getGroupMemberSynchronize(
                        it.roomId
                    )
                groupMember?.forEach {


                    if (DataSupport.select("address")
                            .where("address=?", it.userId)
                            .findFirst(IdentityRecords::class.java) == null &&
                        !it.userId.isNullOrEmpty()) {
                        val key = it.userId.toLong()
                        if (!ids.contains(key)) {
                            ids.add(key)
                        }
                    }
                }
            }
        }

        // The request is made even when ids is empty, unlike in initMemberKeys.
        val response = CryptoInterface.getGroupUserKeysSynchronize(ids)


        response?.forEach {

            /**
             * 保存键
             */

            IdentityHelper.saveIdentity(
                MyApplication.getContext(),
                it.userId,
                AppSharePre.getId(),
                it.identityKey
            )

            val partner =
                ChatPartner(
                    it.identityKey,
                    ChatPartner.OneTimeKey(
                        keyId = it.oneTimeKey?.keyId,
                        publicKey = it.oneTimeKey?.publicKey
                    ),
                    it.signedKey,
                    it.signedKeyId,
                    it.signedKeySign,
                    1
                )

            // Sessions are keyed by userId with device id 1, the same as in initCryptoResponse.
            val session = SignalProtocolAddress(
                it.userId,
                1
            )

            // Exceptions from initSession propagate to the caller, as the @Throws declaration
            // allows. initCryptoResponse instead catches them and skips that user.
            SignalWrapper.initSession(
                MyApplication.getInstants().myStore,
                partner,
                session
            )
        }
    }

    /**
     * Result sink for register and getCryGroups; getCryGroups always passes null to onResult.
     */
    interface Callback {

        fun onResult(user: SignalUser?)

        fun onFailure(code: Int)
    }


    /**
     * 初始化加密用户
     *
     * @param response 请求到的用户加密信息
     * @param members 需要对response中的数据进行一些操作
     * @param listen response的数据在members中的回调监听 按userId匹配
     */
    fun initCryptoResponse(response: List<FriendCryptoResponse>?,
                           members: List<GroupMember>? = null,
                           listen: updateFriendCryptoKey? = null
    ): List<GroupMember> {

        // Returns only the members that were both matched and given a session; a null response
        // gives an empty list.
        return if (response == null) {
            listOf()
        } else {
            var listData = ArrayList<GroupMember>()
            for (index in 0 until response.size) {
                //有些用户是没有加密密钥的，忽略掉这些数据
                if (response[index].identityKey?.isNotEmpty() == true) {
                    /**
                     * 保存键
                     */

                    IdentityHelper.saveIdentity(
                        MyApplication.getContext(),
                        response[index].userId,
                        AppSharePre.getId(),
                        response[index].identityKey
                    )

                    // Users with an identity key but an incomplete one-time key still have their
                    // identity saved. They get no session and are not returned.
                    if (response[index].oneTimeKey?.keyId?.isNotEmpty() == true &&
                        response[index].oneTimeKey?.publicKey?.isNotEmpty() == true) {
                        val partner =
                            ChatPartner(
                                response[index].identityKey,
                                ChatPartner.OneTimeKey(
                                    keyId = response[index].oneTimeKey?.keyId,
                                    publicKey = response[index].oneTimeKey?.publicKey
                                ),
                                response[index].signedKey,
                                response[index].signedKeyId,
                                response[index].signedKeySign,
                                1
                            )

                        // If the application store is null, processing stops at the first user
                        // with a complete one-time key and returns what has been collected so far.
                        // Identities of later users are not saved.
                        if (MyApplication.getInstants().myStore != null) {

                            try {
                                val session = SignalProtocolAddress(
                                    response[index].userId,
                                    1
                                )

                                SignalWrapper.initSession(
                                    MyApplication.getInstants().myStore,
                                    partner,
                                    session
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // A failed session skips this user, so it is neither returned nor
                                // passed to listen.
                                continue
                            }

                            // Matching uses userId string equality against members. With no
                            // members list, nothing is returned and listen is never called, even
                            // when sessions succeed.
                            val temp = members?.run {
                                find { it.userId == response[index].userId }
                            }

                            temp?.run {
                                listData.add(temp)
                                listen?.update(temp.userId, response[index])
                            }
                        } else {
                            // 本地密钥库尚未初始化，直接返回已处理的数据
                            return listData
                        }
                    }
                }
            }

            listData
        }
    }


    /**
     * 初始化加密群聊的群成员的密钥
     */
    fun initMemberKeys(ids: List<Long>,
                       list: List<GroupMember>? = null,
                       initBack: initMemberKeyBack? = null,
                       listen: updateFriendCryptoKey? = null
    ): Boolean {

        // Becomes true only when at least one entry of list was matched with a new session. With
        // list null it stays false even if keys were installed.
        var successTemp = false

        if (ids.isNotEmpty()) {
            val response = CryptoInterface.getGroupUserKeysSynchronize(ids)

            val listData = initCryptoResponse(response, list, listen)

            // Called whenever ids is non-empty, even if no key was installed, and given the input
            // list rather than the matched result.
            initBack?.initSuccess(null, list)

            if (listData.isNotEmpty()) {
                successTemp = true
            }
        }

        return successTemp
    }

    /**
     * The default initSuccess simply forwards to onComplete, so implementers that do not override
     * it get onComplete.
     */
    interface initMemberKeyBack {
        /**
         * @param info 用户信息，可为null
         * @param list 处理过后的用户群聊信息
         */
        fun initSuccess(info: FriendInfo? = null, list: List<GroupMember>? = null) = onComplete()
        fun onFail(message: String)
        fun onComplete()
    }


    /**
     * Invoked once per matched member after its session is set up, with that user's raw server
     * entry.
     */
    interface updateFriendCryptoKey {
        /**
         * initCryptoResponse方法中数据处理后的回调，用于自定义数据处理
         */
        fun update(userId: String,
                   response: FriendCryptoResponse)
    }

    interface SessionCallback {
        fun onFailure()
    }
}
