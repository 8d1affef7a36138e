/*
 * Shows a verification-message form for a friend request and sends it for the AddFriendBean passed
 * through start(). If the response carries both a room id and a friend id, a FriendInfo row is
 * built from the bean and the response and saved. The code then posts an EventBus message and
 * opens ChatActivity with that friend. Otherwise it shows a "request sent" toast and closes.
 * Failures with a code above 20000 show a dialog whose button closes the screen; other failures
 * show a toast.
 */
package com.evnovik.im.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.evnovik.im.R;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.OneKeyClearEditText;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.AddFriendBean;
import com.evnovik.im.core.model.MessageEvent;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.core.response.AddFriendResponse;
import com.evnovik.im.helper.ChatInterface;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class FriendVerifyActivity extends BaseToolbarActivity {

    /**
     * Intent extra key that carries the serialized AddFriendBean from start() into initView.
     */
    private static final String FRIEND_KEY = "friend_key";

    private AddFriendBean model;

    private EditText verifyEt;

    /**
     * Entry point; the bean must be Serializable, because initView reads it back with
     * getSerializableExtra.
     */
    public static void start(Context context, AddFriendBean model) {
        Intent intent = new Intent(context, FriendVerifyActivity.class);
        intent.putExtra(FRIEND_KEY, model);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.verify_message));
        setRightButtonText(getString(R.string.send));
        // Read before any send, because sendFriendRequest uses the bean's id flag, source, name
        // and avatar.
        model = (AddFriendBean) getIntent().getSerializableExtra(FRIEND_KEY);
        verifyEt = (EditText) findViewById(R.id.friend_verify_et_input);
        // Prefills the message with the "i am" string followed by the stored user's name, when
        // personal info exists.
        UserInfo userInfo = AppSharePre.getPersonalInfo();
        if (userInfo != null) {
            String text = getString(R.string.i_am) + userInfo.getName();
            verifyEt.setText(text);
        }
        // The toolbar's right text button, labelled "send", triggers the request. requireNonNull
        // fails fast if the base class provides no such view.
        Objects.requireNonNull(getTextRightView()).setOnClickListener((View v) -> sendFriendRequest());
        // Caps the message at 24 characters; the view looked up again here is the same view as
        // verifyEt.
        InputFilter[] filters = {new InputFilter.LengthFilter(24)};
        ((OneKeyClearEditText) findViewById(R.id.friend_verify_et_input)).setFilters(filters);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_verify);
    }

    /**
     * Sends the trimmed text of the input field.
     */
    public void sendFriendRequest() {
        String message = verifyEt.getText().toString().trim();
        sendFriendRequest(message);
    }

    public void sendFriendRequest(String message) {
        ChatInterface.INSTANCE.addFriendRequest(message, model.getIdFlag(), model.getSource(), new BaseRequestCallback<AddFriendResponse>() {
            @Override
            public void onSuccess(AddFriendResponse response) {
                // Both ids present means the server returned a ready chat room. Without them the
                // request is treated as pending, and the screen only shows a toast and closes.
                if (response != null && response.getRoomId() != null && response.getFriendId() != null) {
                    FriendInfo friendInfo = new FriendInfo();
                    friendInfo.setShowname(model.getName());
                    friendInfo.setName(model.getName());
                    friendInfo.setAvatar(model.getAvatar());
                    friendInfo.setRoomId(response.getRoomId());
                    friendInfo.setFriend_id(response.getFriendId());
                    // A true flag is stored as is; a false one resets the column to its default
                    // with setToDefault.
                    if (response.getOpenEndToEndEncrypt()) {
                        friendInfo.setOpenEndToEndEncrypt(response.getOpenEndToEndEncrypt());
                    } else {
                        friendInfo.setToDefault("openEndToEndEncrypt");
                    }
                    friendInfo.setCryptoRoomId(response.getEnctryptRoomId());
                    // The delete flag is stored as the string "false".
                    friendInfo.setDelFlag("false");
                    friendInfo.replaceSave();
                    // Notifies listeners registered for "mainActivity" before the chat screen
                    // opens.
                    EventBus.getDefault().post(new MessageEvent("mainActivity", "agreeWithYou"));
                    Intent intent = new Intent(FriendVerifyActivity.this, ChatActivity.class);
                    intent.putExtra("friendInfoList", friendInfo);
                    startActivity(intent);
                    // Runs after startActivity, so the new ChatActivity is already launched.
                    MyApplication.closeActivityExceptMain();
                } else {
                    ToastUtils.getInstance().shortToast(getString(R.string.a_friend_request_has_been_sent));
                    finish();
                }
            }

            @Override
            public void onFailure(Integer code, String message) {
                if (code != null && message != null) {
                    // Codes above 20000 need a dialog acknowledgement that closes this screen.
                    // Lower codes only show a toast and leave the screen open.
                    if (code > 20000) {
                        DialogHelper.INSTANCE.showSimpleDialog(FriendVerifyActivity.this, message, (DialogInterface dialog, int which) -> {
                            finish();
                            dialog.dismiss();
                        }, false).show();
                    } else {
                        ToastUtils.getInstance().shortToast(message);
                    }
                } else {
                    // Reached when either the code or the message is null; the message is shown as
                    // is.
                    ToastUtils.getInstance().shortToast(message);
                }
            }
        });
    }
}
