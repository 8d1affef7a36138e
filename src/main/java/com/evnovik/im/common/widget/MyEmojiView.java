package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiView;
import com.vanniktech.emoji.RecentEmojiManager;
import com.vanniktech.emoji.VariantEmojiManager;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;

/**
 * The emoji panel of the chat input: the emoji pages with recently used emojis and the skin tone
 * variants picked before.
 */
public class MyEmojiView extends FrameLayout {
    private final RecentEmojiManager recent;
    private final VariantEmojiManager variant;

    public MyEmojiView(Context context) {
        this(context, null);
    }

    public MyEmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recent = new RecentEmojiManager(context);
        variant = new VariantEmojiManager(context);
    }

    public RecentEmojiManager getRecent() {
        return recent;
    }

    public VariantEmojiManager getVariant() {
        return variant;
    }

    /** Fills the panel; taps on emojis and the backspace key go to the listeners. */
    public void setView(OnEmojiClickListener onEmojiClick, OnEmojiBackspaceClickListener onBackspace) {
        removeAllViews();
        EmojiPopup.Builder builder = EmojiPopup.Builder.fromRootView(this).setRecentEmoji(recent).setVariantEmoji(variant);
        EmojiView emojiView = new EmojiView(getContext(), onEmojiClick, null, builder);
        emojiView.setOnEmojiBackspaceClickListener(onBackspace);
        addView(emojiView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
