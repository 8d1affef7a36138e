/*
 * Binds one row per visibility option string, tracking per-option selected and expanded flags in
 * two maps keyed by the option text. Each bind resolves both flags, creating false entries for
 * unseen options, then sets the arrow, check mark, sub-panels and description from them. Callers
 * read and change the flags through the exposed maps, which take effect on the next bind. Default
 * text colours and check icon are captured from the first bound row and reapplied on every bind,
 * so the red styling of the "don't share" row does not leak into recycled rows.
 */
package com.evnovik.im.adapter.trends;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SelectActionAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * Keyed by the option text; an option gets a false entry the first time it is bound, and
     * insertion order follows first bind order.
     */
    private final Map<String, Boolean> isSelectMap = new LinkedHashMap<>();
    private final Map<String, Boolean> isExpandMap = new LinkedHashMap<>();
    /**
     * Label text for the expanded group panel; an empty string keeps that label hidden.
     */
    private String groupStrName = "";
    private String friendStrName = "";
    private ColorStateList defaultFriendColor;
    private ColorStateList defaultGroupColor;
    /**
     * Held as a ConstantState so each bind gets a fresh Drawable via newDrawable rather than
     * sharing one instance across rows.
     */
    private Drawable.ConstantState defaultSelectState;
    /**
     * Defaults are read once, from whichever row binds first, so every row is assumed to inflate
     * the same layout.
     */
    private boolean defaultsCaptured;

    public final String getGroupStrName() {
        return this.groupStrName;
    }

    public final void setGroupStrName(String groupStrName) {
        Intrinsics.checkParameterIsNotNull(groupStrName, "<set-?>");
        this.groupStrName = groupStrName;
    }

    public final String getFriendStrName() {
        return this.friendStrName;
    }

    public final void setFriendStrName(String friendStrName) {
        Intrinsics.checkParameterIsNotNull(friendStrName, "<set-?>");
        this.friendStrName = friendStrName;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, String item) {
        boolean isSelected;
        boolean isExpanded;
        Intrinsics.checkParameterIsNotNull(baseViewHolder, "helper");
        // A missing entry means a new option: it is stored as false, so later lookups return a
        // non-null value.
        if (this.isSelectMap.get(item) == null) {
            Map<String, Boolean> selectMap = this.isSelectMap;
            if (item != null) {
                selectMap.put(item, false);
                isSelected = false;
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } else {
            Boolean selected = this.isSelectMap.get(item);
            if (selected != null) {
                isSelected = selected.booleanValue();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (this.isExpandMap.get(item) == null) {
            Map<String, Boolean> expandMap = this.isExpandMap;
            if (item != null) {
                expandMap.put(item, false);
                isExpanded = false;
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } else {
            Boolean expanded = this.isExpandMap.get(item);
            if (expanded != null) {
                isExpanded = expanded.booleanValue();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Rotation is set in both branches because a recycled holder may still carry the other
        // state: 180 degrees when expanded, 0 when collapsed.
        if (isExpanded) {
            View view = baseViewHolder.getView(R.id.iv_arrow);
            Intrinsics.checkExpressionValueIsNotNull(view, "helper.getView<ImageView>(R.id.iv_arrow)");
            ((ImageView) view).setRotation(180.0f);
        } else {
            View view = baseViewHolder.getView(R.id.iv_arrow);
            Intrinsics.checkExpressionValueIsNotNull(view, "helper.getView<ImageView>(R.id.iv_arrow)");
            ((ImageView) view).setRotation(0.0f);
        }
        // setVisible hides the check mark while keeping its space, whereas setGone removes both
        // sub-panels unless the option is expanded. The two panels' clicks go to the adapter's
        // child-click listener.
        baseViewHolder.setText(com.rendara.bluebean.R.id.tv_title, item).setVisible(R.id.iv_select, isSelected).setGone(R.id.cl_friend, isExpanded).setGone(R.id.cl_group, isExpanded).addOnClickListener(R.id.cl_friend).addOnClickListener(R.id.cl_group);
        // Restore the layout's colours and check icon, which the "don't share" option may have changed.
        TextView tvContacts = baseViewHolder.getView(R.id.tv_from_contacts);
        TextView tvGroup = baseViewHolder.getView(R.id.tv_from_group);
        ImageView ivSelect = baseViewHolder.getView(R.id.iv_select);
        if (!this.defaultsCaptured) {
            this.defaultFriendColor = tvContacts.getTextColors();
            this.defaultGroupColor = tvGroup.getTextColors();
            Drawable selectDrawable = ivSelect.getDrawable();
            this.defaultSelectState = selectDrawable == null ? null : selectDrawable.getConstantState();
            this.defaultsCaptured = true;
        }
        // The reset must come before the description branch so that the dont_share branch can
        // override it, and every other option starts from the captured defaults.
        tvContacts.setTextColor(this.defaultFriendColor);
        tvGroup.setTextColor(this.defaultGroupColor);
        ivSelect.setImageDrawable(this.defaultSelectState == null ? null : this.defaultSelectState.newDrawable(this.mContext.getResources()));
        // The description is picked by comparing the item with localized strings. An item matching
        // none of them keeps whatever tv_des last showed.
        if (Intrinsics.areEqual((Object) item, (Object) this.mContext.getString(R.string.public_to_all))) {
            baseViewHolder.setText(R.id.tv_des, this.mContext.getString(R.string.public_to_all_des));
        } else if (Intrinsics.areEqual((Object) item, (Object) this.mContext.getString(R.string.friend_can_see))) {
            baseViewHolder.setText(R.id.tv_des, this.mContext.getString(R.string.friend_can_see_des));
        } else if (Intrinsics.areEqual((Object) item, (Object) this.mContext.getString(R.string.only_self))) {
            baseViewHolder.setText(R.id.tv_des, this.mContext.getString(R.string.only_self_des));
        } else if (Intrinsics.areEqual((Object) item, (Object) this.mContext.getString(R.string.share_to_who))) {
            // Only share_to_who and dont_share explicitly show the arrow here.
            baseViewHolder.setText(R.id.tv_des, this.mContext.getString(R.string.share_to_des)).setGone(R.id.iv_arrow, true);
        } else if (Intrinsics.areEqual((Object) item, (Object) this.mContext.getString(R.string.dont_share))) {
            BaseViewHolder gone = baseViewHolder.setText(R.id.tv_des, this.mContext.getString(R.string.dont_share_des)).setGone(R.id.iv_arrow, true);
            Context context = this.mContext;
            Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
            BaseViewHolder textColor = gone.setTextColor(R.id.tv_from_contacts, context.getResources().getColor(R.color.color_ff4242));
            textColor.setTextColor(R.id.tv_from_group, context.getResources().getColor(R.color.color_ff4242)).setImageDrawable(R.id.iv_select, this.mContext.getDrawable(R.drawable.ic_gou_red));
        }
        // When expanded, each label shows only if its name is non-empty: with groupStrName "" and
        // friendStrName "Ann", only tv_from_contacts is visible.
        if (isExpanded) {
            baseViewHolder.setText(R.id.tv_from_group, this.groupStrName).setText(R.id.tv_from_contacts, this.friendStrName).setGone(R.id.tv_from_group, !Intrinsics.areEqual((Object) this.groupStrName, (Object) "")).setGone(R.id.tv_from_contacts, !Intrinsics.areEqual((Object) this.friendStrName, (Object) ""));
        }
    }

    /**
     * Returns the live map, not a copy, so writes by callers change what the next bind shows.
     */
    public final Map<String, Boolean> isSelectMap() {
        return this.isSelectMap;
    }

    public final Map<String, Boolean> isExpandMap() {
        return this.isExpandMap;
    }

    public SelectActionAdapter(int layoutResId) {
        super(layoutResId);
    }

    /**
     * When bit 0 of mask is set, layoutResId is ignored and the default layout is used.
     */
    public SelectActionAdapter(int layoutResId, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? R.layout.item_trends_private : layoutResId);
    }

    public SelectActionAdapter() {
        // Bit 0 of mask 1 is set, so the 0 passed as layoutResId is discarded and
        // item_trends_private is used.
        this(0, 1, null);
    }
}
