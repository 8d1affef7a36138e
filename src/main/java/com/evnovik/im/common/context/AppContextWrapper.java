package com.evnovik.im.common.context;

import android.content.Context;
import android.content.ContextWrapper;

public final class AppContextWrapper extends ContextWrapper {
    private static AppContextWrapper instance;
    public static final Companion Companion = new Companion();

    private AppContextWrapper(Context context) {
        super(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public final Context getApplicationContext() {
            return instance.getApplicationContext();
        }

        public final Context getBaseContext() {
            return instance.getBaseContext();
        }

        /**
         * Must run before either getter; until then instance is null and they throw. Each call
         * replaces the previous wrapper.
         */
        public final Context init(Context context) {
            instance = new AppContextWrapper(context);
            return instance.getBaseContext();
        }
    }
}
