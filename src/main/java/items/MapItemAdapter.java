/*
 * Inflates one info view when built, sets its fonts and hides its tag row, then serves it for
 * every marker. The map calls getInfoContents with the tapped marker. The adapter looks the marker
 * up in the marker-to-item map it was given and writes that item's title, subtitle and description
 * into the view as HTML.
 */
package items;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.util.FontUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dravedex.guias.descubremurcia.R;

import java.util.HashMap;

import model.MapItem;

/**
 * Info window of an apps map marker: the item's title, subtitle and description.
 */
public class MapItemAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once with no parent and handed back on every call, so each call overwrites the text
     * that the previous marker left in it.
     */
    private final View infoView;
    /**
     * The map is read on every call, so markers added to it after construction are found too.
     */
    private final HashMap<Marker, MapItem> items;

    public MapItemAdapter(Activity activity, HashMap<Marker, MapItem> items) {
        this.items = items;
        infoView = activity.getLayoutInflater().inflate(R.layout.marker_custom_info_contents, null);
        FontUtil.applyTypeface(infoView, R.id.tvTitle, "HelveticaNeueLTStdBd.otf");
        FontUtil.applyTypeface(infoView, R.id.tvCategoria, "HelveticaNeueLTStdMd.otf");
        FontUtil.applyTypeface(infoView, R.id.tvDescripcion, "HelveticaNeueLTStdRoman.otf");
        infoView.findViewById(R.id.llTags).setVisibility(View.GONE);
    }

    /**
     * Null or empty text becomes an empty string instead of reaching Html.fromHtml.
     */
    private static CharSequence html(String text) {
        return TextUtils.isEmpty(text) ? "" : Html.fromHtml(text);
    }

    @Override
    public View getInfoContents(Marker marker) {
        MapItem item = items.get(marker);
        // A marker missing from the map still gets the view, showing the text of the last item
        // found.
        if (item != null) {
            ((TextView) infoView.findViewById(R.id.tvTitle)).setText(html(item.getTitle()));
            ((TextView) infoView.findViewById(R.id.tvCategoria)).setText(html(item.getSubtitle()));
            ((TextView) infoView.findViewById(R.id.tvDescripcion)).setText(html(item.getDescription()));
        }
        return infoView;
    }

    /**
     * A null return keeps the default window frame around the contents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
