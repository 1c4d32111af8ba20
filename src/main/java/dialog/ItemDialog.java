/*
 * Looks up a map item by id among those that ItemParser parses from an empty string, and shows it
 * in an AlertDialog with its title and description rendered as HTML. The positive button starts
 * ChangeCodeActivity with the item's app code; the negative button only dismisses the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.dravedex.guias.alpelupe.ActivityMain;
import com.dravedex.guias.alpelupe.ChangeCodeActivity;
import com.dravedex.guias.descubremurcia.R;

import items.ItemParser;
import model.MapItem;

/**
 * Details of an apps map item; its action opens that item's app through ChangeCodeActivity.
 */
public class ItemDialog {
    private final ActivityMain activity;
    private MapItem item;

    public ItemDialog(ActivityMain activity, long itemId) {
        this.activity = activity;
        // The loop checks every item and never breaks, so with duplicate ids the last match wins;
        // with no match, item stays null.
        for (MapItem i : new ItemParser().parse("")) {
            if (i.getId() == itemId) {
                item = i;
            }
        }
    }

    private static CharSequence html(String text) {
        // Empty or null text gives an empty title or message instead of going through HTML
        // parsing.
        return TextUtils.isEmpty(text) ? "" : Html.fromHtml(text);
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(html(item.getTitle()))
                .setMessage(html(item.getDescription()))
                .setPositiveButton(R.string.go, (dialog, which) -> openApp())
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();
    }

    private void openApp() {
        Intent i = new Intent(activity, ChangeCodeActivity.class);
        i.putExtra("APP_CODE", item.getAppCode());
        activity.startActivity(i);
    }
}
