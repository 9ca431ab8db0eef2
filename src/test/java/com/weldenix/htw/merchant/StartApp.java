package com.weldenix.htw.merchant;

import com.sun.net.httpserver.HttpServer;
import com.weldenix.htw.merchant.PreferManager.HtwMerchantPreHelper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn -B -q test -Dtest=StartApp
 * The entry URL setting points it at a server on this machine, which serves the site's
 * version.json; the start prints what the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Map<String, byte[]> pages = TestSupport.pages();
        pages.put("/version.json", "{\"android-merchant\":{\"versionCode\":\"1\"}}".getBytes("UTF-8"));
        HttpServer server = TestSupport.serve(pages);
        try {
            HtwMerchantPreHelper.setHtwBaseUrl(TestSupport.url(server));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("WebView loaded: " + TestSupport.lastLoadedUrl(activity));
            System.out.println("JavaScript bridge 'htw': " + TestSupport.bridge(activity).getClass().getName());
            TestSupport.waitFor(() -> pages.containsKey("request GET /version.json"));
            System.out.println("version check: GET " + TestSupport.url(server) + "version.json");
        } finally {
            server.stop(0);
        }
    }
}
