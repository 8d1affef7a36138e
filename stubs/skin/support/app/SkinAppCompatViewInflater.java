/*
 * Stand-in for Android-skin-support (skin.support.app.SkinAppCompatViewInflater), which no registry serves: the
 * inflater of the AppCompat (skin-support-appcompat) widgets (androidx.appcompat.widget.*), whose colour and
 * drawable attributes then follow the skin.
 */
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SkinAppCompatViewInflater implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return SkinViews.create("androidx.appcompat.widget.", context, name, attrs);
    }
}
