/*
 * Edits the remark the signed-in user shows for a friend. initView reads the FriendInfo from the
 * "friendInfoList" extra, prefills its current display name and wires the right toolbar button to
 * alertRemarkToServer. That method PUTs the user id, friend id and trimmed remark. On success it
 * updates the friend's display name and nickname, saves the row, hands the friend to DataHelper,
 * posts two EventBus events and returns the friend with result code 2.
 */
package com.evnovik.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PutRequest;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.DataHelper;
import com.evnovik.im.common.utils.LogUtils;
import com.evnovik.im.common.widget.ClearEditText;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.model.MessageEvent;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.utils.EmojiFilter;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertRemarkActivity extends BaseToolbarActivity {
    private ClearEditText clearEditText;
    private FriendInfo friendInfo;
    private UserInfo userInfo;


    /**
     * There is no emptiness check: an empty remark is sent as is and clears the remark.
     */
    public void alertRemarkToServer() {
        final String remark = clearEditText.getText().toString().trim();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userInfo.getId());
            jsonObject.put("friendId", friendInfo.getFriend_id());
            jsonObject.put("friendRemark", remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //请求服务器
        ((PutRequest) ((PutRequest) OkGo.put("https://appapi.chat.example/friend_netty/updateFriend")
                .headers("Authorization", userInfo.getToken()))
                .upJson(jsonObject))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.e("TAG_remark", response.body());
                        // A remark of "Bob" sets both showname and nickname to "Bob". An empty
                        // remark makes showname fall back to the friend's own name and sets
                        // nickname to "".
                        if (!TextUtils.isEmpty(remark)) {
                            friendInfo.setShowname(remark);
                            friendInfo.setNickname(remark);
                        } else {
                            friendInfo.setShowname(friendInfo.getName());
                            friendInfo.setNickname("");
                        }
                        friendInfo.replaceSave();
                        //刷新好友列表
                        DataHelper.INSTANCE.setFriend(friendInfo);
                        //刷新会话列表
                        EventBus.getDefault().post(new MessageEvent("chatFragment", "updateConversation"));
                        EventBus.getDefault().post(new MessageEvent("mainActivity", "agreeWithYou"));

                        Intent intent = new Intent();
                        intent.putExtra("friendInfoList", friendInfo);
                        // The result code is 2 rather than RESULT_OK, so the caller has to test
                        // for 2.
                        setResult(2, intent);
                        finish();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_remark);
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.modify_note));
        friendInfo = (FriendInfo) getIntent().getSerializableExtra("friendInfoList");
        userInfo = AppSharePre.getPersonalInfo();

        clearEditText = findViewById(R.id.alert_info_cet_input);
        setRightButtonText(getString(R.string.Complete));
        Objects.requireNonNull(getTextRightView()).setOnClickListener(view -> {
            alertRemarkToServer();
        });
        // The button is enabled from the start because an empty or unchanged remark is still a
        // valid submission.
        setRightButtonClickEnable(true);
        clearEditText.setText(friendInfo.getShowname());
        // Limits the remark through EmojiFilter with a length of 16.
        clearEditText.setFilters(new InputFilter[]{new EmojiFilter(16)});
    }
}
