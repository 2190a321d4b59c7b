/*
 * Keeps the running Application in a static field so that handleError can show a toast from
 * anywhere; an error reported before onCreate is only logged.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

public class MSDictApp extends Application {

	private static MSDictApp s_app = null;

	@Override
	public void onCreate() {
		super.onCreate();
		s_app = this;
	}

	/**
	 * Logs the error and shows its message.
	 */
	public static void handleError(Throwable e) {
		Log.e(MSDictApp.class.getName(), "Error", e);
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		if (s_app != null)
			Toast.makeText(s_app, message, Toast.LENGTH_LONG).show();
	}
}
