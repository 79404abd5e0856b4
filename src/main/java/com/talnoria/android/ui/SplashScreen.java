/*
 * Shows the splash layout, starts the monitoring agent, then on a background thread waits one
 * second and routes the user. A registered, logged-in user whose last login succeeded gets push
 * channels re-subscribed, an analytics event and crash-report metadata set, and a re-fetch of
 * their record sent to the server. Any other user is sent to NewUserScreen; the local database is
 * wiped first if the last login failed. The re-fetch result comes back through onPostExecute. That
 * method copies the fetched data into the inherited mUser and opens the default-currency screen or
 * the home screen, passing the serialized user.
 */
package com.talnoria.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.UiListener;
import com.crittercism.app.Crittercism;
import com.newrelic.agent.android.NewRelic;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity implements UiListener {

	private final String MIXPANEL_TRACK_NAME = "App launch";
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		NewRelic.withApplicationToken(Constants.NEW_RELIC_TOKEN).start(getApplication());
		
		// Runs on its own thread so the one-second pause, the channel calls and the database reset
		// stay off the UI thread.
		final Thread loginThread = new Thread() {
			public void run() {
				// Here this is the thread object, and wait needs its monitor held, or it throws
				// IllegalMonitorStateException.
				synchronized(this) {
					
					try {
						wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// check if user is already registered and logged in
				if (mUser.isUserRegistered() && mUser.isUserLoggedIn()) {
					// A registered, logged-in user whose last login did not succeed is treated as
					// signed out: local data is wiped before the login screen opens.
					if (mUser.getSuccessLogin()) {
						// unsubscribe existing channels
						mUser.unsubscribeChannels(getApplicationContext());
						
						// subscribe active channel
						mUser.subscribeChannel(getApplicationContext());
						
						// log entry into mixpanel
						JSONObject properties = new JSONObject();
						try {
							properties.put("Home", "");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME, properties);
						
						// set user info for future crash reports
						JSONObject cduser = new JSONObject();
						try {
							cduser.put("objectId", mUser.getObjectId());
							cduser.put("email", mUser.getEmail());
							cduser.put("app_version", Constants.APP_VERSION);
							cduser.put("server", Constants.SERVER);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Crittercism.setMetadata(cduser);
						
						// re-fetch user
						SendToServer reFetchUser = new SendToServer(getApplicationContext());
						CommunicationObject comObject = new CommunicationObject(CommunicationObject.Types.USER, 'G');
						// SplashScreen.this is the activity, not the thread, so the fetch result
						// reaches this class's onPostExecute.
						reFetchUser.setUiListener(SplashScreen.this);
						reFetchUser.updateHideDialog(true);
						reFetchUser.execute(comObject);
					} else {
						// The database file is deleted before the data source is cleared and
						// re-initialised, so the new instance is not built over the old file.
						deleteDatabase("talnoria.db");
						TalnoRiaDataSource.clear();
						TalnoRiaDataSource.initInstance(getApplicationContext()); // reinitialize database
						// send them to login screen
						startActivity(new Intent().setClass(getApplicationContext(), NewUserScreen.class));
					}
				} else {
					// send them to login screen
					startActivity(new Intent().setClass(getApplicationContext(), NewUserScreen.class));
				}
			}
		};
		loginThread.start();
	}
	
	@Override
	public void onPostExecute(final String result) {
		super.onPostExecute(result);
		// An ended session has the base class open the login screen and finish the splash.
		if (isFinishing())
			return;
		
		Intent intent = new Intent();
		
		// With no fetched object, home still opens with the current user's serialized data, or
		// without that extra if serialization fails.
		if (dataObjectResult != null) {
			try {
				mUser.copyDataObject(dataObjectResult);
				// A user with no default currency must pick one first, so they go to
				// SetDefaultCurrencyScreen instead of home.
				if (mUser.getDefaultCurrency() == null) {
					intent.setClass(getApplicationContext(), SetDefaultCurrencyScreen.class);
					intent.putExtra("user", mUser.getSerializedData());
					startActivity(intent);
				} else {
					intent.setClass(getApplicationContext(), HomeScreen.class);
					intent.putExtra("user", mUser.getSerializedData());
					startActivity(intent);
				}
			} catch (JSONException e) {
				// something went wrong here
				e.printStackTrace();
				// send them home anyway
				try {
					intent.setClass(getApplicationContext(), HomeScreen.class);
					intent.putExtra("user", mUser.getSerializedData());
					startActivity(intent);
				} catch (IllegalDataObjectStateException e1) {
					// home opens without the user extra, as below
					startActivity(intent);
				}
			} catch (IllegalDataObjectStateException e) {
				e.printStackTrace();
				startActivity(intent.setClass(getApplicationContext(), HomeScreen.class));
			}
			
		} else {
			intent.setClass(getApplicationContext(), HomeScreen.class);
			try {
				intent.putExtra("user", mUser.getSerializedData());
			} catch (IllegalDataObjectStateException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}
		
	}

	/**
	 * These UiListener callbacks need no work here; only onPostExecute drives navigation.
	 */
	@Override
	public void onProgressUpdate(Integer... values) {
		
	}

	@Override
	public void onCancelled(DataObject result) {
		
	}

	@Override
	public void onPreExecute() {
		
	}

}
