package com.talnoria.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.data.Transactions;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.UiListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerScreen extends SherlockFragmentBaseActivity implements UiListener{

	private JsonFactory jsonFactory = new JsonFactory();
	private JsonParser jp = null;
	private ObjectMapper mapper = new ObjectMapper();
	private SendToServer retrievalTask;
	private final String MIXPANEL_TRACK_NAME = "App launch";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_handler);
		
		actionBar = getSupportActionBar();
		//Hide the title
		actionBar.setDisplayShowTitleEnabled(false);
		
		//Set locale as en_US by default
		String languageToLoad = "en_US";
		Locale locale = new Locale(languageToLoad); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		
		JSONObject properties = new JSONObject();
		try {
			properties.put("notification", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME, properties);

		//Log user in to the application automatically

		if(((TalnoRiaApp) getApplication()).getCurrentUser().isUserLoggedIn()){
			
			//Check if user has set the default currency or not
			try {
				// The currency screen takes over: no retrieval runs and nothing opens over it.
				if(((TalnoRiaApp) getApplication()).getCurrentUser().getDefaultCurrency() == null || ((TalnoRiaApp) getApplication()).getCurrentUser().getSelectedCurrency() == null){
					//User skipped setting currency, go back to SetDefafultCurrencyScreen
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SetDefaultCurrencyScreen.class);
					try {
						intent.putExtra("user", ((TalnoRiaApp) getApplication()).getCurrentUser().getSerializedData());
					} catch (IllegalDataObjectStateException e) {
						e.printStackTrace();
					}
					startActivity(intent);
					finish();
					return;
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			//Refresh the user details before pull
			((TalnoRiaApp) getApplication()).getCurrentUser().refreshUser();

			//Retrieve transaction history from the server.
			// A retrieval kept across a configuration change reports here; only without one is
			// a new one started.
			retrievalTask = (SendToServer) getLastCustomNonConfigurationInstance();
			if(retrievalTask != null)
				retrievalTask.setUiListener(this);
			else {
				CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.GET_TRANSACTIONS, 'G');
				lastRetrieval = ((TalnoRiaApp) getApplication()).getCurrentUser().getLastRetrieval();
				// With no lastRetrieval, as for a user without entries yet, every transaction is
				// requested.
				retrievalTask = new SendToServer(getApplicationContext());
				retrievalTask.setUiListener(this);
				if(lastRetrieval != null){	// If the last retrieval is set before, which is expected when the user has logged in earlier
					// This requests only transactions updated since the last retrieval.
					commObject.setExtraParam("?lastUpdatedAt="+lastRetrieval);
				}
				retrievalTask.updateHideDialog(false);
				retrievalTask.execute(commObject);
				((TalnoRiaApp) getApplication()).getCurrentUser().setLastAutoPull(TIMESTAMP_FORMAT.format(new Date()));
			}
			
			//Flag to whether latest user details are to be updated 
			updateBalance = true;
		}else{
			//user is not logged in, send the user to login screen
			Intent intent = new Intent().setClass(getApplicationContext(), LoginScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Toast.makeText(getApplicationContext(), "Please login to view the latest transactions", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The listener is detached so the old instance receives no callbacks. onCreate re-attaches
		// it.
		if(retrievalTask != null){
			retrievalTask.removeUiListener();
		}
	    return retrievalTask;
	}

	@Override
	public void onCancelled(DataObject result) {

	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed before any check, so it also closes on a null or error result.
		dismissDialog(DIALOG_PROG);

		if(result != null){	// if the HTTPresponse is not null for sure, following things will happen only if they is something to retrieve from the server
			if(!postExecuteError){
				processNotifications = true;
				//Save Data only for the user
				saveLatestMultipleData(result);
				ArrayList<Transaction> transactions = null;
				Intent intent;
				try {
					System.gc();
					jp = jsonFactory.createJsonParser(result);
					// Unknown JSON fields are ignored so that extra server fields do not fail the
					// parse.
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					transactions = mapper.readValue(jp, Transactions.class);
					//Parse JSON
				} catch (JsonParseException e) {
					e.printStackTrace();
					Toast.makeText(PushHandlerScreen.this, "Oops! Error while fetching pins. Please try again.", Toast.LENGTH_LONG).show();
					intent = new Intent().setClass(getApplicationContext(), HomeScreen.class);
					try {
						intent.putExtra("user", ((TalnoRiaApp) getApplication()).getCurrentUser().getSerializedData());
					} catch (IllegalDataObjectStateException e1) {
						e1.printStackTrace();
					}
					startActivity(intent);
					finish();
				} catch (IOException e) {
					// On an IOException, transactions stays null.
					e.printStackTrace();
				}

				// More than one transaction opens the history screen, zero opens home, and exactly
				// one opens the first parsed transaction.
				if(totalProcessedTxn > 1 ){// If there is more than one transaction, go to the history screen
					Intent generalTransactionHistory = new Intent().setClass(getApplicationContext(), HistoryScreen.class);
					generalTransactionHistory.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(generalTransactionHistory);
					finish();
				}else if(totalProcessedTxn == 0){
					//No new pins, go to home screen
					intent = new Intent().setClass(getApplicationContext(), HomeScreen.class);
					try {
						intent.putExtra("user", ((TalnoRiaApp) getApplication()).getCurrentUser().getSerializedData());
					} catch (IllegalDataObjectStateException e) {
						e.printStackTrace();
					}
					startActivity(intent);
					finish();
				}else{	// if only one transaction, go to the detail screen of that transaction
					Bundle b = new Bundle();
					Transaction txn = transactions.get(0);
					Friend selectedFriend;
					String senderEmail = txn.sender.getEmail();
					String receiverEmail = txn.receiver.getEmail();
					String userEmail = ((TalnoRiaApp) getApplication()).getCurrentUser().getEmail();
					String txnObjectId;
					//check if its a multiparty transaction
					if(txn.getIsMultiParty()){
						txnObjectId = txn.getMultiPartyID();
						intent = new Intent().setClass(getApplicationContext(), ViewMultiPartyTransactionDetailScreen.class);
					}else{
						intent = new Intent().setClass(getApplicationContext(), ViewTransactionDetailScreen.class);
						txnObjectId = txn.getObjectId();
					}
					// The friend is the other party: the sender unless the sender is the user
					// (compared case-insensitively), otherwise the receiver.
					if(!senderEmail.equalsIgnoreCase(userEmail)){
						b.putString("friend", senderEmail);
						selectedFriend = ((TalnoRiaApp) getApplication()).getCurrentUser().getFriend(senderEmail);
					}else{
						b.putString("friend", receiverEmail);
						selectedFriend = ((TalnoRiaApp) getApplication()).getCurrentUser().getFriend(receiverEmail);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					b.putString("name", selectedFriend.getName());
					b.putString("email", selectedFriend.getEmail());
					b.putString("txn", txnObjectId);
					// The balance is taken in the user's selected currency and passed as a string.
					b.putString("outstandingValue", String.valueOf(selectedFriend.getBalance(((TalnoRiaApp) getApplication()).getCurrentUser().getSelectedCurrency())));
					intent.putExtras(b);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		Bundle b = new Bundle();
		b.putString("message", getString(R.string.loading));
		b.putString("title", getString(R.string.app_name));
		showDialog(DIALOG_PROG, b);
	}

	@Override
	public void onProgressUpdate(Integer... values) {

	}
	
	@Override
	public void onDestroy() {
		// Saving here persists changes made during this screen, such as the last auto-pull time.
		super.onDestroy();
		((TalnoRiaApp) getApplication()).getCurrentUser().saveUser();
	}
}
