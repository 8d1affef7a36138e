/*
 * Stand-in for Android-skin-support's delegate (androidx.appcompat.app.SkinAppCompatDelegateImpl), which no
 * registry serves: the activity's AppCompat delegate, one per activity, that lets the skin inflaters make the views
 * of their families and hands every inflated view to SkinCompatManager so that it follows the skin.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import skin.support.SkinCompatManager;

public class SkinAppCompatDelegateImpl extends AppCompatDelegateImpl {
    private static final Map<Activity, AppCompatDelegate> DELEGATES = new WeakHashMap<>();

    private SkinAppCompatDelegateImpl(Activity activity, AppCompatCallback callback) {
        super(activity, callback);
    }

    /** The activity's delegate, made on the first call and the same one after. */
    public static AppCompatDelegate get(Activity activity, AppCompatCallback callback) {
        AppCompatDelegate delegate = DELEGATES.get(activity);
        if (delegate == null) {
            delegate = new SkinAppCompatDelegateImpl(activity, callback);
            DELEGATES.put(activity, delegate);
        }
        return delegate;
    }

    @Override
    public View createView(View parent, String name, Context context, AttributeSet attrs) {
        SkinCompatManager manager = SkinCompatManager.getInstance();
        View view = manager != null ? manager.createView(context, name, attrs) : null;
        if (view == null) {
            view = super.createView(parent, name, context, attrs);
        }
        if (manager != null) {
            manager.track(view, attrs);
        }
        return view;
    }
}
