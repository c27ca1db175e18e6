/*
 * Reads the running app's own version code and version name from the PackageManager, using the
 * package name taken from the given Context. If the package lookup fails, the error is logged and
 * the method returns its preset fallback value (-1 for the code).
 */
package com.obtenia.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 当前版本信息类
 */

public class CurrentVersion {
	private static final String tag = "Config";

	/**
	 * 获取当前版本号
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(tag, e.toString());
		}
		return versionCode;
	}

	/**
	 * 获取当前版本名称
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(tag, e.toString());
		}
		return versionName;
	}
}
