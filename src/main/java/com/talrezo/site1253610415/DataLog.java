/*
 * Gives the app one fixed tag for its info and error lines in the Android log.
 */
package com.talrezo.site1253610415;

import android.util.Log;

/**
 * The app's log.
 */
public class DataLog {
	private static final String TAG = "site1253610415";

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
