package com.evnovik.im.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.evnovik.im.common.context.AppContextWrapper;

import java.util.Locale;

/**
 * Applies the language picked on the language screen (saved as "language": "zh_simple", "en", or
 * "other" to follow the system) to the contexts of the screens.
 */
public final class MultiLanguageUtil {
    public static final int LANGUAGE_FOLLOW_SYSTEM = 0;
    public static final int LANGUAGE_ENGLISH = 1;
    public static final int LANGUAGE_CHINESE_SIMPLIFIED = 2;

    private static final MultiLanguageUtil INSTANCE = new MultiLanguageUtil();

    private MultiLanguageUtil() {
    }

    public static MultiLanguageUtil getInstance() {
        return INSTANCE;
    }

    private static Locale localeOf(String language) {
        if ("zh_simple".equals(language)) return Locale.SIMPLIFIED_CHINESE;
        if ("en".equals(language)) return Locale.ENGLISH;
        return Locale.getDefault();
    }

    private static Locale savedLocale(Context context) {
        return localeOf(SharedDataTool.getString(context, "language", "other"));
    }

    /** A context whose resources use the saved language. */
    public static Context attachBaseContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(savedLocale(context));
        return context.createConfigurationContext(configuration);
    }

    /** Saves the language (1 English, 2 simplified Chinese, else the system's) and applies it to the application. */
    @SuppressWarnings("deprecation")
    public void updateLanguage(int languageType) {
        Context context = AppContextWrapper.Companion.getApplicationContext();
        String language = languageType == LANGUAGE_ENGLISH ? "en"
                : languageType == LANGUAGE_CHINESE_SIMPLIFIED ? "zh_simple" : "other";
        SharedDataTool.setString(context, "language", language);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(localeOf(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
