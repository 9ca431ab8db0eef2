/*
 * Checks under Robolectric that MainActivity starts with JavaScript on, the "htw" bridge reporting
 * version code 1 and BASE_URL loaded. It also checks that a clicked push message becomes a start
 * intent whose page loads both when the activity is created from it and when a running activity
 * receives it as a new intent.
 */
package com.weldenix.htw.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.receiver.HtwMerchantPushReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheSiteWithTheBridge() {
        // startMain points BASE_URL at port 1 on this machine, where nothing listens, so the
        // WebView only records the URL.
        MainActivity activity = TestSupport.startMain();
        assertTrue(TestSupport.webView(activity).getSettings().getJavaScriptEnabled());
        assertEquals(1, TestSupport.bridge(activity).getVersionCode());
        // lastLoadedUrl idles the main looper first, so loads posted during setup are counted.
        assertEquals(HtwMerchantConstants.BASE_URL, TestSupport.lastLoadedUrl(activity));
    }

    @Test
    public void clickedPushMessageOpensItsPageColdAndWhenRunning() {
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        message.setTitle("Order 7");
        message.setContent("paid");
        // The receiver's onReceive passes only a RECEIVE_MESSAGE intent that carries a message on
        // to onNotificationMessageClicked.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        // The broadcast is delivered only when the main looper runs.
        TestSupport.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HtwMerchantConstants.BroadcastEvent.ON_PUSH_MESSAGE_CLICK, started.getAction());
        String json = started.getStringExtra(HtwMerchantPushReceiver.EXTRA_MSG_DATA);
        // The JSON holds the title and content, title first.
        assertEquals("{\"title\":\"Order 7\",\"content\":\"paid\"}", json);
        // The expected page is the redirect URL followed by the URI-encoded JSON.
        String expected = HtwMerchantConstants.H5_PUSH_REDIRECT_URL + Uri.encode(json);

        // BASE_URL is static and shared by all tests, so it is set again here, where startMain is
        // not called.
        HtwMerchantConstants.BASE_URL = "http://127.0.0.1:1/";
        // Cold start: the intent reaches the activity as its launch intent during setup.
        assertEquals(expected, TestSupport.lastLoadedUrl(Robolectric.buildActivity(MainActivity.class, started).setup().get()));
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // Running case: the same intent arrives through onNewIntent after setup.
        running.newIntent(started);
        assertEquals(expected, TestSupport.lastLoadedUrl(running.get()));
    }
}
