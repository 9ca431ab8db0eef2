package com.weldenix.htw.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.weldenix.htw.merchant.JsObject.BaseJsObject;
import com.weldenix.htw.merchant.app.HtwMerchantConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests share: the app pointed at this machine, its WebView and bridge, a local server. */
public final class TestSupport {

    /** Starts MainActivity with BASE_URL on this machine, where nothing listens on port 1. */
    public static MainActivity startMain() {
        return startMain("http://127.0.0.1:1/");
    }

    public static MainActivity startMain(String baseUrl) {
        HtwMerchantConstants.BASE_URL = baseUrl;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static BaseJsObject bridge(MainActivity activity) {
        return (BaseJsObject) shadowOf(webView(activity)).getJavascriptInterface("htw");
    }

    public static String lastLoadedUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until done holds, for work on other threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A server on 127.0.0.1 answering each path from pages (status 404 when missing). */
    public static HttpServer serve(final Map<String, byte[]> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            pages.put("request " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static Map<String, byte[]> pages() {
        return new ConcurrentHashMap<String, byte[]>();
    }
}
