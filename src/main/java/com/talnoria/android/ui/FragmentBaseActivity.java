/*
 * Base activity that turns server responses into stored transactions for the current user and
 * shows progress and error dialogs. onPostExecute wraps a raw response in a DataObject. On an
 * invalid session it sends the user to the login screen; on any other error code it shows the
 * error dialog. In both error cases it sets the static postExecuteError flag.
 * saveLatestMultipleData and saveLatestSingleData parse JSON with one Jackson mapper per activity,
 * add or update each transaction on the user, and the multiple version then recomputes the user's
 * owed totals. isTimeToPull compares the current time with the user's last auto pull.
 */
package com.talnoria.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.app.Dialog;
import com.WazaBe.HoloEverywhere.app.ProgressDialog;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.data.Transactions;
import com.talnoria.android.data.User;
import com.talnoria.android.util.DisplayUtil;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

/**
 * Activity base class whose subclasses read and write transactions
 * of the current user.
 *
 */
@Instrumented
public class FragmentBaseActivity extends FragmentActivity {

    /**
     * Static, so one value is shared by every instance of this class and its subclasses.
     */
    public static ActionBar actionBar;

	// Result of retrieving data from the wire
	public static DataObject dataObjectResult;

	// Dialog constants: dialog types and string extra keys

	protected static final int DIALOG_PROG = 0;
	/**
	 * Passed as the id to showDialog; onCreateDialog and onPrepareDialog switch on these two
	 * values.
	 */
	protected static final int DIALOG_ERROR = 1;

	/**
	 * Bundle keys read through getBundleString: TITLE and MESSAGE fill the progress dialog,
	 * ERROR_TITLE and ERROR_MESSAGE the error dialog.
	 */
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String ERROR_TITLE = "error_title";
	public static final String ERROR_MESSAGE = "error_message";

	// Timestamp formatter
	public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Reset to false at the start of each onPostExecute and set true only when the response
	 * carries an error code.
	 */
	public static boolean postExecuteError = false;
	/**
	 * Holds the timestamp last formatted by isTimeToPull; null until that method first runs.
	 */
	public static String currentDateTime = null;
	public static String lastRetrieval = "";
	
    // retrievals
    private JsonFactory jsonFactory = new JsonFactory();
    /**
     * Reused field; saveLatestMultipleData replaces it with a new parser on each call.
     */
    private JsonParser jp = null;
    /**
     * Both save methods turn off failing on unknown properties, so JSON fields with no matching
     * Java property are ignored.
     */
    private ObjectMapper mapper = new ObjectMapper();
    
    // flag to update balance once all transactions have been recorded
    protected boolean updateBalance = true;
    
    // flag to update friends' earliest txn
    protected boolean updateEarliestTxn = false;
    
    protected boolean shouldOverwriteCurrency = false;
	
	/**
	 * Builds a dialog the first time an id is shown; an id other than the two constants yields
	 * null. Absent bundles or keys become empty text. The error dialog can't be cancelled with
	 * back, and its OK button has no listener, so pressing it just closes the dialog.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getBundleString(args, MESSAGE));
			progressDialog.setTitle(getBundleString(args, TITLE));
			
			dialog = progressDialog;
			break;

		case DIALOG_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getBundleString(args, ERROR_MESSAGE))
			       .setCancelable(false)
			       .setTitle(getBundleString(args, ERROR_TITLE))
			       .setPositiveButton(getString(R.string.ok), null);
			dialog = builder.create();
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs before each showing of an already created dialog, so a reused dialog picks up the new
	 * bundle's title and message. The progress dialog is made non-cancelable here, not at
	 * creation.
	 */
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_PROG:
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getBundleString(args, MESSAGE));
			progressDialog.setTitle(getBundleString(args, TITLE));
			progressDialog.setCancelable(false);
			break;
			
		case DIALOG_ERROR:
			AlertDialog aDialog = (AlertDialog) dialog;
			aDialog.setTitle(getBundleString(args, ERROR_TITLE));
			aDialog.setMessage(getBundleString(args, ERROR_MESSAGE));
			break;
		}

		super.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Return the value of the particular object of type string of the bundle.
	 * This method handles the case where the object may not exist, returning an empty string. 
	 * This method does NOT handle the case where the object exists, but is not a string.  
	 * 
	 * @param bundle the bundle
	 * @param key the name of the bundle object keyed by this particular name
	 * @return string value of the single bundle object
	 */
	private String getBundleString(Bundle bundle, String key) {
		String msg;

		// A null bundle gives an empty string for every key, as does a key with no value.
		if (bundle == null) {
			msg = "";
		}
		else {
			msg = bundle.getString(key);
			if (msg == null) {
				msg = "";
			}
		}
		return msg;
	}
	
	/**
	 * Parses result as a Transactions list and merges each one into the current user. A JSON
	 * syntax error shows a toast and returns. Other I/O errors leave transactions null, so nothing
	 * is merged. After the loop the user is refreshed and both owed totals are recomputed from
	 * friend balances.
	 */
	protected void saveLatestMultipleData(String result){

		TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();
		User mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
		ArrayList<Transaction> transactions = null;
		
		try {
		    System.gc();
		    jp = jsonFactory.createJsonParser(result);
		    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		    transactions = mapper.readValue(jp, Transactions.class);            		    
		} catch (JsonParseException e) {
		    e.printStackTrace();
		    Toast.makeText(this, "Oops! Error while fetching pins. Please try again.", Toast.LENGTH_LONG).show();
		    return;
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		if(transactions!=null){
			for(Transaction txn:transactions)
			{
			    // Multi-party transactions that name the user as neither sender nor receiver are
			    // skipped, so they are never stored or counted; emails are compared ignoring case.
			    if(txn.getIsMultiParty() && (!txn.sender.getEmail().equalsIgnoreCase(mUser.getEmail()) && !txn.receiver.getEmail().equalsIgnoreCase(mUser.getEmail()))){
			    	continue;
			    }
				// Looked up before any change so the void check below can compare against the
				// previously stored copy.
				Transaction storedTxn = datasource.getTxnWithObjectId(txn.getObjectId());
				
				// replace the BPD currency with the user's default currency
			    if(txn.getCurrency().equalsIgnoreCase("BPD")){
			    	try {
						txn.setCurrency(mUser.getDefaultCurrency());
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			    
			    // An unknown object id is added and recorded, with updateBalance and
			    // updateEarliestTxn passed through. A known id is saved and updated without
			    // recordTransaction.
			    if(storedTxn==null){
					mUser.addTxn(txn);
					mUser.recordTransaction(txn, getApplicationContext(), true, updateBalance, updateEarliestTxn);
				}else{
					txn.saveTxn();
					mUser.updateTransaction(txn);
				}
	
				//if transaction had been just voided, reverse out its values
			    if(txn.getIsVoided() && (storedTxn == null || !storedTxn.getIsVoided())){
			    	mUser.updateTransaction(txn);
			        mUser.voidTransaction(txn,getApplicationContext(), true, updateBalance);
			        if(storedTxn != null && storedTxn.getIsVoided()){
			        	
			        }
			    }
			}
			
			mUser.refreshUser();
			
		    // iowe sums negative balances and fowe the rest, all in the selected currency, and
		    // iowe is then made positive. Example: balances -20, 15, -5 give iowe 25 and fowe 15.
		    // A zero balance goes to fowe and adds nothing.
		    double iowe=0, fowe=0;
		    for (Friend friend : mUser.getFriends()) {
				if(friend.getBalance(mUser.getSelectedCurrency())<0)
			    	iowe = iowe + friend.getBalance(mUser.getSelectedCurrency());
			    else
			    	fowe = fowe + friend.getBalance(mUser.getSelectedCurrency());
			}
			iowe = Math.abs(iowe);
			// Each setter is called only when its total actually changed.
			if(iowe!=mUser.getSumIOwe())
			    mUser.setSumIOwe(iowe);
			if(fowe!=mUser.getSumFriendsOwe())
			    mUser.setSumFriendsOwe(fowe);
			
		}
	}
	
	/**
	 * Parses one transaction from the DataObject's serialized data and applies it. A voided one is
	 * updated then reversed; any other is added and recorded. A syntax error shows a toast. Other
	 * failures leave txn null, and the method returns with no change. Unlike the multiple version,
	 * it does not look up a stored copy or filter multi-party transactions.
	 */
	protected void saveLatestSingleData(DataObject result){
		
		Transaction txn = null;	
		User mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
	    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			txn = mapper.readValue(result.getSerializedData(), Transaction.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		    Toast.makeText(this, "Oops! Error while fetching pins. Please try again.", Toast.LENGTH_LONG).show();
			return;
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalDataObjectStateException e) {
			e.printStackTrace();
		}
		
		if(txn == null)
			return;
	
	    // replace the BPD currency with the user's default currency
	    if(txn.getCurrency().equalsIgnoreCase("BPD")){
	    	try {
				txn.setCurrency(mUser.getDefaultCurrency());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
		//if transaction had been voided, reverse out its values
		if(txn.getIsVoided()){
			mUser.updateTransaction(txn);
		    mUser.voidTransaction(txn, getApplicationContext(), false, updateBalance);
		}else{
			mUser.addTxn(txn);
			mUser.recordTransaction(txn, getApplicationContext(), false, updateBalance, updateEarliestTxn);
		}
	}
	
	/**
	 * A null result is ignored and leaves postExecuteError false. For an invalid session, the user
	 * is marked logged out and saved, the login screen opens with an invalid_session extra, and
	 * this activity finishes. Any other error code shows DIALOG_ERROR with the bundle built for
	 * that code.
	 */
	public void onPostExecute(String result){
		
		postExecuteError = false;
		
		if (result != null) {
			dataObjectResult = new DataObject(result);

			if (DisplayUtil.getDataObjectErrorCode(dataObjectResult) != null) {
				if(DisplayUtil.getDataObjectErrorCode(dataObjectResult) == ErrorCodes.INVALID_SESSION) {
					try {
						((TalnoRiaApp) getApplication()).getCurrentUser().getJsonObject().put("loggedIn", "false");
						((TalnoRiaApp) getApplication()).getCurrentUser().saveUser();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        Intent intent = new Intent().setClass(getApplicationContext(), LoginScreen.class);
			        intent.putExtra("invalid_session", "");
			        startActivity(intent);
			        Toast.makeText(this, "Session expired. Please try to login again!", Toast.LENGTH_LONG).show();
			  		finish();
				}
				else
					showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), DisplayUtil.getDataObjectErrorCode(dataObjectResult)));				
				postExecuteError = true;
			}       
		}
	}
	
	/**
	 * Formats now into currentDateTime and parses it back, so both dates use the same format and
	 * zone. It then compares with the user's last auto pull. Example: last pull 10:00:00 and now
	 * 10:06 gives current 10:01, which is after, so true. At 10:04 current becomes 9:59, so false.
	 * Exactly five minutes also gives false, since after is strict.
	 */
	public boolean isTimeToPull(){
		
	    Date current = null;
	    Date lastPull = null;
		
	    currentDateTime = TIMESTAMP_FORMAT.format(new Date());
	    
	    try {
			current = TIMESTAMP_FORMAT.parse(currentDateTime);
			lastPull = TIMESTAMP_FORMAT.parse(((TalnoRiaApp) getApplication()).getCurrentUser().getLastAutoPull());
		} catch (ParseException e) {
			e.printStackTrace();
			// A last pull that can't be read counts as long past, so a pull is due.
			lastPull = new Date(0);
		}
	    
	    // pull again once the last auto pull is more than 5 minutes old
	    current.setMinutes(current.getMinutes() - 5);
	    
		return (current.after(lastPull));
	}
	
	/**
	 * Each start and stop is reported to the application state monitor after the superclass has
	 * handled it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}
 
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
