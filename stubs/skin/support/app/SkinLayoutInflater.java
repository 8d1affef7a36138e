/*
 * Stand-in for Android-skin-support (skin.support.app.SkinLayoutInflater), which no registry serves: makes the
 * views of one widget family during inflation, so that their colour and drawable attributes follow the skin.
 */
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface SkinLayoutInflater {
    /** The view for this tag name, or null when the name is not of this inflater's family. */
    View createView(Context context, String name, AttributeSet attrs);
}
