/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). Ties an activity's lifecycle to the active session: on create, with no
 * active session (a new launch), it opens the session cached by an earlier one. The app passes no
 * status callback, and the token is cached when the session opens, so the other lifecycle calls
 * have nothing to do here.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;

	/**
	 * The callback is dropped, where the SDK's helper calls it on session changes.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.openActiveSessionFromCache(activity);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
