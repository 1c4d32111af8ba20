package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dravedex.guias.alpelupe.AppConstants;

/**
 * Holds the application context and the app's identity values.
 */
public class AppContext {

    // Links to articles inside descriptions become <article scheme>:<slug>; other web links become
    // <external scheme>:<title>:<host/path>.
    private static final String ARTICLE_LINK_SCHEME = "articulo-guia";
    private static final String EXTERNAL_LINK_SCHEME = "web-guia";

    /**
     * Null until setContext; getVersionName and Prefs need it set first.
     */
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Null when the package manager does not know the package name.
            return null;
        }
    }

    /**
     * The app's own place code; "0" when the app has none and serves several codes.
     */
    public static String getDefaultCode() {
        return String.valueOf(AppConstants.DEFAULT_CODE);
    }

    public static boolean isMultiCode() {
        // A DEFAULT_CODE of 0 or less means no own code, and getDefaultCode then gives that number
        // as text.
        return AppConstants.DEFAULT_CODE <= 0;
    }

    public static String getArticleLinkScheme() {
        return ARTICLE_LINK_SCHEME;
    }

    public static String getExternalLinkScheme() {
        return EXTERNAL_LINK_SCHEME;
    }
}
