package com.weldenix.htw.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.receiver.HtwMerchantPushReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheSiteWithTheBridgeAndChecksTheVersion() throws Exception {
        Map<String, byte[]> pages = TestSupport.pages();
        HttpServer server = TestSupport.serve(pages);
        try {
            MainActivity activity = TestSupport.startMain(TestSupport.url(server));
            assertTrue(TestSupport.webView(activity).getSettings().getJavaScriptEnabled());
            assertNotNull(TestSupport.bridge(activity));
            assertEquals(TestSupport.url(server), TestSupport.lastLoadedUrl(activity));
            TestSupport.waitFor(() -> pages.containsKey("request GET /version.json"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clickedPushMessageOpensItsPageColdAndWhenRunning() {
        Application app = RuntimeEnvironment.getApplication();
        MiPushMessage message = new MiPushMessage();
        message.setTitle("Order 7");
        message.setContent("paid");
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HtwMerchantConstants.BroadcastEvent.ON_PUSH_MESSAGE_CLICK, started.getAction());
        String json = started.getStringExtra(HtwMerchantPushReceiver.EXTRA_MSG_DATA);
        assertEquals("{\"title\":\"Order 7\",\"content\":\"paid\"}", json);
        String expected = HtwMerchantConstants.H5_PUSH_REDIRECT_URL + Uri.encode(json);

        HtwMerchantConstants.BASE_URL = "http://127.0.0.1:1/";
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, started).setup();
        assertEquals(expected, TestSupport.lastLoadedUrl(cold.get()));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://127.0.0.1:1/", TestSupport.lastLoadedUrl(running.get()));
        running.newIntent(started);
        assertEquals(expected, TestSupport.lastLoadedUrl(running.get()));
    }
}
