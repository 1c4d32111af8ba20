/*
 * Checks whether Google Play services is available and, when the user can fix the problem, shows
 * the library's error dialog.
 */
package app.util;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtil {


    // 1: available, 0: resolution dialog shown, -1: not resolvable
    public static int checkPlayServices(Activity activity) {

        int result = -1;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        // Zero is the library's success code, and any other code goes to error handling.
        if (resultCode != 0) {

            if (googleApiAvailability.isUserResolvableError(resultCode)) {

                // The dialog uses request code 4, so its outcome comes back to the activity's
                // onActivityResult under that code.
                googleApiAvailability.showErrorDialogFragment(
                        activity,
                        resultCode,
                        4
                );
                result = 0;

            } else {
                return result;
            }

        } else {
            result = 1;

        }

        return result;

    }


} // class
