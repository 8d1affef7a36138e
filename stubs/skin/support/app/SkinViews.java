/*
 * Part of the Android-skin-support stand-in: builds a view of a named class with its (Context, AttributeSet)
 * constructor, for the family inflaters.
 */
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class SkinViews {
    private SkinViews() {
    }

    /** The view of class name when it starts with packagePrefix, else null. */
    public static View create(String packagePrefix, Context context, String name, AttributeSet attrs) {
        if (!name.startsWith(packagePrefix)) {
            return null;
        }
        try {
            return (View) Class.forName(name, false, context.getClassLoader())
                    .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
