/*
 * Screen where the user picks a currency from a spinner filled from Constants.CURRENCIES, with the
 * US dollar entry selected at first. Pressing next shows a progress dialog and maps the chosen
 * label back to its currency code. It sends a preference update only when the user's JSON has no
 * preferences.currency, then sends a balance-currency update with this screen as listener. When
 * that request completes, onPostExecute resets the user's totals and flags, empties two local
 * tables and opens HomeScreen with the serialized user. mUser is the app's shared current user,
 * overwritten in onCreate from the "user" intent extra.
 */
package com.talnoria.android.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.app.ProgressDialog;
import com.WazaBe.HoloEverywhere.widget.Spinner;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.UiListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the UiListener for the balance-currency request, so the screen only moves on once that
 * request reports back through onPostExecute.
 */
public class SetDefaultCurrencyScreen extends SherlockFragmentBaseActivity implements UiListener {
	
	//Variables
	private Spinner currencySpinner;
	private TextView para1, para2;
	private ImageButton nextButton;
	private User mUser;
	private ProgressDialog dialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
		setContentView(R.layout.set_default_currency);
		currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
		para1 = (TextView) findViewById(R.id.para_1);
		para2 = (TextView) findViewById(R.id.para_2);
		actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_next);
		View actionBarView = actionBar.getCustomView();
		nextButton = (ImageButton) actionBarView.findViewById(R.id.next_btn);
		nextButton.setBackgroundResource(R.drawable.custom_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog exists by now, because it is built at the end of onCreate, before the
				// user can press next.
				dialog.show();
				 try {
					String selectedCurrency = currencySpinner.getSelectedItem().toString();
					// Undoes the label format built in onCreate: "Name(Sym)" becomes "Name", so it
					// can be matched against each entry's name.
					selectedCurrency = selectedCurrency.substring(0, selectedCurrency.indexOf('('));
					Log.d("selectedCurrency",selectedCurrency);
					// Linear scan for the key whose name matches ignoring case; if none matches,
					// selectedCurrency keeps the bare display name and that is what gets sent.
					Iterator<String> iter = Constants.CURRENCIES.keys();
					while(iter.hasNext()){
					      String nextKey = iter.next();
					      if((Constants.CURRENCIES.getJSONObject(nextKey).getString("name")).equalsIgnoreCase(selectedCurrency)){
					    	  Log.d("nextKey", nextKey);
					    	  selectedCurrency = nextKey;
					    	  break;
					      }
					}
					// The preferences value is re-parsed from its string form; the default
					// preference is only set when none exists, while the balance currency is
					// always updated below.
					if(!mUser.getJsonObject().has("preferences") || 
							!(new JSONObject(mUser.getJsonObject().get("preferences").toString()).has("currency") )) {
						setPreferenceCurrency(selectedCurrency);
					}
					setTransactionCurrency(selectedCurrency);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		actionBarView.findViewById(R.id.logo).setBackgroundResource(R.drawable.talnoria_logo);
		actionBar.setTitle("");
		
		ArrayList<String> currencyItems = new ArrayList<String>();
		Iterator<String> iter = Constants.CURRENCIES.keys();
		String usd = "";
		while(iter.hasNext()){
			try {
				String currencyCode = iter.next();
				JSONObject currencyObject = Constants.CURRENCIES.getJSONObject(currencyCode);
				// Each label is the name with the symbol in parentheses, which is the exact shape
				// the click handler cuts at the first '('.
				currencyItems.add((currencyObject.get("name").toString()) + "(" + currencyObject.get("symbol") + ")");
				if(currencyCode.equalsIgnoreCase("USD"))
					usd = (currencyObject.get("name").toString()) + "(" + currencyObject.get("symbol") + ")";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Sorting changes item positions, so the USD label's index is searched only after the
		// sort; if no code equals USD, the first item stays selected.
		Collections.sort(currencyItems);
		for(int x = 0; x < currencyItems.size(); x++){
			if(currencyItems.get(x).equalsIgnoreCase(usd)) initialSpinnerPosition = x;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
			 R.layout.drop_down_white, currencyItems);
		adapter.setDropDownViewResource(R.layout.drop_down_white);
		currencySpinner.setAdapter(adapter);
		currencySpinner.setSelection(initialSpinnerPosition);
		
		try {
			// Replaces the shared user's data with the "user" extra before any click can read
			// mUser.
			mUser.copyDataObject(new DataObject(getIntent().getStringExtra("user")));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		dialog = new ProgressDialog(this);
		dialog.setTitle("TalnoRia");
		dialog.setMessage("Setting default currency...");
		para1.setText(R.string.set_default_currency);
	}
	
	
	/**
	 * This is the only request given a listener, so its completion alone triggers the reset and
	 * navigation in onPostExecute.
	 */
	private void setTransactionCurrency(String selectedCurrency) throws JSONException {
		SendToServer setCurrency = new SendToServer(getApplicationContext());
		setCurrency.setUiListener(this);
		CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.UPDATE_BALANCE_CURRENCY, 'S');
		DataObject dataObject = new DataObject();
		dataObject.getJsonObject().put("currency", selectedCurrency);
		commObject.setDataObject(dataObject);
		setCurrency.execute(commObject);
	}


	private void setPreferenceCurrency(String selectedCurrency) throws JSONException {
		SendToServer setCurrency = new SendToServer(getApplicationContext());
		CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.DEFAULT_CURRENCY, 'S');
		DataObject dataObject = new DataObject();
		dataObject.getJsonObject().put("currency", selectedCurrency);
		commObject.setDataObject(dataObject);
		// The user's object id is appended as a path segment, making this update specific to that
		// user.
		commObject.setExtraParam("/" + mUser.getObjectId());
		setCurrency.execute(commObject);
		// The local user is updated right after execute is called, without waiting for the
		// server's reply.
		mUser.setSelectedCurrency(selectedCurrency);
		// The currency is added to the preferences object, made when the user has none.
		if (mUser.getJsonObject().optJSONObject("preferences") == null)
			mUser.getJsonObject().put("preferences", new JSONObject());
		mUser.getJsonObject().getJSONObject("preferences").put("currency", selectedCurrency);
	}
	
	/**
	 * Index of the USD label in the sorted list, set in onCreate; it stays 0 when no label
	 * matches.
	 */
	private int initialSpinnerPosition = 0;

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
		getIntent().getExtras();
		// Runs when the balance-currency request finishes. Totals and timestamps are cleared and
		// the two local tables are emptied with a null where clause, which deletes every row, so
		// HomeScreen starts from fresh data. finish() still runs if the reset throws.
		dialog.dismiss();
		try {
			//Reset user to default values
			mUser.setSumIOwe(0.0);
			mUser.setSumFriendsOwe(0.0);
			mUser.setSuccessLogin(false);
			mUser.setLastAutoPull(null);
			mUser.setLastRetrieval(null);
			mUser.refreshUser();
			// clear DB
			SQLiteDatabase database = TalnoRiaDataSource.getInstance().getDBHelper().getWritableDatabase();
			database.delete("friend_value", null, null);
			database.delete("txn_value", null, null);
			// go back to home screen
			Intent intent = new Intent(); 
			intent.setClass(getApplicationContext(), HomeScreen.class);
			intent.putExtra("user", mUser.getSerializedData());
			// Flag that tells HomeScreen it was reached from this screen.
			intent.putExtra("setDefaultCurrency", true);
			startActivity(intent);
		} catch (IllegalDataObjectStateException e) {
			e.printStackTrace();
		}
		finish();
	}
}
