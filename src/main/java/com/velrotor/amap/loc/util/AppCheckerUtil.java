/*
 * Static helpers that read notification and battery-optimization state from system services and
 * open the matching system settings page for this app's own package.
 */
package com.velrotor.amap.loc.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class AppCheckerUtil {

    public static boolean areNotificationsEnabled(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    public static void goSelfSetting(Context context) {
        openForPackage(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Asks only about this app's package name.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        openForPackage(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    /**
     * Builds the data URI "package:" plus the app's package name, so each page opens scoped to
     * this app.
     */
    private static void openForPackage(Context context, String action) {
        // The context may not be an Activity, so the page opens in a new task.
        context.startActivity(new Intent(action, Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
