package com.dravedex.guias.alpelupe;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher's entry: ActivityMain reads the extras that createIntent writes, so it is opened
 * through it.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(ActivityMain.Companion.createIntent(this, false, true));
        // finish() keeps this entry out of the back stack, so back leaves ActivityMain.
        finish();
    }
}
