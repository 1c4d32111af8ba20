package network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dravedex.guias.descubremurcia.R;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.data.ApiRequest;
import app.data.Response;
import app.util.DialogUtil;

/**
 * Runs an API request as soon as it is created: GET getUrl() off the main thread, the reply
 * parsed into getResponseClass(), then onResponse on the main thread.
 */
public abstract class ApiTask {

    /**
     * Meaningful only after onResponse has run; false until then.
     */
    protected boolean success;

    private final Context context;
    private final boolean silent;
    private final String tag;
    private final DialogInterface.OnClickListener onDismiss;
    private ProgressDialog progressDialog;

    /**
     * silent: no error dialog; showProgress: a progress dialog while the request runs, with
     * progressMessage (null: the plain spinner); onDismiss: the error dialog's button.
     */
    public ApiTask(Context context, boolean silent, boolean showProgress, final ApiRequest request, Integer progressMessage, String tag, DialogInterface.OnClickListener onDismiss) {
        this.context = context;
        this.silent = silent;
        this.tag = tag;
        this.onDismiss = onDismiss;
        if (showProgress) {
            // Null is passed on as 0, the plain spinner case.
            progressDialog = DialogUtil.showProgressDialog(context, progressMessage == null ? 0 : progressMessage);
        }
        // Bound to the main looper, so the dismiss and onResponse run on the UI thread whatever
        // thread created the task.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final Response response = fetch(request);
            // Posted even when the response is null, so the dialog is always dismissed and
            // onResponse always runs.
            mainThread.post(() -> {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                onResponse(response);
            });
        }).start();
    }

    // null when the server cannot be reached or its reply cannot be read
    private Response fetch(ApiRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The reader is closed before the finally block disconnects.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // The cast expects getResponseClass to name a Response type.
                return (Response) new Gson().fromJson(reader, request.getResponseClass());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(tag, "Request failed: " + request.getUrl(), e);
            return null;
        }
    }

    /**
     * Sets success; on a failure shows the server's message, or the connection error when there
     * was no reply.
     */
    protected void onResponse(Response response) {
        // Subclasses that override this must call it, or success is never set.
        success = Response.isSuccess(response);
        if (!success && !silent) {
            // A null response means no reply was read; otherwise the server's own message is
            // shown.
            String message = response == null ? context.getString(R.string.connection_error) : Response.getErrorMessage(response);
            DialogUtil.showAlertDialogMessage(context, 0, message, R.string.dlg_accept, false, onDismiss);
        }
    }
}
