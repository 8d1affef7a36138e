/*
 * Stand-in for Android-skin-support (skin.support.SkinCompatManager), which no registry serves: a skin switch for
 * skins built into the app. A skin named "blue" swaps every colour or drawable resource that an inflated view's
 * background, textColor or src names for the resource of the same name with the suffix "_blue", where the app has
 * one. The chosen skin is saved and loaded again at the next start; restoreDefaultTheme() goes back to the plain
 * resources. Views are followed through SkinAppCompatDelegateImpl and the added family inflaters.
 */
package skin.support;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import skin.support.app.SkinLayoutInflater;

public class SkinCompatManager {
    public static final int SKIN_LOADER_STRATEGY_NONE = -1;
    public static final int SKIN_LOADER_STRATEGY_BUILD_IN = 1;

    private static final String PREFS = "skin_support";
    private static final String KEY_NAME = "skin_name";
    private static final String KEY_STRATEGY = "skin_strategy";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String[] ATTRIBUTES = {"background", "textColor", "src"};
    private static SkinCompatManager instance;

    private final Context context;
    private final List<SkinLayoutInflater> inflaters = new ArrayList<>();
    private final Map<View, int[]> views = new WeakHashMap<>();
    private boolean skinAllActivityEnable = true;
    private String skinName = "";

    public interface SkinLoaderListener {
        void onStart();

        void onSuccess();

        void onFailed(String errMsg);
    }

    private SkinCompatManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the manager up for the application (activities are followed through their delegate). */
    public static synchronized SkinCompatManager withoutActivity(Application application) {
        if (instance == null) {
            instance = new SkinCompatManager(application);
        }
        return instance;
    }

    /** The manager, or null before withoutActivity(application). */
    public static SkinCompatManager getInstance() {
        return instance;
    }

    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        inflaters.add(inflater);
        return this;
    }

    /** Whether the views of every activity follow the skin. */
    public SkinCompatManager setSkinAllActivityEnable(boolean enable) {
        skinAllActivityEnable = enable;
        return this;
    }

    /** Loads the skin saved by the last loadSkin, if any. */
    public void loadSkin() {
        SharedPreferences prefs = prefs();
        String saved = prefs.getString(KEY_NAME, "");
        if (!saved.isEmpty()) {
            loadSkin(saved, null, prefs.getInt(KEY_STRATEGY, SKIN_LOADER_STRATEGY_BUILD_IN));
        }
    }

    /** Switches to the named skin (strategy SKIN_LOADER_STRATEGY_BUILD_IN) and saves the choice. */
    public void loadSkin(String skinName, SkinLoaderListener listener, int strategy) {
        if (listener != null) {
            listener.onStart();
        }
        String name = skinName == null ? "" : skinName;
        if (strategy != SKIN_LOADER_STRATEGY_BUILD_IN && strategy != SKIN_LOADER_STRATEGY_NONE) {
            if (listener != null) {
                listener.onFailed("skin loader strategy " + strategy + " is not supported: skins are built in");
            }
            return;
        }
        if (strategy == SKIN_LOADER_STRATEGY_NONE) {
            name = "";
        }
        this.skinName = name;
        prefs().edit().putString(KEY_NAME, name).putInt(KEY_STRATEGY, strategy).apply();
        for (Map.Entry<View, int[]> entry : new ArrayList<>(views.entrySet())) {
            apply(entry.getKey(), entry.getValue());
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void restoreDefaultTheme() {
        loadSkin("", null, SKIN_LOADER_STRATEGY_NONE);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Asks the added family inflaters for the view of this tag; null when none of them makes it. */
    public View createView(Context context, String name, AttributeSet attrs) {
        for (SkinLayoutInflater inflater : inflaters) {
            View view = inflater.createView(context, name, attrs);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Follows the view's colour and drawable attributes from now on, and gives it the current skin. */
    public void track(View view, AttributeSet attrs) {
        if (!skinAllActivityEnable || view == null || attrs == null) {
            return;
        }
        Resources resources = view.getResources();
        int[] ids = new int[ATTRIBUTES.length];
        boolean any = false;
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            int id = attrs.getAttributeResourceValue(ANDROID, ATTRIBUTES[i], 0);
            if (id != 0 && isSkinnable(resources, id, i == 1)) {
                ids[i] = id;
                any = true;
            }
        }
        if (any) {
            views.put(view, ids);
            if (!skinName.isEmpty()) {
                apply(view, ids);
            }
        }
    }

    private static boolean isSkinnable(Resources resources, int id, boolean colorOnly) {
        try {
            String type = resources.getResourceTypeName(id);
            return "color".equals(type) || !colorOnly && ("drawable".equals(type) || "mipmap".equals(type));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** The skin's variant of a resource (same name plus "_" + skin), or the resource itself. */
    private int skinned(Resources resources, int id) {
        if (skinName.isEmpty()) {
            return id;
        }
        int variant = resources.getIdentifier(resources.getResourceEntryName(id) + "_" + skinName,
                resources.getResourceTypeName(id), resources.getResourcePackageName(id));
        return variant != 0 ? variant : id;
    }

    private void apply(View view, int[] ids) {
        Context viewContext = view.getContext();
        Resources resources = view.getResources();
        if (ids[0] != 0) {
            view.setBackground(ContextCompat.getDrawable(viewContext, skinned(resources, ids[0])));
        }
        if (ids[1] != 0 && view instanceof TextView) {
            ((TextView) view).setTextColor(ContextCompat.getColorStateList(viewContext, skinned(resources, ids[1])));
        }
        if (ids[2] != 0 && view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(viewContext, skinned(resources, ids[2])));
        }
    }
}
