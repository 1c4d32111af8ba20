package com.dravedex.guias.alpelupe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravedex.guias.descubremurcia.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.WeakHashMap;

import config.ServerConfig;
import server.GuideServer;

/**
 * Test helper: the guide server stand-in on a loopback port with the app's server setting pointed
 * at it, the app started from its launcher as Android starts it, and the activities the app starts.
 */
public class AppSession {

    private static HttpServer server;
    /**
     * Activities have identity equality, so each key maps to the controller that built it. The
     * weak keys keep the map from holding finished activities alive.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back for the server
        // setting.
        server = GuideServer.start(0);
        ServerConfig.setServer("http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static void stopServer() {
        // The setting is cleared first, so a later test cannot reach the address of the stopped
        // server.
        ServerConfig.setServer(null);
        server.stop(0);
    }

    /** The launcher, then the first launch's sync of the default place; returns the home screen. */
    public static ActivityMain launch() {
        // Each nextStarted() returns what the previous activity started: the launcher starts the
        // main screen, which leads to the code change for the default place and then to the main
        // screen again. A missing start gives a null intent to start().
        Activity launcher = start(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        start(ActivityMain.class, nextStarted());
        start(ChangeCodeActivity.class, nextStarted());
        return start(ActivityMain.class, nextStarted());
    }

    /** Creates and shows an activity as Android does; one that finishes in onCreate goes no further. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        controllers.put(controller.get(), controller);
        // An activity that finished in onCreate stays at created; the later lifecycle steps would
        // run on a finishing activity.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    /** The controller of an activity start() created, e.g. to deliver a new intent or destroy it. */
    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** A click on the activity's view with that id, then the work it starts. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The fragment shown in the main screen's frame. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** The next activity intent the app started, waiting up to 5 s for background work. */
    public static Intent nextStarted() {
        // Polls up to 100 rounds and returns null if nothing was started, so the caller fails on
        // the null.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) return intent;
            sleep(50);
        }
        return null;
    }

    /** Runs the main looper and lets the app's background work (server requests) finish. */
    public static void idle() {
        // Four rounds of draining the looper and sleeping 25 ms give background threads time to
        // post their results. The final idle runs whatever the last sleep let them post.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
