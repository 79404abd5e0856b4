/*
 * Runs the settings screen: it shows the user's profile and preferences, sends each preference
 * change to the server, and runs logout and Facebook connect as tasks whose replies come back
 * through the UiListener callbacks onPreExecute and onPostExecute. The field isLogout is shared by
 * both of those flows and decides which message the progress dialog shows and which branch handles
 * the reply. A Facebook connect starts from a button that opens a session. The login result comes
 * back in onActivityResult, which fetches the profile and posts the token. onPostExecute then
 * saves the token to the user and loads friends. Across a configuration change,
 * onRetainCustomNonConfigurationInstance detaches the running task, onSaveInstanceState stores the
 * flow state, and onCreate reattaches both.
 */
package com.talnoria.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.EditText;
import com.WazaBe.HoloEverywhere.widget.Switch;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.FacebookFriendsUtil;
import com.talnoria.android.util.UiListener;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Settings screen: profile, notifications, Facebook connection and logout
 * 
 */
public class SettingScreen extends BaseActivity implements UiListener{
	/**
	 * Package id appended to both store links opened by the rate button.
	 */
	private final String	appName = "com.talnoria.android";
	
	/**
	 * Holds the one task whose reply this screen handles, either logout or Facebook connect. It is
	 * carried across a configuration change. The preference toggles start their own tasks and do
	 * not store them here.
	 */
	private SendToServer task = null;
	private Button backButton;	
	/**
	 * Counts taps on the version label. It is read only when a logout succeeds, and 10 or more
	 * taps switch the server between dev and live.
	 */
	private int	clickCount = 0;
	private Context mContext;
	/**
	 * Set in the profile callback in onActivityResult and written to the user in onPostExecute.
	 * Both this and fbTokenExpiry survive recreation through the saved bundle.
	 */
	private String fbToken;
	private String fbTokenExpiry;
	
	private TextView actionLabel; // action bar title
	
	private LinearLayout editProfile;
	private TextView nameAndEmail;
	private Button changePasswordButton;
	private Button logoutButton;
	private Button payMeButton;
	private Button refreshAccountButton;
	private Button inviteButton;
	private Switch pushNotification;
	private Switch emailNotification;
	private Switch postToFacebookSwitch;
	private Switch showSettledUpFriendsSwitch;
	private Switch showVoidedTxnsSwitch;
	private Button contactUs;
	private Button connectFacebook;
	private View fbConnectDividerTop;
	private Button serverSetting;
	private View serverSettingDividerTop;
	private Button rateButton;
	/**
	 * Initial switch values read from the user in onCreate. If one of the JSON reads throws, every
	 * read after it is skipped and those flags keep their default of false.
	 */
	private boolean disableNotification;
	private boolean stopEmails;
	private boolean postToFacebook;
	private boolean showSettledUpFriends;
	private boolean showVoidedTxns;
	private TextView	versionLabel;
	
	/**
	 * Set by onLogout before its task runs and cleared after a successful logout. While it is
	 * false, a reply is treated as a Facebook connect.
	 */
	private	boolean	isLogout = false;
	
	/**
	 * A new tracker is created on each connect click. mCurrentSession is also refreshed from the
	 * active session in onActivityResult.
	 */
	private	SessionTracker	mSessionTracker;
	private	Session mCurrentSession;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);
		mContext = this;

		// hide default title and use the custom action bar view
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_sub);

		backButton = (Button) findViewById(R.id.back_btn);

		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
		actionLabel = (TextView) findViewById(R.id.action_label);
		actionLabel.setText("Settings");

		// The default locale and the base context's resources are set to en_US after
		// setContentView, so the inflated layout is not reloaded. Later resource lookups, such as
		// the getString calls in onPreExecute, go through the updated configuration.
		String lang = "en_US";
		Locale locale = new Locale(lang); 
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

		// restore task retained across configuration change
		task = (SendToServer) getLastCustomNonConfigurationInstance();
		
		// A task kept across a configuration change must be pointed at this new instance, or its
		// results are lost. Its reply rests on what the earlier instance held: whether it is a
		// logout, the Facebook token and expiry, and the Facebook session.
		if (task != null) {
			task.setUiListener(this);
			isLogout = savedInstanceState.getBoolean("isLogout");
			fbToken = savedInstanceState.getString("fbToken");
			fbTokenExpiry = savedInstanceState.getString("fbTokenExpiry");
			mCurrentSession = Session.getActiveSession();
		}
		editProfile = (LinearLayout)findViewById(R.id.edit_profile);

		editProfile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(getApplicationContext(), EditUserScreen.class));				
			}
		});		
		
		nameAndEmail = (TextView)findViewById(R.id.name_and_email);		
		// onResume sets this text again, so edits made in EditUserScreen show when the user
		// returns.
		nameAndEmail.setText(mUser.getName() + " (" + mUser.getEmail() + ")");
		
		changePasswordButton = (Button)findViewById(R.id.change_password_btn);
		
		refreshAccountButton = (Button)findViewById(R.id.refresh_account_btn);
		payMeButton = (Button)findViewById(R.id.pay_me_btn);
		logoutButton = (Button)findViewById(R.id.logout_btn);
		inviteButton = (Button)findViewById(R.id.invite_friend);
		
		inviteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent inviteIntent = new Intent().setClass(mContext,InviteScreen.class);
				startActivity(inviteIntent);
			}
		});

		refreshAccountButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// reset login and retrieval timing
				mUser.setSumIOwe(0);
				mUser.setSumFriendsOwe(0);
				mUser.setSuccessLogin(false);
				mUser.setLastAutoPull(null);
				mUser.setLastRetrieval(null);
				mUser.refreshUser();

				// If serialization throws, HomeScreen receives an empty string as the "user"
				// extra.
				String userObjectString = "";
		   		try {
					userObjectString = mUser.getSerializedData();
				} catch (IllegalDataObjectStateException e) {
					e.printStackTrace();
				}
	    		Log.i("user object", "user refreshed");

				// clear friend and txn db
				SQLiteDatabase db = TalnoRiaDataSource.getInstance().getDBHelper().getWritableDatabase();
				// A null where clause deletes every row, so all cached friends and transactions
				// are dropped before HomeScreen starts.
				db.delete("friend_value", null, null);
				db.delete("txn_value", null, null);

				startActivity(new Intent().setClass(getApplicationContext(), HomeScreen.class).putExtra("user",userObjectString));
				
				
			}
		});
		
		payMeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent().setClass(getApplicationContext(), UpdatePayMeScreen.class));				
			}
		});

		changePasswordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(getApplicationContext(), ChangePasswordScreen.class));
			}
		});
		
		logoutButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onLogout();				
			}
		});
		

		pushNotification = (Switch)findViewById(R.id.push_notification);
		emailNotification = (Switch)findViewById(R.id.email_notification);
		postToFacebookSwitch = (Switch)findViewById(R.id.facebook_sharing);
		showSettledUpFriendsSwitch = (Switch)findViewById(R.id.show_settled_up_friends);
		showVoidedTxnsSwitch = (Switch)findViewById(R.id.show_voided_txns);
		
		try {
			disableNotification = mUser.getJsonObject().getBoolean("disableNotifications");
			stopEmails = mUser.getJsonObject().getBoolean("stopEmails");
			postToFacebook = mUser.getPostToFacebook();
			showSettledUpFriends = mUser.getShowSettledUpFriends();
			showVoidedTxns = mUser.getShowVoidedTxns();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The stored flags mean "disable" and "stop", so the switches show their inverse: a stored
		// true turns the switch off. The checked states are set before any listener is attached,
		// so filling them in sends nothing to the server.
		pushNotification.setChecked(!disableNotification);
		emailNotification.setChecked(!stopEmails);
		postToFacebookSwitch.setChecked(postToFacebook);
		showSettledUpFriendsSwitch.setChecked(showSettledUpFriends);
		showVoidedTxnsSwitch.setChecked(showVoidedTxns);
		
		pushNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onPushNotificationToggled(isChecked);
			}
		});
		
		emailNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onEmailNotificationToggled(isChecked);
			}
		});
		
		postToFacebookSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onFacebookSharingToggled(isChecked);
			}
		});
		
		showSettledUpFriendsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onShowSettledUpFriendsToggled(isChecked);
			}
		});
		
		showVoidedTxnsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onShowVoidedTxnsToggled(isChecked);
			}
		});
		
		// app version
		versionLabel = (TextView)findViewById(R.id.version);
		
		// Server code 1 marks the version as dev. Code 0 hides the server setting further down.
		if(mUser.getServer() == 1)
			versionLabel.setText("Version "+ Constants.APP_VERSION + " (dev)");
		else
			versionLabel.setText("Version "+ Constants.APP_VERSION);
		// taps on the version are counted; enough of them switch dev/live at the next logout
		versionLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only counted here. The count takes effect in onPostExecute after a logout
				// succeeds.
				clickCount++;
			}
		});
	
		
		contactUs = (Button)findViewById(R.id.contact_us);
		contactUs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A single recipient is passed, with an empty chooser title, subject and body.
				String[] address = new String[1];
				address[0] = "feedback@support.example";
				sendEmail(SettingScreen.this,address,"","","");
			}
		});
		
		
		serverSetting = (Button) findViewById(R.id.server_setting);
		serverSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// "Update" sets both the global host and the user's domain to the typed text as it
				// is. "Use Default" sets both to the fixed host.
				AlertDialog.Builder serverSetting = new AlertDialog.Builder(SettingScreen.this);
				serverSetting.setTitle("Enter Server Host Name");
				LayoutInflater serverSettingFactory = LayoutInflater.from(SettingScreen.this);
				final View textEntryView = serverSettingFactory.inflate(R.layout.server_setting);
				serverSetting.setView(textEntryView);
				final EditText hostName = (EditText) textEntryView.findViewById(R.id.host_name);
				hostName.setText(mUser.getDomain());
				serverSetting.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Constants.setServerHostName(hostName.getText().toString());
						mUser.setDomain(hostName.getText().toString());
					}
				});
				serverSetting.setNegativeButton("Use Default", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int whichButton) {
						   Constants.setServerHostName("https://staging.server.example");
						   mUser.setDomain("https://staging.server.example");
					   }
					  });
				AlertDialog alertDialog = serverSetting.create();
				alertDialog.show();
			}
		});
		
		serverSettingDividerTop = findViewById(R.id.server_setting_divider_top);
		
		// The host dialog is reachable only when the server code is not 0.
		if(mUser.getServer() == 0) {
			serverSetting.setVisibility(View.GONE);
			serverSettingDividerTop.setVisibility(View.GONE);
		}
		
		
		connectFacebook = (Button) findViewById(R.id.connect_facebook);
		connectFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			     // The callback does nothing. The login result is handled in onActivityResult
			     // instead.
			     StatusCallback statusCallback = new StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
						}
					};
							 
			     // Reads the application id from the manifest metadata, for the new session built
			     // below.
			     String applicationId = Utility.getMetadataApplicationId(getBaseContext());
				 mSessionTracker = new SessionTracker(mContext, statusCallback);
				 mCurrentSession = mSessionTracker.getSession();
				 
				 // An open session is closed and its token cleared first. Its state then reads as
				 // closed, so the next block builds a fresh session and the open request below
				 // runs the login again. In effect the connect button always restarts the login
				 // when a session was open.
				 if (null != mCurrentSession && mCurrentSession.isOpened()) {
				        //disconnect from facebook
				  mCurrentSession.closeAndClearTokenInformation();
				 } 
				 if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
				        mSessionTracker.setSession(null);
				        Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
				        Session.setActiveSession(session);
				        mCurrentSession = session;
				    }
				 if (!mCurrentSession.isOpened()) {
					 // Requests only the "email" permission, with single sign-on falling back to a
					 // dialog. The login result is delivered to onActivityResult.
					 Session.OpenRequest openRequest = new Session.OpenRequest(SettingScreen.this);
					 if (openRequest != null) {
						 openRequest.setPermissions(Arrays.asList("email"));
						 openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						 mCurrentSession.openForRead(openRequest);
					 }
				 }
				 else
					 Request.executeMeRequestAsync(mCurrentSession, new GraphUserCallback() {
		
						@Override
						public void onCompleted(GraphUser user, Response response) {
							
						}
					});
			}
		});
		
		fbConnectDividerTop = findViewById(R.id.fb_connect_divider_top);
		
		// The connect button and its divider stay hidden once the user is connected. onPostExecute
		// also hides them after a successful connect.
		if(mUser.isFacebookConnected()) {
			connectFacebook.setVisibility(View.GONE);
			fbConnectDividerTop.setVisibility(View.GONE);
		}
		
		rateButton = (Button) findViewById(R.id.rate_button);
		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					// The market scheme is tried first. If no activity handles it, the web store
					// page for the same package is opened.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				}
				catch ( ActivityNotFoundException e){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
				}
			}
		});

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // The result must be forwarded to the active session first so it can finish opening. Only
	    // after that is it checked for being open, as mCurrentSession, which an instance made anew
	    // while the login was in front does not hold yet.
	    if(Session.getActiveSession() != null)
	    {
		    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		    mCurrentSession = Session.getActiveSession();
		    
		    //post login to server
		    if(mCurrentSession.isOpened())
		    {
		    	// isLogout is false on this path, so the dialog shows the connecting message.
		    	onPreExecute();
		    	Request.executeMeRequestAsync(mCurrentSession, new GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A failed profile request gives no user: the dialog closes and nothing is sent.
						if (user == null) {
							dismissDialog(DIALOG_PROG);
							return;
						}
				    	DataObject dataObject = new DataObject();
						JSONObject jObj =dataObject.getJsonObject();
						
						// Token and expiry are read from the active session when the profile
						// arrives. The expiry is formatted with TIMESTAMP_FORMAT, which the base
						// activity provides.
						fbToken = Session.getActiveSession().getAccessToken();
						fbTokenExpiry = TIMESTAMP_FORMAT.format(Session.getActiveSession().getExpirationDate());
						
						try {
							// The authToken object carries the token, the expiry, the type
							// "facebook", a permission list holding only "email", and the Facebook
							// user id.
							JSONObject authToken = new JSONObject();
							JSONArray jArray = new JSONArray();
							jArray.put("email");
							authToken.put("token", fbToken);
							authToken.put("expires", fbTokenExpiry);
							authToken.put("type", "facebook");
							authToken.put("permissions", jArray);
							authToken.put("userId", user.getId());
							
							// The username is the user's email. If a put throws, the object is
							// still sent holding the fields set before the failure.
							jObj.put(User.USERNAME,mUser.getEmail());
							jObj.put(User.FIRST_NAME,mUser.getFirstName());
							jObj.put(User.LAST_NAME,mUser.getLastName());
							jObj.put(User.EMAIL,mUser.getEmail());
							jObj.put("authToken", authToken);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.FACEBOOK_CONNECT,'P');
						commObject.setDataObject(dataObject);
						
						// Replaces any earlier task. With the listener set and isLogout false, the
						// reply reaches the Facebook branch of onPostExecute.
						task = new SendToServer(getApplicationContext());
						task.setUiListener(SettingScreen.this);
						task.execute(commObject);					
					}
				});

		    }
	    }
	    
	}
	
	/**
	 * Only the contact button calls this. Its subject and message are empty strings.
	 */
	public void sendEmail(Context context, String[] emailAddress, String title, String subject, String message){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
      
		// title becomes the chooser's title, not the email subject.
		context.startActivity(Intent.createChooser(emailIntent, title));
	}
	
	
	public void onLogout() {
		// Must be set before execute: the dialog message in onPreExecute and the branch chosen in
		// onPostExecute both read it.
		isLogout = true;
		// A logout request carries an empty data object.
		CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.LOGOUT,'P');
    	DataObject dataObject = new DataObject();
    	
    	commObject.setDataObject(dataObject);
    	
		task = new SendToServer(getApplicationContext());
    	task.setUiListener(this);
    	task.execute(commObject);
	}
	
	@Override
	@Deprecated
	public Object onRetainCustomNonConfigurationInstance(){
		// The local variable shadows the field. Removing the listener keeps the old instance from
		// getting results. The returned task, or null, is what
		// getLastCustomNonConfigurationInstance gives back in onCreate.
		SendToServer task = null;
		if (this.task != null){
			this.task.removeUiListener();
			task = this.task;
		}
		return task;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These values are restored in onCreate only when a task was retained.
		outState.putBoolean("isLogout", isLogout);
		outState.putString("fbToken", fbToken);
		outState.putString("fbTokenExpiry", fbTokenExpiry);
	}

	@Override
	public void onResume() {
		super.onResume();
		nameAndEmail.setText(mUser.getName() + " (" + mUser.getEmail() + ")");
	}
	
	public void onPushNotificationToggled(boolean isChecked) {
		// Each toggle sends only the changed key, as a USER request of kind 'S' addressed by "/"
		// plus the user's objectId. If reading the objectId throws, the path becomes "/null".
		DataObject dataObject = new DataObject();
		String userObjectId = null;
		JSONObject jObj =dataObject.getJsonObject();

		try {
			// Switch on means notifications are not disabled, so the flag stored is !isChecked.
			// For example, turning the switch off stores true.
			jObj.put(User.DISABLE_NOTIFICATIONS, !isChecked);
			userObjectId = mUser.getJsonObject().getString("objectId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER,'S');
        commObject.setExtraParam("/" + userObjectId);
        commObject.setDataObject(dataObject);
        
        // No UI listener is attached, so this request shows no dialog and its reply is never
        // handled here.
        new SendToServer(getApplicationContext()).execute(commObject);
    	
    	try {
			// The same single key is copied into the local user and saved right away, without
			// waiting for the server.
			mUser.copyDataObject(dataObject);
			 mUser.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onEmailNotificationToggled(boolean isChecked) {
		DataObject dataObject = new DataObject();
		String userObjectId = null;
		JSONObject jObj =dataObject.getJsonObject();

		try {
			// Stored inverted, as with push: switch on stores STOP_EMAILS as false.
			jObj.put(User.STOP_EMAILS, !isChecked);
			userObjectId = mUser.getJsonObject().getString("objectId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER,'S');
        commObject.setExtraParam("/" + userObjectId);
        commObject.setDataObject(dataObject);
        
        new SendToServer(getApplicationContext()).execute(commObject);
    	
    	try {
			mUser.copyDataObject(dataObject);
			 mUser.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onFacebookSharingToggled(boolean isChecked) {
		DataObject dataObject = new DataObject();
		String userObjectId = null;
		JSONObject jObj =dataObject.getJsonObject();

		try {
			// Unlike the two notification switches, the value is stored exactly as checked.
			jObj.put(User.POST_TO_FACEBOOK, isChecked);
			userObjectId = mUser.getJsonObject().getString("objectId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER,'S');
        commObject.setExtraParam("/" + userObjectId);
        commObject.setDataObject(dataObject);
        
        new SendToServer(getApplicationContext()).execute(commObject);
    	
    	try {
			mUser.copyDataObject(dataObject);
			mUser.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onShowSettledUpFriendsToggled(boolean isChecked) {
		// Changed only on the local user. No server request is sent.
		mUser.setShowSettledUpFriends(isChecked);
	}
	
	public void onShowVoidedTxnsToggled(boolean isChecked) {
		// Local only, like the settled-up switch.
		mUser.setShowVoidedTxns(isChecked);
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		
	}

	@Override
	public void onCancelled(DataObject dataObject) {
		
	}

	@Override
	public void onPostExecute(String statusCode) {
		
		super.onPostExecute(statusCode);
		
		// Logout and Facebook connect both end here, told apart by isLogout. The toggle tasks
		// never get a UI listener, so they do not reach this method. When statusCode is null or
		// the base class flagged an error, only the progress dialog is dismissed.
		if (statusCode!=null && postExecuteError == false) {
			if(isLogout) {
				// The server code is read before the user is flushed and copied to the new user,
				// so the chosen server survives logout.
				int serverCode = mUser.getServer();
				// Unsubscribes from channels, deletes the database file and rebuilds the data
				// source singleton, so the next login starts from an empty store.
				mUser.unsubscribeChannels(getApplicationContext());
				deleteDatabase("talnoria.db");
				TalnoRiaDataSource.clear();
				TalnoRiaDataSource.initInstance(getApplicationContext());
				
				// From here on mUser is the new user returned by flushUserObject, with only the
				// server code carried over.
				mUser = mApp.flushUserObject();
				mUser.setServer(serverCode);
				
				// go back to new user screen
				startActivity(new Intent().setClass(getApplicationContext(), NewUserScreen.class));
				// The progress dialog shown by onPreExecute.
				dismissDialog(DIALOG_PROG);
				// finish only schedules the close, so the code below still runs on this instance.
				this.finish();
				
				isLogout = false;		
				
				// switch between dev and live server after enough clicks
				if(clickCount>=10) {
					if(mUser.getServer() == 0) {
						Constants.switchToDev();
						Toast.makeText(this, "You are on dev mode now!", Toast.LENGTH_LONG).show();
					}
					else {
						Constants.switchToLive();
						Toast.makeText(this, "You are on live mode now!", Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				try {
					// dataObjectResult, the base class's copy of the server reply, is merged into
					// the user before the token and expiry are added and saved.
					mUser.copyDataObject(dataObjectResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mUser.setFacebookToken(fbToken);
				mUser.setFacebookTokenExpiry(fbTokenExpiry);
				mUser.saveUser();
				
				//load facebook friends
				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						FacebookFriendsUtil fbFriendUtil = new FacebookFriendsUtil(mContext);
						fbFriendUtil.requestMyAppFacebookFriends(mCurrentSession);
						Request request = fbFriendUtil.getRequestMyAppFacebookFriends(mCurrentSession);
					
						request.setCallback(new com.facebook.Request.Callback() {
						   	 @Override
						   	 public void onCompleted(Response response) {
							   	 connectFacebook.setVisibility(View.GONE);
							   	 fbConnectDividerTop.setVisibility(View.GONE);
							   	 setResult(Activity.RESULT_OK, getIntent());
							   	 dismissDialog(DIALOG_PROG);
							   	 Toast.makeText(SettingScreen.this, "Done", Toast.LENGTH_LONG).show();
						   	 }
						});
						request.executeAsync();
					}
				});
			}
		} else {
			dismissDialog(DIALOG_PROG);
		}
	}
	
	@Override
	public void onPreExecute() {
		// The message depends on isLogout. The dialog id must match the dismissDialog calls
		// in onPostExecute.
		Bundle bundle = new Bundle();
		if(isLogout) {
			// A logout is in progress.
			bundle.putString("message", getString(R.string.logging_out));
		}
		else {
			bundle.putString("message", getString(R.string.connecting_facebook));
		}
		// The title is the app name in both cases.
		bundle.putString("title", getString(R.string.app_name));
		showDialog(DIALOG_PROG, bundle);
	}	
}
