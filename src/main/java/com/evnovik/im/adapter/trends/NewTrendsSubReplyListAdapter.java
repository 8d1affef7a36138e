/*
 * Binds nested reply rows: avatar, sender, receiver, content and a time-ago label. Each row
 * registers taps on its reply and look-more views. The look-more view is hidden for rows whose
 * position is past totalNum. The same check runs again when a row receives the "update_view"
 * payload, which callers get through Companion.getUPDATE_VIEW. The no-argument constructor falls
 * back to the item_trend_sub_reply layout.
 */
package com.evnovik.im.adapter.trends;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.model.trend.TrendsReplySubModel;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class NewTrendsSubReplyListAdapter extends BaseQuickAdapter<TrendsReplySubModel, BaseViewHolder> {
    /**
     * Payload key that convertPayloads reacts to; callers obtain it from
     * Companion.getUPDATE_VIEW().
     */
    private static String UPDATE_VIEW = "update_view";
    public static final NewTrendsSubReplyListAdapter.Companion Companion = new NewTrendsSubReplyListAdapter.Companion((DefaultConstructorMarker) null);

    /**
     * Rows at positions up to and including this value show look-more; it starts at 0, so only
     * position 0 shows it until it is set. setTotalNum does not refresh rows, so sending the
     * UPDATE_VIEW payload re-applies the check.
     */
    private int totalNum;

    public final void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    @Override
    protected void convert(BaseViewHolder helper, TrendsReplySubModel item) {
        RoundImageView view = (RoundImageView) helper.getView(com.rendara.bluebean.R.id.iv_avater);
        String avatar;
       if (view != null){
            // A null item or null avatar is passed on as an empty string.
            if (item == null || (avatar = item.getSenderAvatar()) == null){
                avatar = "";
            }
            ImageViewExtensionKt.loadAvatar(view, avatar);
        }

       // Each setText returns the holder for the next call; the nested null checks end the chain
       // early if one returns null.
       BaseViewHolder holder = helper.setText(R.id.tv_sender, (CharSequence)(item!= null ? item.getSenderName() : null));
       if (holder != null){
           holder = holder.setText(R.id.tv_receiver, (CharSequence)(item != null ? item.getReceiverName() : null));
            if (holder != null) {
                holder = holder.setText(com.rendara.bluebean.R.id.tv_content, (CharSequence)(item != null ? item.getContent() : null));
                if (holder != null) {
                    Long createDate = item != null ? item.getCreateDate() : null;
                    // getTimeAgo takes a primitive long, so an item with no create date throws a
                    // NullPointerException here.
                    holder = holder.setText(com.rendara.bluebean.R.id.tv_time, (CharSequence)DataUtils.getTimeAgo(createDate.longValue()));
                    if (holder != null) {
                        // Registering both ids lets the item-child-click listener receive taps on
                        // reply and look-more.
                        holder = holder.addOnClickListener(R.id.tv_reply);
                        if (holder != null) {
                            holder.addOnClickListener(R.id.tv_look_more);
                        }
                    }
                }
            }
       }


        // Example: with totalNum 3, positions 0 to 3 keep look-more and position 4 and beyond hide
        // it.
        helper.setGone(R.id.tv_look_more, helper.getPosition() > totalNum);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, TrendsReplySubModel item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Only the first payload is checked, and only the look-more visibility is updated without
        // a full rebind.
        if (UPDATE_VIEW.equals(payloads.get(0))) {
            helper.setGone(R.id.tv_look_more, helper.getPosition() > totalNum);
        }

    }

    /**
     * Exposes the payload key; the private constructor is reached through the marker constructor
     * that the static Companion field uses.
     */
    public static final class Companion {
        public final String getUPDATE_VIEW() {
            return NewTrendsSubReplyListAdapter.UPDATE_VIEW;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public NewTrendsSubReplyListAdapter(int layoutResId, int mask, DefaultConstructorMarker marker) {
        // Bit 0 of mask selects item_trend_sub_reply; otherwise layoutResId is used.
        this((mask & 1) != 0 ? R.layout.item_trend_sub_reply : layoutResId);
    }

    public NewTrendsSubReplyListAdapter(int layoutResId) {
        super(layoutResId);
    }

    public NewTrendsSubReplyListAdapter() {
        // The 0 is ignored because mask 1 selects the default layout.
        this(0, 1, null);
    }

}
