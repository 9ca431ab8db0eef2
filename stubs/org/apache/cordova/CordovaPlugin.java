// Stand-in for Apache Cordova's CordovaPlugin: Cordova, the plug-ins' host, can't be had here.
// The host sets cordova, calls execute for the page's exec and onDestroy when it goes.
package org.apache.cordova;

import org.json.JSONArray;

public class CordovaPlugin {
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        return false;
    }

    public void onDestroy() {
    }
}
