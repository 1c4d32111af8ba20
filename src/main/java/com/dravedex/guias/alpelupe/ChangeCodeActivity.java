/*
 * Takes a scanned code from the launch intent, builds a scan URL from it, and either jumps
 * straight to the main screen (when that place id is already stored) or creates a SyncTask that
 * downloads the place's data. On success the task wipes the old config file, stores the new place
 * id and QR code, saves every synced collection, empties the image caches and opens the main
 * screen. On failure the task clears itself so another code can be handled, and remembers the URL
 * when the server reports error "url" with reason "-3". The dismiss listener handed to the task
 * closes this activity and can reopen the QR scanner.
 */
package com.dravedex.guias.alpelupe;

import app.util.DialogUtil;
import util.FileUtil;
import app.util.NumberUtil;
import app.util.Prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.data.Article;
import app.data.ApiError;
import app.data.ApiRequest;
import app.data.AccommodationType;
import app.data.AudioGuide;
import app.data.Category;
import app.data.GpxPoint;
import app.data.ImageRecord;
import app.data.QrRequest;
import app.data.Resource;
import app.data.Response;
import app.data.SyncResponse;
import app.data.Tag;

import com.dravedex.guias.descubremurcia.R;

import java.io.File;

import config.ServerConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import network.ApiTask;

public class ChangeCodeActivity extends AppCompatActivity {
    private static final String TAG = ChangeCodeActivity.class.getSimpleName();

    private boolean busy;
    private ChangeCodeActivity.SyncTask syncTask;
    private String scanUrl;
    private long placeId;
    private String lastUrl = "";
    private QrRequest placeRequest = null;
    private boolean reloadQr = false;

    public ChangeCodeActivity() { }

    /**
     * Passed to SyncTask as its dismiss listener; reloadQr must already be set, which onCreate
     * does before calling handleCode.
     */
    private void onDialogDismissed(DialogInterface dialog, int which) {
        finish();
        if (reloadQr) startActivity(ActivityQR.newIntent(this));
    }

    public void handleCode(String contents, Intent resultIntent) {
        // Only one sync may run at a time; syncTask is cleared again only on a failed response.
        if (syncTask != null) return;
        // Example: contents "123" gives the configured code URL plus "?id=123", and placeId parses
        // to 123.
        scanUrl = ServerConfig.getCodeUrl() + "?id=" + contents;
        if (scanUrl == null) return;

        // lastUrl is set only after the server rejects this URL with "url"/"-3", so rescanning a
        // rejected code is ignored with no feedback.
        if (scanUrl.equals(lastUrl)) return;
        Uri uri = Uri.parse(scanUrl);
        String host = uri.getHost();
        String path = uri.getPath();
        placeId = NumberUtil.parseLongOrZero(uri.getQueryParameter("id"));

        // The configured code URL must supply both a host and a path, and placeId must be at least
        // 1; otherwise the error toast is shown and the activity closes.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(path) && placeId >= 1) {
            // placeId is the id the scan URL carries, which may be only the leading part of the code.
            if (Prefs.getLong("lugar.id", 0L) == placeId) {
                // The same place is already loaded, so no sync is done and the main screen is
                // brought forward; CLEAR_TOP drops any activities above an existing instance.
                Intent mainIntent = ActivityMain.Companion.createIntent(this, false, true);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            } else {
                placeRequest = new QrRequest(scanUrl);
                syncTask = new ChangeCodeActivity.SyncTask(this, placeRequest, resultIntent, (dialog, which) -> this.onDialogDismissed(dialog, which));
            }
        } else {
            DialogUtil.showToast(this, R.string.qr_error_nourl, false);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.change_code);
        
        // 0, the default, keeps the layout's own background and controls; a resource id swaps the
        // background and hides the controls.
        int backgroundResource = getIntent().getIntExtra("CHANGE_CODE_BACKGROUND", 0);
        if (backgroundResource > 0) {
            findViewById(R.id.root_layout_qr).setBackgroundResource(backgroundResource);
            findViewById(R.id.fullscreen_content_controls).setVisibility(View.GONE);
        }

        Intent resultIntent = null;
        // An article id above 0 makes a main-screen intent carrying that id, which openMainScreen
        // uses after a successful sync instead of the default one.
        long articleId = getIntent().getLongExtra("APP_ID_ARTICULO", 0);
        if (articleId > 0) {
            resultIntent = ActivityMain.Companion.createIntent(this, false, false);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("APP_ID_ARTICULO", articleId);
        }

        // Read before handleCode, since the dismiss callback created there reads it.
        reloadQr = getIntent().getBooleanExtra("RELOAD_QR", false);
        handleCode(getIntent().getStringExtra("APP_CODE"), resultIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public class SyncTask extends ApiTask {
        private Intent resultIntent;

        SyncTask(Context context, ApiRequest apiRequest, Intent resultIntent, DialogInterface.OnClickListener onDismiss) {
            super(context, false, true, apiRequest, null, TAG, onDismiss);
            this.resultIntent = resultIntent;
        }

        @Override
        protected void onResponse(Response apiResponse) {
            // success is inherited from ApiTask and is read only after the base class has handled
            // the response.
            super.onResponse(apiResponse);

            if (success) {
                if (FileUtil.isStorageReady()) {
                    // The stored config.txt in the "Travelbook" directory is deleted before the
                    // new place's data is written.
                    File dir = FileUtil.getDirectory("Travelbook");
                    if (dir != null) FileUtil.deleteFile(dir, "config.txt");
                }
                // placeId and placeRequest are the outer activity's fields set in handleCode;
                // storing the id makes a later scan of the same place skip the sync.
                Prefs.putLong("lugar.id", placeId);
                Prefs.putString("lugar.qr", placeRequest.qrCode);
                // The cast relies on a successful response to this request being a SyncResponse.
                SyncResponse response = (SyncResponse)apiResponse;
                Article.saveArticles(null, response.articles);
                GpxPoint.saveAll(null, response.articles);
                Tag.insertAll(null, response.tags);
                AudioGuide.saveAll(null, response.audioGuides);
                AccommodationType.insertAll(null, response.accommodationTypes);
                ImageRecord.saveAll(null, response.articleImages);
                Category.saveAll(null, response.categories);
                Resource.insertAll(null, response.resources);

                response.info.save(null);
                ImageRecord.saveAll(null, response.infoImages);
                response.aboutUs.save(null);

                // Both memory and disk caches are emptied, so later image loads are fetched again.
                ImageLoader iLoader = ImageLoader.getInstance();
                iLoader.clearMemoryCache();
                iLoader.clearDiskCache();

                Prefs.putBoolean("download.images", true);
                openMainScreen();
            } else {
                if (apiResponse != null && apiResponse.errors != null) {
                    // Any errors entry matching "url" with reason "-3" blocks further tries with
                    // this exact scan URL.
                    for (ApiError apiError : apiResponse.errors) {
                        if (apiError.error.equals("url") && apiError.reason.equals("-3")) {
                            lastUrl = scanUrl;
                        }
                    }
                }
                // Clearing the task lets handleCode start a new sync.
                syncTask = null;
                busy = false;
            }
        }

        /**
         * Uses the article intent built in onCreate when there is one, otherwise a default
         * main-screen intent; this activity is finished either way.
         */
        public void openMainScreen() {
            Intent mainIntent = resultIntent;
            if (mainIntent == null) {
                mainIntent = ActivityMain.Companion.createIntent(ChangeCodeActivity.this, false, true);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            ChangeCodeActivity.this.startActivity(mainIntent);
            ChangeCodeActivity.this.finish();
        }
    }
}
