/*
 * Reads device identity values: package info by name, the build brand and model, and a device
 * identifier with fallbacks.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceInfo {


    /**
     * Returns null when no package with that name is installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {

        PackageInfo packageInfo = null;
        PackageManager pm = context.getPackageManager();

        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The fallback chain is ANDROID_ID, then the hardware serial prefixed with BS_SS, then
        // fifteen zeros. For example, a null ANDROID_ID and serial ABC123 give BS_SSABC123, while
        // an unknown serial keeps the zeros.
        if (deviceId == null || deviceId.equals("000000000000000")) {

            String serial = android.os.Build.SERIAL;

            if (!serial.equals(Build.UNKNOWN)) {
                deviceId = "BS_SS" + serial;
            }
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "000000000000000";
        }

        return deviceId;
    }
}
