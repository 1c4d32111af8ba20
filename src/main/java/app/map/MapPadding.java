package app.map;

import app.util.DimenUtils;

import android.graphics.Rect;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public class MapPadding {
    public static Rect computePadding(boolean useBottomPadding, AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DimenUtils.getNavigationBarHeight(activity);
        }

        int statusBar = DimenUtils.getStatusBarHeight(activity);

        // Only the status bar height sets padding, and only at the top, at twice that height. The
        // navigation bar height is fetched, its result unused, and useBottomPadding is never read.
        return new Rect(0, statusBar * 2, 0, 0);
    }
}
