/*
 * Holds app-wide constants: push keys, request codes, a broadcast action, media type ids and
 * server URLs. BASE_URL is chosen once, during class initialization: the stored entry URL if it is
 * non-empty, otherwise RELEASE_BASE_URL.
 */
package com.weldenix.htw.merchant.app;

import android.text.TextUtils;

import com.weldenix.htw.merchant.PreferManager.HtwMerchantPreHelper;

public class HtwMerchantConstants {

    public static final boolean DEBUG = false;

    public static final String DATA_STORE_PREFIX = "/htw/merchant/";

    public static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public interface RequestCode {
        int CAMERA = 0;
        int ALBUM = 1;
        int PERMISSION_CAMERA = 2;
    }

    public interface BroadcastEvent {
        String ON_PUSH_MESSAGE_CLICK = "com.weldenix.htw.merchant.ON_PUSH_MESSAGE_CLICK";
    }

    public interface MediaType {
        int IMAGE = 0;
        int AUDIO = 1;
        int APK   = 2;
    }

    public static final String FILE_SCHEMA = "file://";
    public static String TEST_BASE_URL = "http://test.manager.shop.example/";
    public static String RELEASE_BASE_URL = "https://manager.shop.example/";
    public static String BASE_URL;
    static {
        if (!TextUtils.isEmpty(HtwMerchantPreHelper.getHtwBaseUrl())) {
            BASE_URL = HtwMerchantPreHelper.getHtwBaseUrl();
        } else {
            BASE_URL = HtwMerchantConstants.RELEASE_BASE_URL;
        }
    }
    /**
     * Declared after the static block so that BASE_URL is already set. If it were placed above the
     * block, the concatenation would see null and start with "nullredirect".
     */
    public static String H5_PUSH_REDIRECT_URL = BASE_URL + "redirect?from=message&jsonData=";
}
