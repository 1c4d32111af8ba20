package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import config.ServerConfig;
import server.GuideServer;

/**
 * The host of the README's start command: Robolectric in the part of Android. It starts the guide
 * server stand-in on a loopback port, points the app's server setting at it, launches the
 * manifest's launcher activity, follows the activities the app starts and performs the steps given
 * in -Dsteps (separated by ';'):
 *   tap:ID  type:ID=TEXT  back  dialog:BUTTON TEXT (of a dialog or a dialog-like screen)  wait:MILLISECONDS
 * After each step it prints the activity on top, the fragment in frameLayout, any dialog and the
 * visible texts; at the end it saves the screen as a PNG (-Dpng, default target/screen.png).
 * Not a test: surefire runs it only when asked (-Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private Activity lastSeen;
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        HttpServer server = GuideServer.start(0);
        ServerConfig.setServer("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            open(launcher.setClassName(app, entry.activityInfo.name), -1);
            settle(0);
            report("launch");
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isBlank()) continue;
                perform(step.trim());
                settle(0);
                report(step.trim());
            }
            savePng(System.getProperty("png", "target/screen.png"));
        } finally {
            server.stop(0);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void perform(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        Dialog d = dialog();
        switch (verb) {
            case "tap":
                View view = find(arg);
                if (view.isEnabled()) view.performClick(); else System.out.println("  (" + arg + " is disabled)");
                break;
            case "type":
                ((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "back":
                if (d != null) d.cancel(); else top().onBackPressed();
                break;
            case "dialog":
                // A dialog window, or an activity shown as a dialog
                View button = withText((d != null ? d.getWindow() : top().getWindow()).getDecorView(), arg);
                if (button == null) throw new IllegalArgumentException("no dialog button " + arg);
                button.performClick();
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog d = dialog();
        View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
        if (v == null && top() != null) v = top().getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    private View withText(View v, String text) {
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper (advancing the clock by extraMillis), the app's background work and the activities it starts or finishes. */
    private void settle(long extraMillis) throws Exception {
        if (extraMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(extraMillis));
        for (int quiet = 0, round = 0; quiet < 6 && round < 200; round++) {
            // The clock runs as the time passes, so animations (the drawer's, a dialog's) end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            boolean changed = follow();
            quiet = changed ? 0 : quiet + 1;
        }
    }

    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // The list of started activities is the app's, so it is read even when no activity is left.
        while ((started = shadowOf(lastSeen).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  -> outside the app: " + intent);
                continue;
            }
            open(intent, started.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) continue;
            System.out.println("  <- " + a.getClass().getSimpleName() + " closed");
            stack.remove(i).pause().stop().destroy();
            int requestCode = requestCodes.remove(i);
            if (requestCode >= 0 && i > 0) {
                shadowOf(stack.get(i - 1).get()).callOnActivityResult(requestCode,
                        shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        try {
            String name = intent.getComponent().getClassName();
            for (int i = 0; i < stack.size(); i++) {
                Activity a = stack.get(i).get();
                boolean singleTask = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                        == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
                if (!a.isFinishing() && a.getClass().getName().equals(name)
                        && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                    while (stack.size() > i + 1) {
                        requestCodes.remove(stack.size() - 1);
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    stack.get(i).newIntent(intent);
                    return;
                }
            }
            System.out.println("  -> " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            lastSeen = controller.get();
            stack.add(controller);
            requestCodes.add(requestCode);
            // As Android does, an activity that finishes in onCreate goes no further.
            if (!controller.create().get().isFinishing()) controller.start().postCreate(null).resume().visible();
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(String step) {
        Activity a = top();
        System.out.println("== " + step);
        System.out.println("activity: " + (a == null ? "(none)" : a.getClass().getSimpleName()));
        if (a instanceof FragmentActivity) {
            int frame = app.getResources().getIdentifier("frameLayout", "id", app.getPackageName());
            Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(frame);
            System.out.println("fragment: " + (f == null ? "(none)" : f.getClass().getSimpleName()));
        }
 if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog d = dialog();
        if (d != null) System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
        if (a != null) System.out.println("texts: " + texts(a.getWindow().getDecorView()));
    }

    private Set<String> texts(View root) {
        Set<String> out = new LinkedHashSet<>();
        collect(root, out);
        return out;
    }

    private void collect(View v, Set<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void savePng(String path) throws Exception {
        if (top() == null) return;
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + path);
    }
}
