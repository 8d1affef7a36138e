/*
 * Callback receiving an emoji image view together with its emoji.
 */
package com.vanniktech.emoji.q;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiImageView;

public interface b_2 {
    void a(@NonNull EmojiImageView imageView, @NonNull com.vanniktech.emoji.emoji.Emoji emoji);
}
