package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import config.ServerConfig;
import server.GuideServer;

/**
 * The host of the README's start command: Robolectric in the part of the phone and its user. It
 * starts the guide server stand-in on a loopback port, points the app's server setting at it,
 * launches the manifest's launcher activity, follows the activities the app starts (intents without
 * a component are resolved as Android does, through the manifest) in Android's lifecycle order and
 * performs the steps given in -Dsteps (separated by ';'):
 *   tap:ID  tap:ID@TEXT  text:TEXT  dialog:TEXT  at:X,Y  link:TEXT  type:ID=TEXT  back  wait:MILLISECONDS
 *   allow  deny  location:LAT,LON  qr:TEXT
 * A tap is a finger's touch (down, up) at the centre of a shown view, dispatched through the
 * topmost window: a popup if one shows, else a dialog, else the top activity. A view counts as
 * shown only where no view drawn above it covers it. The phone has a browser and a maps app.
 * After each step it prints the activity on top, the fragment in frameLayout, any toast, dialog or
 * popup, the visible texts, and the shown web and PDF views; at the end it saves the screen as a PNG
 * (-Dpng, default target/screen.png). The run ends when the app kills its process.
 * Not a test: surefire runs it only when asked (-Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * The action and extra names of the platform's permission request intent, which
     * requestPermissions starts and answer replies to.
     */
    private static final String PERMISSION_PROMPT = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /**
     * Parallel with requestCodes: index i of one belongs to index i of the other. Entries are
     * added and removed together, and -1 means no result is expected.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Started and not stopped. */
    private final Set<Activity> visible = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holders already given surfaceCreated. The set is weak, so holders of discarded views drop
     * out.
     */
    private final Set<SurfaceHolder> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The newest activity built. Its shadow's queue of started activities is read even after every
     * activity has closed.
     */
    private Activity lastSeen;
    private final Context app = RuntimeEnvironment.getApplication();
    /** The latest permission prompt, and the activity that asked. */
    private Intent prompt;
    private Activity asker;
    /**
     * Names refused at least once. It decides whether the next refusal still allows a rationale.
     */
    private final Set<String> denied = new HashSet<>();
    /**
     * The last request seen for each activity, to tell a new request from one already handled.
     */
    private final Map<Activity, ShadowActivity.PermissionsRequest> asked = new WeakHashMap<>();
    /**
     * Set once the app kills its process. The step loop and settle stop there.
     */
    private boolean exited;

    @Test
    public void run() throws Exception {
        // Port 0 takes any free port, and the app is pointed at the port actually bound.
        HttpServer server = GuideServer.start(0);
        ServerConfig.setServer("http://127.0.0.1:" + server.getAddress().getPort());
        // The media player takes any source as three minutes of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        try {
            // A phone's browser and maps app, which the app's links and map buttons hand their intents to.
            installApp(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), "http", "https");
            installApp(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), "geo", "google.navigation");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Takes the first launcher activity in the manifest. get(0) throws when there is none.
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // -1 marks a start without a request code, so closing it delivers no result.
            open(launcher.setClassName(app, entry.activityInfo.name), -1);
            settle(0);
            report("launch");
            // An empty steps property yields one blank step, which is skipped.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (exited) break;
                if (step.isBlank()) continue;
                perform(step.trim());
                settle(0);
                report(step.trim());
            }
            if (exited) System.out.println("app exited");
            savePng(System.getProperty("png", "target/screen.png"));
        } finally {
            server.stop(0);
        }
    }

    /** An app outside this one that takes VIEW intents of those schemes. */
    private void installApp(ComponentName activity, String... schemes) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity adds DEFAULT, so the filter needs it to match. BROWSABLE also
        // matches intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    private Dialog dialog() {
        // Only the latest dialog is considered, so an older one still showing under it is not
        // found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown popup window's root (a sub-window, such as a popup menu's list), if any. */
    private View popup() {
        View found = null;
        // The last shown sub-window in the window manager's list wins, taken as the topmost.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && root.isShown()) {
                found = root;
            }
        }
        return found;
    }

    /** The window a finger touches: a popup if one shows, else a dialog, else the top activity. */
    private View window() {
        View p = popup();
        if (p != null) return p;
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /**
     * Listed in drawing order: activity, then dialog, then popup.
     */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() != null) roots.add(top().getWindow().getDecorView());
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        if (popup() != null) roots.add(popup());
        return roots;
    }

    private void perform(String step) throws Exception {
        // Only the first ':' splits the step. A step without one is all verb, with an empty
        // argument.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        switch (verb) {
            case "tap":
                View view = arg.contains("@")
                        ? near(arg.substring(0, arg.indexOf('@')), arg.substring(arg.indexOf('@') + 1))
                        : find(window(), id(arg));
                tap(view, arg);
                break;
            case "text":
            case "dialog":
                tap(withText(window(), arg), arg);
                break;
            case "at":
                String[] xy = arg.split(",");
                View root = window();
                int[] origin = new int[2];
                root.getLocationOnScreen(origin);
                // The given coordinates are on the screen and are made relative to the touched
                // window's origin.
                touch(root, Float.parseFloat(xy[0].trim()) - origin[0], Float.parseFloat(xy[1].trim()) - origin[1]);
                break;
            case "link":
                follow(window(), arg);
                break;
            case "type":
                View field = find(window(), id(arg.substring(0, arg.indexOf('='))));
                if (field == null) System.out.println("  (nothing shown to type in: " + arg + ")");
                else ((TextView) field).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "back":
                Dialog d = dialog();
                // Back cancels a shown dialog first, as the back key does. Otherwise it goes to
                // the top activity.
                if (d != null) d.cancel(); else top().onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "allow":
            case "deny":
                answer(verb.equals("allow"));
                break;
            case "location":
                String[] latLon = arg.split(",");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latLon[0].trim()));
                location.setLongitude(Double.parseDouble(latLon[1].trim()));
                location.setAccuracy(5);
                // Current wall and elapsed times mark the fix as just taken.
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
                break;
            case "qr":
                showQr(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private int id(String idName) {
        return app.getResources().getIdentifier(idName, "id", app.getPackageName());
    }

    /**
     * On screen: shown, some of it inside the window (not on another page or scrolled away), and
     * not covered at the centre of that part.
     */
    private static boolean shown(View v) {
        Rect seen = new Rect();
        // The centre of the visible part is tested, not of the whole view, so a view half off
        // screen is judged where it shows.
        return v.isShown() && v.getGlobalVisibleRect(seen) && !covered(v, seen.centerX(), seen.centerY());
    }

    /**
     * Covered at x,y of the window by a view drawn above it: a later sibling of it or of an
     * ancestor, or a view inside one, that has a background or takes touches.
     */
    private static boolean covered(View v, int x, int y) {
        // Walks up from v. At each level only the later siblings, which draw above it, can cover
        // it.
        for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
            ViewGroup parent = (ViewGroup) c.getParent();
            for (int i = parent.indexOfChild(c) + 1; i < parent.getChildCount(); i++) {
                if (opaqueAt(parent.getChildAt(i), x, y)) return true;
            }
        }
        return false;
    }

    private static boolean opaqueAt(View v, int x, int y) {
        Rect area = new Rect();
        if (!v.isShown() || !v.getGlobalVisibleRect(area) || !area.contains(x, y)) return false;
        Drawable background = v.getBackground();
        // Anything clickable covers, as does any background other than a ColorDrawable with alpha
        // 0.
        if (v.isClickable() || (background != null && !(background instanceof ColorDrawable && ((ColorDrawable) background).getAlpha() == 0))) {
            return true;
        }
        // A transparent, unclickable container covers only through one of its children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (opaqueAt(((ViewGroup) v).getChildAt(i), x, y)) return true;
        }
        return false;
    }

    /** On screen, or in a scrolling view on screen, which the user can scroll to it. */
    private static boolean reachable(View v) {
        if (!v.isShown()) return false;
        Rect seen = new Rect();
        if (v.getGlobalVisibleRect(seen)) return !covered(v, seen.centerX(), seen.centerY());
        // Off screen, the nearest ancestor that can scroll either way decides, and it must itself
        // be shown.
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            View scroller = (View) p;
            if (scroller.canScrollVertically(1) || scroller.canScrollVertically(-1)) return shown(scroller);
        }
        return false;
    }

    /** The first view that matches on screen, else the first the user can scroll into view (scrolled there). */
    private View search(View root, Predicate<View> match) {
        // The on-screen pass runs first, so a visible match beats an earlier one that would need
        // scrolling.
        View found = search(root, match, true);
        return found != null ? found : search(root, match, false);
    }

    private View search(View v, Predicate<View> match, boolean onScreen) {
        if (v == null || !v.isShown()) return null;
        if (match.test(v) && (onScreen ? shown(v) : reachable(v))) {
            // Scrolls at once, then asks shown again because it may still be covered. If so, the
            // search goes on into its children.
            if (!onScreen) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            if (shown(v)) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = search(((ViewGroup) v).getChildAt(i), match, onScreen);
            if (found != null) return found;
        }
        return null;
    }

    /** The first shown view with that id. */
    private View find(View root, int id) {
        return search(root, v -> v.getId() == id);
    }

    /** The shown view showing that text (line breaks read as spaces, as printed). */
    private View withText(View root, String text) {
        // The whole text must match, ignoring case and reading newlines as spaces. Unlike links,
        // nothing is trimmed.
        return search(root, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().replace('\n', ' ')));
    }

    /** The view with that id inside the nearest parent of the text that holds one. */
    private View near(String idName, String text) {
        View v = withText(window(), text);
        // Climbs from the text through each ancestor and searches its whole subtree, so the
        // nearest ancestor holding the id wins. Returns null when the text is not shown.
        for (View found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if ((found = find(v, id(idName))) != null) return found;
        }
        return null;
    }

    private void tap(View view, String what) {
        if (view == null) {
            System.out.println("  (nothing shown to tap: " + what + ")");
            return;
        }
        // Partly hidden, it is first scrolled into view, as a user does.
        Rect seen = new Rect();
        // Any clipping on either axis counts as partly hidden. The looper idles so the scroll is
        // laid out before the centre is measured.
        if (!view.getGlobalVisibleRect(seen) || seen.width() < view.getWidth() || seen.height() < view.getHeight()) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = view.getRootView();
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        // The centre is given relative to the root, the coordinates the root's dispatchTouchEvent
        // takes.
        touch(root, at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f);
    }

    /** A finger's touch: down, then up a moment later, at x,y of the window. */
    private void touch(View root, float x, float y) {
        // Both events share one down time, as a single gesture. The 50 ms gap keeps it a tap, well
        // short of a long press.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Follows the link (clickable span) with that text in a shown text view. */
    private void follow(View root, String text) {
        // A one-element array lets the predicate hand out the span it matched.
        ClickableSpan[] link = new ClickableSpan[1];
        View view = search(root, v -> {
            if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) return false;
            Spanned spanned = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                String linked = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
                if (text.equalsIgnoreCase(linked.replace('\n', ' ').trim())) link[0] = span;
            }
            return link[0] != null;
        });
        if (view == null) System.out.println("  (no link shown: " + text + ")");
        else link[0].onClick(view);
    }

    /** The user's answer to the latest permission prompt, handed back as Android hands it. */
    private void answer(boolean allow) {
        if (prompt == null) {
            System.out.println("  (no permission prompt)");
            return;
        }
        // One result per requested name, all carrying the same answer.
        String[] names = prompt.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        // As Android does, after a first refusal the app should explain; after a second it may not ask again.
        for (String name : names) {
            // add returns true on a name's first refusal and false on its second. So the rationale
            // is on after one denial and off after two.
            if (!allow) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, denied.add(name));
        }
        Intent data = new Intent(PERMISSION_PROMPT)
                .putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The result goes to the recorded asker, matched to the prompt intent it started.
        shadowOf(asker).receiveResult(prompt, Activity.RESULT_OK, data);
        // Cleared so a later allow or deny without a new prompt reports that none is pending.
        prompt = null;
    }

    /** The camera the top activity holds shows a QR code: one NV21 preview frame with it. */
    private void showQr(String text) throws Exception {
        Camera camera = null;
        // The camera is found among the top activity's own fields of type Camera. If there are
        // several, the last one wins.
        for (Field f : top().getClass().getDeclaredFields()) {
            if (f.getType() == Camera.class) camera = (Camera) ReflectionHelpers.getField(top(), f.getName());
        }
        if (camera == null) {
            System.out.println("  (no camera open)");
            return;
        }
        shadowOf(camera).invokePreviewCallback(qrFrame(text, camera.getParameters().getPreviewSize()));
    }

    /** An NV21 preview frame of that size: a QR code holding the text in the luma plane, grey chroma after it. */
    public static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // Encoded at the preview size, so the code fills the whole luma plane.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a full luma plane plus half as many chroma bytes. For example, 640x480 gives
        // 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour. The loop below overwrites only the
        // first width*height bytes.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /**
     * Runs the main looper (advancing the clock by extraMillis), the app's background work and the
     * activities it starts or finishes, drawing the screen each round, until nothing has changed on
     * it for a while.
     */
    private void settle(long extraMillis) throws Exception {
        if (extraMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(extraMillis));
        // Stops after 6 unchanged rounds in a row, after 200 rounds at most, or once the process
        // is killed.
        for (int quiet = 0, round = 0; quiet < 6 && round < 200 && !exited; round++) {
            // The clock runs as the time passes, so animations (the drawer's, a dialog's) end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives the app's background threads time to run between looper rounds.
            Thread.sleep(50);
            boolean changed = follow();
            for (View root : windows()) {
                // A window still needing draw or layout counts as a change. Drawing it then brings
                // it up to date.
                changed |= root.isDirty() || root.isLayoutRequested();
                draw(root);
                giveSurfaces(root);
            }
            exited = ShadowProcess.wasKilled(Process.myPid());
            quiet = changed ? 0 : quiet + 1;
        }
    }

    private static Bitmap draw(View root) {
        // At least 1x1, since createBitmap refuses a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A shown SurfaceView gets its surface: its holder's callbacks hear surfaceCreated once. */
    private void giveSurfaces(View v) {
        if (!v.isShown()) return;
        // add returns false for a holder already seen, so each holder hears surfaceCreated only
        // once.
        if (v instanceof SurfaceView && surfaces.add(((SurfaceView) v).getHolder())) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) giveSurfaces(((ViewGroup) v).getChildAt(i));
    }

    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // The list of started activities is the app's, so it is read even when no activity is left.
        while ((started = shadowOf(lastSeen).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            // A permission request is recorded for allow or deny, never opened as an activity.
            if (PERMISSION_PROMPT.equals(intent.getAction())) {
                prompt = intent;
                // The activity that asked is the one with a new request.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Activity a = stack.get(i).get();
                    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
                    // put returns the previous request, so a different one means this activity
                    // asked anew. The search runs from the top.
                    if (request != null && asked.put(a, request) != request) {
                        asker = a;
                        break;
                    }
                }
                continue;
            }
            if (intent.getComponent() == null) {
                // As Android does: the manifest's intent filters may take it into the app.
                ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
                // Only a target inside this app is taken. Anything else stays implicit and is
                // printed as leaving the app.
                if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
                    intent = new Intent(intent).setClassName(app, target.activityInfo.name);
                }
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("  -> outside the app: " + intent + (intent.getData() == null ? "" : " uri: " + intent.getDataString()));
                continue;
            }
            open(intent, started.requestCode);
            changed = true;
        }
        // Runs from the top down, so removing index i leaves the indices still to visit unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).get().isFinishing()) {
                close(i, true);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Closes an activity as Android does: paused, its result to the one below, which resumes if
     * this one was on top (and resumeBelow), then stopped and destroyed.
     */
    private void close(int i, boolean resumeBelow) {
        ActivityController<? extends Activity> closing = stack.remove(i);
        // Removed at the same index as the controller to keep the two lists paired.
        int requestCode = requestCodes.remove(i);
        Activity a = closing.get();
        System.out.println("  <- " + a.getClass().getSimpleName() + " closed");
        if (a.isResumed()) closing.pause();
        Activity below = i > 0 ? stack.get(i - 1).get() : null;
        if (below != null && resumeBelow) {
            // Only a start with a request code of 0 or more gets its result back.
            if (requestCode >= 0) {
                shadowOf(below).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            // After the removal, i equal to the size means the closing activity was on top.
            if (i == stack.size() && !below.isFinishing()) bringBack(below);
        }
        // Stopped only if it was still visible. It is always destroyed.
        if (visible.remove(a)) closing.stop();
        closing.destroy();
    }

    /** An activity under others comes back on top: restarted if it was stopped, then resumed. */
    private void bringBack(Activity a) {
        // add returns true when it had been stopped, so it restarts before resuming.
        if (visible.add(a)) controller(a).restart();
        if (!a.isResumed()) controller(a).resume();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        try {
            String name = intent.getComponent().getClassName();
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // singleTask or CLEAR_TOP reuse a matching instance anywhere in the stack, while
            // singleTop reuses it only on top.
            boolean clearTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == stack.size() - 1;
                // A finishing instance is never reused.
                if (a.isFinishing() || !a.getClass().getName().equals(name) || !(clearTop || singleTop)) continue;
                // The ones above it finish; the new intent arrives while it is paused, then it resumes.
                if (a.isResumed()) stack.get(i).pause();
                while (stack.size() > i + 1) close(stack.size() - 1, false);
                System.out.println("  -> " + intent.getComponent().getShortClassName() + " (new intent) " + intent.getExtras());
                // Restarts only if a full-screen activity above had stopped it.
                if (visible.add(a)) stack.get(i).restart();
                stack.get(i).newIntent(intent);
                stack.get(i).resume();
                return;
            }
            System.out.println("  -> " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            Activity below = top();
            // The one below pauses before the new one is created, as in Android's order.
            if (below != null && below.isResumed()) controller(below).pause();
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // The newest built activity is where the queue of started activities is read.
            lastSeen = controller.get();
            stack.add(controller);
            requestCodes.add(requestCode);
            // As Android does, an activity that finishes in onCreate goes no further.
            if (controller.create().get().isFinishing()) return;
            controller.start().postCreate(null).resume().visible();
            visible.add(controller.get());
            // The one below stays visible only under a window that does not fill the screen.
            if (below != null && !controller.get().getWindow().isFloating() && visible.remove(below)) {
                controller(below).stop();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(String step) {
        Activity a = top();
        System.out.println("== " + step);
        System.out.println("activity: " + (a == null ? "(none)" : a.getClass().getSimpleName()));
        if (a instanceof FragmentActivity) {
            // Looked up by name, which gives 0 if the app has no frameLayout id.
            int frame = app.getResources().getIdentifier("frameLayout", "id", app.getPackageName());
            Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(frame);
            System.out.println("fragment: " + (f == null ? "(none)" : f.getClass().getSimpleName()));
        }
        // This is the latest toast of the whole run. It is printed after each step until another
        // replaces it.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog d = dialog();
        if (d != null) System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
        if (popup() != null) System.out.println("popup: " + texts(popup()));
        if (prompt != null) System.out.println("permission prompt (allow or deny): "
                + Arrays.toString(prompt.getStringArrayExtra(PERMISSION_NAMES)));
        if (a != null) System.out.println("texts: " + texts(a.getWindow().getDecorView()));
        for (View root : windows()) pages(root);
    }

    /** Each shown web view's loaded page and PDF view's document. */
    private void pages(View v) {
        // Robolectric's web view measures 0 x 0, so shown here is not asked of its size.
        if (!v.isShown()) return;
        if (v instanceof WebView) System.out.println("web: " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof PDFView) {
            // The document bytes are read from the view's private field named document.
            byte[] document = ReflectionHelpers.getField(v, "document");
            System.out.println("pdf: " + (document == null ? "(none)" : document.length + " bytes"));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) pages(((ViewGroup) v).getChildAt(i));
    }

    private Set<String> texts(View root) {
        Set<String> out = new LinkedHashSet<>();
        collect(root, out);
        return out;
    }

    private void collect(View v, Set<String> out) {
        if (!v.isShown()) return;
        // Uses reachable rather than shown, so texts the user can scroll to are printed too. The
        // set keeps first-seen order and prints repeats once.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && reachable(v)) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void savePng(String path) throws Exception {
        if (top() == null) return;
        // Only the top activity's window is saved, so dialogs and popups are not in the PNG.
        Bitmap bitmap = draw(top().getWindow().getDecorView());
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + path);
    }
}
