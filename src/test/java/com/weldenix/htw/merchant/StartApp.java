package com.weldenix.htw.merchant;

import com.weldenix.htw.merchant.PreferManager.HtwMerchantPreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn -B -q test -Dtest=StartApp
 * The entry URL setting points it at this machine; the start prints what the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        HtwMerchantPreHelper.setHtwBaseUrl("http://127.0.0.1:8080/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("WebView loaded: " + TestSupport.lastLoadedUrl(activity));
        System.out.println("JavaScript bridge htw: " + TestSupport.bridge(activity).getClass().getName());
    }
}
