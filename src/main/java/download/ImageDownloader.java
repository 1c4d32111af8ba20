package download;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.data.ImageRecord;
import app.util.Prefs;

/**
 * Started after a sync: loads the stored place's images (those marked sync) into the image cache
 * in the background, then clears the "download.images" flag.
 */
public class ImageDownloader {

    public ImageDownloader(Context context) {
        final List<String> urls = new ArrayList<>();
        // The URLs are gathered on the calling thread before the worker starts, so the worker only
        // reads this list.
        for (ImageRecord image : ImageRecord.listByWhere("i.sync=1")) {
            // Article images and the guide's own images (article 0) live in different folders.
            urls.add(image.articleId > 0 ? image.articleImageUrl() : image.imageUrl());
        }
        new Thread(() -> {
            for (String url : urls) {
                ImageLoader.getInstance().loadImageSync(url);
            }
            // Cleared only after every URL has been loaded in turn.
            Prefs.putBoolean("download.images", false);
        }).start();
    }
}
