package adapter.trends

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rendara.aillo.core.model.trend.TrendsAblumModel
import com.rendara.bluebean.R

class MyTrendsAblumAdapter(layoutResId: Int = R.layout.item_my_trends_ablum) : BaseQuickAdapter<TrendsAblumModel, BaseViewHolder>(layoutResId) {
    var mSubRvItemClickLister: MyTrendsAblumAdapter.OnSubRvItemClickListener?=null
    /**
     * One sub-adapter per row, keyed by the row position as a string. It is created on the
     * first bind of that position and reused afterwards, with its data replaced on each bind.
     */
    val adapterMap = mutableMapOf<String,MyTrendsAblumSubAdapter>()
    override fun convert(helper: BaseViewHolder, item: TrendsAblumModel?) {
        val rv_ablum_sub = helper.getView<RecyclerView>(R.id.rv_ablum_sub)
        val trendsAblumSubAdapter = adapterMap.get("${helper.position}")
        helper.setText(R.id.tv_timeLine,item!!.time)
        // Only the first bind of a position builds the adapter and copies item.trendsList into it;
        // later binds replace its data. A view without a layout manager gets a 4-column vertical grid.
        if(trendsAblumSubAdapter==null){
            val myTrendsAblumSubAdapter = MyTrendsAblumSubAdapter()
            myTrendsAblumSubAdapter.addData(item.trendsList!!)
            adapterMap.put("${helper.position}",myTrendsAblumSubAdapter)
        } else {
            trendsAblumSubAdapter.setNewData(item.trendsList)
        }
        if (rv_ablum_sub.layoutManager == null) {
            rv_ablum_sub.layoutManager = GridLayoutManager(mContext,4,GridLayoutManager.VERTICAL,false)
        }
        // The decoration is added only when none is present, so rebinding a recycled row does
        // not stack extra offsets.
        if (rv_ablum_sub.itemDecorationCount == 0) {
            rv_ablum_sub.addItemDecoration(MyDecoration())
        }
        val subAdapter = adapterMap.get("${helper.position}")
        rv_ablum_sub.adapter = adapterMap.get("${helper.position}")
        // The listener is replaced on every bind. A photo click reports the row position as the
        // group and the photo position as the child. mSubRvItemClickLister must be set before any
        // click.
        subAdapter!!.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
                when (view.id) {

                    R.id.iv_photo -> {
                        mSubRvItemClickLister!!.onItemClick(view,helper.position,position)
                    }
                    else -> {
                    }
                }
            }
        })

    }

    /**
     * RecyclerView条目点击回调接口
     */
    interface OnSubRvItemClickListener {
        /**
         * 点击事件
         */
        fun onItemClick(view: View,groupPosition: Int, childPosition: Int)
    }

    fun setSubRvItemClickListener(mSubRvItemClickLister: OnSubRvItemClickListener) {
        this.mSubRvItemClickLister = mSubRvItemClickLister
    }

    class MyDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // 8 raw pixels to the left and below each cell, not converted from dp.
            outRect.set(8, 0, 0, 8)
        }
    }


}
