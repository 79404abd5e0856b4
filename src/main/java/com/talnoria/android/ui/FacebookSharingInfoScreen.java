/*
 * Asks the user whether the app may share on Facebook. Skip stores POST_TO_FACEBOOK as false on
 * the server record and in mUser, then closes. OK opens a fresh Facebook session with the email
 * read permission, and onActivityResult passes each login or permission result back to that
 * session. Once the session is open, publish_actions is requested once. If it is granted, mUser is
 * marked as allowed and a notify request is posted for the transaction named by the "txnId" and
 * "multiparty" intent extras. If it is still missing after the prompt, the same false preference
 * as Skip is stored. Only the notify task is given this activity as listener, so the progress and
 * result callbacks come from it.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.UiListener;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSharingInfoScreen extends BaseActivity implements UiListener {
	
	private SessionTracker mSessionTracker;
	private Session mCurrentSession;
	private Context mContext;
	private Button okButton, skipButton;
	private SendToServer task = null;
	/**
	 * Set once publish permission has been requested by this instance. A new instance starts again
	 * at false.
	 */
	private boolean hasPrompted = false;
	
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		this.setContentView(R.layout.fb_sharing_info);
		this.getSupportActionBar().hide();
		mContext = this;
		
		task = (SendToServer) getLastCustomNonConfigurationInstance();
		
		if( task != null) {
			task.setUiListener(this);
		}
		
		skipButton = (Button) findViewById(R.id.skip_button);
		okButton = (Button) findViewById(R.id.ok_button);
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						// The payload holds only POST_TO_FACEBOOK, so the server update changes
						// just that field of the record named by objectId.
						DataObject dataObject = new DataObject();
						JSONObject jObj = dataObject.getJsonObject();
						String userObjectId = null;
						try {
							jObj.put(User.POST_TO_FACEBOOK, false);
							userObjectId = mUser.getJsonObject().getString("objectId");
						} catch (JSONException e) {
							e.printStackTrace();
						}	

						CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER, 'S');
						commObject.setExtraParam("/" + userObjectId);
						commObject.setDataObject(dataObject);
						
						// No UiListener is set on this task, and the screen finishes without
						// waiting for its result.
						task = new SendToServer(getApplicationContext());
						task.execute(new CommunicationObject[]{commObject});	
						
						try {
							// The local copy is changed and saved right away, whatever the server
							// later answers.
							mUser.copyDataObject(dataObject);
							mUser.saveUser();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						finish();
			}	
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			// The tracker's callback does nothing; the tracker is used here only to read and reset
			// the current session.
			mSessionTracker = new SessionTracker(mContext, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
					}
				});
				String applicationId = Utility.getMetadataApplicationId(getBaseContext());
				
				mCurrentSession = mSessionTracker.getSession();
				// An open session is closed and its token cleared, so the user goes through login
				// again on every tap of OK.
				if (mCurrentSession != null && mCurrentSession.isOpened()) {
					
					mCurrentSession.closeAndClearTokenInformation();
				}
		
				//If the current session has been closed, we need to get a new session
				if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
					mSessionTracker.setSession(null);
					Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
					Session.setActiveSession(session);
					mCurrentSession = session;
				}
				
				if (!mCurrentSession.isOpened()) {
					Session.OpenRequest openRequest = new Session.OpenRequest(FacebookSharingInfoScreen.this);
		
					if (openRequest != null) {
						// Login asks only for email read access and posts are visible only to the
						// user by default. Single sign-on is tried first, with a fallback login.
						openRequest.setDefaultAudience(SessionDefaultAudience.ONLY_ME);
						openRequest.setPermissions(Arrays.asList("email"));
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		
						mCurrentSession.openForRead(openRequest);
					}
				} else {
					Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session activeSession = Session.getActiveSession();
		if(activeSession != null) {
			// The active session has to receive the result to complete the login or permission
			// flow. It is the session this screen opened, also for an instance made anew while
			// the login was in front.
			activeSession.onActivityResult(this, requestCode, resultCode, data);
			mCurrentSession = activeSession;
			
			// This block runs on each return from the login and from the permission request, so
			// the same checks decide both steps.
			if (mCurrentSession != null && mCurrentSession.isOpened()) {
				//If we don't have publish permission, ask for it
			if (!hasPublishPermission()) {
				
					// On the first return without publish permission the request is made. Its
					// result comes back here with hasPrompted true, so a second return without the
					// permission means it was declined.
					if(!hasPrompted) {
						mCurrentSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, 
								Arrays.asList("publish_actions")));
						hasPrompted = true;
					}
					else {
						DataObject dataObject = new DataObject();
						JSONObject jObj = dataObject.getJsonObject();
						String userObjectId = null;

						try {
							jObj.put(User.POST_TO_FACEBOOK, false);
							userObjectId = mUser.getJsonObject().getString("objectId");
						} catch (JSONException e) {
							e.printStackTrace();
						}	
						
						CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER, 'S');
						commObject.setExtraParam("/" + userObjectId);
						commObject.setDataObject(dataObject);
						
						task = new SendToServer(getApplicationContext());
					
						task.execute(new CommunicationObject[]{commObject});	
						
						try {
							mUser.copyDataObject(dataObject);
							mUser.saveUser();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						finish();
					}
				} else {	
					mUser.setAllowedSharingPermission(true);
					// The intent's multiparty flag picks the path, so txnId "abc" gives
					// "/multiparty/abc/notify" or "/abc/notify". The payload is an empty
					// DataObject.
					String txnId = this.getIntent().getStringExtra("txnId");
					DataObject dataObject = new DataObject();
					CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.NOTIFY_TRANSACTION, 'P');
					if(getIntent().getBooleanExtra("multiparty", false))
						commObject.setExtraParam("/multiparty/" + txnId + "/notify");
					else
						commObject.setExtraParam("/" + txnId + "/notify");
					commObject.setDataObject(dataObject);
					task = new SendToServer(getApplicationContext());
					task.setUiListener(FacebookSharingInfoScreen.this);
					task.execute(new CommunicationObject[]{commObject});	
				}
			}
		}
	}

	@Deprecated public Object onRetainCustomNonConfigurationInstance() {
		if(task != null) {
			task.removeUiListener();
			return task;
		}
		else
			return null;
	}
	
	/**
	 * Reads the active session rather than mCurrentSession; after onActivityResult both refer to
	 * the same session.
	 */
	private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }
	
	@Override
	public void onCancelled(DataObject result) {
		
	}

	@Override
	public void onPreExecute() {
		Bundle args = new Bundle();
			args.putString("message", getString(R.string.loading));
			args.putString("title", getString(R.string.app_name));
			this.showDialog(DIALOG_PROG, args);
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		this.dismissDialog(DIALOG_PROG);
		// A null result leaves the screen open. Otherwise it closes either way: a reply with "id"
		// shows "Done", and a reply that cannot be parsed shows the error toast.
		if(result != null) {
			try {
				JSONObject reply = new JSONObject(result);
				if(reply.has("id")) {
					Toast.makeText(this, "Done", Toast.LENGTH_LONG).show();
				}
			}
			catch( Exception e) {
				Toast.makeText(this, "Error while sharing on Facebook", Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		
	}
}
