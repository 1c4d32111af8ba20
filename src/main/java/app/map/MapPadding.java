package app.map;

import app.util.DimenUtils;

import android.graphics.Rect;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public class MapPadding {
    public static Rect computePadding(boolean useBottomPadding, AppCompatActivity activity) {
        int navigationBar = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            navigationBar = DimenUtils.getNavigationBarHeight(activity);
        }

        int statusBar = DimenUtils.getStatusBarHeight(activity);

        // The top padding is twice the status bar height; the bottom one is the navigation bar
        // height when useBottomPadding is set.
        return new Rect(0, statusBar * 2, 0, useBottomPadding ? navigationBar : 0);
    }
}
