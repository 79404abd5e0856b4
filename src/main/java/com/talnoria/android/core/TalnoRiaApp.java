/*
 * Sets up process-wide state once per launch and then serves the current user and analytics calls.
 * onCreate records the single instance, opens the data store before anything reads the user,
 * starts the image loader, then copies the host and dev/live choice saved on the user into
 * Constants, so the first request already uses them. The Mixpanel methods tag and send events
 * through the same token.
 */
package com.talnoria.android.core;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: opens the local data store first (User and SessionCookie load from it), sets up
 * image loading and the saved server host, and holds the current user.
 */
public class TalnoRiaApp extends Application {
	// The Mixpanel project the events go to.
	private static final String MIXPANEL_TOKEN = "talnoria-android";

	/**
	 * Set in onCreate, so getInstance returns null only before the application object has been
	 * created.
	 */
	private static TalnoRiaApp instance;

	public static TalnoRiaApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		TalnoRiaDataSource.initInstance(this);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// The host saved with the Settings screen; without one the default in Constants stays.
		User user = getCurrentUser();
		// The key test, rather than getDomain alone, tells a never-saved host apart from a saved
		// one.
		if (user.getJsonObject().has(User.DOMAIN)) {
			Constants.setServerHostName(user.getDomain());
		}
		// Only the value 1 switches to dev; any other value leaves the "live" default in
		// Constants.SERVER.
		if (user.getServer() == 1) {
			Constants.SERVER = "dev";
		}
	}

	/**
	 * Not getUser(): the platform's Context already has a getUser() (answering a UserHandle).
	 */
	public User getCurrentUser() {
		return User.getUser();
	}

	/**
	 * Empties the user. The server host is a setting of the device, not of the user, so it is
	 * saved again on the emptied user to survive the next launch.
	 */
	public User flushUserObject() {
		User user = User.getUser().getNewUser();
		user.setDomain(Constants.SERVER_HOST_NAME);
		return user;
	}

	public String getFilesDirPath() {
		return getFilesDir().getAbsolutePath();
	}

	public void setMixPanelTrackingProperties(String eventName, JSONObject properties) {
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
		if (mixpanel != null) {
			mixpanel.track(eventName, properties);
		}
	}

	/**
	 * Sent with every later event: who the user is and which app and server.
	 */
	public void setMixPanelSuperProperties() {
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
		if (mixpanel == null) {
			return;
		}
		User user = getCurrentUser();
		JSONObject properties = new JSONObject();
		try {
			properties.put("objectId", user.getObjectId());
			properties.put("email", user.getEmail());
			properties.put("name", user.getName());
			properties.put("app_version", Constants.APP_VERSION);
			properties.put("server", Constants.SERVER);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mixpanel.registerSuperProperties(properties);
	}
}
