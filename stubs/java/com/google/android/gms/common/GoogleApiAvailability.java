// Stand-in for Google Play services' availability check (com.google.android.gms:play-services-base,
// class com.google.android.gms.common.GoogleApiAvailability): the members PlayServicesUtil calls.
// It answers that Play services are present, since this stand-in provides the maps they serve.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS (0). */
    public int isGooglePlayServicesAvailable(Context context) {
        // Returns this whatever the device, unlike the library, which checks the installed Play
        // services.
        return 0;
    }

    /** SERVICE_MISSING (1), SERVICE_VERSION_UPDATE_REQUIRED (2), SERVICE_DISABLED (3) and SERVICE_INVALID (9). */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** No store to resolve an error from on this machine, so no dialog is shown. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
