/*
 * Edits one field of the signed-in user's profile, chosen by the int "type" extra: 2 is the name,
 * 5 the region, 6 the introduction. initView sets the title, the prefill and the filters by type,
 * and routes the right toolbar button to alertNameToServer, alertAddressToServer or
 * alertInfoToServer. Each of these PUTs a single-key JSON body to the same update endpoint. On
 * success it writes the value into the cached UserInfo, persists it through AppSharePre and
 * finishes with RESULT_OK. Any other type gets the signature title, but its button calls nothing.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PutRequest;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.ClearEditText;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.utils.EmojiFilter;

import org.json.JSONException;
import org.json.JSONObject;

// 编辑昵称，地址，签名
public class AlertInfoActivity extends BaseToolbarActivity {

    /**
     * Read from the intent with -1 as the default; it selects both the screen setup and which
     * submit method the button calls.
     */
    private int type;
    private UserInfo userInfo;
    private ClearEditText inputEt;

    /**
     * Trims the text. An empty result shows a toast and sends nothing; otherwise the body is
     * {"name": content}.
     */
    public void alertNameToServer() {
        String content = inputEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.getInstance().shortToast(getString(R.string.information_cannot_empty));
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("name", content);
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
                            // The cached profile changes only after the server accepts. onError
                            // only calls the base handler, so the screen stays open with the text.
                            userInfo.setName(content);
                            AppSharePre.setUserInfo(userInfo);
                            AlertInfoActivity.this.setResult(RESULT_OK);
                            AlertInfoActivity.this.finish();
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        }
    }


    /**
     * Works like alertNameToServer but sends the text under the "introduce" key.
     */
    public void alertInfoToServer() {
        String content = inputEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.getInstance().shortToast(getString(R.string.information_cannot_empty));
        } else {

            JSONObject json = new JSONObject();
            try {
                json.put("introduce", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((PutRequest) ((PutRequest) OkGo.put("https://appapi.chat.example/user_netty/updateInfo")
                    .headers("Authorization", userInfo.getToken()))
                    .upJson(json))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            // The introduction is stored only for type 6, the only type whose
                            // button reaches this method. setUserInfo still runs afterwards.
                            if (type == 6) {
                                userInfo.setIntroduce(content);
                            }
                            AppSharePre.setUserInfo(userInfo);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        }

    }

    /**
     * Works like alertNameToServer but sends the text under the "region" key, and stores it
     * locally for type 5.
     */
    public void alertAddressToServer() {
        String content = inputEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.getInstance().shortToast(getString(R.string.information_cannot_empty));
        } else {

            JSONObject json = new JSONObject();
            try {
                json.put("region", content);
                json.toString();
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
                            if (type == 5) {
                                userInfo.setRegion(content);
                            }
                            AppSharePre.setUserInfo(userInfo);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_info);
    }

    @Override
    protected void initView() {
        setRightButtonText(getString(R.string.Complete));
        // The button starts disabled; the watcher below enables it once the field holds at least
        // one character.
        setRightButtonClickEnable(false);
        userInfo = AppSharePre.getPersonalInfo();
        type = getIntent().getIntExtra("type", -1);

        inputEt = (ClearEditText) findViewById(R.id.alert_info_cet_input);
        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts here, including spaces. A field of "   " enables the
                // button, and the submit method then trims it to empty and shows the toast.
                if (s.length() > 0) {
                    setRightButtonClickEnable(true);
                } else {
                    setRightButtonClickEnable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        getTextRightView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 2) {
                    alertNameToServer();
                } else if (type == 5) {
                    alertAddressToServer();
                } else if (type == 6) {
                    alertInfoToServer();
                }
            }
        });

        // A missing extra becomes an empty string so that setText gets a non-null value.
        String result = getIntent().getStringExtra("result");
        if (result == null) {
            result = "";
        }

        // The watcher is already attached, so setText with a non-empty result enables the button
        // straight away. For type 2 the EmojiFilter(16) is installed before that prefill.
        if (type == 2) {
            //设置能输入的长度  过滤器
            InputFilter[] filters = {new EmojiFilter(16)};
            inputEt.setFilters(filters);
            setTitle(getString(R.string.modify_username));
            inputEt.setText(result);
        } else if (type == 5) {
            setTitle(getString(R.string.modify_address));
            inputEt.setText(result);
        } else {
            setTitle(getString(R.string.modify_signature));
        }
    }
}
