/*
 * Lists the user's group chats. Cached rows are shown from the local database first, and each
 * onResume refreshes them from the server. On a successful fetch, saveGroupListToDatabase rewrites
 * the stored rows and then reloads from the database, so the list is always filled from storage.
 * On a failed fetch, it reloads the cache only. A tap opens the group chat and refreshes that one
 * row when the chat returns RESULT_OK with data. A long press offers to leave the group.
 */
package com.evnovik.im.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.R;
import com.evnovik.im.adapter.GroupListAdapter;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.DisplayUtils;
import com.evnovik.im.common.utils.GroupInterface;
import com.evnovik.im.core.database.GroupInfo;
import com.evnovik.im.core.database.dao.GroupDao;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.helper.ChatInterface;
import com.evnovik.im.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

import rx_activity_result2.RxActivityResult;

public class GroupListActivity extends BaseToolbarActivity{

    private RecyclerView groupRv;

    private TextView groupName;

    GroupListAdapter groupAdapter;

    /**
     * Backing list for the adapter; its contents are cleared and refilled in place, never
     * reassigned.
     */
    private List<GroupInfo> dataList = new ArrayList<>();

    private LinearLayout createGroup;

    private void initSearch() {
        // The search icon may be absent; in that case no search entry is wired.
        if (getSearchIcon() != null) {
            getSearchIcon().setOnClickListener(view -> {
                GroupListSearchActivity.Companion.start(this);
            });
        }
    }



    //从服务器获取群聊列表
    public void getGroupList() {
        // A failed fetch falls back to the cached rows, so the list still appears when offline.
        GroupInterface.INSTANCE.getGroupList(new BaseRequestCallback<ArrayList<GroupInfo>>() {
            @Override
            public void onSuccess(ArrayList<GroupInfo> response) {
                saveGroupListToDatabase(response);
            }

            @Override
            public void onFailure(Integer code, String message) {
                getGroupListFromDatabase();
            }
        });
    }

    //从数据库获取群聊列表
    public void getGroupListFromDatabase() {
        // Asynchronous load. The callback replaces the whole list and then redraws every item.
        GroupDao.INSTANCE.getGroupsAllAsync().listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> list) {
                dataList.clear();
                dataList.addAll((List<GroupInfo>) list);
                groupAdapter.notifyDataSetChanged();
            }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    protected void initView() {
        setTitle(getString(R.string.group_list));
        groupRv = findViewById(R.id.fragment_group_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        groupAdapter = new GroupListAdapter();
        groupRv.setLayoutManager(linearLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(this, 1);
        divider.setDrawable(getDrawable(R.drawable.divider_vertical_ddd));
        // Indents the divider by 65 dp, converted to pixels for this screen's density.
        divider.setMarginStart(DisplayUtils.dp2px(this, 65));
        groupRv.addItemDecoration(divider);
        groupRv.setAdapter(groupAdapter);
        groupName = findViewById(R.id.groupName);
        groupName.getPaint().setFakeBoldText(true);
        groupAdapter.setData(dataList);
        // Shows cached groups right away; the server refresh happens in onResume.
        getGroupListFromDatabase();
        groupAdapter.setOnItemClickListener((view, position) -> {
            GroupInfo data = dataList.get(position);
            // Waits for GroupChatActivity's result instead of reloading the whole list.
            RxActivityResult.on(this).startIntent(new Intent(GroupListActivity.this, GroupChatActivity.class).putExtra("groupInfoList", data)).
                    subscribe(result -> {
                        if (result.resultCode() == RESULT_OK) {
                            // Only a RESULT_OK with data triggers a fresh read by room id; a group
                            // no longer in storage leaves the old row as it is.
                            if (result.data() != null){
                                GroupInfo newGroupInfo = GroupDao.INSTANCE.getGroupInfo(data.getRoomId());
                                if (newGroupInfo != null){
                                    groupAdapter.getData().set(position, newGroupInfo);
                                    groupAdapter.notifyItemChanged(position);
                                }
                            }
                        }
                    });
        });
        groupAdapter.setOnItemLongClickListener((view, position) -> {
            GroupInfo groupInfoListInfo = groupAdapter.getData().get(position);
            // When the group is flagged thousandsFlag and the current user is its owner, a long
            // press does nothing, and no leave dialog appears.
            if (groupInfoListInfo.isThousandsFlag() && groupInfoListInfo.getOwner().equals(AppSharePre.getId())) {
                return;
            }else {
                DialogHelper.INSTANCE.showSimpleDialog(this, getString(R.string.are_you_want_to_leave_this_group), (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    showLoadingPromptView();
                    GroupInfo groupInfo = groupAdapter.getData().get(position);
                    // The row's GroupInfo and position are handed to GroupDeleteCallback along
                    // with the room id of the group being left.
                    ChatInterface.INSTANCE.quitGroup(groupAdapter.getData().get(position).getRoomId(), new GroupDeleteCallback(this, groupInfo, position));
                }).show();
            }
        });
        createGroup = (LinearLayout)findViewById(R.id.group_list_create_group);
        createGroup.setOnClickListener(clickListener->{
            // Opens contact selection to start building a new group.
            startActivity(new Intent(this,ChooseLinkmanActivity.class));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        // Runs after setContentView, so the toolbar search icon can be looked up.
        initSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes from the server on every return to this screen, not only on first display.
        getGroupList();
    }

    public void saveGroupListToDatabase(List<GroupInfo> list){
        // Listed rows (status 0) missing from the server list are removed; an empty list clears
        // them and still reloads from the database.
        DataSupport.deleteAll(GroupInfo.class, "status=?", "0");
        for(GroupInfo info : list){
            info.replaceSave();
        }
        getGroupListFromDatabase();
    }
}
