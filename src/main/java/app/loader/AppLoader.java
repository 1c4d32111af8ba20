package app.loader;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.alpelupe.AppConstants;
import com.dravedex.guias.alpelupe.ChangeCodeActivity;

import app.util.Prefs;

/**
 * Start-up work of the main screen: on a launch with no place stored yet, the content of the
 * default code is brought in through the code change's sync, which opens the main screen again
 * once the content is stored (this one closes, having nothing to show); then the callback is told.
 */
public class AppLoader {

    public interface Callback {
        void onComplete();
    }

    /**
     * Set by cancel() and read once, at the end of start().
     */
    private boolean cancelled;

    public void start(AppCompatActivity activity, Callback callback, int loaderId) {
        // 0 means no place has been stored yet, as on a first launch.
        if (Prefs.getLong("lugar.id", 0L) == 0L) {
            activity.startActivity(new Intent(activity, ChangeCodeActivity.class)
                    .putExtra("APP_CODE", String.valueOf(AppConstants.DEFAULT_CODE)));
            activity.finish();
        }
        // The callback runs even after finish() above, unless cancel() was called first.
        if (!cancelled) {
            callback.onComplete();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
