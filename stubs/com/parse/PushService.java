/*
 * Stand-in for Parse 1.x com.parse.PushService (its subscribe/unsubscribe/getSubscriptions calls
 * are in no served Parse release). It keeps the device's channel subscriptions for real, in the
 * app's SharedPreferences, so they persist. Delivering pushes is Parse's server and is not
 * rebuilt, so the activity a push would open and its icon are not used here.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushService {

	private static final String PREFERENCES = "com.parse.PushService";
	private static final String CHANNELS = "channels";

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls, int icon) {
		Set<String> channels = getSubscriptions(context);
		channels.add(channel);
		save(context, channels);
	}

	public static void unsubscribe(Context context, String channel) {
		Set<String> channels = getSubscriptions(context);
		channels.remove(channel);
		save(context, channels);
	}

	/** A copy of the channels subscribed to, which callers may change freely. */
	public static Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(preferences(context).getStringSet(CHANNELS, new HashSet<String>()));
	}

	private static void save(Context context, Set<String> channels) {
		preferences(context).edit().putStringSet(CHANNELS, channels).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
