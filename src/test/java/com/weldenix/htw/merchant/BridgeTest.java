package com.weldenix.htw.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.weldenix.htw.merchant.JsObject.BaseJsObject;
import com.weldenix.htw.merchant.PreferManager.HtwMerchantPreHelper;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's calls on htw, inside a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Parameters in the JSON form that the bridge's takePhoto accepts: quality 80 and the page
     * callback onPhoto.
     */
    private static final String PHOTO_PARAMS = "{\"quality\":80,\"callback\":\"onPhoto\"}";

    private MainActivity activity;
    private BaseJsObject htw;

    /** The media store, which scans a camera's file output; here the file keeps its file uri. */
    public static class MediaStoreScan extends SearchRecentSuggestionsProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Before
    public void start() {
        // The provider must be registered before startMain so that the activity's first media
        // calls find it.
        Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        activity = TestSupport.startMain();
        htw = TestSupport.bridge(activity);
    }

    private Intent nextStarted() {
        // Idling first lets posted work start its activities before the shadow is asked for them.
        TestSupport.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void localDataIsKeptForTheNextActivity() {
        htw.setLocalData("shop", "7");
        // Read through a freshly started activity, so the value must have been persisted rather
        // than held by the first activity.
        assertEquals("7", TestSupport.bridge(TestSupport.startMain()).getLocalData("shop"));
        // An unknown key gives "" and not null.
        assertEquals("", htw.getLocalData("unknown"));
    }

    @Test
    public void entryUrlIsStoredWithAScheme() {
        htw.setEntryURL("shop.example.test/");
        assertEquals("http://shop.example.test/", HtwMerchantPreHelper.getHtwBaseUrl());
        htw.setEntryURL("https://shop.example.test/");
        assertEquals("https://shop.example.test/", HtwMerchantPreHelper.getHtwBaseUrl());
        // entryURL still returns BASE_URL after both setEntryURL calls.
        assertEquals(HtwMerchantConstants.BASE_URL, htw.entryURL());
    }

    @Test
    public void installedMapsNamesTheMapApps() {
        assertEquals("", htw.installedMaps());
        TestSupport.install("com.autonavi.minimap");
        // baidumap comes first although it was installed second, so the order does not follow
        // installation.
        assertEquals("amap", htw.installedMaps());
        TestSupport.install("com.baidu.BaiduMap");
        assertEquals("baidumap,amap", htw.installedMaps());
    }

    @Test
    public void linksOpenAViewIntent() {
        Uri page = Uri.parse("http://a.example.test/1");
        htw.launchUrl(page.toString());
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(new Intent(Intent.ACTION_VIEW, page).filterEquals(nextStarted()));
        htw.launchBrowser(page.toString());
        assertTrue(new Intent(Intent.ACTION_VIEW, page).filterEquals(nextStarted()));
    }

    @Test
    public void pushAccountAndRegistration() {
        htw.setPushAccount("m1");
        TestSupport.idle();
        // The accounts are read from MiPush's own "mipush" preferences as the toString of a string
        // set.
        assertEquals("[m1]", accounts());
        htw.unsetPushAccount("m1");
        TestSupport.idle();
        assertEquals("[]", accounts());

        htw.registerRemoteNotification("{\"onRegisterDone\":\"done\"}");
        String regId = MiPushClient.getRegId(activity);
        // The callback name comes from the JSON argument, and the registration id is compared
        // whatever its value is.
        assertEquals("javascript:done('" + regId + "')", TestSupport.lastLoadedUrl(activity));
        htw.unregisterRemoteNotification();
        TestSupport.idle();
        // Unregistering must clear the registration id.
        assertNull(MiPushClient.getRegId(activity));
    }

    private String accounts() {
        return activity.getSharedPreferences("mipush", 0).getStringSet("accounts", null).toString();
    }

    @Test
    public void cameraStartsOnlyWhenPermitted() {
        htw.takePhoto(PHOTO_PARAMS);
        TestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(HtwMerchantConstants.RequestCode.PERMISSION_CAMERA, request.requestCode);
        // Clearing earlier starts ensures that the null check after the denial sees only what the
        // denial caused.
        shadowOf(activity).clearNextStartedActivities();
        String[] camera = {Manifest.permission.CAMERA};
        // A denial must start nothing; the later grant must start the camera.
        activity.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted());
        activity.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
    }

    @Test
    public void photoIsSavedSmallAndHandedToThePage() throws Exception {
        // Granting first makes takePhoto skip the permission request and start the camera
        // directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        htw.takePhoto(PHOTO_PARAMS);
        TestSupport.idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HtwMerchantConstants.RequestCode.CAMERA, camera.requestCode);
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // The output path comes from MediaDataManager's image folder.
        assertTrue(path.contains("/htw/merchant/image/"));

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled shot leaves the last loaded URL as it was, so no page callback ran.
        assertEquals("http://127.0.0.1:1/", TestSupport.lastLoadedUrl(activity));

        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes a 4000 by 3000 JPEG where the camera would have written its output.
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:onPhoto('file://" + path + "')", TestSupport.lastLoadedUrl(activity));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // The saved file must still start with the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        // The 4000-pixel-wide shot is expected back 1000 pixels wide, within MainActivity's
        // PHOTO_SIZE_LIMIT of 1280.
        assertEquals(1000, BitmapFactory.decodeFile(path).getWidth());
    }
}
