/*
 * Shows browsed trends in a grouped list. Each MyTrendsBrowseModel is a group with a time header,
 * and its TrendsModel entries are the children. insertGroupData appends incoming trends either
 * onto the last group or into a new group, comparing the DataUtils.time8 label of each trend's
 * create date. The count and layout overrides report headers with view_my_trends_time_header and
 * children with item_trends_pic_word, and no group has a footer. The add and refresh methods
 * either insert a group or only request re-binds through the grouped adapter's notify calls. Every
 * method reads and writes the one mGroups list that getData returns.
 */
package com.evnovik.im.adapter.trends;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.core.model.trend.MyTrendsBrowseModel;
import com.evnovik.im.core.model.trend.TrendsModel;
import com.rendara.bluebean.R;

import java.util.List;

public final  class MyTrendsBrowseApapter extends GroupedRecyclerViewAdapter {

    /**
     * The live backing list: getData returns it and insertGroupData and addGroupData add to it, so
     * it must be a mutable list.
     */
    private List<MyTrendsBrowseModel> mGroups;
    private Context mContext;
    /**
     * Stored by either setter and returned by getMOnItemClickLister.
     */
    private MyTrendsBrowseApapter.OnItemChildClickListener mOnItemClickLister;

    public MyTrendsBrowseApapter(List<MyTrendsBrowseModel> mGroups, Context mContext) {
        super(mContext);
        this.mGroups = mGroups;
        this.mContext = mContext;
    }

    public final List<MyTrendsBrowseModel> getData() {

        return mGroups;
    }

    public final MyTrendsBrowseModel getGroupItemDataByPos(int position) {
        return mGroups.get(position);
    }

    public final MyTrendsBrowseApapter.OnItemChildClickListener getMOnItemClickLister() {
        return mOnItemClickLister;
    }

    // Groups trends by day: consecutive trends with the same date share one group
    public final void insertGroupData(List<TrendsModel> list) {
        // Only the last group's label is compared, so a label that returns after a different one
        // opens a new group. Example: labels A, A, B, A give groups A(2), B(1), A(1).
        for (TrendsModel it : list) {
            MyTrendsBrowseModel browseModel;
            Long createDate = it.getCreateDate();
            if (createDate == null) {
                // A trend without a create date stops the loop here; trends already appended stay
                // in the list, and no notify call is made.
                throw new NullPointerException();
            }
            if (getData().size() == 0) {
                String timeLine = DataUtils.time8(createDate);
                browseModel = new MyTrendsBrowseModel(timeLine, new java.util.ArrayList<>());
                browseModel .getTrendsList().add(it);
                getData().add(browseModel);
            } else {
                if (DataUtils.time8(createDate).equals(getData().get(getData().size() - 1).getTime())) {
                    getData().get(getData().size() - 1).getTrendsList().add(it);
                } else {
                    String timeLine = DataUtils.time8(createDate);
                    browseModel = new MyTrendsBrowseModel(timeLine, new java.util.ArrayList<>());
                    browseModel.getTrendsList().add(it);
                    getData().add(browseModel);
                }
            }
        }

        // One notify call after the whole batch, not one per trend.
        this.notifyDataChanged();
    }


    @Override
    public int getFooterLayout(int viewType) {
        // No footer layout, which matches hasFooter returning false for every group.
        return 0;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return com.evnovik.im.R.layout.view_my_trends_time_header;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of that group's trend list.
        return mGroups.get(groupPosition).getTrendsList().size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }


    @Override
    public int getChildLayout(int viewType) {
        return com.evnovik.im.R.layout.item_trends_pic_word;
    }


    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        MyTrendsBrowseModel model = this.mGroups.get(groupPosition);
        holder.setText(R.id.tv_time, model.getTime());
    }


    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        TrendsModel data = this.mGroups.get(groupPosition).getTrendsList().get(childPosition);
        holder.setText(R.id.tv_name, data != null ? data.getUserName() : null);
        holder.setText(com.evnovik.im.R.id.tv_place, (CharSequence) (data != null ? data.getLocationInfo() : null));
        // A null child is not handled: this count line, the next one and the createDate check
        // below each end in a NullPointerException.
        holder.setText(com.evnovik.im.R.id.tv_reply, String.valueOf((data != null ? Integer.valueOf(data.getCommentNum()) : null).intValue()));
        holder.setText(com.evnovik.im.R.id.tv_favor, String.valueOf((data != null ? Integer.valueOf(data.getLikeNum()) : null).intValue()));
        Long createDate = data != null ? data.getCreateDate() : null;

        if (createDate == null) {
            throw new NullPointerException();
        }

        // The header and each child both set an R.id.tv_time view, one with the group's label and
        // one with the time-ago text.
        holder.setText(R.id.tv_time, (CharSequence) DataUtils.getTimeAgo(createDate));
    }

    public final void setMOnItemClickLister(MyTrendsBrowseApapter.OnItemChildClickListener mOnItemClickLister) {
        this.mOnItemClickLister = mOnItemClickLister;
    }


    @Override
    public int getGroupCount() {
        List<MyTrendsBrowseModel> groups = this.mGroups;
        // A null backing list counts as zero groups.
        return groups != null ? groups.size() : 0;
    }

    public final void addGroupData(int position, MyTrendsBrowseModel trendsReplyModel) {
        this.mGroups.add(position, trendsReplyModel);
        this.notifyGroupInserted(position);
        // Every group from the inserted one to the end is re-bound, because their positions
        // shifted. Example: inserting at 2 into 5 groups makes 6 groups and marks 4 groups
        // changed, starting at 2.
        this.notifyGroupRangeChanged(position, this.mGroups.size() - position);
        Log.e("addGroupData", "addGroupData");
    }


    public final void addChildData(int groupPosition, MyTrendsBrowseModel trendsReplySubModel) {
        Log.e("addChildData", "addChildData");
        // Changes no data; it only asks for the header of groupPosition to be re-bound.
        this.notifyHeaderChanged(groupPosition);
    }

    public final void setOnItemChildClickListener(MyTrendsBrowseApapter.OnItemChildClickListener mOnItemClickLister) {
        this.mOnItemClickLister = mOnItemClickLister;
    }

    public final void setNewData(List<MyTrendsBrowseModel> mGroups) {
        // The old list is cleared before the null check, so a null argument leaves the previous
        // list empty and then throws. Nothing is notified here, so the caller must trigger a
        // refresh.
        this.mGroups.clear();
        if (mGroups == null) {
            throw new NullPointerException();
        }
        // From here on, getData returns the caller's list itself, so later changes to it go
        // straight to this adapter.
        this.mGroups = mGroups;
    }

    public final void loadMoreChildData(int groupPosition, int childPosition, List<MyTrendsBrowseModel> list) {
        Log.e("addChildData", "addChildData");
        this.notifyHeaderChanged(groupPosition);
        // Re-binds one header and one child; the list argument is not read.
        this.notifyChildChanged(groupPosition, childPosition);
    }

    public final void refreshNewChildData(int groupPosition, int childPosition, List<MyTrendsBrowseModel> list) {
        Log.e("refreshNewChildData", "refreshNewChildData");
        this.notifyHeaderChanged(groupPosition);
        // Re-binds the header and then the whole group.
        this.notifyGroupChanged(groupPosition);
    }

    /**
     * Holds four callbacks: a child or a group item, each for a tap or a long press.
     */
    public interface OnItemChildClickListener {
        void onChildItemClick(View view, int groupPosition, int childPosition);

        void onGroupItemClick(View view, int groupPosition);

        void onChildLongClick(View view, int groupPosition, int childPosition);

        void onGroupLongClick(View view, int groupPosition);
    }


}
