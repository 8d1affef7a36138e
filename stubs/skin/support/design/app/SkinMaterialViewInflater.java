/*
 * Stand-in for Android-skin-support (skin.support.design.app.SkinMaterialViewInflater), which no registry serves:
 * the inflater of the Material design (skin-support-design) widgets (com.google.android.material.*), whose colour
 * and drawable attributes then follow the skin.
 */
package skin.support.design.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import skin.support.app.SkinLayoutInflater;
import skin.support.app.SkinViews;

public class SkinMaterialViewInflater implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return SkinViews.create("com.google.android.material.", context, name, attrs);
    }
}
