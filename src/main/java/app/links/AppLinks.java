package app.links;

import android.app.Activity;

public class AppLinks {

    /**
     * The app's page in the store, shared so others can install it.
     */
    public static String shareLink(Activity activity) {
        // The store lists the app under its package name.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }
}
