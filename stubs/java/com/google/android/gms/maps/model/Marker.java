// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Marker (play-services-maps): a marker
// on the stand-in map, keeping what its options gave it and what the code changes, and telling the map
// when what it shows changes.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;
import java.util.function.Function;

public final class Marker {
    private final List<Marker> onMap;
    private final Function<Marker, View> infoWindow;
    private final Runnable changed;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private boolean visible;
    private final float zIndex;
    private boolean infoWindowShown;
    private View infoWindowView;

    /** Made by the map, which passes its marker list, what opening the info window does and what a change does. */
    public Marker(MarkerOptions options, List<Marker> onMap, Function<Marker, View> infoWindow, Runnable changed) {
        this.onMap = onMap;
        this.infoWindow = infoWindow;
        this.changed = changed;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        visible = options.visible;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
        changed.run();
    }

    public void showInfoWindow() {
        if (visible && onMap.contains(this)) {
            infoWindowView = infoWindow.apply(this);
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        onMap.remove(this);
        changed.run();
    }
}
