/*
 * Callbacks that a loader reports to, each tagged with the requestCode it was started with, so one
 * delegate can tell several loads apart.
 */
package com.weldenix.htw.merchant.app.http;

public interface DataLoadDelegate {

    void dataLoadSuccess(String requestCode, Object result);

    void dataLoadFail(String requestCode, String errorMsg);

    void onProgress(String requestCode, int totalSize, int currentSize);
}
