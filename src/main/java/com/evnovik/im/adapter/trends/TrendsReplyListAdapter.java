/*
 * Binds a list of top-level replies, each row holding a nested RecyclerView of sub-replies that
 * can be expanded or collapsed. Per-reply state lives in two maps keyed by the reply's id rather
 * than its position. expandMap holds the open flag, and adapterMap caches one sub-adapter per
 * reply, so this state survives rows shifting. convert does the full bind and creates any missing
 * entries. The group and child mutators edit both the model's rows and the cached sub-adapter,
 * then request a partial rebind through payload strings that convertPayloads handles.
 */
package com.evnovik.im.adapter.trends;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.model.trend.TrendsReplyModel;
import com.evnovik.im.core.model.trend.TrendsReplySubModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class TrendsReplyListAdapter extends BaseQuickAdapter < TrendsReplyModel, BaseViewHolder > {
	public static final Companion Companion = new Companion();
 	/**
 	 * Payload telling convertPayloads to re-apply only the expanded or collapsed state of the
 	 * nested list.
 	 */
 	private static String UPDATE_RV_VISIBLE = "update_rv_visible";
 	/**
 	 * Payload telling convertPayloads to refresh only the visibility of the read-replies control,
 	 * based on the current row count.
 	 */
 	private static String UPDATE_VIEW = "update_view";
	/**
	 * One sub-adapter per reply id, created lazily in convert and reused on every later bind, so
	 * sub-reply data persists while rows are recycled.
	 */
	private final Map<String,NewTrendsSubReplyListAdapter> adapterMap = new LinkedHashMap<>();
	/**
	 * Expanded flag per reply id; an entry must exist before expendOrCollapseRv or isExpand
	 * unboxes it.
	 */
	private final Map<String,Boolean> expandMap = new LinkedHashMap<>();
	private OnItemCustomClickListener mOnItemCustomClickLister;
	private final String TAG =  TrendsReplyListAdapter.class.getSimpleName();
	public void setOnItemCustomClickListener( OnItemCustomClickListener mOnItemClickLister) {
		this.mOnItemCustomClickLister = mOnItemClickLister;
	}

	/**
	 * Receives taps and long presses on sub-reply rows, with the outer position read when the
	 * event fires and the sub-reply taken from the model's rows.
	 */
	public static interface OnItemCustomClickListener {
		void onChildItemClick( View view, int groupPositiopn, TrendsReplySubModel item,int childPosition);
		void onChildLongClick( View view, int groupPosition, TrendsReplySubModel item,int childPosition);
	}
	public TrendsReplyListAdapter(int layoutResId) {
		super(layoutResId);
	}
	public TrendsReplyListAdapter() {
		this(R.layout.item_trend_reply);
	}
	@Override
	protected void convert(final BaseViewHolder helper, TrendsReplyModel item) {
		String commendId = getCommendId(helper.getPosition());
		/** 初始数据默认展开子评论
		 *  insert data 后 会重新进convert方法 需要判断expandMap中的key !!!!!!!!!
		 */
		if (expandMap.get(commendId)==null){
			expandMap.put(commendId,true);
		}

		RoundImageView roundImageView=helper.getView(com.rendara.bluebean.R.id.iv_avater);
		if (roundImageView!=null){
			String avatar = item!=null?item.getAvatar():null;
			ImageViewExtensionKt.loadAvatar(roundImageView, avatar!=null?avatar:"");
		}
		helper.setText(com.rendara.bluebean.R.id.tv_name, item != null ? item.getUserName() : null)
				.setText(com.rendara.bluebean.R.id.tv_content, item != null ? item.getContent() : null)
				.setText(com.rendara.bluebean.R.id.tv_time, DataUtils.getTimeAgo(item != null ? item.getCreateDate() : null))
				.addOnClickListener(R.id.tv_reply)
				.addOnClickListener(R.id.cl_read_reply);
		ConstraintLayout readReplyView = helper.getView(R.id.cl_read_reply);
		Integer replyTotal = item.getReplyList().getTotal();
		// Only an explicit total of 0 hides the control, and a null total shows it. For example, a
		// total of 3 with no loaded rows shows the control and forces the reply collapsed, so the
		// user sees the read-replies prompt instead of an empty list.
		if (replyTotal!=null && replyTotal==0){
			//未评论先隐藏评论
			readReplyView.setVisibility(View.GONE);
		}else {
			readReplyView.setVisibility(View.VISIBLE);
			//有评论&&没有评论的时候也可以隐藏
			if (item.getReplyList().getRows().size()==0){
				expandMap.put(commendId,false);
			}
		}

		//可伸缩的子recyclerView
		RecyclerView recyclerView =helper.getView(R.id.rv_sub_reply);
		NewTrendsSubReplyListAdapter trendsSubReplyAdapter = adapterMap.get(commendId);
		if (trendsSubReplyAdapter==null){
			trendsSubReplyAdapter = new NewTrendsSubReplyListAdapter();
			// The sub-adapter gets its own copy of the rows, so later edits must update both the
			// model's list and the adapter, as the mutators below do.
			trendsSubReplyAdapter.addData(new ArrayList<>(item.getReplyList().getRows()));
			adapterMap.put(commendId,trendsSubReplyAdapter);
		}
		if (recyclerView.getLayoutManager()==null){
			//子评论垂直布局
			recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		}
		// The total is re-applied on every bind, even to a cached sub-adapter, so it follows model
		// updates.
		Integer total = getItem(helper.getPosition()).getReplyList().getTotal();
		trendsSubReplyAdapter.setTotalNum(total);
		// Listeners are reset on each bind because the cached sub-adapter may now be shown by a
		// different holder. They call helper.getPosition() when the event fires and index into the
		// model's rows, not the sub-adapter's copy.
		trendsSubReplyAdapter.setOnItemLongClickListener((adapter, view, position) -> {
			if (mOnItemCustomClickLister!=null){
				mOnItemCustomClickLister.onChildLongClick(view,helper.getPosition(),getData().get(helper.getPosition()).getReplyList().getRows().get(position),position);
			}
			// Returning false leaves the long press unconsumed.
			return false;
		});
		trendsSubReplyAdapter.setOnItemChildClickListener((adapter, view, position) -> {
			if (mOnItemCustomClickLister!=null){
				mOnItemCustomClickLister.onChildItemClick(view,helper.getPosition(),getData().get(helper.getPosition()).getReplyList().getRows().get(position),position);
			}
		});
		//给子评论区设置adapt 并展开，折叠子评论
		expendOrCollapseRv(helper,item);

	}

	@Override
	protected void convertPayloads(BaseViewHolder helper, TrendsReplyModel item, List<Object> payloads) {
		// Only the first payload is examined; other values change nothing here.
		super.convertPayloads(helper, item, payloads);
		if (UPDATE_RV_VISIBLE.equals(payloads.get(0))){
			expendOrCollapseRv(helper,item);
		}else if (UPDATE_VIEW.equals(payloads.get(0))){
			ConstraintLayout readReplyView = helper.getView(R.id.cl_read_reply);
			// Unlike convert, this uses the loaded row count rather than the total, so removing
			// the last sub-reply hides the control.
			if (item.getReplyList().getRows().isEmpty()){
				readReplyView.setVisibility(View.GONE);
			}else {
				readReplyView.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Collapsing detaches the sub-adapter instead of hiding the view, so the nested list draws
	 * nothing while the cached adapter keeps its data for the next expand. The indicator turns 180
	 * degrees when open.
	 */
	private void expendOrCollapseRv(BaseViewHolder helper, TrendsReplyModel item) {
		String commendId = getCommendId(helper.getPosition());
		RecyclerView recyclerView =helper.getView(R.id.rv_sub_reply);
		if (expandMap.get(commendId)){
			recyclerView.setAdapter(adapterMap.get(commendId));
			if (helper!=null) helper.setText(R.id.tv_look_reply,mContext.getString(R.string.hide_reply));
			ImageView iv_indicator = helper.getView(R.id.iv_indicator);
			iv_indicator.setRotation(180);
		}else {
			recyclerView.setAdapter(null);
			if (helper!=null) helper.setText(R.id.tv_look_reply,mContext.getString(R.string.read_reply));
			ImageView iv_indicator = helper.getView(R.id.iv_indicator);
			iv_indicator.setRotation(0);
		}
	}

	/**
	 * Marks the reply open and rebinds with UPDATE_RV_VISIBLE, so only the nested list, label and
	 * indicator refresh.
	 */
	public void expandGroup(int groupPosition){
		String commendId = getCommendId(groupPosition);
		expandMap.put(commendId,true);
		notifyItemChanged(groupPosition,UPDATE_RV_VISIBLE);
	}

	/**
	 * Drops the reply's map entries before removing the row, because the id is read from the data
	 * at that position. After the removal, that position points at the next reply.
	 */
	public void deleteGroup(int groupPosition) {
		String commendId = getCommendId(groupPosition);
		expandMap.remove(commendId);
		adapterMap.remove(commendId);
		getData().remove(groupPosition);
		notifyItemRemoved(groupPosition);
	}

	/**
	 * Counterpart of expandGroup; the cached sub-adapter stays in adapterMap.
	 */
	public void collapseGroup(int groupPosition){
		String commendId = getCommendId(groupPosition);
		expandMap.put(commendId,false);
		notifyItemChanged(groupPosition,UPDATE_RV_VISIBLE);
	}
	/**
	 * Replaces the model's rows and hands childList to the cached sub-adapter, then refreshes the
	 * control and opens the reply. The reply must have been bound once so that its sub-adapter
	 * exists; otherwise requireNonNull throws.
	 */
	public void setChildNewDataList(int groupPosition, List<TrendsReplySubModel> childList) {
		String commendId = getCommendId(groupPosition);
		getData().get(groupPosition).getReplyList().getRows().clear();
		getData().get(groupPosition).getReplyList().getRows().addAll(childList);
		NewTrendsSubReplyListAdapter adapter = adapterMap.get(commendId);
		if (adapter!=null){
			adapter.setNewData(childList);
		}
		adapterMap.put(commendId,Objects.requireNonNull(adapter));
		notifyItemChanged(groupPosition,UPDATE_VIEW);
		expandGroup(groupPosition);
	}
	/**
	 * Unboxes the stored flag, so the reply needs an entry, which is set on its first bind.
	 */
	public boolean isExpand(int groupPosition){
		String commendId = getCommendId(groupPosition);
		return expandMap.get(commendId);

	}
	/**
	 * Appends to both lists so that positions in the model rows and in the sub-adapter stay
	 * aligned for the click callbacks.
	 */
	public void addChildData(int groupPosition,TrendsReplySubModel item) {
		String commendId = getCommendId(groupPosition);
		getData().get(groupPosition).getReplyList().getRows().add(item);
		NewTrendsSubReplyListAdapter adapter = adapterMap.get(commendId);
		if (adapter!=null){
			adapter.addData(item);
		}
		adapterMap.put(commendId,Objects.requireNonNull(adapter));
		notifyItemChanged(groupPosition,UPDATE_VIEW);
		expandGroup(groupPosition);

	}
	/**
	 * childPosition is used only to rebind that sub-row with the sub-adapter's UPDATE_VIEW payload
	 * after the append.
	 */
	public void addChildDataList(int groupPosition,int childPosition,List<TrendsReplySubModel> childList) {
		String commendId = getCommendId(groupPosition);
		getData().get(groupPosition).getReplyList().getRows().addAll(childList);
		NewTrendsSubReplyListAdapter adapter = adapterMap.get(commendId);
		if (adapter!=null){
			adapter.addData(childList);
		}
		if (adapter!=null){
			adapter.notifyItemChanged(childPosition,NewTrendsSubReplyListAdapter.Companion.getUPDATE_VIEW());
		}
		adapterMap.put(commendId,Objects.requireNonNull(adapter));
		notifyItemChanged(groupPosition,UPDATE_VIEW);
		expandGroup(groupPosition);


	}
	/**
	 * Rebinds one sub-row in place without touching the outer row or its expansion.
	 */
	public void updateChildData(int groupPosition,int childPosition) {
		String commendId = getCommendId(groupPosition);
		NewTrendsSubReplyListAdapter adapter = adapterMap.get(commendId);
		if (adapter!=null){
			adapter.notifyItemChanged(childPosition,NewTrendsSubReplyListAdapter.Companion.getUPDATE_VIEW());
		}
		adapterMap.put(commendId,Objects.requireNonNull(adapter));
	}
	/**
	 * Removes by index from both lists to keep them aligned. Emptying the rows makes UPDATE_VIEW
	 * hide the control, while expandGroup still marks the reply open.
	 */
	public void deleteChildData(int groupPosition,int childPosition) {
		String commendId = getCommendId(groupPosition);
		getData().get(groupPosition).getReplyList().getRows().remove(childPosition);
		NewTrendsSubReplyListAdapter adapter = adapterMap.get(commendId);
		if (adapter!=null){
			adapter.remove(childPosition);
		}
		adapterMap.put(commendId,Objects.requireNonNull(adapter));
		notifyItemChanged(groupPosition,UPDATE_VIEW);
		expandGroup(groupPosition);
	}

	/**
	 * Every map lookup goes through this id, so a reply without an id throws instead of sharing a
	 * null key.
	 */
	private String getCommendId(int groupPosition) {
		return  Objects.requireNonNull(getData().get(groupPosition).getId());
	}

	public OnItemCustomClickListener getMOnItemCustomClickLister() {
		return mOnItemCustomClickLister;
	}

	public void setMOnItemCustomClickLister(OnItemCustomClickListener mOnItemCustomClickLister) {
		this.mOnItemCustomClickLister = mOnItemCustomClickLister;
	}

	/**
	 * Returns the field itself, so callers' edits change the cached state.
	 */
	public Map<String, NewTrendsSubReplyListAdapter> getAdapterMap() {
		return adapterMap;
	}

	public Map<String, Boolean> getExpandMap() {
		return expandMap;
	}

	/**
	 * Exposes the payload keys so other classes can send matching notifications.
	 */
	public static final class Companion {
		private Companion() {}

		public final String getUPDATE_RV_VISIBLE() {
			return TrendsReplyListAdapter.UPDATE_RV_VISIBLE;
		}

		public final String getUPDATE_VIEW() {
			return TrendsReplyListAdapter.UPDATE_VIEW;
		}
	}
}
