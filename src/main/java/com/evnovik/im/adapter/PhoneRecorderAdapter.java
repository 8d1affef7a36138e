/*
 * Renders call-history rows for audio and video calls. Each row shows the time, a direction icon,
 * a state label and a duration. The row's state comes from comparing the call's sender with the
 * signed-in user and its RTC status with the cancel and refuse status types. The signed-in user is
 * read lazily through UserInfoSupplier. A final cancel check can overwrite the label picked by the
 * type branches.
 */
package com.evnovik.im.adapter;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.core.database.CallLog;
import com.evnovik.im.core.model.RtcMessageStatus;
import com.evnovik.im.core.model.UserInfo;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PhoneRecorderAdapter extends BaseQuickAdapter<CallLog, BaseViewHolder> {

    public PhoneRecorderAdapter() {
        this(R.layout.item_friend_info_phone_recorder);
    }

    public PhoneRecorderAdapter(int layoutResId) {
        super(layoutResId);
    }


    /**
     * Resolved on the first getUserInfo call and cached for this adapter's lifetime. Later profile
     * changes are not seen by rows bound afterwards.
     */
    private final Lazy userInfoDelegate = LazyKt.lazy(UserInfoSupplier.INSTANCE);


    private UserInfo getUserInfo() {
        Lazy lazy = userInfoDelegate;
        return (UserInfo)lazy.getValue();
    }



    @Override
    protected void convert(BaseViewHolder helper, CallLog item) {
        // The timestamp is divided by 1000 before formatting, so it is treated as milliseconds.
        // For example, 90000 becomes "90" before timeMinute.
        helper.setText(com.rendara.bluebean.R.id.tv_time, DataUtils.timeMinute(String.valueOf(item!=null? (item.getTimestamp() / 1000) : null)));

        // Cleared first so a recycled row shows no duration or state label unless a branch below
        // sets one.
        helper.setText(R.id.tv_duration, "");
        helper.setText(R.id.tv_state, "");


        // Default icon. It stays in place when the type is neither "rtc_audio" nor "rtc_video".
        Drawable drawable = mContext.getDrawable(R.mipmap.ic_call_out);
        // RTC status is turned into a string before comparison with the status type constants, so
        // a null status becomes "null" and matches neither cancel nor refuse.
        String state =String.valueOf(item!=null? item.getRtcStatus() : null);

        if(Objects.equals(item!=null?item.getType():null ,"rtc_audio")){       //语音通话记录
            // Outgoing when the sender equals the signed-in user's id. The outgoing label and
            // duration are shown only when a duration exists; otherwise they stay cleared.
            if(Objects.equals(item.getSender(), getUserInfo().getId() )){            //发送方
                drawable = mContext.getDrawable(R.mipmap.ic_call_out);  //呼出语音
                if(item.getDuration() != null){
                    helper.setText(R.id.tv_state, mContext.getString(R.string.outgoing_call));
                    helper.setText(R.id.tv_duration, DataUtils.formatTime(item.getDuration()));
                }
            }else {
                // An incoming call that was neither cancelled nor refused is labelled incoming.
                // The duration is added only if one is present.
                if( !Objects.equals(state , RtcMessageStatus.RecordType_Cancel.type)
                        &&  !Objects.equals( state , RtcMessageStatus.RecordType_Refuse.type)  ){
                    drawable = mContext.getDrawable(R.mipmap.ic_call_in);  //呼入语音
                    helper.setText(R.id.tv_state, mContext.getString(R.string.incoming_call));
                    if(item.getDuration() != null)
                        helper.setText(R.id.tv_duration, DataUtils.formatTime(item.getDuration()));
                }else{
                    // Cancelled or refused incoming calls still get the incoming icon. Only the
                    // refused case sets a label here; a cancelled one is labelled by the check
                    // after the branches.
                    drawable = mContext.getDrawable(R.mipmap.ic_call_in);
                    if(Objects.equals(state , RtcMessageStatus.RecordType_Refuse.type ))
                        helper.setText(R.id.tv_state, mContext.getString(R.string.refused_a)).setText(R.id.tv_duration, "");
                }
            }
        }else if(Objects.equals(item!=null?item.getType():null  ,"rtc_video")){                                                                       //视频通话记录
            // Same decision tree as the audio branch, but with video icons and video labels.
            if(Objects.equals(item.getSender(), getUserInfo().getId() )){            //发送方
                drawable = mContext.getDrawable(R.mipmap.ic_video_out);    //呼出视频
                if(item.getDuration() != null) {
                    helper.setText(R.id.tv_state, mContext.getString(R.string.outgoing_video));
                    helper.setText(R.id.tv_duration, DataUtils.formatTime(item.getDuration()));
                }
            }else {
                if( !Objects.equals(state, RtcMessageStatus.RecordType_Cancel.type)
                        &&  !Objects.equals( state , RtcMessageStatus.RecordType_Refuse.type)){
                    drawable = mContext.getDrawable(R.mipmap.ic_video_in);   //呼入视频
                    helper.setText(R.id.tv_state, mContext.getString(R.string.incoming_video));
                    if(item.getDuration() != null)
                        helper.setText(R.id.tv_duration, DataUtils.formatTime(item.getDuration()));
                }else{
                    drawable = mContext.getDrawable(R.mipmap.ic_video_in);
                    if(Objects.equals(state , RtcMessageStatus.RecordType_Refuse.type))
                        helper.setText(R.id.tv_state, mContext.getString(R.string.refused_a)).setText(R.id.tv_duration, "");
                }
            }
        }

        // Runs after the type branches and overrides any label for a cancelled call. If the
        // signed-in user sent the call, the label reads cancelled; otherwise it reads
        // other-cancelled.
        if(Objects.equals(state , RtcMessageStatus.RecordType_Cancel.type)){
            helper.setText(R.id.tv_state, Objects.equals( item!=null? item.getSender() : null ,getUserInfo().getId()) ? mContext.getString(R.string.cancelled) : mContext.getString(R.string.other_cancelled));
        }
        // setCompoundDrawables draws using the drawable's bounds. Without explicit bounds the icon
        // would have zero size.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        ((TextView)helper.getView(R.id.tv_state)).setCompoundDrawables(drawable, null, null, null);
    }
}
