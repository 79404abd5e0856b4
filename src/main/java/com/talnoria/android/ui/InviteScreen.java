/*
 * Builds the screen where the user picks Facebook friends and phone email contacts to invite, then
 * sends the invitations. onCreate fills one list from the user's stored Facebook friends and the
 * device contacts, sorts it and binds it to the adapter. Three pieces of selection state must stay
 * in step: the isFriendSelected map (shared with the adapter), the ordered selectedFriends list,
 * and the comma-terminated selectedText shown as chips in the search field. Row taps, the email
 * dialog and the text watcher all update these together. inviteFriend sends email invites to the
 * server through SendToServer and Facebook ids through an apprequests web dialog, then leaves the
 * screen.
 */
package com.talnoria.android.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.ListView;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.Friend;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.FacebookFriendsUtil;
import com.talnoria.android.util.FriendComparator;
import com.talnoria.android.util.InvitationArrayAdapter;
import com.talnoria.android.util.UiListener;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteScreen extends BaseActivity implements UiListener  {

	/**
	 * Backing list of the adapter; it is changed in place, re-sorted and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<Friend> friendArray;
	private Button inviteButton, backButton;
	private TextView actionLabel;
	private ListView inviteList;
	/**
	 * Handed to the adapter through setStateMap; a friend with no key counts as unselected, since
	 * get then returns null, which is not Boolean.TRUE.
	 */
	private HashMap<Friend, Boolean> isFriendSelected;
	private EditText editText, inputEmail;
	private String selectedText;
	private TextWatcher filterTextWatcher;
	private FacebookFriendsUtil fbutil;
	private JSONArray fbFriendContacts;
	private InvitationArrayAdapter adapter;
	/**
	 * Order matters here: the text watcher removes the last element when a backspace reaches into
	 * the selection.
	 */
	private ArrayList<Friend> selectedFriends;
	private UiLifecycleHelper helper;
	/**
	 * Its "login" extra picks the skip or back button and decides whether onBackPressed opens
	 * HomeScreen; the same intent object is retargeted there.
	 */
	private Intent mIntent;
	private WebDialog dialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper's onResume, onPause and onDestroy are forwarded from the matching lifecycle
		// methods below.
		helper = new UiLifecycleHelper(this, null);
		helper.onCreate(savedInstanceState);
		selectedText = "";
		isFriendSelected = new HashMap<Friend, Boolean>();
		selectedFriends = new ArrayList<Friend>();
		mIntent = this.getIntent();
		
		setContentView(R.layout.invite_screen);
		friendArray = new ArrayList<Friend>();
		fbutil = new FacebookFriendsUtil(getApplicationContext());
		
		actionBar = super.getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		// show custom view only
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		
		editText = (EditText) findViewById(R.id.searchFriend);
		
		// In the login flow the user arrives as a string extra that is parsed into mUser; any
		// exception here is printed and setup continues.
		if(mIntent.getBooleanExtra("login", false)) {
			
			try {
				actionBar.setCustomView(R.layout.custom_action_bar_invite);
				inviteButton = (Button) actionBar.getCustomView().findViewById(R.id.submit_btn);
				backButton = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
				
				backButton.setBackgroundResource(R.drawable.custome_skip_btn_invite);
				
				mUser.copyDataObject(new DataObject(getIntent().getStringExtra("user")));
				
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		} else {
			actionBar.setCustomView(R.layout.custom_action_bar_invite_settings);
			inviteButton = (Button) actionBar.getCustomView().findViewById(R.id.submit_btn);
			backButton = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
			
			backButton.setBackgroundResource(R.drawable.custom_back_btn);
		}
		
		
		actionLabel = (TextView) findViewById(R.id.action_label);
		actionLabel.setText("Invite friends");
		
		inviteButton.setBackgroundResource(R.drawable.custom_invite_button);
		
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFriend();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});

		// Facebook friends are added first and local contacts second; initList then sorts the
		// combined list, and it must run before the watcher is attached because the watcher uses
		// adapter.
		populateFacebookFriends();
		populateLocalFriends();
		
		initList();

		filterTextWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void afterTextChanged(Editable s) {
				String text = s.toString();
				Log.d("length", "s " + s.length() + " selectedText " + selectedText.length());
				Log.d("selectedText", selectedText);
				
				// Example: selectedText "Bob," (4 chars) and field "Bob,an" (6) filter on "an". A
				// shorter field means a backspace cut into the chips, so the last selected friend
				// is unselected and its entry is cut from selectedText, e.g. "Bob,Ann," minus
				// "Ann," gives "Bob,".
				if(s.length() >= selectedText.length()) {
					// filter on the text typed after the selected entries
					adapter.getFilter().filter(text.substring(selectedText.length(),s.length()));
				} else if(selectedText.length() > 0){
					// text was deleted into the selection: drop the last selected friend
					Friend lastFriend = selectedFriends.get(selectedFriends.size()-1);
					isFriendSelected.put(lastFriend, false);
					
					// Friends without an fbuid were added by email, so their entry is the email
					// plus a comma; Facebook friends' entries are their names.
					if(lastFriend.getFbuid() == null) {
						selectedText = selectedText.substring(0, selectedText.length() - new String(lastFriend.getEmail() + ",").length());
					} else {
						selectedText = selectedText.substring(0, selectedText.length() - new String(lastFriend.getName() + ",").length());
					}

					selectedFriends.remove(selectedFriends.size()-1);
					adapter.notifyDataSetChanged();
				}
				Log.d("length", "s " + s.length() + " selectedText " + selectedText.length());
				Log.d("selectedText", selectedText);
				
			}
			
		};
		
		editText.addTextChangedListener(filterTextWatcher);
		
	}

	/**
	 * Builds the adapter over friendArray itself, so later in-place changes show after
	 * notifyDataSetChanged, and wires row taps to selection changes.
	 */
	private void initList() {
		Log.d("friendArray", "" + friendArray.size());
		sortFriendArray();
		adapter = new InvitationArrayAdapter(this, friendArray);
		adapter.setStateMap(isFriendSelected);

		inviteList = (ListView) findViewById(R.id.inviteList);
		inviteList.setAdapter(adapter);
		inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Friend selectedFriend = (Friend) parent.getItemAtPosition(position);
				
				// The row whose name contains "find friend?" opens a dialog for typing an email
				// address instead of toggling a selection.
				if(selectedFriend.getName().contains("find friend?")) {
					AlertDialog.Builder addEmail = new AlertDialog.Builder(
							InviteScreen.this);
					addEmail.setTitle("Enter friend's email");
					LayoutInflater inflater = LayoutInflater.from(InviteScreen.this);
					View newView = inflater.inflate(R.layout.add_email);
					addEmail.setView(newView);
					inputEmail = (EditText) newView.findViewById(R.id.add_email);

					addEmail.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// OK appends the typed email to selectedText, redraws chips
									// and records a Friend holding only that email; with no fbuid,
									// inviteFriend later treats it as an email invite.
									if (inputEmail != null) {
										selectedText += inputEmail.getText()
												.toString() + ",";
										editText.setText(selectedText);
										addChips();
										Friend newFriend = new Friend();
										newFriend.setEmail(inputEmail.getText().toString());
										selectedFriends.add(newFriend);
										editText.setSelection(selectedText.length());
									}
								}
							});

					addEmail.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel only restores the field from selectedText and redraws
									// the chips.
									editText.setText(selectedText);
									addChips();
									editText.setSelection(selectedText.length());
								}
							});

					AlertDialog alertDialog = addEmail.create();
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alertDialog.show();
					
				} else {

					// A null or false entry means the tap selects; the entry text is the email
					// when it is non-empty, otherwise the name.
					if (isFriendSelected.get(selectedFriend) != Boolean.TRUE) {
						Log.d("email", selectedFriend.getEmail() == null ? "null"
								: selectedFriend.getEmail());
						Log.d("name", selectedFriend.getName() == null ? "null"
								: selectedFriend.getName());
						if (selectedFriend.getEmail() != null && !selectedFriend.getEmail().equals("")) {
							selectedText += selectedFriend.getEmail() + ",";
							Log.d("selectedText", selectedText);
						} else {
							selectedText += selectedFriend.getName() + ",";
							Log.d("selectedText", selectedText);
						}
						
						
						selectedFriends.add(selectedFriend);
						editText.setText(selectedText);
						editText.setSelection(selectedText.length());
						// The checkmark goes on the tapped row's view directly; the adapter also
						// sees the change through the shared map.
						ImageView btn = (ImageView) view
								.findViewById(R.id.invite_btn);
						btn.setImageResource(R.drawable.checkmark);
						isFriendSelected.put(selectedFriend, true);

					} else {
						isFriendSelected.put(selectedFriend, false);
						String[] entries = selectedText.split(",");
						String remainingText = "";
						Log.d("selectedText", selectedText);
						if (selectedFriend.getFbuid() == null) {
							for (String s : entries) {
								if (!s.equals(selectedFriend.getEmail())) {
									remainingText += s;
									remainingText += ",";
								}

							}
							// The row icon goes back to the contact or Facebook icon according to
							// the friend's kind.
							ImageView btn = (ImageView) view
									.findViewById(R.id.invite_btn);
							btn.setImageResource(R.drawable.atrate_logo);
						} else {
							for (String s : entries) {
								if (!s.equals(selectedFriend.getName())) {
									remainingText += s;
									remainingText += ",";
								}

							}
							ImageView btn = (ImageView) view
									.findViewById(R.id.invite_btn);
							btn.setImageResource(R.drawable.facebook_icon);
						}
						
						selectedFriends.remove(selectedFriend);
						selectedText = remainingText;
						Log.d("selectedText", selectedText);
						editText.setText(selectedText);

					}
	
					// Reached after both selecting and deselecting, so the chips always match the
					// new field text.
					addChips();
				}
			}

		});

	}

	private void sortFriendArray() {
		FriendComparator comparator = new FriendComparator();
		comparator.setMode(1);

		Collections.sort(friendArray, comparator);
		// the "Can't find friend?" row stays last
		for (Friend f : new ArrayList<Friend>(friendArray)) {
			if (f.getName() != null && f.getName().contains("find friend?")) {
				friendArray.remove(f);
				friendArray.add(f);
			}
		}
	}

	private void populateLocalFriends() {
		// getLocalContacts runs its query once for the test and again for the data; it returns
		// null when no rows match.
		if (getLocalContacts() != null) {
			friendArray.addAll(getLocalContacts());
		}
	}

	private void populateFacebookFriends() {
		Log.d("mUser facebookFriends",
				mUser.getFacebookFriendContacts().length() + "");
		fbFriendContacts = mUser.getFacebookFriendContacts();
		
		// Each entry needs "fbuid", "name" and "profilePic"; a missing key throws, and that entry
		// is skipped while the rest are still added.
		if (fbFriendContacts != null && fbFriendContacts.length() > 0) {
			for (int i = 0; i < fbFriendContacts.length(); i++) {
				try {
					JSONObject friend = (JSONObject) fbFriendContacts.get(i);
					Friend fbFriend = new Friend();
					fbFriend.setFbuid(friend.getString("fbuid"));
					fbFriend.setName(friend.getString("name"));
					fbFriend.setProfilePic(friend.getString("profilePic"));

					friendArray.add(fbFriend);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// With no Facebook friends, the connect row opens SettingScreen with request code 0,
			// whose result onActivityResult handles.
			TextView fbConnectSuggest = (TextView) findViewById(R.id.facebook_connect_row);
			fbConnectSuggest.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent().setClass(getApplicationContext(), SettingScreen.class), 0);
				}
			});
		}
	}
	
	public void onResume() {
		helper.onResume();
		adapter.notifyDataSetChanged();
		// When connected, the connect row is hidden; with no stored friends they are fetched
		// asynchronously, and the callback saves them through fbutil, then repopulates, re-sorts
		// and refreshes the list. Every branch calls super.onResume.
		if(mUser.isFacebookConnected()) {
			findViewById(R.id.facebook_connect_row).setVisibility(View.GONE);
			
			if(mUser.getFacebookFriendContacts().length() == 0) {
				
				Request request = fbutil.getRequestMyAppFacebookFriends(Session.getActiveSession());
				request.setCallback(new Request.Callback() {
					
					@Override
					public void onCompleted(Response response)  {
						
						fbutil.saveFetchedFriends(response);
						populateFacebookFriends();
						sortFriendArray();
						adapter.notifyDataSetChanged();
					}
				});
				request.executeAsync();
				
				super.onResume();
			} else {
				super.onResume();
			}
			
		} else {
			super.onResume();
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Responds only to the SettingScreen launch (request code 0) returning RESULT_OK,
	    // reloading the Facebook friends into the list.
	    if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
	    	populateFacebookFriends();
	    	sortFriendArray();
			adapter.notifyDataSetChanged();
	    }
	    
	}

	public void onPause() {
		helper.onPause();
		super.onPause();
	}

	public void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}

	/**
	 * Replaces each comma-terminated entry in the field with an image span of a rendered chip. The
	 * chip view is measured with unspecified size, laid out and drawn, and its drawing cache is
	 * copied into the bitmap the span shows.
	 */
	public void addChips() {

		if (!editText.getText().toString().contains(",")) {
			return;
		}

		SpannableStringBuilder ssb = new SpannableStringBuilder(
				editText.getText());
		String chipsText = editText.getText().toString().trim();
		// split drops the trailing empty string, so "Bob,Ann," yields two chips.
		String[] split = chipsText.split(",");

		int x = 0;
		for (String c : split) {
			android.view.LayoutInflater lf = (android.view.LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView textView = (TextView) lf
					.inflate(R.layout.chips_edittext, null);
			textView.setText(c); // the text to display chip

			int spec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			textView.measure(spec, spec);
			textView.layout(0, 0, textView.getMeasuredWidth(),
					textView.getMeasuredHeight());

			Bitmap b = Bitmap.createBitmap(textView.getWidth(),
					textView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			canvas.translate(-textView.getScrollX(),
					-textView.getScrollY());
			textView.draw(canvas);
			textView.setDrawingCacheEnabled(true);

			Bitmap cacheBmp = textView.getDrawingCache();
			Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
			textView.destroyDrawingCache();

			BitmapDrawable bmpDrawable = new BitmapDrawable(viewBmp);
			bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(),
					bmpDrawable.getIntrinsicHeight());

			// Each span covers the entry and its comma, and x moves past both: for "Bob,Ann," the
			// spans are [0,4) and [4,8).
			ssb.setSpan(new ImageSpan(bmpDrawable), x, c.length() + x + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			x = c.length() + x + 1;
		}

		editText.setText(ssb);
		editText.setSelection(editText.getText().length());
	}
	
	
	@Override
	public void onBackPressed() {
		// In the login flow the same intent, extras included, is sent on to HomeScreen before this
		// screen finishes.
		if(mIntent.getBooleanExtra("login", false)) {
			mIntent.setClass(getApplicationContext(), HomeScreen.class);
			startActivity(mIntent);
		}
		super.onBackPressed();
	}
	
	/**
	 * Splits selectedFriends into Facebook ids, joined into one string for the request dialog, and
	 * email entries {name, email} collected under "emails" for the server.
	 */
	private void inviteFriend() {
		
		String fbuids = "";
		JSONObject emailsToInvite = new JSONObject();
		JSONArray emailArray = new JSONArray();
		int fbuidCount = 0, emailCount=0;
		
		for(Friend f : selectedFriends) {

			if(f.getFbuid() != null) {
				fbuids += f.getFbuid();
				
				fbuidCount++;
				// The ", " separator is left out only when this fbuid count equals the total
				// number of selected friends.
				if(fbuidCount != selectedFriends.size()) {
					fbuids += ", ";
				}
				
			} else {
				try {
					JSONObject emailEntry = new JSONObject();
					emailEntry.put("name", f.getName());
					emailEntry.put("email", f.getEmail());
					emailArray.put(emailCount, emailEntry);
					emailCount++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		try {
			emailsToInvite.put("emails", emailArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The server call runs only when at least one email friend is selected; its result comes
		// back through onPostExecute because this screen is the task's UiListener.
		if(emailArray.length() > 0 ) {
			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.INVITE, 'P');
			SendToServer sendInviteTask = new SendToServer(getApplicationContext());
			commObject.setDataObject(new DataObject(emailsToInvite));
			sendInviteTask.setUiListener(this);
			sendInviteTask.execute(commObject);
		}
		
		Log.d("inviteTask","sent");

		// Facebook invites need an active session. Without one a toast is shown and the screen is
		// left; with no Facebook ids the screen is left at once while any email send is still
		// running.
		if(fbuids.length() != 0 && Session.getActiveSession() != null) {

			Bundle params = new Bundle();
			params.putString("message", "Come join Talnoria! It's awesome");
			params.putString("to", fbuids);

			showDialogWithoutNotificationBar("apprequests", params);
		} else if(Session.getActiveSession() == null && fbuids.length() > 0) {
			Toast.makeText(getApplicationContext(), "No facebook session is active", Toast.LENGTH_SHORT).show();
			onBackPressed();
		} else {
			onBackPressed();
		}
	}

	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		// On completion, an error other than the user cancelling is passed to showError; then, on
		// every outcome including cancel, the dialog reference is cleared, "Done!" is shown and
		// the screen is left.
		dialog = new WebDialog.Builder(this, Session.getActiveSession(),
				action, params).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							if (!(error instanceof FacebookOperationCanceledException)) {
								showError(getResources().getString(
										R.string.error_network_issue), false);
							}
						}

						dialog = null;
						Toast.makeText(getApplicationContext(), "Done!",
								Toast.LENGTH_SHORT).show();
						onBackPressed();
						
					}

				}).build();
		Window dialog_window = dialog.getWindow();
		// The fullscreen flag is set before show so the dialog covers the status bar.
		dialog_window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();

	}

	protected void showError(String string, boolean b) {
		
	}

	/**
	 * Queries email data rows with a non-empty address that does not contain facebook.com. Each
	 * row becomes one Friend, so a contact with two addresses appears twice. Returns null when
	 * nothing matches; the cursor is closed on both paths.
	 */
	public ArrayList<Friend> getLocalContacts() {
		ContentResolver cr = getContentResolver();
		String[] PROJECTION = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1, };
		// contacts with a non-empty email that is not a facebook address
		String filter = ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/email_v2'" + " AND " +
				ContactsContract.CommonDataKinds.Email.DATA1 + " NOT LIKE ''" + " AND " +
				ContactsContract.CommonDataKinds.Email.DATA1 + " NOT LIKE '%facebook.com%'";
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION, filter, null, null);
		if (cur.getCount() > 0) {
			ArrayList<Friend> list = new ArrayList<Friend>();
			while (cur.moveToNext()) {
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
				Friend contact = new Friend();
				contact.setName(name);
				contact.setEmail(email);	
				list.add(contact);
			}
			cur.close();
			return list;
		}
		cur.close();

		return null;
	}

	@Override
	public void onPreExecute() {
		
		
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	
		
	}

	@Override
	public void onCancelled(DataObject result) {
		
		
	}

	@Override
	public void onPostExecute(String result) {
		// "Done!" is shown only for a non-empty server result when the inherited postExecuteError
		// flag is false.
		if(result != null && !result.equals("") && !postExecuteError) {
			
			Log.d("result inviteScreen", result);
			Toast.makeText(getApplicationContext(), "Done!",
					Toast.LENGTH_SHORT).show();
		}
		
	}
}
