/*
 * Hosts the merchant web page in a WebView, exposes a bridge object to it under the name "htw",
 * and carries out the native work the page asks for: WeChat pay, camera photos, push account
 * registration, browser links and APK download. Results go back to the page as "callback('value')"
 * strings passed to the bridge's loadUrlOnUIThread. The activity is also the DataLoadDelegate for
 * VersionListener and ApkListener: a newer version opens the update dialog, its confirm button
 * starts the download, and a finished download starts the package installer. preTakePhoto must run
 * before the camera result arrives, because it stores the callback and quality that
 * onActivityResult reads.
 */
package com.weldenix.htw.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldenix.htw.merchant.JsObject.BaseJsObject;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.app.HtwMerchantConstants.MediaType;
import com.weldenix.htw.merchant.app.HtwMerchantConstants.RequestCode;
import com.weldenix.htw.merchant.app.http.DataLoadDelegate;
import com.weldenix.htw.merchant.app.http.listener.ResourceListener;
import com.weldenix.htw.merchant.app.update.VersionListener;
import com.weldenix.htw.merchant.image.ImageUtils;
import com.weldenix.htw.merchant.media.MediaDataManager;
import com.weldenix.htw.merchant.receiver.HtwMerchantPushReceiver;
import com.weldenix.htw.merchant.util.PlatformUtils;
import com.weldenix.htw.merchant.wxapi.WXPayPlugin;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements DataLoadDelegate, CordovaInterface {

    private static final String TAG = "MainActivity";
    private static final String DOWNLOAD_APK = "DownloadApk";
    private static final String APK_NAME = "merchant";
    /**
     * Longest-side limit handed to ImageUtils when the camera's full-size shot is read back and
     * shrunk.
     */
    private static final int PHOTO_SIZE_LIMIT = 1280;

    private WebView mWebView;
    private BaseJsObject mJsObject;
    private MediaDataManager mMediaDataManager;
    /**
     * Single-thread executor that the pay plugin gets through CordovaInterface.getThreadPool.
     */
    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    private WXPayPlugin mPayPlugin;
    /**
     * Created only in downloadApk, then updated by onProgress and dismissed by either load
     * callback; the DOWNLOAD_APK branches rely on it already existing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Photo state set by preTakePhoto and takePhoto and read back in onActivityResult; mPhotoPath
     * is both where the camera writes and where the shrunk copy is saved.
     */
    private String mPhotoCallback;
    private int mPhotoQuality;
    private String mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mJsObject = new BaseJsObject(this, mWebView);
        // The bridge is registered before any loadUrl, so the first page's scripts can already
        // reach "htw".
        mWebView.addJavascriptInterface(mJsObject, "htw");
        setContentView(mWebView);

        mMediaDataManager = new MediaDataManager(this);
        mPayPlugin = new WXPayPlugin();
        // Gives the plugin this activity and the thread pool through the CordovaInterface methods
        // at the end of this class.
        mPayPlugin.cordova = this;

        // A clicked push message loads its own redirect page in place of the base URL.
        if (!loadPushMessage(getIntent())) {
            mWebView.loadUrl(HtwMerchantConstants.BASE_URL);
        }
        // The version check runs on every create; its answer arrives in dataLoadSuccess under
        // VersionListener.TAG.
        new VersionListener(this).send();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        // The result is ignored here: an intent that is not a push click leaves the current page
        // as it is.
        loadPushMessage(intent);
    }

    /**
     * A clicked push message opens its page; gives false for any other intent.
     */
    private boolean loadPushMessage(Intent intent) {
        if (!HtwMerchantConstants.BroadcastEvent.ON_PUSH_MESSAGE_CLICK.equals(intent.getAction())) {
            return false;
        }
        String json = intent.getStringExtra(HtwMerchantPushReceiver.EXTRA_MSG_DATA);
        // The message JSON is URI-encoded before it is appended, so {"id":1} goes out as
        // %7B%22id%22%3A1%7D.
        mWebView.loadUrl(HtwMerchantConstants.H5_PUSH_REDIRECT_URL + Uri.encode(json));
        return true;
    }

    @Override
    protected void onDestroy() {
        mPayPlugin.onDestroy();
        super.onDestroy();
    }

    /**
     * The page's pay info becomes the single argument of the plugin's "pay" action; malformed JSON
     * is only printed and nothing is sent.
     */
    public void pay(String payInfo) {
        try {
            mPayPlugin.execute("pay", new JSONArray().put(new JSONObject(payInfo)), new CallbackContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void launchPay(String chargeJson) {
        try {
            // Reads the seven WeChat pay fields from the charge; a missing key throws
            // JSONException, so no request is sent.
            JSONObject credential = new JSONObject(chargeJson);
            PayReq req = new PayReq();
            req.appId = credential.getString("appid");
            req.partnerId = credential.getString("partnerid");
            req.prepayId = credential.getString("prepayid");
            req.packageValue = credential.getString("package");
            req.nonceStr = credential.getString("noncestr");
            req.timeStamp = credential.getString("timestamp");
            req.sign = credential.getString("sign");
            // The API object is created without an app id and then registered with the charge's
            // own appid.
            IWXAPI api = WXAPIFactory.createWXAPI(this, null);
            api.registerApp(req.appId);
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void preTakePhoto(String callback, int quality) {
        // Callback and quality are stored before the permission check, so both the direct path and
        // the later permission-granted path use them.
        mPhotoCallback = callback;
        mPhotoQuality = quality;
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, RequestCode.PERMISSION_CAMERA);
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        // Each shot gets a new file named after the current millisecond time.
        mPhotoPath = mMediaDataManager.convertPath(MediaType.IMAGE, String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full-size image to mPhotoPath instead of
        // returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
        startActivityForResult(intent, RequestCode.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only CAMERA is requested, so only the first result is checked; a denial does nothing,
        // and the page gets no callback.
        if (requestCode == RequestCode.PERMISSION_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled shot leaves the page untouched; otherwise the image is reread shrunk to
        // PHOTO_SIZE_LIMIT and written over the same path at the stored quality.
        if (requestCode == RequestCode.CAMERA && resultCode == RESULT_OK) {
            Bitmap bitmap = ImageUtils.getBitmapFromUriLimitSize(this, Uri.fromFile(new File(mPhotoPath)),
                    PHOTO_SIZE_LIMIT);
            if (ImageUtils.saveBitmapToFile(bitmap, mPhotoQuality, mPhotoPath)) {
                // The callback is called only if the save succeeded, with FILE_SCHEMA plus the
                // path as its single quoted argument.
                mJsObject.loadUrlOnUIThread(mPhotoCallback + "('" + HtwMerchantConstants.FILE_SCHEMA + mPhotoPath + "')");
            }
        }
    }

    public void downloadApk(String url) {
        // The APK always goes to the same path built from APK_NAME, so a new download overwrites
        // the previous one.
        String filePath = mMediaDataManager.convertPath(MediaType.APK, APK_NAME);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(getString(R.string.downloading));
        mProgressDialog.show();
        // ApkListener streams the body straight into filePath; progress and the result come back
        // through onProgress and dataLoadSuccess.
        new ApkListener(filePath).send(url);
    }

    public void setPushAccount(String account) {
        MiPushClient.setUserAccount(this, account, null);
    }

    public void unsetPushAccount(String account) {
        MiPushClient.unsetUserAccount(this, account, null);
    }

    public void registerRemoteNotification(String onRegisterDone) {
        MiPushClient.registerPush(this, HtwMerchantConstants.MIPUSH_APP_ID, HtwMerchantConstants.MIPUSH_APP_KEY);
        // The page callback gets the registration id as one quoted string argument.
        mJsObject.loadUrlOnUIThread(onRegisterDone + "('" + MiPushClient.getRegId(this) + "')");
    }

    public void unregisterRemoteNotification() {
        MiPushClient.unregisterPush(this);
    }

    public void launchBrowser(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void dataLoadSuccess(String requestCode, Object result) {
        // Routes by request code: a version answer is a map of strings, and a finished download
        // gives the APK path that ApkListener.handleData returns.
        if (VersionListener.TAG.equals(requestCode)) {
            showUpdateDialog((Map<String, String>) result);
        } else if (DOWNLOAD_APK.equals(requestCode)) {
            mProgressDialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK mime type makes the system offer its package installer for the file.
            intent.setDataAndType(Uri.fromFile(new File((String) result)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void dataLoadFail(String requestCode, String errorMsg) {
        // Every failure is logged; only a download also closes its dialog, and nothing is retried.
        Log.e(TAG, requestCode + " failed: " + errorMsg);
        if (DOWNLOAD_APK.equals(requestCode)) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onProgress(String requestCode, int totalSize, int currentSize) {
        if (DOWNLOAD_APK.equals(requestCode)) {
            // Sizes are the byte counts from Request.read: total is the response's content length,
            // current is the running sum of bytes read.
            mProgressDialog.setMax(totalSize);
            mProgressDialog.setProgress(currentSize);
        }
    }

    /**
     * Offers the update when the server's versionCode is above the app's; a mandatory one can't be
     * put off.
     */
    private void showUpdateDialog(Map<String, String> info) {
        String versionCode = info.get(VersionListener.KEY_VERSION_CODE);
        // For example, a server versionCode of "12" against an installed 11 shows the dialog;
        // "11", an empty value or a missing value returns without one.
        if (TextUtils.isEmpty(versionCode) || Integer.parseInt(versionCode) <= PlatformUtils.getVersionCode(this)) {
            return;
        }
        final String url = info.get(VersionListener.KEY_UPDATE_URL);
        // Only the text "true" (in any case) makes the update mandatory; a missing key counts as
        // optional.
        boolean mandatory = Boolean.parseBoolean(info.get(VersionListener.KEY_MANDATORY));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(info.get(VersionListener.KEY_DESCRIPTION))
                .setCancelable(!mandatory)
                .setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(url);
                    }
                });
        if (!mandatory) {
            builder.setNegativeButton(R.string.update_cancel, null);
        }
        builder.show();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    /**
     * Downloads one URL into a fixed file and reports it under DOWNLOAD_APK, so the activity's
     * delegate callbacks can tell it apart from the version check.
     */
    private class ApkListener extends ResourceListener {
        private final String mFilePath;

        ApkListener(String filePath) {
            super(MainActivity.this, DOWNLOAD_APK);
            mFilePath = filePath;
        }

        void send(String url) {
            // Passing a file path makes Request write the body to disk instead of holding it in
            // memory.
            addRequest(url, 1, this, mFilePath);
        }

        @Override
        protected Object handleData(byte[] data, String mimeType) {
            // With a file path set, Request hands no bytes here, so the path itself becomes the
            // success result.
            return mFilePath;
        }
    }
}
