/*
 * Adds long-press text selection and a message action menu to a chat TextView. A long click
 * reports the last touch point to the OnSelectListener, and showSelectView then highlights the
 * whole text with one BackgroundColorSpan, places two draggable CursorHandle popups at the
 * selection ends and, after a delay, shows an OperateWindow popup bound to the message. The
 * handles, the menu and the listener callbacks all read and write the shared SelectionInfo offsets
 * and selected string. The isHide flag is set before popups are dismissed, so a delayed show
 * posted earlier does nothing once the selection is gone; scrolling dismisses the selection, and
 * detaching from the window calls destroy.
 */
package com.evnovik.im.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.evnovik.im.R;
import com.evnovik.im.common.listener.OnSelectListener;
import com.evnovik.im.common.utils.DisplayUtils;
import com.evnovik.im.common.utils.TextLayoutUtil;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.model.RouteType;
import com.evnovik.im.core.model.SelectionInfo;
import com.evnovik.im.helper.ChatHelper;
import com.evnovik.im.helper.CustomUrlSpan;

public class SelectableTextHelper {

    private static final int DEFAULT_SELECTION_LENGTH = 1;
    /**
     * Delay in milliseconds that the pre-draw listener passes to postShowSelectView when it
     * reshows the selection.
     */
    private static final int DEFAULT_SHOW_DURATION = 100;
    /**
     * Gap in pixels (10 dp) kept between the caller's touch point and the menu popup, above or
     * below it.
     */
    private final int VERTICAL_OFFSET;

    /**
     * The single highlight span, reused while a selection lives; resetSelectionInfo removes it and
     * sets it to null.
     */
    private BackgroundColorSpan mSpan;
    /**
     * Captured in showSelectView; init re-sets the text with BufferType.SPANNABLE so getText() can
     * be cast to Spannable.
     */
    private Spannable mSpannable;

    /**
     * Created lazily in showSelectView and set to null by destroy; dragging can swap their isStart
     * roles, so getCursorHandle looks a handle up by role.
     */
    private CursorHandle mStartHandle, mEndHandle;
    private OperateWindow mOperateWindow;

    /**
     * View-local touch position, written by the touch listener before the long click reads it.
     */
    private int mTouchX, mTouchY;

    private TextView mTextView;
    private Context mContext;
    /**
     * Shared state: mStart and mEnd are character offsets with mStart <= mEnd after selectText,
     * and mSelectionContent is the highlighted string or null.
     */
    private SelectionInfo mSelectionInfo = new SelectionInfo();

    private int mSelectedColor;
    private int mCursorHandleColor;

    /**
     * Handle diameter in pixels, converted from the builder's dp value.
     */
    private int mCursorHandleSize;

    /**
     * True whenever no selection should be on screen; each delayed show checks it first and
     * returns early.
     */
    private boolean isHide = true;

    /**
     * When true, the recall menu item is hidden after the menu is bound.
     */
    private boolean isTmpChat = false;

    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    private OnSelectListener mSelectListener;
    /**
     * Position supplied by the caller, used only for the vertical placement of the menu.
     */
    private Point clickPoint;

    /**
     * Reshows the menu and both handles at the current offsets, unless the selection was hidden
     * while the post was pending.
     */
    private final Runnable mShowSelectViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (isHide) return;
            if (mOperateWindow != null) {
                mOperateWindow.show();
            }
            if (mStartHandle!=null)
            {
                showCursorHandle(mStartHandle);
            }

            if (mEndHandle!=null)
            {
                showCursorHandle(mEndHandle);
            }


        }
    };

    /**
     * Returns the handle now playing the requested role; after a swap in dragTo,
     * mStartHandle.isStart is false, so getCursorHandle(false) returns mStartHandle. Needs
     * mStartHandle to exist.
     */
    private CursorHandle getCursorHandle(boolean isLeft) {
        if (mStartHandle.isStart == isLeft) {
            return mStartHandle;
        } else {
            return mEndHandle;
        }
    }

    /**
     * Only dismisses popups and keeps their objects for reuse; the highlight is removed separately
     * by resetSelectionInfo.
     */
    private void hideSelectView() {
        this.isHide = true;
        if (mStartHandle != null) mStartHandle.dismiss2();
        if (mEndHandle != null) mEndHandle.dismiss2();
        if (mOperateWindow != null) mOperateWindow.dismiss3();
    }

    /**
     * Collects options for the helper; unset options keep the defaults below, and the size is
     * given in dp.
     */
    public static class Builder {

        private TextView mTextView;
        private int mCursorHandleColor = 0xFF1379D6;
        private int mSelectedColor = 0xFFAFE1F4;
        private float mCursorHandleSizeInDp = 24;

        private boolean isTmpChat = false;


        public Builder(TextView textView) {
            mTextView = textView;
        }

        /**
         * Passing true makes the menu hide its recall item once a message is bound.
         */
        public Builder setChatType(boolean isTmpChat) {
            this.isTmpChat = isTmpChat;

            return this;

        }

        public Builder setCursorHandleColor(@ColorInt int color) {
            mCursorHandleColor = color;
            return this;
        }

        public Builder setCursorHandleSizeInDp(float sizeInDp) {
            mCursorHandleSizeInDp = sizeInDp;
            return this;
        }

        public Builder setSelectedColor(@ColorInt int color) {
            mSelectedColor = color;
            return this;
        }

        public SelectableTextHelper build() {
            return new SelectableTextHelper(this);
        }
    }

    /**
     * Copies the builder's options and converts dp sizes to pixels before init, because the
     * handles and menu read them.
     */
    public SelectableTextHelper(Builder builder) {
        mTextView = builder.mTextView;
        mContext = mTextView.getContext();
        mSelectedColor = builder.mSelectedColor;
        mCursorHandleColor = builder.mCursorHandleColor;
        this.isTmpChat = builder.isTmpChat;

        VERTICAL_OFFSET = DisplayUtils.dp2px(mContext, 10.0F);
        mCursorHandleSize = TextLayoutUtil.dp2px(mContext, builder.mCursorHandleSizeInDp);

        init();
    }

    /**
     * Wires the text view's listeners and makes the first menu; it must run after the colours and
     * sizes are set.
     */
    private void init() {
        // Re-setting the same text as SPANNABLE is what lets selectText add the highlight span
        // later.
        mTextView.setText(mTextView.getText(), TextView.BufferType.SPANNABLE);

        // Returns true so the long press is consumed and no click follows; the position comes from
        // the last touch event.
        mTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mSelectListener.onTextLongClick(mTouchX, mTouchY);
                return true;
            }
        });

        // Returns false so the event still reaches the normal click and long-click handling; it
        // only records where the finger is.
        mTextView.setOnTouchListener((view, motionEvent) -> {
            mTouchX = (int) motionEvent.getX();
            mTouchY = (int) motionEvent.getY();
            return false;
        });

        // A plain tap clears any highlight, hides the popups and then informs the listener.
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelectionInfo();
                hideSelectView();
                mSelectListener.onClick();
            }
        });

        // The callbacks read the listener fields when they run, after init assigns them below;
        // removing before adding keeps one registration each after re-attach.
        mTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ViewTreeObserver observer = mTextView.getViewTreeObserver();
                observer.removeOnScrollChangedListener(mOnScrollChangedListener);
                observer.removeOnPreDrawListener(mOnPreDrawListener);
                observer.addOnPreDrawListener(mOnPreDrawListener);
                observer.addOnScrollChangedListener(mOnScrollChangedListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Leaving the window tears down listeners and popups; a later showSelectView
                // creates the handles again.
                destroy();
            }
        });

        // Returns true so drawing always goes ahead; when the scroll flag is set, it clears the
        // flag and schedules a reshow.
        mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (isHideWhenScroll) {
                    isHideWhenScroll = false;
                    postShowSelectView(DEFAULT_SHOW_DURATION);
                }
                return true;
            }
        };
        mTextView.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);

        // Any scroll while a selection is visible ends the selection through dismiss.
        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (isHideWhenScroll || isHide) return;

                dismiss();
            }
        };
        mTextView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        mOperateWindow = new OperateWindow(mContext);
    }

    private boolean isHideWhenScroll;

    ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Unregisters both tree listeners, clears the highlight and hides and drops all popups; the
     * delayed step in showSelectView makes a new menu if it finds none.
     */
    public void destroy() {
        mTextView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        mTextView.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);

        resetSelectionInfo();
        hideSelectView();
        mStartHandle = null;
        mEndHandle = null;
        mOperateWindow = null;
    }

    /**
     * Besides clearing the selection, resets the long-click flag kept on CustomUrlSpan.
     */
    public void dismiss() {
        CustomUrlSpan.Companion.setLongClick(false);
        resetSelectionInfo();
        hideSelectView();
    }

    /**
     * Removing the pending runnable first keeps only the latest request; a duration of zero or
     * less runs the show at once on the calling thread.
     */
    private void postShowSelectView(int duration) {
        mTextView.removeCallbacks(mShowSelectViewRunnable);
        if (duration <= 0) {
            mShowSelectViewRunnable.run();
        } else {
            mTextView.postDelayed(mShowSelectViewRunnable, duration);
        }
    }

    /**
     * Clears the text and highlight but keeps mStart and mEnd, which dragTo and showCursorHandle
     * still read.
     */
    private void resetSelectionInfo() {
        mSelectionInfo.mSelectionContent = null;
        if (mSpannable != null && mSpan != null) {
            mSpannable.removeSpan(mSpan);
            mSpan = null;
        }
    }

    /**
     * An argument of -1 keeps that bound unchanged; reversed bounds are swapped, so start 7 and
     * end 3 become 3..7. The highlight and string are only set when a Spannable was captured.
     */
    private void selectText(int start, int end) {
        if (start != -1) {
            mSelectionInfo.mStart = start;
        }
        if (end != -1) {
            mSelectionInfo.mEnd = end;
        }

        if (mSelectionInfo.mStart > mSelectionInfo.mEnd) {
            int temp = mSelectionInfo.mStart;
            mSelectionInfo.mStart = mSelectionInfo.mEnd;
            mSelectionInfo.mEnd = temp;
        }

        if (mSpannable != null) {
            if (mSpan == null) {
                mSpan = new BackgroundColorSpan(mSelectedColor);
            }
            mSelectionInfo.mSelectionContent = mSpannable.subSequence(mSelectionInfo.mStart, mSelectionInfo.mEnd).toString();
            // INCLUSIVE_EXCLUSIVE covers characters from mStart up to but not including mEnd,
            // matching the subSequence above.
            mSpannable.setSpan(mSpan, mSelectionInfo.mStart, mSelectionInfo.mEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            if (mSelectListener == null) return;
            mSelectListener.onTextSelected(mSelectionInfo.mSelectionContent);
        }
    }

    /**
     * Gives showAt layout coordinates: x from the offset's horizontal position, y from the bottom
     * of its line. The text view must already have a Layout.
     */
    private void showCursorHandle(CursorHandle cursorHandle) {
        Layout layout = mTextView.getLayout();
        int offset = cursorHandle.isStart ? mSelectionInfo.mStart : mSelectionInfo.mEnd;
        cursorHandle.showAt((int) layout.getPrimaryHorizontal(offset),
                layout.getLineBottom(layout.getLineForOffset(offset)));
    }

    public void setSelectListener(OnSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Messages with no type or a PASS_FRIEND type get no selection. Otherwise the whole text is
     * always selected, whatever the offsets; they only decide through preciseOffset whether
     * anything is shown.
     */
    public void showSelectView(int startOffset, int endOffset, ChatMessage message, Point clickPoint) {

        if (message.getType() == null || message.getType().equals(RouteType.PASS_FRIEND.getValue())) {
            return;

        }

        this.clickPoint = clickPoint;
        hideSelectView();
        resetSelectionInfo();
        // Cleared before the handles and the delayed menu step, which both check this flag.
        this.isHide = false;

        if (mStartHandle == null) mStartHandle = new CursorHandle(true);
        if (mEndHandle == null) mEndHandle = new CursorHandle(false);

        int preciseOffset = TextLayoutUtil.getPreciseOffset(mTextView, startOffset, endOffset);
        // If the text is not Spannable, the previously captured mSpannable stays in use.
        if (mTextView.getText() instanceof Spannable) {
            mSpannable = (Spannable) mTextView.getText();
        }
        if (mSpannable == null) return;

        // For text "hello" (length 5) and preciseOffset 2 this selects 0..5; an offset of 5 or
        // more selects nothing.
        if (preciseOffset < mTextView.getText().length()) {
            selectText(0, mTextView.getText().length());

            showCursorHandle(mStartHandle);
            showCursorHandle(mEndHandle);

            // The menu is bound after 200 ms, unless the selection was hidden meanwhile. It is
            // rebuilt if destroy() set it to null.
            mTextView.postDelayed(() -> {
                if (isHide) return;
                if (mOperateWindow == null) {
                    mOperateWindow = new OperateWindow(mContext);
                }

                mOperateWindow.bindMessage(message);

                if (isTmpChat) {

                    mOperateWindow.recallView.setVisibility(View.GONE);
                }

                // These run after bindMessage has already set visibility and shown the menu, so
                // they override its choices for recall and favorite.
                if (message.getRoomid().equals("100008")) {
                    mOperateWindow.recallView.setVisibility(View.GONE);
                    mOperateWindow.favoriteView.setVisibility(View.GONE);
                }

            }, 200);

        }
    }

    /**
     * The action menu popup, inflated once and reused; each action notifies the listener if one is
     * set and then closes the menu.
     */
    private class OperateWindow {
        private TextView recallView;
        private TextView copyView;
        private TextView selectAllView;
        private TextView forwardView;
        private TextView deleteView;
        private TextView multiSelectView;
        private TextView favoriteView;

        private PopupWindow popupWindow;

        private int windowHeight;
        private int windowWidth;

        private View contentView;


        private int[] windowLocation = new int[2];

        /**
         * Measuring with UNSPECIFIED specs gives the natural size, which show needs for placement
         * before the popup is ever laid out.
         */
        OperateWindow(Context context) {

            contentView = LayoutInflater.from(context).inflate(R.layout.layout_operate_windows, null);

            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            windowWidth = contentView.getMeasuredWidth();
            windowHeight = contentView.getMeasuredHeight();


            // Not focusable, and clipping is off so show can place it anywhere relative to the
            // screen.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setClippingEnabled(false);

            copyView = contentView.findViewById(R.id.tvCopy);

            // Puts the selected string on the clipboard as both label and text, reports it, then
            // clears the highlight and hides handles and menu.
            copyView.setOnClickListener(view -> {
                ClipboardManager clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData temp = ClipData.newPlainText(mSelectionInfo.mSelectionContent, mSelectionInfo.mSelectionContent);
                clip.setPrimaryClip(temp);

                if (mSelectListener != null) {
                    mSelectListener.onTextSelected(mSelectionInfo.mSelectionContent);
                }

                resetSelectionInfo();
                hideSelectView();
            });


            selectAllView = contentView.findViewById(com.rendara.bluebean.R.id.tvSelectAll);
            recallView = contentView.findViewById(R.id.tvRecall);

            forwardView = contentView.findViewById(R.id.tvForward);
            deleteView = contentView.findViewById(com.rendara.bluebean.R.id.tvDelete);
            multiSelectView = contentView.findViewById(R.id.tvMultiSelect);
            favoriteView = contentView.findViewById(R.id.tvFavorite);

            // These items close only the menu; the highlight and handles stay until a tap, scroll
            // or detach hides them.
            recallView.setOnClickListener(view -> {
                if (mSelectListener != null) {
                    mSelectListener.onRecallClick();
                }
                dismiss3();
            });
            multiSelectView.setOnClickListener(view -> {
                if (mSelectListener != null) {
                    mSelectListener.onMultiSelect();
                }
                dismiss3();
            });
            deleteView.setOnClickListener(view -> {
                if (mSelectListener != null) {
                    mSelectListener.onDeleteClick();
                }
                dismiss3();
            });
            forwardView.setOnClickListener(view -> {
                if (mSelectListener != null) {
                    mSelectListener.onForwardClick(mSelectionInfo.mSelectionContent);
                }
                dismiss3();
            });
            favoriteView.setOnClickListener(view -> {
                if (mSelectListener != null) {
                    mSelectListener.onFavoriteClick();
                }
                dismiss3();
            });

            // hideSelectView sets isHide to true, so it is set back to false before the handles
            // and menu are reshown over the new full selection.
            selectAllView.setOnClickListener(view -> {
                hideSelectView();
                selectText(0, mTextView.getText().length());
                isHide = false;
                showCursorHandle(mStartHandle);
                showCursorHandle(mEndHandle);
                if (mOperateWindow != null) {
                    mOperateWindow.show();
                }

            });
        }

        /**
         * Item visibility changes the menu's width and height, so show re-measures before
         * computing its position.
         */
        public void updateMeasurements() {
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            windowWidth = contentView.getMeasuredWidth();
            windowHeight = contentView.getMeasuredHeight();
        }

        /**
         * True only when the selection spans offset 0 to the full text length.
         */
        private boolean isAllSelected() {
            boolean isStartFromBeginning = mSelectionInfo.mStart == 0;
            boolean isEndAtEnd = mSelectionInfo.mEnd == mTextView.getText().length();
            return isStartFromBeginning && isEndAtEnd;
        }


        /**
         * The select-all item is hidden when everything is already selected, and the menu is
         * re-measured. Left follows the selection start in window coordinates, clamped between 16
         * px and the screen width less the menu width and 16 px.
         */
        public void show() {

            setSelectAllVisible(isAllSelected());


            mOperateWindow.updateMeasurements();

            mTextView.getLocationInWindow(windowLocation);

            Layout layout = mTextView.getLayout();


            int TEMP_PADDING = 16;
            int left = (int) layout.getPrimaryHorizontal(mSelectionInfo.mStart) + windowLocation[0];
            int top = layout.getLineTop(layout.getLineForOffset(mSelectionInfo.mStart)) + windowLocation[1];

            int tp = top - windowHeight;

            tp = tp - TEMP_PADDING;

            if (left <= 0)
                left = TEMP_PADDING;

            // Screen width 1080, menu width 600 and left 700 give 1080 - 600 - 16 = 464.
            if (windowWidth + left > TextLayoutUtil.getScreenWidth(mContext)) {
                left = TextLayoutUtil.getScreenWidth(mContext) - windowWidth - TEMP_PADDING;
            }


            // PopupWindow.setElevation is only available from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(8);
            }

            int height = TextLayoutUtil.getScreenHeight(mContext);

            // Show below the touch point when it fits on screen, otherwise above it
            if (clickPoint.x <= height) {
                // Screen height 2000, menu height 150 and touch y 1900 give 2050, which is not
                // below 2000, so the menu goes to 1900 - 150 - VERTICAL_OFFSET.
                if (clickPoint.y + windowHeight < height) {
                    popupWindow.showAtLocation(mTextView, Gravity.TOP | Gravity.START, left, clickPoint.y + VERTICAL_OFFSET);
                } else {
                    popupWindow.showAtLocation(mTextView, Gravity.TOP | Gravity.START, left, clickPoint.y - windowHeight - VERTICAL_OFFSET);
                }
            } else {
                if (clickPoint.y + windowHeight < height) {
                    popupWindow.showAtLocation(mTextView, Gravity.TOP | Gravity.START, left, clickPoint.y + VERTICAL_OFFSET);
                } else {
                    popupWindow.showAtLocation(mTextView, Gravity.TOP | Gravity.START, left, clickPoint.y - windowHeight - VERTICAL_OFFSET);
                }
            }
        }

        /**
         * Passing true hides the select-all item; passing false shows it.
         */
        private void setSelectAllVisible(boolean isAllSelected) {
            if (isAllSelected) {
                selectAllView.setVisibility(View.GONE);
            } else {
                selectAllView.setVisibility(View.VISIBLE);
            }
        }

        public void dismiss3() {
            popupWindow.dismiss();
        }

        /**
         * Recall is shown only when ChatHelper reports the message as displayable and getFt() is
         * not 2. When getFd() is above 0, the five other actions are hidden. Ends by showing the
         * menu.
         */
        public void bindMessage(ChatMessage message) {

            boolean isDisplay = ChatHelper.INSTANCE.isDisplay(message);
            if (!isDisplay) {
                recallView.setVisibility(View.GONE);
            } else {
                if (message.getFt() == 2) {
                    recallView.setVisibility(View.GONE);
                } else {
                    recallView.setVisibility(View.VISIBLE);
                }
            }
            setSelectAllVisible(true);

            if (message.getFd() > 0) {
                deleteView.setVisibility(View.GONE);
                copyView.setVisibility(View.GONE);
                forwardView.setVisibility(View.GONE);
                favoriteView.setVisibility(View.GONE);
                multiSelectView.setVisibility(View.GONE);
            } else {
                deleteView.setVisibility(View.VISIBLE);
                copyView.setVisibility(View.VISIBLE);
                forwardView.setVisibility(View.VISIBLE);
                favoriteView.setVisibility(View.VISIBLE);
                multiSelectView.setVisibility(View.VISIBLE);
            }

            if (mOperateWindow != null) {
                mOperateWindow.show();
            }
        }
    }


    /**
     * One selection handle: a View hosted in its own non-clipped popup, drawn as a circle with one
     * square quarter that marks the text offset.
     */
    private class CursorHandle extends View {

        /**
         * Sizes come from the outer mCursorHandleSize when the handle is built; later changes to
         * it are not picked up.
         */
        private int radius = mCursorHandleSize / 2;
        private int handleWidth = radius * 2;
        private int handleHeight = radius * 2;
        private int padding = 25;

        private PopupWindow popupWindow;
        private Paint paint;

        /**
         * Selection bounds captured at ACTION_DOWN; dragTo compares new offsets with them to
         * detect when a handle crosses the other.
         */
        private int lastStart, lastEnd;
        private int touchOffsetX;
        private int touchOffsetY;

        private boolean isStart;

        public CursorHandle(boolean isStart) {
            super(SelectableTextHelper.this.mContext);
            this.isStart = isStart;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mCursorHandleColor);

            popupWindow = new PopupWindow(this);
            popupWindow.setClippingEnabled(false);
            // At 24 dp and a density of 3, the size is 72 px, the popup is 72 + 50 = 122 wide and
            // 72 + 12 = 84 tall (padding / 2 is integer division).
            popupWindow.setWidth(handleWidth + padding * 2);
            popupWindow.setHeight(handleHeight + padding / 2);
            invalidate();
        }

        /**
         * Redraws because onDraw picks the square's side from isStart.
         */
        private void toggleDirection() {
            isStart = !isStart;
            invalidate();
        }

        /**
         * Moves the open popup in place, with -1 keeping its size; the start handle is shifted
         * left by handleWidth, as in showAt.
         */
        private void updatePosition() {
            mTextView.getLocationInWindow(windowLocation);
            Layout layout = mTextView.getLayout();
            if (isStart) {
                popupWindow.update((int) layout.getPrimaryHorizontal(mSelectionInfo.mStart) - handleWidth + getLeftOffset(),
                        layout.getLineBottom(layout.getLineForOffset(mSelectionInfo.mStart)) + getTopOffset(), -1, -1);
            } else {
                popupWindow.update((int) layout.getPrimaryHorizontal(mSelectionInfo.mEnd) + getLeftOffset(),
                        layout.getLineBottom(layout.getLineForOffset(mSelectionInfo.mEnd)) + getTopOffset(), -1, -1);
            }
        }

        private int[] windowLocation = new int[2];

        /**
         * Maps the drag point to a character offset and does nothing if it is unchanged. Otherwise
         * it rebuilds the highlight, swapping handle roles when one handle passes the other's
         * position from ACTION_DOWN.
         */
        public void dragTo(int rawX, int rawY) {

            mTextView.getLocationInWindow(windowLocation);

            int offset = isStart ? mSelectionInfo.mStart : mSelectionInfo.mEnd;

            int y = rawY - windowLocation[1];

            int currOffset = TextLayoutUtil.getHysteresisOffset(mTextView, rawX, y, offset);

            if (currOffset != offset) {
                resetSelectionInfo();
                if (isStart) {
                    // Dragged past the end handle: the two handles swap roles
                    if (currOffset > lastEnd) {
                        CursorHandle endHandle = getCursorHandle(false);
                        toggleDirection();
                        endHandle.toggleDirection();
                        // With lastStart 2 and lastEnd 8, dragging the start handle to 10 swaps
                        // the roles, sets lastStart to 8 and selects 8..10.
                        lastStart = lastEnd;
                        selectText(lastEnd, currOffset);
                        endHandle.updatePosition();
                    } else {
                        selectText(currOffset, -1);
                    }
                    updatePosition();
                } else {
                    // With lastStart 5, dragging the end handle to 3 swaps the roles and selects
                    // 3..5.
                    if (currOffset < lastStart) {
                        CursorHandle startHandle = getCursorHandle(true);
                        startHandle.toggleDirection();
                        toggleDirection();
                        lastEnd = lastStart;
                        selectText(currOffset, lastStart);
                        startHandle.updatePosition();
                    } else {
                        selectText(lastStart, currOffset);
                    }
                    updatePosition();
                }
            }
        }

        public int getTopOffset() {
            return windowLocation[1] + mTextView.getPaddingTop();
        }

        /**
         * Subtracts padding because the circle is drawn padding pixels in from the popup's left
         * edge.
         */
        public int getLeftOffset() {
            return windowLocation[0] - padding + mTextView.getPaddingLeft();
        }

        /**
         * The start handle fills the upper-right quarter and the end handle the upper-left, so,
         * with showAt's shift, the square's top corner sits on the character offset.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(radius + padding, radius, radius, paint);
            if (isStart) {
                canvas.drawRect(radius + padding, 0, radius * 2 + padding, radius, paint);
            } else {
                canvas.drawRect(padding, 0, radius + padding, radius, paint);
            }
        }

        /**
         * Returns true so the handle keeps receiving the whole gesture. While dragging, the menu
         * is hidden; it is shown again on release or cancel.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastStart = mSelectionInfo.mStart;
                    lastEnd = mSelectionInfo.mEnd;
                    touchOffsetX = (int) event.getX();
                    touchOffsetY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    // Dragging only works while the menu exists, which is not the case between
                    // destroy and the next delayed menu step.
                    if (mOperateWindow != null) {

                        mOperateWindow.dismiss3();


                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();

                        int[] location = new int[2];
                        mTextView.getLocationOnScreen(location);

                        // Adds the finger's position within the handle and subtracts the handle
                        // size, so the offset follows the handle's corner rather than the raw
                        // touch point.
                        dragTo(rawX + touchOffsetX - handleWidth - location[0], rawY + touchOffsetY - handleHeight);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mOperateWindow != null) {
                        mOperateWindow.show();

                    }
                    break;
            }
            return true;
        }

        public void dismiss2() {
            popupWindow.dismiss();
        }

        /**
         * Takes layout coordinates; the start handle is shifted left by its width so its right
         * side meets the offset, and the text view's window position and padding are added.
         */
        public void showAt(int x, int y) {
            mTextView.getLocationInWindow(windowLocation);

            x = isStart ? x - handleWidth : x;

            popupWindow.showAtLocation(mTextView, Gravity.NO_GRAVITY,
                    x + getLeftOffset(), y + getTopOffset());
        }
    }
}
