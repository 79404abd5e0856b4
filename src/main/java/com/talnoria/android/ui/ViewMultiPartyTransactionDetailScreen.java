/*
 * Shows one shared bill, which is a group of transactions with a common multi-party id, and lets
 * the user settle up with a friend or void their part of it. The data comes from an intent id
 * fetched through SendToServer, or from a result string passed in straight from the create screen,
 * and both routes end in onPostExecute, which fills the fields, the shared list and the
 * strike-through styling. A void sends one request per matching transaction and counts them in
 * totalSent, so that the progress dialog, the success toast and the void repaint follow the
 * replies as they come back. onPrepareOptionsMenu keeps the menu so that later results can hide
 * entries in it.
 */
package com.talnoria.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.ListView;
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
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.data.Transactions;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.SharedListAdapter;
import com.talnoria.android.util.UiListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.ParseException;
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

public class ViewMultiPartyTransactionDetailScreen extends BaseActivity implements UiListener {

    /**
     * Address of the attached image, taken from the last loaded transaction. An empty value hides
     * the attachment row.
     */
    private String _imageUrl="";
    /**
     * Display name of the attachment. It is only set when a transaction has a non-empty image
     * address.
     */
    private String _imageName="";
	// Http request task
	private SendToServer task = null;
	/**
	 * Multi-party id. It comes from the "txn" extra, or, on the after-create route, from the first
	 * parsed transaction.
	 */
	private String multiID = null;
	/**
	 * Details text. It is taken from the first transaction only, because later iterations keep any
	 * non-empty value.
	 */
	private String detailsMessage = "";
	private String descriptionText = null;
	private String onDateText = null;
	/**
	 * Every transaction of the bill in server order. It backs the shared list, and index 0
	 * supplies settle-up data.
	 */
	private ArrayList<Transaction> multiPartyList = new ArrayList<Transaction>();
	/**
	 * Sum of all transaction amounts, shown as the bill value. For rows of 10, 20 and 30 it holds
	 * 60.
	 */
	private double total = 0.0;
	/**
	 * The single amount between the user and the selected friend, or the amount the user received.
	 * Settle-up passes it on.
	 */
	private double amount = 0.0;
	/**
	 * True once any loaded transaction is voided or a void reply arrives. It drives the
	 * strike-through styling and hides the action buttons.
	 */
	private boolean isVoided = false;
	/**
	 * Creditor shown in the header, taken from the last transaction's sender.
	 */
	private String creditorName = "";
	/**
	 * Email of the header creditor. onBackPressed uses it to choose home or the friend screen.
	 */
	private String creditorEmail = "";
	
	/**
	 * Parser factory and mapper kept for reuse by each array result that onPostExecute parses.
	 */
	private JsonFactory jsonFactory = new JsonFactory();
	private JsonParser jp = null;
	private ObjectMapper mapper = new ObjectMapper();

	private ListView sharedList;

	private SharedListAdapter adapter;

	private TextView name;
	private TextView email;
	private TextView value;
	private TextView paidLabel;
	private TextView sharedLabel;
	private TextView onLabel;
	private TextView forLabel;
	private TextView description;
	private TextView onDate;
	private TextView details;
	private ImageView avpic;
	private TextView imageName;
	private ImageView clipIcon;
	private Button backButton;
	private TextView actionLabel;
	private Button settledUpButton;
	private Button voidButton;
	/**
	 * Friend the screen was opened for, from the "email" extra. It may be null, which changes
	 * which transaction a void targets.
	 */
	private String selectedFriendEmail;

	/**
	 * Menu saved by onPrepareOptionsMenu so that onPostExecute can hide entries after a result
	 * arrives.
	 */
	private Menu menu;
	/**
	 * Void requests sent but not yet answered. onVoid sets it and onPostExecute counts it down.
	 */
	private int totalSent;
	
	private final String MIXPANEL_TRACK_NAME_1 = "Void Successful";
	private final String MIXPANEL_TRACK_NAME_2 = "void from shared bill txn page";
	private final String MIXPANEL_TRACK_NAME_3 = "shared bill from txn summary";
	private final String MIXPANEL_TRACK_NAME_4 = "seleting settle up on shared bill txn sumamry page";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_multiparty_transaction);

        // ActionBar
		actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_sub);
		
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			
			}
		});
		
		actionLabel = (TextView) findViewById(R.id.action_label);
		
    	// Sets the process-wide default locale and the resource configuration to US English before
    	// any text or currency is filled in.
    	String languageToLoad  = "en_US"; // your language
	    Locale locale = new Locale(languageToLoad); 
	    Locale.setDefault(locale);
	    
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, null);
	    
        // Refer the state of the task in activity
        this.task = (SendToServer) getLastCustomNonConfigurationInstance();
        // If a task was retained, reattach this activity as its listener
        if (task != null) {
            task.setUiListener(this);
        }

        avpic = (ImageView) findViewById(R.id.txn_friend_avpic);
        clipIcon = (ImageView) findViewById(R.id.clip_icon);
        
	    name = (TextView) findViewById(R.id.txn_friend_name);
	    email = (TextView) findViewById(R.id.txn_friend_email);
	    paidLabel = (TextView) findViewById(R.id.paid_label);
	    sharedLabel = (TextView) findViewById(R.id.shared_label);
	    forLabel = (TextView) findViewById(R.id.txn_for_label);
	    onLabel = (TextView) findViewById(R.id.txn_on_label);
	    value = (TextView) findViewById(R.id.txn_value);
	    details = (TextView) findViewById(R.id.txn_details);
	    sharedList = (ListView) findViewById(R.id.shared_list);
	    description = (TextView) findViewById(R.id.shared_for_description);
	    onDate = (TextView) findViewById(R.id.txn_on_date);
	    imageName = (TextView) findViewById(R.id.image_name);
	    
        // Two entry routes. Without "after_create", the bill is fetched by id and the list starts
        // empty until the reply lands. With it, the create screen's result string is rendered at
        // once by calling the listener methods directly.
        if (!getIntent().hasExtra("after_create")) {
            multiID = getIntent().getStringExtra("txn");
            selectedFriendEmail = getIntent().getStringExtra("email");
            // GET request whose path suffix is the multi-party id, for example "/abc" for id
            // "abc".
            CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.GET_MULTIPARTY_TRANSACTION, 'G');
            commObject.setExtraParam("/" + multiID);
	        
	        task = new SendToServer(getApplicationContext());
	        task.setUiListener(this);
	        task.execute(commObject);
	        
	        adapter = new SharedListAdapter(ViewMultiPartyTransactionDetailScreen.this, R.layout.shared_list, multiPartyList,isVoided);
	        sharedList.setAdapter(adapter);
	        
	        // set default values
	        name.setText("");
	        email.setText("");
	        // Shows a zero total in the user's currency until the fetch returns.
	        value.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(),total));
        }
        else { 
            //if this is from create page
            onPreExecute();
            onPostExecute(getIntent().getStringExtra("result"));
        }
        
        // On the fetch route the reply has not arrived yet, so isVoided is still false and this
        // styling only takes effect on the after-create route. onPostExecute applies it again on
        // each load.
        if (isVoided) {
        	if (descriptionText != null && !descriptionText.isEmpty()) description.setPaintFlags(description.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
    		onLabel.setPaintFlags(onLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
    		onDate.setPaintFlags(onDate.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        	paidLabel.setPaintFlags(paidLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        	value.setPaintFlags(value.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        	sharedLabel.setPaintFlags(sharedLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        	forLabel.setPaintFlags(forLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }
        details.setText(detailsMessage);
        
		settledUpButton = (Button) findViewById(R.id.settle_up_button);
		settledUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//mixpanel tracking
				JSONObject properties = new JSONObject();
				try 
				{
					properties.put("settle up button", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//mixpanel for tracking page-wide properties
				((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_4, properties);
	    			
				onSettledUp();
			}
		});
		
		// A bill just created from the create screen offers no settle-up button.
		if (getIntent().hasExtra("after_create")) {
            settledUpButton.setVisibility(View.GONE);
        } 
		
		voidButton = (Button) findViewById(R.id.void_button);
		voidButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//mixpanel tracking
				JSONObject properties = new JSONObject();
				try 
				{
					properties.put("void button", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//mixpanel for tracking page-wide properties
				((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);
				
				onVoid();
			}
		});
		
		// A voided bill hides both action buttons.
		if (isVoided) {
            settledUpButton.setVisibility(View.GONE);
            voidButton.setVisibility(View.GONE);
        } 
    }
    
    /**
     * Builds a click listener that opens the full image screen for the given address and name. The
     * values are captured when the listener is built.
     */
    public View.OnClickListener viewImageListener(final String imageUrl, final String imageName) {

    	
    	View.OnClickListener listener = new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			Intent intent = new Intent().setClass(getApplicationContext(), ViewImageScreen.class);
    			intent.putExtra("imageUrl", imageUrl);
    			intent.putExtra("imageName", imageName);
    			
    			startActivity(intent);
    		}
    	};
    	
    	return listener;
    }

    @Override
    public void onBackPressed() {
    	// When this screen is the task root, there is nothing to return to, so it opens a screen
    	// first. If the user is the creditor, that is the home screen with the serialized user;
    	// otherwise it is the friend screen for the creditor. A serialization failure is only
    	// logged, and home still opens without the user extra.
    	if (isTaskRoot()) {
	    	Intent intent;
	        if (mUser.getEmail().equalsIgnoreCase(creditorEmail)) {
	            intent = new Intent().setClass(this.getApplicationContext(), HomeScreen.class);
	            try {
					intent.putExtra("user", mUser.getSerializedData());
				} catch (IllegalDataObjectStateException e) {
					e.printStackTrace();
				}
	        } else {
	            intent = new Intent().setClass(this.getApplicationContext(), ViewFriendScreen.class);
	            intent.putExtra("friend", creditorEmail);
	        }

	        startActivity(intent);
    	}
    	else if (getIntent().hasExtra("after_create")) {
        	setResult(RESULT_OK, getIntent());
        }
        // Every path ends by finishing this activity.
        finish();
    }

    @Override
    /**
     * Retains the SendToServer task across device configuration changes.
     **/
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        // Remove Ui Listener, because it can be destroyed
        if (task != null) task.removeUiListener();
        return task;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.multiparty_transaction_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// Hide menu options that do not apply to a voided or newly created bill
    	this.menu = menu;
    	if (isVoided) {
    		menu.getItem(2).setVisible(false);
    		menu.getItem(2).setEnabled(false);
    		menu.getItem(3).setVisible(false);
    		menu.getItem(3).setEnabled(false);
    	}
    	// After creation, only position 2 is hidden; position 3 stays unless the bill is also
    	// voided.
    	if (getIntent().hasExtra("after_create")) {
    		menu.getItem(2).setVisible(false);
    		menu.getItem(2).setEnabled(false);
    	} 
    	
    	return true;
    }
    
	
	
	/**
	 * Opens the payment screen. It needs at least one loaded transaction, because it reads index
	 * 0.
	 */
	public void onSettledUp() {
		
		Intent intent = new Intent().setClass(this.getApplicationContext(), RecordPaymentScreen.class);
		if (multiPartyList.get(0).sender.getEmail().equalsIgnoreCase(mUser.getEmail())) {
			intent.putExtra("type", "owes me");
		} else {
			intent.putExtra("type", "I owe");
		}
		
		intent.putExtra("friend", selectedFriendEmail);
		// The stored pair amount is passed as text, for example 12.5 becomes "12.5".
		intent.putExtra("value", String.valueOf(amount));
		// A missing message is sent as an empty description.
		if (multiPartyList.get(0).getMessage() == null) {
			intent.putExtra("description", "");
		} else {
			intent.putExtra("description", multiPartyList.get(0).getMessage());
		}
		startActivity(intent);
	}
	
	
	/**
	 * Asks for confirmation, then sends a DELETE void request for each transaction in the user's
	 * share. Each request replaces the task field, so only the most recent one is retained across
	 * a configuration change.
	 */
	public void onVoid() {
		// Display confirm dialog here
		AlertDialog.Builder voidConfirmation = new AlertDialog.Builder(this);
		voidConfirmation.setTitle(getResources().getString(R.string.void_confirmation_header));

		
		// Setup the Custom view
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View view = layoutInflater.inflate(R.layout.void_confirmation_dialog);
		
		// Apply the Custom to the dialog
		voidConfirmation.setView(view);
	    
	    voidConfirmation.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Counts the requests from zero. Each reply decrements it in onPostExecute.
	        	totalSent = 0;
	        	for (Transaction txn: multiPartyList) {
	        		String senderEmail = txn.sender.getEmail();
	        		String receiverEmail = txn.receiver.getEmail();
		        	// For transactions the user sent, only the one to the selected friend is
		        	// voided. With no friend selected, only the first one to someone other than
		        	// the user is voided. For example, with sends to A and B and no friend, only
		        	// A's is voided and totalSent ends at 1.
		        	if (senderEmail.equalsIgnoreCase(mUser.getEmail()) ) {
		        		//Void the txn with the selected friend, or a single txn with someone else when no friend is selected
		        		
		        		if (receiverEmail.equalsIgnoreCase(selectedFriendEmail) || (selectedFriendEmail == null && !receiverEmail.equalsIgnoreCase(mUser.getEmail()) && totalSent < 1)) {
		        			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.VOID_TRANSACTION, 'D');
				 	        commObject.setExtraParam("/" + txn.getObjectId());
					 	    
					 	    task = new SendToServer(getApplicationContext());
					 	    task.setUiListener(ViewMultiPartyTransactionDetailScreen.this);
					 	    task.execute(commObject);
					 	    totalSent += 1;
		        		}
		        	} 
		        	else if (receiverEmail.equalsIgnoreCase(mUser.getEmail())) {
	        			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.VOID_TRANSACTION, 'D');
			 	        commObject.setExtraParam("/" + txn.getObjectId());
				 	    
				 	    task = new SendToServer(getApplicationContext());
				 	    task.setUiListener(ViewMultiPartyTransactionDetailScreen.this);
				 	    task.execute(commObject);
				 	    totalSent += 1;
	        		}
	        	}
	        }
	    });

	    voidConfirmation.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	          //Cancelled.
	        }
	    });
	    
	    AlertDialog alertDialog = voidConfirmation.create();
        alertDialog.show();
		
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        
        switch (item.getItemId()) {
	        case R.id.pin_bill:
	            Intent pinBillIntent = new Intent().setClass(this.getApplicationContext(), PinABillScreen.class);
	            startActivity(pinBillIntent);		
	            return true;
	            
			case R.id.shared_bill:
				//mixpanel tracking
				JSONObject sharedBillProperties = new JSONObject();
				
				((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, sharedBillProperties);
				
				Intent intent = new Intent().setClass(this.getApplicationContext(), SharedBillCreateScreen.class);
				startActivity(intent);	
				return true;
				
            case R.id.menuitem1:
              	//mixpanel tracking
				JSONObject properties = new JSONObject();
            	try 
				{
					properties.put("settle up overflow", "");
            	} catch (JSONException e) {
					e.printStackTrace();
            	}
            	//mixpanel for tracking page-wide properties
            	((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_4, properties);
    				
            	onSettledUp();			
            	return true;		            
            
            case R.id.menuitem2:
            	//mixpanel tracking
				JSONObject voidProperties = new JSONObject();
            	try 
				{
					voidProperties.put("void overflow", "");
            	} catch (JSONException e) {
					e.printStackTrace();
            	}
            	//mixpanel for tracking page-wide properties
            	((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, voidProperties);
            	onVoid();			
            	return true;
            	
			default:
				// Every item is reported as handled, including ids not listed here.
				return true;
        }
        
        
    }
    
    @Override
    public void onCancelled(DataObject result) {
    }
    
	
    /**
     * Updates the UI Layout.
     **/
	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);    
		if (result != null) 
		{
			// totalSent counts void requests still in flight. Each non-null result takes one off,
			// and the progress dialog (DIALOG_PROG) is dismissed only once the last result is
			// back.
			if (totalSent > 0) totalSent -= 1;
			if (totalSent < 1) dismissDialog(DIALOG_PROG);
			
			if (!postExecuteError) {
		        try { 
		            JSONObject resultObj = new JSONObject(result);
		            // A JSON object that carries an "id" key ends handling here, before any UI
		            // update. An array or other text fails to parse as an object and falls
		            // through.
		            if (resultObj.has("id")) return;
		        }
		        catch (Exception e){}
		        
		        // An array is a bill fetch. Any other text is handled below as the reply to a void
		        // request.
		        if (result.startsWith("[")) {
		        try {
		        	System.gc();
					jp = jsonFactory.createJsonParser(result);
					
					// Lets transactions carry server fields that Transaction does not declare
					// without failing the parse.
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					ArrayList<Transaction> transactions = mapper.readValue(jp, Transactions.class);
					
					for (Transaction multiTxn : transactions) {
					   	 // Fills the id only when the intent did not supply one, which happens on
					   	 // the after-create route.
					   	 if (multiID == null) multiID = multiTxn.getMultiPartyID();
					   	 total = total + multiTxn.getAmount();
					   	 // These fields are overwritten on each pass, so the last transaction's
					   	 // sender, message, date and image win.
					   	 creditorName = multiTxn.sender.getName();
					   	 creditorEmail = multiTxn.sender.getEmail();
					   	 descriptionText = multiTxn.getMessage();
					   	 onDateText = multiTxn.displayHappenedAt();
					   	 _imageUrl = multiTxn.getImageUrl();
					   	 if (multiTxn.getImageUrl().length() > 0){
						   	 _imageName = multiTxn.getImageName();
					   	 }
					   	 // One voided transaction marks the whole bill voided, and the flag is
					   	 // never cleared here.
					   	 if (multiTxn.getIsVoided()) isVoided = true;
					   	 multiTxn.getMessage();
					   	 detailsMessage = (detailsMessage.length() < 1) ? multiTxn.getDetails(true,mUser.getEmail()) : detailsMessage;
					   	 multiPartyList.add(multiTxn);
					   	 
					   	 // Same rule as the void dialog. The user's send to the selected friend,
					   	 // or any transaction the user received, sets the settle-up amount. If
					   	 // several match, the last one wins.
					   	 if (multiTxn.sender.getEmail().equalsIgnoreCase(mUser.getEmail())) {
					   		 if (multiTxn.receiver.getEmail().equalsIgnoreCase(selectedFriendEmail)) {
					   			 amount = multiTxn.getAmount();
					   		 }
					   	 } else if (multiTxn.receiver.getEmail().equalsIgnoreCase(mUser.getEmail())) {
					   		 amount = multiTxn.getAmount();
					   	 }
					}
					   
					name.setText(creditorName);
				    email.setText(creditorEmail);
				    onDate.setText(onDateText);
				    value.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(),total));
					adapter = new SharedListAdapter(ViewMultiPartyTransactionDetailScreen.this, R.layout.shared_list, multiPartyList,isVoided);
					
					if (_imageUrl.length() > 0){
						imageName.setText(_imageName);
						imageName.setOnClickListener(viewImageListener(_imageUrl, _imageName));
					}else{
						clipIcon.setVisibility(View.GONE);
						imageName.setVisibility(View.GONE);
					}
					
					// Gives the list a fixed height of 56dp per row, rounded to pixels. At density
					// 2.0 each row is 112 px, so three rows take 336 px. This lets it sit inside
					// the page without its own scrolling.
					final float scale = getResources().getDisplayMetrics().density;
					int pixels = (int) (56 * scale + 0.5f);
					
					sharedList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels * multiPartyList.size() ));
					sharedList.setAdapter(adapter);
					
					details.setText(detailsMessage);
					if (descriptionText != null && !descriptionText.isEmpty()) {
						description.setText(descriptionText);
						actionLabel.setText(descriptionText);
					}
					else { 
						description.setVisibility(View.GONE);
					}
					
					if (onDateText != null && !onDateText.isEmpty()) {
						onDate.setText(onDateText);
					}
					else { 
						onDate.setVisibility(View.GONE);
						onLabel.setVisibility(View.GONE);
					}
					
				    // The creditor avatar shows the user's Facebook picture when the creditor is
				    // the user and an account is connected. Otherwise it shows the stored friend
				    // image.
				    if (creditorEmail.equalsIgnoreCase(mUser.getEmail())) {
						// Load the user's facebook profile picture
						if (mUser.isFacebookConnected()) {
							ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + mUser.getFacebookId() + "/picture/", avpic);
						}
				    }
				    else {
				    	ImageUtil.replaceFriendImage(avpic, creditorEmail);
				    } 
				    
					if (isVoided) {
			    		
				    	paidLabel.setPaintFlags(paidLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		value.setPaintFlags(value.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		sharedLabel.setPaintFlags(sharedLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		onDate.setPaintFlags(onDate.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		onLabel.setPaintFlags(onLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		forLabel.setPaintFlags(forLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		// Uses the menu saved by onPrepareOptionsMenu to hide the same positions
			    		// that are hidden there for a voided bill.
			    		menu.getItem(2).setVisible(false);
			    		menu.getItem(2).setEnabled(false);
			    		menu.getItem(3).setVisible(false);
			    		menu.getItem(3).setEnabled(false);
			    		settledUpButton.setVisibility(View.GONE);
			            voidButton.setVisibility(View.GONE);
			    		if (descriptionText != null && !descriptionText.isEmpty()) description.setPaintFlags(description.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    	}
					else {
						
						// Rows stay tappable only on a live bill. A tap opens the friend screen
						// for that row's receiver, but only if the data source knows that friend.
						sharedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
								// Set Data source instance
								TalnoRiaDataSource dataSource = TalnoRiaDataSource.getInstance();

								Friend friend = dataSource.getFriendWithEmail(multiPartyList.get(position).receiver.getEmail());
	
								if (friend != null) {	
									Intent intent = new Intent().setClass(ViewMultiPartyTransactionDetailScreen.this, ViewFriendScreen.class);
									intent.putExtra("friend", friend.getEmail());
									startActivity(intent);
								}
							}
						});
					}
					
					// A "direct" extra opens the void confirmation as soon as the bill has loaded.
					if (getIntent().getExtras().containsKey("direct")) {
						onVoid();
					}
					
					// Runs after a bill is loaded when the intent flags a Facebook friend. If
					// posting is on but sharing permission is not, it opens the sharing info
					// screen. If both are granted, it sends a notify request that hides its dialog
					// and has no UI listener attached here. Both branches return early.
					if (getIntent().getBooleanExtra("hasFacebookFriend", false) && multiID != null) {
	    				if (!mUser.getAllowedSharingPermission() && mUser.getPostToFacebook()) {
			    	    	Intent intent = new Intent().setClass(this.getApplicationContext(), FacebookSharingInfoScreen.class);
			    	    	intent.putExtra("txnId", multiID);
			    	    	intent.putExtra("multiparty", true);
			    	    	startActivity(intent);
		    				return;
	    				}
	    				else if (mUser.getAllowedSharingPermission() && mUser.getPostToFacebook()) {
	    					DataObject dataObject = new DataObject();
	    					CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.NOTIFY_TRANSACTION, 'P');
	    	 	            // POST path built from the id, for example "/multiparty/abc/notify".
	    	 	            commObject.setExtraParam("/multiparty/" + multiID + "/notify");
	    	 	            commObject.setDataObject(dataObject);
			        
	    	 	            task = new SendToServer(getApplicationContext());
	    	 				task.updateHideDialog(true);
	    	 	            task.execute(commObject);
	    					return;
	    				}	    				
	    			}
				}
				catch (JsonParseException e) {
					e.printStackTrace();
			    	// A parse failure shows an error toast and leaves the screen with whatever was
			    	// already filled in.
			    	Toast.makeText(this, "Oops! Error while fetching pins. Please try again.", Toast.LENGTH_LONG).show();
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		        }
		        else { 
			       	// The success toast and the tracking event fire only once the last outstanding
			       	// void reply is in.
			       	if (totalSent < 1) {
			       		Toast.makeText(this, "Done!", Toast.LENGTH_LONG).show();
			       		//mixpanel tracking
			       		((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, new JSONObject());
			       	}
		        	// Emails stay empty if the reply lacks them, and two empty strings then
		        	// compare equal and skip the save and repaint below.
		        	String senderEmail = "";
					String receiverEmail = "";
				 	try {
				 		Log.d("dataObjectResult", dataObjectResult.getSerializedData());
						senderEmail = dataObjectResult.getJsonObject().getJSONObject("sender").getString("email");
						receiverEmail = dataObjectResult.getJsonObject().getJSONObject("receiver").getString("email");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IllegalDataObjectStateException e) {
						e.printStackTrace();
					}
					
					// A transaction whose sender and receiver match is not stored or repainted.
					// Only the shared list update below still runs.
					if (!senderEmail.equalsIgnoreCase(receiverEmail)) {
				    	
				    	saveLatestSingleData(dataObjectResult);
				    	
				    	// Pulls each field from the reply for a Transaction. Optional keys stay
				    	// null when absent, and a missing required key leaves the rest of the
				    	// fields at their defaults.
				    	JSONObject j = dataObjectResult.getJsonObject();
				    	
				    	String objectId = null;
				        String updatedAt = null;
				        String createdAt = null;
				        double amount=0;
				        int type=0;
				        String createdBy = null;
				        String sender = null;
				        String receiver = null;
				        String multipartyId = null;
				        String voidedAt = null;
				        String voidedBy = null;
				        String message = null;
				        String currency = null;
				        String imageUrl = null;
				        
				        
				    	try {
				    		
				            objectId = j.getString("objectId");
				            updatedAt = j.getString("updatedAt");
				            createdAt = j.getString("createdAt");
				            amount = j.getDouble("amount");
				            type = j.getInt("type");
				            createdBy = j.getJSONObject("createdBy").toString();
				            sender = j.getJSONObject("sender").toString();
				            receiver = j.getJSONObject("receiver").toString();
				            if(j.has("multiparty")){                     
				                multipartyId = j.getJSONObject("multiparty").getString("objectId");
				            }
				            if(j.has("voidedAt")){                    
				                voidedAt = j.getJSONObject("voidedAt").getString("iso");
				                voidedBy = j.getJSONObject("voidedBy").toString();
				             }
				             if(j.has("message")){                    
				                 message=j.getString("message");
				             }
				             if(j.has("currency")){                 
				                 currency=j.getString("currency"); 
				             }
				            if(j.has("imageUrl")){                 
				                 imageUrl=j.getString("imageUrl"); 
				            }
				            // The constructed transaction gets the voided state from the reply,
				            // but the field is then forced to true just below either way.
				            isVoided=(voidedAt!=null);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	}
				    	// This object is only used to build the new details text.
				    	Transaction multiTxn = new Transaction(objectId, multipartyId, updatedAt,createdAt, null, voidedAt, amount, type, message, isVoided,  createdBy, voidedBy, sender, receiver, currency, imageUrl);
				    	
				    	isVoided = true;
				    	
		
					   	detailsMessage = multiTxn.getDetails(true,mUser.getEmail());
					   	details.setText(detailsMessage);
					   	paidLabel.setPaintFlags(paidLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		value.setPaintFlags(value.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		sharedLabel.setPaintFlags(sharedLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		forLabel.setPaintFlags(forLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			    		menu.getItem(2).setVisible(false);
			    		menu.getItem(2).setEnabled(false);
			    		menu.getItem(3).setVisible(false);
			    		menu.getItem(3).setEnabled(false);
					   	settledUpButton.setVisibility(View.GONE);
			            voidButton.setVisibility(View.GONE);
			           	
			            // Sets the recorded last auto pull five minutes earlier, then refreshes
			            // the user.
			            String lastAutoPull = mUser.getLastAutoPull();
			        	
			        	Date date = null;
						try {
							date = TIMESTAMP_FORMAT.parse(lastAutoPull);
						} catch (ParseException e) {
							e.printStackTrace();
							// A last pull that can't be read counts as long past, so a pull stays due.
							date = new Date(0);
						}
			        	
			        	// Move the last auto pull back five minutes
			        	date.setMinutes(date.getMinutes() - 5);
			        	
			        	// Write the last auto pull
			        	mUser.setLastAutoPull(TIMESTAMP_FORMAT.format(date));

			        	// Called after the rewritten timestamp is stored, so the refresh sees the
			        	// earlier value.
			        	mUser.refreshUser();
					}
					
					// Every row is shown as voided, even rows that were not part of the user's
					// void requests.
					for (int x = 0; x < multiPartyList.size(); x++) {
						multiPartyList.get(x).updateIsVoided(true);
					}
			        // Rebuilt with the now-true voided flag so the adapter renders voided rows.
			        adapter = new SharedListAdapter(ViewMultiPartyTransactionDetailScreen.this, R.layout.shared_list, multiPartyList,isVoided);
					sharedList.setAdapter(adapter);
					if (descriptionText != null && !descriptionText.isEmpty()) description.setPaintFlags(description.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
					else { 
						description.setVisibility(View.GONE);
					}
					if (onDateText != null && !onDateText.isEmpty()) {
						onDate.setPaintFlags(onDate.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
						onLabel.setPaintFlags(onLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
					}
		        }
			}

		}
	}
	/**
	 * Shows the waiting progress dialog.
	 **/
	@Override
	public void onPreExecute() {
		 // Display the progress bar
	    Bundle args = new Bundle();
	    // Title and message for the progress dialog that the base activity builds for DIALOG_PROG.
	    args.putString("message", getString(R.string.loading));
	    args.putString("title", getString(R.string.app_name));
	 
	    // The same dialog is dismissed in onPostExecute.
	    showDialog(DIALOG_PROG, args);
	}
	@Override
	public void onProgressUpdate(Integer... values) {
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    	// Saves the user after the base teardown, which also covers state changed by void replies
    	// and auto-pull updates.
    	mUser.saveUser();
    }
}
