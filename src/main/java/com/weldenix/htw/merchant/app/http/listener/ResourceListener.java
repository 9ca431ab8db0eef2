/*
 * Base class for a network request whose result is reported to a DataLoadDelegate on the thread
 * that built the listener. Subclasses call addRequest or addPostRequest, which checks connectivity
 * and hands the request, with a listener, to the app-wide httpRequestHandler. The public callbacks
 * onProgress and dataReceived then receive progress and the response. dataReceived runs the
 * subclass's handleData on the bytes, and notifyDelegate posts either dataLoadSuccess or
 * dataLoadFail through mHandler, tagged with requestCode. The fields result, errorMsg and isCancel
 * carry state between these steps.
 */
package com.weldenix.htw.merchant.app.http.listener;

import android.os.Handler;
import android.util.Log;

import com.weldenix.htw.merchant.app.App;
import com.weldenix.htw.merchant.app.http.DataLoadDelegate;
import com.weldenix.htw.merchant.app.http.HttpUtils_2;
import com.weldenix.htw.merchant.app.http.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ResourceListener {
    protected static final String TAG = "ResourceListener";
    /**
     * Separator written into the Content-type header and also passed to setMultipartParams for the
     * body, so both uses share this one value.
     */
    private static final String boundary = "yPfiWuhJy3h4mIQ9Bp6HIFh2BZC5iwpBB";

    /**
     * Stays null when there is no delegate; every use is behind a delegate check, which keeps it
     * non-null wherever it is used.
     */
    protected Handler mHandler = null;
    protected DataLoadDelegate delegate;
    protected Object result = null;

    protected String errorMsg;
    protected boolean isCancel = false;
    /**
     * Key returned by httpRequestHandler when a request is queued, and passed back by cancel; it
     * stays null if the connectivity check failed.
     */
    protected String requestKey;

    protected App app = App.getInstance();

    protected String requestCode;

    /**
     * new Handler() binds to the calling thread's Looper, so build a listener with a delegate on a
     * Looper thread such as the main thread; delegate callbacks then run there.
     */
    public ResourceListener(DataLoadDelegate delegate, String requestCode) {
        this.delegate = delegate;
        if (delegate != null) {
            mHandler = new Handler();
        }
        this.requestCode = requestCode;
    }

    protected void addRequest(String url, int priority, ResourceListener listener) {
        addRequest(url, null, null, priority, listener, null, false);
    }

    protected void addRequest(String url, int priority, ResourceListener listener, String filePath) {
        addRequest(url, null, null, priority, listener, filePath, false);
    }

    protected void addRequest(String url, int priority, ResourceListener listener, String filePath,
                              Map<String, String> requestProperties) {
        addRequest(url, null, requestProperties, priority, listener, filePath, false);
    }

    /**
     * All other request helpers end in this overload. Without a connection nothing is queued, and
     * the delegate gets dataLoadFail with ERROR_NO_NETWORK instead of a response.
     */
    protected void addRequest(String url, byte[] postData, Map<String, String> requestProperties,
                              int priority, ResourceListener listener, String filePath, boolean shouldCache) {
        if (check()) {
            Log.i(TAG, "====发请求===");
            requestKey = app.httpRequestHandler.addRequest(url, postData, requestProperties, priority,
                    listener, filePath, shouldCache);
        } else {
            Log.i(TAG, "=====不发请求===");
            if (mHandler != null && delegate != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        delegate.dataLoadFail(requestCode, "ERROR_NO_NETWORK");

                    }
                });
            }
        }

    }

    /**
     * True only when NetListener reports the device connected.
     */
    private boolean check() {
        boolean isok = true;
        if (!NetListener.isConnect(app)) {
            isok = false;
        }
        return isok;
    }

    protected void addPostRequest(String url, Map<String, Object> params,
                                  Map<String, String> requestProperties, int priority, ResourceListener listener,
                                  String filePath) {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        try {
            // Copying into a fresh map keeps the added Content-type out of the caller's map.
            Map<String, String> requestPros = new HashMap<String, String>();
            if (requestProperties != null) {
                requestPros.putAll(requestProperties);
            }
            byte[] postData;
            // Multipart is chosen when HttpUtils_2.isMultipart says so for these params. Otherwise
            // the body is URL-encoded and no content type is added here.
            if (HttpUtils_2.isMultipart(params)) {
                requestPros.put("Content-type", "multipart/form-data;   boundary="
                        + boundary);
                HttpUtils_2.setMultipartParams(byteOutStream, params, boundary);
                postData = byteOutStream.toByteArray();
            } else {
                HttpUtils_2.setUrlEncodedParams(byteOutStream, params);
                postData = byteOutStream.toByteArray();
            }
            addRequest(url, postData, requestPros, priority, listener,
                    filePath, false);
        } catch (IOException e) {
            Log.e(TAG, "add post request IOException " + e);
            e.printStackTrace();
            // Encoding the body failed, so nothing is queued and this message reaches the delegate
            // as a failure.
            errorMsg = "add post request IOException " + e;
            notifyDelegate();
        } finally {
            if (byteOutStream != null) {
                try {
                    byteOutStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close byteOutStream IOException " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    protected void addPostRequest(String url, Map<String, Object> params, int priority,
                                  ResourceListener listener) {
        addPostRequest(url, params, null, priority, listener, null);
    }

    protected void addPostRequest(String url, Map<String, Object> params, int priority,
                                  ResourceListener listener, String filePath) {
        addPostRequest(url, params, null, priority, listener, filePath);
    }

    /**
     * The posted task reads these fields when it runs, so the delegate sees the latest sizes
     * stored by then, not necessarily those of this call.
     */
    public void onProgress(int totalSize, int currentSize) {
        mTotalSize = totalSize;
        mCurSize = currentSize;
        if (delegate != null && mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    delegate.onProgress(requestCode, mTotalSize, mCurSize);

                }
            });
        }
    }

    /**
     * A null or empty errCode means success, and handleData turns the bytes into result; an
     * exception from it becomes the error message. With any other errCode, handleData is skipped
     * and errCode itself goes to dataLoadFail.
     */
    public void dataReceived(Request request, byte[] data, String mimeType,
                             String errCode) {
        errorMsg = errCode;
        if (errCode == null || errCode.equals("")) {
            try {
                result = handleData(data, mimeType);
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "handleData Exception: " + e.getMessage();
            }
        }
        notifyDelegate();
    }

    /**
     * Does nothing after cancel or without a delegate. An empty errorMsg counts as success and
     * delivers result; any other value is delivered as the failure. Both are posted onto
     * mHandler's thread.
     */
    private void notifyDelegate() {
        if (!isCancel && delegate != null) {
            if (errorMsg == null || errorMsg.equals("")) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        delegate.dataLoadSuccess(requestCode, result);
                    }
                });

            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        delegate.dataLoadFail(requestCode, errorMsg);

                    }
                });
            }
        }

    }

    /**
     * Turns the raw response into the object passed to dataLoadSuccess. A thrown exception is
     * reported by dataReceived as a failure.
     */
    protected abstract Object handleData(byte[] data, String mimeType);

    /**
     * Once the flag is set, notifyDelegate posts nothing more, but a callback it has already
     * posted still runs.
     */
    public void cancel() {
        isCancel = true;
        app.httpRequestHandler.cancelRequest(requestKey);
    }

    public boolean isCancel() {
        return isCancel;
    }

    private int mCurSize;

    private int mTotalSize;

}
