package com.evnovik.im.common.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Chronometer;

import com.evnovik.im.core.database.User;

import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Texts longer than maxLength are cut to maxLength characters plus "...". Null gives "".
     */
    public static String dealEllipsisStr(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + "...";
    }

    /**
     * The elapsed time a Chronometer shows ("MM:SS" or "H:MM:SS") in seconds; 0 when the text
     * does not parse.
     */
    public static int getChronometerSeconds(Chronometer chronometer) {
        String text = chronometer == null || chronometer.getText() == null ? "" : chronometer.getText().toString().trim();
        String[] parts = text.split(":");
        int seconds = 0;
        try {
            for (String part : parts) seconds = seconds * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /** A stable file name key for a source path at a given size: the MD5 of path, width and height. */
    public static String getEncryptionValue(String path, int width, int height) {
        return MD5Util.md5Encode(path + "_" + width + "_" + height);
    }

    /**
     * Rebuilds a saved draft with its mentions: each saved User whose "@name" occurs in the text
     * marks that occurrence as a mention span.
     */
    public static SpannableStringBuilder getSSBFromString(String text, List<?> users) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        if (users == null) return ssb;
        int from = 0;
        for (Object item : users) {
            if (!(item instanceof User)) continue;
            User user = (User) item;
            if (TextUtils.isEmpty(user.getUserName())) continue;
            String mention = "@" + user.getUserName();
            int start = ssb.toString().indexOf(mention, from);
            if (start < 0) start = ssb.toString().indexOf(mention);
            if (start < 0) continue;
            ssb.setSpan(user, start, start + mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = start + mention.length();
        }
        return ssb;
    }

    /** True for an optional minus sign followed by digits only. */
    public static boolean isInteger(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /** True when the text parses as a long. */
    public static boolean isValidLong(String text) {
        if (text == null) return false;
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
