/*
 * Lets the user rename a group. initView reads the signed-in user and the GroupInfo from the
 * "groupInfoList" extra, and prefills the field from the "result" extra. It keeps the toolbar's
 * right button disabled until the text is non-empty and differs from that value. Tapping the
 * button runs alertGroupName, which PUTs the new name to the server. On success it renames and
 * saves the group and its conversation, stores a system message about the change, posts two
 * EventBus events and returns the group with RESULT_OK. The three fields set in initView must be
 * filled before alertGroupName runs.
 */
package com.evnovik.im.activity;

import android.content.Intent;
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

import com.alibaba.fastjson.JSON;
import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.LogUtils;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.ClearEditText;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.database.GroupInfo;
import com.evnovik.im.core.database.dao.ConversationDao;
import com.evnovik.im.core.model.AlertGroupNameBean;
import com.evnovik.im.core.model.MessageEvent;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.helper.ChatHelper;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class AlertGroupNameActivity extends BaseToolbarActivity implements View.OnClickListener {

    private ClearEditText inputEt;
    private GroupInfo groupInfo;
    private UserInfo userInfo;

    /**
     * Trims the input first, so a name of only spaces is rejected with a toast and never reaches
     * the server. The right button is disabled while the request is in flight so repeated taps
     * cannot send duplicate updates; both callbacks enable it again.
     */
    public void alertGroupName() {
        String groupName = inputEt.getText().toString().trim();
        if (TextUtils.isEmpty(groupName)) {
            ToastUtils.getInstance().shortToast(getString(R.string.the_group_name_cannot_be_empty));
            return;
        }
        getTextRightView().setEnabled(false);
        AlertGroupNameBean bean = new AlertGroupNameBean();
        bean.setRoomId(groupInfo.getRoomId());
        bean.setGroupName(groupName);
        bean.setOperInfo(userInfo.getName());
        ((PutRequest) ((PutRequest) OkGo.put("https://appapi.chat.example/group_netty/updateGroupName")
                .headers("Authorization", userInfo.getToken()))
                .upJson(JSON.toJSONString(bean)))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.e("TAG_alertName", response.body());
                        getTextRightView().setEnabled(true);
                        // The in-memory group is renamed only after the server accepts the change,
                        // so a failed request leaves all local data untouched.
                        groupInfo.setName(groupName);

                        //添加消息
                        ChatMessage chatMessage = new ChatMessage();
                        // A fresh random id makes saveOrUpdate, keyed on messageid, insert a new
                        // row rather than overwrite an existing message.
                        chatMessage.setMessageId(UUID.randomUUID().toString());
                        chatMessage.setTimestamp(System.currentTimeMillis());
                        chatMessage.setRoomid(groupInfo.getRoomId());
                        chatMessage.setType("system");
                        chatMessage.setSender(userInfo.getId());
                        chatMessage.setOperType("update");
                        // The visible text of the system message is built by ChatHelper from the
                        // new name and the acting user.
                        String updateNameStr = ChatHelper.INSTANCE.getUpdateNameStr(groupName, userInfo.getName(), chatMessage.getSender(), userInfo);
                        chatMessage.setContent(updateNameStr);
                        chatMessage.saveOrUpdate("messageid=?", chatMessage.getMessageId());

                        Intent intent = new Intent();
                        // The extra carries the already renamed group object back to the caller as
                        // the activity result.
                        intent.putExtra("groupInfoList", groupInfo);
                        groupInfo.replaceSave();
                        // A room may have no stored conversation; in that case only the group row
                        // is saved and the conversation step is skipped.
                        Conversation conversation = ConversationDao.getConversation(groupInfo.getRoomId());
                        if (conversation != null) {
                            conversation.setName(groupName);
                            conversation.replaceSave();
                        }
                        // The first event lets the conversation list reload the new name; the
                        // second hands the new system message to the open group chat.
                        EventBus.getDefault().post(new MessageEvent("chatFragment", "updateConversation", null));
                        EventBus.getDefault().post(new MessageEvent("GroupChatActivity", "updateMessage", chatMessage));
                        AlertGroupNameActivity.this.setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        getTextRightView().setEnabled(true);
                        // Failure only re-enables the button and logs the error. The typed name
                        // stays in the field so the user can retry.
                        LogUtils.e("TAG", response.getException().getMessage());
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_group_name);
    }

    @Override
    protected void initView() {
        userInfo = AppSharePre.getPersonalInfo();
        groupInfo = (GroupInfo) getIntent().getSerializableExtra("groupInfoList");

        inputEt = (ClearEditText) findViewById(R.id.alert_info_cet_input);
        final String result = getIntent().getStringExtra("result");
        // The prefill happens before the watcher is attached, so it does not trigger
        // onTextChanged.
        inputEt.setText(result);
        //设置能输入的长度
        InputFilter[] filters = {new InputFilter.LengthFilter(16)};
        // Caps further input at 16 characters.
        inputEt.setFilters(filters);
        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // 判断修改后的和原始的是否相同，如果相同则变灰
                if (!TextUtils.isEmpty(s)) {
                    // With an original value of "Team", typing "Team" disables the button and
                    // "Team2" enables it. "Team " also enables it, even though alertGroupName
                    // trims it back to "Team".
                    setRightButtonClickEnable(!s.toString().equals(result));
                } else {
                    setRightButtonClickEnable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts disabled because the field still holds the unchanged original name.
        setRightButtonClickEnable(false);

        setTitle(getString(R.string.modify_group_name));
        setRightButtonText(getString(R.string.Complete));

        getTextRightView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertGroupName();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }
}
