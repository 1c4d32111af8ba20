/*
 * Chooses the main screen's layout and icon, and returns fixed badge values, through one lazily
 * created instance. The layout depends on the current guide and on the saved place id.
 */
package com.dravedex.guias.alpelupe;

import app.data.GuideInfo;
import app.util.AppContext;
import app.util.Prefs;

import com.dravedex.guias.descubremurcia.R;

public class MainScreenResources {
    public static MainScreenResources instance = null;

    private MainScreenResources() {
    }

    public static MainScreenResources getInstance() {
        if (instance == null) {
            instance = new MainScreenResources();
        }
        return instance;
    }

    public int getLayoutResId() {
        GuideInfo activeGuide = GuideInfo.getCurrent();
        // Concatenating with an empty string turns the long into text, so the default 0L becomes
        // "0". The comparison with the default code is then done as strings.
        String currentIdLugar = Prefs.getLong("lugar.id", 0L) + "";
        String guideIdLugar = AppContext.getDefaultCode();
        // A missing guide, or a saved place id equal to the default code, selects the
        // descubremurcia layout; any other case selects the level-one layout.
        if (activeGuide == null || currentIdLugar.equals(guideIdLugar)) {
            return R.layout.fragment_main_descubremurcia;
        } else {
            return R.layout.fragment_main_exploravia_lvl1;
        }
    }

    /*BADGES*/
    public Integer getDefaultBadge(int id) {
        // Returns 0 for every id.
        return 0;
    }

    public int getIconResId() {
        return R.drawable.baseline_icons;
    }

}
