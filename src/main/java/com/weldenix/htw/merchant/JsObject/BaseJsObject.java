/*
 * Bridges a WebView page's JavaScript to the hosting MainActivity. Each @JavascriptInterface
 * method does one of three things: it hands its arguments to a matching activity method through
 * runOnUiThread, it reads or writes preference strings, or it answers a query directly. Methods
 * that take paramJSONStr first parse a JSON object and pull out named fields such as callback
 * names, and they post work only when parsing succeeds. loadUrlOnUIThread runs a given script
 * string in the same WebView by posting a javascript: URL load through a Handler.
 */
package com.weldenix.htw.merchant.JsObject;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.weldenix.htw.merchant.MainActivity;
import com.weldenix.htw.merchant.PreferManager.HtwMerchantPreHelper;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.util.PlatformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsObject {

    protected MainActivity mActivity;
    protected WebView mWebView;

    /**
     * Bound to the Looper of the thread that runs the constructor, so loadUrlOnUIThread reaches
     * the UI thread only when the object is built on it.
     */
    private Handler mHandler;

    public BaseJsObject(MainActivity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
        mHandler = new Handler();
    }

    @JavascriptInterface
    public void pay(final String payInfo) {
        // Bridge methods are called on a WebView background thread, so any work touching the
        // activity is posted to the UI thread. The final parameter lets the Runnable capture it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.pay(payInfo);
            }
        });
    }

    @JavascriptInterface
    public int getVersionCode() {
        return PlatformUtils.getVersionCode(mActivity);
    }

    @JavascriptInterface
    public void takePhoto(final String paramJSONStr){
        try {
            // getInt and getString throw JSONException if quality or callback is missing or has
            // the wrong type. The catch then prints the trace and nothing is posted to the
            // activity.
            JSONObject jsObj = new JSONObject(paramJSONStr);
            final int quality = jsObj.getInt("quality");
            final String callback = jsObj.getString("callback");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.preTakePhoto(callback, quality);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void launchPay(String paramJSONStr) {
        try {
            JSONObject jsObj = new JSONObject(paramJSONStr);
            // The credential field is handed over as a raw string for the activity to interpret.
            final String chargeJson = jsObj.getString("credential");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.launchPay(chargeJson);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void downloadApk(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.downloadApk(url);
            }
        });
    }

    @JavascriptInterface
    public void setPushAccount(final String account) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.setPushAccount(account);
            }
        });
    }

    @JavascriptInterface
    public void unsetPushAccount(final String account) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.unsetPushAccount(account);
            }
        });
    }

    @JavascriptInterface
    public void registerRemoteNotification(String paramJSONStr) {
        try {
            JSONObject jsObj = new JSONObject(paramJSONStr);
            final String onRegisterDone = jsObj.getString("onRegisterDone");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.registerRemoteNotification(onRegisterDone);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void unregisterRemoteNotification() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.unregisterRemoteNotification();
            }
        });
    }

    @JavascriptInterface
    public void setLocalData(final String key, final String value) {
        HtwMerchantPreHelper.setPreferenceData(key, value);
    }

    @JavascriptInterface
    public String getLocalData(final String key) {
        // Answers synchronously on the bridge thread. For a key that was never stored,
        // HtwMerchantPreHelper asks for an empty string as the default.
        return HtwMerchantPreHelper.getPreferenceData(key);
    }

    @JavascriptInterface
    public void launchBrowser(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.launchBrowser(url);
            }
        });
    }

    @JavascriptInterface
    public String installedMaps() {
        // Builds a comma-joined list of tags, one for each of the two checked map packages that is
        // installed. When both are present, the result is both tags separated by a single comma,
        // with the trailing comma trimmed off.
        String retStr = "";
        if (PlatformUtils.isInstallApk(mActivity, "com.baidu.BaiduMap")) {
            retStr += "baidumap,";
        }

        if (PlatformUtils.isInstallApk(mActivity, "com.autonavi.minimap")) {
            retStr += "amap,";
        }

        // Needed because substring(0, -1) on an empty string would throw.
        if (retStr.isEmpty()) {
            return retStr;
        }

        return retStr.substring(0, retStr.length() - 1);
    }

    @JavascriptInterface
    public void launchUrl(final String url) {
        // Only startActivity is posted; the Intent is built on the bridge thread.
        // ActivityNotFoundException, raised when no app handles the URI, is caught so the UI
        // thread does not crash.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public String entryURL() {
        // BASE_URL is fixed when HtwMerchantConstants is initialized, so this reflects the stored
        // entry URL as it was at that moment, not a later setEntryURL call.
        return HtwMerchantConstants.BASE_URL;
    }

    @JavascriptInterface
    public void setEntryURL(final String url) {
        String retUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            retUrl = "http://" + url;
        }
        HtwMerchantPreHelper.setHtwBaseUrl(retUrl);
    }

    public void loadUrlOnUIThread(final String callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback string runs as script in the page, so it must be a complete
                // JavaScript expression or statement.
                mWebView.loadUrl("javascript:" + callback);
            }
        });
    }
}
