/*
 * Binds like and comment notification rows through BaseQuickAdapter's convert. Each row shows the
 * sender's avatar and name and a relative time. It then shows either the post's preview image or
 * its text. Finally it shows either a like icon or the comment text, which is greyed out when the
 * comment is deleted.
 */
package adapter.trends

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.core.model.trend.TrendsNotifyModel
import com.rendara.bluebean.R

class TrendsMessageNoticeAdapter(list: MutableList<TrendsNotifyModel>) :
        BaseQuickAdapter<TrendsNotifyModel, BaseViewHolder>(R.layout.item_trends_message_notice, list) {

    /**
     * item is nullable here, but a null createDate throws, and so does a null deleted flag on a
     * non-like row.
     */
    override fun convert(helper: BaseViewHolder, item: TrendsNotifyModel?) {
        //加载点赞/评论人头像
        val senderAvatar = item?.senderAvatar ?: ""
        helper.getView<ImageView>(R.id.iv_avater).loadAvatar(senderAvatar)
        //点赞/评论人
        helper.setText(R.id.tv_name, item?.senderName)
        //评论时间
        helper.setText(com.ixdania.contact.R.id.tv_time, DataUtils.getTimeAgo(item?.createDate ?: throw NullPointerException()))

        //加载朋友圈图片内容
        if (item?.previewUrl != null && item.previewUrl != "") {
            //图片名片
            helper.setGone(R.id.iv_content, true).setGone(R.id.tv_desc, false)
            // A non-empty previewUrl hides the text view and loads the image center-cropped into
            // iv_content. Otherwise the post text is shown instead.
            Glide.with(mContext).load(item.previewUrl).centerCrop().into(helper.getView<ImageView>(R.id.iv_content))
        } else {
            //文字名片
            helper.setGone(R.id.tv_desc, true).setGone(R.id.iv_content, false)
            helper.setText(R.id.tv_desc, item?.feedContent)
        }

        //点赞 & 评论设置
       if (item?.type == 2) {
           //点赞
           helper.setGone(R.id.iv_like, true).setGone(R.id.tv_comment, false)
       } else {
           //评论
           helper.setGone(R.id.tv_comment, true).setGone(R.id.iv_like, false)
           // Only type 2 counts as a like. Every other type, null included, is treated as a
           // comment and must carry a non-null deleted flag.
           if (item?.deleted ?: throw NullPointerException()) {
               //评论已删除
               helper.setText(R.id.tv_comment, mContext.getString(com.ixdania.contact.R.string.comment_has_been_deleted))
               helper.setTextColor(R.id.tv_comment, mContext.resources.getColor(com.ixdania.contact.R.color.bbbbbb))
           } else {
               //评论可见，正常展示
               helper.setText(R.id.tv_comment, item?.content)
               // Visible comments show their content in the normal grey color. Setting the color
               // on every bind resets rows recycled from deleted ones.
               helper.setTextColor(R.id.tv_comment, mContext.resources.getColor(com.ixdania.contact.R.color.color_666666))
           }
       }
    }
}
