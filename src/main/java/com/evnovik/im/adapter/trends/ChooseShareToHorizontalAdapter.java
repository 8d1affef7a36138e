/*
 * Shows a horizontal row of members, each cell with an avatar and a name. onCreateViewHolder
 * inflates item_horizontal, and the ViewHolder looks up the head, delete and name views once.
 * onBindViewHolder then fills the name and avatar from the member at that position. The two
 * comparison overrides match items by object identity and compare their content by user id.
 */
package com.evnovik.im.adapter.trends;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.Utils;
import com.evnovik.im.core.model.MyMemberBean;

/**
 * description  选择分享对象
 */
public final class ChooseShareToHorizontalAdapter extends BaseRecyclerViewAdapter<MyMemberBean, ChooseShareToHorizontalAdapter.ViewHolder> {
    /**
     * Used only in onCreateViewHolder to get the LayoutInflater for each new cell.
     */
    private final Context context;
    /**
     * Holds the most recently inflated cell view; every onCreateViewHolder call overwrites it.
     */
    private View mInflate;


    public ChooseShareToHorizontalAdapter(Context context) {
        super();
        this.context = context;

    }

    @Override
    protected boolean areContentsTheSame(MyMemberBean oldItem, MyMemberBean newItem){
        // Null-safe user id equality: ids "u1" and "u1" match, null and null match, and null
        // against "u1" does not.
        return oldItem.getUserId() == null ? newItem.getUserId() == null : oldItem.getUserId().equals(newItem.getUserId());
    }

    @Override
    public void onBindViewHolder(final ChooseShareToHorizontalAdapter.ViewHolder holder, final int position){
        // The position indexes getData() directly, so it must lie within that list's bounds.
        final MyMemberBean item =  getData().get(position);


       // An empty or null name clears the label.
       if (!TextUtils.isEmpty(item.getName())){
           holder.getNameTv().setText(item.getName());
       } else {
           holder.getNameTv().setText("");
       }

       PictureHelper.INSTANCE.loadImageAvatar(item.getAvatar(),holder.getHeadIv());

    }


    @Override
    public ChooseShareToHorizontalAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        // The view is inflated with the parent so its layout params resolve, but it is not
        // attached (false), because RecyclerView attaches cells itself.
        mInflate = LayoutInflater.from(context).inflate(R.layout.item_horizontal, viewGroup, false);

        return new ViewHolder(mInflate);
    }

    @Override
    protected boolean areItemsTheSame(MyMemberBean oldItem, MyMemberBean newItem) {
        // Only the same object instance counts as the same item; two separate beans with equal
        // user ids do not match here.
        return oldItem == newItem;
    }


    public final class ViewHolder extends BaseRecyclerViewAdapter<MyMemberBean, ViewHolder>.BaseViewHolder {

        private final ImageView headIv;
        private final ImageView deleteIv;
        private final TextView nameTv;

        public ViewHolder(View itemView) {
            super(itemView);
            // The head and name ids come from com.rendara.bluebean.R while the delete id comes
            // from the app's R; all three are looked up in the inflated item view.
            headIv = (ImageView) Utils.findViewsById(itemView, com.rendara.bluebean.R.id.item_horizontal_head);

            deleteIv = (ImageView) Utils.findViewsById(itemView, R.id.item_horizontal_delete);

            nameTv = (TextView) Utils.findViewsById(itemView, com.rendara.bluebean.R.id.item_horizontal_name);
        }

        /**
         * onBindViewHolder never touches the delete icon; code outside this adapter reaches it
         * through this getter.
         */
        public final ImageView getDeleteIv() {
            return this.deleteIv;
        }

        public final ImageView getHeadIv() {
            return this.headIv;
        }


        public final TextView getNameTv() {
            return this.nameTv;
        }

    }


}
