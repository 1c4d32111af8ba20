package com.dravedex.guias.alpelupe;

import app.util.FontUtil;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dravedex.guias.descubremurcia.R;

/**
 * Shows the downloading screen and automatically closes after 4 seconds.
 */
public class ActivityDownloading01 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        edgeToEdge = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * Ignores the back button.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Initializes the downloading screen UI.
     * Sets up the layout, applies the Anivers font to text elements,
     * and automatically closes after 4 seconds.
     */
    @Override
    protected void initContent() {
        setContentView(R.layout.activity_downloading_01);

        // Initialize UI components
        View contentView = getWindow().getDecorView();
        FontUtil.applyTypeface(contentView, R.id.tvInfo, "Anivers.otf");
        FontUtil.applyTypeface(contentView, R.id.tvSubInfo, "Anivers.otf");

        // Auto-dismiss after 4 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, 4000);
    }
}
