/*
 * Launch screen with no layout that decides where the app starts and then finishes itself. When it
 * is not the task root, or the intent was brought to front, it just finishes. Otherwise it applies
 * the first-run theme default. It then opens IndexActivity with the saved user, after switching
 * LitePal to that user's database, or LoginActivity when no user is saved.
 */
package com.evnovik.im.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evnovik.im.application.MyApplication;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.SharedPreferencesHelper;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.core.model.UserInfo;

import java.util.Locale;

import org.litepal.LitePal;
import org.litepal.LitePalDB;

import skin.support.SkinCompatManager;

public final class SplashActivity extends AppCompatActivity {
    private final void getUserInfo(UserInfo userInfo) {
        initDataBase(userInfo.getId());
        MyApplication.CURRENT_USER = userInfo;
        Intent intent = new Intent(SplashActivity.this, IndexActivity.class);
        // Forwards the launch intent's "type" extra, or -1 when it is absent.
        intent.putExtra("type", this.getIntent().getIntExtra("type", -1));
        startActivity(intent);
        SplashActivity.this.finish();
        MyApplication.closeActivityExceptMain();
    }

    /**
     * Same per-user LitePal database switch used after login, keyed by the user id.
     */
    private void initDataBase(String uid) {
        LitePalDB litePalDB = LitePalDB.fromDefault(uid);
        LitePal.use(litePalDB);
    }

    private void initTheme() {
        // Runs only on the first launch. The flag is written before the skin loads, so the load is
        // not retried even if it fails.
        boolean b = SharedPreferencesHelper.getBoolean(this, "theme_init_boo", false);
        if (!b) {
            SharedPreferencesHelper.putBoolean(this, "theme_init_boo", true);
            Theme.Companion.setThemePosition(1);//0绿色 1蓝色
            SharedPreferencesHelper.putInt(this, "theme_color_position", 1);
            SkinCompatManager manager = SkinCompatManager.getInstance();
            Locale l = Locale.getDefault();
            String skinName = "BLUE".toLowerCase(l);
            manager.loadSkin(skinName, new SkinCompatManager.SkinLoaderListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailed(String errMsg) {
                }
            }, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When another activity sits below this one in its task, it closes without routing
        // anywhere.
        if (!this.isTaskRoot()) {
            this.finish();
        } else {
            Intent mainIntent = this.getIntent();
            if ((mainIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                this.finish();
            } else {
                //初始化主题设置
                initTheme();
                UserInfo userInfo = AppSharePre.getPersonalInfo();
                if (userInfo != null) {
                    this.getUserInfo(userInfo);
                } else {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
                SplashActivity.this.finish();
            }
        }
    }
}
