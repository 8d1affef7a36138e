/*
 * Turns a horizontal scroll view into a swipe-to-reveal row: its one child is a LinearLayout
 * holding a content panel and a button panel. onLayout widens that child so the content fills the
 * view's width and the button sits just past the right edge. Move events reach the superclass,
 * which does the dragging. On release, onTouchEvent snaps the row fully open or fully closed,
 * using isLeft to remember which state it was in. reset() puts the row back to closed.
 */
package com.rendara.bluebean;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class MyRecyclerViewItem extends HorizontalScrollView {
    /**
     * True while the row is closed (scrolled to 0, button hidden). Only a release past the
     * threshold or reset() changes it.
     */
    private boolean isLeft = true;
    /**
     * Width in pixels of the hidden button, set once from 80 dp. It sizes the button in onLayout
     * and is the scroll target when the row is fully open.
     */
    private int buttonWidth;
    private DisplayMetrics scale;

    public MyRecyclerViewItem(Context context) {
        super(context);
        init();
    }

    /**
     * 在XML中实例化时调用
     */
    public MyRecyclerViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyRecyclerViewItem(Context context, AttributeSet attrs, int defstyleAttr) {
        super(context, attrs, defstyleAttr);
        init();
    }

    /**
     * Every constructor calls this; scale must be assigned before dp2px uses it.
     */
    private void init() {

        //获取屏幕显示参数
        scale = getContext().getResources().getDisplayMetrics();
        //将dp转成px，获得button的宽度
        buttonWidth = dp2px(80);
    }

    /**
     * 设置root、content以及button的宽高和位置
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.i(this.getClass().getSimpleName(), l + "-" + t + "-" + r + "-" + b);

        // Each of root, content and button is cast to LinearLayout, so another layout structure
        // throws ClassCastException. Root is laid out as measured width plus buttonWidth, and the
        // button starts exactly where content ends.
        LinearLayout root = (LinearLayout) getChildAt(0);
        //获得content的内容
        LinearLayout content = (LinearLayout) root.getChildAt(0);
        //获得button即按钮的内容
        LinearLayout button = (LinearLayout) root.getChildAt(1);

        //设置root的宽高以及位置
        root.layout(root.getLeft(), root.getTop(), root.getLeft() + getMeasuredWidth() + buttonWidth, root.getBottom());
        //设置content的宽高以及位置
        content.layout(content.getLeft(), content.getTop(), content.getLeft() + getMeasuredWidth(), content.getBottom());
        //设置button的宽高以及位置
        button.layout(content.getLeft() + getMeasuredWidth(), content.getTop(), content.getLeft() + getMeasuredWidth() + buttonWidth, content.getBottom());
    }

    /**
     * 滚动到最初位置即button隐藏的位置
     */
    public void reset() {
        // isLeft is cleared here as well, so the next release is judged from the closed state.
        isLeft = true;
        scrollTo(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Down is consumed without reaching the superclass.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i(this.getClass().getSimpleName(), "down");
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            Log.i(this.getClass().getSimpleName(), "up");

            // From closed, dragging more than 70 px opens the row. With buttonWidth 160 px (80 dp
            // at density 2), a release at scrollX 71 snaps to 160, and a release at 70 snaps back
            // to 0.
            if (isLeft) {
                if (getScrollX() > (70)) {
                    isLeft = false;
                    smoothScrollTo(buttonWidth, 0);
                } else {
                    smoothScrollTo(0, 0);
                }
            } else {
                // From open, the row closes once it has been dragged back more than 70 px. With
                // buttonWidth 160, a release at scrollX 89 closes it and a release at 90 keeps it
                // open.
                if (getScrollX() < (buttonWidth - 70)) {
                    isLeft = true;
                    smoothScrollTo(0, 0);
                } else {
                    smoothScrollTo(buttonWidth, 0);
                }
            }

            return true;
        }
        // Move and other actions fall through to HorizontalScrollView, which performs the
        // finger-following scroll.
        Log.i(this.getClass().getSimpleName(), "end");
        return super.onTouchEvent(ev);
    }

    /**
     * The cast truncates, so a result of 159.9 px becomes 159.
     */
    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, scale);
    }

}
