/*
 * Supplies the exit dialog with its settings and its action buttons, picked by the suffix of the
 * app's package name. One lazily built instance reads the app context and package name once, and
 * takes zone data from the shared ZoneMapList instance. createActionButtons inflates up to two
 * buttons for the current guide. Each button's handler sets a result code on the dialog activity
 * and finishes it. Two of the handler types also start the main activity with a flag extra that
 * says which map to open. The other getters return fixed layout values, some of which change with
 * the same package suffix.
 */
package com.dravedex.guias.alpelupe;

import app.data.GuideInfo;
import app.util.AppContext;
import app.util.Prefs;
import app.util.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Zone;

public class ExitDialogHelper {
    /**
     * Created on the first getInstance call and reused after that; the constructor runs at most
     * once per process.
     */
    private static ExitDialogHelper instance;
    private ZoneMapList zoneProvider;
    private Context context;
    /**
     * Read once in the constructor; every suffix check in this class compares against this cached
     * value.
     */
    private String packageName;

    private ExitDialogHelper() {
        // AppContext must already hold a context when getInstance is first called, because the
        // package name is read from it right away.
        context = AppContext.getContext();
        packageName = context.getPackageName();
        zoneProvider = ZoneMapList.getInstance();
    }

    public static ExitDialogHelper getInstance() {
        if (instance == null) {
            instance = new ExitDialogHelper();
        }
        return instance;
    }

    /* ZONES */
    public float getDefaultZoom() {
        // Starts at 10, and both suffix branches also assign 10, so every package gets 10 here;
        // getZoomLevel is a separate value.
        float zoom = 10;
        if (packageName.endsWith("cuenca")) zoom = 10;
        else if (packageName.endsWith("campingsasturias")) zoom = 10;
        return zoom;
    }

    public int getDefaultIndex() {
        return 0;
    }

    public ArrayList<Zone> getZones() {
        return zoneProvider.getZones();
    }

    public String getDialogTitle() {
        // Uses the generic title string by default; only packages ending in "cuenca" switch to the
        // tag-dialog title.
        String title = context.getString(R.string.what_looking_for);
        if (packageName.endsWith("cuenca"))
            title = context.getString(R.string.tag_dialog_title);
        return title;
    }

    /**
     * Returns an empty list unless the current guide's parentApp equals AppConstants.DEFAULT_CODE
     * as text. Every path reads activeGuide.parentApp, so GuideInfo.getCurrent() must return a
     * guide here. At most two buttons are built, and their order in the list is the order they are
     * added.
     */
    public List<View> createActionButtons(ActivityDialogSalir activity) {
        List<View> buttons = new ArrayList<>();
        View bTown, bZones, bCategories;
        GuideInfo activeGuide = GuideInfo.getCurrent();
        if (packageName.endsWith("descubremurcia")) {
            if (AppConstants.DEFAULT_CODE.toString().equals(activeGuide.parentApp)) {

                // Inflated with a null parent, so each button is a detached view that the caller
                // has to attach itself.
                bZones = activity.getLayoutInflater().inflate(R.layout.action_button, null);
                TextView tvZonesAction = bZones.findViewById(R.id.tvAction);
                tvZonesAction.setText(activity.getText(R.string.regions_map));
                bZones.setOnClickListener((View view) -> openZonesMap(activity, view));

                bTown = activity.getLayoutInflater().inflate(R.layout.action_button, null);
                TextView tvTownAction = bTown.findViewById(R.id.tvAction);
                tvTownAction.setText(activity.getText(R.string.towns_map));
                bTown.setOnClickListener((View view) -> openAppMap(activity, view));

                bCategories = activity.getLayoutInflater().inflate(R.layout.action_button, null);
                TextView tvCategoriesAction = bCategories.findViewById(R.id.tvAction);
                tvCategoriesAction.setText(StringUtil.capitalize(activity.getText(R.string.index).toString()));
                bCategories.setOnClickListener((View view) -> closeForIndex(activity, view));

                // The saved place id decides whether the map button opens towns or regions. With
                // lugar.id = 3873, the id is in the set, so the zones map button is shown. With
                // the default 0, it is not, so the towns map button is shown.
                long lastSelectedIdLugar = Prefs.getLong("lugar.id", 0);
                // These seven ids are the same zone ids that ZoneMapList lists for
                // ruralmur/descubremurcia packages. The long is cast to int before the lookup
                // because the list holds Integer values.
                if (!Arrays.asList(new Integer[]{3869, 3875, 3873, 3871, 3872, 3870, 3874})
                        .contains((int) lastSelectedIdLugar))
                    buttons.add(bTown);
                else
                    buttons.add(bZones);
                // The index button is always second in this branch, after whichever map button was
                // chosen.
                buttons.add(bCategories);
            }

        } else if (packageName.endsWith("lamanchuela")) {
            if (AppConstants.DEFAULT_CODE.toString().equals(activeGuide.parentApp)) {
                bTown = activity.getLayoutInflater().inflate(R.layout.action_button, null);
                TextView tvTownAction = bTown.findViewById(R.id.tvAction);
                tvTownAction.setText(activity.getText(R.string.accomodations_map));
                bTown.setOnClickListener((View view) -> openAccommodationsMap(activity, view));
                buttons.add(bTown);

                bCategories = activity.getLayoutInflater().inflate(R.layout.action_button, null);
                TextView tvCategoriesAction = bCategories.findViewById(R.id.tvAction);
                tvCategoriesAction.setText(StringUtil.capitalize(activity.getText(R.string.index).toString()));
                bCategories.setOnClickListener((View view) -> closeForIndexAlt(activity, view));
                buttons.add(bCategories);
            }
        } else if (AppConstants.DEFAULT_CODE.toString().equals(activeGuide.parentApp)) {
            bTown = activity.getLayoutInflater().inflate(R.layout.action_button, null);
            TextView tvTownAction = bTown.findViewById(R.id.tvAction);
            tvTownAction.setText(activity.getText(R.string.destination_map));
            bTown.setOnClickListener((View view) -> openDestinationMap(activity, view));
            buttons.add(bTown);
        }
        return buttons;
    }

    /* PROPERTIES */
    public float getZoomLevel() {
        // Packages ending in "descubremurcia" use 13; every other package uses 9.
        return packageName.endsWith("descubremurcia") ? 13f : 9f;
    }

    public int getBannerVisibility() {
        // Nested ternary: "cuenca" gives VISIBLE, "campingsasturias" gives GONE, and anything else
        // falls through to VISIBLE.
        return packageName.endsWith("cuenca") ?
                View.VISIBLE : packageName.endsWith("campingsasturias") ?
                View.GONE : View.VISIBLE;
    }

    public int getMapVisibility() {
        // Hidden only for packages ending in "descubremurcia", which matches the extra map buttons
        // that createActionButtons adds for them.
        return packageName.endsWith("descubremurcia") ? View.GONE : View.VISIBLE;
    }

    public String getMapButtonText() {
        return context.getString(R.string.show_map);

    }

    public int getPaddingValue() {
        return 32;
    }

    /* ACTIONS */
    private static void openZonesMap(ActivityDialogSalir activity, View view) {
        // setResult is called before finish so the calling activity receives code 5 in its result
        // callback. The new main activity is then started from the finishing dialog's context.
        activity.setResult(5, new Intent());
        activity.finish();
        Intent intent = ActivityMain.Companion.createIntent(activity, false, false);
        // The main activity reads this boolean extra to choose the zones map; the other three map
        // handlers set "APP_OPEN_APP_MAP" instead.
        intent.putExtra("APP_OPEN_ZONES_MAP", true);
        activity.startActivity(intent);
    }

    private static void openAppMap(ActivityDialogSalir activity, View view) {
        activity.setResult(5, new Intent());
        activity.finish();
        Intent intent = ActivityMain.Companion.createIntent(activity, false, false);
        intent.putExtra("APP_OPEN_APP_MAP", true);
        activity.startActivity(intent);
    }

    private static void openAccommodationsMap(ActivityDialogSalir activity, View view) {
        activity.setResult(5, new Intent());
        activity.finish();
        Intent intent = ActivityMain.Companion.createIntent(activity, false, false);
        intent.putExtra("APP_OPEN_APP_MAP", true);
        activity.startActivity(intent);
    }

    private static void openDestinationMap(ActivityDialogSalir activity, View view) {
        activity.setResult(5, new Intent());
        activity.finish();
        Intent intent = ActivityMain.Companion.createIntent(activity, false, false);
        intent.putExtra("APP_OPEN_APP_MAP", true);
        activity.startActivity(intent);
    }

    private static void closeForIndex(ActivityDialogSalir activity, View view) {
        // Code 7 only closes the dialog and starts nothing; the caller's result handling decides
        // what happens next.
        activity.setResult(7, new Intent());
        activity.finish();
    }

    private static void closeForIndexAlt(ActivityDialogSalir activity, View view) {
        activity.setResult(7, new Intent());
        activity.finish();
    }

}
