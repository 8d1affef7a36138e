/*
 * Shows each call log entry as one row with the peer's name, avatar, a repeat count, time and an
 * in/out/missed label with its icon, and keeps a separate checkbox selection for edit mode.
 * convert builds each row: getFriendId picks the other party, the friend map or the database
 * supplies the name and avatar, and the call type, sender and status pick the label. Selection
 * lives in each CallLog's select flag plus selectCount, which only clearSelects, clearSelects2,
 * selectAll and updateEvent change, so the count stays correct only when selection changes go
 * through these methods. The current user is read once, on first use, and then reused.
 */
package com.evnovik.im.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.listener.OnUpdateCountListener;
import com.evnovik.im.common.utils.DataHelper;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.core.database.CallLog;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.dao.FriendInfoDao;
import com.evnovik.im.core.model.RtcMessageStatus;
import com.evnovik.im.core.model.UserInfo;

import java.util.HashMap;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 通话记录列表
 */
public final class CallsAdapter extends BaseQuickAdapter<CallLog, BaseViewHolder> {

    /**
     * Holds the current user, loaded through UserInfoLoader the first time getUserInfo is called
     * and kept for the adapter's lifetime, so later changes to the stored profile are not seen
     * here.
     */
    private final Lazy<UserInfo> userInfoDelegate = LazyKt.lazy(UserInfoLoader.INSTANCE);
    /**
     * Edit mode shows the row checkboxes in convert and lets selectAll act; setEdit does not
     * redraw rows, so the caller must refresh the list after changing it.
     */
    private boolean isEdit;
    /**
     * Running count of selected rows, changed step by step rather than recounted from the items.
     */
    private int selectCount;
    private OnUpdateCountListener onUpdateCountListener;

    /**
     * Clears every flag and the count but does not call the listener, unlike clearSelects2;
     * neither method redraws the visible checkboxes.
     */
    public void clearSelects() {
        for (CallLog callLog : mData) {
            callLog.setSelect(false);
        }

        selectCount = 0;
    }

    public void clearSelects2() {
        for (CallLog callLog : mData) {
            callLog.setSelect(false);
        }

        selectCount = 0;

        if (onUpdateCountListener != null) {
            onUpdateCountListener.onUpdateCount(0);
        }
    }

    /**
     * Returns the other party of the call: if the log's userId is the current user, the peer is
     * the sender, otherwise the userId itself. Example: current user "A", userId "A", sender "B"
     * gives "B"; userId "B" also gives "B". A null log gives null.
     */
    public String getFriendId(CallLog msg) {
        String friendId = null;
        if (Objects.equals(msg != null ? msg.getUserId() : null, getUserInfo().getId())) {
            if (msg != null) {
                friendId = msg.getSender();
            }

        } else {
            if (msg != null) {
                friendId = msg.getUserId();
            }
        }
        return friendId;
    }

    public int getSelects() {
        return selectCount;
    }

    public boolean isEdit() {
        return this.isEdit;
    }

    /**
     * Does nothing outside edit mode; the count becomes the adapter's item count, and the listener
     * is told the same number.
     */
    public void selectAll() {
        if (isEdit) {
            for (CallLog callLog : mData) {
                callLog.setSelect(true);
            }

            selectCount = getItemCount();

            if (onUpdateCountListener != null) {
                onUpdateCountListener.onUpdateCount(getItemCount());
            }
        }
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public void setOnUpdateCountListener(OnUpdateCountListener onUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener;
    }

    /**
     * Flips the selection of the item at position and sets the checkbox inside the given row view
     * directly, so view must be that row's view containing cbToggle. The count goes up by one when
     * the item becomes selected and down by one when it is cleared, then the listener gets the new
     * total.
     */
    public void updateEvent(View view, int position) {
        CallLog callLog = this.mData.get(position);
        callLog.setSelect(!callLog.isSelect());

        CheckBox cbSelect = (CheckBox) view.findViewById(R.id.cbToggle);
        cbSelect.setChecked(callLog.isSelect());
        if (callLog.isSelect()) {
            selectCount += 1;
        } else {
            selectCount -= 1;
        }

        if (onUpdateCountListener != null) {
            onUpdateCountListener.onUpdateCount(selectCount);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, CallLog item) {
        ViewExtensionKt.setBoldText((TextView) helper.getView(com.rendara.bluebean.R.id.tv_name), true);

        ViewExtensionKt.setBoldText((TextView) helper.getView(com.rendara.bluebean.R.id.tv_num), true);

        // Name and count colours are reset to black on every bind because a recycled row may still
        // be red from an earlier missed call.
        helper.addOnClickListener(R.id.iv_detail)
                .addOnClickListener(com.rendara.bluebean.R.id.cbToggle)
                .setTextColor(com.rendara.bluebean.R.id.tv_name, ContextCompat.getColor(this.mContext, R.color.black))
                .setTextColor(com.rendara.bluebean.R.id.tv_num, ContextCompat.getColor(this.mContext, R.color.black))
                .setGone(com.rendara.bluebean.R.id.cbToggle, this.isEdit)
                .setText(com.rendara.bluebean.R.id.tv_time, DataUtils.transformToDate(item.getTimestamp()));

        View cbView = helper.getView(com.rendara.bluebean.R.id.cbToggle);
        ((CheckBox) cbView).setChecked(item.isSelect());

        String avatarPath = "";

        // A count above one is shown in brackets, e.g. 3 becomes "( 3 )"; a single call shows
        // nothing.
        if (item.getCount() > 1) {
            helper.setText(com.rendara.bluebean.R.id.tv_num, "( " + item.getCount() + " )");
        } else {
            helper.setText(com.rendara.bluebean.R.id.tv_num, "");
        }


        String friendId = getFriendId(item);

        HashMap<String, FriendInfo> friendMap = DataHelper.INSTANCE.getFriendMap();
        // The friend map is looked up by room id; only if that misses is the database queried by
        // the peer id from getFriendId, with an empty string when that id is null.
        if (friendMap != null && friendMap.containsKey(item.getRoomId())) {
            FriendInfo friendInfo = friendMap.get(item.getRoomId());
            helper.setText(com.rendara.bluebean.R.id.tv_name, StringUtils.dealEllipsisStr(friendInfo != null ? friendInfo.getShowname() : null, 12));

            View avatarView = helper.getView(com.rendara.bluebean.R.id.iv_avatar);
            ImageView ivAvatar = (ImageView) avatarView;

            if (friendInfo != null) {
                String avatar = friendInfo.getAvatar();
                if (avatar != null) {
                    avatarPath = avatar;
                }
            }
            // A friend with no avatar gets the empty path, which is passed on to loadAvatar as is.
            ImageViewExtensionKt.loadAvatar(ivAvatar, avatarPath);
        } else {
            FriendInfo friendInfo = FriendInfoDao.INSTANCE.getFriendInfo(friendId == null ? "" : friendId);
            if (friendInfo != null) {
                helper.setText(com.rendara.bluebean.R.id.tv_name, StringUtils.dealEllipsisStr(friendInfo.getShowname(), 12));

                View avatarView = helper.getView(com.rendara.bluebean.R.id.iv_avatar);
                ImageView ivAvatar = (ImageView) avatarView;

                String avatar = friendInfo.getAvatar();
                ImageViewExtensionKt.loadAvatar(ivAvatar, avatar != null ? avatar : avatarPath);
            }
        }

        // Outgoing-call icon is the default and stays in place when the type is neither
        // "rtc_audio" nor "rtc_video".
        Drawable icon = this.mContext.getDrawable(R.mipmap.ic_call_out);
        // The status is turned into a string so it can be compared with the string type values of
        // RtcMessageStatus.
        String stateValue = String.valueOf(item.getRtcStatus());

        if (Objects.equals(item.getType(), "rtc_audio")) {

            // A call the current user sent is always outgoing; for received calls, cancel or
            // refuse counts as missed and turns the name and count red, anything else is incoming.
            if (Objects.equals(item.getSender(), getUserInfo().getId())) {

                icon = this.mContext.getDrawable(R.mipmap.ic_call_out);
                helper.setText(R.id.tv_state, this.mContext.getString(R.string.outgoing_call));

            } else if (Objects.equals(stateValue, RtcMessageStatus.RecordType_Cancel.type) || Objects.equals(stateValue, RtcMessageStatus.RecordType_Refuse.type)) {

                icon = this.mContext.getDrawable(R.mipmap.ic_call_in);
                helper.setText(R.id.tv_state,
                        this.mContext.getString(R.string.missed_call))
                        .setTextColor(com.rendara.bluebean.R.id.tv_name, ContextCompat.getColor(this.mContext, R.color.redDot))
                        .setTextColor(com.rendara.bluebean.R.id.tv_num, ContextCompat.getColor(this.mContext, R.color.redDot));

            } else {

                icon = this.mContext.getDrawable(R.mipmap.ic_call_in);
                helper.setText(R.id.tv_state, this.mContext.getString(R.string.incoming_call));

            }

        } else if (Objects.equals(item.getType(), "rtc_video")) {

            if (Objects.equals(item.getSender(), getUserInfo().getId())) {

                icon = this.mContext.getDrawable(R.mipmap.ic_video_out);
                helper.setText(R.id.tv_state, this.mContext.getString(R.string.outgoing_video));

            } else if (Objects.equals(stateValue, RtcMessageStatus.RecordType_Cancel.type) || Objects.equals(stateValue, RtcMessageStatus.RecordType_Refuse.type)) {

                icon = this.mContext.getDrawable(R.mipmap.ic_video_in);
                helper.setText(R.id.tv_state,
                        this.mContext.getString(R.string.missed_video))
                        .setTextColor(com.rendara.bluebean.R.id.tv_name, ContextCompat.getColor(this.mContext, R.color.redDot))
                        .setTextColor(com.rendara.bluebean.R.id.tv_num, ContextCompat.getColor(this.mContext, R.color.redDot));

            } else {
                icon = this.mContext.getDrawable(R.mipmap.ic_video_in);
                helper.setText(R.id.tv_state, this.mContext.getString(R.string.incoming_video));

            }

        }

        // setCompoundDrawables draws the icon at its own bounds, so the bounds must be set first
        // or the icon would have zero size and not show.
        if (icon != null) {
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        }

        ((TextView) helper.getView(R.id.tv_state)).setCompoundDrawables(icon, null, null, null);

    }

    public CallsAdapter() {
        // Default constructor uses the item_calls row layout.
        this(R.layout.item_calls);
    }

    private final UserInfo getUserInfo() {
        return userInfoDelegate.getValue();
    }

    public CallsAdapter(int layoutResId) {
        super(layoutResId);
    }
}
