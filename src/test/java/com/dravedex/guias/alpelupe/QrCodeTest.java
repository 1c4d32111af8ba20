/*
 * Tests the QR screen opened from the home screen's drawer entry. openScanner starts ActivityQR
 * and drops the queued permission dialog, so later intents come from the scanner. A code typed
 * into the field, or a QR frame fed to the camera preview callback, must start ChangeCodeActivity
 * with that code as APP_CODE. The go button is checked to follow the field's text.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dravedex.guias.descubremurcia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Before
    public void setUp() throws Exception {
        AppSession.startServer();
    }

    @After
    public void tearDown() {
        AppSession.stopServer();
    }

    /** The drawer's QR entry on the home screen; the scanner asks for the camera (request 101). */
    private static ActivityQR openScanner() {
        AppSession.launch().findViewById(R.id.tvQR).performClick();
        // The drawer click only queues an intent; the test starts ActivityQR from it.
        ActivityQR qr = AppSession.start(ActivityQR.class, AppSession.nextStarted());
        assertEquals(101, shadowOf(qr).getLastRequestedPermission().requestCode);
        AppSession.nextStarted(); // the permission dialog
        return qr;
    }

    private static void assertOpens(String code) {
        // Reads the next queued intent, so it must be called after the action that starts the
        // change-code screen.
        Intent intent = AppSession.nextStarted();
        assertEquals(ChangeCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getStringExtra("APP_CODE"));
    }

    @Test
    public void typedCodeGoesToChangeCodeWithoutCamera() {
        ActivityQR qr = openScanner();
        ((EditText) qr.findViewById(R.id.etCode)).setText("3872");
        // The camera permission is never granted in this test, so the code is passed on without
        // the camera.
        qr.findViewById(R.id.goButton).performClick();
        assertOpens("3872");
    }

    @Test
    public void emptyFieldKeepsGoButtonHidden() {
        ActivityQR qr = openScanner();
        EditText field = qr.findViewById(R.id.etCode);
        View go = qr.findViewById(R.id.goButton);
        assertEquals(View.GONE, go.getVisibility());
        // One character is enough to show the go button.
        field.setText("3");
        assertEquals(View.VISIBLE, go.getVisibility());
        field.setText("");
        assertEquals(View.GONE, go.getVisibility());
        // Clearing the field hides the button again and brings back the tvNoCode view.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.tvNoCode).getVisibility());
    }

    @Test
    public void qrCodeInCameraFrameGoesToChangeCode() throws Exception {
        ActivityQR qr = openScanner();
        shadowOf(qr.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded in the shadow application before the callback runs, so a
        // permission check inside it passes.
        qr.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The camera preview is expected as the first child of the flCamera container.
        SurfaceView preview = (SurfaceView) ((ViewGroup) qr.findViewById(R.id.flCamera)).getChildAt(0);
        // No real surface is created in the test, so each registered holder callback is told the
        // surface exists.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Reads the scanner's private camera field to drive its preview.
        Camera camera = ReflectionHelpers.getField(qr, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Feeds a frame built by AppHost.qrFrame holding the QR for "3872" at the camera's preview
        // size.
        shadowOf(camera).invokePreviewCallback(AppHost.qrFrame("3872", camera.getParameters().getPreviewSize()));
        assertOpens("3872");
    }
}
