/*
 * Converts dp to pixels with the display density, and reads the status bar and navigation bar
 * heights from framework dimension resources looked up by name.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class DimenUtils {

    public static int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.75 gives 44 px; Math.round picks the nearest whole
        // pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    // The system bars' sizes are framework dimensions; 0 when the framework has none.
    private static int getSystemDimension(Activity activity, String name) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
