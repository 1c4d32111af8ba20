/*
 * Keeps one shared GPS location listener and passes each fix to registered callbacks. It also
 * keeps a saved location taken from the current guide's coordinates. The constructor asks the
 * system for updates. If the system service is missing, neither location permission is granted, or
 * no context is available, the manager stays null, and getInstance calls startUpdates again later.
 * onLocationChanged stores the newest fix, which getCurrentLocation and formatDistance then read.
 */
package com.dravedex.guias.alpelupe;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.data.Article;
import app.data.GuideInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker implements LocationListener {
    public static LocationTracker instance;
    private LocationManager locationManager;
    /**
     * Plain ArrayList: adding the same callback twice makes it fire twice, and removeListener
     * drops only one occurrence.
     */
    private List<LocationCallback> listeners = new ArrayList<>();

    private Context context;
    /**
     * currentLocation stays null until the first GPS fix arrives; savedLocation stays null until
     * getInstance finds a guide with non-zero coordinates.
     */
    private Location currentLocation, savedLocation;

    public interface LocationCallback {
        void onLocationUpdate(Location location);
    }

    public static LocationTracker getInstance() {
        if (instance == null)
            instance = new LocationTracker();
        // Security in case the locatiomanager couldn't be started the first time
        else if (instance.locationManager == null)
            instance.startUpdates();

        // Runs on every call, so savedLocation always tracks the current guide; no guide yet, or
        // a guide with either coordinate exactly 0, leaves the previous saved location in place.
        GuideInfo guide = GuideInfo.getCurrent();
        if (guide != null && guide.longitude != 0 && guide.latitude != 0) {
            Location location = new Location("ovit");
            location.setLatitude(guide.latitude);
            location.setLongitude(guide.longitude);
            instance.savedLocation = location;
        }

        return instance;
    }

    private LocationTracker() {
        // The context comes from ActivityMain; if it is null, startUpdates does nothing and the
        // manager stays null.
        context = ActivityMain.Companion.getContext();
        startUpdates();
    }

    public void startUpdates() {
        if (context != null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Updates are requested if either fine or coarse permission is granted. The
                // manager is set to null only when both checks fail.
                if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                    locationManager = null;
                if (locationManager != null)
                    // Register the listener with the Location Manager to receive location updates
                    locationManager.requestLocationUpdates("gps", 0, 0, this);
            }
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public Location getSavedLocation() {
        return savedLocation;
    }

    public void addListener(LocationCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationCallback listener) {
        listeners.remove(listener);
    }

    public String formatDistance(Article article) {
        String cad = "";
        // Returns an empty string until a fix exists. Otherwise it gives the straight-line
        // distance in kilometres, rounded to one decimal.
        if (currentLocation != null) {
            Location loc2 = new Location("article");
            loc2.setLatitude(article.latitude);
            loc2.setLongitude(article.longitude);
            float dist = currentLocation.distanceTo(loc2);
            // Example: a distance of 12345 m gives 12.345, times 10 is 123.45, rounds to 123,
            // divided by 10.0 is 12.3, so the result is "12.3 Km". A whole number still shows one
            // decimal, for example "5.0 Km".
            cad = (Math.round(dist / 1000.0 * 10.0) / 10.0) + " Km";
        }
        return cad;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before callbacks run, so a callback that calls getCurrentLocation sees
        // this same location. Null entries in the list are skipped.
        currentLocation = location;
        for (LocationCallback listener : listeners) {
            if (listener != null) listener.onLocationUpdate(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
