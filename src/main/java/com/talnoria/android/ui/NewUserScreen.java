/*
 * Shows the first-run screen: an intro pager with a page indicator, buttons that open the sign-up
 * or login screens, and a button that starts a Facebook login. The Facebook path opens a read
 * session that asks for email, and the login result comes back through onActivityResult. That
 * method fetches the profile, builds a FACEBOOK_LOGIN request with the token and expiry, and runs
 * a SendToServer task that reports back to this screen as its UiListener. onPostExecute merges the
 * server's user into the stored user, wiping local data first when the account differs, then saves
 * Facebook friends and opens the home or currency screen. The token fields and the running task
 * survive configuration changes through the instance bundle and the retained non-configuration
 * object.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.FacebookFriendsUtil;
import com.talnoria.android.util.FragmentAdapter;
import com.talnoria.android.util.UiListener;
import com.crittercism.app.Crittercism;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UiListener so that a SendToServer task can report its pre-execute, progress, cancel
 * and post-execute events here, but only to the instance currently attached to it.
 */
public class NewUserScreen extends BaseActivity implements UiListener{

	private ViewPager mViewPager;
	private PageIndicator mIndicator;
	private FragmentAdapter mAdapter;
	private Button signupButton;
	private Button loginButton;
	private Button fbLoginButton;
	/**
	 * Replaced by the active session after each activity result, and later passed to the friends
	 * request.
	 */
	private Session mCurrentSession;
	/**
	 * Made anew on each Facebook button press. Its status callback does nothing, so it is used
	 * only to get and reset the session.
	 */
	private SessionTracker mSessionTracker;
	private Context mContext;
	/**
	 * Holds the one server task in flight, so that onRetainCustomNonConfigurationInstance can hand
	 * it to a recreated screen.
	 */
	private SendToServer signInTask;
	/**
	 * Set from the opened session when the profile arrives, saved in the instance bundle, and
	 * written to the stored user after a successful login.
	 */
	private String fbToken;
	private String fbTokenExpiry;
	private FacebookFriendsUtil fbFriendUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_and_login);
		getSupportActionBar().hide();
		mAdapter = new FragmentAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		// Used for the session tracker and the friends helper.
		mContext = getBaseContext();

		// A SendToServer task retained across a configuration change is handed back here.
		// Re-attaching the listener lets its result reach this new instance, with the Facebook
		// token, expiry and session the sign-in rests on.
		signInTask = (SendToServer) getLastCustomNonConfigurationInstance();
		if(signInTask != null ){
			signInTask.setUiListener(this);
			// The bundle is read only when a task was retained, so the restored token and expiry
			// pair with the task whose result is still pending.
			fbToken = savedInstanceState.getString("fbToken");
			fbTokenExpiry = savedInstanceState.getString("fbTokenExpiry");
			mCurrentSession = Session.getActiveSession();
		}
		signupButton = (Button) findViewById(R.id.signup_button);
		loginButton = (Button) findViewById(R.id.login_button);
		fbLoginButton = (Button) findViewById(R.id.fb_login);

		signupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signUp(v);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login(v);
			}
		});

		fbLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mSessionTracker = new SessionTracker(mContext, new Session.StatusCallback() {
					
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						//Do nothing
					}
				});

				// The Facebook application id is read from the manifest metadata and given to any
				// new session built below.
				String applicationId = Utility.getMetadataApplicationId(getBaseContext());
				mCurrentSession = mSessionTracker.getSession();
				// An open session is closed and its token cleared, so each press starts a new
				// login instead of reusing an earlier account.
				if (mCurrentSession != null) {
					if (mCurrentSession.isOpened()) {
						mCurrentSession.closeAndClearTokenInformation();
					}
				}
				// A missing or closed session is replaced by a new one made active, since
				// onActivityResult finds the session through Session.getActiveSession().
				if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
					mSessionTracker.setSession(null);
					Session session = new Session
							.Builder(getBaseContext())
							.setApplicationId(applicationId)
							.build();
					Session.setActiveSession(session);
					mCurrentSession = session;
				}

				// openForRead starts the login UI with the email permission, using single sign-on
				// with a dialog fallback. Its outcome arrives later in onActivityResult.
				if (!mCurrentSession.isOpened()) {
					Session.OpenRequest openRequest = new Session.OpenRequest(NewUserScreen.this);
					if (openRequest != null) {
						openRequest.setPermissions(Arrays.asList("email"));
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						mCurrentSession.openForRead(openRequest);
					}
				} else {
					Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// Nothing to do here
						}
					});
				}
			}
		});
		
		JSONObject properties = new JSONObject();
		
		try {
			properties.put("Intro View", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the listener so the task holds no reference to this instance once it is gone.
		// The new instance attaches itself again in onCreate.
		if(signInTask != null){
			signInTask.removeUiListener();
		}
		return signInTask;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fbToken", fbToken);
		outState.putString("fbTokenExpiry", fbTokenExpiry);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result must go to the active session first. Its state only moves to opened after
		// this call, and the check below depends on that. It is the session this screen opened,
		// also for an instance made anew while the login was in front.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			mCurrentSession = Session.getActiveSession();

			if (mCurrentSession != null)
				if (mCurrentSession.isOpened()) {
					// This shows DIALOG_PROG before the async profile request. It is dismissed in
					// onPostExecute.
					onPreExecute();
					Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A failed profile request gives no user: the dialog closes and nothing
							// is sent.
							if (user == null) {
								dismissDialog(DIALOG_PROG);
								return;
							}
							// If the profile JSON has no "email", the JSONException is caught and
							// the empty string is sent as both the username and the email.
							String email = "";
							try {
								email = new JSONObject(user.getInnerJSONObject().toString()).getString("email");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							fbToken = Session.getActiveSession().getAccessToken();
							// The expiry text uses the inherited TIMESTAMP_FORMAT, and the same
							// string goes into the request and later into the stored user.
							fbTokenExpiry = TIMESTAMP_FORMAT.format(Session.getActiveSession().getExpirationDate());
							Log.d("fbTokenExpiry", fbTokenExpiry);
							DataObject dataObject = new DataObject();
							JSONObject jObj = dataObject.getJsonObject();
							try {
								// The nested authToken carries the token, the expiry text, the
								// type "facebook", a permissions array ["email"] and the Facebook
								// user id. It sits under "authToken" beside the name and email
								// fields.
								JSONObject authToken = new JSONObject();
								JSONArray jArray = new JSONArray();
								jArray.put("email");
								authToken.put("token", fbToken);
								authToken.put("expires", fbTokenExpiry);
								authToken.put("type", "facebook");
								authToken.put("permissions", jArray);
								authToken.put("userId", user.getId());
								jObj.put(User.USERNAME, email);
								jObj.put(User.FIRST_NAME, user.getFirstName());
								jObj.put(User.LAST_NAME, user.getLastName());
								jObj.put(User.EMAIL, email);
								jObj.put("authToken", authToken);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.FACEBOOK_LOGIN, 'P');
							commObject.setDataObject(dataObject);
							// Kept in signInTask, so a rotation while the request runs hands this
							// task to the new instance.
							signInTask = new SendToServer(getApplicationContext());
							signInTask.setUiListener(NewUserScreen.this);
							signInTask.execute(commObject);
						}
					});
				}
		}
	}

	public void signUp(View v){
		Intent signUpIntent = new Intent().setClass(getApplicationContext(), SignUpScreen.class);
		startActivity(signUpIntent);
	}

	public void login(View v){
		Intent loginIntent = new Intent().setClass(getApplicationContext(), LoginScreen.class);
		startActivity(loginIntent);
	}

	@Override
	public void onBackPressed() {
		// moveTaskToBack sends the whole task to the background instead of finishing this screen.
		moveTaskToBack(true);
	}

	@Override
	public void onCancelled(DataObject result) {

	}

	@Override
	public void onPostExecute(String result) {
		// Runs first, before the checks below read the inherited postExecuteError,
		// dataObjectResult and mUser.
		super.onPostExecute(result);
		if(result != null){
			if(!postExecuteError){
				// Both emails stay empty when the stored user has no "email". Then the first
				// clause below is false and a wipe happens only without a successful login. For
				// example, stored "a@x" and server "b@x" gives a wipe, while stored "a@x" and
				// server "A@X" matches and wipes only if the earlier login was not successful.
				String currentUserEmail = "";
				String loggedInUserEmail = "";
				try {
					//Show which user client is logged in with and which one server has
					if(mUser.getJsonObject().has("email")){
						currentUserEmail = mUser.getJsonObject().getString("email");
						loggedInUserEmail = dataObjectResult.getJsonObject().getString("email");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				//If current installation has a different email, or the same email without a successful login

				if((!currentUserEmail.equalsIgnoreCase(loggedInUserEmail) && !currentUserEmail.equalsIgnoreCase("")) || (currentUserEmail.equalsIgnoreCase(loggedInUserEmail) && !mUser.getSuccessLogin())){
					//preserve the server of the user
					int serverCode = mUser.getServer();
					//preserve SessionCookie
					SessionCookie sessionCookie  = SessionCookie.getSessionCookie();
					// The server code and the serialized cookie are read before the database is
					// deleted. Afterwards they are written into the new current user and cookie,
					// so they are the only values kept across the reset.
					DataObject cookieObject = null;
					try {
						String cookieString = sessionCookie.getSerializedData();
						cookieObject = new DataObject(cookieString);
					} catch (IllegalDataObjectStateException e) {
						e.printStackTrace();
					}
					
					// The database file is deleted before the data source is cleared and
					// initialised again.
					deleteDatabase("talnoria.db");
					TalnoRiaDataSource.clear();
					TalnoRiaDataSource.initInstance(getApplicationContext());
					//send the empty user object once
					((TalnoRiaApp) getApplication()).flushUserObject();
					//keep the server
					((TalnoRiaApp) getApplication()).getCurrentUser().setServer(serverCode);
					// The cookie is fetched again after the reset, and the preserved data is
					// copied into it and saved.
					sessionCookie  = SessionCookie.getSessionCookie();
					try {
						sessionCookie.copyDataObject(cookieObject);
						sessionCookie.saveSessionCookie();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					// Each missing sum gets its default. The check reads the stored user, but the
					// default is written into the server result before the copy.
					if(!mUser.getJsonObject().has("sumIOwe"))
						dataObjectResult.getJsonObject().put(User.SUM_I_OWE, 0.0d);
					if(!mUser.getJsonObject().has("sumFriendsOwe"))
						dataObjectResult.getJsonObject().put(User.SUM_FRIENDS_OWE, 0.0d);

					// The server result, now holding any default sums, is copied into the stored
					// user.
					mUser.copyDataObject(dataObjectResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The token and expiry are set after the merge, so the saved user carries the
				// values from this login.
				mUser.setFacebookToken(fbToken);
				mUser.setFacebookTokenExpiry(fbTokenExpiry);
				mUser.saveUser();

				//Save fbFriends
				fbFriendUtil = new FacebookFriendsUtil(mContext);
				// The friends request uses the session opened by this login. The move to the next
				// screen waits for its callback, so the progress dialog stays up until the friends
				// are saved.
				Request friendRequest = fbFriendUtil.getRequestMyAppFacebookFriends(mCurrentSession);
				friendRequest.setCallback(new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						fbFriendUtil.saveFetchedFriends(response);
						// Channel subscriptions are dropped before the current user's channel is
						// subscribed.
						mUser.unsubscribeChannels(getApplicationContext());
						mUser.subscribeChannel(getApplicationContext());

						JSONObject metadata = new JSONObject();
						try {
							metadata.put("objectId", mUser.getObjectId());
							metadata.put("email", mUser.getEmail());
							metadata.put("app_version", Constants.APP_VERSION);
							metadata.put("server", Constants.SERVER);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						Crittercism.setMetadata(metadata);

						Intent intent;
						try {
							// A missing "preferences" or "currency" key makes get throw. The catch
							// then sends the user to the currency screen, as a null currency
							// would.
							JSONObject preferences = new JSONObject(mUser.getJsonObject().get("preferences").toString());
							if(preferences.get("currency") != null){
								intent = new Intent().setClass(getApplicationContext(), HomeScreen.class);
							}else{
								intent = new Intent().setClass(getApplicationContext(), SetDefaultCurrencyScreen.class);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							intent = new Intent().setClass(getApplicationContext(), SetDefaultCurrencyScreen.class);
						}
						try {
							intent.putExtra("user", mUser.getSerializedData());
							intent.putExtra("login", true);
						} catch (IllegalDataObjectStateException e) {
							e.printStackTrace();
						}
						// The next screen is started before the dialog is dismissed and this
						// activity finishes.
						startActivity(intent);
						dismissDialog(DIALOG_PROG);
						finish();
					}
				});
				friendRequest.executeAsync();
			}else{
				// On a server error the token fields are cleared only on the in-memory user, with
				// no save here, and the screen stays open for another try.
				mUser.setFacebookToken(null);
				mUser.setFacebookTokenExpiry(null);
				dismissDialog(DIALOG_PROG);
			}
		}
	}

	@Override
	public void onPreExecute() {
		// The bundle supplies the message and title for DIALOG_PROG. The profile callback or
		// onPostExecute dismisses the same dialog id.
		Bundle b = new Bundle();
		b.putString("message", getString(R.string.logging_in));
		b.putString("title", getString(R.string.app_name));
		showDialog(DIALOG_PROG, b);
	}

	@Override
	public void onProgressUpdate(Integer... values) {

	}
}
