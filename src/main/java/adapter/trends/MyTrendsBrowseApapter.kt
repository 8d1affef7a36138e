/*
 * Shows trends grouped under date headers in a grouped RecyclerView. Each MyTrendsBrowseModel is
 * one group, with a time header and one child row per TrendsModel in its trendsList, and no group
 * has a footer. The count and bind methods all read mGroups, which the data property exposes.
 * insertGroupData appends trends into mGroups by date and refreshes the whole view, while the add,
 * refresh and load helpers only send notifications and leave mGroups as it is.
 */
package adapter.trends

import android.content.Context
import android.util.Log
import android.view.View

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import com.donkingliang.groupedadapter.holder.BaseViewHolder
import com.ixdania.contact.R
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.core.model.trend.MyTrendsBrowseModel
import com.rendara.aillo.core.model.trend.TrendsModel

class MyTrendsBrowseApapter(private var mGroups: MutableList<MyTrendsBrowseModel>
                            ,private var mContext: Context)
    : GroupedRecyclerViewAdapter(mContext) {

    private var mOnItemClickLister: MyTrendsBrowseApapter.OnItemChildClickListener?=null

    interface OnItemChildClickListener {

        fun onGroupItemClick(view: View, groupPosition: Int)

        fun onGroupLongClick(view: View, groupPosition: Int)

        fun onChildItemClick(view: View, groupPosition: Int, childPosition: Int)

        fun onChildLongClick(view: View, groupPosition: Int, childPosition: Int)

    }

    /**
     * Clears the current list, then uses dataList itself as the group list, so later changes to
     * that list show up here; a null argument throws after the clear.
     */
    fun setNewData(dataList: MutableList<MyTrendsBrowseModel>?){
        mGroups.clear()
        mGroups= dataList!!
    }

    /**
     * Walks dataList in order and adds each trend to the last group when DataUtils.time8 of its
     * createDate equals that group's time, otherwise it starts a new group. For example, keys A,
     * A, B, A give groups A(2), B(1), A(1), since only the last group is checked. A null list or
     * createDate throws.
     */
    fun insertGroupData(dataList: MutableList<TrendsModel>?){
            for (trends in dataList!!){
                if(data.size==0){
                    data.add(MyTrendsBrowseModel(DataUtils.time8(trends.createDate!!)).apply { trendsList.add(trends) })
                }else {
                    if(DataUtils.time8(trends.createDate!!).equals(data[data.size - 1].time)){
                        data[data.size - 1].trendsList.add(trends)
                    }else{
                        data.add(MyTrendsBrowseModel(DataUtils.time8(trends.createDate!!)).apply { trendsList.add(trends) })
                    }
                }
            }
        // One full refresh covers both the new groups and the grown last group.
        notifyDataChanged()

    }

    fun getGroupItemDataByPos(groupPosition: Int): MyTrendsBrowseModel {
        return mGroups[groupPosition]
    }
    val data: MutableList<MyTrendsBrowseModel>
        get() = mGroups

    /**
     * Inserts the group at index, then marks it and every later group as changed, because their
     * positions have shifted by one.
     */
    fun addGroupData(index: Int, trendsReplyModel: MyTrendsBrowseModel) {
        mGroups.add(index, trendsReplyModel)
        notifyGroupInserted(index)
        notifyGroupRangeChanged(index, mGroups.size - index)
        Log.e("addGroupData", "addGroupData")
    }

    /**
     * Refreshes only the header of groupPosition; mGroups is left unchanged.
     */
    fun addChildData(groupPosition: Int, trendsReplySubModel: MyTrendsBrowseModel) {
        Log.e("addChildData", "addChildData")
        notifyHeaderChanged(groupPosition)
    }

    fun refreshNewChildData(groupPosition: Int,
                            childPosition: Int,
                            list: MutableList<MyTrendsBrowseModel>) {

        Log.e("refreshNewChildData", "refreshNewChildData")
        //刷新头部和该组数据
        notifyHeaderChanged(groupPosition)
        notifyGroupChanged(groupPosition)
    }

    fun loadMoreChildData(groupPosition: Int,
                           childPosition: Int,  list: MutableList<MyTrendsBrowseModel>){
        Log.e("addChildData", "addChildData")
        notifyHeaderChanged(groupPosition)
        // Refreshes the header and the single child at childPosition within groupPosition.
        notifyChildChanged(groupPosition,childPosition)
    }

    override fun getGroupCount(): Int {
        return mGroups.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A group's child count is the size of its trendsList; a groupPosition outside mGroups
        // throws.
        return mGroups[groupPosition].trendsList.size
    }

    /**
     * Every group has a header showing its time, and hasFooter returns false for all groups.
     */
    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return false
    }

    //在这里实现Header相关布局的初始化赋值等操作
    override fun onBindHeaderViewHolder(holder: BaseViewHolder?, groupPosition: Int) {
        val groupData = mGroups[groupPosition] as MyTrendsBrowseModel
        holder!!.setText(R.id.tv_time,groupData.time)

    }

    //在这里实现Footer布局的初始化赋值等操作
    public override fun onBindFooterViewHolder(holder: BaseViewHolder?, groupPosition: Int) {

    }

    public override fun onBindChildViewHolder(holder: BaseViewHolder?, groupPosition: Int, childPosition: Int) {
        // Each child row shows the poster's name, place, comment and like counts as text, and its
        // createDate as relative time from DataUtils.getTimeAgo. A null count shows as the text
        // "null", and a null createDate throws.
        val childData = mGroups[groupPosition].trendsList[childPosition] as TrendsModel
        //在这里实现Child布局的初始化赋值等操作
        holder!!.setText(R.id.tv_trends_name,childData?.userName)
                .setText(com.rendara.bluebean.R.id.tv_place,childData?.locationInfo)
                .setText(com.rendara.bluebean.R.id.tv_reply,childData?.commentNum.toString())
                .setText(com.rendara.bluebean.R.id.tv_favor,childData?.likeNum.toString())
                .setText(R.id.tv_time,DataUtils.getTimeAgo(childData?.createDate!!))

    }

    public  fun getMOnItemClickLister():MyTrendsBrowseApapter.OnItemChildClickListener?{
        return mOnItemClickLister
    }

    fun setMOnItemClickLister(mOnItemClickLister: MyTrendsBrowseApapter.OnItemChildClickListener?){
        this.mOnItemClickLister=mOnItemClickLister
    }

    override fun getHeaderLayout(viewType: Int): Int {
        //返回header布局文件
        return com.rendara.bluebean.R.layout.view_my_trends_time_header
    }

    override fun getFooterLayout(viewType: Int): Int {
        //返回footer布局文件
        return 0
    }

    override fun getChildLayout(viewType: Int): Int {
        //返回child布局文件
        return com.rendara.bluebean.R.layout.item_trends_pic_word
    }

    fun setOnItemChildClickListener(mOnItemClickLister: MyTrendsBrowseApapter.OnItemChildClickListener) {
        this.mOnItemClickLister=mOnItemClickLister

    }


}
