/*
 * Shows the user's blacklisted friends in a vertical list and lets them lift a block. On start,
 * getBlacklist fetches the list, sorts it through DataHelper and gives it to the adapter. A long
 * press asks for confirmation, then updateBlacklist sends the change to the server, saves the
 * returned flag locally, drops the row and posts EventBus messages for other screens. A tap opens
 * ContactInfoActivity for a friend stored locally and removes the row if the returned record is no
 * longer blacklisted. tvTips is re-evaluated after every list change and is visible only while the
 * list is empty.
 */
package com.evnovik.im.activity;

import com.evnovik.im.R;
import com.evnovik.im.adapter.BlackListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.base.BaseToolbarActivity;

import com.evnovik.im.common.net.FriendInterface;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.dao.ConversationDao;
import com.evnovik.im.core.database.dao.FriendInfoDao;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.MessageEvent;

import com.evnovik.im.helper.ChatInterface;
import com.evnovik.im.common.utils.DataHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx_activity_result2.RxActivityResult;

/**
 * 黑名单解封
 */
public class BlackListActivity extends BaseToolbarActivity {

    private RecyclerView recyclerView;
    private BlackListAdapter adapter;
    private TextView tvTips;

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.blacklist_list);
        tvTips = findViewById(R.id.tv_tips);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
        linearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager1);
        adapter = new BlackListAdapter();
        recyclerView.setAdapter(adapter);

        // A long press only asks for confirmation. The unblock request runs from the dialog's
        // positive action, and the dialog is dismissed before the request starts.
        adapter.setOnItemLongClickListener((view, position) -> {

            DialogHelper.INSTANCE.showSimpleDialog(BlackListActivity.this, getString(R.string.whether_to_remove_the_blacklist), (dialog1, which) -> {
                dialog1.dismiss();
                updateBlacklist(position);
            }).show();
        });

        adapter.setOnItemClickListener((view, position) -> {

            // The contact page opens only when a local FriendInfo row exists for this friend_id.
            // Taps on entries that are not stored locally do nothing.
            FriendInfo localFriend = FriendInfoDao.INSTANCE.getFriendInfo(adapter.getData().get(position).getFriend_id());

            if (localFriend != null) {
                Intent intent = new Intent(BlackListActivity.this, ContactInfoActivity.class);
                intent.putExtra("friendInfoList", adapter.getData().get(position));

                RxActivityResult.on(this)
                        .startIntent(intent)
                        .subscribe(result -> {
                            // Result code 1 is treated as a returned, possibly updated, friend
                            // record. Any other code leaves the list unchanged.
                            if (result.resultCode() == 1) {
                                FriendInfo model = (FriendInfo) result.data().getSerializableExtra("friendInfoList");

                                // The flag is compared as the string "false". Only then is the row
                                // at the tapped position removed and the empty-list tip refreshed.
                                if (model.getBlacklistFlag().equals("false")) {
                                    adapter.getData().remove(position);
                                    adapter.notifyItemRemoved(position);
                                    tvTips.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                }
                            }
                        });

            }
        });

        // The adapter stays empty until this request succeeds.
        getBlacklist();
    }

    public void updateBlacklist(int position) {

        // The entry is read before the request, so the callback updates and removes this same
        // object by identity rather than by position.
        FriendInfo model = adapter.getData().get(position);

        showLoadingPromptView();

        FriendInterface.INSTANCE.updateBlackList(model.getFriend_id(), new BaseRequestCallback<FriendInfo>() {
            @Override
            public void onSuccess(FriendInfo model2) {
                dismissPromptView();
                // The server's flag is copied onto the local object and persisted with
                // replaceSave, so the local database matches the server before the row disappears.
                model.setBlacklistFlag(model2.getBlacklistFlag());
                model.replaceSave();

                adapter.removeItem(model);

                tvTips.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

                // Conversation records for this friend are updated with the new flag. Then two
                // MessageEvents are posted, addressed by their first strings.
                ConversationDao.INSTANCE.updateConversationBlack(model);
                EventBus.getDefault().post(new MessageEvent("chatFragment", "updateConversation"));
                EventBus.getDefault().post(new MessageEvent("mainActivity", "agreeWithYou"));
            }

            @Override
            public void onFailure(Integer errorCode, String errorMessage) {
                // The loading prompt is dismissed on failure as well as on success, and the
                // server's message is shown as a toast.
                dismissPromptView();
                ToastUtils.getInstance().shortToast(errorMessage);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView looks up views from activity_black_list, so this layout must be set before
        // those lookups run.
        setContentView(R.layout.activity_black_list);
        setTitle(getString(R.string.blacklist));
    }

    public void getBlacklist() {

        ChatInterface.INSTANCE.getBlackList(new BaseRequestCallback<List<FriendInfo>>() {
            // Only onSuccess is overridden here, so a failed fetch leaves the list and the tip as
            // they were.
            @Override
            public void onSuccess(List<FriendInfo> model) {

                ArrayList<FriendInfo> friendInfos = DataHelper.INSTANCE.sortByFriends(model);
                adapter.setData(friendInfos);

                tvTips.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });

    }
}
