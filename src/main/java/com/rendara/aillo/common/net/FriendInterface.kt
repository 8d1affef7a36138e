/*
 * Wraps the server's friend endpoints: one friend's info, the full friend list, a friend's
 * blacklist status, paged friend requests, room settings and a keyword search. Each method builds
 * an OkGo request, adds query parameters or a JSON body, and runs it with a JsonCallback that
 * parses the response into the declared type. Every handler reports to the caller's callback. It
 * passes the payload on success when the response's isSuccess() holds. Otherwise it reports
 * failure with a status and message.
 */
package com.rendara.aillo.common.net

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.rendara.aillo.common.listener.JsonCallback
import com.rendara.aillo.core.base.BaseNetworkRequest2
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.RoomSettingRecords
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.AddFriendBean
import com.rendara.aillo.core.response.VerifyInfoResponse
import org.json.JSONObject

object FriendInterface {

    fun getFriendInfo(friendId: String, callback: BaseRequestCallback<FriendInfo>) {
        // The friend id is sent as a query parameter.
        OkGo.get<BaseNetworkRequest2<FriendInfo>>("https://api.chatapp.example/friend_netty/friendInfo")
            .params("friendId", friendId)
            .execute(object : JsonCallback<BaseNetworkRequest2<FriendInfo>>() {

                // This handler declares a non-null data parameter, so unlike the other handlers it
                // calls isSuccess() without a null check.
                override fun onSuccess(data: BaseNetworkRequest2<FriendInfo>) {
                    super.onSuccess(data)
                    if (data.isSuccess()) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data.status, data.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<FriendInfo>>?) {
                    super.onError(response)
                    // Transport and HTTP errors report the raw response code and message.
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    fun getFriendList(callback: BaseRequestCallback<ArrayList<FriendInfo>>) {
        OkGo.get<BaseNetworkRequest2<ArrayList<FriendInfo>>>("https://api.chatapp.example/friend_netty/friends")
            .execute(object : JsonCallback<BaseNetworkRequest2<ArrayList<FriendInfo>>>() {

                override fun onSuccess(data: BaseNetworkRequest2<ArrayList<FriendInfo>>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess()) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                // Unlike the other methods, errors here report the status and message of the
                // parsed body. Both are null when no body was parsed.
                override fun onError(response: Response<BaseNetworkRequest2<ArrayList<FriendInfo>>>?) {
                    super.onError(response)
                    callback.onFailure(
                        response?.body()?.status,
                        response?.body()?.message
                    )
                }
            })
    }

    fun updateBlackList(friendId: String, callback: BaseRequestCallback<FriendInfo>) {
        // The friend id travels in a JSON body of the form {"friendId": ...} rather than as a
        // query parameter, and the updated FriendInfo comes back in the wrapper.
        OkGo.put<BaseNetworkRequest2<FriendInfo>>("https://api.chatapp.example/friend_netty/blacklist/status")
            .upJson(JSONObject().apply { put("friendId", friendId) })
            .execute(object : JsonCallback<BaseNetworkRequest2<FriendInfo>>() {

                override fun onSuccess(data: BaseNetworkRequest2<FriendInfo>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess()) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<FriendInfo>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * 搜索好友申请
     */
    fun getFriendRequest(pageNo: Int, pageSize: Int,callback: BaseRequestCallback<VerifyInfoResponse.Data>) {
        // Page number and size go as query parameters. The response is parsed directly into
        // VerifyInfoResponse, whose own isSuccess(), status and message are used, and only its
        // nested Data reaches the caller.
        OkGo.get<VerifyInfoResponse>("https://api.chatapp.example/friend_netty/searchRequest?")
            .params("pageNo", pageNo)
            .params("pageSize", pageSize)
            .execute(object : JsonCallback<VerifyInfoResponse>() {

                override fun onSuccess(data: VerifyInfoResponse?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess()) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<VerifyInfoResponse>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * 房间设置列表
     */
    fun getRoomSettingList(callback: BaseRequestCallback<List<RoomSettingRecords>>) {
        // The settings arrive as a List inside the wrapper and are passed to the callback
        // unchanged.
        OkGo.get<BaseNetworkRequest2<List<RoomSettingRecords>>>("https://api.chatapp.example/friend_netty/room/setting-list")
            .execute(object : JsonCallback<BaseNetworkRequest2<List<RoomSettingRecords>>>() {

                override fun onSuccess(data: BaseNetworkRequest2<List<RoomSettingRecords>>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess()) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }
                override fun onError(response: Response<BaseNetworkRequest2<List<RoomSettingRecords>>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    fun searchFriendV1214(keyword: String, callback: BaseRequestCallback<AddFriendBean>) {
        // The server answers with a list, but the callback is typed for a single AddFriendBean, so
        // at most one match is delivered.
        OkGo.get<BaseNetworkRequest2<ArrayList<AddFriendBean>>>("https://api.chatapp.example/friend_netty/searchFriendV1214")
            .params("keyword", keyword)
            .execute(object : JsonCallback<BaseNetworkRequest2<ArrayList<AddFriendBean>>>() {

                override fun onSuccess(data: BaseNetworkRequest2<ArrayList<AddFriendBean>>?) {
                    super.onSuccess(data)
                    // A null list counts as size 0. For example, three matches deliver the element
                    // at index 0. An empty or null list goes to onFailure even when isSuccess() is
                    // true, carrying that response's status and message.
                    if (data != null && data.isSuccess() && (data.data?.size ?: 0) > 0
                    ) {
                        // The condition above has just confirmed the list is non-null and
                        // non-empty, which is what the !! relies on.
                        callback.onSuccess(data.data!![0])
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<ArrayList<AddFriendBean>>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }


}
