/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). It signs in the one stand-in Facebook account set up on this machine:
 * a JSON file whose path is the system property "facebook.account" (id, name, first_name,
 * last_name, email, friends [{id, name, installed}]). With no account set up, a login is
 * cancelled. An opened session's token is cached in the app's preferences, as the SDK's token
 * cache does, so a later launch opens it again without a login.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	/** The request code the login result comes back to the activity with. */
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	/**
	 * The token's lifetime is fixed here at 60 days (60 × 24 × 60 × 60 × 1000 ms), where the SDK
	 * takes the expiry from the login's answer.
	 */
	private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";

	private static Session activeSession;

	private final Context context;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;
	private List<String> permissions = new ArrayList<String>();
	private JSONObject account;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	// the permissions of the login in progress, null when none is
	private List<String> pendingPermissions;

	private Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Unlike the SDK, the replaced session is not closed and no broadcast is sent, so it stays
	 * open and trackers are not told.
	 */
	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final SessionState getState() {
		return state;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final Date getExpirationDate() {
		return expirationDate;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	/** The signed-in account's profile and friends, for the Graph requests. */
	final JSONObject getAccount() {
		return account;
	}

	public final void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * No state check is made, so a closed or opened session opens again, where the SDK throws
	 * UnsupportedOperationException.
	 */
	public final void openForRead(OpenRequest openRequest) {
		pendingPermissions = openRequest.permissions;
		setState(SessionState.OPENING, null);
		// The login needs no one's input here: the account set up on this machine signs in, or the
		// login is cancelled when there is none.
		account = readAccount();
		returnLoginResult(openRequest.activity, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		// The signed-in account grants what is asked.
		pendingPermissions = newPermissionsRequest.permissions;
		returnLoginResult(newPermissionsRequest.activity, Activity.RESULT_OK);
	}

	/**
	 * Completes the login or permission request in progress with the result it returned to the
	 * activity. Answers false for any other activity result.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingPermissions == null) {
			return false;
		}
		List<String> asked = pendingPermissions;
		pendingPermissions = null;
		if (resultCode != Activity.RESULT_OK) {
			setState(SessionState.CLOSED_LOGIN_FAILED,
					new FacebookOperationCanceledException("Login cancelled: no Facebook account is set up on this machine."));
			return true;
		}
		for (String permission : asked) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		if (state.isOpened()) {
			setState(SessionState.OPENED_TOKEN_UPDATED, null);
		} else {
			// The token is made here at random, where the SDK takes it from the login's answer.
			accessToken = UUID.randomUUID().toString().replace("-", "");
			expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
			setState(SessionState.OPENED, null);
		}
		context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit().putString("id", account.optString("id"))
				.putString("token", accessToken).putLong("expires", expirationDate.getTime())
				.putString("permissions", TextUtils.join(",", permissions)).apply();
		return true;
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		expirationDate = null;
		permissions = new ArrayList<String>();
		account = null;
		context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit().clear().apply();
		setState(SessionState.CLOSED, null);
	}

	/**
	 * Opens the token cached by an earlier launch as the active session, when it has not expired
	 * and its account is still the one set up on this machine; answers null otherwise.
	 */
	static Session openActiveSessionFromCache(Context context) {
		SharedPreferences cache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		JSONObject account = readAccount();
		if (account == null || !account.optString("id").equals(cache.getString("id", null))
				|| cache.getLong("expires", 0) < System.currentTimeMillis()) {
			return null;
		}
		Session session = new Session(context);
		session.account = account;
		session.accessToken = cache.getString("token", null);
		session.expirationDate = new Date(cache.getLong("expires", 0));
		session.permissions = new ArrayList<String>(Arrays.asList(cache.getString("permissions", "").split(",")));
		session.state = SessionState.OPENED;
		setActiveSession(session);
		return session;
	}

	/** Sets the state now and tells the callbacks on the main thread. */
	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	/** The login step returns to the activity, as a login activity started for result would. */
	private void returnLoginResult(final Activity activity, final int resultCode) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				activity.onActivityResult(DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode, null, null);
			}
		});
	}

	/** The account set up on this machine, or null when there is none. */
	private static JSONObject readAccount() {
		String path = System.getProperty("facebook.account");
		if (path == null) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** The stand-in account is not tied to an application id, so the builder keeps only the context. */
	public static final class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static final class OpenRequest {
		private final Activity activity;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public final OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		/** There is no login UI to choose here. */
		public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		/** Nothing is posted through the stand-in, so the audience has nothing to apply to. */
		public final OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}
}
