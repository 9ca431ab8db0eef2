// Stand-in for Apache Cordova's CallbackContext: Cordova would hand the result to the page's
// callback; here it is logged.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONObject;

public class CallbackContext {
    private static final String TAG = "CallbackContext";

    public void success(String message) {
        Log.i(TAG, "success " + message);
    }

    public void success(JSONObject message) {
        Log.i(TAG, "success " + message);
    }

    public void error(String message) {
        Log.e(TAG, "error " + message);
    }
}
