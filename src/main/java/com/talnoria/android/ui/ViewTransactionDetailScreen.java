/*
 * Shows one transaction with a friend, read from the shared data source by the "txn" and "friend"
 * intent extras, and offers settle-up and void actions from both buttons and the overflow menu.
 * Settling up hands the transaction's fields to a payment screen. Voiding asks for confirmation,
 * then runs a SendToServer task with this activity as its UiListener, so onPreExecute shows a
 * progress dialog and onPostExecute updates the screen. The running task is passed across
 * configuration changes and reattached in onCreate. A voided transaction is drawn with
 * strikethrough text and loses its action buttons and menu items, both at creation and after a
 * successful void.
 */
package com.talnoria.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.UiListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTransactionDetailScreen extends BaseActivity implements UiListener {

    private TextView email;
    private TextView name;
    private TextView status;
    private TextView value;
    private TextView description;
    private TextView details;
    private TextView forLabel;
    private TextView onLabel;
    private TextView onDate;
    private Button voidButton;
    private Button settleUpButton;
    private Button backButton;
    private TextView imageName;
    private ImageView avpic;
    private ImageView clipIcon;
    private Transaction selectedTxn;
    private Friend selectedFriend;
    private TextView actionLabel;
    private Menu menu;
 
    private LinearLayout friendField;

    /**
     * Non-null once a void has been confirmed or when a task was carried over from the previous
     * instance through onRetainCustomNonConfigurationInstance.
     */
    private SendToServer voidTask = null;

    /**
     * Tracking event names. The button and the overflow menu send the same name for settle-up or
     * void and differ only in the property key.
     */
    private final String MIXPANEL_TRACK_NAME_1 = "Void Successful";
    private final String MIXPANEL_TRACK_NAME_2 = "selecting settled up";
    private final String MIXPANEL_TRACK_NAME_3 = "transaction void";
	private final String MIXPANEL_TRACK_NAME_4 = "shared bill from txn summary";
    
    private TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.view_transaction);
        
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_action_bar_sub);
        
		backButton = (Button)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        actionLabel = (TextView)findViewById(R.id.action_label);

        // Replaces the process-wide default locale and the base context's resource configuration
        // before any text on this screen is set.
        String languageToLoad  = "en_US";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);

        // Returns the task retained by the previous instance, or null on a fresh launch;
        // reattaching the listener lets its remaining callbacks reach this activity.
        voidTask = (SendToServer) getLastCustomNonConfigurationInstance();

        if(voidTask != null) {
            voidTask.setUiListener(this);
        }

        // Needs intent extras whose "txn" and "friend" values match stored records, because both
        // results are dereferenced below without checks.
        selectedTxn = dataStore.getTxnWithObjectId(getIntent().getExtras().getString("txn"));
        selectedFriend = dataStore.getFriendWithEmail(getIntent().getExtras().getString("friend"));

        friendField = (LinearLayout) findViewById(R.id.friend_info_layout);
        avpic = (ImageView) findViewById(R.id.txn_friend_avpic);
        clipIcon = (ImageView) findViewById(R.id.clip_icon);
        name = (TextView) findViewById(R.id.txn_friend_name);
        email = (TextView) findViewById(R.id.txn_friend_email);
        status = (TextView) findViewById(R.id.txn_status);
        value = (TextView) findViewById(R.id.txn_value);
        forLabel = (TextView) findViewById(R.id.txn_for_label);
        onLabel = (TextView) findViewById(R.id.txn_on_label);
        onDate = (TextView) findViewById(R.id.txn_on_date);
        description = (TextView) findViewById(R.id.txn_for_description);
        details = (TextView) findViewById(R.id.txn_details);
        imageName = (TextView)findViewById(R.id.image_name);
        
        //user picture
    	ImageUtil.replaceFriendImage(avpic, selectedFriend.getEmail());
        
        // Name and email text come straight from the extras, not from selectedFriend.
        name.setText(getIntent().getExtras().getString("name"));
        email.setText(getIntent().getExtras().getString("email"));
        status.setText(selectedTxn.getTypeLabel(mUser.getEmail()));
        if(selectedTxn.getTypeLabel(mUser.getEmail()).equalsIgnoreCase("I owe") || 
    			selectedTxn.getTypeLabel(mUser.getEmail()).equalsIgnoreCase("paid me")) {
    		status.setTextColor(getResources().getColor(R.color.spinner_i_owe));
    	} else {
    		status.setTextColor(getResources().getColor(R.color.spinner_friend_owes));
    	}
        value.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), selectedTxn.getAmount()));
        // Calls isEmpty directly, so the message must be non-null here. A non-empty message also
        // becomes the action bar title.
        if(!selectedTxn.getMessage().isEmpty()) {
            description.setText(selectedTxn.getMessage());
            actionLabel.setText(selectedTxn.getMessage());
            onDate.setText(selectedTxn.getHappenedAt());
        } else {
            description.setVisibility(View.GONE);
        }
        
        // A null or empty happenedAt hides the date row. Otherwise the formatted value replaces
        // the raw text set just above.
        if(selectedTxn.getHappenedAt() == null || selectedTxn.getHappenedAt().isEmpty()) {
        	onLabel.setVisibility(View.GONE);
        	onDate.setVisibility(View.GONE);
        }
        else {
        	onDate.setText(selectedTxn.displayHappenedAt());
        }
        if(selectedTxn.getIsVoided()) {
            // OR-ing the flag keeps the view's existing paint flags and adds only strikethrough.
            status.setPaintFlags(status.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            onDate.setPaintFlags(onDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            onLabel.setPaintFlags(onLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            value.setPaintFlags(value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            forLabel.setPaintFlags(forLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if(selectedTxn.getMessage() != null)
                description.setPaintFlags(description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        details.setText(selectedTxn.getDetails(true, mUser.getEmail()));
        
        // Opens the friend screen keyed by the "email" extra, not by selectedFriend.
        friendField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(ViewTransactionDetailScreen.this,
						ViewFriendScreen.class);
				intent.putExtra("friend",
						ViewTransactionDetailScreen.this.getIntent().getExtras().getString("email"));
				startActivity(intent);

			}
		});

        settleUpButton = (Button) findViewById(R.id.settle_up_button);
        voidButton = (Button) findViewById(R.id.void_button);

        settleUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Logs the settle-up event with a key marking the summary button as its source
                // before acting.
                JSONObject propSettledFromTxnSummaryButton = new JSONObject();
                try {
                    propSettledFromTxnSummaryButton.put("txn summary button","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, propSettledFromTxnSummaryButton);

                onSettleUp();
            }
        });
        
        voidButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern for void. The event is logged even if the confirmation dialog is
                // later cancelled.
                JSONObject propVoidFromTxnSummaryButton = new JSONObject();
                try {
                    propVoidFromTxnSummaryButton.put("transaction summary button","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, propVoidFromTxnSummaryButton);

                onVoid();
            }
        });

        // A voided transaction has nothing left to act on, so both buttons are hidden.
        if(selectedTxn.getIsVoided()) {
            settleUpButton.setVisibility(View.GONE);
            voidButton.setVisibility(View.GONE);
        }

        if(selectedTxn.getTypeLabel(mUser.getEmail()).startsWith("I paid") || selectedTxn.getTypeLabel(mUser.getEmail()).endsWith("paid me")) {
            settleUpButton.setVisibility(View.GONE);
        }
        
        // The "direct" extra opens the void confirmation as soon as the screen is built.
        if(this.getIntent().getExtras().containsKey("direct")) {
        	this.onVoid();
        }
        
        // Calls length directly, so the image URL must be non-null. An empty URL hides the
        // attachment row; otherwise tapping the name opens ViewImageScreen with the URL and name.
        if(selectedTxn.getImageUrl().length() < 1) {
        	clipIcon.setVisibility(View.GONE);
        	imageName.setVisibility(View.GONE);
        } else {
        	imageName.setText(selectedTxn.getImageName());
        	imageName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(getApplicationContext(),
																ViewImageScreen.class);
					intent.putExtra("imageUrl", selectedTxn.getImageUrl());
					intent.putExtra("imageName", selectedTxn.getImageName());
					startActivity(intent);
				}
			});
        }
    }
    
    @Override
    public void onBackPressed() {
    	// When this screen is the only one in its task, back first starts the friend screen so the
    	// user lands there instead of leaving the task.
    	if(isTaskRoot()) {
	    	final Intent intent = new Intent().setClass(getApplicationContext(), 
					ViewFriendScreen.class);
	    	if(getIntent().hasExtra("fbuid"))
	    		intent.putExtra("friend", getIntent().getStringExtra("fbuid"));
	    	// Overwrites any "fbuid" value put under the same key just above, so the friend screen
	    	// always receives the email.
	    	intent.putExtra("friend", selectedFriend.getEmail());
			startActivity(intent);
    	}
		finish();
    }

    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        // Detaches the listener so the task holds no reference to this instance once it is
        // destroyed; the next onCreate reattaches it. Returns null when no void has started.
        if(voidTask != null) {
            voidTask.removeUiListener();
            return(voidTask);
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.transaction_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Saves the menu so onPostExecute can hide the same items after a successful void. Items
        // are addressed by position, so the indices follow the item order in transaction_menu.
        this.menu = menu;
        if(selectedTxn.getIsVoided()) {
            menu.getItem(2).setVisible(false);
            menu.getItem(2).setEnabled(false);
            menu.getItem(3).setVisible(false);
            menu.getItem(3).setEnabled(false);
        }
        // Same label rule that hides the settle-up button, applied to index 2.
        if(selectedTxn.getTypeLabel(mUser.getEmail()).startsWith("I paid") || selectedTxn.getTypeLabel(mUser.getEmail()).endsWith("paid me")) {
            menu.getItem(2).setVisible(false);
            menu.getItem(2).setEnabled(false);
        }
        return true;
    }

    /**
     * Passes the friend's email, the type label, the amount as a string and the message, with ""
     * when the message is null.
     */
    public void onSettleUp() {
        Intent intent = new Intent().setClass(getApplicationContext(),
                RecordPaymentScreen.class);
        intent.putExtra("friend", selectedFriend.getEmail());
        intent.putExtra("type", selectedTxn.getTypeLabel(mUser.getEmail()));
        intent.putExtra("value", String.valueOf(selectedTxn.getAmount()));
        intent.putExtra("description", selectedTxn.getMessage() == null ? "" : selectedTxn.getMessage());
        startActivity(intent);
    }

    public void onVoid() {
        // Only the Confirm button starts any work; building the dialog sends nothing.
        AlertDialog.Builder voidConfirmation = new AlertDialog.Builder(this);

        voidConfirmation.setTitle(getResources().getString(R.string.void_confirmation_header));

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.void_confirmation_dialog);

        voidConfirmation.setView(view);

        voidConfirmation.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CommunicationObject commObject = null;

                commObject = new CommunicationObject(CommunicationObject.Types.VOID_TRANSACTION, 'D');
                // The object id is sent as a path suffix. For example, id "abc" gives "/abc".
                commObject.setExtraParam("/" + selectedTxn.getObjectId());

                // A new task is created on each confirm and replaces the field so it can be
                // retained. The listener is set before execute so onPreExecute reaches this
                // activity.
                voidTask = new SendToServer(getApplicationContext());

                voidTask.setUiListener(ViewTransactionDetailScreen.this);
                voidTask.execute(commObject);
            }
        });

        // Cancel does nothing beyond closing the dialog.
        voidConfirmation.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alertDialog = voidConfirmation.create();

        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent newIntent;
        
        // Returns true for every item, including ids not handled here.
        switch(item.getItemId()) {
	        case R.id.pin_bill:
		        newIntent = new Intent().setClass(getApplicationContext(),
			           	PinABillScreen.class);
		        newIntent.putExtra("email", selectedFriend.getEmail());
				startActivity(newIntent);
				break;
	        case R.id.shared_bill:
	        	((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_4, new JSONObject());
				newIntent = new Intent().setClass(getApplicationContext(),
						SharedBillCreateScreen.class);
				startActivity(newIntent);
				break;
            // Mirrors the settle-up button, with "txn summary overflow" as the source key.
            case R.id.menuitem1:
                JSONObject propSettledFromTxnSummaryOverflow = new JSONObject();
                try {
                    propSettledFromTxnSummaryOverflow.put("txn summary overflow","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, propSettledFromTxnSummaryOverflow);

                onSettleUp();
                break;
            // Mirrors the void button, with "transaction summary overflow" as the source key.
            case R.id.menuitem2:
                JSONObject propVoidFromTxnSummaryOverflow = new JSONObject();
                try {
                    propVoidFromTxnSummaryOverflow.put("transaction summary overflow","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, propVoidFromTxnSummaryOverflow);

                onVoid();
                break;
        }

        return(true);
    }

    /**
     * Cancellation leaves the screen and the progress dialog unchanged.
     */
    @Override
    public void onCancelled(DataObject result) {

    }

    /**
     * Runs when the void task finishes. DIALOG_PROG is the progress dialog from onPreExecute, and it
     * is dismissed whether or not the request succeeded.
     */
    @Override
    public void onPostExecute(String result) {
        // The base handling runs first; the check below then reads the inherited postExecuteError
        // and dataObjectResult fields.
        super.onPostExecute(result);
        
        dismissDialog(DIALOG_PROG);
        
        // A null result or a set error skips every update, so only the dialog is dismissed.
        if(result != null && !this.postExecuteError) {
            Toast.makeText(this, "Done!", Toast.LENGTH_LONG).show();
            saveLatestSingleData(dataObjectResult);

            // Re-reads the transaction after saving so the details text reflects the stored
            // record.
            selectedTxn = dataStore.getTxnWithObjectId(getIntent().getExtras().getString("txn"));

            // Applies the same strikethrough as onCreate does for a voided transaction, without
            // checking the voided flag, since the request succeeded.
            status.setPaintFlags(status.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            value.setPaintFlags(value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            onLabel.setPaintFlags(onLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            onDate.setPaintFlags(onDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            forLabel.setPaintFlags(forLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            if(selectedTxn.getMessage() != null)
                description.setPaintFlags(description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            details.setText(selectedTxn.getDetails(true, mUser.getEmail()));

            // Hides the same menu positions that onPrepareOptionsMenu hides for a voided
            // transaction.
            menu.getItem(2).setVisible(false);
            menu.getItem(2).setEnabled(false);
            menu.getItem(3).setVisible(false);
            menu.getItem(3).setEnabled(false);

            settleUpButton.setVisibility(View.GONE);
            voidButton.setVisibility(View.GONE);

            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, new JSONObject());
        }
    }

    /**
     * Shows DIALOG_PROG with the voiding message. onPostExecute dismisses that same id.
     */
    @Override
    public void onPreExecute() {
    	// The bundle carries the message and title shown in the dialog opened under DIALOG_PROG.
    	Bundle bun = new Bundle();
        bun.putString("message", getString(R.string.voiding));
        bun.putString("title", getString(R.string.app_name));
        showDialog(DIALOG_PROG, bun);
    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }
}
