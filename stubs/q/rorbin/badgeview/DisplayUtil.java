/*
 * Stand-in for the q.rorbin BadgeView library (q.rorbin.badgeview.DisplayUtil), which no registry serves:
 * dp to pixel conversion.
 */
package q.rorbin.badgeview;

import android.content.Context;

public class DisplayUtil {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
