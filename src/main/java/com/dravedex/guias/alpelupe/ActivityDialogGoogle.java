package com.dravedex.guias.alpelupe;

import app.data.GuideInfo;
import app.util.FontUtil;
import app.util.Prefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dravedex.guias.descubremurcia.R;

/**
 * Dialog that invites the user to open the guide's Google link.
 * Counts how many times it has been shown and offers to:
 * - Open the link (OK button)
 * - Dismiss the dialog (Cancel button)
 */
public class ActivityDialogGoogle extends BaseActivity implements View.OnClickListener {
    private boolean linkOpened = false;
    private int launchCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Track how many times this dialog has been shown
        launchCount = (int) Prefs.getLong("alarm.google.times", 0);
        Prefs.putLong("alarm.google.times", launchCount + 1);

        edgeToEdge = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_dialog_google);

        // Apply custom font to UI elements
        View contentView = getWindow().getDecorView();
        FontUtil.applyTypeface(contentView, R.id.tvTitle, "Anivers.otf");
        FontUtil.applyTypeface(contentView, R.id.tvInfo, "Anivers.otf");
        FontUtil.applyTypeface(contentView, R.id.tvCancel, "Anivers.otf")
                .setOnClickListener(this);
        FontUtil.applyTypeface(contentView, R.id.tvOK, "Anivers.otf")
                .setOnClickListener(this);
    }

    @Override
    public void onClick(View clickedView) {
        int viewId = clickedView.getId();
        if (viewId == R.id.tvCancel) {
            closeDialog();
        } else if (viewId == R.id.tvOK) {
            openLink();
        }
    }

    /**
     * Closes the dialog without any action.
     */
    private void closeDialog() {
        finish();
    }

    /**
     * Closes the dialog and opens the guide's Google link
     * if an app can handle it.
     */
    private void openLink() {
        // The flag is set but never read in this class.
        linkOpened = true;
        // finish() only schedules closing, so the link intent below still starts from this
        // activity.
        finish();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GuideInfo.getCurrent().gmaps));
        // The view is only started when some app resolves the intent; otherwise the dialog closes
        // silently.
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
