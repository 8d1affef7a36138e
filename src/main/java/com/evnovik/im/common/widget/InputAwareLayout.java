package com.evnovik.im.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnovik.im.common.utils.DisplayUtils;
import com.evnovik.im.common.utils.SoftInputHelper;

/**
 * The root of a chat input: switches between the soft keyboard and a panel (InputView) shown in
 * its place, one at a time, and remembers the keyboard's height for the panels.
 */
public class InputAwareLayout extends LinearLayout {
    private InputView currentInput;
    private int keyboardHeight;

    public InputAwareLayout(Context context) {
        this(context, null);
    }

    public InputAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            getWindowVisibleDisplayFrame(frame);
            int keyboard = getRootView().getHeight() - frame.bottom;
            if (keyboard > getRootView().getHeight() / 5) {
                keyboardHeight = keyboard;
                DisplayUtils.saveInputHeight(keyboard);
            }
        });
    }

    /** The last keyboard height the screen reported, which the panels take. */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    public InputView getCurrentInput() {
        return currentInput;
    }

    /** Closes the keyboard and shows the panel, hiding another panel if one is open. */
    public void show(EditText imeTarget, InputView input) {
        SoftInputHelper.closeSoftKeyboard(imeTarget);
        if (currentInput != null && currentInput != input) currentInput.hide(true);
        input.show(keyboardHeight > 0 ? keyboardHeight : KeyboardHeightFrameLayout.defaultHeight(getContext()), true);
        currentInput = input;
    }

    /** Hides the panel and opens the keyboard for the field. */
    public void showSoftkey(EditText inputTarget) {
        hideAttachedInput(true);
        SoftInputHelper.openSoftKeyboard(inputTarget);
    }

    public void hideAttachedInput(boolean instant) {
        if (currentInput != null) currentInput.hide(instant);
        currentInput = null;
    }

    public interface InputView {
        void show(int height, boolean immediate);

        void hide(boolean immediate);

        boolean isShowing();
    }
}
