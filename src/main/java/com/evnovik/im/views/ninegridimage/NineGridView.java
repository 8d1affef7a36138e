/*
 * Shows up to four images in a grid. setAdapter caps the count, picks rows and columns with
 * initMatrix, trims or fills the children through the adapter, and puts the number of hidden
 * images on the last cell. onMeasure turns the grid into a cell size and its own height, and
 * onLayout places each child and sets a click listener that reports the image position. Removed
 * children go into a weak pool through the hierarchy listener, and new positions ask that pool
 * first, so the adapter can refill a recycled view.
 */
package com.evnovik.im.views.ninegridimage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnovik.im.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class NineGridView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {

    private NineGridAdapter mAdapter;
    private OnImageClickListener mListener;

    //最多显示的图片数量
    private int maxImageSize = 4;
    //行数
    private int mRows;
    //列数
    private int mColumns;
    //子View宽度
    private int mChildWidth;
    //子View高度
    private int mChildHeight;

    //ImageView水平和垂直间隔
    private int mSpace;

    //ImageView对象池 复用的View
    private SimpleWeakObjectPool<View> IMAGE_POOL;

    /**
     * Rebuilt in order on each non-empty setAdapter, one entry per shown child; null until the
     * first such call.
     */
    private List<NiceImageView> mImageViews;

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private void initView(Context context) {
        // Listening to its own hierarchy lets onChildViewRemoved hand every removed child to the
        // pool.
        setOnHierarchyChangeListener(this);
        IMAGE_POOL = new SimpleWeakObjectPool<View>(5);
        // 4 dp in pixels for this display; setSpace later replaces it with a raw pixel value.
        mSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
    }

    public void setAdapter(NineGridAdapter adapter) {
        // A null or empty adapter drops every child, and each removal lands in the pool through
        // onChildViewRemoved.
        if (adapter == null || adapter.getCount() <= 0) {
            removeAllViews();
            if (mImageViews != null) {
                mImageViews.clear();
            }
            mAdapter = adapter;
            return;
        }
        if (mImageViews == null) {
            mImageViews = new ArrayList<>();
        } else {
            mImageViews.clear();
        }
        mAdapter = adapter;
        // The old count is read before trimming, so that removeScrapViews knows how many views are
        // extra: 4 old children and 2 to show removes indexes 2 and 3.
        int childSize = getChildCount();
        int adapterSize = showNum();
        initMatrix(adapterSize);
        removeScrapViews(childSize, adapterSize);
        addChildrenData(adapter);
        //8显示更多
        if (adapter.getCount() > maxImageSize) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof NiceImageView) {
                    NiceImageView imageView = (NiceImageView) view;
                    if (i == maxImageSize - 1) {
                        imageView.setMoreNum(adapter.getCount() - maxImageSize);
                    } else {
                        imageView.setMoreNum(0);
                    }
                }
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof NiceImageView) {
                    ((NiceImageView) view).setMoreNum(0);
                }
            }
        }
        //9请求重新布局
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Children added without an adapter still get a grid sized by their count.
        if ((mRows == 0 || mColumns == 0) && mAdapter == null) {
            initMatrix(childCount);
        }

        //a计算自身的宽
        int expectWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // The width comes mostly from the parent's spec; the expected width is only the padding
        // plus the minimum width.
        int selfWidth = resolveSizeAndState(expectWidth, widthMeasureSpec, 1);
        //b计算出所有的的宽高
        expectWidth = selfWidth - getPaddingLeft() - getPaddingRight();
        if (childCount <= 1) {
            mChildWidth = expectWidth;
            // A single image takes the full width at a fixed height of 200 dp.
            mChildHeight = DisplayUtils.dp2px(getContext(), 200);
        } else if (childCount == 3) {
            mChildHeight = mChildWidth = (expectWidth - mSpace * (mColumns - 1)) / 2;
        } else {
            // Cells are square and sized for two columns: a 300 px content width with 12 px
            // spacing gives (300 - 12) / 2 = 144 px.
            mChildHeight = mChildWidth = (expectWidth - mSpace * (mColumns - 1)) / 2;
        }
        //c计算自身的高度
        int selfHeight = mChildHeight * mRows + mSpace * (mRows - 1) + getPaddingTop() + getPaddingBottom();
        //d设置自身宽高
        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    /**
     * Uses the cell size set by onMeasure and does nothing until initMatrix has set a grid.
     */
    protected void layoutChildren() {
        if (mRows <= 0 || mColumns <= 0)
            return;
        int childCount = getChildCount();
        //遍历
        for (int i = 0; i < childCount; i++) {
            int index = i;
            // Each child is cast to NiceImageView, so a child of any other type throws here.
            ImageView view = (NiceImageView) getChildAt(i);
            // With three images the third moves to cell 3 (row 1, column 1), which leaves the left
            // column for the first image.
            if (childCount == 3 && i == childCount - 1) {
                index = 3;
            }
            int row = index / mColumns;
            int column = index % mColumns;
            int left = getPaddingLeft() + column * (mChildWidth + mSpace);
            int top = getPaddingTop() + row * (mChildHeight + mSpace);
            int right = left + mChildWidth;
            int bottom = top + mChildHeight;

            //3张图时第一张纵向占满左侧两行
            if (childCount == 3 && i == 0) {
                // For the first image row is 0, so the cell starts at the top and spans both rows
                // and one gap: 2 × 144 + 12 = 300 px.
                int tempTop = row * (mChildHeight * 2 + mSpace * 2);
                top = getPaddingTop() + tempTop;
                bottom = top + mChildHeight * 2 + mSpace;
            }
            view.layout(left, top, right, bottom);
            int finalIndex = index;
            // The moved third image still reports position 2, its adapter index.
            if (childCount == 3 && i == childCount - 1) {
                finalIndex = 2;
            }
            final int clickIndex = finalIndex;
            // A new listener is set on every layout pass, so the position it reports follows the
            // current arrangement.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onImageClick(clickIndex, v);
                    }
                }
            });
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {

    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Removals from removeAllViews and removeViewsInLayout arrive here as well; once the pool
        // holds five entries, put returns false and the view is not kept.
        IMAGE_POOL.put(child);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    /**
     * Maps a count to rows and columns: 1 or 2 give one row, 3 and 4 give 2 by 2, 5 and 6 give 2
     * by 3, and more gives 3 by 3.
     */
    private void initMatrix(int num) {
        if (num <= 2) {
            mRows = 1;
            mColumns = num;
        } else if (num == 3) {
            mRows = 2;
            mColumns = 2;
        } else if (num <= 6) {
            mRows = 2;
            mColumns = 3;
            if (num == 4) {
                mColumns = 2;
            }
        } else {
            mRows = 3;
            mColumns = 3;
        }
    }

    /**
     * 移除未使用的ImageView。
     *
     * @param childSize   已显示的ImageView的总量
     * @param adapterSize 现在需要显示的ImageView的总量
     */
    private void removeScrapViews(int childSize, int adapterSize) {
        if (adapterSize >= childSize) {
            return;
        }
        // Drops the trailing children past the new count: 4 shown and 1 needed removes three views
        // starting at index 1.
        removeViewsInLayout(adapterSize, childSize - adapterSize);
    }

    /**
     * Existing children are passed back to the adapter to be rebound in place; missing positions
     * get a view the adapter builds from a pooled view or from null.
     */
    private void addChildrenData(NineGridAdapter adapter) {
        int size = getChildCount();
        int showSize = showNum();
        for (int i = 0; i < showSize; i++) {
            View child = i < size ? getChildAt(i) : null;
            if (child == null) {
                child = adapter.getView(i, IMAGE_POOL.get(), showSize);
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                // No layout is requested here, because setAdapter calls requestLayout once at the
                // end.
                addViewInLayout(child, i, layoutParams, true);
                mImageViews.add((NiceImageView) child);
            } else {
                adapter.getView(i, child, showSize);
                mImageViews.add((NiceImageView) child);
            }
        }
    }

    /**
     * Reads mAdapter, so it may run only after setAdapter has stored a non-null adapter.
     */
    private int showNum() {
        int imageNum = mAdapter.getCount();
        if (imageNum <= maxImageSize) {
            return mAdapter.getCount();
        } else {
            return maxImageSize;
        }
    }

    /**
     * Returns the live list, which is null before the first non-empty setAdapter.
     */
    public List<NiceImageView> getImageViews() {
        return mImageViews;
    }



    public int getChildWidth() {
        return mChildWidth;
    }

    public int getChildHeight() {
        return mChildHeight;
    }

    public interface OnImageClickListener {

        void onImageClick(int position, View view);

    }

    public interface NineGridAdapter<T> {

        int getCount();

        T getItem(int position);

        /**
         * child is a recycled view or null. The returned view becomes a child, so it has to be a
         * NiceImageView. length is the number of shown images.
         */
        View getView(int position, View child, int length);
    }

    public int getSpace() {
        return mSpace;
    }

    /**
     * Takes pixels and is applied at the next measure.
     */
    public void setSpace(int space) {
        this.mSpace = space;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.mListener = listener;
    }
}
