/*
 * Tests the exit dialog reached from the main screen's tvSalir entry. openExit clicks that entry,
 * keeps the intent the click started in request, and starts ActivityDialogSalir from it. Each test
 * then reads the dialog's result code, or hands its result back to main through request. The cases
 * cover Cancel and OK, the two buttons added at the end of the dialog's root layout, and the map
 * button's other label after ActivityMain is restarted through ChangeCodeActivity with APP_CODE
 * "3872".
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    private ActivityMain main;
    /**
     * Intent that opened the latest dialog; it is overwritten by every openExit call and is needed
     * to route a dialog's result back to main by hand.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
        main = AppSession.launch();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    private ActivityDialogSalir openExit() {
        main.findViewById(R.id.tvSalir).performClick();
        // The click only asks the system to start the dialog, so the test takes that queued intent
        // and starts the activity itself.
        request = AppSession.nextStarted();
        return AppSession.start(ActivityDialogSalir.class, request);
    }

    /** The helper's buttons, added after the dialog's own views: the map one, then the index. */
    private View button(ActivityDialogSalir exit, int fromEnd) {
        LinearLayout root = exit.findViewById(R.id.dialogSalirRoot);
        // Counts back from the last child: fromEnd 1 is the last view (the index button) and 2 the
        // one before it (the map button); with six children, fromEnd 2 reads index 4.
        return root.getChildAt(root.getChildCount() - fromEnd);
    }

    private static String label(View button) {
        return ((TextView) button.findViewById(R.id.tvAction)).getText().toString();
    }

    @Test
    public void okEndsTheProcessOnceClosedCancelReturnsFive() {
        ActivityDialogSalir exit = openExit();
        assertEquals(main.getString(R.string.exit_prompt), ((TextView) exit.findViewById(R.id.tvInfo)).getText().toString());
        exit.findViewById(R.id.tvCancel).performClick();
        // Cancel finishes the dialog with result code 5, the same code the map button gives below.
        assertEquals(5, shadowOf(exit).getResultCode());
        AppSession.controller(exit).pause().stop().destroy();
        // Going through the full pause, stop and destroy after Cancel must leave the process
        // alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        exit = openExit();
        exit.findViewById(R.id.tvOK).performClick();
        assertTrue(exit.isFinishing());
        // The kill is checked only after the dialog has been destroyed, so this lifecycle run is
        // what the OK case depends on.
        AppSession.controller(exit).pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void townsMapOpensTheAppMapAndIndexGoesBackToTheDefaultCode() {
        ActivityDialogSalir exit = openExit();
        assertEquals(main.getString(R.string.towns_map), label(button(exit, 2)));
        button(exit, 2).performClick();
        assertEquals(5, shadowOf(exit).getResultCode());
        // The map button's request reaches the running main activity the way Android delivers to
        // an existing activity: it is paused, given the new intent, then resumed.
        AppSession.controller(main).pause().newIntent(AppSession.nextStarted()).resume();
        // Lets the fragment transaction started by the new intent run before the frame is
        // inspected.
        AppSession.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof app.map.MapFragment);

        exit = openExit();
        button(exit, 1).performClick();
        // The dialog's result is not returned automatically, so its code and data are passed to
        // main with the stored request; main then starts ChangeCodeActivity.
        shadowOf(main).receiveResult(request, shadowOf(exit).getResultCode(), shadowOf(exit).getResultIntent());
        Intent change = AppSession.nextStarted();
        assertEquals(ChangeCodeActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("4344", change.getStringExtra("APP_CODE"));
    }

    @Test
    public void regionsMapForAZoneGuideReopensTheZoneSelector() {
        // Starting ChangeCodeActivity with code "3872" makes it start ActivityMain again, which
        // the next line starts from the queued intent.
        AppSession.start(ChangeCodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangeCodeActivity.class)
                .putExtra("APP_CODE", "3872"));
        main = AppSession.start(ActivityMain.class, AppSession.nextStarted());
        ActivityDialogSalir exit = openExit();
        assertEquals(main.getString(R.string.regions_map), label(button(exit, 2)));
        button(exit, 2).performClick();
        AppSession.controller(main).pause().newIntent(AppSession.nextStarted()).resume();
        // In this case the map button's intent makes main start ActivityDialogZonaSel instead of
        // showing a map fragment.
        assertEquals(ActivityDialogZonaSel.class.getName(), AppSession.nextStarted().getComponent().getClassName());
    }
}
