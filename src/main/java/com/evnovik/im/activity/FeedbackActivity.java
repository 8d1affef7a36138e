/*
 * Collects feedback text of up to 300 characters and posts it as JSON to a feedback endpoint, with
 * the stored user's token as the Authorization header. initView loads the user info, wires the
 * submit button and sets the length cap. submitFeedback sends the request. When the response's
 * status field is "200", it shows a success toast and closes the screen; otherwise it shows the
 * server's message.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.LogUtils;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.OneKeyClearEditText;
import com.evnovik.im.core.model.UserInfo;

import org.json.JSONObject;

public final class FeedbackActivity
    extends BaseToolbarActivity {

    /**
     * Loaded in initView. If no personal info is stored, the header value passed is null.
     */
    private UserInfo userInfo;

    private final void submitFeedback() {
        try {
            OneKeyClearEditText input = (OneKeyClearEditText) findViewById(com.evnovik.im.R.id.feedback_et_input);
            String content = String.valueOf(input.getText());
            LogUtils.e("content:", content);
            // Empty input returns silently, with no request and no message to the user.
            if (TextUtils.isEmpty(content)) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("content", content);
            PostRequest request = OkGo.post("https://appapi.example/user_netty/feedback");
            UserInfo userInfo = this.userInfo;
            ((PostRequest)((PostRequest)
                    request.headers( "Authorization",
                    userInfo!=null?userInfo.getToken():null))
                    .upJson(jsonObject)
            ).execute(new StringCallback() {
                public void onError(Response<String> response) {
                    ToastUtils instance = ToastUtils.getInstance();
                    // With no response or no exception, the toast text is null.
                    Throwable error = response!=null?response.getException():null;
                    instance.shortToast(error!=null?error.getMessage():null);
                }

                public void onSuccess(Response<String> response) {
                    String result = response!=null?response.body():null;
                    // fastjson's getString turns a number into text, so a numeric 200 status in
                    // the body also matches "200".
                    com.alibaba.fastjson.JSONObject jsonob = com.alibaba.fastjson.JSON.parseObject(result);
                    String status = jsonob.getString("status");
                    String message = jsonob.getString("message");
                    LogUtils.e("feedback:", status + message);
                    if ("200".equals(status)) {
                        ToastUtils.getInstance().shortToast(FeedbackActivity.this.getString(com.evnovik.im.R.string.feedback_successful));
                        FeedbackActivity.this.finish();
                    } else {
                        ToastUtils.getInstance().shortToast(message);
                    }

                }
            });
            return;
        } catch (Throwable thrown) {
            // Checked exceptions, such as a JSONException from put, are rethrown unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evnovik.im.R.layout.activity_feedback);
        String title = getString(com.evnovik.im.R.string.feedback);
        setTitle(title);
    }

    @Override
    protected void initView() {
        userInfo = AppSharePre.getPersonalInfo();
        ((Button) findViewById(com.evnovik.im.R.id.feedback_bt_submit)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                submitFeedback();
            }
        });
        // setFilters replaces any filters the view already had, leaving only the 300-character
        // cap.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(300)};
        OneKeyClearEditText input = (OneKeyClearEditText)findViewById(com.evnovik.im.R.id.feedback_et_input);
        input.setFilters(filters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    public final UserInfo getUserInfo() {
        return this.userInfo;
    }

    public final void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
