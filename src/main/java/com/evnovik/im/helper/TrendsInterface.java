/*
 * Wraps the feed endpoints of the backend in static methods: timelines, public discovery, posting,
 * detail, photos, likes, comments and replies, notifications and visibility. Each method reads the
 * stored signed-in user through getUserInfo, puts its token in the Authorization header, builds an
 * OkGo GET, POST or DELETE request, and hands it an anonymous JsonCallback that parses the reply
 * into a BaseNetworkRequest2 envelope. That callback turns the outcome into a call on the caller's
 * BaseRequestCallback: onSuccess with the payload when the envelope reports success, otherwise
 * onFailure with the envelope's status and message, or with the HTTP code and message when OkGo
 * reports an error. GET methods send their arguments as query params, POST methods serialize a
 * model with GsonHelper into a JSON body, and DELETE methods put their ids into the query string
 * of the path. OkGo's execute is asynchronous, so every method returns at once and results arrive
 * only through the callback.
 */
package com.evnovik.im.helper;

import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import com.evnovik.im.common.listener.JsonCallback;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.GsonHelper;
import com.evnovik.im.core.base.BaseNetworkRequest2;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.listener.IOnRequestCallback;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.core.model.trend.FeedGeneralModel;
import com.evnovik.im.core.model.trend.ReplyCommentRequestModel;
import com.evnovik.im.core.model.trend.ReplyTrendsRequestModel;
import com.evnovik.im.core.model.trend.TrendLikeModel;
import com.evnovik.im.core.model.trend.TrendPostRequestModel;
import com.evnovik.im.core.model.trend.TrendsModel;
import com.evnovik.im.core.model.trend.TrendsReplyModel;
import com.evnovik.im.core.model.trend.TrendsReplySubModel;
import com.evnovik.im.core.response.FeedTimeLineResponse;
import com.evnovik.im.core.response.TrendsNotifyResponse;
import com.evnovik.im.core.response.TrendsNotifyUnreadModel;
import com.evnovik.im.core.response.TrendsPhotoResponse;
import com.evnovik.im.core.response.TrendsReplyResponse;
import com.evnovik.im.core.response.TrendsSubReplyResponse;

/**
 * Stateless apart from the userInfo field; every request method is static, so callers invoke them
 * on the class and need no setup or call order beyond having a user stored for the calls that read
 * its id.
 */
public final class TrendsInterface {

    /**
     * The only instance the private constructor allows; the request methods are static and do not
     * go through it.
     */
    public static final TrendsInterface INSTANCE = new TrendsInterface();
    /**
     * Holds whatever the latest getUserInfo call read from AppSharePre; it is overwritten on each
     * read and only handed back as that read's return value, so nothing in this class serves a
     * request from an older value.
     */
    private static UserInfo userInfo;

    /**
     * Private so that no instance besides INSTANCE can be created.
     */
    private TrendsInterface() {
    }

    // Re-reads the signed-in user on every call, so each request uses the current token and id
    private static UserInfo getUserInfo() {
        // Callers in this class treat a null result as possible and guard with a null check before
        // reading the token or id, apart from the few that call getId() on the result directly.
        userInfo = AppSharePre.getPersonalInfo();
        return userInfo;
    }

    /**
     * 用户动态列表
     */
    public static void FeedTimelineRequest(Integer pageNo, Integer pageSize, String pageIndex, BaseRequestCallback<FeedTimeLineResponse> callback) {
        // The user is read three times here, once for the log tag, once for the token and once for
        // the userId param, and each read goes back to storage rather than reusing the previous
        // one.
        UserInfo logUser = getUserInfo();
        // Logged at error level with the user id in the tag; with no stored user the tag ends in
        // the text null instead of throwing.
        Log.e("FeedTimelineRequest  " + (logUser != null ? logUser.getId() : null), "https://api.example/feed/info/timeline");

        UserInfo tokenUser = getUserInfo();
        // The token becomes the whole Authorization value, with no prefix added here; with no
        // stored user the header value passed is null.
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/timeline").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        UserInfo paramUser = getUserInfo();
        // pageNo and pageSize go through String.valueOf, so 2 and 20 are sent as "2" and "20" and
        // a null Integer is sent as the text "null"; pageIndex is passed exactly as given.
        request
                .params("userId", paramUser != null ? paramUser.getId() : null)
                .params("pageNo", String.valueOf(pageNo))
                .params("pageSize", String.valueOf(pageSize))
                .params("pageIndex", pageIndex)
                .execute(new JsonCallback<BaseNetworkRequest2<FeedTimeLineResponse>>(){
                    // Covers transport and HTTP failures: the caller receives the response code
                    // boxed as an Integer and the response message, and if OkGo hands over a null
                    // response both arguments are null.
                    @Override
                    public void onError(Response<BaseNetworkRequest2<FeedTimeLineResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<FeedTimeLineResponse> data) {
                        // The base JsonCallback handling runs first, before the envelope is
                        // inspected and the caller is notified.
                        super.onSuccess(data);
                        // Success is decided by the envelope, not the HTTP status: a reply that
                        // arrives normally but whose envelope fails still reaches the caller
                        // through onFailure, with the server's status and message.
                        if (data.isSuccess()) {
                            // Assigning to the raw IOnRequestCallback type lets the payload, typed
                            // only as Object here, be passed on without a cast; the payload is not
                            // checked against FeedTimeLineResponse at this point, so any type
                            // mismatch shows up only where the caller uses it.
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            // getStatus and getMessage come from the envelope, so the failure code
                            // here is the server's own status value rather than an HTTP code.
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    /**
     * Same request shape, paging params and envelope handling as FeedTimelineRequest, aimed at the
     * public feed path; the signed-in user's id is still sent as userId, and the result parses as
     * FeedTimeLineResponse.
     */
    public static void DiscoverRequest(Integer pageNo, Integer pageSize, String pageIndex, BaseRequestCallback<FeedTimeLineResponse> callback) {
        UserInfo logUser = getUserInfo();
        Log.e("DiscoverRequest  " + (logUser != null ? logUser.getId() : null), "https://api.example/feed/public/info");
        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/public/info").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        UserInfo paramUser = getUserInfo();
        request
                .params("userId", paramUser != null ? paramUser.getId() : null)
                .params("pageNo", String.valueOf(pageNo))
                .params("pageSize", String.valueOf(pageSize))
                .params("pageIndex", pageIndex)
                .execute(new JsonCallback<BaseNetworkRequest2<FeedTimeLineResponse>>(){
                    @Override
                    public void onError(Response<BaseNetworkRequest2<FeedTimeLineResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<FeedTimeLineResponse> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    /**
     * Creates a feed entry by posting the model as JSON; no user id or other field is added here,
     * so the body holds exactly what the model serializes to, and the created entry comes back as
     * a TrendsModel.
     */
    public static void postTrendRequest(TrendPostRequestModel trendPostRequestModel, BaseRequestCallback<TrendsModel> callback) {
        UserInfo tokenUser = getUserInfo();
        PostRequest request = (PostRequest) OkGo.post("https://api.example/feed/info").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        // GsonHelper turns the model into a JSON string, and upJson sends that string as the
        // request body with a JSON content type.
        String requestJson = GsonHelper.INSTANCE.toJson(trendPostRequestModel);
        // Envelope handling matches the GET methods above; only the order in which onSuccess and
        // onError are declared differs, which has no effect.
        request.upJson(requestJson).execute(new JsonCallback<BaseNetworkRequest2<TrendsModel>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<TrendsModel> data) {
                super.onSuccess(data);
                if (data.isSuccess()) {
                    IOnRequestCallback onRequestCallback = callback;
                    Object data1 = data.getData();
                    onRequestCallback.onSuccess(data1);
                } else {
                    callback.onFailure(data.getStatus(), data.getMessage());
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<TrendsModel>> response) {
                super.onError(response);
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
            }
        });
    }

    /**
     * Fetches the feed of the user named by userId, who need not be the signed-in user; only the
     * token comes from storage. It uses the same path as postTrendRequest, but is built through
     * OkGo.get rather than OkGo.post.
     */
    public static void findUserFeedRequest(Integer pageNo, Integer pageSize, String userId, String pageIndex, BaseRequestCallback<FeedTimeLineResponse> callback) {
        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        // Paging params are formatted the same way as in FeedTimelineRequest, but userId is sent
        // exactly as the caller passes it, even null, rather than being read from storage.
        request
                .params("userId",userId)
                .params("pageNo", String.valueOf(pageNo))
                .params("pageSize", String.valueOf(pageSize))
                .params("pageIndex", pageIndex)
                .execute(new JsonCallback<BaseNetworkRequest2<FeedTimeLineResponse>>(){
                    @Override
                    public void onError(Response<BaseNetworkRequest2<FeedTimeLineResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<FeedTimeLineResponse> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    /**
     * Fetches one feed entry by its id; both userId and id come from the caller, storage supplies
     * only the token, and the payload parses as a single TrendsModel.
     */
    public static void feedInfoRequest(String userId, String id, BaseRequestCallback<TrendsModel> callback) {
        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/detail").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        request
                .params("userId",userId)
                .params("id",id)
                .execute(new JsonCallback<BaseNetworkRequest2<TrendsModel>>(){
                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsModel>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsModel> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    public static void photosRequest(Integer pageNo, Integer pageSize, String pageIndex, BaseRequestCallback<TrendsPhotoResponse> callback) {
        UserInfo tokenUser = getUserInfo();
        // The request is held as Object and then cast back to GetRequest on the next line, so both
        // variables refer to the same request.
        Object request = (GetRequest) OkGo.get("https://api.example/feed/info/photos").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        GetRequest getRequest = (GetRequest) request;
        UserInfo paramUser = getUserInfo();
        // Unlike the feed calls, userId is wrapped in String.valueOf, so with no stored user it
        // goes out as the text "null"; pageNo and pageSize are formatted as in the other paged
        // calls, and no pageIndex param is sent by this method.
        getRequest.params("userId", String.valueOf(paramUser != null ? paramUser.getId() : null)).params("pageNo", String.valueOf(pageNo)).params("pageSize", String.valueOf(pageSize)).
                execute(new JsonCallback<BaseNetworkRequest2<TrendsPhotoResponse>>() {
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsPhotoResponse> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsPhotoResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });
    }

    /**
     * Removes one feed entry by id for the current user; the payload is typed Object because only
     * success or failure matters to the caller.
     */
    public static void deleteTrendsRequest(String fid, BaseRequestCallback<Object> callback) {
        // Logs the feed id at error level under a fixed tag before the request is built.
        Log.e("删除动态",fid);
        UserInfo idUser = getUserInfo();
        UserInfo tokenUser = getUserInfo();
        // The DELETE carries no params, so userId and id are joined into the query string by plain
        // concatenation; with user 7 and fid 42 the query is userId=7&id=42, and with no stored
        // user the userId part is the text null.
        com.lzy.okgo.request.DeleteRequest request = (com.lzy.okgo.request.DeleteRequest) OkGo.delete("https://api.example/feed/info?userId=" + String.valueOf(idUser != null ? idUser.getId() : null) + "&id=" + fid).headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        request
                .execute(new JsonCallback<BaseNetworkRequest2<Object>>(){
                    @Override
                    public void onError(Response<BaseNetworkRequest2<Object>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<Object> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    /**
     * Asks for the comment to show on top for feed fid, identified by cid and rid, on behalf of
     * the signed-in user; the payload parses as a single TrendsReplyModel.
     */
    public static void getTopReplyRequest(String fid, String cid, String rid, BaseRequestCallback<TrendsReplyModel> callback) {
        UserInfo logUser = getUserInfo();
        Log.e("DiscoverRequest  " + (logUser != null ? logUser.getId() : null), "https://api.example/feed/info/comment/overheadComment");
        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/comment/overheadComment").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        UserInfo paramUser = getUserInfo();
        // userId is sent without String.valueOf, so no stored user means a null param value rather
        // than the text "null".
        request.params("userId", paramUser != null ? paramUser.getId() : null).
                params("fid", fid).
                params("cid", cid).
                params("rid", rid).

                execute(new JsonCallback<BaseNetworkRequest2<TrendsReplyModel>>(){
                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsReplyModel>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsReplyModel> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    /**
     * Sends a like as a JSON body built from the model; no user id is added here, and the payload
     * is typed Object since callers only need the outcome.
     */
    public static void trendLikeRequest(TrendLikeModel likeModel, BaseRequestCallback<Object> callback) {
        UserInfo tokenUser = getUserInfo();
        PostRequest request = (PostRequest) OkGo.post("https://api.example/feed/info/like").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        String requestJson = GsonHelper.INSTANCE.toJson(likeModel);
        request.upJson(requestJson).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> data) {
                super.onSuccess(data);
                if (data.isSuccess()) {
                    IOnRequestCallback onRequestCallback = callback;
                    Object data1 = data.getData();
                    onRequestCallback.onSuccess(data1);
                } else {
                    callback.onFailure(data.getStatus(), data.getMessage());
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                // Reports the failure exactly as the other onError handlers do; the blank line
                // after it carries no extra step.
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);

            }
        });
    }

    /**
     * Posts a new comment on a feed entry; the same comment path serves getReplyRequest with GET
     * and deleteReplyRequest with DELETE, so the HTTP method alone selects the action.
     */
    public static void replyTrendsRequest(ReplyTrendsRequestModel replyTrendsRequestModel, BaseRequestCallback<TrendsReplyModel> callback) {
        Log.e("getReplyRequest","https://api.example/feed/info/comment");

        UserInfo tokenUser = getUserInfo();
        // The token is the only part of the user read here; anything identifying the commenter has
        // to be in the serialized model.
        PostRequest request = (PostRequest) OkGo.post("https://api.example/feed/info/comment").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        String requestJson = GsonHelper.INSTANCE.toJson(replyTrendsRequestModel);
        // On success the created comment is parsed as TrendsReplyModel, the same type
        // getTopReplyRequest returns for a single comment.
        request.upJson(requestJson).execute(new JsonCallback<BaseNetworkRequest2<TrendsReplyModel>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<TrendsReplyModel> data) {
                super.onSuccess(data);
                if (data.isSuccess()) {
                    IOnRequestCallback onRequestCallback = callback;
                    Object data1 = data.getData();
                    onRequestCallback.onSuccess(data1);
                } else {
                    callback.onFailure(data.getStatus(), data.getMessage());
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<TrendsReplyModel>> response) {
                super.onError(response);
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
            }

        });
    }



    /**
     * Removes an item under the reply path of a comment, named by id within feed fid;
     * replyCommentRequest posts and getReplyCommentRequest lists on that same path.
     */
    public static void deleteCommentRequest(String fid, String id, BaseRequestCallback<Object> callback) {
        Log.e("replyCommentRequest","https://api.example/feed/info/comment/reply");
        UserInfo idUser = getUserInfo();
        UserInfo tokenUser = getUserInfo();
        // Query order is userId, id, fid; with user 7, id 5 and fid 42 the query reads
        // userId=7&id=5&fid=42, and a missing user makes the first value the text null.
        com.lzy.okgo.request.DeleteRequest request = (com.lzy.okgo.request.DeleteRequest) OkGo.delete("https://api.example/feed/info/comment/reply?userId=" + String.valueOf(idUser != null ? idUser.getId() : null) + "&id=" + id + "&fid=" + fid).headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        request
                .execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<Object> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<Object>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });

    }

    /**
     * Lists the comments of feed fid page by page; no userId is sent, so the result depends only
     * on fid, the paging params and the token.
     */
    public static void getReplyRequest(String fid, Integer pageNo, Integer pageSize, String pageIndex, BaseRequestCallback<TrendsReplyResponse> callback) {

        Log.e("getReplyRequest","https://api.example/feed/info/comment");

        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/comment").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        // fid and pageIndex go out as given, while pageNo and pageSize are turned into text, so
        // null Integers become "null".
        request.params("fid", fid).
                        params("pageNo", String.valueOf(pageNo)).
                        params("pageSize", String.valueOf(pageSize)).
                        params("pageIndex", pageIndex).
                execute(new JsonCallback<BaseNetworkRequest2<TrendsReplyResponse>>(){
                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsReplyResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsReplyResponse> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }
                });
    }

    /**
     * Deletes a comment by id within feed fid through the same path replyTrendsRequest posts to
     * and getReplyRequest reads from.
     */
    public static void deleteReplyRequest(String fid, String id, BaseRequestCallback<Object> callback) {
        Log.e("replyCommentRequest","https://api.example/feed/info/comment");
        UserInfo idUser = getUserInfo();
        UserInfo tokenUser = getUserInfo();
        // The query is built the same way as in deleteCommentRequest: user 7, id 3 and fid 42 give
        // userId=7&id=3&fid=42.
        com.lzy.okgo.request.DeleteRequest request = (com.lzy.okgo.request.DeleteRequest) OkGo.delete("https://api.example/feed/info/comment?userId=" + String.valueOf(idUser != null ? idUser.getId() : null) + "&id=" + id + "&fid=" + fid).headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        request
                .execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<Object> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<Object>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });

    }
    /**
     * Pages through the signed-in user's feed notifications; the token is read with a null guard,
     * while the id is read again later when the params are built.
     */
    public static void getTrendsNoticeRequest(Integer pageNo, Integer pageSize, String pageIndex, BaseRequestCallback<TrendsNotifyResponse> callback){
        Log.e("replyCommentRequest","https://api.example/feed/info/notification");

        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/notification").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);

        // the signed-in user is required here; a missing one fails with a NullPointerException
        request
                .params("pageNo", String.valueOf(pageNo))
                .params("pageSize", String.valueOf(pageSize)).
                params("userId", getUserInfo().getId()).
                        params("pageIndex", pageIndex)
                .execute(new JsonCallback<BaseNetworkRequest2<TrendsNotifyResponse>>(){
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsNotifyResponse> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsNotifyResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });
    }

    /**
     * Clears the notification list of the signed-in user in a single request; the user id is the
     * only value sent besides the token.
     */
    public static void clearTrendsNotifyRequest(BaseRequestCallback<Object> callback){
        Log.e("replyCommentRequest","https://api.example/feed/info/notification/list");
        UserInfo idUser = getUserInfo();
        UserInfo tokenUser = getUserInfo();
        // With user 7 the query is userId=7; with no stored user it becomes the text null instead
        // of failing locally.
        com.lzy.okgo.request.DeleteRequest request = (com.lzy.okgo.request.DeleteRequest) OkGo.delete("https://api.example/feed/info/notification/list?userId=" + String.valueOf(idUser != null ? idUser.getId() : null)).headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        request
                .execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<Object> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<Object>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });

    }

    /**
     * Deletes one notification by notifyId for the signed-in user; getUserInfo is read three times
     * here, twice with a guard and once without.
     */
    public static void deleteTrendsNotifyByIdRequest(String notifyId, BaseRequestCallback<Object> callback){
        Log.e("replyCommentRequest","https://api.example/feed/info/notification");
        UserInfo idUser = getUserInfo();
        UserInfo tokenUser = getUserInfo();
        // The query string already holds both values, so with user 7 and notifyId 9 it reads
        // userId=7&id=9 before the params below are added.
        com.lzy.okgo.request.DeleteRequest request = (com.lzy.okgo.request.DeleteRequest) OkGo.delete("https://api.example/feed/info/notification?userId=" + String.valueOf(idUser != null ? idUser.getId() : null) + "&id=" + notifyId).headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        // userId and id are sent both in the query string and as request params
        request.params("userId", getUserInfo().getId()).
                params("id",notifyId).
                execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<Object> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<Object>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });

    }

    /**
     * Asks how many unread notifications the signed-in user has; no paging params are sent, and
     * the count comes back inside a TrendsNotifyUnreadModel.
     */
    public static void getUnreadTrendsNoticeRequest(BaseRequestCallback<TrendsNotifyUnreadModel> callback){
        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/notification/unread").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        request
                .params("userId", getUserInfo().getId())
                .execute(new JsonCallback<BaseNetworkRequest2<TrendsNotifyUnreadModel>>(){
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsNotifyUnreadModel> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsNotifyUnreadModel>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });

    }

    /**
     * Lists the replies under comment cid of feed fid page by page; no userId is sent, so storage
     * supplies only the token.
     */
    public static void getReplyCommentRequest(String fid, String cid, Integer pageNo, Integer pageSize, String pageIndex, BaseRequestCallback<TrendsSubReplyResponse> callback){
        // The log message carries pageNo, which helps match a logged request to the page that was
        // asked for.
        Log.e("replyCommentRequest","https://api.example/feed/info/comment/reply    " + pageNo);

        UserInfo tokenUser = getUserInfo();
        GetRequest request = (GetRequest) OkGo.get("https://api.example/feed/info/comment/reply").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        // fid, cid and pageIndex go out as given; pageNo and pageSize are formatted as text, so 1
        // and 10 become "1" and "10".
        request
                .params("fid",fid)
                .params("cid",cid)
                .params("pageNo", String.valueOf(pageNo))
                .params("pageSize", String.valueOf(pageSize))
                .params("pageIndex", pageIndex)
                .execute(new JsonCallback<BaseNetworkRequest2<TrendsSubReplyResponse>>(){
                    @Override
                    protected void onSuccess(BaseNetworkRequest2<TrendsSubReplyResponse> data) {
                        super.onSuccess(data);
                        if (data.isSuccess()) {
                            IOnRequestCallback onRequestCallback = callback;
                            Object data1 = data.getData();
                            onRequestCallback.onSuccess(data1);
                        } else {
                            callback.onFailure(data.getStatus(), data.getMessage());
                        }
                    }

                    @Override
                    public void onError(Response<BaseNetworkRequest2<TrendsSubReplyResponse>> response) {
                        super.onError(response);
                        callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
                    }
                });
    }

    /**
     * Posts a reply to a comment as a JSON body; on success the new reply is parsed as a
     * TrendsReplySubModel, the item type of the sub-reply pages.
     */
    public static void replyCommentRequest(ReplyCommentRequestModel replyCommentRequestModel, BaseRequestCallback<TrendsReplySubModel> callback){
        Log.e("replyCommentRequest","https://api.example/feed/info/comment/reply");

        UserInfo tokenUser = getUserInfo();
        // Only the token comes from storage; whatever identifies the comment and the author has to
        // be carried in the serialized model.
        PostRequest request = (PostRequest) OkGo.post("https://api.example/feed/info/comment/reply").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        String requestJson = GsonHelper.INSTANCE.toJson(replyCommentRequestModel);
        request.upJson(requestJson).execute(new JsonCallback<BaseNetworkRequest2<TrendsReplySubModel>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<TrendsReplySubModel> data) {
                super.onSuccess(data);
                if (data.isSuccess()) {
                    IOnRequestCallback onRequestCallback = callback;
                    Object data1 = data.getData();
                    onRequestCallback.onSuccess(data1);
                } else {
                    callback.onFailure(data.getStatus(), data.getMessage());
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<TrendsReplySubModel>> response) {
                super.onError(response);
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
            }

        });
    }

    /**
     * Changes the visibility of a feed entry by posting a FeedGeneralModel as JSON; a successful
     * envelope is parsed as a TrendsModel.
     */
    public static void setPrivateRequest(FeedGeneralModel feedGeneralModel, BaseRequestCallback<TrendsModel> callback){

        UserInfo tokenUser = getUserInfo();
        // The token is sent as the whole Authorization value, exactly as in the other POST methods
        // of this class.
        PostRequest request = (PostRequest) OkGo.post("https://api.example/feed/info/visible").headers("Authorization", tokenUser != null ? tokenUser.getToken() : null);
        String requestJson = GsonHelper.INSTANCE.toJson(feedGeneralModel);
        // The envelope check matches every other method: the caller gets onSuccess with the
        // TrendsModel payload, or onFailure with the envelope's status and message.
        request.upJson(requestJson).execute(new JsonCallback<BaseNetworkRequest2<TrendsModel>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<TrendsModel> data) {
                super.onSuccess(data);
                if (data.isSuccess()) {
                    IOnRequestCallback onRequestCallback = callback;
                    Object data1 = data.getData();
                    onRequestCallback.onSuccess(data1);
                } else {
                    callback.onFailure(data.getStatus(), data.getMessage());
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<TrendsModel>> response) {
                super.onError(response);
                // HTTP or transport failures reach the caller with the response code and message,
                // or with two nulls when OkGo supplies no response.
                callback.onFailure(response != null ? Integer.valueOf(response.code()) : null, response != null ? response.message() : null);
            }

        });
    }
}
