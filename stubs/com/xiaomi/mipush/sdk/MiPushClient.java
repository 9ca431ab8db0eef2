// Stand-in for Xiaomi push's MiPushClient: the push service can't be had here. Registering makes
// a regId and keeps it, with the user accounts, in the app's "mipush" preferences.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ACCOUNTS = "accounts";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    /**
     * This stub makes a random regId on the spot and ignores appId and appKey, while the real
     * MiPushClient registers with Xiaomi's push service, which delivers the regId later.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        if (getRegId(context) == null) {
            preferences(context).edit().putString(KEY_REG_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public static String getRegId(Context context) {
        return preferences(context).getString(KEY_REG_ID, null);
    }

    public static void unregisterPush(Context context) {
        preferences(context).edit().remove(KEY_REG_ID).apply();
    }

    public static void setUserAccount(Context context, String account, String category) {
        editAccounts(context, account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        editAccounts(context, account, false);
    }

    private static void editAccounts(Context context, String account, boolean add) {
        Set<String> accounts = new HashSet<String>(preferences(context).getStringSet(KEY_ACCOUNTS, new HashSet<String>()));
        if (add) {
            accounts.add(account);
        } else {
            accounts.remove(account);
        }
        preferences(context).edit().putStringSet(KEY_ACCOUNTS, accounts).apply();
    }
}
