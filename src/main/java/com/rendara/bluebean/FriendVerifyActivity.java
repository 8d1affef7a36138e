package com.rendara.bluebean;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import base.BaseToolbarActivity;

import com.rendara.aillo.common.utils.AppSharePre;
import com.rendara.aillo.common.utils.DialogHelper;
import com.rendara.aillo.common.utils.ToastUtils;
import com.rendara.aillo.core.listener.BaseRequestCallback;
import com.rendara.aillo.core.model.AddFriendBean;
import com.rendara.aillo.core.model.UserInfo;
import com.rendara.aillo.core.response.AddFriendResponse;

import helper.ChatInterface;

import java.util.Objects;

/**
 * 好友验证
 */
public class FriendVerifyActivity extends BaseToolbarActivity {

    private EditText verifyEt;
    /**
     * The key is private, so start() is the way callers hand the AddFriendBean to this screen.
     */
    private static final String FRIEND_KEY = "friend_key";
    private AddFriendBean model;

    public static void start(Context context, AddFriendBean model) {
        context.startActivity(new Intent(context, FriendVerifyActivity.class).putExtra(FRIEND_KEY, model));
    }


    @Override
    protected void initView() {

        setTitle(getString(R.string.verify_message));
        setRightButtonText(getString(R.string.send));

        model = (AddFriendBean) getIntent().getSerializableExtra(FRIEND_KEY);

        verifyEt = findViewById(R.id.verify_et);

        // Without stored user info, the field starts empty instead of pre-filled.
        UserInfo userInfo = AppSharePre.getPersonalInfo();

        if (userInfo != null) {

            String result = getString(R.string.i_am) + userInfo.getName();

            verifyEt.setText(result);
        }

        verifyEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String editable = s.toString();
                int len;
                len = editable.length();
                // Text longer than 24 characters is cut to its first 24 and set back; pasting 30
                // characters, for example, keeps 24. setText fires this watcher again, but at
                // exactly 24 the check fails, so it stops there.
                if (len > 24) {
                    editable = editable.substring(0, 24);
                    verifyEt.setText(editable);
                    verifyEt.requestFocus();
                    verifyEt.setSelection(verifyEt.getText().length()); //set the cursor at the end
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The right toolbar view is expected to exist because setRightButtonText ran above.
        // requireNonNull throws if it does not.
        Objects.requireNonNull(getTextRightView()).setOnClickListener(view -> {
            sendFriendRequest();
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_verify);
    }

    public void sendFriendRequest() {

        // The field is trimmed before sending, and an empty message is still sent.
        String nickName = verifyEt.getText().toString().trim();

        sendFriendRequest(nickName);

    }

    public void sendFriendRequest(String content) {

        // The idFlag and source come from the intent's bean. Inside onSuccess, the parameter named
        // model is the response, which shadows that field.
        ChatInterface.INSTANCE.addFriendRequest(content, model.getIdFlag(), model.getSource(), new BaseRequestCallback<AddFriendResponse>() {
            @Override
            public void onSuccess(AddFriendResponse model) {
                ToastUtils.getInstance().shortToast(getString(R.string.a_friend_request_has_been_sent));
                finish();
            }

            @Override
            public void onFailure(Integer errorCode, String errorMessage) {

                // A code above 20000 with a message gets a dialog whose button finishes the
                // activity. A null code or message, or a lower code, falls back to a toast and
                // keeps the screen open.
                if (errorCode != null && errorMessage != null && errorCode > 20000) {

                    DialogHelper.INSTANCE.showSimpleDialog(FriendVerifyActivity.this, errorMessage, (dialog1, which) -> {
                        finish();
                        dialog1.dismiss();
                    }, false).show();
                } else {
                    ToastUtils.getInstance().shortToast(errorMessage);
                }
            }

        });
    }

}
