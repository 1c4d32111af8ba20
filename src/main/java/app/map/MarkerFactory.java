/*
 * Turns one MapItem into a marker on the map it was given. An item at exactly 0,0 is treated as
 * having no coordinates and gets no marker. When the item has an image, a 50 by 50 bitmap of it is
 * used as the icon.
 */
package app.map;

import android.content.Context;

import app.data.ImageRecord;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import model.MapItem;

public class MarkerFactory {
    private Context context;
    private GoogleMap map;

    public MarkerFactory(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    public Marker createMarker(MapItem item) {
        //Items without coordinates get no marker
        if (item.getLatitude() == 0 && item.getLongitude() == 0) return null;

        MarkerOptions markerOptions = new MarkerOptions();

        // A bottom-centre anchor puts the icon's lower edge on the point.
        markerOptions.anchor(0.5f, 1.0f);
        markerOptions.draggable(false);
        markerOptions.flat(false);
        markerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
        // The item title and subtitle go on two lines of the snippet; the title holds the
        // description.
        markerOptions.snippet(item.getTitle() + "\n" + item.getSubtitle());
        markerOptions.title(item.getDescription());
        markerOptions.visible(true);

        if (item.getImage() != null) {
            BitmapDescriptor m1 = ImageRecord.loadBitmap(context, item.getImage(), 50, 50, false);
            // If the bitmap does not load, the default marker icon stays.
            if (m1 != null) markerOptions.icon(m1);
        }

        // The returned marker is the key that MapFragment uses for its lookups.
        return map.addMarker(markerOptions);
    }
}
