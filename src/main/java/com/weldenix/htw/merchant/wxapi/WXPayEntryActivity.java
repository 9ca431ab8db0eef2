package com.weldenix.htw.merchant.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weldenix.htw.merchant.wxapi.simcpux.Constants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its answer to a pay request; the answer is broadcast to
 * WXPayPlugin as WX_RESULT_ACTION.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, Constants.APP_ID).handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(Constants.WX_RESULT_ACTION);
		intent.putExtra("code", resp.errCode);
		intent.putExtra("error", resp.errStr);
		sendBroadcast(intent);
		finish();
	}
}
