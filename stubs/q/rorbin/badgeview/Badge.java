/*
 * Stand-in for the q.rorbin BadgeView library (q.rorbin.badgeview.Badge), which no registry serves: a number or
 * dot badge drawn over a target view; the setters return the badge so calls can be chained.
 */
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** 0 hides the badge, a negative number shows a plain dot, above 99 shows "99+" unless in exact mode. */
    Badge setBadgeNumber(int badgeNumber);

    /** null hides the badge, "" shows a plain dot. */
    Badge setBadgeText(String badgeText);

    Badge setExactMode(boolean isExact);

    Badge setShowShadow(boolean showShadow);

    Badge setBadgeBackgroundColor(int color);

    /** Gravity of the badge inside the target, e.g. Gravity.TOP | Gravity.END. */
    Badge setBadgeGravity(int gravity);

    /** Distance of the badge from the target's edges named by the gravity, in dp or px. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View targetView);

    void hide(boolean animate);
}
