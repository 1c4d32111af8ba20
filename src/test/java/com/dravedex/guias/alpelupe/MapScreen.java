package com.dravedex.guias.alpelupe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.descubremurcia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;

/** Test helper for the maps: the screen in the main frame, its map and markers, and its dialogs. */
class MapScreen {

    final ActivityMain main;
    /**
     * The last activity start taken by dialog(). answer() hands the result back against it.
     */
    Intent request;

    MapScreen(ActivityMain main) {
        this.main = main;
    }

    /** Explore's map button, then the category dialog it opens: rows ticked, OK. */
    static MapScreen categoryMap(String... categories) {
        MapScreen s = new MapScreen(AppSession.launch());
        s.main.findViewById(R.id.ivMenu).performClick();
        s.main.findViewById(R.id.tvExplora).performClick();
        AppSession.idle();
        s.view(R.id.ivMap).performClick();
        AppSession.idle();
        Activity dialog = s.dialog(ActivityDialogCategoriaSel.class);
        for (String category : categories) tick(dialog, category);
        dialog.findViewById(R.id.tvOK).performClick();
        s.answer(dialog);
        // Leftover start requests are dropped, so tests read only what follows.
        shadowOf(s.main.getApplication()).clearNextStartedActivities();
        return s;
    }

    /**
     * The fragment currently in the main frame.
     */
    Fragment top() {
        return AppSession.shown(main);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) top().getChildFragmentManager().findFragmentById(R.id.flMapa)).getMapAsync(m -> map[0] = m);
        AppSession.idle();
        return map[0];
    }

    Marker marker(String title) {
        // Prefix match on the title; the first match wins. Returns null when no marker matches.
        for (Marker m : map().getMarkers()) if (m.getTitle().startsWith(title)) return m;
        return null;
    }

    /** Starts the next activity the app asked for (past the permission request). */
    <T extends Activity> T dialog(Class<T> type) {
        // Skips requests without a component, such as the permission request. If none is queued,
        // the null request ends the test with an exception.
        do request = shadowOf(main).getNextStartedActivity(); while (request.getComponent() == null);
        return AppSession.start(type, request);
    }

    /** Hands the dialog's result back to the screen that asked for it. */
    void answer(Activity dialog) {
        shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        AppSession.idle();
    }

    static void tick(Activity dialog, String row) {
        ((View) find(dialog.getWindow().getDecorView(), row).getParent()).findViewById(R.id.ivCheck).performClick();
    }

    static View find(View v, String text) {
        // Exact whole-text match, depth first; the first view found wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the stand-in keeps but the Maps API does not hand out (info window, my-location). */
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
