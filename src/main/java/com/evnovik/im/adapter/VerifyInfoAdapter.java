/*
 * setData replaces the list and redraws. getView reuses a recycled row when there is one and sets
 * every field again on each call, so no value is left over from the row's previous use. The add
 * button is hidden on every row.
 */
package com.evnovik.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.core.model.AddFriendBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the friend-request list in VerifyInfoActivity (a ListView): avatar, name, the request's
 * remark, and the state label once the request is no longer pending (status other than 0).
 */
public final class VerifyInfoAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty, so getCount is 0 before setData. setData stores the given list itself.
     */
    private List<AddFriendBean> data = new ArrayList<>();

    public VerifyInfoAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<AddFriendBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AddFriendBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is handed in for reuse.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_add_friend, parent, false);
        AddFriendBean item = getItem(position);
        ImageViewExtensionKt.loadAvatar((ImageView) view.findViewById(R.id.item_adf_civ_head), item.getAvatar());
        ((TextView) view.findViewById(R.id.item_adf_tv_nick)).setText(StringUtils.dealEllipsisStr(item.getName(), 12));
        ((TextView) view.findViewById(R.id.item_adf_tv_remark)).setText(item.getRemark() != null ? item.getRemark() : "");
        // Status 0 hides the state label; any other status shows it, including on reused rows.
        view.findViewById(R.id.item_adf_tv_state).setVisibility(item.getStatus() != 0 ? View.VISIBLE : View.GONE);
        // Hidden for every row.
        view.findViewById(R.id.item_adf_bt_add).setVisibility(View.GONE);
        return view;
    }
}
