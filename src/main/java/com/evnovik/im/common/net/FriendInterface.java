/*
 * Wraps the friend, friend-request, blacklist and room endpoints of the chat backend in static
 * helpers built on OkGo. Each asynchronous helper sends one request and hands the parsed envelope
 * to a JsonCallback, whose onSuccess or onError turns it into exactly one onSuccess or onFailure
 * call on the caller's BaseRequestCallback. A success needs both a non-null envelope and
 * isSuccess(); anything else is reported with the envelope's status and message, or the HTTP code
 * and message on transport errors. The one synchronous getFriendInfo overload blocks the caller
 * and returns null instead of calling back.
 */
package com.evnovik.im.common.net;

import android.util.Log;

import com.google.gson.Gson;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;
import com.lzy.okgo.request.base.BodyRequest;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.common.listener.JsonCallback;
import com.evnovik.im.common.utils.DataHelper;
import com.evnovik.im.core.base.BaseNetworkRequest2;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.RoomSettingRecords;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.listener.IOnRequestCallback;
import com.evnovik.im.core.model.AddFriendBean;
import com.evnovik.im.core.response.VerifyInfoResponse;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Holds no state: every helper is static, and each call builds its own request and callback
 * object.
 */
public final class FriendInterface {

    /**
     * The single instance is never needed to call the static helpers.
     */
    public static  final FriendInterface INSTANCE = new FriendInterface();
    private FriendInterface() {
    }

    /**
     * Asks the search endpoint for users matching keyword and reports only the first match, or a
     * failure.
     */
    public static void searchFriendV1214(String keyword, final BaseRequestCallback<AddFriendBean> callback) {
        Intrinsics.checkNotNullParameter(keyword, "keyword");
        Intrinsics.checkNotNullParameter(callback, "callback");

        ((GetRequest) com.lzy.okgo.OkGo.get("https://appapi.chat.example/friend_netty/searchFriendV1214")
                .params("keyword", keyword)).execute(new JsonCallback<BaseNetworkRequest2<ArrayList<AddFriendBean>>>() {

            @Override
            public void onError(Response<BaseNetworkRequest2<ArrayList<AddFriendBean>>> response) {
                super.onError(response);
                // Transport failures carry the HTTP code and message, not the envelope's status,
                // because there may be no parsed body.
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
            }


            @Override
            protected void onSuccess(BaseNetworkRequest2<ArrayList<AddFriendBean>> data) {
                super.onSuccess(data);
                if (data != null && data.isSuccess() ) {
                    ArrayList<AddFriendBean> list = data.getData();
                    // A missing list counts as size 0, so a successful reply with no matches falls
                    // through to onFailure below. For example, with three matches only the first
                    // is sent to the caller.
                    if ((list != null ? list.size() : 0) > 0) {
                        IOnRequestCallback iOnRequestCallback = callback;
                        ArrayList<AddFriendBean> friendList = data.getData();
                        AddFriendBean t = friendList != null ? friendList.get(0) : null;
                        // A null first element ends in a thrown NullPointerException, not in
                        // onFailure.
                        if (t == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        Intrinsics.checkNotNullExpressionValue(t, "data.data?.get(0)!!");
                        iOnRequestCallback.onSuccess(t);
                        return;
                    }
                }
                // Reached both for a non-success envelope and for a successful one with an empty
                // or missing list; a null envelope gives (null, null).
                callback.onFailure(data != null ? Integer.valueOf(data.getStatus()) : null, data != null ? data.getMessage() : null);
            }
        });
    }

    /**
     * Fetches the whole friend list in one unpaged request.
     */
    public static void getFriendList(final BaseRequestCallback<ArrayList<FriendInfo>> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        com.lzy.okgo.OkGo.get("https://appapi.chat.example/friend_netty/friends").execute(new JsonCallback<BaseNetworkRequest2<ArrayList<FriendInfo>>>() {

            @Override
            public void onError(Response<BaseNetworkRequest2<ArrayList<FriendInfo>>> response) {
                super.onError(response);
                // Unlike the other helpers, errors here are reported from the parsed body's status
                // and message, so a failure with no body gives onFailure(null, null).
                BaseNetworkRequest2<ArrayList<FriendInfo>> body = response != null ? response.body() : null;
                callback.onFailure(body != null ? Integer.valueOf(body.getStatus()) : null, body != null ? body.getMessage() : null);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<ArrayList<FriendInfo>> data) {
                super.onSuccess(data);
                if (data != null && data.isSuccess()) {
                    IOnRequestCallback iOnRequestCallback = callback;
                    ArrayList<FriendInfo> data1 = data.getData();
                    // A successful envelope whose data is null throws here instead of reaching
                    // either callback method.
                    Intrinsics.checkNotNullExpressionValue(data1, "data.data");
                    iOnRequestCallback.onSuccess(data1);
                } else {
                    BaseRequestCallback baseRequestCallback = callback;
                    Integer valueOf = data != null ? Integer.valueOf(data.getStatus()) : null;
                    baseRequestCallback.onFailure(valueOf, data != null ? data.getMessage() : null);
                }
            }


        });
    }

    /**
     * Fetches one page of incoming friend requests; page 2 with limit 20 adds pageNo=2 and
     * pageSize=20 to the query.
     */
    public static void getFriendRequest(int page, int limit, final BaseRequestCallback<VerifyInfoResponse.Data> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        ((GetRequest) ((GetRequest) com.lzy.okgo.OkGo.get("https://appapi.chat.example/friend_netty/searchRequest?").params("pageNo", page)).params("pageSize", limit)).execute(new JsonCallback<VerifyInfoResponse>() {
             public void onError(Response<VerifyInfoResponse> response) {
                super.onError(response);
                 // The int HTTP code is boxed here so it can share a nullable Integer with the
                 // null branch.
                 callback.onFailure(response != null?response.code():null, response != null?response.message():null);
            }

             protected void onSuccess(VerifyInfoResponse data) {
                super.onSuccess(data);
                 // A null envelope counts as failure, so data is only dereferenced once it is
                 // known to be non-null.
                 if (data != null ? data.isSuccess() : false) {
                     callback.onSuccess(data.getData());
                 } else {
                     callback.onFailure(data != null?data.getStatus():null, data != null?data.getMessage():null);
                 }
            }

        });
    }

    /**
     * Blocking lookup of one friend, parsed by hand from the JSON body rather than through a
     * callback.
     */
    public static FriendInfo getFriendInfo(String friendId) {
        Intrinsics.checkNotNullParameter(friendId, "friendId");

        try {
            // execute() with no callback runs the request on the calling thread and waits for the
            // response.
            ResponseBody body = ((GetRequest) com.lzy.okgo.OkGo.get("https://appapi.chat.example/friend_netty/friendInfo").params("friendId", friendId)).execute().body();
            // A missing body passes null to JSONObject, which throws; the catch below turns that
            // into a null return.
            JSONObject jsonObject = new JSONObject(body != null ? body.string() : null);
            // Only status 200 is parsed; any other status, such as 404, falls through to the null
            // return without logging.
            if (jsonObject.getInt("status") == 200) {
                String dataJson = jsonObject.getString("data");
                Gson gson = new Gson();
                return gson.fromJson( dataJson, FriendInfo.class);
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
        // Null means the request failed, the body was not JSON, the status was not 200, or the
        // data field could not be parsed.
        return null;
    }

    /**
     * Asynchronous lookup of one friend that also caches the result through DataHelper before
     * reporting it.
     */
    public static void getFriendInfo(String friendId, final BaseRequestCallback<FriendInfo> callback) {
        Intrinsics.checkNotNullParameter(friendId, "friendId");
        Intrinsics.checkNotNullParameter(callback, "callback");

        ((GetRequest) com.lzy.okgo.OkGo.get("https://appapi.chat.example/friend_netty/friendInfo")
                .params("friendId", friendId)).execute(new JsonCallback<BaseNetworkRequest2<FriendInfo>>() {

            @Override
            public void onError(Response<BaseNetworkRequest2<FriendInfo>> response) {
                super.onError(response);
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null,
                        response != null ? response.message() : null);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<FriendInfo> data) {
                // A null envelope throws here, so this callback never reports it through
                // onFailure.
                Intrinsics.checkNotNullParameter(data, "data");
                super.onSuccess(data);
                if (data.isSuccess()) {
                    FriendInfo data1 = data.getData();
                    DataHelper dataHelper = DataHelper.INSTANCE;
                    Intrinsics.checkNotNullExpressionValue(data1, "friendInfo");
                    // Saving happens before the callback, so the caller can read the cached friend
                    // as soon as onSuccess runs.
                    dataHelper.saveFriendsData(data1);
                    callback.onSuccess(data1);
                } else {
                    callback.onFailure(data.getStatus(), data.getMessage());
                }
            }
        });
    }

    /**
     * Posts a leave call for a room, with customData sent as roomId and customExt as receiver;
     * callback may be null here.
     */
    public static void closedRoom(String customData, String customExt, final BaseRequestCallback<Object> callback) {

        try {
            // JSONObject.put declares a checked JSONException, which is why the request is built
            // inside try.
            BodyRequest postRequest = com.lzy.okgo.OkGo.post("https://appapi.chat.example/rtc_netty/leave");
            JSONObject requestJson = new JSONObject();
            requestJson.put("roomId", customData);
            requestJson.put("receiver", customExt);
            ((PostRequest) postRequest.upJson(requestJson)).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
                @Override
                public void onError(Response<BaseNetworkRequest2<Object>> response) {
                    super.onError(response);
                    // Errors and successes are both logged at error level under separate tags,
                    // before the callback runs.
                    Log.e("FriendInterface2", new StringBuilder().append(response != null ? Integer.valueOf(response.code()) : null).append(':').append(response != null ? response.message() : null).toString());
                    BaseRequestCallback baseRequestCallback = callback;
                    // Every callback use is null-checked because this method, unlike the others,
                    // does not reject a null callback.
                    if (baseRequestCallback != null) {
                        baseRequestCallback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                }

                @Override
                protected void onSuccess(BaseNetworkRequest2<Object> data) {
                    super.onSuccess(data);
                    Log.e("FriendInterface1", JSON.toJSONString(data));
                    if (data != null && data.isSuccess()) {
                        IOnRequestCallback iOnRequestCallback = callback;
                        if (iOnRequestCallback != null) {
                            // A successful reply with no data still reaches onSuccess, with a
                            // fresh placeholder Object instead of null.
                            Object result = data.getData() != null ? data.getData() : new Object();
                            Intrinsics.checkNotNullExpressionValue(result, "data.data");
                            iOnRequestCallback.onSuccess(result);
                        }
                    } else {
                        BaseRequestCallback baseRequestCallback = callback;
                        if (baseRequestCallback != null) {
                            baseRequestCallback.onFailure(data != null ? Integer.valueOf(data.getStatus()) : null, data != null ? data.getMessage() : null);
                        }
                    }
                }
            });
        } catch (Throwable th) {
            // Any checked exception from building the JSON is rethrown unchanged, without being
            // declared.
            throw sneakyThrow(th);
        }
    }

    /**
     * Fetches every room setting record in one request; the raw callback signatures rely on erased
     * generics.
     */
    public static void getRoomSettingList(final BaseRequestCallback<List<RoomSettingRecords>> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        com.lzy.okgo.OkGo.get("https://appapi.chat.example/friend_netty/room/setting-list").execute(new JsonCallback<BaseNetworkRequest2<List<RoomSettingRecords>>>() {
             public void onError(Response response) {
                super.onError(response);
                callback.onFailure(response != null?response.code():null, response != null?response.message():null);
            }

             protected void onSuccess(BaseNetworkRequest2 data) {
                super.onSuccess(data);
                // data.getData() is returned as a plain Object and must be a list of
                // RoomSettingRecords for the caller's generic type to hold.
                if (data != null ? data.isSuccess() : false) {
                    IOnRequestCallback baseRequestCallback = callback;
                    Object data1 = data.getData();
                    Intrinsics.checkNotNullExpressionValue(data1, "data.data");;
                    baseRequestCallback.onSuccess(data1);
                } else {
                    BaseRequestCallback baseRequestCallback = callback;
                    Integer valueOf = data != null?data.getStatus():null;
                    String message = data != null?data.getMessage():null;
                    baseRequestCallback.onFailure( valueOf, message);
                }
            }

        });
    }

    /**
     * Sends a PUT that toggles or sets the blacklist status for friendId and reports the friend
     * record the server sends back.
     */
    public static void updateBlackList(String friendId, final BaseRequestCallback<FriendInfo> callback) {
        Intrinsics.checkNotNullParameter(friendId, "friendId");
        Intrinsics.checkNotNullParameter(callback, "callback");

        try {
            // A PUT goes through the same upJson body path as the POST above, so the JSON object
            // becomes the request body.
            BodyRequest postRequest = com.lzy.okgo.OkGo.put("https://appapi.chat.example/friend_netty/blacklist/status");
            JSONObject obj = new JSONObject();
            obj.put("friendId", friendId);
            ((PutRequest) postRequest.upJson(obj)).execute(new JsonCallback<BaseNetworkRequest2<FriendInfo>>() {
             public void onError(Response<BaseNetworkRequest2<FriendInfo>> response) {
                super.onError(response);
                callback.onFailure(response != null?response.code():null, response != null?response.message():null);
            }

            protected void onSuccess(BaseNetworkRequest2<FriendInfo> data) {
                super.onSuccess(data);
                if (data != null ? data.isSuccess() : false) {
                    IOnRequestCallback baseRequestCallback = callback;
                    Object data1 = data.getData();;
                    Intrinsics.checkNotNullExpressionValue(data1, "data.data");
                    baseRequestCallback.onSuccess(data1);
                } else {
                    BaseRequestCallback baseRequestCallback = callback;
                    Integer statusNullable = data != null ?data.getStatus():null;
                    String message = data !=null? data.getMessage():null;
                    baseRequestCallback.onFailure( statusNullable, message);
                }
            }

        });
        } catch (Throwable th) {
            // Same rethrow as in closedRoom, covering a checked exception thrown while the body is
            // built.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked, so the original throwable propagates
        // as is, while call sites infer T as RuntimeException and need no throws clause.
        throw (T) thrown;
    }


}
