package app.loader;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AboutInfo;
import app.data.Response;
import network.ApiTask;

/**
 * Start-up work of the main screen: refreshes the guide's "about us" data from the server in the
 * background, then tells the callback. Failures are silent; the stored data stays.
 */
public class AppLoader {

    public interface Callback {
        void onComplete();
    }

    private boolean cancelled;

    public void start(AppCompatActivity activity, final Callback callback, int loaderId) {
        new ApiTask(activity, true, false, new AboutInfo.AboutRequest(), null, "AppLoader", null) {
            @Override
            protected void onResponse(Response response) {
                super.onResponse(response);
                if (cancelled) {
                    return;
                }
                if (success && ((AboutInfo.AboutResponse) response).about != null) {
                    ((AboutInfo.AboutResponse) response).about.save(null);
                }
                callback.onComplete();
            }
        };
    }

    public void cancel() {
        cancelled = true;
    }
}
