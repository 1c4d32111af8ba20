// Stand-in for the Maps SDK's com.google.android.gms.maps.UiSettings (play-services-maps): keeps the
// setting the code gives it.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled;

    UiSettings(boolean mapToolbarEnabled) {
        this.mapToolbarEnabled = mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
