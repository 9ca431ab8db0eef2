/*
 * Fetches version information from the URL in the version_url string resource and parses it into a
 * map for the delegate. send builds the URL and queues the request through the base class. The
 * base dataReceived then calls handleData here, and the returned map reaches dataLoadSuccess with
 * requestCode "VersionListener". The map holds versionCode, versionName, mandatory, url and
 * description, taken from the android-merchant object.
 */
package com.weldenix.htw.merchant.app.update;

import android.os.Handler;
import android.util.Log;

import com.weldenix.htw.merchant.R;
import com.weldenix.htw.merchant.app.App;
import com.weldenix.htw.merchant.app.http.DataLoadDelegate;
import com.weldenix.htw.merchant.app.http.HttpUtils_2;
import com.weldenix.htw.merchant.app.http.listener.ResourceListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionListener extends ResourceListener {
    public static final String TAG = "VersionListener";
    /**
     * Shadows the base field; the base class posts its callbacks through its own handler, not this
     * one.
     */
    protected Handler mHandler = new Handler();

    /**
     * errorMsg, app and delegate also shadow base fields, and the base methods read their own
     * copies.
     */
    protected String errorMsg;
    protected App app;
    protected DataLoadDelegate delegate;

    /**
     * One map is reused for every response, so values from an earlier response stay whenever a
     * later one lacks the android-merchant object.
     */
    private Map<String, String> info;

    public VersionListener(DataLoadDelegate delegate) {
        super(delegate, TAG);
        this.delegate = delegate;
        this.app = App.getInstance();
        this.info = new HashMap<String, String>();
    }

    public void send() {
        String url = HttpUtils_2.makeUrlNoMobile(app.getString(R.string.version_url));
        Log.i(TAG, "VersionListener url=");
        // Resolves to the base three-argument addRequest, which sends no body and no extra
        // headers.
        addRequest(url, 1, this);
    }

    /**
     * Left empty, so isCancel stays false, the queued request is not removed, and the delegate
     * still receives the result.
     */
    @Override
    public void cancel() {

    }

    public void addRequest(String url, byte[] postData,
                           Map<String, Object> requestProperties, int priority,
                           ResourceListener listener, String filePath) {
        // A null map is replaced by a new one; otherwise the caller's map is changed by the put
        // below and then sent as the body parameters.
        if (requestProperties == null) {
            requestProperties = new HashMap<String, Object>();
        }
        requestProperties.put("Accept-Encoding", "");
        addPostRequest(url, requestProperties, priority, listener, filePath);
    }

    @Override
    protected Object handleData(byte[] data, String mimeType) {
        // Null fields become empty strings, and the others are trimmed. If parsing throws, the
        // error is only printed and the map is returned as it stands, so the delegate gets
        // dataLoadSuccess either way.
        try {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String jsonText = new String(data);
            Log.e(TAG, "jsonText=" + jsonText);
            JSONObject json = new JSONObject(jsonText);
            if (!json.isNull(KEY_MERCHANT)) {
                JSONObject jsonMerchant = json.getJSONObject(KEY_MERCHANT);
                info.put(KEY_VERSION_CODE,
                        jsonMerchant.isNull(KEY_VERSION_CODE) ? "" : jsonMerchant.getString(KEY_VERSION_CODE).trim());
                info.put(KEY_VERSION_NAME,
                        jsonMerchant.isNull(KEY_VERSION_NAME) ? "" : jsonMerchant.getString(KEY_VERSION_NAME).trim());
                info.put(KEY_MANDATORY,
                        jsonMerchant.isNull(KEY_MANDATORY) ? "" : jsonMerchant.getString(KEY_MANDATORY).trim());
                info.put(KEY_UPDATE_URL,
                        jsonMerchant.isNull(KEY_UPDATE_URL) ? "" : jsonMerchant.getString(KEY_UPDATE_URL).trim());
                info.put(KEY_DESCRIPTION,
                        jsonMerchant.isNull(KEY_DESCRIPTION) ? "" : jsonMerchant.getString(KEY_DESCRIPTION).trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static final String KEY_MERCHANT = "android-merchant";
    public static final String KEY_VERSION_NAME = "versionName";
    public static final String KEY_VERSION_CODE = "versionCode";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_UPDATE_URL = "url";
    public static final String KEY_MANDATORY = "mandatory";
}
