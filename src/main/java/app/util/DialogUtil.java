/*
 * Builds and shows alert dialogs, progress dialogs and toasts from resource ids, where an id of
 * zero or less leaves that part out. Two static fields carry state across calls: the spinner
 * color, set by setProgressColor and read by showProgressDialog, and the last toast, which the
 * next showToast cancels.
 */
package app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dravedex.guias.descubremurcia.R;

public class DialogUtil {


    /**
     * Starts at 0, a fully transparent color, until setProgressColor is called, so call that
     * before showing a progress dialog without a message.
     */
    private static int progressColor;
    /**
     * Only one toast is tracked for the whole app, so a new toast from any caller replaces the
     * visible one at once.
     */
    private static Toast currentToast;

    public static AlertDialog showAlertDialog(Context context, int title, int message, int cancelMessage, boolean isCancelable, DialogInterface.OnClickListener cancelButtonClickListener) {

        return createAlertBuilder(context, title, message, null, isCancelable, cancelMessage, cancelButtonClickListener).show();
    }

    public static AlertDialog showAlertDialogMessage(Context context, int title, CharSequence message, int cancelMessage, boolean isCancelable, DialogInterface.OnClickListener cancelButtonClickListener) {

        return createAlertBuilder(context, title, 0, message, isCancelable, cancelMessage, cancelButtonClickListener).show();
    }

    public static AlertDialog.Builder createAlertBuilder(Context context, int title, int message, boolean isCancelable) {

        return createAlertBuilder(context, title, message, null, isCancelable, 0, null);
    }

    /**
     * Both message forms go through here. When a resource message and a CharSequence are both
     * given, the CharSequence is set last and wins. Without cancelMessage no button is added, so a
     * non-cancelable dialog must then be dismissed in code.
     */
    private static AlertDialog.Builder createAlertBuilder(Context context, int title, int message, CharSequence messageSequence, boolean isCancelable, int cancelMessage, DialogInterface.OnClickListener cancelButtonClickListener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        if (title > 0) {
            alertDialogBuilder.setTitle(title);
        }

        if (message > 0) {
            alertDialogBuilder.setMessage(message);
        }

        if (messageSequence != null) {
            alertDialogBuilder.setMessage(messageSequence);
        }

        if (cancelMessage > 0) {
            alertDialogBuilder.setNegativeButton(cancelMessage, cancelButtonClickListener);
        }

        alertDialogBuilder.setCancelable(isCancelable);

        return alertDialogBuilder;
    }

    public static void setProgressColor(Context context, int color) {
        // color is a color resource id, resolved once here to an ARGB value.
        progressColor = context.getResources().getColor(color);
    }

    public static ProgressDialog showProgressDialog(Context context, int message) {

        ProgressDialog progressDialog = null;

        // A positive message uses the light device theme and shows its text. Zero selects a
        // transparent style and a custom spinner layout instead.
        if (message > 0) {
            progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            progressDialog = new ProgressDialog(context, R.style.AppTheme_DialogTransparent);
        }

        progressDialog.setCancelable(false);

        if (message > 0) {
            progressDialog.setMessage(context.getString(message));
        }

        progressDialog.show();

        // The custom layout is applied after show(), once the dialog window exists. The bar is
        // then looked up in that window and tinted with progressColor.
        if (message == 0) {
            progressDialog.setContentView(R.layout.progress_dialog);

            ProgressBar progressBar = progressDialog.getWindow().findViewById(R.id.progressDialogBar);
            progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }

        return progressDialog;
    }

    public static void showToast(Context context, int message, boolean isLong) {

        if (currentToast != null) {
            currentToast.cancel();
        }

        int duration = Toast.LENGTH_SHORT;

        if (isLong) {
            duration = Toast.LENGTH_LONG;
        }

        currentToast = Toast.makeText(context, message, duration);

        currentToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        currentToast.show();
    }


} // class
