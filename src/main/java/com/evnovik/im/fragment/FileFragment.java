/*
 * Each page is read synchronously from LitePal and appended to FileViewAdapter. initView builds
 * the list and loads the first page. Each pull at the bottom calls onLoadMore, which reads the
 * next page only while the previous one was full. The room id and kind travel in the fragment's
 * arguments, which loadPage reads on every call, while index and isRequestData keep the paging
 * position between calls.
 */
package com.evnovik.im.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.R;
import com.evnovik.im.adapter.FileViewAdapter;
import com.evnovik.im.base.BaseFragment;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * The files sent in one chat room (ChatFileActivity's second page), newest first, 20 rows a page from
 * the local database; a tap opens the file (FileOpenActivity).
 */
public class FileFragment extends BaseFragment implements OnLoadMoreListener {
    private SmartRefreshLayout srl_refresh;
    private FileViewAdapter fileViewAdapter;
    /**
     * 1 for a friend's room, 2 for a group's; initView hands it to FileViewAdapter.
     */
    private int type;
    private FriendInfo friendInfo;
    private GroupInfo groupInfo;
    /**
     * Offset of the next page, which is the number of rows already loaded.
     */
    private int index = 0;
    /**
     * False once a page came back with fewer than 20 rows, so later pulls stop querying.
     */
    private boolean isRequestData = true;

    public static FileFragment getInstance(FriendInfo friendInfo) {
        FileFragment fragment = new FileFragment();
        fragment.friendInfo = friendInfo;
        fragment.type = 1;
        Bundle args = new Bundle();
        args.putString("roomId", friendInfo.getRoomId());
        args.putInt("type", fragment.type);
        args.putSerializable("friendInfo", friendInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public static FileFragment getInstance(GroupInfo groupInfo) {
        FileFragment fragment = new FileFragment();
        fragment.groupInfo = groupInfo;
        fragment.type = 2;
        Bundle args = new Bundle();
        args.putString("roomId", groupInfo.getRoomId());
        args.putInt("type", fragment.type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pic_video;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        srl_refresh = rootView.findViewById(R.id.srl_refresh);
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Type and friend come from the arguments too, so a recreated fragment keeps them.
        type = getArguments().getInt("type");
        // A group instance stores no friend in its arguments, so here friendInfo becomes null and
        // the adapter gets null.
        friendInfo = (FriendInfo) getArguments().getSerializable("friendInfo");
        fileViewAdapter = new FileViewAdapter(getActivity(), type);
        fileViewAdapter.setFriendInfo(friendInfo);
        recyclerView.setAdapter(fileViewAdapter);
        // Only the bottom pull is enabled and there is no pull-to-refresh, so the list only grows.
        srl_refresh.setEnableRefresh(false);
        srl_refresh.setEnableLoadMore(true);
        srl_refresh.setOnLoadMoreListener(this);
        loadPage();
    }

    private void loadPage() {
        // Read from the arguments, so the query still works when the system recreates the fragment.
        String roomId = getArguments().getString("roomId");
        // Reads only rows of this room whose type is "file" and isDelete is "0", newest first,
        // skipping the index rows already shown.
        List<ChatMessage> chatMessages = DataSupport.where("roomid=? and type=? and isDelete=?", roomId, "file", "0")
                .order("timestamp desc")
                .offset(index)
                .limit(20)
                .find(ChatMessage.class);
        srl_refresh.finishLoadMore();
        index += chatMessages.size();
        // For 45 files the pages hold 20, 20 and 5 rows; after the third, index is 45 and this
        // turns false. With exactly 40 files the third pull still queries, gets 0 rows and then
        // turns false.
        isRequestData = chatMessages.size() == 20;
        fileViewAdapter.addData(chatMessages);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        if (isRequestData) {
            loadPage();
        } else {
            // There is nothing more to read, but the spinner still has to be stopped or it keeps
            // showing.
            srl_refresh.finishLoadMore();
        }
    }
}
