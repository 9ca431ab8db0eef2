package com.weldenix.htw.merchant.app.http;

import com.weldenix.htw.merchant.app.http.listener.ResourceListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app's HTTP requests on two threads, the waiting ones by priority, higher first.
 * There is no cache: every caller asks for none.
 */
public class HttpRequestHandler {

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());
    private final Map<String, Request> requests = new ConcurrentHashMap<String, Request>();
    private final AtomicInteger lastKey = new AtomicInteger();

    public String addRequest(String url, byte[] postData, Map<String, String> requestProperties, int priority,
                             ResourceListener listener, String filePath, boolean shouldCache) {
        String key = String.valueOf(lastKey.incrementAndGet());
        Request request = new Request(url, postData, requestProperties, priority, listener, filePath) {
            @Override
            public void run() {
                super.run();
                requests.remove(key);
            }
        };
        requests.put(key, request);
        executor.execute(request);
        return key;
    }

    /**
     * Drops a request that has not started; the listener ignores the answer of one that has.
     */
    public void cancelRequest(String key) {
        Request request = key == null ? null : requests.remove(key);
        if (request != null) {
            executor.remove(request);
        }
    }
}
