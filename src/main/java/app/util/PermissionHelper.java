/*
 * Tracks a list of permission items for one activity and decides, from their grant state and shown
 * flags, whether the app can go on. create loads the list from Constants and clears inProgress.
 * showSettingsDialog marks an item as shown and either opens the app settings page or, for a
 * required item, starts the exit prompt. A stored per-permission flag, written by markFirstRun and
 * read by isFirstRun, feeds shouldRedirectToSettings, which canProceed consults for items not yet
 * shown.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dravedex.guias.alpelupe.ActivityDialogSalir;
import com.dravedex.guias.descubremurcia.R;

import java.util.List;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private List<PermissionItem> items;
    /**
     * Read and written only through synchronized accessors. create sets it false, and so does the
     * settings button.
     */
    private boolean inProgress;
    private Activity activity;
    private static SharedPreferences prefs;

    public PermissionHelper(Activity activity, List<PermissionItem> items) {

        this.activity = activity;
        this.items = items;
        // prefs is static and replaced by every new helper, so all helpers share the last
        // activity's preferences.
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public static PermissionHelper create(Activity activity){

        List<PermissionItem> list = Constants.getPermissionItems();
        PermissionHelper helper = new PermissionHelper(activity, list);
        helper.setInProgress(false);
        return helper;
    }

    public void showSettingsDialog(final PermissionItem permission){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(permission.getMessageRes());
        builder.setCancelable(false);
        // The settings button clears inProgress and marks the item shown before leaving for this
        // package's system app details page.
        builder.setPositiveButton(R.string.permission_button_setting_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int index){

                setInProgress(false);
                permission.setShown(true);
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.permission_button_setting_cancel, (dialog, which) ->handleDeniedPermission(permission,dialog,which));
        builder.show();
    }

    private void handleDeniedPermission(PermissionItem permission,DialogInterface dialog,int which) {
        permission.setShown(true);
        dialog.dismiss();
        if (permission.isRequired()) {
            // Only a required item leads to the exit prompt, which is started for a result with
            // request code 5. An optional item is just marked shown.
            activity.startActivityForResult(ActivityDialogSalir.createIntentWithPrompt(activity, R.string.exit_prompt_permissions), 5);
        }
    }

    /**
     * Scans in order and stops at the first item with the given request code. When nothing in a
     * non-empty list matches, the result is null.
     */
    public PermissionItem findItemByRequestCode(int requestCode){

        int max = getItems().size();
        PermissionItem byRequestCode = null;
        int i = 0;
        do {

            //se busca el elemento '_' según el permissionCode recibido en el resultado
            if (getItems().get(i).getRequestCode() == requestCode) {
                byRequestCode = getItems().get(i);
            }

            i++;
        } while (byRequestCode == null && i < max);

        return byRequestCode;
    }

    public List<PermissionItem> getItems(){
        return items;
    }
    /**
     * True when every item is either granted or has been shown. The scan stops at the first item
     * that is neither.
     */
    public synchronized boolean allHandled(){

        int max = getItems().size();
        boolean allHandled = true;
        int i = 0;
        do {
            if (!(isGranted(getItems().get(i)) || getItems().get(i).isShown())){
                allHandled = false;
            }
            i++;
        } while (allHandled && i < max);

        return allHandled;
    }

    public synchronized boolean allGranted(){

        int max = getItems().size();
        boolean allGranted = true;
        int i = 0;
        do {
            if (!isGranted(getItems().get(i))){
                allGranted = false;
            }
            i++;
        } while (allGranted && i < max);

        return allGranted;
    }

    public boolean isFirstRun(PermissionItem item) {
        return prefs.getBoolean("firstrun_" + item.getPermission(), false);
    }

    public synchronized boolean isInProgress(){
        return inProgress;
    }

    public boolean isGranted(PermissionItem item){
        return ContextCompat.checkSelfPermission(activity, item.getPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Walks the items and stops at the first blocking one: a required item that is not granted, or
     * an item not yet shown for which shouldRedirectToSettings is false. The result is true when
     * no item blocked or when all are granted. For example, a denied optional item that was never
     * shown, and whose rationale the system still offers, blocks the way.
     */
    public synchronized boolean canProceed(){

        int max = getItems().size();
        boolean canProceed = false;
        boolean canProceedStep = true;
        int i = 0;
        do {
            PermissionItem item = getItems().get(i);
            canProceedStep = true;
            if(item.isRequired() && !isGranted(item)){
                canProceedStep = false;
            }else if (!item.isShown() && !shouldRedirectToSettings(item)){
                canProceedStep = false;
            }
            if(!canProceedStep){
                break;
            }
            i++;
        } while (i < max);

        if(allGranted() || canProceedStep){
            canProceed = true;
        }

        return canProceed;
    }

    public boolean shouldRedirectToSettings(PermissionItem item){
        // && binds tighter than ||, so below Android M this is always true. From M on it needs
        // both no rationale offered and the stored flag set by markFirstRun.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !activity.shouldShowRequestPermissionRationale(item.getPermission()) && isFirstRun(item);
    }

    public void markFirstRun(PermissionItem item) {
        // commit writes synchronously, so the flag is stored before this method returns.
        prefs.edit().putBoolean("firstrun_" + item.getPermission(), true).commit();
    }


    public synchronized void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
