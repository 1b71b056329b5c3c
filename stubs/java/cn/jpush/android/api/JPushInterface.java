/*
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface.
 * Plain stand-in: the push service is not rebuilt. The action names and extra key are the library's
 * public API constants, so a receiver registered for them gets the broadcasts a test sends;
 * the calls do nothing. Only the members the app uses.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class JPushInterface {
	/** A notification was received. */
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	/** The user opened a notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** A custom message (passed through) was received. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** Extra holding the message's extra fields as JSON text. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/** Does nothing: no push service here. */
	public static void activityStarted(Activity activity) {
	}

	/** Does nothing: no push service here. */
	public static void activityStopped(Activity activity) {
	}
}
