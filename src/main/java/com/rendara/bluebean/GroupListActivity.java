/*
 * Shows the user's groups in a list backed by the local LitePal database, and refreshes that list
 * from the server each time the screen resumes. onResume calls getGroupList. On success it stores
 * the groups through saveGroupListToDatabase; on failure it only re-reads the table, so the rows
 * always come from getGroupListFromDatabase. That method refills the shared dataList in place and
 * notifies the adapter. A tap opens the group chat and may refresh that row; a long press asks to
 * leave the group and, when the server agrees, deletes the group's local data and removes the row.
 */
package com.rendara.bluebean;

import adapter.GroupListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseToolbarActivity;

import com.rendara.aillo.common.utils.AppSharePre;
import com.rendara.aillo.common.utils.DialogHelper;
import com.rendara.aillo.common.utils.DisplayUtils;
import com.rendara.aillo.core.database.ChatMessage;
import com.rendara.aillo.core.database.Conversation;
import com.rendara.aillo.core.database.GroupInfo;
import com.rendara.aillo.core.database.dao.GroupDao;
import com.rendara.aillo.core.listener.BaseRequestCallback;
import com.rendara.aillo.core.model.MessageEvent;
import com.rendara.aillo.core.model.UserInfo;

import helper.ChatInterface;
import helper.DataHelper;
import helper.GroupInterface;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

import rx_activity_result2.RxActivityResult;

import views.DividerItemDecoration;

public class GroupListActivity extends BaseToolbarActivity {

    private RecyclerView groupRv;
    GroupListAdapter groupAdapter;
    private TextView groupName;
    private LinearLayout createGroup;
    private UserInfo userInfo;
    /**
     * Created once and handed to the adapter in initView; later loads clear and refill this same
     * list rather than replacing it.
     */
    private List<GroupInfo> dataList = new ArrayList<>();

    @Override
    protected void initView() {
        setTitle(getString(R.string.group_list));
        userInfo = AppSharePre.getPersonalInfo();
        groupRv = findViewById(R.id.fragment_group_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        groupAdapter = new GroupListAdapter();
        groupRv.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        dividerItemDecoration.setDrawable(getDrawable(R.drawable.divider_vertical_ddd));
        // The divider's start margin is 65dp, converted to pixels for the current screen density.
        dividerItemDecoration.setMarginStart(DisplayUtils.dp2px(this, 65f));
        groupRv.addItemDecoration(dividerItemDecoration);
        groupRv.setAdapter(groupAdapter);
        groupName = findViewById(R.id.groupName);
        groupName.getPaint().setFakeBoldText(true);
        // The adapter gets the list before the first database read; the async load fills it later
        // and then calls notifyDataSetChanged.
        groupAdapter.setData(dataList);
        getGroupListFromDatabase();
        groupAdapter.setOnItemClickListener((v, position) -> {
            GroupInfo groupInfo = dataList.get(position);
            // Starts GroupChatActivity with the tapped group under the extra "groupInfoList" and
            // delivers the activity result to the subscriber below.
            RxActivityResult.on(this)
                    .startIntent(new Intent(this, GroupChatActivity.class).putExtra("groupInfoList", groupInfo))
                    .subscribe( result -> {
                        if (result.resultCode() == RESULT_OK && result.data() != null) {
                            // The row is replaced only when the chat returns RESULT_OK with data
                            // and the group still exists under its room id; a null lookup leaves
                            // the old row in place.
                            GroupInfo groupInfo1 = GroupDao.INSTANCE.getGroupInfo(groupInfo.getRoomId());
                            if (groupInfo1 != null) {
                                groupAdapter.getData().set(position, groupInfo1);
                                groupAdapter.notifyItemChanged(position);
                            }
                        }
                    });

        });
        groupAdapter.setOnItemLongClickListener((v, position) -> {
            // The leave request runs only from the dialog's confirm callback; dismissing the
            // dialog does nothing.
            DialogHelper.INSTANCE.showSimpleDialog(this, getString(R.string.are_you_want_to_leave_this_group), (dialog, which) -> {
                dialog.dismiss();
                showLoadingPromptView();
                // The group is captured before the network call, so the local deletes use the
                // group that was at the pressed position.
                GroupInfo groupInfo = groupAdapter.getData().get(position);
                ChatInterface.INSTANCE.quitGroup(groupAdapter.getData().get(position).getRoomId(), new BaseRequestCallback<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getRoomId())) {
                            // Deletes every message, group row and conversation whose roomid
                            // matches. This is skipped when the group is null or its room id is
                            // empty, so no deleteAll runs with a blank id.
                            DataSupport.deleteAll(ChatMessage.class, "roomid=?", groupInfo.getRoomId());
                            DataSupport.deleteAll(GroupInfo.class, "roomid=?", groupInfo.getRoomId());
                            DataSupport.deleteAll(Conversation.class, "roomid=?", groupInfo.getRoomId());
                        }
                        dismissPromptView();
                        // The two events carry a target name and an action string; other screens
                        // receive them and clear or refresh their own data.
                        EventBus.getDefault().post(new MessageEvent("GroupChatActivity", "clearGroupRecoder", null));
                        EventBus.getDefault().post(new MessageEvent("chatFragment", "updateConversation", null));
                        groupAdapter.removeData(position);
                    }

                    @Override
                    public void onFailure(Integer errorType, String errorMessage) {
                        // On failure only the loading view is hidden; the database and the list
                        // are left unchanged.
                        dismissPromptView();
                    }
                });
            }).show();
        });
        createGroup = findViewById(R.id.group_list_create_group);
        // A group created from ChooseLinkmanActivity shows up after returning, because onResume
        // reloads the list.
        createGroup.setOnClickListener(v -> {
            startActivity(new Intent(this,ChooseLinkmanActivity.class));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        // Runs after setContentView; the search icon comes from the base toolbar and may be null,
        // which initSearch checks.
        initSearch();
    }

    private void initSearch() {
        if (getSearchIcon() != null) {
            getSearchIcon().setOnClickListener(v -> {
                GroupListSearchActivity.Companion.start(this);
            });
        }
    }

    public void getGroupList() {
        GroupInterface.INSTANCE.getGroupList(new BaseRequestCallback<ArrayList<GroupInfo>>() {
            @Override
            public void onSuccess(ArrayList<GroupInfo> groupInfos) {
                saveGroupListToDatabase(groupInfos);
            }

            @Override
            public void onFailure(Integer errorType, String errorMessage) {
                // When the server call fails, the cached groups are still shown.
                getGroupListFromDatabase();

            }
        });
    }

    public void getGroupListFromDatabase() {
        DataSupport.findAllAsync(GroupInfo.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {
                dataList.clear();
                // The unchecked cast relies on findAllAsync(GroupInfo.class) returning GroupInfo
                // rows.
                dataList.addAll((List<GroupInfo>) t);
                groupAdapter.notifyDataSetChanged();
                // The same loaded list is also handed to DataHelper, which keeps a shared copy of
                // the groups.
                DataHelper.INSTANCE.setGroupInfoList((ArrayList<GroupInfo>) t);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including the first, triggers a server fetch, so returning from other
        // screens refreshes the list.
        getGroupList();
    }

    public void saveGroupListToDatabase(List<GroupInfo> groupInfoList) {
        for (GroupInfo groupInfo: groupInfoList){
            // Each group is saved one at a time with replaceSave. The screen is then reloaded from
            // the database instead of from groupInfoList, so it shows what was stored.
            groupInfo.replaceSave();
        }
        getGroupListFromDatabase();
    }
}
