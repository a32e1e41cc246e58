/*
 * Plain stand-in for the analytics library's EasyTracker, written only from the app's calls.
 * It sends nothing anywhere; every hit is only written to the log under the tag "EasyTracker".
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static final String TAG = "EasyTracker";

	private static EasyTracker instance;

	private EasyTracker() {
	}

	/**
	 * Returns the one tracker; the context is not used.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart: " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop: " + activity.getClass().getName());
	}

	/**
	 * Logs the hit's fields; nothing is sent.
	 */
	public void send(Map<String, String> params) {
		Log.i(TAG, "send: " + params);
	}
}
