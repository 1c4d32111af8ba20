package com.dravedex.guias.alpelupe;

import app.image.YuvFrameDecoder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravedex.guias.descubremurcia.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Code screen: a guide code typed in the field (go button) or read from a QR code in the camera
 * preview is handed to ChangeCodeActivity, as the zone selector does. Started with "APP_CODE", it
 * hands that code on at once.
 */
public class ActivityQR extends AppCompatActivity implements View.OnClickListener, Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * findViewById results for these are used without null checks, so each id must exist in the
     * layout QrScanResources supplies.
     */
    private static final int[] SCREEN_IDS = {R.id.bAppGeneral, R.id.goButton, R.id.infoButton,
            R.id.titleZona, R.id.tvEscanea, R.id.tvEscanea2, R.id.tvNoCode};

    private EditText codeField;
    private Camera camera;
    private final QRCodeReader reader = new QRCodeReader();

    public static Intent newIntent(Context context) {
        return new Intent(context, ActivityQR.class);
    }

    /**
     * The flag shows the title bar (titleZona) over the scanner.
     */
    public static Intent newIntentWithToolbar(Context context, boolean showToolbar) {
        Intent intent = newIntent(context);
        intent.putExtra("toolbar", showToolbar);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String code = getIntent().getStringExtra("APP_CODE");
        // With a code passed in, no layout is set and nothing below runs, so codeField stays null.
        if (!TextUtils.isEmpty(code)) {
            openCode(code);
            return;
        }

        QrScanResources resources = QrScanResources.getInstance();
        setContentView(resources.getLayoutResId());
        // Texts and starting visibility of the screen's views come from QrScanResources.
        for (int id : SCREEN_IDS) {
            View view = findViewById(id);
            view.setVisibility(resources.getVisibilityForId(id));
            // translateId returns the id itself for views keeping the layout's text; otherwise a
            // string id, formatted with "" as its one argument.
            if (resources.translateId(id) != id) {
                ((TextView) view).setText(getString(resources.translateId(id), ""));
            }
        }
        // Hidden unless "toolbar" is true, whatever visibility QrScanResources gave it.
        if (!getIntent().getBooleanExtra("toolbar", false)) {
            findViewById(R.id.titleZona).setVisibility(View.GONE);
        }

        Button goButton = findViewById(R.id.goButton);
        goButton.setOnClickListener(this);
        findViewById(R.id.bAppGeneral).setOnClickListener(this);
        codeField = findViewById(R.id.etCode);
        codeField.addTextChangedListener(resources.createSearchWatcher(goButton,
                findViewById(R.id.tvNoCode), findViewById(R.id.infoButton)));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 101 is matched in onRequestPermissionsResult, which starts the camera once granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.goButton) {
            // trim drops spaces typed around the code.
            openCode(codeField.getText().toString().trim());
        } else if (view.getId() == R.id.bAppGeneral) {
            // The general guide is the app's own code.
            openCode(String.valueOf(AppConstants.DEFAULT_CODE));
        }
    }

    /**
     * Same path as the zone selector: ChangeCodeActivity loads the code and opens the main screen.
     * If loading fails, it reopens this screen (RELOAD_QR).
     */
    private void openCode(String code) {
        Intent intent = new Intent(this, ChangeCodeActivity.class);
        intent.putExtra("APP_CODE", code);
        intent.putExtra("RELOAD_QR", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released whenever the screen is paused, so it is free while the app is
        // hidden.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the camera the typed code still works.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    private void startCamera() {
        // camera != null keeps onResume and the permission result from opening it twice; codeField
        // is null when a passed code was handed on without a layout.
        if (camera != null || codeField == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Camera.open() gives the first back-facing camera, or null when there is none.
        camera = Camera.open();
        if (camera == null) {
            return;
        }
        // Frames reach onPreviewFrame only after the preview has started.
        camera.setPreviewCallback(this);
        // The preview starts once its surface exists (surfaceCreated).
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        ((ViewGroup) findViewById(R.id.flCamera)).addView(preview);
    }

    /**
     * Does nothing when no camera is open; otherwise it undoes startCamera, removing the preview
     * view too, so the next start adds a fresh one.
     */
    private void stopCamera() {
        if (camera != null) {
            // The callback is removed before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            ((ViewGroup) findViewById(R.id.flCamera)).removeAllViews();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera may already be stopped when the surface appears; then there is nothing to
        // show.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Each preview frame (NV21) is searched for a QR code; the first code read is handed on.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Width and height of the frame buffer are read from the camera on each frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        YuvFrameDecoder frame = new YuvFrameDecoder(data, size.width, size.height, ImageFormat.NV21, 0);
        // The crop covers the whole frame, so a code anywhere in the preview is read.
        frame.setCropRect(new Rect(0, 0, size.width, size.height));
        try {
            String code = reader.decode(new BinaryBitmap(new HybridBinarizer(frame.toFrame()))).getText();
            // Stopping first removes the preview callback, so no later frame hands on a second
            // code.
            stopCamera();
            openCode(code);
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
        } finally {
            // The reader is reset after every attempt, whether or not a code was found.
            reader.reset();
        }
    }
}
