// Stand-in for the Maps SDK's com.google.android.gms.maps.GoogleMap (play-services-maps, which renders
// only through Google Play services). It draws no map: it keeps the markers, polylines, camera, map
// type, padding and listeners the code gives it, and calls the listeners as the real map does. Its
// view shows what a user could see and touch: a labelled view per visible marker (a tap on it is
// clickMarker), the open info window above its marker (a tap on it is clickInfoWindow) and a line of
// text per polyline giving its number of points; it follows the map on the main thread. The view is
// opaque, a plain land colour, and takes every touch: a tap away from a label or info window is
// clickMap at the camera's target, as the stand-in has no projection.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No call here checks the thread, while the real map throws IllegalStateException when called off
 * the main thread.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final int[] padding = new int[4];
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private final LinearLayout shown;
    private final ScrollView scroll;
    private boolean showPosted;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(FrameLayout view, GoogleMapOptions options) {
        this.view = view;
        view.setBackgroundColor(0xFFE8E4D8);
        view.setOnClickListener(v -> clickMap(camera.target));
        mapType = options.mapType;
        uiSettings = new UiSettings(options.mapToolbarEnabled);
        shown = new LinearLayout(view.getContext());
        shown.setOrientation(LinearLayout.VERTICAL);
        shown.setOnClickListener(v -> clickMap(camera.target));
        scroll = new ScrollView(view.getContext());
        scroll.addView(shown);
        view.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::showInfoWindow, this::changed);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    /** Ends where moveCamera would; the listener hears of it once the move is over. */
    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, so getCameraPosition gives the end straight away, while the
        // real map passes through positions along the way.
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(this);
        cameraChanged();
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
        changed();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // The setting is only recorded: no location dot or button appears, unlike on the real map.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Pixels kept free at each edge; fitted bounds stay inside the rest. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        ((FrameLayout.LayoutParams) scroll.getLayoutParams()).setMargins(left, top, right, bottom);
        scroll.requestLayout();
    }

    // Not in the real API: what this stand-in shows, and what a touch on the map does.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** A tap on a marker: unless the listener consumes it, its info window opens and the camera centres on it. */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
        cameraChanged();
        return false;
    }

    /** A tap on the open info window of a marker. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null && marker.isInfoWindowShown()) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the map away from markers: the open info window closes. */
    public void clickMap(LatLng point) {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** As on the real map, the listener hears of a move later on the main thread, not inside the call. */
    void cameraChanged() {
        handler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    /** One info window at a time: the adapter's window, else its contents, else the default (null). */
    private View showInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        infoWindowMarker = marker;
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            infoWindowView = window != null ? window : infoWindowAdapter.getInfoContents(marker);
        }
        changed();
        return infoWindowView;
    }

    /** The view shows the change once the calls in progress are over. */
    private void changed() {
        if (!showPosted) {
            showPosted = true;
            handler.post(this::show);
        }
    }

    private void show() {
        showPosted = false;
        shown.removeAllViews();
        for (Polyline polyline : polylines) {
            shown.addView(label("Línea: " + polyline.getPoints().size() + " puntos", Color.BLACK, Color.TRANSPARENT));
        }
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            if (marker == infoWindowMarker && marker.isInfoWindowShown()) {
                View contents = infoWindowView != null ? infoWindowView : label(marker.getTitle(), Color.BLACK, Color.TRANSPARENT);
                if (contents.getParent() != null) {
                    ((ViewGroup) contents.getParent()).removeView(contents);
                }
                // As on the real map, the window is one picture: a tap anywhere on it is a tap on the window.
                FrameLayout window = new FrameLayout(view.getContext()) {
                    @Override
                    public boolean onInterceptTouchEvent(MotionEvent event) {
                        return true;
                    }
                };
                window.setBackgroundColor(0xFFE3F2FD);
                // The adapter's own view is added and stays live; the real map draws a snapshot of
                // it, so later changes to the view show only here.
                window.addView(contents);
                window.setOnClickListener(v -> clickInfoWindow(marker));
                shown.addView(window);
            }
            TextView label = label(TextUtils.isEmpty(marker.getTitle()) ? marker.getSnippet() : marker.getTitle(), Color.WHITE, 0xFFC62828);
            label.setOnClickListener(v -> clickMarker(marker));
            shown.addView(label);
        }
    }

    private TextView label(String text, int textColor, int background) {
        TextView label = new TextView(view.getContext());
        label.setText(text);
        label.setTextColor(textColor);
        label.setBackgroundColor(background);
        int pad = (int) (4 * view.getResources().getDisplayMetrics().density);
        label.setPadding(2 * pad, pad, 2 * pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, pad, pad, 0);
        label.setLayoutParams(params);
        return label;
    }
}
