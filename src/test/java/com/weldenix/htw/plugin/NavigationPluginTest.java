/*
 * Tests NavigationPlugin with MainActivity as its CordovaInterface. An empty action lists the
 * installed map apps; a map name with a point starts that app's navigation intent, and the
 * plug-in's work is awaited through the activity's thread pool. It also checks the Baidu-to-GCJ-02
 * point conversion.
 */
package com.weldenix.htw.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.weldenix.htw.merchant.MainActivity;
import com.weldenix.htw.merchant.TestSupport;
import com.weldenix.htw.plugin.utils.CoordinateConvert;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationPluginTest {

    /**
     * Keeps only the last success message.
     */
    static class Result extends CallbackContext {
        String message;

        @Override
        public void success(String message) {
            this.message = message;
        }
    }

    @Test
    public void listsTheMapAppsAndStartsTheirNavigation() throws Exception {
        TestSupport.install("com.baidu.BaiduMap");
        TestSupport.install("com.tencent.map");
        MainActivity activity = TestSupport.startMain();
        NavigationPlugin plugin = new NavigationPlugin();
        plugin.cordova = activity;
        Result result = new Result();
        plugin.execute("", new JSONArray(), result);
        TestSupport.drainThreadPool(activity);
        // Only installed apps are listed, so com.autonavi.minimap is absent.
        assertEquals("[com.baidu.BaiduMap, com.tencent.map]", result.message);

        JSONArray shop = new JSONArray("[{\"gpsX\":\"116.404\",\"gpsY\":\"39.915\",\"name\":\"Shop\",\"addr\":\"Road 1\"}]");
        plugin.execute("baidu", shop, result);
        TestSupport.drainThreadPool(activity);
        // A started navigation answers success with an empty string.
        assertEquals("", result.message);
        Intent baidu = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // Baidu gets location as gpsY,gpsX (latitude first), with "Road 1" encoded as Road%201.
        assertEquals("bdapp://map/marker?location=39.915,116.404&title=Shop&content=Road%201&src=haux|htw",
                baidu.getDataString());

        plugin.execute("minimap", shop, result);
        TestSupport.drainThreadPool(activity);
        Intent amap = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", amap.getPackage());
        // Amap gets the point converted from Baidu coordinates, near the values in
        // baiduPointConvertsToGcj02.
        assertTrue(amap.getDataString().contains("&lat=39.9086"));
        assertTrue(amap.getDataString().contains("&lon=116.3976"));
        plugin.execute("unknown", shop, result);
        TestSupport.drainThreadPool(activity);
        // An unknown map name starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Reset, so the empty message left by an earlier call can't satisfy the check below.
        result.message = null;
        plugin.execute("tencent", new JSONArray("[{\"gpsX\":\"116.404\"}]"), result);
        // Args without gpsY give no success message; the pool is not drained first, so this checks
        // only what execute does on the calling thread.
        assertNull(result.message);
    }

    @Test
    public void baiduPointConvertsToGcj02() {
        // Example: Baidu 39.915,116.404 becomes about 39.9087,116.3976.
        double[] point = CoordinateConvert.bd092GCJ(39.915, 116.404);
        assertEquals(39.9087, point[0], 0.0001);
        assertEquals(116.3976, point[1], 0.0001);
    }
}
