/*
 * Shows recommended friends, each with an avatar, a shortened nickname, a source remark, and
 * say-hi and add buttons. The base adapter diffs rows by id and by every bound field. Button
 * listeners are attached once when a holder is created. On click, they report the holder's layout
 * position to the listener registered through setOnItemClickListener.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.model.RecommendModel;

import java.util.Arrays;
import java.util.Objects;

public final class RecommendAdapter extends BaseRecyclerViewAdapter<RecommendModel, RecommendAdapter.ViewHolder> {
    /**
     * Read when a button is clicked, not when a row is created, so a listener set after rows exist
     * still receives clicks.
     */
    RecommendAdapter.OnItemClickListener onClickListener;

    /**
     * Both callbacks receive the whole row view, not the clicked button, together with the row's
     * layout position.
     */
    public interface   OnItemClickListener{
          void onClickSayHi(View v, int position) ;
          void onClickAdd(View v, int position);
    }


    @Override
    protected boolean areItemsTheSame(RecommendModel oldItem, RecommendModel newItem) {
        // Null-safe id comparison: a null model and a model with a null id both produce a null
        // key.
        return Objects.equals(oldItem != null  ? oldItem.getId(): null , newItem != null ? newItem.getId(): null);
    }

    @Override
    protected boolean areContentsTheSame(RecommendModel oldItem, RecommendModel newItem) {
        // Contents match on every bound field, so a change to mobile, name, avatar or source
        // rebinds the row through the diff.
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        return Objects.equals(oldItem.getMobile(), newItem.getMobile())
                && Objects.equals(oldItem.getName(), newItem.getName())
                && Objects.equals(oldItem.getAvatar(), newItem.getAvatar())
                && Objects.equals(oldItem.getType(), newItem.getType())
                && Objects.equals(oldItem.getMobileName(), newItem.getMobileName());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecommendModel data = getData().get(position);
        View itemView = holder.itemView;
        PictureHelper.INSTANCE.loadImageAvatar(data.getAvatar(),(RoundImageView) itemView.findViewById(R.id.ivAvatar));
        TextView textView = (TextView) itemView.findViewById(R.id.tvNick);
        // The name is shortened by dealEllipsisStr with a limit of 8.
        textView.setText(StringUtils.dealEllipsisStr(data.getName(), 8));
        Integer type = data.getType();
        String reMark;
        // Only a type equal to 0 means the recommendation comes from contacts. Null and any other
        // value fall through to the common-friend remark.
        if (type == null || type != 0) {
            reMark = itemView.getContext().getString(R.string.from_common_friend);
            Object[] formatArgs = new Object[1];
            formatArgs[0] = "";
            // The common-friend string is formatted with an empty string as its single argument.
            reMark = String.format(reMark, Arrays.copyOf(formatArgs, formatArgs.length));
        } else {
               // The contact remark appends the mobile name in parentheses. For example, mobile
               // name "Home" gives the from-contact text followed by "(Home)".
               reMark = itemView.getContext().getString(R.string.from_contact) + "(" + data.getMobileName() + ")";
        }
        TextView tvReMark = (TextView) itemView.findViewById(R.id.tvReMark);
        tvReMark.setText(reMark);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_recommend_friend));
        final View itemView = holder.itemView;
        if (itemView != null) {
            ((Button) itemView.findViewById(R.id.btnTell)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    // getLayoutPosition gives the row's position as currently laid out, matching
                    // what the user tapped.
                    onClickListener.onClickSayHi(itemView, holder.getLayoutPosition());
                }
            });
            ((Button) itemView.findViewById(R.id.btnAccept)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    onClickListener.onClickAdd(itemView, holder.getLayoutPosition());
                }
            });
        }
        return holder;
    }

    public final void setOnItemClickListener(OnItemClickListener  onClickListener) {
        this.onClickListener = onClickListener;
    }

    public final class  ViewHolder extends BaseRecyclerViewAdapter<RecommendModel, ViewHolder>.BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }


    }
}
