/*
 * Prepares process-wide services when the app starts. It stores the application context, sets up
 * the crypto helper and the dialog progress colour, opens and migrates the database, then
 * configures the shared image loader. The context is stored first because
 * DatabaseHelper.openDatabase and initImageLoader read appContext.
 */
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

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, which Android runs before any activity, service or receiver of the app
     * is created.
     */
    public static Context appContext;

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.im_load_void)
                .showImageOnFail(R.drawable.im_load_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The first entry is the primary external cache directory; images cached there have no
        // size limit.
        File cacheDir = ContextCompat.getExternalCacheDirs(appContext)[0];
        // The downloader gets a 15000 ms connect timeout and a 30000 ms read timeout for each
        // image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(appContext, 15000, 30000))
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        AppContext.setContext(getApplicationContext());
        try {
            CryptoUtil.init("CRYPTO_PASSPHRASE_PLACEHOLDER");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        DialogUtil.setProgressColor(this, R.color.accent);
        // Runs synchronously, so schema creation, upgrades and any zip import finish before the
        // first activity is created.
        DatabaseHelper.openDatabase();
        initImageLoader();
    }
}
