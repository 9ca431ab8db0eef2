/*
 * Holds the WeChat open platform and payment settings, such as the app ID that AppRegister
 * registers, plus a broadcast action name and result codes.
 */
package com.weldenix.htw.merchant.wxapi.simcpux;

public class Constants {
	/**
	 * 微信开放平台的 APP_ID
	 * */
	public static final String APP_ID = "YOUR_WX_APP_ID";

	/**
	 * 商户 API 密钥
	 * */
	public static final String API_KEY = "YOUR_WX_API_KEY";

	/**
	 * 微信支付商户号（MCH_ID）
	 */
	public static final String MCH_ID = "YOUR_WX_MCH_ID";

	public static String WX_RESULT_ACTION = "WX_RESULT_ACTION";

	/**
	 * Success is zero and failures are negative: -1 for an error, -2 for a cancel.
	 */
	public static int RESULT_SUCCESS = 0;
	public static int RESULT_ERROR = -1;
	public static int RESULT_CANCEL = -2;

}
