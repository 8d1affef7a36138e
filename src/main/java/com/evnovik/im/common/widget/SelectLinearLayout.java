/*
 * Holds the horizontal strip of picked members and shows or hides it as a whole. After inflation
 * it makes sure a child with id selectRecyclerView exists, and adds one only when the layout file
 * lacks it.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.common.R;

/**
 * The strip of picked members at the top of the pickers: a horizontal list (selectRecyclerView),
 * shown only while something is picked.
 */
public class SelectLinearLayout extends LinearLayout {
    public SelectLinearLayout(Context context) {
        this(context, null);
    }

    public SelectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after super, so children declared in XML are already attached; a list declared in
        // XML keeps its own settings.
        if (findViewById(R.id.selectRecyclerView) == null) {
            RecyclerView list = new RecyclerView(getContext());
            list.setId(R.id.selectRecyclerView);
            list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void display(boolean show) {
        // GONE rather than INVISIBLE, so a hidden strip takes no space.
        setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
