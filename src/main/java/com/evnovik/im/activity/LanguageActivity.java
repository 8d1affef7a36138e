/*
 * Lets the user pick English or simplified Chinese for the app. On creation, the stored choice (or
 * the system locale when none is stored) decides which checkmark shows. Tapping the other row does
 * three things: it updates the locale through MultiLanguageUtil, saves the choice under the
 * "language" key, and restarts the app session with the stored user before opening the login
 * screen. Both rows ignore taps during a call and taps on the row that is already checked.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evnovik.im.R;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.ext.IntentExtensionKt;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.MultiLanguageUtil;
import com.evnovik.im.common.utils.SharedDataTool;
import com.evnovik.im.common.utils.VoipUtils;
import com.evnovik.im.core.model.UserInfo;

import java.util.Locale;

public final class LanguageActivity extends BaseToolbarActivity {

    /**
     * Holds a single method, initGo, which forwards the given user to the application instance's
     * initGo.
     */
    public static final Companion Companion = new Companion();

    /**
     * Holds "en" or "zh_simple". setDrawable rewrites it on every call, so no other value survives
     * past setLanguage.
     */
    private String language = "en";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setTitle(getString(R.string.language));
        setLanguage();

        ((FrameLayout) findViewById(R.id.flSimplifiedChinese)).setOnClickListener(view -> {
            // Skipped during a call, because switching the language closes every activity.
            if (VoipUtils.INSTANCE.isCalling()) return;
            ImageView ivChinese = findViewById(R.id.ivChinese);
            // A visible checkmark means Chinese is already active, so the tap changes nothing.
            if (ivChinese.getVisibility() == View.VISIBLE) return;
            language = "zh_simple";
            setDrawable(language);
            MultiLanguageUtil.getInstance()
                .updateLanguage(MultiLanguageUtil.LANGUAGE_CHINESE_SIMPLIFIED);
            switchLanguage();
        });

        ((FrameLayout) findViewById(R.id.flEnglish)).setOnClickListener(view -> {
            if (VoipUtils.INSTANCE.isCalling()) return;
            ImageView ivEnglish = findViewById(R.id.ivEnglish);
            if (ivEnglish.getVisibility() == View.VISIBLE) return;
            language = "en";
            MultiLanguageUtil.getInstance()
                .updateLanguage(MultiLanguageUtil.LANGUAGE_ENGLISH);
            setDrawable(language);
            switchLanguage();
        });
    }

    private void setLanguage() {
        // A missing key reads as "other", which falls back to the system locale below. For
        // example, zh_TW gives "zh_simple" because only the language part "zh" is checked, while
        // fr gives "en".
        language = SharedDataTool.getString(this, "language", "other");
        if ("other".equals(language)) {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            if (lang.startsWith("zh")) {
                language = "zh_simple";
            } else {
                language = "en";
            }
        }
        setDrawable(language);
    }

    private void switchLanguage() {
        // The choice is saved before every activity is closed, so setLanguage reads it back when
        // this screen is opened again.
        SharedDataTool.setString(this, "language", language);
        MyApplication.getInstants().initGo(AppSharePre.getPersonalInfo());
        MyApplication.closeAlllActivity();
        IntentExtensionKt.startActivity(this, LoginActivity.class);
    }

    /**
     * Any value other than "en" selects Chinese, and the field is set to match. The auto row is
     * hidden in both cases.
     */
    private void setDrawable(String lang) {
        ImageView ivEnglish = findViewById(R.id.ivEnglish);
        ImageView ivChinese = findViewById(R.id.ivChinese);
        ImageView ivAuto = findViewById(R.id.ivAuto);
        if (lang.equals("en")) {
            language = "en";
            ivEnglish.setVisibility(View.VISIBLE);
            ivChinese.setVisibility(View.GONE);
        } else {
            language = "zh_simple";
            ivChinese.setVisibility(View.VISIBLE);
            ivEnglish.setVisibility(View.GONE);
        }
        ivAuto.setVisibility(View.GONE);
    }

    public static final class Companion {
        private Companion() {}

        public final void initGo(UserInfo userInfo) {
            MyApplication.getInstants().initGo(userInfo);
        }
    }
}
