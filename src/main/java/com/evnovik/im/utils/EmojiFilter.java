/*
 * An InputFilter that drops emoji-like code points from inserted text. What is left is trimmed to
 * the space still free under maxLength. It returns null to accept an insertion unchanged.
 */
package com.evnovik.im.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps emojis (and other characters outside the basic plane or in the symbol blocks) out of a
 * field, and limits it to maxLength characters.
 */
public class EmojiFilter implements InputFilter {
    private final int maxLength;

    public EmojiFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    static boolean isEmoji(int codePoint) {
        return Character.isSupplementaryCodePoint(codePoint)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0x200D || codePoint == 0xFE0F;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        // Walks by code point, so both halves of a surrogate pair are dropped together.
        for (int i = start; i < end; ) {
            int codePoint = Character.codePointAt(source, i);
            int count = Character.charCount(codePoint);
            if (isEmoji(codePoint)) changed = true;
            else kept.append(source, i, i + count);
            i += count;
        }
        // Free space is maxLength minus the characters that remain. For example, maxLength 10 with
        // 8 characters present, 2 of them being replaced, leaves room for 4.
        int room = maxLength - (dest.length() - (dend - dstart));
        if (room <= 0) return "";
        if (kept.length() > room) return kept.subSequence(0, room);
        // null keeps the source exactly as typed, spans included.
        return changed ? kept : null;
    }
}
