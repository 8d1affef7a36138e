/*
 * Stand-in for Android-skin-support (skin.support.app.SkinCardViewInflater), which no registry serves: the
 * inflater of the CardView (skin-support-cardview) widgets (androidx.cardview.widget.*), whose colour and drawable
 * attributes then follow the skin.
 */
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SkinCardViewInflater implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return SkinViews.create("androidx.cardview.widget.", context, name, attrs);
    }
}
