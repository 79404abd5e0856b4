/*
 * Lets the user choose who paid a bill and returns the choice to the calling activity. The field
 * starts with the selected_payer extra and is filled by typing, by picking a contact suggestion of
 * the form "Name<value>", or through a dialog for a typed email. Picks are parsed into a plain
 * email or a Facebook friend, tracked by selectedFBUID and selectedFBFriend. The next button
 * checks the field with validateEmail, then puts payer, plus payerFBUID for a friend pick, on the
 * launching intent as an OK result. The avatar follows each change of payer.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.EditText;
import com.WazaBe.HoloEverywhere.widget.LinearLayout;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.Friend;
import com.talnoria.android.util.ContactsAutoComplete;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.UiListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

public class ChangePayerScreen extends BaseActivity implements UiListener {
	
	private Button backButton;
	private Button nextButton;
	private TextView actionLabel;
	private ContactsAutoComplete payer;	
	private String selectedFBUID;
	private String selectedFBFriend;
	private ImageView avpic;
	private LinearLayout focusSnatch;
	private EditText inputEmail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_payer);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_submit);
		
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		nextButton = (Button) findViewById(R.id.submit_btn);
		nextButton.setBackgroundResource(R.drawable.custom_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if ( validateEmail() ) {			
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        mgr.hideSoftInputFromWindow(payer.getWindowToken(), 0);
			        // A Facebook pick leaves the friend's name as the text and sends the uid
			        // alongside while the text is still that name. Otherwise the text is an email and is lowercased.
			        if( isFacebookFriendPicked()) {
			        	getIntent().putExtra("payer", payer.getText().toString());
				        getIntent().putExtra("payerFBUID", selectedFBUID);
				    } else {
				    	getIntent().putExtra("payer", payer.getText().toString().toLowerCase());			 
				    }
				    
				    setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});
		
		actionLabel = (TextView) findViewById(R.id.action_label);
		actionLabel.setText("Select Payer");
			
		// Empty strings mean no Facebook friend is picked; isFacebookFriendPicked and the
		// item-click handler rely on them never being null.
		selectedFBUID = "";
		selectedFBFriend = "";
		avpic = (ImageView) findViewById(R.id.payer_avpic);
		focusSnatch = (LinearLayout) findViewById(R.id.focus_snatcher);
		
		payer = (ContactsAutoComplete) findViewById(R.id.pin_name_or_email); // Get Contacts
		payer.setText(getIntent().getStringExtra("selected_payer"));
		payer.dismissDropDown();
		payer.setSelection(payer.getText().length());
		// Tapping clears the field and resets the avatar to the default picture; gaining focus,
		// handled next, also clears the text and keeps the keyboard shown.
		payer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payer.setText("");
				avpic.setImageDrawable(getResources().getDrawable(R.drawable.default_avpic));
			}
		});
		payer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	payer.setText("");
		            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        } 
		    }
		});
		
		// The selected_payer extra is expected from the caller; when it matches the user's own
		// email, ignoring case, the user's profile picture is loaded only if their account is
		// connected, otherwise the layout's default stays.
		if( getIntent().getStringExtra("selected_payer").equalsIgnoreCase(mUser.getEmail()) ) { // If it's yourself, load your own Facebook picture when connected
			if( mUser.isFacebookConnected() ) {
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + mUser.getFacebookId() + "/picture/", avpic);	
			}
		} else {
			// Any other starting payer gets its avatar from ImageUtil, keyed by the payer string.
			ImageUtil.replaceFriendImage(avpic, getIntent().getStringExtra("selected_payer"));
		}
		
		payer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					
					String selectedEmail = payer.getText().toString();
					// Picking the entry containing "Can't find friend?" clears the field and opens
					// a dialog where an email can be typed.
					if (selectedEmail.contains("Can't find friend?")) {
						
						payer.setText("");
						
						AlertDialog.Builder addEmail = new AlertDialog.Builder(ChangePayerScreen.this);
						addEmail.setTitle("Enter friend's email");				
						View view = LayoutInflater.from(ChangePayerScreen.this).inflate(R.layout.add_email);
						addEmail.setView(view);
						
						inputEmail = (EditText) view.findViewById(R.id.add_email);
						
						addEmail.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {	
								if( inputEmail != null ) {
									// The typed email is not checked here; validateEmail checks it
									// when next is pressed, and because its text differs from any
									// earlier friend name it counts as an email.
									payer.setText(inputEmail.getText().toString());
									focusSnatch.requestFocus(); //need to dismiss current payer from focus
								}
							}
						});

						addEmail.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								payer.setText("");
							}
						});
						
						AlertDialog alertDialog = addEmail.create();		
						alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						alertDialog.show();	
					} else {
						String email = selectedEmail.substring(selectedEmail.indexOf("<")+1, selectedEmail.indexOf(">"));
						
						if( !Patterns.EMAIL_ADDRESS.matcher(email).matches()) { // Its a FB Friend without email
							payer.setText(selectedEmail.substring(0, selectedEmail.indexOf("<")));
							selectedFBUID = email;
							selectedFBFriend = selectedEmail.substring(0, selectedEmail.indexOf("<"));
						} else if( email.contains("@facebook.com")) { // Its a FB Friend WITH email
							// An address containing "@facebook.com" is looked up among stored
							// friends; only a stored friend with a uid becomes a friend pick,
							// otherwise the address stays a plain email and the earlier pick is
							// cleared.
							Friend friend = TalnoRiaDataSource.getInstance().getFriendWithEmail(email);
							if( friend != null && friend.getFbuid() != null) {
								payer.setText(friend.getName());
								selectedFBUID = friend.getFbuid();
								selectedFBFriend = friend.getName();
							} else {
								payer.setText(email);
								selectedFBUID = "";
								selectedFBFriend = "";
							}
						} else {
							payer.setText(email);
							selectedFBUID = "";
							selectedFBFriend = "";
						}
					}
					
					// The avatar is reset first, then ImageUtil replaces it using the field's
					// final text, which is a name for a friend pick and an email otherwise.
					avpic.setImageDrawable(getResources().getDrawable(R.drawable.default_avpic));
					ImageUtil.replaceFriendImage(avpic, payer.getText().toString());
			}
		});
		
		// Default locale and resource configuration are set from the en_US string on each create.
		String languageToLoad = "en_US";
	    Locale locale = new Locale(languageToLoad);
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, null);
	}
	
	/** Whether the field still shows exactly the Facebook friend picked, who then goes by uid. */
	private boolean isFacebookFriendPicked() {
		// With selectedFBUID "12345" and selectedFBFriend "Ann", a field reading "Ann" is a friend
		// pick; once it is edited to anything else it is treated as an email.
		return selectedFBUID.length() > 0 && selectedFBFriend.equals(payer.getText().toString());
	}

	/**
	 * Returns true without checks for a friend pick; otherwise it strips spaces and, for an empty
	 * or malformed address, shows the matching error dialog and returns false, so the next button
	 * leaves the screen open.
	 */
	public boolean validateEmail() {
		removeDialog(DIALOG_ERROR);
		
		if ( !isFacebookFriendPicked()) {
			String recipientEmail = payer.getText().toString().replaceAll(" ", "");
			if (recipientEmail.length() <= 0) {
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_EMAIL));
				return false;
			} else if (!Patterns.EMAIL_ADDRESS.matcher(recipientEmail).matches()) {
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT_1));
				return false;
			}
		}
		
		return true;
	}
	
	public void onPreExecute() {	
	}

	@Override
	public void onCancelled(DataObject result) {}

	@Override
	public void onProgressUpdate(Integer... values) {}
}
