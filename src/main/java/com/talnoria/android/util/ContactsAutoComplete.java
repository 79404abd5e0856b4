/*
 * A text field for entering several recipients, split by a separator that is ", " by default; only
 * the text after the last separator is filtered, and a chosen suggestion replaces that part while
 * earlier text is kept. Suggestions come from ContactListAdapter, which on each filter merges
 * phone email contacts, the local friend table and the current user's two Facebook friend lists
 * into one MatrixCursor ending with a "Can't find friend?" row. The adapter draws rows itself in
 * getView, reading that cursor's columns by index.
 */
package com.talnoria.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.widget.AutoCompleteTextView;
import com.WazaBe.HoloEverywhere.widget.LinearLayout;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.TalnoRiaSQLiteHelper;
import com.talnoria.android.data.Friend;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAutoComplete extends AutoCompleteTextView {

	/**
	 * Text up to and including the last separator's first character; set in performFiltering and
	 * prepended in replaceText, so filtering must run before a suggestion is chosen.
	 */
	private String previous = "";
	private String separator = ", ";

	public ContactsAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// AutoCompleteTextView treats a threshold of zero or less as 1.
		setThreshold(0);
		setUpContacts();
	}

	public ContactsAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
		setUpContacts();
	}

	public ContactsAutoComplete(Context context) {
		super(context);
		setThreshold(0);
		setUpContacts();
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		String filterText = text.toString().trim();
		previous = filterText.substring(0, filterText.lastIndexOf(getSeparator()) + 1);
		filterText = filterText.substring(filterText.lastIndexOf(getSeparator()) + 1);
		// An empty last segment, for example just after a separator, runs no filter.
		if(!TextUtils.isEmpty(filterText)) {
			super.performFiltering(filterText, keyCode);
		}
	}

	@Override
	protected void replaceText(CharSequence text) {
		// The chosen text is convertToString's "name<email>" form, followed by a new separator.
		super.replaceText(previous + text + getSeparator());
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	private void setUpContacts() {
		
		ContactListAdapter adapter = new ContactListAdapter(getContext(), null);
		
		setAdapter(adapter);
	}

	/**
	 * Column order matters: the queries below read the name at index 1 and the email at index 2.
	 */
	private static final String[] PEOPLE_PROJECTION = new String[] {
		Contacts.People._ID,
		Contacts.People.NAME,
		Contacts.ContactMethods.DATA,
	};


	/**
	 * Suggests matching e-mail contacts of the phone, TalnoRia friends and Facebook friends.
	 */
	public static class ContactListAdapter extends CursorAdapter implements Filterable {
		private final ContentResolver mContent;
		/**
		 * Built from the static TalnoRiaDataSource.context when the adapter is created, so that
		 * context has to be set by then.
		 */
		private TalnoRiaSQLiteHelper dbHelper = new TalnoRiaSQLiteHelper(TalnoRiaDataSource.context);
		private SQLiteDatabase database;
		private LinearLayout detailLayout;
		private Context context;
		/**
		 * Loaded on the first getView and kept for the adapter's life, so friends added later are
		 * not seen by it.
		 */
		private ArrayList<Friend> allFriends;
		
		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
			this.context = context;
		}

		@Override
		public String convertToString(Cursor cursor) {
			return new StringBuilder(String.valueOf(cursor.getString(1))).append("<").append(
					cursor.getString(2)).append(">").toString();
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor mCursor;
			// A custom FilterQueryProvider replaces all the merging below.
			if (getFilterQueryProvider() != null) {
				mCursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				StringBuilder buffer = null;
				String[] args = null;
				// Matches the name or the email as a case-insensitive substring and drops
				// addresses containing facebook.com; "bo" gives args "%BO%", "%BO%",
				// "%FACEBOOK.COM%". A null constraint leaves no selection, so every email contact
				// is returned.
				if (constraint != null) {
					constraint = constraint.toString().trim();
					buffer = new StringBuilder();
					buffer.append("(UPPER(");
					buffer.append(Contacts.People.NAME);
					buffer.append(") LIKE ?");
					buffer.append(" OR ");
					buffer.append("UPPER(");
					buffer.append(Contacts.ContactMethods.DATA);
					buffer.append(") LIKE ?)");
					buffer.append(" AND ");
					buffer.append("UPPER(");
					buffer.append(Contacts.ContactMethods.DATA);
					buffer.append(") NOT LIKE ?");
					args = new String[] {
							"%" + constraint.toString().toUpperCase() + "%",
							"%" + constraint.toString().toUpperCase() + "%", "%FACEBOOK.COM%"};
				}
		
				Cursor resultCursor = mContent.query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
						PEOPLE_PROJECTION, buffer == null ? null : buffer.toString(),
								args, Contacts.People.DEFAULT_SORT_ORDER);
		
				StringBuilder friendBuffer = null;
				String[] friendArgs = null;
				// Same substring match on the local friend table's name and email; a null
				// constraint returns every row.
				if (constraint != null) {
					constraint = constraint.toString().trim();
					friendBuffer = new StringBuilder();
					friendBuffer.append("UPPER(");
					friendBuffer.append("name");
					friendBuffer.append(") LIKE ?");
					friendBuffer.append(" OR ");
					friendBuffer.append("UPPER(");
					friendBuffer.append("email");
					friendBuffer.append(") LIKE ?");
					friendArgs = new String[] {
							"%" + constraint.toString().toUpperCase() + "%",
							"%" + constraint.toString().toUpperCase() + "%"};
				}
				
				database = dbHelper.getReadableDatabase();
				Cursor friendCursor = database.query("friend_value", new String[] {
						"name",
						"email",
						"fbuid"
				}, friendBuffer == null ? null : friendBuffer.toString(), friendArgs, null, null, null);
				
				// collect TalnoRia friends registered through Facebook
				ArrayList<String> bpFbFriendsFBUID = new ArrayList<String>();
				HashMap<String,String> bpFbFriendsMatchingKeywords = new HashMap<String,String>();
				// Facebook friends match on name only, as a case-insensitive substring; the map
				// gives each matching fbuid's name and the list keeps their order. An entry
				// lacking "name" or "fbuid" throws and is skipped.
				JSONArray bpFbFriends = ((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getTalnoRiaFacebookFriendContacts();
				// With a null constraint no Facebook friends are listed, unlike the two queries
				// above.
				if(constraint != null) {
					for(int x=0; x<bpFbFriends.length(); x++) {
						try {
							JSONObject bpFbFriend = bpFbFriends.getJSONObject(x);
							if(bpFbFriend.getString("name").toUpperCase().contains(constraint.toString().toUpperCase())) {
								bpFbFriendsMatchingKeywords.put(bpFbFriend.getString("fbuid"),bpFbFriend.getString("name"));
								bpFbFriendsFBUID.add(bpFbFriend.getString("fbuid"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// collect non-TalnoRia friends registered through Facebook
				ArrayList<String> fbFriendsFBUID = new ArrayList<String>();
				HashMap<String,String> fbFriendsMatchingKeywords = new HashMap<String,String>();
				JSONArray fbFriends = ((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getFacebookFriendContacts();
				if(constraint != null) {
					for(int x=0; x<fbFriends.length(); x++) {
						try {
							JSONObject fbFriend = fbFriends.getJSONObject(x);
							if(fbFriend.getString("name").toUpperCase().contains(constraint.toString().toUpperCase())) {
								fbFriendsMatchingKeywords.put(fbFriend.getString("fbuid"),fbFriend.getString("name"));
								fbFriendsFBUID.add(fbFriend.getString("fbuid"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Row order: friend-table matches, then phone contacts that are TalnoRia friends,
				// then TalnoRia Facebook friends not already listed, then other phone contacts,
				// then other Facebook friends, and last the footer. For Facebook-only rows, the
				// email column holds the fbuid.
				MatrixCursor cursor = new MatrixCursor(new String[]{"_id","name","email","fbuid"});
				{
					
					// Running value for the _id column of the merged rows.
					int j=0;
					ArrayList<String> bpFriendsWithFacebook = new ArrayList<String>();
					// Every matching friend-table row is listed, and its fbuid is recorded so the
					// Facebook passes below skip people already shown.
					for(int i=0;i<friendCursor.getCount();i++) { // matching friends from the local friend table
						if(friendCursor.moveToNext()) {
							if(friendCursor.getString(2) != null) {
								bpFriendsWithFacebook.add(friendCursor.getString(2));
								cursor.addRow(new Object[]{j,friendCursor.getString(0),friendCursor.getString(1),friendCursor.getString(2)});
								j++;
							} else {
								bpFriendsWithFacebook.add(friendCursor.getString(2));
								cursor.addRow(new Object[]{j,friendCursor.getString(0),friendCursor.getString(1),""});
							}
						}
					}

					// First pass keeps phone contacts whose address is among the user's TalnoRia
					// friend contacts; the second pass after the rewind keeps the rest, so each
					// contact appears once.
					for(int i=0;i<resultCursor.getCount();i++) { // matching phone contacts that are TalnoRia friends
						
						if(resultCursor.moveToNext()) {
							if(((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getTalnoRiaFriendContacts().contains(resultCursor.getString(2))) {
								cursor.addRow(new Object[]{j,resultCursor.getString(1),resultCursor.getString(2),""});
								j++;
							}
						}
					}
					
					// Example: the friend table gave fbuid "42" and the matches are "42" and "77",
					// so only "77" is added, with "77" in both the email and fbuid columns.
					bpFbFriendsFBUID.removeAll(bpFriendsWithFacebook);
					for(String fbuid : bpFbFriendsFBUID) {
						String name = bpFbFriendsMatchingKeywords.get(fbuid);
						cursor.addRow(new Object[]{j,name,fbuid,fbuid});
						j++;
					}

					// Rewinding to -1 makes the next moveToNext land on the first row again.
					resultCursor.moveToPosition(-1);
					for(int i=0;i<resultCursor.getCount();i++) { // run through all other people, that matches
						if(resultCursor.moveToNext()) {
							if(!((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getTalnoRiaFriendContacts().contains(resultCursor.getString(2))) {
								cursor.addRow(new Object[]{j,resultCursor.getString(1),resultCursor.getString(2),""});
								j++;
							}
						}
					}

					// Same removal for Facebook friends who are not TalnoRia users.
					fbFriendsFBUID.removeAll(bpFriendsWithFacebook);
					for(String fbuid : fbFriendsFBUID) {
						String name = fbFriendsMatchingKeywords.get(fbuid);
						cursor.addRow(new Object[]{j,name,fbuid,fbuid});
						j++;
					}
					
					// Always added, even with no matches; getView recognises it by "friend?" in
					// the email column.
					cursor.addRow(new Object[]{j,"Can't find friend?","Can't find friend?",""});
					
					// The rows were copied into the MatrixCursor, so the source cursors are no
					// longer needed.
					if(resultCursor != null) {
						resultCursor.close();
					}
					if(friendCursor != null) {
						friendCursor.close();
					}
					mCursor = cursor;
				}
			}
			return mCursor;
		}
		
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Overriding getView means CursorAdapter never calls newView or bindView; every row is
			// built here from the current cursor.
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View view = convertView;
			
			if(view == null) {
				view = inflater.inflate(R.layout.custom_contact_list, null);
			}
			
			if(allFriends == null) {
				allFriends = ((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getAllFriends();
			}
			
			detailLayout = (LinearLayout)view.findViewById(R.id.details);
			
			// If the position cannot be reached, the view is returned unchanged.
			if (getCursor().moveToPosition(position)) {
				TextView name = (TextView)view.findViewById(R.id.contact_name);
				TextView email = (TextView)view.findViewById(R.id.contact_email);
				ImageView avpic = (ImageView)view.findViewById(R.id.txn_friend_avpic);
				ImageView indicator = (ImageView)view.findViewById(R.id.contact_indicator);
				
				name.setText(getCursor().getString(1));
				email.setText(getCursor().getString(2));
				// Every attribute is reset because a recycled view may last have shown the footer
				// row.
				avpic.setImageDrawable(parent.getResources().getDrawable(R.drawable.default_avpic));
				name.setVisibility(View.VISIBLE);
				email.setVisibility(View.VISIBLE);
				avpic.setVisibility(View.VISIBLE);
				indicator.setVisibility(View.GONE);
				
				name.setTextColor(parent.getResources().getColor(R.color.bold_text));
				detailLayout.setGravity(Gravity.CENTER_VERTICAL);
				detailLayout.setPadding(0, 0, 0, 0);
				
				// Footer row: the name alone, centred in orange with extra padding and no picture
				// or email.
				if(getCursor().getString(2).contains("friend?")) {
					avpic.setVisibility(View.GONE);
					email.setVisibility(View.GONE);
					
					name.setTextColor(parent.getResources().getColor(R.color.orange));
					detailLayout.setGravity(Gravity.CENTER);
					detailLayout.setPadding(0, 23, 0, 23);
					
				} else {
					// The email icon is the default; each check below may overwrite the indicator
					// and the last one that matches wins.
					indicator.setImageResource(R.drawable.email_icon);
					
					// Only the hiding of the name depends on this check; the loops below run for
					// every non-footer row.
					if(getCursor().getString(1) == null)
						name.setVisibility(View.GONE);
						
						for(String friendEmail : ((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getTalnoRiaFriendContacts()) {
							if(friendEmail.trim().compareToIgnoreCase(getCursor().getString(2).trim()) == 0) {
								indicator.setImageResource(R.drawable.pin_indicator);
								break;
							}
						}
						
						// A friend whose username differs from their name gets the pin; if the
						// address contains "@facebook.com" and the fbuid column is not empty, the
						// email text is hidden too.
						for(Friend friend : allFriends) {
							if(friend.getEmail().trim().compareToIgnoreCase(getCursor().getString(2).trim()) == 0) {
								if(!friend.getUsername().equalsIgnoreCase(friend.getName())) {
									indicator.setImageResource(R.drawable.pin_indicator);
									if(getCursor().getString(2).contains("@facebook.com") && getCursor().getString(3).length() > 0) {
										email.setVisibility(View.GONE);
									}
								}
								break;
							}
						}
						
						JSONArray bpFbFriends = ((TalnoRiaApp) context.getApplicationContext()).getCurrentUser().getTalnoRiaFacebookFriendContacts();
						if(bpFbFriends!=null) {
							for(int x=0; x<bpFbFriends.length(); x++) {
								try {
									if(bpFbFriends.getJSONObject(x).getString("fbuid").trim().compareToIgnoreCase(getCursor().getString(2).trim()) == 0) {
										indicator.setImageResource(R.drawable.pin_indicator);
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
						// Rows whose email column holds an fbuid, such as "77", fail the address
						// check, so the email text is hidden and the Facebook icon replaces any
						// pin.
						if(!Patterns.EMAIL_ADDRESS.matcher(getCursor().getString(2)).matches()) {
							email.setVisibility(View.GONE);
							
							indicator.setImageResource(R.drawable.facebook_icon);
						}
						
						indicator.setVisibility(View.VISIBLE);

						// The picture is looked up by the email column, an address or an fbuid.
						ImageUtil.replaceFriendImage(avpic, getCursor().getString(2));
				}
			} 
			return view;
		}


		/**
		 * Left empty because getView above builds every row; CursorAdapter calls bindView and
		 * newView only from its own getView.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}
	}
}
