/*
 * Fills a notification row from a TrendsNotifyModel with the sender's avatar and name, a relative
 * time, a preview of the feed post and an action area. The preview is an image when a non-empty
 * preview URL exists and the feed text otherwise. Type 2 notifications show a like icon, while the
 * rest show the comment text, greyed placeholder text if the comment was deleted. A model without
 * a create date, or a non-type-2 model without a deleted flag, ends the bind with a
 * NullPointerException.
 */
package com.evnovik.im.adapter.trends;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.core.model.trend.TrendsNotifyModel;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TrendsMessageNoticeAdapter extends BaseQuickAdapter<TrendsNotifyModel, BaseViewHolder> {
    public TrendsMessageNoticeAdapter(List<TrendsNotifyModel> list) {
        super(R.layout.item_trends_message_notice, list);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, TrendsNotifyModel trendsNotifyModel) {
        Intrinsics.checkParameterIsNotNull(baseViewHolder, "helper");
        View view = baseViewHolder.getView(com.rendara.bluebean.R.id.iv_avater);
        Intrinsics.checkExpressionValueIsNotNull(view, "helper.getView<RoundImageView>(R.id.iv_avater)");
        ImageView imageView = (ImageView) view;
        String senderAvatar;
        // A null model or avatar falls back to an empty string, so loadAvatar always receives a
        // non-null value.
        if (trendsNotifyModel == null || (senderAvatar = trendsNotifyModel.getSenderAvatar()) == null) {
            senderAvatar = "";
        }
        ImageViewExtensionKt.loadAvatar(imageView, senderAvatar);
        BaseViewHolder text = baseViewHolder.setText(com.rendara.bluebean.R.id.tv_name, trendsNotifyModel != null ? trendsNotifyModel.getSenderName() : null);
        Long createDate = null;
        if (trendsNotifyModel != null) {
            createDate = trendsNotifyModel.getCreateDate();
        }
        // All remaining binding depends on a create date; without one, control reaches the throw
        // at the end of the method.
        if (createDate != null) {
            text.setText(com.rendara.bluebean.R.id.tv_time, DataUtils.getTimeAgo(createDate.longValue()));
            // The image path requires a non-null, non-empty preview URL; "" or null selects the
            // text path instead.
            if (!((trendsNotifyModel == null || trendsNotifyModel.getPreviewUrl() == null) || Intrinsics.areEqual(trendsNotifyModel != null ? trendsNotifyModel.getPreviewUrl() : null, (Object) ""))) {
                // setGone(id, true) shows the view, so the image is shown and the text is removed,
                // and the else branch does the reverse.
                baseViewHolder.setGone(R.id.iv_content, true).setGone(com.rendara.bluebean.R.id.tv_content, false);
                Glide.with(this.mContext).load(trendsNotifyModel != null ? trendsNotifyModel.getPreviewUrl() : null).centerCrop().into((ImageView) baseViewHolder.getView(R.id.iv_content));
            } else {
                baseViewHolder.setGone(com.rendara.bluebean.R.id.tv_content, true).setGone(R.id.iv_content, false);
                baseViewHolder.setText(com.rendara.bluebean.R.id.tv_content, trendsNotifyModel != null ? trendsNotifyModel.getFeedContent() : null);
            }
            Integer type = null;
            if (trendsNotifyModel != null) {
                type = trendsNotifyModel.getType();
            }
            // A null type is treated like any non-2 type, so it takes the comment branch.
            if (type == null || type.intValue() != 2) {
                baseViewHolder.setGone(R.id.tv_comment, true).setGone(R.id.iv_like, false);
                Boolean deleted = null;
                if (trendsNotifyModel != null) {
                    deleted = trendsNotifyModel.getDeleted();
                }
                // A non-type-2 model must carry a deleted flag; a null flag throws before the
                // comment is set.
                if (deleted == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                if (!deleted.booleanValue()) {
                    baseViewHolder.setText(R.id.tv_comment, trendsNotifyModel != null ? trendsNotifyModel.getContent() : null);
                    Context context = this.mContext;
                    Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
                    baseViewHolder.setTextColor(R.id.tv_comment, context.getResources().getColor(R.color.color_666666));
                    return;
                }
                // A deleted comment has its text replaced by a placeholder string in the lighter
                // bbbbbb colour instead of the 666666 used for live comments.
                baseViewHolder.setText(R.id.tv_comment, this.mContext.getString(R.string.comment_has_been_deleted));
                Context context = this.mContext;
                Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
                baseViewHolder.setTextColor(R.id.tv_comment, context.getResources().getColor(R.color.bbbbbb));
                return;
            }
            // Type 2 hides the comment and shows the like icon, leaving tv_comment's text and
            // colour as they were.
            baseViewHolder.setGone(R.id.tv_comment, false).setGone(R.id.iv_like, true);
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
