/*
 * Talks to the server's end-to-end encryption key endpoints: it fetches key data for a chat peer
 * or for group members, reads and tops up the user's one-time key count, uploads the user's public
 * keys, and reads whether encryption is switched on. Every call except encryptedEnabled
 * authenticates with the token from the saved personal profile, which getUserInfo reloads on each
 * request. Callback methods wrap the reply in BaseNetworkRequest2 and pass its data to a
 * BaseRequestCallback on success, or its status and message otherwise. The Synchronize methods and
 * the one-argument beforeEndToEndChat block the calling thread, parse the raw JSON themselves and
 * return null when the body's status is not 200.
 */
package com.evnovik.im.common.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.evnovik.im.common.listener.JsonCallback;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.CryptoToggle;
import com.evnovik.im.common.utils.GsonHelper;
import com.evnovik.im.core.base.BaseNetworkRequest2;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.GroupUserKeysModel;
import com.evnovik.im.core.model.RefreshPreKeyModel;
import com.evnovik.im.core.model.SignalUser;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.core.response.FriendCryptoResponse;
import com.evnovik.im.core.response.OneTimeKeyCountResponse;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Every method is static, and the private constructor means INSTANCE is the only object ever
 * created.
 */
public final class CryptoInterface {
    public static final CryptoInterface INSTANCE = new CryptoInterface();
    /**
     * Holds the profile most recently loaded by getUserInfo and is overwritten on every call.
     */
    private static UserInfo userInfo;

    private CryptoInterface() {
    }

    /**
     * Reads the saved profile on each call rather than reusing the cached field, so a token saved
     * after login is used by the next request. When no profile exists, callers pass null as the
     * Authorization value.
     */
    private static UserInfo getUserInfo() {
        UserInfo userInfo = AppSharePre.getPersonalInfo();
        CryptoInterface.userInfo = userInfo;
        return userInfo;
    }

    public static void beforeEndToEndChat(String oppositeId, final BaseRequestCallback<FriendCryptoResponse> callback) {
        // A null peer id is rejected locally with code 403 and an empty message, and no request is
        // sent.
        if (oppositeId == null) {
            callback.onFailure(403, "");
            return;
        }
        UserInfo user = getUserInfo();
        ((GetRequest) ((GetRequest) OkGo.get("https://api.messenger.example/single_netty/beforeEndToEndChat")
                .headers("Authorization", user != null ? user.getToken() : null))
                .params("oppositeId", oppositeId, new boolean[0])).execute(new JsonCallback<BaseNetworkRequest2<FriendCryptoResponse>>() {
            @Override
            public void onError(Response<BaseNetworkRequest2<FriendCryptoResponse>> response) {
                super.onError(response);
                // Error replies are reported from the parsed body if there is one; without a body,
                // both the code and the message given to the callback are null.
                BaseNetworkRequest2<FriendCryptoResponse> request = response != null ? response.body() : null;
                callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                        request != null ? request.getMessage() : null);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<FriendCryptoResponse> request) {
                super.onSuccess(request);
                // The wrapper's isSuccess flag decides the outcome, so a reply that was delivered
                // but is null or unsuccessful still goes to onFailure with its status and message.
                if (request != null && request.isSuccess()) {
                    callback.onSuccess(request.getData());
                } else {
                    callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                            request != null ? request.getMessage() : null);
                }
            }
        });
    }

    public static void encryptedEnabled() {
        // Sends no Authorization header, unlike the other requests here.
        OkGo.get("https://api.messenger.example/single_netty/encryptedEnabled").execute(new JsonCallback<BaseNetworkRequest2<Boolean>>() {
            @Override
            public void onError(Response<BaseNetworkRequest2<Boolean>> response) {
                // A failed request leaves the current toggle value unchanged.
                super.onError(response);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<Boolean> request) {
                super.onSuccess(request);
                Log.e("encryptedEnabled", JSON.toJSONString(request));
                Log.e("encryptedEnabled",
                        String.valueOf(Boolean.TRUE.equals(request != null ? request.getData() : null)));
                // Only a data value of Boolean.TRUE enables encryption; a null wrapper, null data
                // or false all switch it off.
                CryptoToggle.INSTANCE.setToggle(Boolean.TRUE.equals(request != null ? request.getData() : null));
            }
        });
    }

    public static void getGroupUserKeys(List<Long> list, final BaseRequestCallback<List<FriendCryptoResponse>> callback) {
        // The member id list is wrapped in GroupUserKeysModel and posted as a JSON body.
        UserInfo user = getUserInfo();
        ((PostRequest) ((PostRequest) OkGo.post("https://api.messenger.example/group_netty/getGroupUserKeys")
                .headers("Authorization", user != null ? user.getToken() : null))
                .upJson(GsonHelper.INSTANCE.toJson(new GroupUserKeysModel(list)))).execute(new JsonCallback<BaseNetworkRequest2<List<FriendCryptoResponse>>>() {
            @Override
            public void onError(Response<BaseNetworkRequest2<List<FriendCryptoResponse>>> response) {
                super.onError(response);
                // Unlike the other callback methods, errors here report the HTTP response code and
                // message rather than fields from a parsed body.
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null,
                        response != null ? response.message() : null);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<List<FriendCryptoResponse>> request) {
                super.onSuccess(request);
                if (request != null && request.isSuccess()) {
                    callback.onSuccess(request.getData());
                } else {
                    callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                            request != null ? request.getMessage() : null);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static List<FriendCryptoResponse> getGroupUserKeysSynchronize(List<Long> list) {
        // The outer catch sends failures from building or executing the request to sneakyThrow, so
        // they reach the caller unchanged even though no checked exception is declared. Failures
        // while reading the reply are handled by the inner block and give null.
        try {
            String requestJson = GsonHelper.INSTANCE.toJson(new GroupUserKeysModel(list));
            UserInfo user = getUserInfo();
            List<FriendCryptoResponse> result = null;
            okhttp3.Response response = ((PostRequest) ((PostRequest) OkGo.post("https://api.messenger.example/group_netty/getGroupUserKeys")
                    .headers("Authorization", user != null ? user.getToken() : null)).upJson(requestJson)).execute();
            try {
                ResponseBody body = response.body();
                // Any problem reading or parsing the body, including a missing status or data key,
                // lands in the inner catch and makes the method return null.
                JSONObject json = new JSONObject(body != null ? body.string() : null);
                Log.e("getGroupUserKeys", json.toString());
                // The body's status field decides success, not the HTTP code; for any value other
                // than 200, result stays null.
                if (json.getInt("status") == 200) {
                    // The data array is turned back into text and parsed by Gson into a list of
                    // FriendCryptoResponse.
                    Object parsed = new Gson().fromJson(json.getJSONArray("data").toString(),
                            new TypeToken<List<? extends FriendCryptoResponse>>() {
                            }.getType());
                    // Guards the unchecked cast: a parse that yields anything other than a List
                    // gives null.
                    result = parsed instanceof List ? (List<FriendCryptoResponse>) parsed : null;
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void getOneTimeKeyCount(final BaseRequestCallback<OneTimeKeyCountResponse> callback) {
        GetRequest getRequest = (GetRequest) OkGo.get("https://api.messenger.example/user_netty/getOneTimeKeyCount");
        UserInfo user = getUserInfo();
        // With no saved profile or no token, the request is never sent and the callback is never
        // called.
        if (user != null) {
            String token = user.getToken();
            if (token != null) {
                ((GetRequest) getRequest.headers("Authorization", token)).execute(new JsonCallback<BaseNetworkRequest2<OneTimeKeyCountResponse>>() {
                    @Override
                    public void onError(Response<BaseNetworkRequest2<OneTimeKeyCountResponse>> response) {
                        super.onError(response);
                        BaseNetworkRequest2<OneTimeKeyCountResponse> request = response != null ? response.body() : null;
                        callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                                request != null ? request.getMessage() : null);
                    }

                    @Override
                    protected void onSuccess(BaseNetworkRequest2<OneTimeKeyCountResponse> request) {
                        super.onSuccess(request);
                        if (request != null && request.isSuccess()) {
                            callback.onSuccess(request.getData());
                        } else {
                            callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                                    request != null ? request.getMessage() : null);
                        }
                    }
                });
            }
        }
    }

    public static OneTimeKeyCountResponse getOneTimeKeyCountSynchronize() {
        // Never throws: every exception, including network failures, is swallowed and null is
        // returned. Null is also returned when there is no token or when the status is not 200.
        OneTimeKeyCountResponse oneTimeKeyCountResponse = null;
        try {
            GetRequest getRequest = (GetRequest) OkGo.get("https://api.messenger.example/user_netty/getOneTimeKeyCount");
            UserInfo user = getUserInfo();
            if (user != null) {
                String token = user.getToken();
                if (token != null) {
                    ResponseBody body = ((GetRequest) getRequest.headers("Authorization", token)).execute().body();
                    JSONObject json = new JSONObject(body != null ? body.string() : null);
                    if (json.getInt("status") == 200) {
                        // Reads data as a string, so an object value arrives as its JSON text,
                        // which Gson then maps onto OneTimeKeyCountResponse.
                        oneTimeKeyCountResponse = new Gson().fromJson(json.getString("data"), OneTimeKeyCountResponse.class);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return oneTimeKeyCountResponse;
    }

    /**
     * The callback may be null; every notification below checks for that and is skipped, so
     * callers can send new keys without waiting for a result.
     */
    public static void incrementOneTimeKey(RefreshPreKeyModel oneTimeKeys, final BaseRequestCallback<Object> callback) {
        UserInfo user = getUserInfo();
        ((PostRequest) ((PostRequest) OkGo.post("https://api.messenger.example/user_netty/incrementOneTimeKey")
                .headers("Authorization", user != null ? user.getToken() : null))
                .upJson(new Gson().toJson((Object) oneTimeKeys))).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                BaseNetworkRequest2<Object> request = response != null ? response.body() : null;
                if (callback != null) {
                    callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                            request != null ? request.getMessage() : null);
                }
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> request) {
                super.onSuccess(request);
                if (request != null && request.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(request.getData());
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                                request != null ? request.getMessage() : null);
                    }
                }
            }
        });
    }

    /**
     * Uploads the SignalUser serialized by Gson, authenticated with the saved profile's token.
     */
    public static void postSignalPreKey(SignalUser signalUser, final BaseRequestCallback<Object> callback) {
        UserInfo user = getUserInfo();
        ((PostRequest) ((PostRequest) OkGo.post("https://api.messenger.example/user_netty/saveUserPublicKey")
                .headers("Authorization", user != null ? user.getToken() : null))
                .upJson(new Gson().toJson((Object) signalUser))).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                BaseNetworkRequest2<Object> request = response != null ? response.body() : null;
                callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                        request != null ? request.getMessage() : null);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> request) {
                super.onSuccess(request);
                if (request != null && request.isSuccess()) {
                    callback.onSuccess(request.getData());
                } else {
                    callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                            request != null ? request.getMessage() : null);
                }
            }
        });
    }

    /**
     * Performs the same upload as the other overload, but authenticates with the token passed in
     * instead of reading the saved profile.
     */
    public static void postSignalPreKey(SignalUser signalUser, String token, final BaseRequestCallback<Object> callback) {
        ((PostRequest) ((PostRequest) OkGo.post("https://api.messenger.example/user_netty/saveUserPublicKey").headers("Authorization", token))
                .upJson(new Gson().toJson((Object) signalUser))).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                BaseNetworkRequest2<Object> request = response != null ? response.body() : null;
                callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                        request != null ? request.getMessage() : null);
            }

            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> request) {
                super.onSuccess(request);
                if (request != null && request.isSuccess()) {
                    callback.onSuccess(request.getData());
                } else {
                    callback.onFailure(request != null ? Integer.valueOf(request.getStatus()) : null,
                            request != null ? request.getMessage() : null);
                }
            }
        });
    }

    /**
     * Blocking counterpart of the callback overload, passing the peer id as a query parameter.
     * Request failures are rethrown through sneakyThrow, while parse failures or a status other
     * than 200 give null.
     */
    public static FriendCryptoResponse beforeEndToEndChat(String oppositeId) {
        try {
            UserInfo user = getUserInfo();
            ResponseBody body = ((GetRequest) ((GetRequest) OkGo.get("https://api.messenger.example/single_netty/beforeEndToEndChat")
                    .headers("Authorization", user != null ? user.getToken() : null))
                    .params("oppositeId", oppositeId, new boolean[0])).execute().body();
            try {
                JSONObject json = new JSONObject(body != null ? body.string() : null);
                if (json.getInt("status") == 200) {
                    // Here data must be a JSON object; an array or a missing key throws, the
                    // exception is swallowed, and null is returned.
                    return new Gson().fromJson(json.getJSONObject("data").toString(), FriendCryptoResponse.class);
                }
            } catch (Exception ignored) {
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, including undeclared checked ones, unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
