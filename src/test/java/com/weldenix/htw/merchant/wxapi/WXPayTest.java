/*
 * Tests WeChat pay started from the page bridge and from WXPayPlugin directly. The AsyncTask
 * executor is replaced, so the unified-order request is only queued and never sent. Results come
 * back as WX_RESULT_ACTION broadcasts and are read from the log entries CallbackContext writes.
 * Under the WXAPIFactory stub, every pay request is answered with a cancel through
 * WXPayEntryActivity.
 */
package com.weldenix.htw.merchant.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.weldenix.htw.merchant.MainActivity;
import com.weldenix.htw.merchant.TestSupport;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.wxapi.simcpux.Constants;
import com.weldenix.htw.merchant.wxapi.simcpux.Signature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** WeChat pay from the page and as the Cordova plug-in; nothing reaches the unified-order host. */
@RunWith(RobolectricTestRunner.class)
public class WXPayTest {
    /**
     * amount 0.29 turns into total_fee 29 (0.29 × 100), id into out_trade_no and resultUrl into
     * notify_url.
     */
    private static final String ORDER = "{\"title\":\"Park\",\"amount\":0.29,\"id\":\"p1\",\"resultUrl\":\"http://127.0.0.1:1/r\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles first so pending broadcasts reach their receivers; returns null when the tag has no
     * logs.
     */
    private String lastLog(String tag) {
        TestSupport.idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private void sendResult(int code, String error) {
        app.sendBroadcast(new Intent(Constants.WX_RESULT_ACTION).putExtra("code", code).putExtra("error", error));
    }

    @Test
    public void payFromThePageRunsThePluginAndGetsItsResult() throws Exception {
        List<Runnable> unifiedOrderCalls = new ArrayList<Runnable>();
        // Each AsyncTask runnable is only added to the list, so the unified-order call is counted
        // but never run.
        ShadowPausedAsyncTask.overrideExecutor(unifiedOrderCalls::add);
        HtwMerchantConstants.BASE_URL = "http://127.0.0.1:1/";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.bridge(activity).pay(ORDER);
        TestSupport.idle();
        // Waits for the plug-in work handed to MainActivity's thread pool, where the order is
        // built and logged.
        TestSupport.drainThreadPool(activity);
        assertEquals(1, unifiedOrderCalls.size());
        // The plug-in's first log entry is the order XML.
        String orderInfo = ShadowLog.getLogsForTag(WXPayPlugin.TAG).get(0).msg;
        assertTrue(orderInfo.contains("<out_trade_no><![CDATA[p1]]></out_trade_no>"));
        assertTrue(orderInfo.contains("<total_fee><![CDATA[29]]></total_fee>"));

        sendResult(Constants.RESULT_CANCEL, null);
        // Each result code maps to a "result" value; the error case below also carries the
        // broadcast's "error" extra.
        assertEquals("success {\"result\":\"cancel\"}", lastLog("CallbackContext"));
        sendResult(Constants.RESULT_SUCCESS, null);
        assertEquals("success {\"result\":\"success\"}", lastLog("CallbackContext"));
        sendResult(Constants.RESULT_ERROR, "refused");
        assertEquals("success {\"result\":\"error\",\"error\":\"refused\"}", lastLog("CallbackContext"));

        // Once destroyed, the activity no longer answers the broadcast, so the last logged result
        // stays the same.
        controller.destroy();
        sendResult(Constants.RESULT_CANCEL, null);
        assertEquals("success {\"result\":\"error\",\"error\":\"refused\"}", lastLog("CallbackContext"));
    }

    @Test
    public void orderIsSignedXml() throws Exception {
        // A fixed parameter set gives a fixed signature, including the integer total_fee and the
        // empty attach.
        assertEquals("7C319A72D0E97049BFDF0E58F6F51989", Signature.getSign(Map.of("appid", "wx1", "body", "Park",
                "mch_id", "10", "nonce_str", "abc", "total_fee", 29, "attach", "")));

        WXPayPlugin plugin = new WXPayPlugin();
        // getOrderInfo builds XML from the first element of the JSON array, and decodeXml turns it
        // back into a map.
        Map<String, String> order = plugin.decodeXml(plugin.getOrderInfo(new JSONArray().put(new JSONObject(ORDER))));
        assertEquals("29", order.get("total_fee"));
        assertEquals("http://127.0.0.1:1/r", order.get("notify_url"));
        // The sign is taken out, then recomputed over the remaining fields and compared.
        String sign = order.remove("sign");
        assertEquals(Signature.getSign(new HashMap<String, Object>(order)), sign);
    }

    @Test
    public void unifiedOrderAnswerThatIsNoXmlIsAnError() throws Exception {
        WXPayPlugin plugin = new WXPayPlugin();
        // The callback is set directly, since execute is never called here.
        plugin.setCallbackContext(new CallbackContext());
        // The task class is private, so reflection is used to construct it and to call
        // onPostExecute with what decodeXml makes of an HTML error page.
        Class<?> task = Class.forName(WXPayPlugin.class.getName() + "$GetPrepayIdTask");
        Constructor<?> create = task.getDeclaredConstructor(WXPayPlugin.class);
        create.setAccessible(true);
        Method onPostExecute = task.getDeclaredMethod("onPostExecute", Map.class);
        onPostExecute.setAccessible(true);
        onPostExecute.invoke(create.newInstance(plugin), plugin.decodeXml("<html><body>502 Bad Gateway</body></html>"));
        assertEquals("error 获取订单异常！", lastLog("CallbackContext"));
    }

    @Test
    public void launchPayEndsInTheStandInsCancel() throws Exception {
        MainActivity activity = TestSupport.startMain();
        JSONObject credential = new JSONObject().put("appid", "wx1").put("partnerid", "10").put("prepayid", "pp1")
                .put("package", "Sign=WXPay").put("noncestr", "n").put("timestamp", 1).put("sign", "S");
        // The credential goes in as a JSON string; the stub WXAPI logs the prepay id and starts
        // WXPayEntryActivity carrying a cancel.
        TestSupport.bridge(activity).launchPay(new JSONObject().put("credential", credential.toString()).toString());
        assertEquals("sendReq prepayId=pp1: not paid", lastLog("WXAPI"));
        Intent answer = shadowOf(activity).getNextStartedActivity();
        // Created from the stub's intent, the entry activity handles the answer and finishes at
        // once.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        // It reports the answer as a WX_RESULT_ACTION broadcast with RESULT_CANCEL.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Constants.WX_RESULT_ACTION, result.getAction());
        assertEquals(Constants.RESULT_CANCEL, result.getIntExtra("code", 0));
    }

    @Test
    public void wechatRefreshRegistersTheAppId() {
        // WeChat's refresh broadcast makes the app register APP_ID, which the stub logs.
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        assertEquals("registerApp " + Constants.APP_ID, lastLog("WXAPI"));
    }
}
