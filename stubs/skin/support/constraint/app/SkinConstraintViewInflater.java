/*
 * Stand-in for Android-skin-support (skin.support.constraint.app.SkinConstraintViewInflater), which no registry
 * serves: the inflater of the ConstraintLayout (skin-support-constraint-layout) widgets
 * (androidx.constraintlayout.widget.*), whose colour and drawable attributes then follow the skin.
 */
package skin.support.constraint.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import skin.support.app.SkinLayoutInflater;
import skin.support.app.SkinViews;

public class SkinConstraintViewInflater implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return SkinViews.create("androidx.constraintlayout.widget.", context, name, attrs);
    }
}
