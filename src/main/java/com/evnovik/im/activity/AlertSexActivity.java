/*
 * Lets the user choose their sex by tapping one of two rows; the stored value is "0" for man and
 * "1" for woman. A tap moves the visible tick at once and then PUTs the new value. An HTTP 200
 * success saves it to the cached profile and finishes with RESULT_OK. A failure puts the tick back
 * on the stored value and shows a toast.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PutRequest;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.core.model.UserInfo;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlertSexActivity extends BaseToolbarActivity {

    private UserInfo userInfo;

    /**
     * Maps the choice to the stored code: true gives "0", false gives "1".
     */
    private final void alertSexToServer(boolean isMan) {
        final String sex = isMan ? "0" : "1";
        JSONObject json = new JSONObject();
        try {
            json.put("sex", sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //提交到服务器
        ((PutRequest) ((PutRequest) OkGo.put("https://appapi.chat.example/user_netty/updateInfo")
                .headers("Authorization", userInfo.getToken()))
                .upJson(json))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // For a non-200 response the server message is shown as a toast. The
                        // screen stays open, with the tick still on the tapped option.
                        if (response.code() == 200) {
                            userInfo.setSex(sex);
                            AppSharePre.setUserInfo(userInfo);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.getInstance().shortToast(response.message());
                        }
                    }
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // Put the tick back on the stored sex and tell the user the change was not saved.
                        setDrawable(Intrinsics.areEqual(userInfo.getSex(), "0"));
                        Throwable error = response.getException();
                        // The exception may be null, in which case the response message is shown
                        // instead. String.valueOf turns a null message into the text "null".
                        ToastUtils.getInstance().shortToast(error != null
                                ? String.valueOf(error.getMessage()) : String.valueOf(response.message()));
                    }
                });
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_sex);
    }


    /**
     * Keeps exactly one of the two tick images visible, looking both views up again on every call.
     */
    private void setDrawable(boolean isMan) {
        if (isMan) {
            ImageView ivMan = (ImageView)findViewById(R.id.ivMan);
            ivMan.setVisibility(View.VISIBLE);
            ImageView ivWoman = (ImageView)findViewById(R.id.ivWoman);
            ivWoman.setVisibility(View.GONE);
        } else {
            ImageView ivMan = (ImageView)findViewById(R.id.ivMan);
            ivMan.setVisibility(View.GONE);
            ImageView ivWoman= (ImageView)findViewById(R.id.ivWoman);
            ivWoman.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void initView() {
        String title = this.getString(R.string.modify_sex);
        this.setTitle(title);
        this.userInfo = AppSharePre.getPersonalInfo();
        ((FrameLayout)this.findViewById(R.id.flMan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                setDrawable(true);
                alertSexToServer(true);
            }
        });
        ((FrameLayout)this.findViewById(R.id.flWoman)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                setDrawable(false);
                alertSexToServer(false);
            }
        });
        UserInfo info = this.userInfo;
        // The cached profile may be null. Intrinsics.areEqual accepts null, so a null profile or
        // any value other than "0" shows the woman tick.
        this.setDrawable(Intrinsics.areEqual(info != null ? info.getSex() : null, "0"));
    }
}
