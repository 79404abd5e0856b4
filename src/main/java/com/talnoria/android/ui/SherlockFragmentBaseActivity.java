/*
 * Base activity for the app's screens. It builds progress and error dialogs from Bundle arguments
 * and merges transaction JSON from the server into the current user's stored data. It also reacts
 * to server results that carry error codes and decides whether an automatic pull is due. Many
 * fields are static, so postExecuteError, dataObjectResult and currentDateTime are shared by every
 * screen built on it. Subclasses set updateBalance, updateEarliestTxn and processNotifications
 * before calling the save methods, and read postExecuteError and dataObjectResult after calling
 * onPostExecute.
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
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

/**
 * Parent class of activity screens.
 */

public class SherlockFragmentBaseActivity extends SActivity {
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and any
     * other id gets a null dialog.
     */
    protected static final int DIALOG_PROG = 0;
    protected static final int DIALOG_ERROR = 1;

    /**
     * Bundle keys read through getBundleString; the first two fill the progress dialog and the
     * ERROR_ keys fill the error dialog.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String ERROR_TITLE = "error_title";
    public static final String ERROR_MESSAGE = "error_message";
    /**
     * The trailing 'Z' is quoted, so it is a literal letter and no time-zone conversion happens:
     * times are written and read in the device's default zone. The same instance is shared by
     * every caller.
     */
    public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static ActionBar actionBar;
    /**
     * Reset to false at the start of every onPostExecute call and set to true when the result
     * carries an error code, except the early return for a network error before any successful
     * login.
     */
    public static boolean postExecuteError = false;
    /**
     * Holds the last result wrapped by onPostExecute, whether or not it carried an error code.
     */
    public static DataObject dataObjectResult;
    private JsonFactory jsonFactory = new JsonFactory();
    private JsonParser jp = null;
    protected ObjectMapper mapper = new ObjectMapper();
    /**
     * Counts new transactions plus stored ones that have just become voided;
     * saveLatestMultipleData resets it on every call.
     */
    protected int totalProcessedTxn = 0;
    /**
     * Written by isTimeToPull with the current time, formatted by TIMESTAMP_FORMAT.
     */
    public static String currentDateTime = null;
    /**
     * Passed through to recordTransaction and voidTransaction on the User.
     */
    protected boolean updateBalance = true;
    public static String lastRetrieval = "";
    public static int limit = 15;
    public static boolean loadingMore = false;
    public static View loadMoreView;
    /**
     * Passed as the last argument to recordTransaction.
     */
    protected boolean updateEarliestTxn = false;
    protected boolean shouldOverwriteCurrency = false;
    /**
     * When true, a batch holding exactly one transaction switches the user's selected currency to
     * that transaction's currency. saveLatestMultipleData clears it at the end, but a parse
     * failure returns before the clear, so the flag carries over to the next call.
     */
    protected boolean processNotifications = false;

    /**
     * Runs once per id. Text comes from the args, and a missing bundle or key shows an empty
     * string.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getBundleString(args,
                        MESSAGE));
                ((ProgressDialog) dialog).setTitle(getBundleString(args, TITLE));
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
     * Runs before every showDialog, so a reused dialog is retitled with that call's args. The
     * progress dialog is made non-cancelable here.
     */
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_PROG:
                ((ProgressDialog) dialog).setMessage(getBundleString(args,
                        MESSAGE));
                ((ProgressDialog) dialog).setTitle(getBundleString(args, TITLE));
                ((ProgressDialog) dialog).setCancelable(false);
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
     * Never returns null: a null bundle or an absent key both give "", so dialog setters always
     * get a string.
     */
    private String getBundleString(Bundle bundle, String key) {
        String msg;
        if (bundle == null) {
            msg = "";
        } else {
            msg = bundle.getString(key);
            if (msg == null) {
                msg = "";
            }
        }
        return msg;
    }

    /*
     * Add or Store the latest transaction in the DB. If txn is already present
     * then update it else add it.
     */

    protected void saveLatestMultipleData(String result) {
        // Parses a JSON array of transactions and, for each one, inserts it if no stored row has
        // its object id or updates the stored row otherwise. It then applies voids, refreshes the
        // user and recomputes the owe totals from the friends' balances.
        Transactions transactions = null;
        Transaction storedTxn;
        double iowe = 0;
        double fowe = 0;

        User mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
        totalProcessedTxn = 0;
        TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();
        try {
            System.gc();
            // Unknown properties are ignored so that extra fields from the server do not make
            // parsing fail.
            this.jp = jsonFactory.createJsonParser(result);
            this.mapper
                    .configure(
                            DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false);
            transactions = this.mapper.readValue(this.jp, Transactions.class);

        } catch (JsonParseException e) {
            e.printStackTrace();
            // The toast is posted through runOnUiThread so it can also be shown when this method
            // runs on a background thread.
            SherlockFragmentBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            SherlockFragmentBaseActivity.this,
                            "Oops! Error while fetching pins. Please try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
            // Returning here leaves the user, the totals and processNotifications untouched.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            SherlockFragmentBaseActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            SherlockFragmentBaseActivity.this,
                            "Oops! Error while fetching pins. Please try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        if (transactions != null) {
            for (Transaction txn : transactions) {
                // Multi-party transactions in which the current user is neither sender nor
                // receiver are skipped entirely, with no insert, void or count.
                if ((txn.getIsMultiParty())
                        && !(txn.sender.getEmail().equalsIgnoreCase(mUser
                                .getEmail()))
                        && !(txn.receiver.getEmail().equalsIgnoreCase(mUser
                                .getEmail()))) {
                    continue;
                }

                // The result of this lookup decides between insert and update, and later whether a
                // void is new.
                storedTxn = datasource.getTxnWithObjectId(txn.getObjectId());
                if (processNotifications
                        && ((mUser.getSelectedCurrency() != txn.getCurrency()))
                        && (transactions.size() == 1)) {
                    mUser.setSelectedCurrency(txn.getCurrency());
                }
                // A "BPD" currency is replaced with the user's default before saving; if that
                // throws, the transaction keeps "BPD".
                if (txn.getCurrency().equalsIgnoreCase("BPD")) {
                    try {
                        txn.setCurrency(mUser.getDefaultCurrency());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Only new transactions are counted here; updates of stored ones are not.
                if (storedTxn == null) {
                    mUser.addTxn(txn);
                    mUser.recordTransaction(txn, getApplicationContext(), true,
                            updateBalance, updateEarliestTxn);
                    totalProcessedTxn++;
                } else {
                    txn.saveTxn();
                    mUser.updateTransaction(txn);
                }
                // A void is applied only once: to a new transaction or to a stored one not yet
                // voided. A new voided transaction was already counted at insert, so only the
                // stored one becomes a second count. Example: new voided counts 1, stored unvoided
                // now voided counts 1, stored already voided counts 0.
                if (txn.getIsVoided()) {
                    if ((storedTxn == null) || !storedTxn.getIsVoided()) {
                        mUser.updateTransaction(txn);
                        mUser.voidTransaction(txn, getApplicationContext(),
                                true, updateBalance);
                        if ((storedTxn != null) && !storedTxn.getIsVoided()) {
                            totalProcessedTxn++;
                        }
                    }
                }
            }
            mUser.refreshUser();

            // Negative balances add to iowe and zero or positive ones to fowe, in the selected
            // currency. Example: balances -20, 5, -10 and 0 give iowe -30, made 30 below, and fowe
            // 5.
            for (Friend friend : mUser.getFriends()) {
                if (friend.getBalance(mUser.getSelectedCurrency()) < 0) {
                    iowe = iowe + friend.getBalance(mUser.getSelectedCurrency());
                } else {
                    fowe = fowe + friend.getBalance(mUser.getSelectedCurrency());
                }
            }

            iowe = Math.abs(iowe);
            // The totals are written only when they differ from the stored values.
            if (iowe != mUser.getSumIOwe()) {
                mUser.setSumIOwe(iowe);
            }
            if (fowe != mUser.getSumFriendsOwe()) {
                mUser.setSumFriendsOwe(fowe);
            }
        }
        processNotifications = false;
    }

    protected void saveLatestSingleData(DataObject result) {
        // Reads one transaction from the DataObject's serialized data. A JSON syntax error shows a
        // toast directly, so this must run on the UI thread; mapping, IO and state errors leave
        // txn null.
        Transaction txn = null;

        User mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
        this.mapper
                .configure(
                        DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);
        try {
            txn = this.mapper.readValue(result.getSerializedData(),
                    Transaction.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            Toast.makeText(this,
                    "Oops! Error while fetching pins. Please try again.",
                    Toast.LENGTH_LONG).show();
            return;
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalDataObjectStateException e) {
            e.printStackTrace();
        }

        // Nothing could be read, so there is nothing to record.
        if (txn == null) {
            return;
        }

        // Same "BPD" substitution as in the batch path.
        if (txn.getCurrency().equalsIgnoreCase("BPD")) {
            try {
                txn.setCurrency(mUser.getDefaultCurrency());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A voided transaction is updated and then voided, and any other is added and recorded.
        // Both pass false as the third argument, where the batch path passes true.
        if (txn.getIsVoided()) {
            mUser.updateTransaction(txn);
            mUser.voidTransaction(txn, getApplicationContext(), false,
                    updateBalance);
        } else {
            mUser.addTxn(txn);
            mUser.recordTransaction(txn, getApplicationContext(), false,
                    updateBalance, updateEarliestTxn);
        }
    }

    /**
     * Acts only for a logged-in user and a non-null result. The result is wrapped and kept in the
     * static dataObjectResult before its error code is checked.
     */
    public void onPostExecute(String result) {
        postExecuteError = false;

        User mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
        if (mUser.isUserLoggedIn()) {
            if (result != null) {
                dataObjectResult = new DataObject(result);
                if (DisplayUtil.getDataObjectErrorCode(dataObjectResult) != null) {
                    // On an invalid session the user is marked logged out and saved. The login
                    // screen opens with an "invalid_session" extra, and this activity finishes.
                    if (DisplayUtil.getDataObjectErrorCode(dataObjectResult) == ErrorCodes.INVALID_SESSION) {
                        try {
                            mUser.getJsonObject().put("loggedIn", "false");
                            mUser.saveUser();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent().setClass(
                                getApplicationContext(), LoginScreen.class);
                        intent.putExtra("invalid_session", "");
                        startActivity(intent);
                        Toast.makeText(getApplicationContext(),
                                "Session expired. Please try to login again!",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (DisplayUtil.getDataObjectErrorCode(dataObjectResult) == ErrorCodes.ERROR_NETWORK_ISSUE) {
                        // The error dialog is shown only while the activity is not finishing, to
                        // avoid showing a dialog over a closing screen.
                        if (!isFinishing()) {
                            showDialog(
                                    DIALOG_ERROR,
                                    DisplayUtil.getErrorBundle(
                                            getApplicationContext(),
                                            DisplayUtil
                                                    .getDataObjectErrorCode(dataObjectResult)));

                        }
                        // Before any successful login, a network error returns here, so
                        // postExecuteError stays false for this result.
                        if (!mUser.getSuccessLogin()) {
                            return;
                        }
                    } else {
                        if (!isFinishing()) {
                            showDialog(
                                    DIALOG_ERROR,
                                    DisplayUtil.getErrorBundle(
                                            getApplicationContext(),
                                            DisplayUtil
                                                    .getDataObjectErrorCode(dataObjectResult)));
                        }
                    }
                    // Reached for an invalid session, for other error codes and for a network
                    // error after a successful login.
                    postExecuteError = true;
                }
            }
        }
    }

    /**
     * Returns true when more than five minutes have passed since latestAutoPull. Example: last
     * pull at 10:00:00.000 and now 10:04 gives 09:59, which is not after it, so false; now 10:06
     * gives 10:01, so true.
     */
    public boolean isTimeToPull(String latestAutoPull) {
        Date currentDate = null;
        Date lastPullDate = null;
        boolean response = false;
        // The formatted current time is also kept in the static currentDateTime for callers.
        currentDateTime = TIMESTAMP_FORMAT.format(new Date());
        try {
            currentDate = TIMESTAMP_FORMAT.parse(currentDateTime);
            lastPullDate = TIMESTAMP_FORMAT.parse(latestAutoPull);

        } catch (ParseException e) {
            e.printStackTrace();
            // A last pull that can't be read counts as long past, so a pull is due.
            lastPullDate = new Date(0);
        }

        // Moving the current time back five minutes, rather than the last pull forward, gives the
        // same five-minute window.
        currentDate.setMinutes(currentDate.getMinutes() - 5);
        if (currentDate.after(lastPullDate)) {
            Log.d("BaseActivity", "It is time to pull");
            response = true;
        } else {
            response = false;
        }
        return response;
    }

    /**
     * A user counts as returning only with both a successful login and a stored last retrieval;
     * missing either means first time.
     */
    public boolean isFirstTimeUser() {
        User mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();
        if (mUser.getSuccessLogin() && (mUser.getLastRetrieval() != null)) {
            return false;
        } else {
            return true;
        }
    }
}
