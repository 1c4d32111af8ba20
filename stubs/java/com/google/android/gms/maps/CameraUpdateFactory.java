// Stand-in for the Maps SDK's com.google.android.gms.maps.CameraUpdateFactory (play-services-maps):
// the camera moves the code asks for; bounds are fitted to the map view's size as the real map does.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    /** The zoom at which the bounds fill the view less the map padding and the given padding (px). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            View view = map.view;
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            return fit(map, bounds, view.getWidth(), view.getHeight(), padding);
        });
    }

    /** As above for a map of the given size (px); usable before the map view has been laid out. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int viewWidth, int viewHeight, int padding) {
        float density = map.view.getResources().getDisplayMetrics().density;
        double width = (viewWidth - map.padding[0] - map.padding[2] - 2 * padding) / density;
        double height = (viewHeight - map.padding[1] - map.padding[3] - 2 * padding) / density;
        double south = mercator(bounds.southwest.latitude);
        double north = mercator(bounds.northeast.latitude);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double zoomX = Math.log(width * 360 / (256 * lngSpan)) / Math.log(2);
        double zoomY = Math.log(height * 2 * Math.PI / (256 * (north - south))) / Math.log(2);
        float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
        double latitude = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
        double longitude = bounds.southwest.longitude + lngSpan / 2;
        return new CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0);
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }
}
