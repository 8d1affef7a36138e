/*
 * Renders a list of titled rows, such as audience choices, in a BaseQuickAdapter. Each row's
 * selected and expanded flags live in isSelectMap and isExpandMap, keyed by the row title and set
 * to false on first bind; callers flip these flags and rebind. Matching the title against
 * localized strings picks the description, and the share_to_who and dont_share rows show the
 * arrow, with dont_share also turning the marks red. Because views are recycled,
 * restoreDefaultMarks first puts back the colors and check icon saved on first bind.
 */
package adapter.trends

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rendara.bluebean.R
import com.ixdania.contact.R as ContactR

class SelectActionAdapter(layoutId:Int = R.layout.item_trends_private): BaseQuickAdapter<String, BaseViewHolder>(layoutId) {

    val isSelectMap = mutableMapOf<String,Boolean>()
    val isExpandMap = mutableMapOf<String,Boolean>()
    var groupStrName = ""
    var friendStrName = ""
    override fun convert(helper: BaseViewHolder, item: String?) {
        // A title seen for the first time is recorded as unselected, so each bound row gets a map
        // entry; a null item throws at the assertion.
        val isSelect = isSelectMap[item] ?:  run {
            isSelectMap[item!!] = false
            false
        }
        val isExpand = isExpandMap[item] ?: run {
            isExpandMap[item!!] = false
            false
        }
        // A rotation of 180 degrees marks an expanded row and 0 degrees a collapsed one.
        if (isExpand) {
            helper.getView<ImageView>(R.id.iv_arrow).rotation = 180f
        } else {
            helper.getView<ImageView>(R.id.iv_arrow).rotation = 0f
        }
        // In this library, setGone(id, true) shows the view and false removes it, so the friend
        // and group pickers appear only while the row is expanded. setVisible leaves the check's
        // space in place when the row is unselected.
        helper.setText(ContactR.id.tv_title,item)
            .setVisible(R.id.iv_select,isSelect)
            .setGone(R.id.cl_friend,isExpand)
            .setGone(R.id.cl_group,isExpand)
            .addOnClickListener(R.id.cl_friend)
            .addOnClickListener(R.id.cl_group)
        // This must run before the when block, because only the dont_share branch recolors;
        // without the reset, a recycled holder would carry red marks onto other rows.
        restoreDefaultMarks(helper)
        // Titles are compared with localized strings, so item text must match those resources
        // exactly.
        when (item) {
            mContext.getString(ContactR.string.public_to_all) -> {
                helper.setText(R.id.tv_des,mContext.getString(ContactR.string.public_to_all_des))
            }
            mContext.getString(ContactR.string.friend_can_see) -> {
                helper.setText(R.id.tv_des,mContext.getString(ContactR.string.friend_can_see_des))
            }
            mContext.getString(ContactR.string.only_self) -> {
                helper.setText(R.id.tv_des,mContext.getString(ContactR.string.only_self_des))
            }
            mContext.getString(ContactR.string.share_to_who) -> {
                helper.setText(R.id.tv_des,mContext.getString(ContactR.string.share_to_des))
                    .setGone(R.id.iv_arrow,true)
            }
            mContext.getString(ContactR.string.dont_share) -> {
                helper.setText(R.id.tv_des,mContext.getString(ContactR.string.dont_share_des))
                    .setGone(R.id.iv_arrow,true)
                    .setTextColor(R.id.tv_from_contacts,mContext.resources.getColor(ContactR.color.color_ff4242))
                    .setTextColor(R.id.tv_from_group,mContext.resources.getColor(ContactR.color.color_ff4242))
                    .setImageDrawable(R.id.iv_select,mContext.getDrawable(ContactR.drawable.ic_gou_red))
            }
        }
        // Names appear only when non-empty: an empty groupStrName removes tv_from_group. Every
        // expanded row shows the same two strings.
        if (isExpand) {
            helper.setText(R.id.tv_from_group,groupStrName)
                .setText(R.id.tv_from_contacts,friendStrName)
                .setGone(R.id.tv_from_group,groupStrName != "")
                .setGone(R.id.tv_from_contacts,friendStrName != "")

        }
    }

    /**
     * The first call on a view stores its original colors and drawable as tags keyed by that
     * view's id. Later calls restore from those tags, so the defaults survive the red overrides
     * applied in convert.
     */
    private fun restoreDefaultMarks(helper: BaseViewHolder) {
        listOf(R.id.tv_from_contacts, R.id.tv_from_group).forEach { id ->
            val tv = helper.getView<TextView>(id)
            val colors = tv.getTag(id) as? ColorStateList ?: tv.textColors.also { tv.setTag(id, it) }
            tv.setTextColor(colors)
        }
        val iv = helper.getView<ImageView>(R.id.iv_select)
        // The drawable is wrapped in a list, so a null original can still be cached and told apart
        // from "not yet saved".
        val saved = iv.getTag(R.id.iv_select) as? List<*> ?: listOf(iv.drawable).also { iv.setTag(R.id.iv_select, it) }
        iv.setImageDrawable(saved[0] as Drawable?)
    }
}
