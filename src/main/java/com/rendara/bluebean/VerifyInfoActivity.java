/*
 * Shows a list of friend requests and lets the user open, delete or refresh them. initView
 * registers for events, wires the list to an adapter that shares the mDatas list, and starts the
 * first fetch. requestInterface replaces the shared list with the server rows and stores them
 * locally on a background thread. Tapping a row opens that user's profile, a long press asks for
 * confirmation before sending a request and dropping the row, and an "agreeWithYou" event fetches
 * the list again.
 */
package com.rendara.bluebean;

import adapter.VerifyInfoAdapter;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import base.BaseToolbarActivity;

import com.rendara.aillo.common.aop.SingleClick;
import com.rendara.aillo.common.net.FriendInterface;
import com.rendara.aillo.common.utils.AppSharePre;
import com.rendara.aillo.common.utils.DialogHelper;
import com.rendara.aillo.common.utils.ThreadUtil;
import com.rendara.aillo.common.widget.SearchToolbar;
import com.rendara.aillo.core.database.FriendInfo;
import com.rendara.aillo.core.database.dao.FriendInfoDao;
import com.rendara.aillo.core.listener.BaseRequestCallback;
import com.rendara.aillo.core.model.AddFriendBean;
import com.rendara.aillo.core.model.MessageEvent;
import com.rendara.aillo.core.model.UserInfo;
import com.rendara.aillo.core.response.VerifyInfoResponse;

import helper.ChatInterface;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

public class VerifyInfoActivity extends BaseToolbarActivity {

    private TextView tvTips;
    private ListView refreshSwipeMenuListView;
    /**
     * Every fetch sends page and pageSize, so each request asks for page 1 with up to 20 rows.
     */
    private int page = 1;
    private final int pageSize = 20;
    private UserInfo userInfo;
    VerifyInfoAdapter verifyInfoAdapter;
    /**
     * The adapter is handed this same list, and the click handlers index into it by position, so
     * it is changed in place (clear, addAll, remove) rather than replaced, keeping positions in
     * step with the rows shown.
     */
    List<AddFriendBean> mDatas = new ArrayList<>();

    @Override
    protected void initView() {
        // Needed for onMessageEvent to receive events; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        setTitle(getString(R.string.new_friend));
        userInfo = AppSharePre.getPersonalInfo();
        tvTips = findViewById(R.id.verify_info_tips);
        refreshSwipeMenuListView = findViewById(R.id.refreshSwipeMenuListView);
        verifyInfoAdapter = new VerifyInfoAdapter(this);
        refreshSwipeMenuListView.setAdapter(verifyInfoAdapter);
        refreshSwipeMenuListView.setOnItemClickListener((parent, view, position, id) -> {
            AddFriendBean addFriendBean = mDatas.get(position);
            // The request itself carries no room id, so it is read from the locally stored friend,
            // when one exists, before the profile is opened.
            FriendInfo friendInfo = DataSupport.where("friend_id=?", addFriendBean.getIdFlag()).findFirst(FriendInfo.class);
            if (friendInfo != null) {
                addFriendBean.setRoomId(friendInfo.getRoomId());
            }
            UserInfoActivity.Companion.start(this, addFriendBean);
        });
        refreshSwipeMenuListView.setOnItemLongClickListener((parent, view, position, id) -> {
            AddFriendBean addFriendBean = mDatas.get(position);
            // Nothing is sent until the user confirms in the dialog.
            DialogHelper.INSTANCE.showSimpleDialog(this, getString(R.string.are_you_sure_delete_this_message), (dialog, which) -> {
                dialog.dismiss();
                ChatInterface.INSTANCE.friendRequest(addFriendBean.getRequestId(), new BaseRequestCallback<Object>() {
                    @Override
                    public void onSuccess(Object consultUser) {
                        // The row is dropped from the shared list only after the request succeeds,
                        // so a failed call leaves the list as it was.
                        mDatas.remove(addFriendBean);
                        verifyInfoAdapter.notifyDataSetChanged();
                    }
                });
            }).show();
            // Returning true consumes the long press, so the item click listener does not also
            // open the profile.
            return true;
        });
        getVerifyList();
        initSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        // Returning false leaves the menu click unconsumed after the activity has been started or
        // the search bar shown.
        getTbNavigation().setOnMenuItemClickListener(item -> {
            startItemActivity(item.getItemId());
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

    @SingleClick
    private void startItemActivity(int id) {
        switch (id) {
            case R.id.menu_item_search:
                searchToolBackDisplay();
                break;
            case R.id.menu_item_add:
                AddNewFriendActivity.Companion.start(this);
                break;
        }
    }


    private void initSearch() {
        // The toolbar's own search icon is hidden; search is reached through the menu item
        // instead.
        getSearchIcon().setVisibility(View.GONE);
        if (getSearchToolbar() != null) {
            getSearchToolbar().setListener(new SearchToolbar.SearchListener() {
                @Override
                public void onSearchTextChange(String newText) {
                    showRefresh();

                }

                @Override
                public void onSearchClosed() {

                }

                @Override
                public void onQueryTextSubmit(String query) {
                    searchUser(query);
                }


            });
        }
    }

    private void searchUser(String key) {

    }

    /**
     * Brings the list back and hides the tips text, but only when the list is currently hidden;
     * otherwise it does nothing.
     */
    private void showRefresh() {
        if (refreshSwipeMenuListView.getVisibility() == View.GONE) {
            refreshSwipeMenuListView.setVisibility(View.VISIBLE);
            tvTips.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_info);
    }

    /**
     * 获取验证列表
     */
    public void getVerifyList() {
        // The adapter is pointed at mDatas before the fetch, so it shows the current contents
        // (empty on first load) until the response arrives.
        verifyInfoAdapter.setData(mDatas);
        requestInterface();
    }

    private void requestInterface() {
        FriendInterface.INSTANCE.getFriendRequest(page, pageSize, new BaseRequestCallback<VerifyInfoResponse.Data>() {
            @Override
            public void onSuccess(VerifyInfoResponse.Data data) {
                ArrayList<AddFriendBean> addFriendBeans = data.getRows();
                // A response without rows leaves the current list and adapter untouched.
                if (addFriendBeans == null) {
                    return;
                }
                // Clearing and refilling the same list object keeps the adapter and the click
                // handlers on one shared list.
                mDatas.clear();
                mDatas.addAll(addFriendBeans);
                verifyInfoAdapter.setData(mDatas);
                // Local storage of the rows runs off the main thread, after the adapter already
                // shows them.
                ThreadUtil.executeSubThread(() -> FriendInfoDao.INSTANCE.updateVerifyInfo(addFriendBeans));

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String target = messageEvent.getTarget();
        String behavior = messageEvent.getBehavior();
        // Only this target and behavior pair triggers a fresh fetch; every other event is ignored.
        if (target.equals("VerifyInfoActivity")&&behavior.equals("agreeWithYou")){
            requestInterface();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
