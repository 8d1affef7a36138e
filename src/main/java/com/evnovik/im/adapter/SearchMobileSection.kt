/*
 * Adds a one-row section to a sectioned list that shows the typed query, and lets a tap look that
 * query up as a user. The lookup goes through FriendInterface. Its callback either rejects the
 * user's own account or opens the profile screen for the match. The section keeps no state beyond
 * the query.
 */
package com.evnovik.im.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.UserInfoActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.section.SectionParameters
import com.evnovik.im.common.widget.section.StatelessSection
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.UserInfo

class SearchMobileSection(private  val query:String = ""):
    StatelessSection(SectionParameters
        .builder()
        .itemResourceId(R.layout.item_recycler_section_search_mobile_body)
        .build()) {


    /**
     * The section always has exactly one row, whatever the query, including the default empty
     * string.
     */
    override fun getContentItemsTotal(): Int {
        return 1
    }

    override fun getItemViewHolder(view: View): ItemViewHolder {
        return ItemViewHolder(view)
    }

    inner class ItemViewHolder(itemView:View): RecyclerView.ViewHolder(itemView){

        var tvMobile: TextView? = null
        var line:View? = null

        init {
            tvMobile = itemView.findViewById(R.id.tv_Mobile)
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    searchUser(itemView)
                }
            })
        }
    }


    @SingleClick
    private fun searchUser(itemView: View) {
        // The signed-in user is read when the tap happens, before the request is sent, and is
        // compared with the result's idFlag once the request returns.
        val userInfo: UserInfo = AppSharePre.getPersonalInfo()
        FriendInterface.searchFriendV1214(query,object :BaseRequestCallback<AddFriendBean>(){

            override fun onFailure(integer: Int?, s: String?) {
                super.onFailure(integer, s)
                // Only a non-null error message is shown; a failure without text gets nothing here
                // beyond what the base callback does.
                s?.let { toast(it)  }
            }

            override fun onSuccess(t: AddFriendBean) {
                    //判断是否是自己
                    if (t.idFlag == userInfo.id) {
                        ToastUtils.getInstance().shortToast(itemView.context.getString(R.string.you_can_not_add_yourself_to_your_contacts))
                    } else {
                        // The query is stored on the result as its source value before the profile
                        // screen is opened with it.
                        t.sourceValue = query
                        UserInfoActivity.start(itemView.context, t)
                    }
            }

        })

    }

    /**
     * Binding only sets the text. The click handler set in the holder's init reads query from the
     * section, so the shown text and the searched value are the same.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as ItemViewHolder).tvMobile?.text = query
    }
}
