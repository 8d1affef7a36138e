/*
 * Calls a set of user-account HTTP endpoints through static methods: invite codes, a
 * hidden-message flag, chat backup records, real-name verification, a user id change and privacy
 * settings. Each method builds an OkGo GET, POST or PUT request, with a JSON body where parameters
 * are needed, and passes the reply to a JsonCallback that parses it into a BaseNetworkRequest2
 * envelope. An envelope reporting success forwards its data to callback.onSuccess. A null or
 * unsuccessful envelope, or an error response, goes to callback.onFailure with whatever code and
 * message are available. OkGo's execute-with-callback form is asynchronous, so every method
 * returns before its result arrives.
 */
package com.evnovik.im.common.net;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;

import com.evnovik.im.common.listener.JsonCallback;
import com.evnovik.im.core.base.BaseNetworkRequest2;
import com.evnovik.im.core.database.CryptoSettingRecord;
import com.evnovik.im.core.database.PrivacyRecord;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.InviteCodeModel;
import com.evnovik.im.core.model.PrivacyOperateModel;
import com.evnovik.im.core.response.BackUpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInterface {
   /**
    * The single shared instance. The private constructor below stops any other being made, though
    * every public method here is static and needs no instance.
    */
   public  static final UserInterface INSTANCE=new UserInterface();
   private UserInterface(){};

    /**
     * 生成邀请码
     */
    public static void generateInviteCode(BaseRequestCallback<String> callback){
        // The GET carries no parameters. The reply's data field is read as an InviteCodeModel.
        OkGo.get("https://api.example/user_netty/invite-code").execute(new JsonCallback<BaseNetworkRequest2<InviteCodeModel>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<InviteCodeModel> t) {
                super.onSuccess(t);
                // A null envelope counts as a failure, so in that case the caller's onFailure
                // receives null for both status and message.
                if(t!=null&&t.isSuccess()){
                    InviteCodeModel data = t.getData();
                    // A missing data object and a missing code both collapse to an empty string,
                    // so onSuccess here never receives null. Callers cannot tell "no code" apart
                    // from an empty code.
                    String inviteCode = data==null?null:data.getInviteCode();
                    callback.onSuccess(inviteCode==null?"":inviteCode);
                }else{
                    // This failure path reports the envelope's own status and message, not the
                    // HTTP code.
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<InviteCodeModel>> response) {
                super.onError(response);
                // On this path the code and message come from OkGo's Response, which is a
                // different source from the envelope status used in onSuccess. Callers should not
                // assume both paths share one code scheme.
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    /**
     * 消息隐藏标识生成
     */
    public static void generateInviteFlag(BaseRequestCallback<Boolean> callback){
        OkGo.get("https://api.example/user_netty/invite-code/hf").execute(new JsonCallback<BaseNetworkRequest2<CryptoSettingRecord>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<CryptoSettingRecord> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    // A null data object reports false rather than null, so callers always get a
                    // plain yes or no on success.
                    callback.onSuccess(t.getData()==null?false:t.getData().getHiddenFlag());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<CryptoSettingRecord>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    /**
     * 生成上传聊天记录备份文件
     */
    public static void generatedBackUpRecord(BaseRequestCallback<BackUpResponse> callback){
        // backUpRecord uses the same path with POST. In this GET form the data is parsed as a
        // BackUpResponse.
        OkGo.get("https://api.example/user_netty/chat-backup").execute(new JsonCallback<BaseNetworkRequest2<BackUpResponse>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<BackUpResponse> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    // Unlike the invite-code call, the data is passed through unchecked, so
                    // onSuccess may receive null.
                    callback.onSuccess(t.getData());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<BackUpResponse>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    /**
     * 上传备份文件状态回调
     */
    public static void backUpRecord(long fileId,long size,BaseRequestCallback<Object> callback){
        // The request is held as the raw BodyRequest type, so upJson returns an erased type. That
        // is why the result is cast back to PostRequest before execute.
        com.lzy.okgo.request.base.BodyRequest baseRequest = OkGo.post("https://api.example/user_netty/chat-backup");
        JSONObject object=new JSONObject();
        try {
            // The body looks like {"fileId":42,"size":1024}. Both values are sent as JSON numbers.
            object.put("fileId", fileId);
            object.put("size", size);
        } catch (JSONException e) {
            // put can throw the checked JSONException. rethrow passes it up to the caller
            // unchanged instead of reporting it through the callback, so no request is sent in
            // that case.
            throw rethrow(e);
        }
        ((PostRequest) baseRequest.upJson(object)).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    // The data is typed Object because this payload is not interpreted. Callers
                    // receive whatever the parser produced, possibly null.
                    callback.onSuccess(t.getData());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    /**
     * 认证用户实名信息
     */
    public static void authentication(String dialCode,String idCard,String mobile,String realName,String smsCode,BaseRequestCallback<Object> callback){
        com.lzy.okgo.request.base.BodyRequest baseRequest = OkGo.post("https://api.example/login/authentication/real-name");
        // With org.json, putting a null value removes the key. A null argument is therefore absent
        // from the body rather than sent as a JSON null.
        JSONObject object=new JSONObject();
        try {
            object.put("dialCode", dialCode);
            object.put("idCard",idCard);
            object.put("mobile", mobile);
            object.put("realName", realName);
            object.put("smsCode", smsCode);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        ((PostRequest) baseRequest.upJson(object)).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    callback.onSuccess(t.getData());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    public static void modifyId(String uid, BaseRequestCallback<Object> callback){
        // The uid travels in the PUT body. The request is cast to PutRequest for the same
        // erased-type reason as in the POST methods.
        com.lzy.okgo.request.base.BodyRequest baseRequest = OkGo.put("https://api.example/user_netty/uid?");
        JSONObject object=new JSONObject();
        try {
            // A null uid leaves the body as an empty object {}, following the put-null rule above.
            object.put("uid", uid);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        ((PutRequest) baseRequest.upJson(object)).execute(new JsonCallback<BaseNetworkRequest2<Object>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<Object> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    callback.onSuccess(t.getData());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<Object>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    public static void generatedPrivacy(BaseRequestCallback<PrivacyRecord> callback){
        // The current privacy settings arrive as a PrivacyRecord. They are forwarded as-is, so a
        // null data field reaches onSuccess as null.
        OkGo.get("https://api.example/user_netty/privacy-setting").execute(new JsonCallback<BaseNetworkRequest2<PrivacyRecord>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<PrivacyRecord> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    callback.onSuccess(t.getData());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<PrivacyRecord>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    public static void operatePrivacy(int type,boolean privacyFlag,BaseRequestCallback<PrivacyRecord> callback){
        // Gson serialises a PrivacyOperateModel here instead of a hand-built JSONObject, so the
        // body's field names come from that model. Because toJson throws no checked exception, no
        // rethrow is needed.
        String json = new Gson().toJson(new PrivacyOperateModel(type, privacyFlag));
        ((PutRequest) OkGo.put("https://api.example/user_netty/privacy-setting").upJson(json)).execute(new JsonCallback<BaseNetworkRequest2<PrivacyRecord>>() {
            @Override
            protected void onSuccess(BaseNetworkRequest2<PrivacyRecord> t) {
                super.onSuccess(t);
                if(t!=null&&t.isSuccess()){
                    // The reply is parsed as a PrivacyRecord, the same type generatedPrivacy
                    // delivers. One handler can therefore serve both calls.
                    callback.onSuccess(t.getData());
                }else{
                    callback.onFailure(t!=null?t.getStatus():null,t!=null?t.getMessage():null);
                }
            }

            @Override
            public void onError(Response<BaseNetworkRequest2<PrivacyRecord>> response) {
                super.onError(response);
                callback.onFailure(response!=null?response.code():null,response!=null?response.message():null);
            }
        });
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The return type RuntimeException lets call sites write "throw rethrow(e)", so the
        // compiler sees the catch block end there. T is inferred as RuntimeException at those
        // sites, and the cast is erased at run time, so the original checked exception propagates
        // unchanged.
        throw (T) thrown;
    }
}
