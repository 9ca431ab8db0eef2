package com.weldenix.htw.plugin;

import android.content.Intent;

import com.weldenix.htw.merchant.MainActivity;
import com.weldenix.htw.merchant.TestSupport;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Plays Cordova's part for NavigationPlugin: mvn -B -q test -Dtest=NavigationExample
 * With two map apps installed and MainActivity as the CordovaInterface, it calls execute as
 * Cordova's exec would and prints what the callback got and the intent started.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationExample {

    @Test
    public void run() throws Exception {
        TestSupport.install("com.baidu.BaiduMap");
        TestSupport.install("com.autonavi.minimap");
        MainActivity activity = TestSupport.startMain();
        NavigationPlugin plugin = new NavigationPlugin();
        plugin.cordova = activity;
        CallbackContext callback = new CallbackContext() {
            @Override
            public void success(String message) {
                System.out.println("callback success: \"" + message + "\"");
            }
        };

        plugin.execute("", new JSONArray(), callback);
        TestSupport.drainThreadPool(activity);

        String args = "[{\"gpsX\":\"116.404\",\"gpsY\":\"39.915\",\"name\":\"Shop\",\"addr\":\"Road 1\"}]";
        plugin.execute("baidu", new JSONArray(args), callback);
        TestSupport.drainThreadPool(activity);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + started.getAction() + " " + started.getDataString() + " in " + started.getPackage());
    }
}
