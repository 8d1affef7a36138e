/*
 * Shows backup options as a list of checkbox rows and tracks which ones the user has selected.
 * Binding copies each BackUpItem's enabled, selected and label values onto its checkbox. A click
 * on the row, or a finished touch on the checkbox, flips the item's selected flag and reports the
 * position to an optional listener. selectItems then reads the flags back as a list of item types.
 */
package com.evnovik.im.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.listener.OnUpdateCountListener;
import com.evnovik.im.core.model.BackUpItem;

import java.util.ArrayList;

public final class BackUpSelectAdapter extends BaseQuickAdapter<BackUpItem, BackUpSelectAdapter.ViewHolder> {

    private OnUpdateCountListener onUpdateCountListener;

    public BackUpSelectAdapter(int resId) {
        super(resId);
    }

    public BackUpSelectAdapter() {
        this(R.layout.item_back_up_select);
    }

    public final void setOnUpdateCountListener(OnUpdateCountListener onUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener;
    }

    /**
     * Collects getType of every selected item in data order and returns an empty list when nothing
     * is selected; for example, items of types 1, 2 and 3 with only 1 and 3 selected give [1, 3].
     */
    public final ArrayList<Integer> selectItems() {
        ArrayList<Integer> list = new ArrayList<>();
        for (BackUpItem it : getData()) {
            if (it.getSelect()) {
                list.add(it.getType());
            }
        }
        return list;
    }

    @Override
    protected void convert(ViewHolder helper, BackUpItem item) {
        helper.setEnabled(com.rendara.bluebean.R.id.cbToggle, item.getEnable())
                .setChecked(com.rendara.bluebean.R.id.cbToggle, item.getSelect())
                .setText(com.rendara.bluebean.R.id.cbToggle, item.getContent());
        CheckBox checkBox = helper.getView(com.rendara.bluebean.R.id.cbToggle);
        // Selected state is set only for an item that is disabled but selected, so such a row can
        // be styled apart from an ordinary checked one.
        checkBox.setSelected(!item.getEnable() && item.getSelect());
    }

    public final class ViewHolder extends BaseViewHolder {
        public ViewHolder(final View itemView) {
            super(itemView);
            /**条目点击事件*/
            itemView.setOnClickListener(v -> sendEvent(itemView));
            /**复选框触摸事件*/
            ((CheckBox) itemView.findViewById(R.id.cbToggle)).setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendEvent(itemView);
                }
                // Returning true consumes every touch, so the checkbox never toggles itself; its
                // checked state changes only through sendEvent, which keeps it in step with the
                // item.
                return true;
            });
        }

        /**
         * Toggles the bound item and mirrors the result on the checkbox before notifying the
         * listener, so the listener already sees the new flag.
         */
        private void sendEvent(View itemView) {
            int pos = getAdapterPosition();
            // -1 means the holder has no adapter position
            if (pos != -1) {
                BackUpItem item = getData().get(pos);
                // Disabled items keep the selection they were bound with; clicks on them change
                // nothing and send no update.
                if (!item.getEnable()) {
                    return;
                }
                item.setSelect(!item.getSelect());
                CheckBox cbToggle = (CheckBox) itemView.findViewById(R.id.cbToggle);
                cbToggle.setChecked(item.getSelect());
                // The field is read once into a local, so the null check and the call use the same
                // listener.
                OnUpdateCountListener listener = onUpdateCountListener;
                if (listener != null) {
                    listener.onUpdateCount(getAdapterPosition());
                }
            }
        }
    }
}
