/*
 * Lets the user ask for a password-reset message by email. onCreate fills the email field with the
 * first device account name that looks like an email address and keeps the keyboard visible.
 * resetPassword checks the input and posts a RESET_PASSWORD request with the lowercased address
 * through a SendToServer task. The task's callbacks show progress and, on success, a confirmation;
 * the screen stays open afterwards. As in the other screens, a running task is handed to the next
 * instance across a configuration change.
 */
package com.talnoria.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordScreen extends BaseActivity implements UiListener {
	
	private Button resetButton;
	private EditText email;
	
	private SendToServer resetPasswordTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forgot_password);
		
		this.getSupportActionBar().hide();
		
		// Null on a first start; otherwise it is the task the previous instance returned, and it
		// gets this instance as listener again.
		resetPasswordTask =	(SendToServer) getLastCustomNonConfigurationInstance();
		
		if(resetPasswordTask != null)
			resetPasswordTask.setUiListener(this);
		
		resetButton = (Button) findViewById(R.id.ButtonResetPassword);
		email = (EditText) findViewById(R.id.EditTextEmail);
		
		Typeface gothamBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.ttf");
		resetButton.setTypeface(gothamBlack);
		
		// Keeps the soft keyboard shown whenever the window takes focus, since the only input is
		// the email field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		String userEmail = getEmailFromAccounts();
		if(userEmail != null)
			email.setText(userEmail);
	}
	
	@Override
	@Deprecated
	public Object onRetainCustomNonConfigurationInstance() {
		if(resetPasswordTask != null)
			resetPasswordTask.removeUiListener();
		// Returns null when no reset has been started, and the listener is removed before the task
		// is passed on.
		return resetPasswordTask;
	}
	
	/**
	 * Accounts are checked in the order AccountManager returns them, and the first name matching
	 * the email pattern wins. If none match, null is returned and the field keeps its layout text.
	 */
	private String getEmailFromAccounts() {
		
		Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		for(Account account : accounts){
			if(EMAIL_ADDRESS_PATTERN.matcher(account.name).matches()){
				return account.name;
			}
		}
		return null;
	}
	
	public void resetPassword(View v) {
		removeDialog(DIALOG_ERROR);
		String emailString = email.getText().toString().replaceAll(" ", "");
		
		// The empty check comes first, so blank input shows the missing-email message rather than
		// the format error.
		if(emailString.length() < 1)
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_EMAIL));
		else if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches())
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
		else {
			DataObject dataObject = new DataObject();	
			JSONObject jObj = dataObject.getJsonObject();
			try {
				jObj.put(User.EMAIL, emailString.toLowerCase());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The request carries only the lowercased email, with no user id path, since the user
			// is not signed in on this screen.
			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.RESET_PASSWORD, 'P');
			commObject.setDataObject(dataObject);
			resetPasswordTask = new SendToServer(getApplicationContext());
			resetPasswordTask.setUiListener(this);
			resetPasswordTask.execute(new CommunicationObject[]{commObject});	
		}
	}

	@Override
	public void onCancelled(DataObject result) {
		
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		this.dismissDialog(DIALOG_PROG);
		if(result != null && !postExecuteError) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flips the keyboard's current state, which hides the keyboard when it is showing, so
			// the toast is not covered.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			Toast toast = Toast.makeText(this, "Done! Check your inbox for details!", Toast.LENGTH_LONG);
			// The toast is centered and the screen is not finished, so the user can send the
			// request again.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	@Override
	public void onPreExecute() {
		Bundle args = new Bundle();
		args.putString("message", getString(R.string.resetting_password));
		args.putString("title", getString(R.string.app_name));
		this.showDialog(DIALOG_PROG, args);
	}
	
	@Override
	public void onProgressUpdate(Integer... values) {
		
	}
}
