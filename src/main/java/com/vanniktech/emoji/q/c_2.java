/*
 * Callback taking an emoji image view and an emoji, both non-null.
 */
package com.vanniktech.emoji.q;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiImageView;

public interface c_2 {
    void a(@NonNull EmojiImageView imageView, @NonNull com.vanniktech.emoji.emoji.Emoji emoji);
}
