/*
 * Performs one HTTP call on a worker thread and hands the outcome to its ResourceListener. run
 * opens the connection, sets any headers, and sends postData as the body when there is one. It
 * reads a response below 400 either into memory or into filePath, reports progress after each
 * chunk, and always ends with a single dataReceived call. compareTo orders requests so that a
 * priority queue hands out the highest priority first.
 */
package com.weldenix.htw.merchant.app.http;

import com.weldenix.htw.merchant.app.http.listener.ResourceListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request of HttpRequestHandler: runs off the main thread and ends in
 * listener.dataReceived, with an error message on failure.
 */
public class Request implements Runnable, Comparable<Request> {

    private final String url;
    private final byte[] postData;
    /**
     * Headers set on the connection before any body is sent; null means none.
     */
    private final Map<String, String> requestProperties;
    private final int priority;
    private final ResourceListener listener;
    /**
     * When set, the response body is written to this file and no bytes are passed on.
     */
    private final String filePath;

    Request(String url, byte[] postData, Map<String, String> requestProperties, int priority,
            ResourceListener listener, String filePath) {
        this.url = url;
        this.postData = postData;
        this.requestProperties = requestProperties;
        this.priority = priority;
        this.listener = listener;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        byte[] data = null;
        String contentType = null;
        String errCode = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (requestProperties != null) {
                for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Enabling output turns the call into a POST; without postData it stays a GET.
            if (postData != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(postData);
                out.close();
            }
            int code = conn.getResponseCode();
            // A status of 400 or above gives an error such as "HTTP 404", and the body is not
            // read.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                errCode = "HTTP " + code;
            } else {
                contentType = conn.getContentType();
                data = read(conn.getInputStream(), conn.getContentLength());
            }
        } catch (IOException e) {
            // Any I/O failure becomes the error text, with data and content type left null.
            errCode = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached on every path after the connection is closed; data is null on error and also
        // when the body went to filePath.
        listener.dataReceived(this, data, contentType, errCode);
    }

    /**
     * Reads the body into filePath when one is given (and gives null), else into the bytes it gives.
     */
    private byte[] read(InputStream in, int totalSize) throws IOException {
        // The body goes either to filePath or to an in-memory buffer.
        OutputStream out = filePath != null ? new FileOutputStream(filePath) : new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int currentSize = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                currentSize += count;
                // Reported after every chunk; a single read may return fewer than 8192 bytes, so
                // the number of calls varies, and totalSize is -1 when the server sends no length.
                listener.onProgress(totalSize, currentSize);
            }
        } finally {
            // Both streams are closed even if reading or writing fails.
            in.close();
            out.close();
        }
        return filePath != null ? null : ((ByteArrayOutputStream) out).toByteArray();
    }

    @Override
    public int compareTo(Request another) {
        // The arguments are reversed, so priority 5 sorts before 1 and the queue takes it first;
        // equal priorities have no set order.
        return Integer.compare(another.priority, priority);
    }
}
