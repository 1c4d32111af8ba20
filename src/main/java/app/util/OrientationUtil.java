/*
 * Locks an activity to portrait when the portrait_only boolean resource is true and reports
 * whether it did. Otherwise the orientation is left unchanged.
 */
package app.util;

import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.descubremurcia.R;

public class OrientationUtil {


    public static boolean lockPortrait(AppCompatActivity activity) {

        boolean result = false;

        if (activity.getResources().getBoolean(R.bool.portrait_only)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            result = true;
        }

        return result;
    }


} // class
