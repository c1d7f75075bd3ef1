package com.talrezo.site1253610415;

import android.content.Context;
import android.content.pm.PackageManager;

public class NetManager {
	/**
	 * The versionName of the installed package, as the manifest gives it.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
