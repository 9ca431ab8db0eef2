// Stand-in for Apache Cordova's CordovaInterface: what the host gives its plug-ins.
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();
}
