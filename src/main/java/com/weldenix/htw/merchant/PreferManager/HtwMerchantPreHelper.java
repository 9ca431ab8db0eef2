/*
 * Wraps PreferHelper's string storage with two uses: arbitrary key/value pairs from page scripts,
 * and the entry URL under HTW_BASE_URL. Both reads ask for an empty-string default.
 */
package com.weldenix.htw.merchant.PreferManager;

public class HtwMerchantPreHelper extends PreferHelper {

    public static final String HTW_BASE_URL = "htw_base_url";

    public static void setPreferenceData(String key, String value) {
        putString(key, value);
    }

    public static String getPreferenceData(String key) {
        return getString(key, "");
    }

    public static void setHtwBaseUrl(String url) {
        putString(HTW_BASE_URL, url);
    }

    public static String getHtwBaseUrl() {
        return getString(HTW_BASE_URL, "");
    }
}
