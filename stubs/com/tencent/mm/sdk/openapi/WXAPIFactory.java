// Stand-in for the WeChat SDK's WXAPIFactory. WeChat and its pay service can't be had here, so
// its IWXAPI answers unpaid: every request comes back as a cancel (errCode -2), delivered as
// WeChat delivers answers, by starting <package>.wxapi.WXPayEntryActivity with it in the intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String TAG = "WXAPI";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                Log.i(TAG, "registerApp " + appId);
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                Log.i(TAG, "sendReq prepayId=" + req.prepayId + ": not paid");
                Intent intent = new Intent().setClassName(context,
                        context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
                intent.putExtra(EXTRA_ERR_STR, "not paid");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
