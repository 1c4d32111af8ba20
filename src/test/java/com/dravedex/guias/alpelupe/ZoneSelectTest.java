/*
 * Robolectric tests of the zone selector opened by tapping tvZone in a freshly launched
 * ActivityMain. setUp keeps main, the intent that opened the selector, and the selector itself,
 * because the tests pass the selector's result and its started intents back into main.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.list.ZoneAdapter;

@RunWith(RobolectricTestRunner.class)
public class ZoneSelectTest {

    private ActivityMain main;
    /**
     * Kept so the selector's result can be delivered against the same request.
     */
    private Intent request;
    private ActivityDialogZonaSel zones;

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
        main = AppSession.launch();
        main.findViewById(R.id.tvZone).performClick();
        request = AppSession.nextStarted();
        zones = AppSession.start(ActivityDialogZonaSel.class, request);
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    @Test
    public void okWaitsForAZoneThenItsCodeGoesToChangeCode() {
        TextView ok = zones.findViewById(R.id.tvOK);
        // OK stays disabled until a zone is checked; the list holds 7 zones, and row 4 is Sierra
        // Espuña.
        assertFalse(ok.isEnabled());
        RecyclerView list = zones.findViewById(R.id.recyclerView);
        assertEquals(7, list.getAdapter().getItemCount());
        ZoneAdapter.ZoneHolder row = (ZoneAdapter.ZoneHolder) list.findViewHolderForAdapterPosition(4);
        assertEquals("Sierra Espuña", row.title.getText().toString());

        // Checking the row is what enables OK.
        row.check.performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(zones.isFinishing());
        // Robolectric does not return the result on its own, so it is handed to main with the
        // selector's result code and intent. Main then starts ChangeCodeActivity with code 3872
        // and finishes.
        shadowOf(main).receiveResult(request, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        Intent change = AppSession.nextStarted();
        assertEquals(ChangeCodeActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("3872", change.getStringExtra("APP_CODE"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void resourcesEntryOpensTheResourcesOfTheStoredPlace() {
        zones.findViewById(R.id.llResources).performClick();
        // The resources entry starts an intent that goes to the existing main as a new intent,
        // delivered while main is paused and followed by resume.
        AppSession.controller(main).pause().newIntent(AppSession.nextStarted()).resume();
        // Idling lets the fragment change that the new intent triggers run before frameLayout is
        // read.
        AppSession.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(shown instanceof ResourcesFragment);
    }
}
