/*
 * Builds parts of a WeChat pay request: random nonce strings, the MD5 sign over the parameters and
 * API_KEY, and the XML body from a parameter map.
 */
package com.weldenix.htw.merchant.wxapi.simcpux;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

public class Signature {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getRandomStringByLength(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from 62 letters and digits using SecureRandom; a
			// length of 0 gives "".
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * WeChat pay's sign: the non-empty parameters as k=v sorted by name and joined by &amp;, then
	 * &amp;key=API_KEY, MD5 in upper-case hex.
	 */
	public static String getSign(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts keys in String order, with upper case before lower case; for example {b:2,
		// a:1, c:""} gives a=1&b=2&key=... because c is empty.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(map).entrySet()) {
			if (entry.getValue() != null && !"".equals(entry.getValue().toString())) {
				sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			}
		}
		sb.append("key=").append(Constants.API_KEY);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				// Each byte becomes two upper-case hex digits, so the sign is always 32
				// characters.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are standard on Java, so failing here is wrapped as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public static String mapToXML(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Values are wrapped in CDATA and keys become raw tag names, in the map's order: {a:1}
			// gives <xml><a><![CDATA[1]]></a></xml>.
			sb.append('<').append(entry.getKey()).append("><![CDATA[").append(entry.getValue())
					.append("]]></").append(entry.getKey()).append('>');
		}
		return sb.append("</xml>").toString();
	}
}
