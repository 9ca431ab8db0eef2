/*
 * Sends one XML POST and returns the raw response bytes for the caller to parse.
 */
package com.weldenix.htw.merchant.wxapi.simcpux;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
	private static final String TAG = "Util";

	/**
	 * POSTs the entity as XML; gives the response's bytes, none when the request fails.
	 */
	public static byte[] httpPost(String url, String entity) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(entity.getBytes("UTF-8"));
			out.close();
			// For an error status, getInputStream throws IOException, so such responses end in the
			// catch below.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "httpPost fail, e = " + e);
			// Failure gives an empty array rather than null, so callers test the length.
			return new byte[0];
		} finally {
			// The connection is released on both the success and the failure paths.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
