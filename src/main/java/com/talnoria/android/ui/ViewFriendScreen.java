/*
 * Shows one friend's balance with the user and their shared transactions in a pull-to-refresh
 * list, whose header says who owes whom. onCreate finds the friend from intent extras, fills the
 * header and calls friendTxnListInit, which sorts the friend's stored transactions by
 * TransactionComparator in reverse and hands them to the adapter in scroll-driven batches through
 * two Runnables that share start, viewerTxn and loadingMore. Server calls run through SendToServer
 * with this activity as UiListener; onPostExecute saves an array result off the UI thread, then
 * redraws the header and list on it. onResume rebuilds the screen when the user's totals or
 * currency no longer match the snapshot kept in sumFriendsOwe, sumIOwe and selectedCurrency. The
 * context and options menus open payment, bill and detail screens prefilled from the pressed
 * transaction or the friend.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.actionbarsherlock.view.Menu;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.TransactionArrayAdapter;
import com.talnoria.android.util.TransactionComparator;
import com.talnoria.android.util.UiListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays details of a single friend.  This
 * screen also displays the transactions that the user has with the particular
 * friend.
 */
public class ViewFriendScreen extends BaseActivity implements UiListener {
	
	// Async task for making database update calls.
	private SendToServer getTxnTask = null;
	/**
	 * Title text in the custom action bar, set to the friend's name in onCreate.
	 */
	private TextView actionLabel;
	private Button backButton;
	
	/**
	 * Copy of the last server result, kept so the save thread started in onPostExecute can read it
	 * after that method returns.
	 */
	private String fetchResult;
	
	/**
	 * Index in friendTxn of the next transaction to hand to the adapter; loadMoreListItems
	 * advances it, and onResume resets it to 0 before rebuilding.
	 */
	private int start = 0;
    /**
     * Snapshot of the user's totals and currency at the last build; onResume compares these
     * against mUser to decide whether to redraw.
     */
    private double sumFriendsOwe = 0.0;
    private double sumIOwe = 0.0;
    private String selectedCurrency;
    /**
     * Guards the one-time addition of the list header and footer, since friendTxnListInit runs
     * again from onResume.
     */
    private boolean hasHeaderView = false;
    
    /**
     * Event names handed to the application's analytics tracking call by the menu handlers below.
     */
    private static String MIXPANEL_TRACK_NAME_3 = "transaction void";
    private final String MIXPANEL_TRACK_NAME_1 = "Pin a bill from friend page";
    private final String MIXPANEL_TRACK_NAME_2 = "selecting settled up";
    private final String MIXPANEL_TRACK_NAME_4 = "shared bill from friend overflow";
    
	/**
	 * The wrapper supplies pull-to-refresh, while friendTxnsList is the plain ListView inside it
	 * that takes the header, footer and listeners.
	 */
	private PullToRefreshListView friendTxnsListWrapper;
	private ListView friendTxnsList;
	/**
	 * friendTxn holds every loaded transaction with this friend in display order; viewerTxn holds
	 * only the batch waiting to be added to the adapter.
	 */
	private ArrayList<Transaction> friendTxn;
	private ArrayList<Transaction> viewerTxn;
	private Friend selectedFriend;
	private TransactionArrayAdapter adapter;
	private ImageView infoIcon;
	private ImageView avpic; 
	private TextView header;
	private TextView value;
	private TextView loadMoreText; // View for Loading more data
	private View divider;
	
	/**
	 * Summary header inflated once in onCreate and kept, so friendTxnListInit can attach the same
	 * view on its first run.
	 */
	private View listHeader;
	/**
	 * Friend's first name, cut at '@' when that name is an email, used in the header and the pay
	 * dialog.
	 */
	private String friendShortName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setting the content view first is required because findViewById below and in
		// friendTxnListInit look up views in that layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_friend);
		
		// Initialization of the customization of Action Bar
        actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_sub);
		// The back button lives in the custom action bar view set just above, so it can only be
		// found after setCustomView.
		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
		actionLabel = (TextView) findViewById(R.id.action_label);
		
		// Language
        String languageToLoad  = "en_US";
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);  // Puts the selected locale
           
		// check if our activity is simply re-creating itself
		getTxnTask = (SendToServer) getLastCustomNonConfigurationInstance();
		if (getTxnTask != null) {
			getTxnTask.setUiListener(this);
		}
		
		// Takes the snapshot that onResume later compares against the user's current totals and
		// currency.
		selectedCurrency = mUser.getSelectedCurrency();
		sumFriendsOwe = mUser.getSumFriendsOwe();
        sumIOwe = mUser.getSumIOwe();
        
	    // Reference the selected friend object with passed in via intent from home screen.
		if (getIntent().getStringExtra("fbuid") != null && getIntent().getStringExtra("fbuid").length() > 0) {
			selectedFriend = mUser.getFriendWithFbuid(getIntent().getStringExtra("fbuid"));
		} else {
			selectedFriend = mUser.getFriend(getIntent().getStringExtra("friend"));	 
		}
		
		// The header is built outside the layout and later added to the list as a non-selectable
		// header row.
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Add customized header section.
	    listHeader = inflater.inflate(R.layout.friend_summary_header, null, false);
	    
		// Add Summary Header for ListView.
	    avpic = (ImageView) listHeader.findViewById(R.id.view_friend_avpic);
	    infoIcon = (ImageView) listHeader.findViewById(R.id.info_icon);
	    header = (TextView) listHeader.findViewById(R.id.view_friend_txn_status);
	    value = (TextView) listHeader.findViewById(R.id.view_friend_txn_value);
	    divider = listHeader.findViewById(R.id.divider);
	    
	    // Update Customized Header Section.
	    actionLabel.setText(selectedFriend.getName());
	    // Shows the absolute balance, so a balance of -12.5 and one of 12.5 display the same
	    // amount; the header text and colour below give the direction.
	    value.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), Math.abs(selectedFriend.getBalance(mUser.getSelectedCurrency()))));
	    // Checks to see if we have the friend's full name or just an email. If the latter, we set friendShortName to
	    // be everything before the '@'.
	    friendShortName = (selectedFriend.getFirstName().contains("@")) ? selectedFriend.getFirstName().substring(0, selectedFriend.getFirstName().indexOf("@")) : selectedFriend.getFirstName();
	    if (selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()).equalsIgnoreCase("I owe")) {
	    	header.setText(selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()) + " " + friendShortName);
	    	header.setTextColor(getResources().getColor(R.color.spinner_i_owe));
	    	divider.setBackgroundColor(getResources().getColor(R.color.i_owe_bg));
	    } else if (selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()).equalsIgnoreCase("owes me")) {
	    	header.setText(friendShortName + " " + selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
	    	header.setTextColor(getResources().getColor(R.color.spinner_friend_owes)); 
	    	divider.setBackgroundColor(getResources().getColor(R.color.friend_owes_bg));
	    } else {
	    	header.setText(friendShortName + " and I are " + selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()) + " up");
	    	header.setTextColor(getResources().getColor(R.color.bold_text));     
	    	divider.setBackgroundColor(getResources().getColor(R.color.settled_bg));
	    }
	    ImageUtil.replaceFriendImage(avpic, selectedFriend.getEmail());
	    
	    // Load in the saved transactions.
	    friendTxnListInit();
	    
	    // Only when the caller flags a friend with a linked social account; with postToFacebook
	    // off, neither branch runs.
	    if (getIntent().getBooleanExtra("hasFacebookFriend", false)) {
	    	// Without sharing permission, show the Facebook sharing info screen; otherwise notify the server directly.
	    	if ((!mUser.getAllowedSharingPermission()) && mUser.getPostToFacebook()) {
	    		// Without sharing permission the info screen is opened and given the transaction
	    		// id, so it can continue the share for that transaction.
	    		Intent intent = new Intent().setClass(getApplicationContext(), FacebookSharingInfoScreen.class);
	    		intent.putExtra("txnId", getIntent().getStringExtra("txnId"));
				startActivity(intent);
			} else if (mUser.getAllowedSharingPermission() && mUser.getPostToFacebook()){
				// Permission was granted, so post the item out.
	    		String txnId = getIntent().getStringExtra("txnId");
	    		DataObject params = new DataObject();
				// Send Facebook notification for the transaction
				CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.NOTIFY_TRANSACTION, 'P');
				commObject.setExtraParam("/" + txnId + "/notify");
				commObject.setDataObject(params);
				getTxnTask = new SendToServer(getApplicationContext());
				getTxnTask.updateHideDialog(true);
				getTxnTask.execute(commObject);
			}
		}
	    
	    // Info icon opens a dialog on how to pay the friend, built fresh on each tap.
	    infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder payMeDialog = new AlertDialog.Builder(ViewFriendScreen.this);
                payMeDialog.setTitle("How to pay " + friendShortName);
                View view = LayoutInflater.from(ViewFriendScreen.this).inflate(R.layout.pay_me_dialog, null);
                payMeDialog.setView(view);
                TextView payMeText = (TextView) view.findViewById(R.id.pay_me_text);

                // if the user has put in alternate way of paying them, then show that.
                // otherwise only show default text
                if (selectedFriend.getTransferDetails().length() > 0) {
                    payMeText.setText(selectedFriend.getTransferDetails()); 
                } else {
                    payMeText.setText(friendShortName + " "+ getResources().getString(R.string.pay_me_default));
                }
                AlertDialog alertDialog = payMeDialog.create();
                alertDialog.show();
            }
        });
	}
	
	/**
	 * Inits the friend transaction list.  This should be called after the
	 * class global mUser has been properly populated or if we need to refresh
	 * the current view of transactions between the logged in user with the
	 * currently selected friend.
	 */
	public void friendTxnListInit() {
	    // The adapter starts from this empty list; rows arrive in batches through
	    // loadMoreListItems rather than all at once.
	    viewerTxn = new ArrayList<Transaction>();
	    // Voided transactions are included or not according to the user's setting, and only those
	    // in the selected currency are returned.
	    friendTxn = selectedFriend.getAllTxn(mUser.getShowVoidedTxns(), mUser.getSelectedCurrency());
	    // Sorting by TransactionComparator and then reversing puts the list in the opposite of the
	    // comparator's order.
	    Collections.sort(friendTxn, new TransactionComparator());
	    Collections.reverse(friendTxn);
	    
	    friendTxnsListWrapper = (PullToRefreshListView) findViewById(R.id.transaction_list);
	    friendTxnsList = friendTxnsListWrapper.getRefreshableView();
	    // The adapter is bound to viewerTxn as it is now; later batches are added through
	    // adapter.add in returnRes.
	    adapter = new TransactionArrayAdapter(ViewFriendScreen.this, R.layout.transaction_list, viewerTxn);
	    // Add context menu
        registerForContextMenu(friendTxnsList);
	    
        // Add Loadmore
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreView = inflater.inflate(R.layout.loadmore, null, false);
		loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_more);
		
		// Add Summary Header for ListView.
		if (!hasHeaderView) {
		    // Header and footer are added with isSelectable false, so taps on them are not treated
		    // as transaction rows.
		    friendTxnsList.addHeaderView(listHeader, null, false);
		    // Add the load more footer
		    friendTxnsList.addFooterView(loadMoreView, null, false);
		    hasHeaderView = true;
		}
		
		friendTxnsListWrapper.setAdapter(adapter);
		friendTxnsListWrapper.setPullToRefreshOverScrollEnabled(false);
		// Pull-to-refresh works only from the bottom, where pulling asks the server for the next
		// page of this friend's transactions.
		friendTxnsListWrapper.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		friendTxnsList.setTextFilterEnabled(true);
		
		friendTxnsListWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hides the load-more text while the request runs; onPostExecute shows it again
                // when the list is rebuilt.
                loadMoreText.setVisibility(TextView.GONE);

                // GET TXNS CALL
                updateBalance = false;
                // Update online
                CommunicationObject commObject = new CommunicationObject(
                        CommunicationObject.Types.GET_FRIEND_TRANSACTIONS, 'G');
                // Skip is the number of this friend's transactions already stored locally, so with
                // 30 stored the request asks for the page starting after the 30th.
                int totalFriendTxnCount = TalnoRiaDataSource.getInstance().getTotalTxnCountOfFriend(selectedFriend.getEmail());
                commObject.setExtraParam("/" + selectedFriend.getObjectId()+ "/transactions?skip=" + totalFriendTxnCount + "&limit=" + Constants.LIMIT);
                getTxnTask = new SendToServer(getApplicationContext());
                // Registers this activity so the result is delivered to onPostExecute.
                getTxnTask.setUiListener(ViewFriendScreen.this);
                getTxnTask.updateHideDialog(true);
                getTxnTask.execute(commObject);
            }
        });
		friendTxnsListWrapper.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.loading_more));
		
		// Tapping a transaction opens its detail screen; list positions include the two rows ahead
		// of the first transaction, so position p maps to friendTxn index p - 2.
		friendTxnsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Don't show popup on header; transaction rows follow the two header rows
                if (position > 0) {
                    Intent intent;
                    String txnObjectId;
                    Bundle bundle = new Bundle();
                    String sender = friendTxn.get(position - 2).sender.getEmail();
                    String receiver = friendTxn.get(position - 2).receiver.getEmail();
                    String self = mUser.getEmail();
                    // Multi-party transactions open their own screen keyed by the multi-party id,
                    // and single ones open the plain detail screen keyed by object id.
                    if (friendTxn.get(position - 2).getIsMultiParty()) {
                        txnObjectId = friendTxn.get(position - 2).getMultiPartyID();
                        
                        intent = new Intent().setClass(getApplicationContext(),
                                ViewMultiPartyTransactionDetailScreen.class);
                    } else {
                        intent = new Intent().setClass(getApplicationContext(),
                                ViewTransactionDetailScreen.class);
                        txnObjectId = friendTxn.get(position - 2).getObjectId();
                    }
                    // Set friend class.
                    Friend selectedFriend;
                    // The other party is whichever side is not the user, compared by email
                    // ignoring case; that friend's name, email and balance go into the bundle.
                    if (!sender.equalsIgnoreCase(self)) {
                        bundle.putString("friend", sender);
                        selectedFriend = mUser.getFriend(sender);
                    } else {
                        bundle.putString("friend", receiver);
                        selectedFriend = mUser.getFriend(receiver);
                    }
                    bundle.putString("name", selectedFriend.getName());
                    bundle.putString("email", selectedFriend.getEmail());
                    bundle.putString("txn", txnObjectId);
                    bundle.putString("outstandingValue", String.valueOf(selectedFriend.getBalance(mUser.getSelectedCurrency())));
    
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
		
		// Load More
		friendTxnsList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Load the next batch once the last loaded item comes into view
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Loading fires when the visible rows end exactly at start, the number of
                // transactions already handed out.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == start) {
                    // A second batch is not started while loadingMore is still set by the one in
                    // flight.
                    if (!loadingMore) {
                        // The batch is built off the UI thread. loadingMore, set before the thread
                        // starts, blocks a second thread while one batch is still pending.
                        loadingMore = true;
                        Thread thread = new Thread(null, loadMoreListItems);
                        thread.start();
                    }

                }
            }
        });
		
		friendTxnsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning false lets the long press go on to open the context menu.
				return false;
			}});
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo); 
        // info.position counts the rows ahead of the transactions, hence the index clickedPos - 2
        // into friendTxn.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int clickedPos = info.position;
        
        // Voided transactions get only a single informational item, which onContextItemSelected
        // does not handle and answers with false.
        if (!friendTxn.get(clickedPos - 2).getIsVoided()) {
            menu.setHeaderTitle("Options");
            if (friendTxn.get(clickedPos - 2).getIsMultiParty()) {
                menu.add(0, v.getId(), 0, "Settled Up?");
                menu.add(0, v.getId(), 0, "Void"); 
            } else {
                // A single-party row offers "Settled Up?" only when its header says the user owes
                // or is owed; "Void" is always offered.
                if (friendTxn.get(clickedPos - 2).getHeader(mUser.getEmail(), mUser.getSelectedCurrency()).startsWith("I owe")
                        || friendTxn.get(clickedPos - 2).getHeader(mUser.getEmail(), mUser.getSelectedCurrency()).contains("owes me")) {
                    menu.add(0, v.getId(), 0, "Settled Up?");
                }
                menu.add(0, v.getId(), 0, "Void"); 
            }
        } else {
            menu.setHeaderTitle("Oops!");
            menu.add(0, v.getId(), 0, "Some things can't be undone.");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // on 1-based ListView index
        int selectedItemPos = info.position;
        
        // Items are told apart by title, so these strings must match those added in
        // onCreateContextMenu.
        if (item.getTitle() == "Settled Up?") {
            // Track for analytics
            JSONObject properties = new JSONObject();
            try {
                properties.put("friend page long press", ""); 
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);

            // Pass along the details of the transaction to pre-populate the activities.
            intent = new Intent().setClass(getApplicationContext(),
                    RecordPaymentScreen.class);
            // Prefills the payment screen with the pressed transaction's type label, amount and
            // message, and an empty description when the message is null.
            intent.putExtra("friend", selectedFriend.getEmail());
            intent.putExtra("type", friendTxn.get(selectedItemPos - 2).getTypeLabel(mUser.getEmail()));
            intent.putExtra("value", String.valueOf(friendTxn.get(selectedItemPos - 2).getAmount()));
            String description = (friendTxn.get(selectedItemPos - 2).getMessage() == null) ? "" :
                    friendTxn.get(selectedItemPos - 2).getMessage();
            intent.putExtra("description", description);
            startActivity(intent);
        } else if (item.getTitle() == "Void") {
            // Track for analytics
            JSONObject properties = new JSONObject();
            try {
                properties.put("long press", ""); 
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, properties);

            // "Void" does not void directly; it opens the transaction's detail screen with the
            // same bundle as a row tap plus the "direct" key.
            Bundle bundle = new Bundle();
            String sender = friendTxn.get(selectedItemPos - 2).sender.getEmail();
            String receiver = friendTxn.get(selectedItemPos - 2).receiver.getEmail();
            String self = mUser.getEmail();
            String txnObjectId;
            if (friendTxn.get(selectedItemPos - 2).getIsMultiParty()) {
                txnObjectId = friendTxn.get(selectedItemPos - 2).getMultiPartyID();
                intent = new Intent().setClass(getApplicationContext(),
                        ViewMultiPartyTransactionDetailScreen.class);
            } else {
                intent = new Intent().setClass(getApplicationContext(),
                        ViewTransactionDetailScreen.class);
                txnObjectId = friendTxn.get(selectedItemPos - 2).getObjectId();
            }
            // Set friend class.
            Friend selectedFriend;
            if (!sender.equalsIgnoreCase(self)) {
                bundle.putString("friend", sender);
                selectedFriend = mUser.getFriend(sender);
            } else {
                bundle.putString("friend", receiver);
                selectedFriend = mUser.getFriend(receiver);
            }
            bundle.putString("name", selectedFriend.getName());
            bundle.putString("email", selectedFriend.getEmail());
            bundle.putString("txn", txnObjectId);
            bundle.putString("outstandingValue", String.valueOf(selectedFriend.getBalance(mUser.getSelectedCurrency())));
            bundle.putString("direct", "");

            intent.putExtras(bundle);
            startActivity(intent);
            
        } else {
            return false;
        }
        return true; 
    }

	/**
	 * On back press, returns to the home screen when needed and finishes this activity.
	 */
	@Override
    public void onBackPressed() {
        Intent intent;
        // if this is the root activity or we came from settling up, go back to the home screen
        if (isTaskRoot() || getIntent().hasExtra("settled")) {
            intent = new Intent().setClass(getApplicationContext(), HomeScreen.class);
            try {
                // If serialization fails, the stack trace is printed and the home screen starts
                // without the user extra.
                intent.putExtra("user", mUser.getSerializedData());
            } catch (IllegalDataObjectStateException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
        finish();
    }
	
	@Override
	@Deprecated
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the running task from this instance before handing it to the recreated
		// activity, which reattaches itself in onCreate.
		if (getTxnTask != null) {
			getTxnTask.removeUiListener();
			return (getTxnTask);
		}
		return null;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.friend_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    Intent intent;
		switch (item.getItemId()) {
		// The overflow item and the settled_up_menu item open the same prefilled payment screen
		// and differ only in the analytics property sent.
		case R.id.settled_up:
		    // Track for analytics
            JSONObject properties = new JSONObject();
            try {
                properties.put("friend page overflow", ""); 
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);

            // Pass along the friend's balance to pre-populate the activities.
		    intent = new Intent().setClass(getApplicationContext(),
                    RecordPaymentScreen.class);
            intent.putExtra("friend", selectedFriend.getEmail());
            // The payment screen gets the friend's display status as type and the signed balance
            // as value.
            intent.putExtra("type", selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
            intent.putExtra("value", String.valueOf(selectedFriend.getBalance(mUser.getSelectedCurrency())));
            startActivity(intent);
			break;
		case R.id.pin_bill:
			// Track for analytics
		    ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1,
                    new JSONObject());

			// Intent to launch add screen.
			intent = new Intent().setClass(getApplicationContext(), PinABillScreen.class);
			intent.putExtra("email", selectedFriend.getEmail());
			startActivity(intent);
			break;
		case R.id.settled_up_menu:
		    // Track for analytics
            properties = new JSONObject();
            try {
                properties.put("friend page button", ""); 
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);

            intent = new Intent().setClass(getApplicationContext(),
                    RecordPaymentScreen.class);
            intent.putExtra("friend", selectedFriend.getEmail());
            intent.putExtra("type", selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
            intent.putExtra("value", String.valueOf(selectedFriend.getBalance(mUser.getSelectedCurrency())));
            startActivity(intent);
            break;
		case R.id.shared_bill:
		    ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_4,
		            new JSONObject());
		    intent = new Intent().setClass(getApplicationContext(), SharedBillCreateScreen.class);
		    startActivity(intent);
		    break;
		// Full refresh: updateBalance is set, and when a last retrieval time exists only
		// transactions updated after it are requested.
		case R.id.refresh:
		    updateBalance = true;
		    // Update online
            CommunicationObject commObject = new CommunicationObject(
                    CommunicationObject.Types.GET_TRANSACTIONS, 'G');
            lastRetrieval = mUser.getLastRetrieval();
            // Requests only transactions updated after the last retrieval, or all when there is none.
            if (lastRetrieval != null) {
                commObject.setExtraParam("?lastUpdatedAt=" + lastRetrieval);
            }
            getTxnTask = new SendToServer(getApplicationContext());
            getTxnTask.setUiListener(this);
            getTxnTask.updateHideDialog(true);
            getTxnTask.execute(commObject);
            Toast.makeText(this, "Refreshing..", Toast.LENGTH_LONG).show();
		default:
			break;
		}
		return true;
	}

	/**
	 * Runs off the UI thread: copies up to limit transactions from friendTxn, starting at start,
	 * into a fresh viewerTxn, then posts returnRes; with limit 10 and 25 transactions the batches
	 * hold 10, 10 and 5 and start ends at 25.
	 */
	private Runnable loadMoreListItems = new Runnable() {
        public void run() {
            loadingMore = true;

            viewerTxn = new ArrayList<Transaction>();
            for (int index = 0; index < limit && start < friendTxn.size(); index++) {
                viewerTxn.add(friendTxn.get(start));
                start++;
            }
            // The adapter must be changed on the UI thread, so the batch is handed to returnRes
            // there.
            runOnUiThread(returnRes);
        }
    };
    
    /**
     * UI-thread half of loading: appends the batch to the adapter, refreshes the list and clears
     * loadingMore so the next scroll can load more.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {

            if (viewerTxn != null && viewerTxn.size() > 0) {
                for (int i = 0; i < viewerTxn.size(); i++) {
                    adapter.add(viewerTxn.get(i));    
                }
            }
            adapter.notifyDataSetChanged();
            loadingMore = false;
        }
    };
    
    
	@Override
    public void onResume() {
	    super.onResume();
	    // We need to check if there have been any changes to the balances of the user if so, then we reset the
	    // contents of the screen
	    if (sumFriendsOwe != mUser.getSumFriendsOwe()
	            || sumIOwe != mUser.getSumIOwe()
	            || !selectedCurrency.equalsIgnoreCase(mUser.getSelectedCurrency())) {
	        // As in onCreate, only a non-empty fbuid extra selects the lookup by fbuid.
	        if (getIntent().getStringExtra("fbuid") != null && getIntent().getStringExtra("fbuid").length() > 0) {
		    	// Re-reads the friend from the data source, by fbuid or email as in onCreate, to
		    	// get current balances.
		    	selectedFriend = TalnoRiaDataSource.getInstance().getFriendWithFbuid(
		    		getIntent().getStringExtra("fbuid"));
		    	
		    } else {
		    // Reference the selected friend object with passed in via intent from home screen.
		    	selectedFriend = TalnoRiaDataSource.getInstance().getFriendWithEmail(
		    		getIntent().getStringExtra("friend"));
		    }
            value.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), Math.abs(selectedFriend.getBalance(mUser.getSelectedCurrency()))));
            
            if (selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()).equalsIgnoreCase("I owe")) {
                header.setText(selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()) + " " + friendShortName);
                header.setTextColor(getResources().getColor(R.color.spinner_i_owe));
                divider.setBackgroundColor(getResources().getColor(R.color.i_owe_bg));
            } else if (selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()).equalsIgnoreCase("owes me")) {
                header.setText(friendShortName + " " + selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
                header.setTextColor(getResources().getColor(R.color.spinner_friend_owes)); 
                divider.setBackgroundColor(getResources().getColor(R.color.friend_owes_bg));
            } else {
                header.setText(friendShortName + " and I are " + selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()) + " up");
                header.setTextColor(getResources().getColor(R.color.bold_text));  
                divider.setBackgroundColor(getResources().getColor(R.color.settled_bg));
            }
            
            // Reset all variables
            loadingMore = false;
            // Loading restarts from the first transaction because friendTxnListInit gives the
            // adapter a new, empty list.
            start = 0;
            
            // Layout
            friendTxnListInit();
            
            // Reset varibles
	        sumFriendsOwe = mUser.getSumFriendsOwe();
	        sumIOwe = mUser.getSumIOwe();
	        selectedCurrency = mUser.getSelectedCurrency();
	    }
    }
	
	/* (non-Javadoc)
	 * @see com.talnoria.android.util.UiListener#onPostExecute(java.lang.String)
	 */
	@Override
	public void onPostExecute(String result) {
		// Saved before the base class runs, so the save thread below can read it later.
		fetchResult = result;
		
		super.onPostExecute(result);
		
		// Skipped for a null result or when postExecuteError is set.
		if (result != null && !postExecuteError) {
			try {
				// A non-array result is only parsed as a JSON object, and a malformed one throws
				// into the catch below; only an array result is saved and redrawn.
				if (!result.startsWith("[")) {
					new JSONObject(result).has("id");
				} else {
					Thread saveThread = new Thread(new Runnable() {

						@Override
						public void run() {
							// Saving and re-reading the friend's transactions run on a background
							// thread; everything that touches views is posted back to the UI
							// thread.
							saveLatestMultipleData(fetchResult);
							// Reload data
				            friendTxn = selectedFriend.getAllTxn(
				            		mUser.getShowVoidedTxns(), mUser.getSelectedCurrency());
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									
									// Inform the user that the sync with DB is complete.
									if (getTxnTask.getHideDialog()) {
										Toast.makeText(ViewFriendScreen.this, "Done!", Toast.LENGTH_LONG).show();
									}
									
									// Read the selected friend again, by the email it is stored under, for its new balance.
									selectedFriend = mUser.getFriend(selectedFriend.getEmail());	 
									// Update Customized Header Section.
								    value.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), Math.abs(selectedFriend.getBalance(mUser.getSelectedCurrency()))));
								    if (selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()).equalsIgnoreCase("I owe")) {
								    	header.setText(selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()) + " " + friendShortName);
								    	header.setTextColor(getResources().getColor(R.color.spinner_i_owe));
								    	divider.setBackgroundColor(getResources().getColor(R.color.i_owe_bg));
								    	
								    } else if (selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()).equalsIgnoreCase("owes me")) {
								    	header.setText(friendShortName + " " + selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
								    	header.setTextColor(getResources().getColor(R.color.spinner_friend_owes));
								    	divider.setBackgroundColor(getResources().getColor(R.color.friend_owes_bg));
								    } else {
								    	header.setText(friendShortName + " and I are " + selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()) + " up");
								    	header.setTextColor(getResources().getColor(R.color.light_text));  
								    	divider.setBackgroundColor(getResources().getColor(R.color.settled_bg));
								    }
								    
									// Sorted and reversed the same way as in friendTxnListInit so
									// the rows keep the same order.
									Collections.sort(friendTxn, new TransactionComparator());
								    Collections.reverse(friendTxn);
								    
							        // Replaces the adapter's rows with the full reloaded list,
							        // then ends the pull-to-refresh spinner and shows the
							        // load-more text again.
							        adapter.setTxns(friendTxn);
							        adapter.notifyDataSetChanged();
							        friendTxnsListWrapper.onRefreshComplete();
							        loadMoreText.setVisibility(TextView.VISIBLE);
								}
							});
						}
						
					});
					saveThread.start();
				}
			} catch (Exception e) {
				// Note: exception is getting caught here
			}
		}
	}

	/**
	 * These SendToServer callbacks are left empty; only onPostExecute changes the screen.
	 */
	@Override
	public void onProgressUpdate(Integer... values) {
		
	}

	@Override
	public void onPreExecute() {

	}
	
	@Override
	public void onCancelled(DataObject result) {
	}
}
