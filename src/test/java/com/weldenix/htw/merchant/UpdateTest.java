/*
 * Tests the version check, the APK download and install, and the HTTP layer under them against a
 * com.sun HttpServer on 127.0.0.1. Each test gets a fresh server on a free port in @Before, and it
 * is stopped in @After. The handler records every request body in pages under "request METHOD
 * path" and serves whatever pages holds under the bare path, or 404. Work runs on other threads,
 * so tests poll with TestSupport.waitFor, which also idles the main looper.
 */
package com.weldenix.htw.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;
import com.weldenix.htw.merchant.app.http.DataLoadDelegate;
import com.weldenix.htw.merchant.app.http.listener.ResourceListener;
import com.weldenix.htw.merchant.app.update.VersionListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Version check, APK download and the HTTP layer under them, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Server threads write this map while the test thread reads it, hence the concurrent map.
     */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    private HttpServer server;
    private String url;

    /**
     * Keeps only the last error message; success and progress are ignored.
     */
    static class Recorder implements DataLoadDelegate {
        String error;

        public void dataLoadSuccess(String requestCode, Object result) {
        }

        public void dataLoadFail(String requestCode, String errorMsg) {
            error = errorMsg;
        }

        public void onProgress(String requestCode, int totalSize, int currentSize) {
        }
    }

    /**
     * Sends params as a POST to /form and returns the body the server received, decoded with the
     * platform charset.
     */
    private String post(Map<String, Object> params) throws InterruptedException {
        // Drops the previous request's record, so the wait below sees only this request.
        pages.remove("request POST /form");
        new ResourceListener(null, "post") {
            {
                // Runs in the anonymous subclass's initializer, so the request starts as the
                // object is created, with the listener as its own delegate.
                addPostRequest(url + "form", params, 1, this);
            }

            protected Object handleData(byte[] data, String mimeType) {
                return data;
            }
        };
        TestSupport.waitFor(() -> pages.containsKey("request POST /form"));
        return new String(pages.get("request POST /form"));
    }

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the reply and even for 404, so a POST to /form, which has no page,
            // still leaves its body here.
            pages.put("request " + exchange.getRequestMethod() + " " + path, exchange.getRequestBody().readAllBytes());
            byte[] body = pages.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Port 0 at creation let the system pick a free port, which is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // A single non-zero byte makes the final byte compare check content, not just length.
        byte[] apk = new byte[200000];
        apk[123] = 7;
        pages.put("/app.apk", apk);
        // versionCode 99 is above the running version, and mandatory "true" makes the dialog
        // non-cancelable (checked below).
        pages.put("/version.json", ("{\"android-merchant\":{\"versionCode\":\"99\",\"versionName\":\"9.9\","
                + "\"mandatory\":\"true\",\"url\":\"" + url + "app.apk\",\"description\":\"Faster\"}}").getBytes());
        // With BASE_URL pointing at the server, the version check made on start reads version.json
        // from it.
        MainActivity activity = TestSupport.startMain(url);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button starts the download; idling lets the progress dialog appear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The install intent is started only after the download, so waiting for it also waits for
        // the file.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Progress ends at the byte count, 200000.
        assertEquals(apk.length, progress.getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file is read from the intent's data path and must equal the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void onlyANewerVersionOpensTheDialog() {
        MainActivity activity = TestSupport.startMain();
        Map<String, String> info = new HashMap<String, String>();
        info.put(VersionListener.KEY_VERSION_CODE, "1");
        // Calling dataLoadSuccess directly skips HTTP; version code "1" is not newer, so no dialog
        // opens.
        activity.dataLoadSuccess(VersionListener.TAG, info);
        assertNull(ShadowDialog.getLatestDialog());
        info.put(VersionListener.KEY_VERSION_CODE, "2");
        activity.dataLoadSuccess(VersionListener.TAG, info);
        // "2" is newer; with no mandatory key, the dialog can be cancelled.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void httpErrorAndNoNetworkFail() throws Exception {
        HtwMerchantConstants.BASE_URL = url;
        Recorder online = new Recorder();
        // No version.json is served yet, so the request gets 404, which is reported as "HTTP 404".
        new VersionListener(online).send();
        TestSupport.waitFor(() -> online.error != null);
        assertEquals("HTTP 404", online.error);

        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the listener fails with ERROR_NO_NETWORK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        new VersionListener(offline).send();
        TestSupport.waitFor(() -> offline.error != null);
        assertEquals("ERROR_NO_NETWORK", offline.error);
    }

    @Test
    public void postSendsUrlEncodedOrMultipartBodies() throws Exception {
        // URL encoding: the space becomes "+" and "&" becomes "%26".
        assertEquals("q=a+b%26c", post(Collections.<String, Object>singletonMap("q", "a b&c")));

        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "JPEG".getBytes());
        // LinkedHashMap keeps the parts in order, note then photo; the File value makes the body
        // multipart.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("note", "hi");
        params.put("photo", photo);
        String body = post(params);
        assertTrue(body.contains("name=\"note\"\r\n\r\nhi\r\n"));
        assertTrue(body.contains("name=\"photo\"; filename=\"" + photo.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\nJPEG\r\n"));
        // The body closes with the fixed boundary, followed by "--" and CRLF.
        assertTrue(body.endsWith("--yPfiWuhJy3h4mIQ9Bp6HIFh2BZC5iwpBB--\r\n"));
    }
}
