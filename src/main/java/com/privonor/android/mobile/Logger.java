/*
 * Writes SDK errors and warnings to the Android log under one fixed tag, taking the text from each
 * Error's toString.
 */
package com.privonor.android.mobile;

import android.util.Log;

final class Logger {
	private static final String TAG = "PrivonorSDK";

	public static void error(Error error) {
		Log.e(TAG, error.toString());
	}

	public static void warnD(Error error) {
		Log.w(TAG, error.toString());
	}

	public static void warnD(String format, Object... args) {
		Log.w(TAG, String.format(format, args));
	}
}
