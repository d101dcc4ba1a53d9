/*
 * Robolectric tests drive the module through a page instance bound to a real Activity, while a
 * recording callback appends every value it receives to got, in order. Permission replies are
 * simulated by granting in the shadow application and feeding the last requested permissions back
 * to the module. tearDown destroys the manager singleton so each test builds a fresh client.
 */
package com.velrotor.amap.loc;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

import java.util.*;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocModuleTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final GaodeLocModule module = new GaodeLocModule();
    private final List<Object> got = new ArrayList<>();
    private final UniJSCallback js = new UniJSCallback() {
        public void invoke(Object data) {
            System.out.println("JS got " + data);
            got.add(data);
        }

        public void invokeAndKeepAlive(Object data) { invoke(data); }
    };

    {
        // Both host instance fields point at the same page so either one the module reads finds
        // the Activity.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        GaodeLocManager.unInitLocation();
    }

    /**
     * Grants the listed permissions so later checks see them, fills every result with one code (0
     * granted, -1 denied), answers with the last request's code and returns the requested names
     * joined by commas.
     */
    private String reply(int result, String... granted) {
        shadowOf(activity.getApplication()).grantPermissions(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return String.join(",", request.requestedPermissions);
    }

    @Test
    public void permissions() {
        module.checkLocationPermission(js);
        // A foreign code is ignored, so the pending request is still answered by the next reply.
        module.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(ACCESS_FINE_LOCATION + "," + ACCESS_COARSE_LOCATION, reply(-1));
        module.checkAlwaysLocationPermission(js);
        // Granting foreground starts the background step instead of calling back, so
        // always-location is still false.
        assertEquals(ACCESS_FINE_LOCATION + "," + ACCESS_COARSE_LOCATION, reply(0, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
        assertFalse(module.grantedAlwaysLocation());
        assertEquals(ACCESS_BACKGROUND_LOCATION, reply(0, ACCESS_BACKGROUND_LOCATION));
        assertTrue(module.grantedAlwaysLocation());
        // Everything is granted, so this calls back at once without a request.
        module.checkLocationPermission(js);
        // One denial from the first request, then the two-step grant, then the immediate grant.
        assertEquals("[{\"result\":false,\"msg\":\"denied\"}, {\"result\":true,\"msg\":\"granted\"}, {\"result\":true,\"msg\":\"granted\"}]", got.toString());
    }

    @Test
    public void notificationsBatteryAndSettings() {
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(module.areNotificationsEnabled());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(module.isIgnoringBatteryOptimizations());
        module.openSetting();
        // Each settings call starts one activity, and getNextStartedActivity consumes them in
        // order.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        module.requestIgnoreBatteryOptimizations();
        assertEquals("package:" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationAndBackgroundLocation() throws InterruptedException {
        module.updatePrivacyShow(true, true);
        module.updatePrivacyAgree(true);
        module.setApiKey("key-1");
        module.setLocationListener(js);
        module.setLocationOption(JSONObject.parseObject("{\"onceLocation\":true}"));
        module.startLocation();
        // Polls up to 50 times, 100 ms apart, idling the main looper so posted callbacks run.
        for (int i = 0; i < 50 && got.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12, ((JSONObject) got.get(0)).getIntValue("errorCode"));
        // The running flag follows the start call even though the first result reported an error
        // code.
        assertTrue(module.isLocationRunning());
        module.stopLocation();
        assertFalse(module.isLocationRunning());
        assertEquals("11.1.001", module.getVersion());
        assertFalse(module.getDeviceId().isEmpty());
        // Expects the API key set earlier in the "a" extra of the next started service.
        assertEquals("key-1", shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("a"));
        module.enableBackgroundLocation(JSONObject.parseObject("{\"notificationId\":7,\"title\":\"Tracking\"}"));
        // The channel is named after the title passed in.
        assertEquals("Tracking", shadowOf(activity.getSystemService(NotificationManager.class)).getNotificationChannels().get(0).getName());
    }
}
