/*
 * Lists the image and video messages of one chat room from the local database in a three-column
 * grid, under sticky headers grouped by month. The grid is paged 20 rows at a time by pull-up
 * load-more. initView builds the decoration, grid and adapter, then loads the first page as a
 * refresh. Each later onLoadMore appends the next page while isRequestData allows it. index and
 * isRequestData are the shared paging state: index is the query offset. Tapping an item opens an
 * image viewer for images and a video player for anything else.
 */
package com.evnovik.im.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.evnovik.im.R;
import com.evnovik.im.activity.BigImageActivity;
import com.evnovik.im.activity.VideoViewActivity;
import com.evnovik.im.adapter.PicAndVideoAdapter;
import com.evnovik.im.base.BaseFragment;
import com.evnovik.im.common.listener.GroupListener;
import com.evnovik.im.common.listener.OnGroupClickListener;
import com.evnovik.im.common.utils.DateFormatHelper;
import com.evnovik.im.common.utils.DisplayUtils;
import com.evnovik.im.common.widget.BaseDecoration;
import com.evnovik.im.common.widget.StickyDecoration;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.GroupInfo;

import java.util.Calendar;
import java.util.List;

import org.litepal.crud.DataSupport;

public class PicAndVideoFragment extends BaseFragment implements OnLoadMoreListener {

    private SmartRefreshLayout srl_refresh;
    private RecyclerView rv_recyclerview;
    private PicAndVideoAdapter picAndVideoAdapter;
    /**
     * The value is 1 when built from a friend and 2 when built from a group.
     */
    private int type;
    private FriendInfo friendInfo;
    private GroupInfo groupInfo;
    int day;//今天是几号
    int month;//一年的第几个月
    int year;//这是哪一年
    /**
     * This counts the rows already loaded and is used as the offset of the next query.
     */
    private int index = 0;
    /**
     * Set to false once a page comes back with fewer than 20 rows.
     */
    private boolean isRequestData = true;

    public static PicAndVideoFragment getInstance(FriendInfo friendInfo) {
        PicAndVideoFragment fragment = new PicAndVideoFragment();
        fragment.friendInfo = friendInfo;
        // The room id is kept in the arguments so the query still works when the system
        // recreates the fragment.
        fragment.type = 1;
        Bundle args = new Bundle();
        args.putString("roomId", friendInfo.getRoomId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the friend variant, but marks the fragment as a group.
     */
    public static PicAndVideoFragment getInstance(GroupInfo groupInfo) {
        PicAndVideoFragment fragment = new PicAndVideoFragment();
        fragment.groupInfo = groupInfo;
        fragment.type = 2;
        Bundle args = new Bundle();
        args.putString("roomId", groupInfo.getRoomId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pic_video;
    }

    public void getCurrentDateInfo() {
        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DATE);
        // Calendar.MONTH counts from zero, so March gives 2 + 1 = 3.
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
    }

    public void getHistroyFromDatabase(boolean isRefresh) {
        // The query selects rows of this room whose type is image or video and that are not
        // deleted, newest first. It skips index rows and returns at most 20.
        List<ChatMessage> chatMessages = DataSupport.where("roomid=? and (type=? or type=?) and isDelete=?", getArguments().getString("roomId"), "image", "video", String.valueOf(0))
                .order("timestamp desc")
                .offset(index)
                .limit(20)
                .find(ChatMessage.class);
        // The load-more indicator is stopped whatever the query returned, including for the
        // initial load.
        srl_refresh.finishLoadMore();
        if (chatMessages.size() > 0) {
            // Example: the first page has 20 rows, so index becomes 20. The next page has 7, so
            // index becomes 27 and isRequestData turns false. An empty page changes neither value.
            if (chatMessages.size() < 20) {
                isRequestData = false;
                index = index + chatMessages.size();
            } else {
                isRequestData = true;
                index = index + 20;
            }
            // The first load replaces the adapter's data, while load-more pages are appended.
            if (isRefresh) {
                picAndVideoAdapter.replaceData(chatMessages);
            } else {
                picAndVideoAdapter.addData(chatMessages);
            }
        }
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        getCurrentDateInfo();
        srl_refresh = (SmartRefreshLayout) myFindViewsById(R.id.srl_refresh);
        rv_recyclerview = (RecyclerView) myFindViewsById(R.id.rv_recyclerview);
        BaseDecoration decoration = StickyDecoration.Builder.init(new GroupListener() {
            @Override
            public String getGroupName(int position) {
                //获取群组名
                if (picAndVideoAdapter.getData().size() > position && position > -1) {
                    return DateFormatHelper.INSTANCE.getMonthGroup(picAndVideoAdapter.getData().get(position).getTimestamp());
                }
                return null;

            }
        })
                .setGroupBackground(Color.parseColor("#f5f5f5"))//头部背景色
                .setGroupHeight(DisplayUtils.dp2px(getActivity(), 35))
                .setDivideColor(Color.parseColor("#f5f5f5"))
                .setDivideHeight(DisplayUtils.dp2px(getActivity(), 2))
                .setGroupTextColor(getResources().getColor(R.color.DarkGray))//头部字体颜色
                .setGroupTextSize(DisplayUtils.dp2px(getActivity(), 15))//头部size
                .setTextSideMargin(DisplayUtils.dp2px(getActivity(), 10))
                .setOnClickListener(new OnGroupClickListener() {
                    @Override
                    public void onClick(int position, int id) {

                    }
                }).build();
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        decoration.resetSpan(rv_recyclerview, layoutManager);
        rv_recyclerview.setLayoutManager(layoutManager);
        rv_recyclerview.setHasFixedSize(true);
        rv_recyclerview.addItemDecoration(decoration);
        picAndVideoAdapter = new PicAndVideoAdapter(rv_recyclerview, R.layout.item_favorite_album);
        rv_recyclerview.setAdapter(picAndVideoAdapter);
        picAndVideoAdapter.setOnItemClickListener((adapter, view, position) -> {
            ChatMessage data = picAndVideoAdapter.getItem(position);
            if (data.getType().equals("image")) {
                // The image path is preferred. TextUtils.isEmpty also treats null as empty, so the
                // local path is the fallback.
                String mediaPath = TextUtils.isEmpty(data.getImage_path()) ? data.getLocal_path() : data.getImage_path();
                BigImageActivity.Companion.launch(getActivity(), view.findViewById(R.id.media_thumbnail), mediaPath,1,false);
            } else {
                // The query returns only image and video, so every non-image item here is a video.
                VideoViewActivity.Companion.start(getActivity(), (data.getMessageId()),false);
            }
        });
        srl_refresh.setEnableLoadMore(true);
        // Only load-more paging is enabled. The first page is loaded directly, below.
        srl_refresh.setEnableRefresh(false);
        srl_refresh.setOnLoadMoreListener(this);
        getHistroyFromDatabase(true);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        if (isRequestData) {
            getHistroyFromDatabase(false);
        } else {
            // When there are no more rows, the indicator is simply stopped, so it does not keep
            // spinning.
            srl_refresh.finishLoadMore();
        }
    }


}
