/*
 * Header block shown above the indexed contacts list, with four entries (add contacts, group chat,
 * invite friends, recommended friend) and a numeric badge. Each entry's click goes to one shared
 * OnItemChildClickListener, which gets the clicked view and the adapter position, so the receiver
 * tells entries apart by view id. toggleDot changes the badge state in the first header model and
 * redraws; onBindContentViewHolder reads that state back.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeView;

import com.evnovik.im.R;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.listener.OnItemChildClickListener;
import com.evnovik.im.common.widget.index.EntityWrapper;
import com.evnovik.im.common.widget.index.IndexableHeaderAdapter;
import com.evnovik.im.core.model.ContactsHeaderModel;

import java.util.List;

/**
 * 通讯录分组列表头部adapter
 */
public final class ContactsHeaderAdapter extends IndexableHeaderAdapter<ContactsHeaderModel> {

    private OnItemChildClickListener onItemChildClickListener;
    /**
     * index, indexTitle and list are the same values passed to the superclass, kept here only so
     * the getters can return them.
     */
    private final String index;
    private final String indexTitle;
    private final List<ContactsHeaderModel> list;

    public final String getIndex() {
        return index;
    }

    public final String getIndexTitle() {
        return indexTitle;
    }

    public final List<ContactsHeaderModel> getList() {
        return list;
    }


    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
        View contentView = ViewExtensionKt.inflate(parent, R.layout.address_list_headview);
        return new ViewHolder(contentView);
    }

    public final void setOnItemChildClickListener(OnItemChildClickListener onItemChildClickListener) {
        this.onItemChildClickListener = onItemChildClickListener;
    }

    /**
     * Works on the first wrapped header entry only, so the header list must hold at least one
     * entry or get(0) fails. Both the show flag and the count are set, and the whole adapter is
     * redrawn so the badge updates.
     */
    public void toggleDot(boolean show, int total) {
        Object datas = getDatas().get(0);

        ((ContactsHeaderModel)((EntityWrapper) datas).getData()).setShowDot(show);

        ContactsHeaderModel contactsHeaderModel = (ContactsHeaderModel)((EntityWrapper) datas).getData();
        contactsHeaderModel.setCount(total);

        notifyDataSetChanged();

    }


    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, ContactsHeaderModel data) {
        View view = holder.itemView;
        BGABadgeView dotView = (BGABadgeView) view.findViewById(R.id.ivContactsDot);
        // The badge shows only when the flag is on and the count is non-zero: showDot true with
        // count 0 still hides it.
        dotView.setVisibility((data != null && data.getShowDot() && data.getCount() != 0) ? View.VISIBLE : View.GONE);

        ((BGABadgeView) view.findViewById(R.id.ivContactsDot)).showTextBadge(String.valueOf(data != null ? Integer.valueOf(data.getCount()) : null));

    }



    @Override
    public int getItemViewType() {
        return 1;
    }


    /**
     * Click handlers are set up in an instance initializer, which Java runs after super(view) has
     * set itemView, so the lookups find the row's views.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {

        {
            LinearLayout llAddContacts = (LinearLayout) itemView.findViewById(R.id.llAddContacts);
            llAddContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // 隐藏数量角标
                    toggleDot(false, 0);

                    OnItemChildClickListener onItemChildClickListener = ContactsHeaderAdapter.this.onItemChildClickListener;
                    if (onItemChildClickListener != null) {
                        onItemChildClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });

            LinearLayout llGroupChat = (LinearLayout) itemView.findViewById(R.id.llGroupChat);
            llGroupChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    OnItemChildClickListener onItemChildClickListener = ContactsHeaderAdapter.this.onItemChildClickListener;
                    if (onItemChildClickListener != null) {
                        onItemChildClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });

            LinearLayout llInviteFriends = (LinearLayout) itemView.findViewById(R.id.llInviteFriends);
            llInviteFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    OnItemChildClickListener onItemChildClickListener = ContactsHeaderAdapter.this.onItemChildClickListener;
                    if (onItemChildClickListener != null) {
                        onItemChildClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });

            LinearLayout llRecommendFriend = (LinearLayout) itemView.findViewById(R.id.llRecommendFriend);
            llRecommendFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    OnItemChildClickListener onItemChildClickListener = ContactsHeaderAdapter.this.onItemChildClickListener;
                    if (onItemChildClickListener != null) {
                        onItemChildClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }

        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The stored fields just mirror the arguments given to the superclass constructor.
     */
    public ContactsHeaderAdapter(String index, String indexTitle, List<ContactsHeaderModel> list) {
        super(index, indexTitle, list);
        this.index = index;
        this.indexTitle = indexTitle;
        this.list = list;
    }

}
