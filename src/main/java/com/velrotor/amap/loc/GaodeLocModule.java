/*
 * Exposes Android location permission checks, privacy-consent flags, battery and notification
 * helpers, and AMap location control to uni-app JavaScript. Permission requests go through the
 * shared PermissionUtil singleton, and Android's permission results come back to it through
 * onRequestPermissionsResult. Location control looks up GaodeLocManager from mUniSDKInstance on
 * each call and delegates to it, so all calls on the same instance act on whatever state that
 * manager keeps. Methods marked uiThread = false hand a value straight back to the script, while
 * the asynchronous permission checks answer through a UniJSCallback.
 */
package com.velrotor.amap.loc;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amap.loc.util.AppCheckerUtil;
import com.velrotor.amap.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GaodeLocModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's outcome to the same PermissionUtil that received the listeners below,
        // so requests it started can be matched to their results and reported.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // When the context is not an Activity, nothing is requested and the callback is never
        // invoked, so the script gets no answer at all.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mWXSDKInstance.getContext();
            PermissionUtil.getInstance().checkLocationPermission(context, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    // The script may omit the callback; the outcome is then simply dropped.
                    if (jsCallback != null) {
                        // The script receives an object of the form {result: boolean, msg:
                        // string}, for example {result: false, msg: ...} when the user refuses.
                        JSONObject object = new JSONObject();
                        object.put("result", result);
                        object.put("msg", msg);
                        jsCallback.invoke(object);
                    }
                }
            });
        }
    }

    /**
     * Ask for background location permission
     *
     * @param jsCallback 申请结果回调
     */
    @UniJSMethod
    public void checkAlwaysLocationPermission(final UniJSCallback jsCallback) {
        // Like the foreground check, a non-Activity context leaves the callback uncalled.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mWXSDKInstance.getContext();
            PermissionUtil.getInstance().checkAlwaysLocationPermission(context, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    if (jsCallback != null) {
                        JSONObject object = new JSONObject();
                        object.put("result", result);
                        object.put("msg", msg);
                        jsCallback.invoke(object);
                    }
                }
            });
        }
    }


    /**
     * Whether background location permission is granted
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedAlwaysLocation() {
        // A false result covers two cases: the permission is not granted, or there was no Activity
        // to check it with.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mWXSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedAlwaysLocation(context);
        }
        return false;
    }

    /**
     * In line with the SDK privacy protection
     *
     * @param isContains 隐私声明是否包含定位
     * @param isShow     隐私权政策是否弹窗展示告知用户
     */
    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    /**
     * In line with the SDK privacy protection
     *
     * @param isAgree 隐私权政策是否已弹窗展示告知用户且用户已同意
     */
    @UniJSMethod
    public void updatePrivacyAgree(boolean isAgree) {
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
    }

    /**
     * Whether notifications are enabled
     */
    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        return AppCheckerUtil.areNotificationsEnabled(mUniSDKInstance.getContext());
    }


    /**
     * Switch to phone settings page
     */
    @UniJSMethod
    public void openSetting() {
        AppCheckerUtil.goSelfSetting(mUniSDKInstance.getContext());
    }

    /**
     * Whether battery optimization is ignored
     */
    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Battery optimization (Doze) only exists from Android 6.0 (API 23) on, so on older
        // devices the app is reported as already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext());
        }
        return true;
    }

    /**
     * Request to ignore battery optimization
     */
    @UniJSMethod
    public void requestIgnoreBatteryOptimizations() {
        // On devices below API 23 this call does nothing and opens no screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mUniSDKInstance.getContext());
        }
    }

    /**
     * Uninitialize location
     */
    @UniJSMethod
    public void unInitLocation() {
        // Called statically rather than through getInstance, so it needs no mUniSDKInstance.
        GaodeLocManager.unInitLocation();
    }

    /**
     * Set the location callback
     */
    @UniJSMethod
    public void setLocationListener(final UniJSCallback jsCallback) {
        // setLocationListener and setLocationCallback are two script names for the same call, and
        // each one hands the callback to the manager.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationListener(jsCallback);
    }

    /**
     * Set the location callback
     */
    @UniJSMethod
    public void setLocationCallback(final UniJSCallback jsCallback) {
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationListener(jsCallback);
    }


    /**
     * Set location parameters
     */
    @UniJSMethod
    public void setLocationOption(JSONObject params) {
        // The script's option object is passed through unchanged, and GaodeLocManager decides how
        // to read it.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationOption(params);
    }


    /**
     * Start location
     */
    @UniJSMethod
    public void startLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).startLocation();
    }

    /**
     * Stop location
     */
    @UniJSMethod
    public void stopLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).stopLocation();
    }

    /**
     * Whether location is running
     */
    @UniJSMethod(uiThread = false)
    public boolean isLocationRunning() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isLocationRunning();
    }


    /**
     * Whether it has been started
     */
    @UniJSMethod(uiThread = false)
    public boolean isStarted() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isStarted();
    }

    /**
     * Enable background location
     */
    @UniJSMethod
    public void enableBackgroundLocation(JSONObject params) {
        // Unlike the other location calls, this one also passes the Android context along with the
        // script's params.
        GaodeLocManager.getInstance(mUniSDKInstance).enableBackgroundLocation(mUniSDKInstance.getContext(), params);
    }

    /**
     * Disable background location
     */
    @UniJSMethod
    public void disableBackgroundLocation(boolean isKeepIfStarted) {
        // The script's flag is forwarded as is, with no default applied here.
        GaodeLocManager.getInstance(mUniSDKInstance).disableBackgroundLocation(isKeepIfStarted);
    }

    /**
     * Get device id
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        // Reads the identifier from the AMap SDK using the instance context, not from the manager.
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }


    /**
     * Get location version number
     */
    @UniJSMethod(uiThread = false)
    public String getVersion() {
        // Unlike getDeviceId, the version comes from the manager instance, not directly from the
        // SDK class.
        return GaodeLocManager.getInstance(mUniSDKInstance).getVersion();
    }

    /**
     * Set apikey
     */
    @UniJSMethod
    public void setApiKey(String apiKey) {
        // Sets the key on the AMapLocationClient class itself, not on a client held by
        // GaodeLocManager.
        AMapLocationClient.setApiKey(apiKey);
    }

}
