/*
 * Shared base for the app's screens. On creation it caches the application object and its current
 * user, and it builds the progress and error dialogs that subclasses open by id with a bundle of
 * text. It parses transaction JSON from the server and applies it to the user: it adds, updates or
 * voids each transaction, then recomputes the owed totals. onPostExecute wraps a raw response,
 * sends an expired session back to the login screen, and maps other errors to dialogs. Several
 * static fields, such as actionBar, dataObjectResult and postExecuteError, are shared by every
 * instance and subclass, so each write replaces the value for all of them.
 */
package com.talnoria.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.app.Dialog;
import com.WazaBe.HoloEverywhere.app.ProgressDialog;
import com.WazaBe.HoloEverywhere.sherlock.SActivity;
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

public class BaseActivity extends SActivity {
	protected TalnoRiaApp 	mApp;
	protected User       	mUser;

	/**
	 * Dialog ids matched by the switch cases in onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_PROG  = 0;
	protected static final int DIALOG_ERROR = 1;
	
	/**
	 * Bundle keys read by getBundleString. The progress dialog uses MESSAGE and TITLE, and the
	 * error dialog uses the two ERROR_ keys.
	 */
	public static final String MESSAGE       = "message";
    public static final String TITLE         = "title";
    public static final String ERROR_MESSAGE = "error_message";
    public static final String ERROR_TITLE   = "error_title";
    
	public static ActionBar actionBar;
	public static DataObject dataObjectResult;
	public static View loadMoreView;
	/**
	 * Pattern with milliseconds and a literal letter Z. It is used both to write and to read the
	 * pull timestamps in isTimeToPull.
	 */
	public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	private JsonFactory jsonFactory = new JsonFactory();
	private JsonParser jp = null;
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Passed straight through to the user's record and void calls. Subclasses can change them
	 * before saving.
	 */
	protected boolean updateBalance = true;
	protected boolean updateEarliestTxn = false;
	
	public static boolean postExecuteError = false;
	public static String currentDateTime = null;
	public static String lastRetrieval = "";
	public static int limit = 15;
	public static boolean loadingMore = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so subclasses can use mApp and mUser as soon as their own
		// super call returns.
		mApp = ((TalnoRiaApp) getApplication());
        mUser = mApp.getCurrentUser();
        super.onCreate(savedInstanceState);
	}

	/** Get the appropriate {@link Dialog} for the given id.
     * If you create additional Dialogs, be sure to include their respective
     * case statements in this method.
     *
     * @param id Choose from defined constants
     * @param args A bundle with (optional) Message and Title
     */
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
        // Builds each dialog the first time its id is shown. The error dialog cannot be cancelled,
        // and its OK button has no listener, so pressing it only dismisses the dialog.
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

    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs on every show, so a reused dialog takes the text from the current bundle rather
        // than the one it was built with.
        switch (id) {
            case DIALOG_PROG:
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getBundleString(args, MESSAGE));
                progressDialog.setTitle(getBundleString(args, TITLE));
                progressDialog.setCancelable(false);
                break;
            case DIALOG_ERROR: {
                AlertDialog aDialog = (AlertDialog)dialog;
                aDialog.setTitle(getBundleString(args, ERROR_TITLE));
                aDialog.setMessage(getBundleString(args, ERROR_MESSAGE));
                break;
            }
        }

        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Returns an empty string for a null bundle or a missing key, so dialogs never get null text.
     */
    private String getBundleString(Bundle bundle, String key) {
        if (bundle == null) { return ""; }
        String msg = bundle.getString(key);
        return msg != null ? msg : "";
    }
    
    protected void saveLatestMultipleData(String result) {
    	TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();
    	
    	ArrayList<Transaction> transactions = null;
    	
		// JsonParseException is a kind of IOException, so it must be caught first. Only a parse
		// error shows the toast; any other IOException leaves transactions null and nothing is
		// stored.
		try {
			System.gc();
			jp = jsonFactory.createJsonParser(result);
			// Ignores JSON fields the Transaction classes do not declare instead of failing.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			transactions = mapper.readValue(jp, Transactions.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			
			Toast.makeText(BaseActivity.this, "Oops! Error while fetching pins. Please try again.", Toast.LENGTH_LONG).show();
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		if(transactions != null) {
			for(Transaction txn : transactions) {
				// Skips multi-party transactions in which the current user, compared by email
				// ignoring case, is neither sender nor receiver.
				if(txn.getIsMultiParty() && !(txn.getIsMultiParty() && (txn.sender.getEmail().equalsIgnoreCase(mUser.getEmail()) || txn.receiver.getEmail().equalsIgnoreCase(mUser.getEmail()))))
					continue;
				
				Transaction storedTxn = datasource.getTxnWithObjectId(txn.getObjectId());
				
				// A transaction not yet stored is added and recorded. One already stored is saved
				// over and updated in place.
				if(storedTxn == null) {
					mUser.addTxn(txn);
					mUser.recordTransaction(txn, getApplicationContext(), true, updateBalance, updateEarliestTxn);
				} else {
					txn.saveTxn();
					mUser.updateTransaction(txn);
				}
				
				// Voids only on the change to voided, so fetching an already voided transaction
				// again does not void it twice.
				if(txn.getIsVoided() && (storedTxn == null || !storedTxn.getIsVoided())) {
					mUser.updateTransaction(txn);
					mUser.voidTransaction(txn, getApplicationContext(), true, updateBalance);
					
					if(storedTxn != null) {
						if(storedTxn.getIsVoided()) {}
					}
				}
			}
			
			mUser.refreshUser();
			
			// Negative balances in the selected currency add up to iowe, and all others add up to
			// fowe. Balances of -10, -5 and 20 give iowe 15 after Math.abs, and fowe 20.
			double iowe = 0.00;
			double fowe = 0.00;
			
			for (Friend friend : mUser.getFriends()) {
				if (friend.getBalance(mUser.getSelectedCurrency()) < 0) {
					iowe += friend.getBalance(mUser.getSelectedCurrency());
				} else {
					fowe += friend.getBalance(mUser.getSelectedCurrency());
				}
			}
			
			iowe = Math.abs(iowe);
			
			// Setters are called only when a total changed.
			if(iowe != mUser.getSumIOwe()) {
				mUser.setSumIOwe(iowe);
			}
			
			if(fowe != mUser.getSumFriendsOwe()) {
				mUser.setSumFriendsOwe(fowe);
			}
		}
    }
    
    protected void saveLatestSingleData(DataObject result) {
		Transaction txn = null;
		
		// Reads one transaction from the serialized data. A parse error shows the toast; any other
		// failure leaves txn null, and the check below then returns.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		try {
			txn = mapper.readValue(result.getSerializedData(), Transaction.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
			
			Toast.makeText(BaseActivity.this, "Oops! Error while fetching pins. Please try again.", Toast.LENGTH_LONG).show();
			
			return;
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalDataObjectStateException e) {
			e.printStackTrace();
		}
		
		// Nothing could be read, so there is nothing to record.
		if(txn == null) {
			return;
		}
		
		// A voided transaction is updated and then voided. Any other transaction is added and
		// recorded, in both cases with false as the third argument, unlike the batch path.
		if(txn.getIsVoided()) {
			mUser.updateTransaction(txn);
			mUser.voidTransaction(txn, getApplicationContext(), false, updateBalance);
		} else {
			mUser.addTxn(txn);
			mUser.recordTransaction(txn, getApplicationContext(), false, updateBalance, updateEarliestTxn);
		}
    }
    
    public void onPostExecute(String result) {
		// Cleared on every call, so it reflects only the latest response. A null result leaves
		// dataObjectResult as it was from the previous call.
		postExecuteError = false;
		
		if(result != null) {
			dataObjectResult = new DataObject(result);

			if(dataObjectResult.getJsonObject() == null)
				Log.d("dataObjectResult.getJsonObject", "is null");
			
			// Treated as an error when the response carries an error code or its JSON has an
			// "error" key.
			if(DisplayUtil.getDataObjectErrorCode(dataObjectResult) != null || (dataObjectResult.getJsonObject() != null && dataObjectResult.getJsonObject().has("error"))) {
				if(DisplayUtil.getDataObjectErrorCode(dataObjectResult) == ErrorCodes.INVALID_SESSION) {
					try {
						// An expired session marks the stored user as logged out, opens the login
						// screen with the invalid_session extra, and closes this screen.
						mUser.getJsonObject().put("loggedIn", "false");
						mUser.saveUser();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
	        		Intent intent = new Intent().setClass(getApplicationContext(), LoginScreen.class);
	        		intent.putExtra("invalid_session", "");
	        		
	                BaseActivity.this.startActivity(intent);
	                
	                Toast.makeText(this, "Session expired. Please try to login again!", Toast.LENGTH_LONG).show();
	                
	                BaseActivity.this.finish();
	        	} else {
	        		String errorMessage = "";
	        		
	        		try {
						// A missing "error" string leaves the message empty. Error codes take
						// priority, then the two known message texts. Any other message shows no
						// dialog, but the flag below is still set.
						errorMessage = dataObjectResult.getJsonObject().getString("error");
					} catch (JSONException e) {
					}
	        		
	        		if(DisplayUtil.getDataObjectErrorCode(dataObjectResult) != null) {
		        		showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), DisplayUtil.getDataObjectErrorCode(dataObjectResult)));
	        		} else if(errorMessage.equals("This email address is already in use")){
	        			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.USER_ALREADY_EXISTS));
	        		} else if(errorMessage.contains("This Facebook ID")){
	        			showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_FACEBOOK_LINK));
	        		}
	        	}
				
				postExecuteError = true;
	        }
		}
	}
    
    /**
     * Returns true when the last pull is more than five minutes before now. A pull 10 minutes ago
     * gives true, a pull 3 minutes ago gives false, and exactly 5 minutes gives false because
     * after is strict. Now is also stored in the static currentDateTime.
     */
    public boolean isTimeToPull(String latestAutoPull) {
		Date currentDate = null;
		Date lastPullDate = null;
		
		Log.d("BaseActivity", "isTimeToPull called");
		
		// Get current date.
		currentDateTime = TIMESTAMP_FORMAT.format(new Date());
		
		// Date format parsing.
		try {
			currentDate = TIMESTAMP_FORMAT.parse(currentDateTime);
			lastPullDate = TIMESTAMP_FORMAT.parse(latestAutoPull);
		} catch (ParseException e1) {
			e1.printStackTrace();
			// A last pull that can't be read counts as long past, so a pull is due.
			lastPullDate = new Date(0);
		}
		
		// Date normalizes out-of-range minutes, so a minute value of 2 becomes 57 of the previous
		// hour.
		currentDate.setMinutes(currentDate.getMinutes() - 5);
		
		if(currentDate.after(lastPullDate)) {
			Log.d("BaseActivity", "It is time to pull");
			
			return true;
		} else {
			return false;
		}
	}
    
    public boolean isFirstTimeUser() {
    	Log.d("BaseActivity", "isFirstTimeUser called");
    	
		// A user counts as new until there is a successful login and a recorded last retrieval.
		if(!mUser.getSuccessLogin() || mUser.getLastRetrieval() == null) {
			return true;
		} else {
			return false;
		}
	}
}
