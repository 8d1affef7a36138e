/*
 * Binds a list of MyMemberBean entries into horizontal item views that show each member's avatar
 * and name. onCreateViewHolder inflates item_horizontal, ViewHolder looks up its views once, and
 * onBindViewHolder reads the entry at the position from the base adapter's data and fills the
 * views. The two diff callbacks tell the base class when entries match.
 */
package adapter.trends

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import base.BaseRecyclerViewAdapter

import com.rendara.aillo.common.utils.PictureHelper
import com.rendara.aillo.common.utils.Utils
import com.rendara.aillo.core.model.MyMemberBean
import com.rendara.bluebean.R

/**
 * 水平分享到
 */

class ChooseShareToHorizontalAdapter(private val context: Context) : BaseRecyclerViewAdapter<MyMemberBean, ChooseShareToHorizontalAdapter.ViewHolder>() {
    private var mInflate: View? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        mInflate = LayoutInflater.from(context).inflate(R.layout.item_horizontal,viewGroup,false)
        return ViewHolder(mInflate!!)
    }

    /**
     * Entries count as equal in content when their userId values are equal, whatever their other
     * fields hold.
     */
    override fun areContentsTheSame(oldItem: MyMemberBean, newItem: MyMemberBean): Boolean {
        //判断item是否相同
        return oldItem.userId == newItem.userId
    }

    /**
     * Entries count as the same item only when both references point to one object, so two equal
     * copies count as different.
     */
    override fun areItemsTheSame(oldItem: MyMemberBean, newItem: MyMemberBean): Boolean {
        //返回两个item是否是相同的
        return oldItem === newItem
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]

        // With a null or empty name the text is cleared.
        if (!TextUtils.isEmpty(bean.name)) {
            holder.nameTv.text = bean.name
        } else {
            holder.nameTv.text = ""
        }
        PictureHelper.loadImageAvatar(bean.avatar,holder.headIv)
    }





    inner class ViewHolder(itemView: View) : BaseRecyclerViewAdapter<MyMemberBean, ViewHolder>.BaseViewHolder(itemView) {
        val headIv: ImageView
        val deleteIv: ImageView
        val nameTv: TextView

        init {

            // Views are found once per holder, so each bind only sets values; each cast throws if
            // the layout's view has another type.
            headIv = Utils.findViewsById(itemView, R.id.item_horizontal_head) as ImageView
            deleteIv = Utils.findViewsById(itemView, R.id.item_horizontal_delete) as ImageView
            nameTv = Utils.findViewsById(itemView, R.id.item_horizontal_name) as TextView
        }
    }
}
