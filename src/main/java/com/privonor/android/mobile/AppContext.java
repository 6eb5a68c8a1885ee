package com.privonor.android.mobile;

import android.content.Context;

/**
 * The application context of whatever context it is made from, so that background work keeps no
 * activity alive.
 */
final class AppContext {
	private final Context context;

	private AppContext(Context context) {
		this.context = context;
	}

	public static AppContext of(Context context) {
		return new AppContext(context.getApplicationContext());
	}

	public Context get() {
		return context;
	}
}
