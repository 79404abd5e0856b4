/*
 * Lets the user build a list of friends to share with by picking entries from a contact
 * autocomplete field, then returns that list to the screen that started it. Two parallel lists
 * hold each friend's display value and a matching id, with "0" meaning no id. Picking a normal
 * suggestion parses its "Name <address>" text into the lists. Picking the "Can't find friend?"
 * entry instead opens a dialog for typing an address by hand. Each change to the lists builds a
 * fresh adapter over them, and the Next button places both lists on the starting intent as the
 * result.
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

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.EditText;
import com.WazaBe.HoloEverywhere.widget.ListView;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.talnoria.android.R;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.Friend;
import com.talnoria.android.util.AddMoreFriendsArrayAdapter;
import com.talnoria.android.util.ContactsAutoComplete;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;

import java.util.ArrayList;
import java.util.Locale;

public class AddMoreFriendsScreen extends BaseActivity implements UiListener {
	private ContactsAutoComplete moreFriends;
	
	/**
	 * Kept index-aligned with addedFBUID: every add and every removal touches both lists at the
	 * same position, so the adapter can pair entry i of one with entry i of the other.
	 */
	private ArrayList<String> addedFriends;
	private ArrayList<String> addedFBUID;
	
	private ListView addMoreFriendsListView;
	private AddMoreFriendsArrayAdapter adapter;
	
	private Button backButton;
	private Button nextButton;
	
	private TextView actionLabel;
	
	private EditText inputEmail;
	
	/**
	 * Holds the typed text that came before the "Can't find friend?" marker, plus a space, so the
	 * field keeps what the user had typed while the dialog is open.
	 */
	private String multipleEmails;

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_more);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_submit);
		
		backButton = (Button) this.findViewById(R.id.back_btn);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		nextButton = (Button) this.findViewById(R.id.submit_btn);
		nextButton.setBackgroundResource(R.drawable.custom_next_button);
		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard opened for the autocomplete field before the screen closes.
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    mgr.hideSoftInputFromWindow(moreFriends.getWindowToken(), 0);

				// Both lists go back on the intent that started this screen.
				getIntent().putStringArrayListExtra("more_friends", addedFriends);
				getIntent().putStringArrayListExtra("more_friends_fbuid", addedFBUID);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		
		actionLabel = (TextView) this.findViewById(R.id.action_label);
		actionLabel.setText("Shared amongst");
		
		addedFriends = new ArrayList<String>();
		addedFBUID = new ArrayList<String>();
		
		addMoreFriendsListView = (ListView) this.findViewById(R.id.added_more_list);
		adapter = new AddMoreFriendsArrayAdapter(this, R.layout.add_friend_list, addedFriends, addedFBUID);	
						
		moreFriends = (ContactsAutoComplete) this.findViewById(R.id.pin_name_or_email);
        moreFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		final String selectedEmail = moreFriends.getText().toString();
        		final String email;
        		final String name;
        		
        		// The special suggestion carries the marker in its text. Only the part before it
        		// is kept, so "Ann <Can't find friend?" becomes "Ann ".
        		if(selectedEmail.contains("Can't find friend?")) { 
        			multipleEmails = selectedEmail.substring(0, selectedEmail.indexOf("<Can't find friend?")) + " ";
        			moreFriends.setText(multipleEmails);
        			moreFriends.setSelection(moreFriends.getText().length());
        			
					AlertDialog.Builder addEmail = new AlertDialog.Builder(AddMoreFriendsScreen.this);
					addEmail.setTitle("Enter friend's email");
					LayoutInflater inflater = LayoutInflater.from(AddMoreFriendsScreen.this);
					View emailView = inflater.inflate(R.layout.add_email);
					
					addEmail.setView(emailView);
					
					// Kept in a field so the OK handler below can read what was typed after the
					// dialog closes.
					inputEmail = (EditText)emailView.findViewById(R.id.add_email);
					
					addEmail.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
        						// An empty entry and an address that fails the pattern both clear
        						// the field. Only a valid address is added, with id "0" because no
        						// stored friend is looked up for it.
        						if(inputEmail != null) {
        							if(inputEmail.length() > 0) {
        								if (Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString()).matches()) {
	        								addedFriends.add(inputEmail.getText().toString());
											addedFBUID.add("0");
											adapter = new AddMoreFriendsArrayAdapter(AddMoreFriendsScreen.this, R.layout.add_friend_list, addedFriends, addedFBUID);
					    					addMoreFriendsListView.setAdapter(adapter);
					    					moreFriends.setText("");        								
        								} else {
        			            			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
        			            			moreFriends.setText("");
        			            		}
        							} else {
        								moreFriends.setText("");
        							}

        							moreFriends.dismissDropDown();
        						}
							}
        					});
        					
        					addEmail.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int whichButton) {
        							moreFriends.setText("");
        						}
        					});
        					
        					AlertDialog alertDialog = addEmail.create();
        					// Opens the keyboard together with the dialog so the user can type an
        					// address at once.
        					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        					alertDialog.show();
        		
        		} else { 
        			email = selectedEmail.substring(selectedEmail.indexOf("<") + 1, selectedEmail.indexOf(">"));
        			name = selectedEmail.substring(0, selectedEmail.indexOf("<"));
  
	        		if(Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
	        			// For facebook.com addresses the stored friend supplies both the name and
	        			// the id when it has one. In every other valid case the address itself is
	        			// shown, with id "0".
	        			if(email.contains("@facebook.com")) {
	        				Friend friend = TalnoRiaDataSource.getInstance().getFriendWithEmail(email);
	        				if(friend != null) {
	        					if(friend.getFbuid() != null) {
	        						addedFriends.add(friend.getName());
	        						addedFBUID.add(friend.getFbuid());
	        					} else {
	        						addedFriends.add(email);
	        						addedFBUID.add("0");
	        					}
	        				} else {
	        					addedFriends.add(email);
	        					addedFBUID.add("0");
	        				}
	        			} else {
	        				addedFriends.add(email);
							addedFBUID.add("0");
	        			}
	
	        		} else {
	        			// When the bracketed text is not an address, the name is shown and the
	        			// bracketed text is stored as the id exactly as it appears.
	        			addedFriends.add(name);
	        			addedFBUID.add(email);
	        		}
	        			
	        		moreFriends.setText("");
					moreFriends.dismissDropDown();
				
	        		// A new adapter is built over the same lists after each change and set on the
	        		// list view so the list shows the current entries.
	        		adapter = new AddMoreFriendsArrayAdapter(AddMoreFriendsScreen.this, R.layout.add_friend_list, addedFriends, addedFBUID);
	        			
					addMoreFriendsListView.setAdapter(adapter);
				}	
        	}
        });
        
        // Force the activity locale to en_US.
		String languageToLoad = "en_US";
	    
	    Locale locale = new Locale(languageToLoad);
	    
	    Locale.setDefault(locale);
	    
	    Configuration config = new Configuration();
	    
	    config.locale = locale;
	    // Applies the forced locale to this context's resources, so later resource lookups use it.
	    getBaseContext().getResources().updateConfiguration(config, null);
	    
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Removes the same position from both lists so they stay aligned. An index out of range throws
	 * from ArrayList.remove.
	 */
	public void removeFromList(int position) {
		addedFriends.remove(position);
		addedFBUID.remove(position);
		
		adapter = new AddMoreFriendsArrayAdapter(AddMoreFriendsScreen.this, R.layout.add_friend_list, addedFriends, addedFBUID);
		addMoreFriendsListView.setAdapter(adapter);
	}

	@SuppressWarnings("deprecation")
	public boolean validateEmail() {
		// Removing the error dialog first makes the next showDialog build it again from the new
		// bundle.
		removeDialog(DIALOG_ERROR);
		
		boolean isValid = true;
		
		String input = moreFriends.getText().toString().replaceAll(" ", "");

		if(input.length() > 0) {
			String[] emails = input.split(",");
			
			for(int x=0; x < emails.length; x++) {
				if(!Patterns.EMAIL_ADDRESS.matcher(emails[x].replaceAll(" ", "")).matches()) {
					showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
					isValid = false;
					
					break;
				}
			}
			
			return isValid;
		} else {
			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_EMAIL));
			isValid = false;
			
			return isValid;
		}
	}

	/**
	 * These listener callbacks do nothing on this screen.
	 */
	@Override
	public void onPreExecute() {
	}

	@Override
	public void onCancelled(DataObject result) {
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	}

}
