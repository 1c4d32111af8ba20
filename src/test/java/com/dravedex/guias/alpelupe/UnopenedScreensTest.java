/*
 * Robolectric tests of screens started straight from an intent instead of through the app's own
 * navigation. They cover ActivityDownloading01's timed close, the way ActivityDialogGoogle counts
 * its showings and opens the guide's gmaps link, and ActivityDialogMapBack's labels together with
 * its two buttons. Each test drives the main looper or AppSession and then reads Prefs, the views,
 * or the intents that were started.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.data.GuideInfo;
import app.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /**
     * Starts the activity with an explicit intent built on the application context, with no
     * extras.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return AppSession.start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    @Test
    public void downloadingIgnoresBackAndClosesAfterFourSeconds() {
        ActivityDownloading01 downloading = start(ActivityDownloading01.class);
        downloading.onBackPressed();
        // Back is pressed first. At 3900 ms the activity is still open, and after 200 ms more
        // (4100 ms in all) it is finishing. This brackets a close at about 4000 ms and shows that
        // back did not end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(downloading.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(downloading.isFinishing());
    }

    @Test
    public void googleDialogCountsItsShowingsAndOpensTheGuidesMapsLink() {
        AppSession.launch();
        // Registers an activity that resolves the VIEW intent of the current guide's gmaps link,
        // so a VIEW of that URI has an app to go to.
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse(GuideInfo.getCurrent().gmaps));
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "com.example.maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(maps, mapsApp);

        // The first showing is cancelled and a second one started; alarm.google.times counts both
        // showings, so it reads 2.
        start(ActivityDialogGoogle.class).findViewById(R.id.tvCancel).performClick();
        ActivityDialogGoogle google = start(ActivityDialogGoogle.class);
        assertEquals(2, Prefs.getLong("alarm.google.times", 0));
        // OK finishes the dialog and starts an intent whose data is the gmaps link.
        google.findViewById(R.id.tvOK).performClick();
        assertTrue(google.isFinishing());
        assertEquals(GuideInfo.getCurrent().gmaps, AppSession.nextStarted().getDataString());
    }

    @Test
    public void mapBackNamesThePlaceAndItsRegionAndItsButtonsChangeCodeOrExit() {
        AppSession.launch();
        // The place is switched to 3872 by starting ChangeCodeActivity with APP_CODE directly, so
        // that the dialog has a child place and its region to name.
        AppSession.start(ChangeCodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangeCodeActivity.class)
                .putExtra("APP_CODE", "3872"));
        ActivityMain main = AppSession.start(ActivityMain.class, AppSession.nextStarted());
        // The dialog gets its layout through the layout extra; the same intent is reused for the
        // second dialog below.
        Intent intent = new Intent(main, ActivityDialogMapBack.class).putExtra("layout", R.layout.activity_dialog_map_back);
        ActivityDialogMapBack back = AppSession.start(ActivityDialogMapBack.class, intent);
        // The place name follows the back_to string after one space.
        assertEquals(main.getString(R.string.back_to) + " Sierra Espuña", ((TextView) back.findViewById(R.id.tvBackMunicipio)).getText().toString());
        assertEquals("Región de Murcia", ((TextView) back.findViewById(R.id.tvBackComarca)).getText().toString());

        // The region row finishes the dialog and requests code 4344.
        back.findViewById(R.id.llBackComarca).performClick();
        assertTrue(back.isFinishing());
        assertEquals("4344", AppSession.nextStarted().getStringExtra("APP_CODE"));

        // A new ActivityMain from createIntent(main, false, false) is started first, so the exit
        // row has a main activity to finish along with itself.
        main = AppSession.start(ActivityMain.class, ActivityMain.Companion.createIntent(main, false, false));
        back = AppSession.start(ActivityDialogMapBack.class, intent);
        back.findViewById(R.id.llBackExit).performClick();
        assertTrue(back.isFinishing() && main.isFinishing());
    }
}
