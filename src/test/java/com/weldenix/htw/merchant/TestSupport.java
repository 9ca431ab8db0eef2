package com.weldenix.htw.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldenix.htw.merchant.JsObject.BaseJsObject;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app pointed at this machine, its WebView and bridge. */
public final class TestSupport {

    /** Starts MainActivity with BASE_URL on this machine, where nothing listens on port 1. */
    public static MainActivity startMain() {
        return startMain("http://127.0.0.1:1/");
    }

    public static MainActivity startMain(String baseUrl) {
        HtwMerchantConstants.BASE_URL = baseUrl;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static BaseJsObject bridge(MainActivity activity) {
        return (BaseJsObject) shadowOf(webView(activity)).getJavascriptInterface("htw");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String lastLoadedUrl(MainActivity activity) {
        idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for what was handed to MainActivity's thread pool, the CordovaInterface's. */
    public static void drainThreadPool(MainActivity activity) throws Exception {
        activity.getThreadPool().submit(() -> { }).get();
    }

    /** Runs the main looper until done holds, for work on other threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
