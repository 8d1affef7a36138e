package com.evnovik.im.common.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * The app language: "zh_simple" or "en" as saved by the language screen, or "other" to follow the
 * system.
 */
public final class AppLanguageUtils {
    private AppLanguageUtils() {
    }

    /**
     * The language code the server takes: "zh" for Chinese, else "en". "other" follows the system
     * language.
     */
    public static String getSupportLanguage(String language) {
        if ("zh_simple".equals(language)) return "zh";
        if ("en".equals(language)) return "en";
        return "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
    }

    /** True when the context's configuration is in Chinese. */
    public static boolean isChinese(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return "zh".equals(locale.getLanguage());
    }
}
