package com.dravedex.guias.alpelupe.model;

import android.app.Application;
import android.content.Context;

import app.util.AppContext;
import util.CryptoUtil;
import app.util.DialogUtil;

import com.dravedex.guias.descubremurcia.R;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import o3.b_2;

import t3.c_2;
import t3.d_2;
import t3.e_2;

/**
 * Sets up shared app state at process start.
 */
public class MyApplication extends Application {

    public static Context appContext;

    private void initImageLoader() {
        c_2 options = new c_2.b_2()
                .y(R.drawable.im_load_void)
                .z(R.drawable.im_load_fail)
                .u(true)
                .v(true)
                .t();

        // The first directory returned is used as the image disk cache.
        File cacheDir = s.a_2.e(appContext)[0];
        // The image loader uses 15000 and 30000 as its two timeout values, read as milliseconds.
        e_2 config = new e_2.b_2(appContext)
                .v(new b_2(cacheDir))
                .w(new y3.a_2(appContext, 15000, 30000))
                .u(options)
                .t();

        d_2.i().j(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        AppContext.setContext(getApplicationContext());
        // Crypto setup failures are only logged, and startup continues.
        try {
            CryptoUtil.init("CRYPTO_PASSPHRASE_PLACEHOLDER");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        DialogUtil.setProgressColor(this, R.color.accent);
        // Opens the database before anything else here reads it, and runs the first-install
        // imports.
        DatabaseHelper.openDatabase();
        initImageLoader();
    }
}
