/*
 * Builds HTTP request bodies and URLs. isMultipart chooses the encoding, since any File value
 * needs multipart; setMultipartParams or setUrlEncodedParams then writes the body to the
 * connection's stream; makeUrlNoMobile resolves a path against BASE_URL.
 */
package com.weldenix.htw.merchant.app.http;

import com.weldenix.htw.merchant.app.HtwMerchantConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils_2 {

    public static boolean isMultipart(Map<String, Object> params) {
        // A null map counts as having no files.
        if (params != null) {
            for (Object value : params.values()) {
                if (value instanceof File) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * params must not be null here. For {"a":"1"} and boundary B the stream gets --B, then the
     * Content-Disposition line with name="a", a blank line, 1, and finally --B-- (each line ending
     * in CRLF).
     */
    public static void setMultipartParams(OutputStream out, Map<String, Object> params, String boundary)
            throws IOException {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"");
            if (value instanceof File) {
                // The filename header ends its own line here, so the shared CRLF pair below closes
                // the Content-Type line and adds the blank line.
                sb.append("; filename=\"").append(((File) value).getName()).append("\"\r\n");
                sb.append("Content-Type: application/octet-stream");
            }
            sb.append("\r\n\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            if (value instanceof File) {
                // File contents are copied in 8 KB chunks, and the file is closed even if a write
                // fails.
                InputStream in = new FileInputStream((File) value);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } else {
                // A null value is written as the text "null".
                out.write(String.valueOf(value).getBytes("UTF-8"));
            }
            // The CRLF ends this part's content before the next boundary line.
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    /**
     * Writes fields in the map's iteration order; for example {"a":"x y","b":1} becomes a=x+y&b=1,
     * and a null map writes an empty body.
     */
    public static void setUrlEncodedParams(OutputStream out, Map<String, Object> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        out.write(sb.toString().getBytes("UTF-8"));
    }

    /**
     * A relative path is resolved against BASE_URL; a full URL stays as it is.
     */
    public static String makeUrlNoMobile(String url) {
        try {
            // A relative path replaces the last segment of the base path, a leading slash replaces
            // the whole path, and a full URL is kept; an unparseable one is returned unchanged.
            return new URL(new URL(HtwMerchantConstants.BASE_URL), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
