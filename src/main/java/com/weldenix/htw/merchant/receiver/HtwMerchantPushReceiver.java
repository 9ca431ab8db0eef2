/*
 * Opens the main screen when a push notification is tapped, passing the whole message as JSON and
 * tagging the intent with a push-click action.
 */
package com.weldenix.htw.merchant.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.weldenix.htw.merchant.MainActivity;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class HtwMerchantPushReceiver extends PushMessageReceiver {
    /**
     * The main screen reads the JSON-serialized message back from this extra key.
     */
    public static final String EXTRA_MSG_DATA = "extra_msg_data";

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Gson gson = new Gson();
        String messageJsonData = gson.toJson(message);
        Intent intent = new Intent(context, MainActivity.class);
        // The receiver's context is not an activity, so starting one from it requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MSG_DATA, messageJsonData);
        intent.setAction(HtwMerchantConstants.BroadcastEvent.ON_PUSH_MESSAGE_CLICK);
        context.startActivity(intent);
    }
}
