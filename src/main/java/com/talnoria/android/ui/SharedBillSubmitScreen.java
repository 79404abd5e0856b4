/*
 * Second step of creating a shared bill. It reads the total, the member lists and the payer from
 * the launching Intent and splits the total equally, spreading leftover cents over the members. It
 * shows a "split equally" tab and a "by amount" tab, and keeps the split state that the public
 * getters and update methods expose. On submit it reads the by-amount rows if that tab is focused,
 * checks that they add up to the total, and builds the sender/receivers JSON. A SendToServer task
 * posts that JSON, and this activity gets the task's callbacks as its UiListener. The running task
 * is handed across configuration changes through onRetainCustomNonConfigurationInstance and
 * reattached in onCreate.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.TabsAdapter;
import com.talnoria.android.util.UiListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UiListener so the SendToServer task started in submitTask can report its start and
 * its result back to this screen.
 */
public class SharedBillSubmitScreen extends SherlockFragmentBaseActivity implements UiListener {

    private TabsAdapter mTabsAdapter;
    private ActionBar.Tab splitEquallyTab, byAmountTab;
    private ViewPager mViewPager;
    private Button submitButton, backButton;
    private TextView actionLabel;
    private String payerEmail, payerName, description, selectedCurrency;
    private boolean hasFacebookFriend = false;
    /**
     * Parallel lists indexed by member position; index x in one list belongs to the same member as
     * index x in the others and in the amount lists.
     */
    private ArrayList<String> sharedBillMemberEmails, sharedBillMemberNames, sharedBillMemberFBUID;
    /**
     * sharedBillAmounts holds the per-member amounts that the by-amount flow can change;
     * equalAmounts keeps the initial equal split and is what gets sent when the split-equally tab
     * is focused.
     */
    private ArrayList<Double> sharedBillAmounts, equalAmounts;
    /**
     * One flag per member, set to true by updateValue; edited rows are excluded from
     * redistribution and their amounts count against the remainder.
     */
    private ArrayList<Boolean> edited;
    private double totalAmount;
    private String uploadedFileName;
    /**
     * Step used to hand out leftover cents one at a time; because it is a double, the running
     * remainder is rounded back to two places on each loop pass.
     */
    private double oneCent = .01;//1 cent
    /**
     * The most recently started request, kept across rotation so its result still reaches a live
     * activity.
     */
    private SendToServer submitTask;

    /**
     * Event names passed to setMixPanelTrackingProperties on success and on each submit attempt.
     */
    private final String MIXPANEL_TRACK_NAME_1 = "shared bill successful ";
    private final String MIXPANEL_TRACK_NAME_2 = "shared bill 2/2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);

        setContentView(mViewPager);


        actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_action_bar_submit);
        View custom_action_bar_submit = actionBar.getCustomView();
        // On large screens the whole action bar is hidden, and the back and submit buttons in its
        // custom view go with it.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            actionBar.hide();
        }


        //Hide the home icon area in the action bar
        View homeIcon = findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);

        //Back Button
        backButton = (Button) custom_action_bar_submit.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonPressed();
            }
        });

        submitButton = (Button) custom_action_bar_submit.findViewById(R.id.submit_btn);
        submitButton.setBackgroundResource(R.drawable.custom_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        actionLabel = (TextView) custom_action_bar_submit.findViewById(R.id.action_label);
        actionLabel.setText("Shared Bill (2/2)");

        selectedCurrency = getIntent().getStringExtra("selected_currency");
        uploadedFileName = getIntent().getStringExtra("uploadedFileName");

        /***Set Language***/
        String languageToLoad = "en_US";
        // Forces en_US both as the process default locale and on the base context's resources,
        // before the tab titles are read from resources.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
        /***Set Language***/

        submitTask = (SendToServer) getLastCustomNonConfigurationInstance();
        if (submitTask != null) {
            submitTask.setUiListener(this);
        }


        // Tab 0 is split equally and tab 1 is by amount; these indexes match switchTab and the
        // getCurrentFocus checks in submitTask.
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        //Add tabs
        splitEquallyTab = actionBar.newTab().setText(getResources().getString(R.string.split_equally));
        byAmountTab = actionBar.newTab().setText(getResources().getString(R.string.by_amount));


        mTabsAdapter.addTab(splitEquallyTab, SplitEquallyScreen.class, null);
        mTabsAdapter.addTab(byAmountTab, ByAmountScreen.class, null);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // The total arrives as a string extra; a missing or non-numeric value makes parseDouble
        // throw here.
        totalAmount = Double.parseDouble(getIntent().getStringExtra("total"));
        sharedBillMemberNames = getIntent().getStringArrayListExtra("shared_among_names");
        sharedBillMemberEmails = getIntent().getStringArrayListExtra("shared_among_emails");
        sharedBillMemberFBUID = getIntent().getStringArrayListExtra("shared_among_fbuids");
        //Split the total equally, spreading the leftover cents over the members

        edited = new ArrayList<Boolean>();

        sharedBillAmounts = new ArrayList<Double>();
        equalAmounts = new ArrayList<Double>();

        // Worked example: 10.00 among 3 gives 3.33 each and a remainder of 0.01, so the first
        // member gets 3.34 and the others 3.33. For 0.05 among 3, each share is 0.02 and the
        // remainder is -0.01, so the first gets 0.01. An empty member list makes the division
        // non-finite, and BigDecimal throws NumberFormatException.
        double equalValue = new BigDecimal((totalAmount / (double) sharedBillMemberEmails.size())).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
        double centRemainder = totalAmount - (equalValue * sharedBillMemberEmails.size());
        for (int x = 0; x < sharedBillMemberEmails.size(); x++) {
            // Rounding the remainder on each pass removes floating noise, so it reaches exactly
            // zero after the last cent is handed out.
            centRemainder = new BigDecimal(centRemainder).setScale(2, RoundingMode.HALF_UP).doubleValue();
            if (centRemainder > 0) {
                double share = new BigDecimal(equalValue + oneCent).setScale(2, RoundingMode.HALF_UP).doubleValue();
                sharedBillAmounts.add(share);
                equalAmounts.add(share);
                centRemainder -= oneCent;
            } else if (centRemainder < 0) {
                double share = new BigDecimal(equalValue - oneCent).setScale(2, RoundingMode.HALF_UP).doubleValue();
                sharedBillAmounts.add(share);
                equalAmounts.add(share);
                centRemainder += oneCent;
            } else {
                sharedBillAmounts.add(equalValue);
                equalAmounts.add(equalValue);
            }
            // Every row starts unedited, so all of them take part in the first redistribution.
            edited.add(false);
        }

        // Description falls back to an empty string; payer values are read as given and may be
        // null.
        description = getIntent().hasExtra("description") ? getIntent().getStringExtra("description") : "";
        payerEmail = getIntent().getStringExtra("payer");
        payerName = getIntent().getStringExtra("payer_name");


    }


    /**
     * Closes the screen without setting a result.
     */
    public void onBackButtonPressed() {
        finish();
    }

    /**
     * Selects a tab by its adapter index; any index other than 0 or 1 is ignored.
     */
    public void switchTab(int index) {
        switch (index) {
            case 0:
                mTabsAdapter.onTabSelected(splitEquallyTab, null);
                break;
            case 1:
                mTabsAdapter.onTabSelected(byAmountTab, null);
                break;
        }
    }

    public String getSelectedCurrency() {
        return selectedCurrency;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * The getters return the activity's own list objects, so a caller that changes a list changes
     * this screen's state.
     */
    public ArrayList<String> getSharedBillMemberEmails() {
        return sharedBillMemberEmails;
    }

    public ArrayList<String> getSharedBillMemberNames() {
        return sharedBillMemberNames;
    }

    public ArrayList<String> getSharedBillMemberFbuids() {
        return sharedBillMemberFBUID;
    }

    public ArrayList<Double> getSharedBillAmounts() {
        return sharedBillAmounts;
    }

    public ArrayList<Boolean> getEdited() {
        return edited;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Records a user-entered amount and marks the row as edited, so getRemainder counts it and
     * updateFields stops overwriting it.
     */
    public void updateValue(int pos, double newValue) {
        sharedBillAmounts.set(pos, newValue);
        edited.set(pos, true);
    }

    /**
     * Returns what is left for the unedited rows: total minus the sum of edited rows. With a total
     * of 30 and one row edited to 12, it gives 18; it goes negative when the edited rows exceed
     * the total.
     */
    public double getRemainder() {
        double total = 0;
        for (int x = 0; x < sharedBillAmounts.size(); x++) {
            if (edited.get(x)) {
                total += sharedBillAmounts.get(x);
            }
        }
        return totalAmount - total;
    }

    public int getTotalUnedited() {
        int total = 0;
        for (int x = 0; x < edited.size(); x++) {
            if (!edited.get(x)) total++;
        }
        return total;
    }

    /**
     * Rounds the given sum to two places and compares it exactly with totalAmount, so a sum of
     * 9.999 counts as 10.00.
     */
    public boolean checkTotalAmount(double total) {
        if (new BigDecimal(total).setScale(2, RoundingMode.HALF_UP).doubleValue() == totalAmount) {
            return true;
        }
        return false;
    }

    public String getPayerName() {
        return payerName;
    }

    /**
     * Spreads the remainder over the unedited rows, as onCreate does, and marks auto-filled rows
     * yellow and edited rows plain. Example: total 20, 4 members, one row edited to 10.00 leaves
     * 10 over 3 rows, so the first unedited row gets 3.34 and the others 3.33. Only the displayed
     * text changes; sharedBillAmounts keeps its values until submitTask reads the rows again.
     */
    public void updateFields() {
        if (getTotalUnedited() > 0) {
            double remainder = new BigDecimal(getRemainder()).setScale(2, RoundingMode.HALF_UP).doubleValue();
            double equalAmount = new BigDecimal(remainder / (double) getTotalUnedited()).setScale(2, RoundingMode.HALF_UP).doubleValue();
            double centRemainder = getRemainder() - (equalAmount * getTotalUnedited());

            // Row x of the adapter is read from child view x of the list, so adapter positions and
            // child indexes must line up.
            for (int x = 0; x < ByAmountScreen.sharedBillList.getAdapter().getCount(); x++) {
                View view = ByAmountScreen.sharedBillList.getChildAt(x);
                EditText value = (EditText) view.findViewById(R.id.friend_txn_value);
                centRemainder = new BigDecimal(centRemainder).setScale(2, RoundingMode.HALF_UP).doubleValue();
                if (!edited.get(x)) {
                    if (centRemainder > 0) {
                        value.setText(CurrencyFormatter.format(selectedCurrency, new BigDecimal(equalAmount + oneCent).setScale(2, RoundingMode.HALF_DOWN).doubleValue()));
                        centRemainder -= oneCent;
                    } else if (centRemainder < 0) {
                        value.setText(CurrencyFormatter.format(selectedCurrency, new BigDecimal(equalAmount - oneCent).setScale(2, RoundingMode.HALF_UP).doubleValue()));
                        centRemainder += oneCent;
                    } else {
                        value.setText(CurrencyFormatter.format(selectedCurrency, new BigDecimal(equalAmount).setScale(2, RoundingMode.HALF_UP).doubleValue()));
                    }
                    value.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edges_yellow));
                } else {
                    value.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edges));
                }
            }
        }
    }

    /**
     * Strips the currency symbol, spaces and commas, then accepts the text if Double.parseDouble
     * can read it. With symbol S, "S1,234.50" becomes "1234.50"; forms such as "1e3" are accepted
     * as well.
     */
    public boolean isValidAmount(String amount) {
        // The symbol is removed twice, as literal text.
        String sAmount = amount.replace(CurrencyFormatter.getCurrencySymbolFromCode(getSelectedCurrency()), "");
        String s = sAmount.replace(CurrencyFormatter.getCurrencySymbolFromCode(getSelectedCurrency()), "").replaceAll(" ", "").replaceAll(",", "");
        try {
            Double.parseDouble(s);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Called for one row: it reformats the entered text, records the amount as edited, and then
     * either marks the row red or redistributes the remainder over the other rows.
     */
    public void updateField(int position) {
        View view = ByAmountScreen.sharedBillList.getChildAt(position);

        EditText value = (EditText) view.findViewById(R.id.friend_txn_value);

        if (value.getText().length() > 0) {
            //Check Valid Amount.
            if (value.getText().toString().length() > 0) {
                if (isValidAmount(value.getText().toString())) {
                    double dAmount = getDoubleFromString(value.getText().toString());
                    value.setText(CurrencyFormatter.format(selectedCurrency, new BigDecimal(dAmount).setScale(2, RoundingMode.HALF_UP).doubleValue()));
                } else {
                    // After this error dialog, the code below still runs; getDoubleFromString
                    // returns 0 for the bad text, so the row is recorded as 0 and marked edited.
                    showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_INVALID_VALUE));
                }
            }


            if (value.getText().length() > 0) {
                double amount = new BigDecimal(getDoubleFromString(value.getText().toString())).setScale(2, RoundingMode.HALF_UP).doubleValue();
                updateValue(position, amount);
                // Red when the rows are over the total (total 10, one row set to 12), or when
                // money is left over but no unedited row remains to take it.
                if (getRemainder() < 0) {
                    value.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.rounded_edges_red));
                } else if (getRemainder() > 0 && getTotalUnedited() < 1) {
                    value.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.rounded_edges_red));
                } else {
                    updateFields();
                }

            }
        }
    }

    /**
     * Checks the payer first and then each member whose fbuid is non-null; it returns true on the
     * first one the current user is a Facebook friend of. The payer's fbuid field is filled from
     * payerEmail, which submitTask also treats as possibly holding an fbuid.
     */
    public boolean hasFacebookFriend(ArrayList<String> names, ArrayList<String> fbuid) {

        JSONObject payerObj = new JSONObject();
        try {
            payerObj.put("fbuid", payerEmail);
            payerObj.put("name", getIntent().getStringExtra("payer_fullname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (((TalnoRiaApp) getApplication()).getCurrentUser().isFacebookFriend(payerObj)) {
            return true;
        }

        for (int x = 0; x < fbuid.size(); x++) {
            if (fbuid.get(x) != null) {
                JSONObject memberObj = new JSONObject();
                try {
                    memberObj.put("fbuid", fbuid.get(x));
                    memberObj.put("name", names.get(x));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (((TalnoRiaApp) getApplication()).getCurrentUser().isFacebookFriend(memberObj)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The flag is set only when a friend is found and the user has posting to Facebook turned on;
     * the submit goes ahead either way.
     */
    public void validateFacebookUsers() {
        if (hasFacebookFriend(sharedBillMemberNames, sharedBillMemberFBUID)) {
            if (((TalnoRiaApp) getApplication()).getCurrentUser().getPostToFacebook()) {
                hasFacebookFriend = true;
            }
        }
        submitTask();
    }

    public void onSubmit() {
        // Clears an error dialog left from an earlier attempt before validating again.
        removeDialog(DIALOG_ERROR);
        validateFacebookUsers();
    }


    /**
     * Applies the same cleaning as isValidAmount but returns 0 when parsing fails, so callers
     * check isValidAmount first when 0 must not be taken as an entered amount.
     */
    public double getDoubleFromString(String amount) {
        String currencySymbol = CurrencyFormatter.getCurrencySymbolFromCode(getSelectedCurrency());
        String sAmount = amount.replace(currencySymbol, "");
        String s = sAmount.replace(currencySymbol, "").replaceAll(" ", "").replaceAll(",", "");
        double dAmount = 0;
        try {
            dAmount = Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dAmount;
    }

    /**
     * Builds and sends the shared-bill request. On the by-amount tab it first reads every row
     * again and checks that they sum to the total; a mismatch or an amount of 10,000,000 or more
     * stops the send.
     */
    public void submitTask() {
        double rowsTotal = 0;
        // Empty or invalid rows count as 0 and overwrite sharedBillAmounts, so amounts typed but
        // not yet committed through updateField still reach the request.
        if (mTabsAdapter.getCurrentFocus() == 1) {
            for (int x = 0; x < ByAmountScreen.sharedBillList.getAdapter().getCount(); x++) {
                View view = ByAmountScreen.sharedBillList.getChildAt(x);

                EditText value = (EditText) view.findViewById(R.id.friend_txn_value);
                double amount = 0;
                if (value.getText().toString().length() > 0) {
                    //Convert the valid amount into a double and set the amount.
                    if (isValidAmount(value.getText().toString())) {
                        amount = getDoubleFromString(value.getText().toString());
                        value.setText(CurrencyFormatter.format(selectedCurrency, new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).doubleValue()));
                    }

                }
                sharedBillAmounts.set(x, amount);
                rowsTotal += amount;
            }
        }


        JSONArray receiversArray = new JSONArray();
        if (mTabsAdapter.getCurrentFocus() == 1) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("hit submit on split by amount", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);

            // On a mismatch, the dialog offers to adopt the row sum as the new total and returns
            // without sending. "Use New Total" updates totalAmount, so the next tap on submit
            // passes this check.
            if (!checkTotalAmount(rowsTotal)) {
                final double total = rowsTotal;
                AlertDialog.Builder errorTotalAmount = new AlertDialog.Builder(this);
                errorTotalAmount.setTitle(getResources().getString(R.string.error_title));
                View layoutTitle = LayoutInflater.from(this).inflate(R.layout.error_total_dialog);
                errorTotalAmount.setView(layoutTitle);
                errorTotalAmount.setPositiveButton("Use New Total", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ByAmountScreen.totalValue.setText(CurrencyFormatter.format(selectedCurrency, new BigDecimal(total).setScale(2, RoundingMode.HALF_UP).doubleValue()));
                        ByAmountScreen.payer.setText(getPayerName() + " paid");
                        totalAmount = new BigDecimal(total).setScale(2, RoundingMode.HALF_UP).doubleValue();
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
                        for (int x = 0; x < ByAmountScreen.sharedBillList.getAdapter().getCount(); x++) {
                            View view = ByAmountScreen.sharedBillList.getChildAt(x);

                            EditText value = (EditText) view.findViewById(R.id.friend_txn_value);
                            value.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edges));
                        }
                    }
                });

                errorTotalAmount.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });


                AlertDialog alert = errorTotalAmount.create();
                alert.show();
                return;
            } else {
                // Totals of 10,000,000 or more are rejected with an error dialog.
                if (rowsTotal >= 10000000) {
                    showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_VALUE_AMOUNT));
                    return;
                }
            }
        } else if (mTabsAdapter.getCurrentFocus() == 0) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("hit submit on split equally", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);
        }
        for (int x = 0; x < sharedBillMemberEmails.size(); x++) {
            JSONObject receiver = new JSONObject();
            try {
                // An fbuid is preferred unless it is null or the literal text "null"; otherwise
                // the member is identified by email.
                if (sharedBillMemberFBUID.get(x) != null && !sharedBillMemberFBUID.get(x).equalsIgnoreCase("null")) {
                    receiver.put("fbuid", sharedBillMemberFBUID.get(x));
                } else {
                    receiver.put("email", sharedBillMemberEmails.get(x));
                }

                // Amounts edited on the by-amount tab are sent only when that tab is focused;
                // otherwise the original equal split is used.
                if (mTabsAdapter.getCurrentFocus() == 1) {
                    receiver.put("amount", sharedBillAmounts.get(x));
                } else {
                    receiver.put("amount", equalAmounts.get(x));
                }
                receiversArray.put(receiver);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        DataObject dataObject = new DataObject();
        JSONObject dataJson = dataObject.getJsonObject();
        JSONObject senderObj = new JSONObject();
        try {
            // The payer value is sent as an email when it matches the email pattern, and as an
            // fbuid otherwise.
            if (!Patterns.EMAIL_ADDRESS.matcher(payerEmail).matches()) {
                senderObj.put("fbuid", payerEmail);
            } else {
                senderObj.put("email", payerEmail);
            }
            dataJson.put(Transaction.SENDER, senderObj);
            dataJson.put(Transaction.RECEIVERS, receiversArray);
            dataJson.put(Transaction.AMOUNT, new BigDecimal(totalAmount).setScale(2, RoundingMode.HALF_UP));
            dataJson.put(Transaction.MESSAGE, description);
            dataJson.put(Transaction.CURRENCY, selectedCurrency);
            // The image URL joins the bucket URL constant, the current user's wrapper id and the
            // uploaded file name.
            if (uploadedFileName != null && uploadedFileName.length() > 0) {
                dataJson.put(Transaction.IMAGE_URL, Constants.S3_BUCKET_URL + "/" + TalnoRiaApp.getInstance().getCurrentUser().getWrapperId() + "/" + uploadedFileName);
            }


            // happenedAt is forwarded as the string it arrived as, only when the extra is present.
            if (this.getIntent().hasExtra("happenedAt")) {
                dataJson.put(Transaction.HAPPENED_AT, this.getIntent().getStringExtra("happenedAt"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateBalance = true;
        CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.CREATE_MULTIPARTY_TRANSACTION, 'P');
        commObject.setDataObject(dataObject);
        //execute Async Task
        submitTask = new SendToServer(getApplicationContext());
        submitTask.setUiListener(this);
        submitTask.execute(commObject);
    }

    @Deprecated
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (submitTask != null) {
            submitTask.removeUiListener();
        }
        return submitTask;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the detail screen opened in onPostExecute; when it returns, whatever
        // its result code, this screen passes RESULT_OK with its own intent up to its caller and
        // closes.
        switch (requestCode) {
            case 0:
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelled(DataObject result) {

    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        dismissDialog(DIALOG_PROG);

        if (result != null && !postExecuteError) {
            JSONObject properties = new JSONObject();
            ((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, properties);
            ((TalnoRiaApp) getApplication()).getCurrentUser().setSelectedCurrency(selectedCurrency);

            saveLatestMultipleData(result);

            Intent intent = new Intent().setClass(getApplicationContext(), ViewMultiPartyTransactionDetailScreen.class);
            intent.putExtra("after_create", "");
            intent.putExtra("result", result);
            intent.putExtra("hasFacebookFriend", hasFacebookFriend);

            startActivityForResult(intent, 0);

            Toast.makeText(this, "Woohoo! Your bill was pinned.", Toast.LENGTH_LONG).show();

        }

    }

    @Override
    public void onPreExecute() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.submitting));
        args.putString("title", getString(R.string.app_name));
        showDialog(DIALOG_PROG, args);
    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }
}
