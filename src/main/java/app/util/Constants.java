package app.util;

import android.Manifest;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    /**
     * The runtime permissions the app asks for: the location, optional, with request code 103.
     */
    public static List<PermissionItem> getPermissionItems() {
        // A new list on each call, so callers may change it.
        List<PermissionItem> items = new ArrayList<>();
        items.add(new PermissionItem(103, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_fine_title, R.string.permission_access_fine_txt, R.string.permission_access_fine_never_popup, false));
        return items;
    }
}
