/*
 * Cordova plugin that starts a WeChat app payment from JavaScript and reports its outcome through
 * the call's CallbackContext. execute signs an order built from the first argument. A background
 * task then posts it to the unified-order endpoint and parses the XML reply. On the main thread,
 * genPayReq signs a client pay request from the returned prepay_id, and sendPayReq hands it to the
 * SDK. The outcome arrives later as a WX_RESULT_ACTION broadcast, which refreshReceiver turns into
 * a JSON result; req, orderInfo and resultunifiedorder carry state between steps.
 */
package com.weldenix.htw.merchant.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.weldenix.htw.merchant.wxapi.simcpux.Constants;
import com.weldenix.htw.merchant.wxapi.simcpux.Signature;
import com.weldenix.htw.merchant.wxapi.simcpux.Util;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class WXPayPlugin extends CordovaPlugin {
	public static String TAG = "WXPayPlugin";
	public CallbackContext callbackContext;
	private IWXAPI msgApi;
	private PayReq req;

	private Activity activity;

	@Override
	public boolean execute(  String action,  JSONArray args,
			  CallbackContext callbackContext) {
		// Kept in a field because the result comes back later, through GetPrepayIdTask or the
		// broadcast receiver.
		this.setCallbackContext(callbackContext);
		this.activity = this.cordova.getActivity();
		// Registered on every execute call and unregistered only in onDestroy.
		registerBroadcast();
		req = new PayReq();
		msgApi = WXAPIFactory.createWXAPI(this.activity, null);
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		try {
			orderInfo = getOrderInfo(args);
			Log.i(TAG, "orderInfo=" + orderInfo);

		} catch (JSONException e) {
			// A missing field in the first argument ends the call here with an error, before any
			// network request.
			callbackContext.error("获取订单异常！");
			return false;
		}

		// The AsyncTask is started from a pool thread, but its onPostExecute still runs on the
		// main thread.
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					new GetPrepayIdTask().execute();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		return true;

	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		// success is called for every code, so JavaScript must read the result key. An
		// unrecognized code yields an object without that key, and a broadcast lacking the code
		// extra counts as RESULT_ERROR.
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "refreshReceiver is running");
			if (Constants.WX_RESULT_ACTION.equals(intent.getAction())) {
				try {

					int code = intent.getIntExtra("code", Constants.RESULT_ERROR);
					String error = intent.getStringExtra("error");
					Log.i(TAG, "refreshReceiver code=" + code + " error="
							+ error);
					Log.i(TAG, "callbackContext=" + callbackContext);
					if (callbackContext != null) {
						jsonObject = new JSONObject();
						if (Constants.RESULT_SUCCESS == code) {
							jsonObject.put("result", "success");
						} else if (Constants.RESULT_ERROR == code) {
							jsonObject.put("result", "error");
							jsonObject.put("error", error);
						} else if (Constants.RESULT_CANCEL == code) {
							jsonObject.put("result", "cancel");
						}
						callbackContext.success(jsonObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callbackContext != null) {
						callbackContext.error(e.getMessage());
					}
				}

			}
		}
	};
	private Map<String, String> resultunifiedorder;
	public JSONObject jsonObject = new JSONObject();
	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.WX_RESULT_ACTION);
		activity.registerReceiver(refreshReceiver, filter);
	}

	private void unregisterBroadcast() {
		if (refreshReceiver != null && activity != null) {
			activity.unregisterReceiver(refreshReceiver);
		}
	}

	String orderInfo = null;

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo(JSONArray args) throws JSONException {
		// title, amount, id and resultUrl are required on args[0]; a missing one throws
		// JSONException back to execute. The id becomes out_trade_no and resultUrl becomes
		// notify_url.
		JSONObject jsonObject = args.getJSONObject(0);
		String subject = jsonObject.getString("title");
		Double price = jsonObject.getDouble("amount");
		String logPaymentId = jsonObject.getString("id");
		String resultUrl = jsonObject.getString("resultUrl");

		String orderInfo = null;
		try {
			String nonceStr = Signature.getRandomStringByLength(32);
			Map<String, Object> packageParams = new HashMap<String, Object>();
			packageParams.put("appid", "YOUR_WECHAT_APP_ID");
			packageParams.put("attach", subject);
			packageParams.put("body", subject);
			packageParams.put("mch_id", "YOUR_WECHAT_MCH_ID");
			packageParams.put("nonce_str", nonceStr);
			packageParams.put("notify_url", resultUrl);
			packageParams.put("out_trade_no", logPaymentId);
			packageParams.put("spbill_create_ip", "127.0.0.2");

			// Converts the amount to the smallest currency unit, so 12.5 becomes 1250. Rounding
			// matters because a double product can land just below the whole value, slightly under
			// 1990 for 19.9, where a plain cast would give 1989.
			int total_fee = (int) Math.round(price * 100);
			packageParams.put("total_fee", total_fee);

			packageParams.put("trade_type", "APP");
			// The sign is computed last, over every parameter put before it, and is then
			// serialized with them; a parameter added after this line would go unsigned.
			packageParams.put("sign", Signature.getSign(packageParams));
			orderInfo = Signature.mapToXML(packageParams);
		} catch (Exception e) {
			Log.e(TAG, "genProductArgs fail, ex = " + e.getMessage());
			// Signing or serialization errors yield null instead of throwing.
			orderInfo = null;
		}
		return orderInfo;
	}

	private class GetPrepayIdTask extends
			AsyncTask<Void, Void, Map<String, String>> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (result == null) {
				callbackContext.error("获取订单异常！");
				return;
			}
			Log.i(TAG, "line:103 prepay_id\n" + result.get("prepay_id") + "\n\n");
			resultunifiedorder = result;

			genPayReq();

			sendPayReq();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {

			String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
		
			// Posts the signed XML built in execute and decodes the reply with the platform
			// default charset.
			byte[] buf = Util.httpPost(url, orderInfo);
			String content = new String(buf);
			Log.e("orion", "line:184:" + content);
			return decodeXml(content);
		}
	}

	/**
	 * Expects a flat document: each element under the root xml element becomes one key holding its
	 * text, and a repeated name keeps its last value. nextText throws on a nested element, which
	 * then returns null like any other parse error.
	 */
	public Map<String, String> decodeXml(String content) {

		try {
			Map<String, String> xml = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				String nodeName = parser.getName();
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (!"xml".equals(nodeName)) {
						xml.put(nodeName, parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}

			return xml;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("orion", "line:222:" + e.toString());
		}
		return null;

	}

	private void genPayReq() {

		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = "YOUR_WECHAT_MCH_ID";
		req.prepayId = resultunifiedorder.get("prepay_id");
		req.packageValue = "Sign=WXPay";
		req.nonceStr = Signature.getRandomStringByLength(32);
		req.timeStamp = String.valueOf(genTimeStamp());

		Map<String, Object> signParams = new HashMap<String, Object>();
		signParams.put("appid", req.appId);
		signParams.put("noncestr", req.nonceStr);
		signParams.put("package", req.packageValue);
		signParams.put("partnerid", req.partnerId);
		signParams.put("prepayid", req.prepayId);
		signParams.put("timestamp", req.timeStamp);

		req.sign = Signature.getSign(signParams);

	}

	private long genTimeStamp() {
		// Whole seconds since the epoch; for example, 1234567 ms gives 1234.
		return System.currentTimeMillis() / 1000;
	}

	private void sendPayReq() {
		// Registers again before sending; the payment outcome then arrives through
		// refreshReceiver.
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		msgApi.sendReq(req);
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	@Override
	public void onDestroy() {
		// The null check in unregisterBroadcast covers a plugin destroyed before any execute call
		// set activity.
		unregisterBroadcast();
		super.onDestroy();
	}
}
