/*
 * Registers the app ID with the WeChat SDK each time this receiver gets a broadcast, using an API
 * object built from the receiving context.
 */
package com.weldenix.htw.merchant.wxapi.simcpux;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The API object is created without an app ID; the ID is given only through registerApp on
		// the next line.
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
		msgApi.registerApp(Constants.APP_ID);
		Log.i("AppRegister", "====AppRegister===");
	}
}
