/*
 * Asks for an email address and has the server send password-reset details to it. resetPassword
 * validates the field, wraps the lowercased email in a RESET_PASSWORD request and runs it on a
 * SendToServer task with this activity as listener; onPreExecute opens a progress dialog, and
 * onPostExecute closes it and shows a toast on success. The running task is handed across
 * configuration changes: its listener is removed when the old instance retains it and set again in
 * the next onCreate.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordScreen extends BaseActivity implements UiListener { 
	
	private Button backButton;
	private Button resetButton;
	private TextView actionLabel;
	private EditText email;
	
	private SendToServer resetPasswordTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.change_password);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_sub);
		
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		actionLabel = (TextView) findViewById(R.id.action_label);
		actionLabel.setText("Reset Password");
		
		// Default locale and resource configuration are forced to US English each time the screen
		// is created.
		String languageToLoad = "en_US";
	    Locale locale = Locale.forLanguageTag(languageToLoad.replace('_', '-'));
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, null);
	    
	    email = (EditText) findViewById(R.id.EditTextEmail);
	    // The field starts with the signed-in user's email, with the cursor at its end.
	    email.setText(mUser.getEmail());
	    email.setSelection(email.getText().length());
		
        // Holds the task retained from a previous instance, or null on a fresh start, so a reset
        // already under way keeps reporting to this screen.
        resetPasswordTask = (SendToServer) getLastCustomNonConfigurationInstance();
        
        if (resetPasswordTask != null) {
            resetPasswordTask.setUiListener(this);
        }
        
        resetButton = (Button) findViewById(R.id.ButtonResetPassword);
	    
		final Typeface gothamBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.ttf");
		resetButton.setTypeface(gothamBlack);
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	@Deprecated
	public Object onRetainCustomNonConfigurationInstance() {
		// Detached so the task calls no listener until the new instance attaches itself in
		// onCreate.
		if (resetPasswordTask != null) {
			resetPasswordTask.removeUiListener();
		}
		return resetPasswordTask;
	}
	
	public void resetPassword(View v) {
		
		removeDialog(DIALOG_ERROR);
		
		EditText email = (EditText) findViewById(R.id.EditTextEmail);
		
		String emailString = email.getText().toString().replaceAll(" ", "");
		// Check if no email has been entered
		if (emailString.length() < 1) {
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_EMAIL));
		} else if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT_1));
		} else {
			DataObject dataObject = new DataObject();
			JSONObject jObj = dataObject.getJsonObject();
	
			try {
				jObj.put(User.EMAIL, emailString.toLowerCase());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.RESET_PASSWORD, 'P');
			commObject.setDataObject(dataObject);
	
			// Each valid tap starts a new task and replaces the reference that
			// onRetainCustomNonConfigurationInstance hands on.
			resetPasswordTask = new SendToServer(getApplicationContext());
			resetPasswordTask.setUiListener(this);
			resetPasswordTask.execute(commObject);
		}
	}

	@Override
	public void onPreExecute() {
		Bundle b = new Bundle();

		b.putString("message", getString(R.string.resetting_password));
		b.putString("title", getString(R.string.app_name));

		showDialog(DIALOG_PROG, b);
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		
		dismissDialog(DIALOG_PROG);
		
		// Success means a non-null result with postExecuteError unset; in any other case only the
		// progress dialog is closed.
		if ( !(result == null || postExecuteError) ) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    		Toast toast = Toast.makeText(this, "Done! Check your inbox for details!", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
	    }
	}
	
	/**
	 * The listener's cancel and progress callbacks need no action on this screen.
	 */
	@Override
	public void onCancelled(DataObject result) {}

	@Override
	public void onProgressUpdate(Integer... values) {}
}
