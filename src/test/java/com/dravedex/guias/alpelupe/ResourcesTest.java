/*
 * Tests resource search on the main screen's resources map. Text typed in etMapSearch filters the
 * results list. One result opens a detail dialog whose app list starts ChangeCodeActivity with
 * that app's code. Another result opens its article in the main frame.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.alpelupe.resources.ActivityDialogResourceDetail;
import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    @Test
    public void searchedResourceOpensItsArticleHereOrTheAppsOfferingIt() {
        ActivityMain main = AppSession.launch();
        main.findViewById(R.id.bResources).performClick();
        AppSession.idle();
        ListView list = main.findViewById(R.id.lvMapResults);
        EditText search = main.findViewById(R.id.etMapSearch);
        // With no search text the list holds two resources.
        assertEquals(2, list.getAdapter().getCount());

        search.setText("centro");
        // Filtering runs on setText, with no idle needed, and leaves one match for "centro".
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick with a null view at position 0 runs the list's item click listener for
        // the first row.
        list.performItemClick(null, 0, 0);
        Intent detail = AppSession.nextStarted();
        assertEquals(ActivityDialogResourceDetail.class.getName(), detail.getComponent().getClassName());
        ActivityDialogResourceDetail dialog = AppSession.start(ActivityDialogResourceDetail.class, detail);
        RecyclerView apps = dialog.findViewById(R.id.recyclerView);
        // The detail dialog lists one app offering this resource, whose row is read from its bound
        // view holder.
        assertEquals(1, apps.getAdapter().getItemCount());
        RecyclerView.ViewHolder app = apps.findViewHolderForAdapterPosition(0);
        assertTrue(((TextView) app.itemView.findViewById(R.id.tvTitle)).getText().toString().contains("Sierra Espuña"));
        app.itemView.findViewById(R.id.btnGo).performClick();
        // The app row's go button requests a guide change with APP_CODE "3872".
        assertEquals("3872", AppSession.nextStarted().getStringExtra("APP_CODE"));

        // A resource of the current place opens its article in the app
        search.setText("calblanque");
        list.performItemClick(null, 0, 0);
        // The article is shown through a fragment transaction, so pending work must run before the
        // frame is read.
        AppSession.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(shown instanceof ArticleFragment);
        assertEquals("Parque Regional de Calblanque", ((TextView) shown.getView().findViewById(R.id.tvNombre)).getText().toString());
    }
}
