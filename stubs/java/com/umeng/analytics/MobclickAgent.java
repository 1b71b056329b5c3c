/*
 * Stand-in for UMeng analytics' com.umeng.analytics.MobclickAgent.
 * Plain stand-in: the analytics service is not rebuilt, so every call only logs what it was given.
 * Only the members the app calls.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String LOG_TAG = "MobclickAgent";

	/** Logs an event with a label. */
	public static void onEvent(Context context, String eventId, String label) {
		Log.d(LOG_TAG, "onEvent " + eventId + ": " + label);
	}

	/** Logs an event with its attributes. */
	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.d(LOG_TAG, "onEvent " + eventId + ": " + map);
	}

	/** Page resumed: only logged. */
	public static void onResume(Context context) {
		Log.d(LOG_TAG, "onResume " + context.getClass().getSimpleName());
	}

	/** Page paused: only logged. */
	public static void onPause(Context context) {
		Log.d(LOG_TAG, "onPause " + context.getClass().getSimpleName());
	}

	/** Error reporting is not rebuilt: only logged. */
	public static void onError(Context context) {
		Log.d(LOG_TAG, "onError " + context.getClass().getSimpleName());
	}
}
