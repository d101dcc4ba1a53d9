/*
 * Requests location permissions through a given Activity and reports each request's outcome once
 * to a listener. The singleton keeps the pending Activity and listener between request and
 * onRequestPermissionsResult, which the host must forward to it. From Q, "always" location takes
 * two steps: foreground permissions under REQUEST_FOREGROUND_FIRST, then, once granted, background
 * under REQUEST_LOCATION. Only one request is pending at a time; a new one replaces the stored
 * listener.
 */
package com.velrotor.amap.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {

    /**
     * The codes tell a plain request from the first of two steps; results under any other code are
     * ignored.
     */
    private static final int REQUEST_LOCATION = 0x6c01;
    private static final int REQUEST_FOREGROUND_FIRST = 0x6c02;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] BACKGROUND = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private static final PermissionUtil INSTANCE = new PermissionUtil();

    private Activity mActivity;
    private OnPermissionListener mListener;

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }

    public static PermissionUtil getInstance() {
        return INSTANCE;
    }

    public void checkLocationPermission(Activity activity, OnPermissionListener listener) {
        request(activity, LOCATION, REQUEST_LOCATION, listener);
    }

    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener) {
        // The background permission exists only from Q; below it, foreground grant already means
        // always.
        boolean hasBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (hasBackground && granted(activity, LOCATION)) {
            request(activity, BACKGROUND, REQUEST_LOCATION, listener);
        } else {
            // From R the system refuses background location asked for together with foreground location.
            request(activity, LOCATION, hasBackground ? REQUEST_FOREGROUND_FIRST : REQUEST_LOCATION, listener);
        }
    }

    public boolean grantedAlwaysLocation(Activity activity) {
        return granted(activity, Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? LOCATION : BACKGROUND);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // With nothing pending, or a foreign code such as 7, the pending listener stays for the
        // real answer.
        if (mListener == null || (requestCode != REQUEST_LOCATION && requestCode != REQUEST_FOREGROUND_FIRST)) {
            return;
        }
        OnPermissionListener listener = mListener;
        // Cleared before calling back so a repeated result cannot fire twice, and because the
        // second step may store it again.
        mListener = null;
        // An empty result, as from a cancelled dialog, counts as denied; every entry must be
        // granted, so fine granted with coarse denied gives false.
        boolean result = grantResults.length > 0;
        for (int grantResult : grantResults) {
            result &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (result && requestCode == REQUEST_FOREGROUND_FIRST) {
            // Reuses the Activity saved by the first step; if background is already granted, this
            // completes at once.
            request(mActivity, BACKGROUND, REQUEST_LOCATION, listener);
        } else {
            listener.onCompleted(result, result ? "granted" : "denied");
        }
    }

    private void request(Activity activity, String[] permissions, int requestCode, OnPermissionListener listener) {
        // Already granted calls back immediately, with no dialog and no pending state.
        if (granted(activity, permissions)) {
            listener.onCompleted(true, "granted");
            return;
        }
        mActivity = activity;
        mListener = listener;
        activity.requestPermissions(permissions, requestCode);
    }

    private static boolean granted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
