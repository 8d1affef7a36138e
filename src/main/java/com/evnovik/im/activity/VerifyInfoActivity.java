/*
 * Lists incoming friend requests fetched from the server and lets the user open or delete them.
 * mDatas is the one list shared with the adapter and with RemoveFriendCallback. requestInterface
 * replaces its contents on success, a long press deletes an entry through the server, and a tap
 * opens UserInfoActivity. An agreeWithYou event refetches the list, and the options menu opens add
 * friend or the search toolbar.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.adapter.VerifyInfoAdapter;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.aop.SingleClick;
import com.evnovik.im.common.net.FriendInterface;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.ThreadUtil;
import com.evnovik.im.common.widget.SearchToolbar;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.dao.FriendInfoDao;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.AddFriendBean;
import com.evnovik.im.core.model.MessageEvent;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.core.response.VerifyInfoResponse;
import com.evnovik.im.helper.ChatInterface;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

//好友验证列表(对方发送消息)
public class VerifyInfoActivity extends BaseToolbarActivity {
    private ListView refreshSwipeMenuListView;
    /**
     * Package-visible so RemoveFriendCallback can redraw it after a delete.
     */
    VerifyInfoAdapter verifyInfoAdapter;

    /**
     * The adapter is given this same instance, so in-place changes show after a notify.
     */
    List<AddFriendBean> mDatas = new ArrayList<>();

    private UserInfo userInfo;


    private TextView tvTips;

    /**
     * page and pageSize are sent with every fetch, for example page 1 of 20 rows.
     */
    private int page = 1;
    private final int pageSize = 20;

    /*
     * 初始化Search
     */
    private void initSearch() {
        getSearchIcon().setVisibility(View.GONE);//取消搜索的图标
        // The listener is set only when the toolbar exists; typing makes the list visible again
        // through showRefresh.
        if (getSearchToolbar() != null) {
            getSearchToolbar().setListener(new SearchToolbar.SearchListener() {
                @Override
                public void onQueryTextSubmit(String query) {
                    searchUser(query);
                }

                @Override
                public void onSearchClosed() {
                }

                @Override
                public void onSearchTextChange(String newText) {
                    showRefresh();
                }
            });
        }
    }

    private void searchUser(String s) {
    }

    /*
    * 获取好友请求
    * */
    private void requestInterface() {
        FriendInterface.INSTANCE.getFriendRequest(page,
                pageSize,
                new BaseRequestCallback<VerifyInfoResponse.Data>() {
                    @Override
                    public void onSuccess(VerifyInfoResponse.Data data) {
                        // A null rows field leaves the current list as it is; otherwise the list
                        // is replaced, not appended.
                        final ArrayList<AddFriendBean> rows = data.getRows();
                        if (rows != null) {
                            mDatas.clear();
                            mDatas.addAll(rows);
                            verifyInfoAdapter.setData(mDatas);
                            // The same rows are saved to the local store on a worker thread, away
                            // from the UI thread.
                            ThreadUtil.executeSubThread(() -> FriendInfoDao.INSTANCE.updateVerifyInfo(rows));
                        }
                    }
                });
    }

    private void showRefresh() {
        // Acts only when the list is hidden, then swaps the tips text out for it.
        if (refreshSwipeMenuListView.getVisibility() == View.GONE) {
            refreshSwipeMenuListView.setVisibility(View.VISIBLE);
            tvTips.setVisibility(View.GONE);
        }
    }

    @SingleClick
    private void startItemActivity(int itemId) {
        // Add opens AddNewFriendActivity, search shows the search toolbar, and other ids do
        // nothing.
        if (itemId != R.id.menu_item_add) {
            if (itemId == R.id.menu_item_search) {
                searchToolBackDisplay();
            }
        } else {
            AddNewFriendActivity.Companion.start(this);
        }
    }

    public void getVerifyList() {
        // Binds the current, possibly empty, list before the fetch fills it.
        verifyInfoAdapter.setData(mDatas);
        requestInterface();
    }

    @Override
    protected void initView() {
        EventBus.getDefault().register(this);
        setTitle(getString(R.string.new_friend));
        userInfo = AppSharePre.getPersonalInfo();
        tvTips = (TextView) findViewById(com.rendara.bluebean.R.id.tvTips);
        refreshSwipeMenuListView = findViewById(R.id.refreshSwipeMenuListView);
        verifyInfoAdapter = new VerifyInfoAdapter(this);
        refreshSwipeMenuListView.setAdapter(verifyInfoAdapter);
        //item 的点击
        refreshSwipeMenuListView.setOnItemClickListener((parent, view, position, id) -> {
            AddFriendBean bean = mDatas.get(position);
            // A stored friend's room id is copied into the bean, so UserInfoActivity shows the
            // send message button; the bean in mDatas keeps the change.
            FriendInfo friendInfo = DataSupport.where("friend_id=?", bean.getIdFlag()).findFirst(FriendInfo.class);
            if (friendInfo != null) {
                bean.setRoomId(friendInfo.getRoomId());
            }
            UserInfoActivity.Companion.start(VerifyInfoActivity.this, bean);
        });
        //item 的长按事件
        refreshSwipeMenuListView.setOnItemLongClickListener((parent, view, position, id) -> {
            final AddFriendBean bean = mDatas.get(position);

            DialogHelper instance = DialogHelper.INSTANCE;

            instance.showSimpleDialog(this, getString(R.string.are_you_sure_delete_this_message), (dialog1, which) -> {
                dialog1.dismiss();
                // The row leaves the list only when RemoveFriendCallback receives success.
                ChatInterface.INSTANCE.friendRequest(bean.getRequestId(), new RemoveFriendCallback(this, bean));
            }).show();
            // Returning true consumes the long press, so the item click does not also fire.
            return true;
        });
        getVerifyList();
        initSearch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_add, menu);

        // The listener is set each time the menu is created and returns false for every item.
        getTbNavigation().setOnMenuItemClickListener(item -> {
            startItemActivity(item.getItemId());
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMessageEvent(MessageEvent messageEvent) {
        String target = messageEvent.getTarget();
        String behavior = messageEvent.getBehavior();
        // Any other target or behavior is ignored; a match refetches the whole list.
        if (target.equals("VerifyInfoActivity") && behavior.equals("agreeWithYou")) {
            //刷新
            requestInterface();
        }
    }
}
