/*
 * Holds process-wide state for the app. onCreate stores the static instance, creates the single
 * HttpRequestHandler that loaders share, and registers lifecycle callbacks that track the activity
 * last resumed. getInstance returns null until onCreate has run, so static helpers such as
 * PreferHelper depend on it having run first.
 */
package com.weldenix.htw.merchant.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.weldenix.htw.merchant.app.http.HttpRequestHandler;
import com.weldenix.htw.merchant.util.PlatformUtils;
import com.weldenix.htw.plugin.NavigationPlugin;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    private static App instance;

    public HttpRequestHandler httpRequestHandler;

    private Activity activeActivity;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        httpRequestHandler = new HttpRequestHandler();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The resumed activity becomes the active one; pausing does not clear it, so it
                // stays set while another app is in front.
                activeActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // It is cleared only when the tracked activity itself is destroyed, so destroying
                // some other activity does not drop the current reference.
                if (activeActivity == activity) {
                    activeActivity = null;
                }
            }
        });
    }

    /**
     * The map apps of NavigationPlugin.packageNames that are installed.
     */
    public List<String> getMapPackages() {
        // Keeps the order of NavigationPlugin.packageNames and drops any package that
        // PlatformUtils cannot find installed; the list is empty if none are found.
        List<String> packages = new ArrayList<String>();
        for (String packageName : NavigationPlugin.packageNames) {
            if (PlatformUtils.isInstallApk(this, packageName)) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    public Activity getActiveActivity() {
        return activeActivity;
    }
}
