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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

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
        ActivityQR qr = AppSession.start(ActivityQR.class, AppSession.nextStarted());
        assertEquals(101, shadowOf(qr).getLastRequestedPermission().requestCode);
        AppSession.nextStarted(); // the permission dialog
        return qr;
    }

    private static void assertOpens(String code) {
        Intent intent = AppSession.nextStarted();
        assertEquals(ChangeCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getStringExtra("APP_CODE"));
    }

    @Test
    public void typedCodeGoesToChangeCodeWithoutCamera() {
        ActivityQR qr = openScanner();
        ((EditText) qr.findViewById(R.id.etCode)).setText("3872");
        qr.findViewById(R.id.goButton).performClick();
        assertOpens("3872");
    }

    @Test
    public void emptyFieldKeepsGoButtonHidden() {
        ActivityQR qr = openScanner();
        EditText field = qr.findViewById(R.id.etCode);
        View go = qr.findViewById(R.id.goButton);
        assertEquals(View.GONE, go.getVisibility());
        field.setText("3");
        assertEquals(View.VISIBLE, go.getVisibility());
        field.setText("");
        assertEquals(View.GONE, go.getVisibility());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.tvNoCode).getVisibility());
    }

    @Test
    public void qrCodeInCameraFrameGoesToChangeCode() throws Exception {
        ActivityQR qr = openScanner();
        shadowOf(qr.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        qr.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        SurfaceView preview = (SurfaceView) ((ViewGroup) qr.findViewById(R.id.flCamera)).getChildAt(0);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(qr, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // An NV21 preview frame: the QR code in the luma plane, grey chroma after it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("3872", BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertOpens("3872");
    }
}
