/*
 * Shows the signed-in user's name and email and lets the user change first name, last name and
 * email. Input is checked, and the change is then sent to the user's server record by a
 * SendToServer task that reports back to this activity as its UiListener. onPreExecute shows a
 * progress dialog and onPostExecute dismisses it. On success onPostExecute merges the reply and
 * the sent fields into mUser, saves it and closes the screen. A running task outlives a
 * configuration change: the old instance detaches and hands it over, and onCreate reattaches it.
 */
package com.talnoria.android.ui;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.EditText;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserScreen extends BaseActivity implements UiListener {
	
	private EditText editFirstName, editLastName, editEmail;
	private TextView actionLabel, name, email;
	private Button saveButton, backButton;
	/**
	 * Null until save starts a request or onCreate takes over one retained from the previous
	 * instance.
	 */
	private SendToServer updateTask = null;
	/**
	 * Holds the fields last sent, kept so onPostExecute can copy them into mUser after the server
	 * answers.
	 */
	private DataObject dataObject;
	private JSONObject jObj;
	private ImageView avpic;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_user);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		// show the custom view only
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_sub);
		
		backButton = (Button)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		
		actionLabel = (TextView)findViewById(R.id.action_label);
		actionLabel.setText("Edit");
		
		String languageToLoad  = "en_US"; // your language
		Locale locale = new Locale(languageToLoad); 
		// The default locale is replaced for the whole process, and the base context's resources
		// are updated to the new configuration.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		
		// Returns what the previous instance handed over in
		// onRetainCustomNonConfigurationInstance, so it is null on a first start or when no save
		// was running.
		updateTask = (SendToServer) getLastCustomNonConfigurationInstance();
		
		if( updateTask != null)
			updateTask.setUiListener(this);

		avpic = (ImageView) this.findViewById(R.id.setting_avpic);
		name = (TextView) this.findViewById(R.id.setting_name);
		email = (TextView) this.findViewById(R.id.setting_email);
		
		editFirstName = (EditText) findViewById(R.id.EditTextFirstName);
		editLastName = (EditText) findViewById(R.id.EditTextLastName);
		editEmail = (EditText) findViewById(R.id.EditTextEmail);
		saveButton = (Button) findViewById(R.id.ButtonSave);

		// The summary labels and the edit fields both start from the values currently stored in
		// mUser.
		name.setText(mUser.getName());
		email.setText(mUser.getEmail());
		editFirstName.setText(mUser.getFirstName());
		editLastName.setText(mUser.getLastName());
		editEmail.setText( mUser.getEmail());
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {save(v);}});
		
		// The profile picture is loaded only for connected users, keyed by their Facebook id;
		// otherwise the image view keeps its layout content.
		if(mUser.isFacebookConnected()){
			ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + mUser.getFacebookId() + "/picture/", avpic);
		}
		
		Typeface gothamBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.ttf");
		saveButton.setTypeface(gothamBlack);
	}
	
	@Deprecated 
	public Object onRetainCustomNonConfigurationInstance() {
		if(updateTask != null) {
			updateTask.removeUiListener();
			return updateTask;
		}
		else
			return null;
	}
	
	
	public void save(View v){
		// Dropping DIALOG_ERROR makes the next showDialog build it again with the new error
		// bundle instead of reusing the old one.
		removeDialog(DIALOG_ERROR);
		String inputEmail = editEmail.getText().toString().replaceAll(" ", "");
		// Checks run in order and only the first failure is shown: with all fields empty, only the
		// first-name error appears. Names are not trimmed, so a single space passes.
		if(editFirstName.getText().length()<1)
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMPTY_FIRSTNAME_FIELD));
		else if(editLastName.getText().length()<1)
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMPTY_LASTNAME_FIELD));
		else if(inputEmail.length() < 1)
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_EMAIL));
		else if(!Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches())
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
		else{
			String id = null;
			dataObject = new DataObject();
			try {
				jObj = dataObject.getJsonObject(); 
				// USERNAME gets the stripped, lowercased address. EMAIL below takes the stripped
				// address in the case typed.
				jObj.put(User.USERNAME, inputEmail.toLowerCase());
				jObj.put(User.LAST_NAME, editLastName.getText().toString());
				jObj.put(User.FIRST_NAME, editFirstName.getText().toString());
				jObj.put(User.EMAIL, inputEmail);
				// The display name joins both fields with one space, so "Ann" and "Lee" give "Ann
				// Lee".
				jObj.put(User.NAME, editFirstName.getText().toString() + " " + editLastName.getText().toString());
				id = mUser.getObjectId();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER, 'S');
			// The user's object id is appended as a path segment, so the update targets that
			// user's record.
			commObject.setExtraParam("/" + id);
			commObject.setDataObject(dataObject);
			
			// Each save makes a new task, replacing any earlier one. The listener is set before
			// execute so the progress callbacks reach this screen.
			updateTask = new SendToServer(getApplicationContext());
			updateTask.setUiListener(this);
			updateTask.execute(new CommunicationObject[]{commObject});
		}
	}


	@Override
	public void onCancelled(DataObject result) {
		
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// The progress dialog is dismissed before the result is checked, so it closes on failure
		// too.
		this.dismissDialog(DIALOG_PROG);
		// On a null result or an error the screen stays open with what the user typed.
		if(result != null && !postExecuteError) {
			
			try {
				mUser.copyDataObject(this.dataObjectResult);
				// The sent fields are copied after the server reply, so they are the later copy
				// applied to mUser.
				mUser.copyDataObject(this.dataObject);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// mUser is saved before the fields are refreshed from it, so what is shown matches
			// what was stored.
			mUser.saveUser();
			name.setText(mUser.getName());
			email.setText(mUser.getEmail());
			editFirstName.setText(mUser.getFirstName());
			editLastName.setText(mUser.getLastName());
			editEmail.setText( mUser.getEmail());
			
			Toast.makeText(this, "Edits Saved Successfully!", Toast.LENGTH_LONG).show();
			finish();
		}		
	}

	@Override
	public void onPreExecute() {
		Bundle args = new Bundle();
		args.putString("message", getString(R.string.saving));
		args.putString("title", getString(R.string.app_name));
		this.showDialog(DIALOG_PROG, args);		
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		
	}

}
