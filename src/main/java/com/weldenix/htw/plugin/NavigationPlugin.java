/*
 * Cordova plugin that either returns the map package list held by App or opens one of four map
 * apps at a point. execute sends an empty action to loadAllMap and any other action to navigation.
 * navigation reads coordinates, name and address from the first argument and builds an Intent for
 * the app whose package fragment appears in the action. The Intent is started on App's active
 * activity from Cordova's thread pool. Coordinates go to Baidu unchanged and are converted to
 * gcj02 for the other three apps.
 */
package com.weldenix.htw.plugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.weldenix.htw.merchant.app.App;
import com.weldenix.htw.plugin.utils.CoordinateConvert;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

import pub.functions.StrFuncs;

public class NavigationPlugin extends CordovaPlugin {
	/**
	 * Package names of the four supported map apps; navigation matches actions against fragments
	 * of these same names.
	 */
	public static List<String> packageNames = new ArrayList<String>() {
		{
			add("com.baidu.BaiduMap");
			add("com.autonavi.minimap");
			add("com.tencent.map");
			add("cld.navi.mainframe");
		}
	};
	private App app = App.getInstance();
	/**
	 * Shared across calls; navigation resets it to null first, so an action that matches no app
	 * starts nothing.
	 */
	private Intent intent = null;

	/**
	 * Always returns true, so Cordova treats every action as handled; results and errors go
	 * through the callback instead.
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		if (StrFuncs.isEmpty(action)) {
			loadAllMap(args, callbackContext);
		} else {
			navigation(action, args, callbackContext);
		}
		return true;
	}

	private void loadAllMap(JSONArray args, final CallbackContext callbackContext) {
		try {
			// The list is fetched off the UI thread and sent as its toString form, for example
			// "[com.baidu.BaiduMap, com.tencent.map]".
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					List<String> packages = app.getMapPackages();
					callbackContext.success(packages.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void navigation(String action, JSONArray args,
			final CallbackContext callbackContext) {
		try {
			intent = null;
			// All four keys must be present in the first argument object; a missing one throws,
			// and then the error callback is sent.
			String x = args.getJSONObject(0).getString("gpsX");
			String y = args.getJSONObject(0).getString("gpsY");
			String name = args.getJSONObject(0).getString("name");
			String addr = args.getJSONObject(0).getString("addr");
			Log.i("NavigationPlugin", "x=" + x + " y=" + y + " name=" + name + " addr=" + addr + "");

			// These are separate ifs, so an action containing several fragments gets the Intent of
			// the last match, in the order baidu, minimap, tencent, cld.
			if (action.contains("baidu")) {// baidu
				StringBuilder sb = new StringBuilder();

				// Intent.getIntent parses this string: the part before #Intent becomes the data
				// URI, and the parts after it set the scheme bdapp and the package.
				sb.append("intent://");
				sb.append("map/marker?location=").append(Uri.encode(y)).append(",") // 按纬度，经度的顺序填充
						.append(Uri.encode(x));
				sb.append("&title=").append(Uri.encode(name));
				sb.append("&content").append("=").append(addr == null ? "" : Uri.encode(addr));
				sb.append("&src=haux|htw#Intent;");
				sb.append("scheme=bdapp;");
				sb.append("package=com.baidu.BaiduMap;");
				sb.append("end");

				intent = Intent.getIntent(sb.toString());
			}
			if (action.contains("minimap")) {// minimap
				// y goes in as latitude and x as longitude; points[0] is used as lat and points[1]
				// as lon. Non-numeric text makes Double.valueOf throw, which ends in the error
				// callback.
				double[] points = CoordinateConvert.bd092GCJ(Double.valueOf(y), Double.valueOf(x)); // 高德地图用的是“gcj02”坐标系,需要转换
				Uri uri = Uri.parse("androidamap://viewMap?sourceApplication=htw&poiname=" + Uri.encode(name) + "&lat=" + points[0] + "&lon=" + points[1] + "&dev=0");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("com.autonavi.minimap");
			}
			if (action.contains("tencent")) {// tencent
				double[] points = CoordinateConvert.bd092GCJ(Double.valueOf(y), Double.valueOf(x)); // 腾讯地图用的是“gcj02”坐标系,需要转换
				// geo:lat,lng URI; the Tencent and cld branches build the same URI and differ only
				// in the target package.
				Uri uri = Uri.parse("geo:" + points[0] + "," + points[1]);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("com.tencent.map");
			}
			if (action.contains("cld")) {// cld
				double[] points = CoordinateConvert.bd092GCJ(Double.valueOf(y), Double.valueOf(x)); // 用的是 gcj02 坐标系
				Uri uri = Uri.parse("geo:" + points[0] + "," + points[1]);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("cld.navi.mainframe");
			}

			if (intent != null) {
				// Copying to a local keeps a later call, which resets the field, from changing
				// what this Runnable starts.
				final Intent target = intent;
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						app.getActiveActivity().startActivity(target);
					}
				});
			}

			// Success is sent as soon as the launch is queued, and also when no app matched the
			// action.
			callbackContext.success("");
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
}
