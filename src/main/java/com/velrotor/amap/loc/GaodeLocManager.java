/*
 * Wraps one shared location client as a process-wide singleton for a page's script. getInstance
 * builds it lazily from the page's application context, and unInitLocation destroys it and clears
 * the slot, so the next getInstance starts a fresh client. Each fix the client reports reaches
 * onLocationChanged, is turned into JSON and goes to the one stored callback, which is kept alive
 * for later fixes. The other methods pass start, stop, option and background-notification calls
 * through to the client, and start and stop also record a local running flag.
 */
package com.velrotor.amap.loc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

public class GaodeLocManager implements AMapLocationListener {

    private static final String CHANNEL_ID = "gaode_loc_background";
    /**
     * Read and written only inside the two static synchronized methods, so creation and teardown
     * share the class lock.
     */
    private static GaodeLocManager sInstance;

    private final AMapLocationClient mClient;
    private UniJSCallback mCallback;
    private boolean mRunning;

    /**
     * The application context keeps the long-lived singleton from holding on to the calling
     * Activity.
     */
    private GaodeLocManager(Context context) throws Exception {
        mClient = new AMapLocationClient(context.getApplicationContext());
        mClient.setLocationListener(this);
    }

    public static synchronized GaodeLocManager getInstance(UniSDKInstance instance) {
        if (sInstance == null) {
            try {
                sInstance = new GaodeLocManager(instance.getContext());
            } catch (Exception e) {
                // The slot stays null on failure, so a later getInstance tries construction again.
                throw new RuntimeException(e);
            }
        }
        return sInstance;
    }

    public static synchronized void unInitLocation() {
        if (sInstance != null) {
            sInstance.mClient.onDestroy();
            sInstance = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Fixes that arrive before a callback is set are dropped; the client's JSON is reparsed so
        // the script receives a fastjson object.
        if (mCallback != null) {
            mCallback.invokeAndKeepAlive(JSONObject.parseObject(location.toJson(1).toString()));
        }
    }

    public void setLocationListener(UniJSCallback callback) {
        // Replaces any earlier callback; passing null stops forwarding.
        mCallback = callback;
    }

    public void setLocationOption(JSONObject params) {
        // fastjson maps the keys onto the option's bean properties, e.g. {"onceLocation":true}
        // sets onceLocation.
        mClient.setLocationOption(params.toJavaObject(AMapLocationClientOption.class));
    }

    public void startLocation() {
        mClient.startLocation();
        // The flag reflects only calls made here, not whether a fix ever arrived; isStarted asks
        // the client instead.
        mRunning = true;
    }

    public void stopLocation() {
        mClient.stopLocation();
        mRunning = false;
    }

    public boolean isLocationRunning() {
        return mRunning;
    }

    public boolean isStarted() {
        return mClient.isStarted();
    }

    public void enableBackgroundLocation(Context context, JSONObject params) {
        String title = params.getString("title");
        // The title serves both as the notification title and as the channel name; absent keys
        // yield null text.
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title).setContentText(params.getString("content"));
        // From O a notification needs a channel; with a fixed id, repeated calls reuse one channel
        // instead of adding more.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_ID);
        }
        // getIntValue gives 0 when "notificationId" is absent.
        mClient.enableBackgroundLocation(params.getIntValue("notificationId"), builder.build());
    }

    public void disableBackgroundLocation(boolean isKeepIfStarted) {
        mClient.disableBackgroundLocation(isKeepIfStarted);
    }

    public String getVersion() {
        return mClient.getVersion();
    }
}
