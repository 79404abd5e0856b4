/*
 * Shows the user's transaction history in a pull-to-refresh list that pages in stored entries and
 * fetches more from the server. onCreate restores the user from the intent, reattaches a running
 * SendToServer task kept across a configuration change, records balances and currency, and builds
 * the list through historyListInit. onResume rebuilds the list when those values changed. A pull
 * down asks for entries updated since the last retrieval and a pull up asks for older ones; the
 * pull-event listener sets the direction flags that the refresh listener and onPostExecute read.
 * Scrolling to the end runs loadMoreListItems on a worker thread, which hands its batch to
 * returnRes on the UI thread.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.HistoryArrayAdapter;
import com.talnoria.android.util.TransactionComparator;
import com.talnoria.android.util.UiListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryScreen extends BaseActivity implements UiListener {
	
	private ListView historyList;
	private HistoryArrayAdapter adapter;
	private TextView loadMoreText;
	private TextView actionLabel;
	private Button backButton;
	
	/**
	 * Result text of the latest fetch, kept in a field so the worker thread started in
	 * onPostExecute can read it.
	 */
	private String fetchResult;
	/**
	 * Size of allTxn before a fetch's results were merged; after a pull up, onPostExecute appends
	 * entries from this index on.
	 */
	private int currentTotal;
	
	/**
	 * Every history entry, sorted by TransactionComparator and then reversed; paging reads it from
	 * index start.
	 */
	private ArrayList<Transaction> allTxn;
	/**
	 * The batch last handed to the adapter: the first page after a build, then each batch from
	 * loadMoreListItems.
	 */
	private ArrayList<Transaction> viewerTxn;
	private PullToRefreshListView historyListWrapper;
	
	private SendToServer getTxnTask = null;
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener;
	/**
	 * Index in allTxn of the next entry to page in, which is also how many entries the list shows;
	 * the scroll listener compares the visible end against it.
	 */
	private int start = 0;
	/**
	 * Balances recorded at the last build; a change to either, or to selectedCurrency, makes
	 * onResume or onPostExecute rebuild the list.
	 */
	private double sumFriendsOwe = 0.0;
	private double sumIOwe       = 0.0;
	private String selectedCurrency;
	
	private final String MIXPANEL_TRACK_NAME = "History";
	/**
	 * Lets the anonymous refresh listener pass this activity to the task as its UiListener.
	 */
	private HistoryScreen self = this;
	
	/**
	 * Direction of the current fetch; the pull-event listener sets it and both the refresh
	 * listener and onPostExecute branch on it.
	 */
	private boolean isPullingDown = true;
	/**
	 * historyListInit runs again on every rebuild, and this flag keeps the load-more footer from
	 * being added a second time.
	 */
	private boolean hasFooter     = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.history);
    	
		// Action bar init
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
    	actionLabel.setText("History");
		
		// 1. Set Data Objects //
	  	// 1.1 User Object
    	try {
    		// The extra is removed after it is copied, so later reads of this intent by this
    		// instance do not copy it again.
    		if (getIntent().getStringExtra("user") != null) {
        		mUser.copyDataObject(new DataObject(getIntent().getStringExtra("user")));
        		getIntent().removeExtra("user");
        	}
    	} catch (JSONException e) {
    		// A malformed extra is only logged, and mUser keeps the data it already had.
    		e.printStackTrace();
    	}
    	
    	// 1.2 Force the English locale and restore a running fetch task
    	String languageToLoad = "en_US";
		Locale locale = new Locale(languageToLoad); 
		Locale.setDefault(locale); 
		Configuration config = new Configuration(); 
		config.locale = locale; 
		getBaseContext().getResources().updateConfiguration(config,null);
    	// Returns the task that onRetainCustomNonConfigurationInstance handed over before a
    	// configuration change; setting the listener again lets its result reach this new
    	// instance.
    	getTxnTask = (SendToServer) getLastCustomNonConfigurationInstance();
    	if (getTxnTask != null) {
    		getTxnTask.setUiListener(this);
    	}
    	
    	// 2. Remember current balances and currency
    	selectedCurrency = mUser.getSelectedCurrency();
    	sumFriendsOwe = mUser.getSumFriendsOwe();
    	sumIOwe = mUser.getSumIOwe();
    	
    	// 3. UI init
 		this.historyListInit();
		
    	// 4. MixPanel Tracker //
		mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME, new JSONObject());
		
		// 5. Check if is available to pull again
		if (isTimeToPull(mUser.getLastAutoPull())) {
			// The flags are set before the fetch so it takes the pull-down branch and refreshes
			// balances. setRefreshing only shows the indicator, so the fetch is started here.
			isPullingDown = true;
 			updateBalance = true;
 			updateEarliestTxn = false;
 			historyListWrapper.setRefreshing();
 			refreshListener.onRefresh(historyListWrapper);
 		}
	}
	
	/**
	 * Builds the list from the user's stored history: fills viewerTxn with the first page, sorts
	 * allTxn, and wires the adapter, footer and listeners. Each call replaces the adapter and all
	 * listeners.
	 */
	public void historyListInit() {
		this.viewerTxn= new ArrayList<Transaction>();
    	this.allTxn = mUser.getHistoryTransactions(mUser.getShowVoidedTxns());
    	
    	// Copies at most the first 15 entries, in the order getHistoryTransactions returns them
    	// and before the sort below. start ends as the index of the next entry to page in: 15 when
    	// there are 15 or more, 3 when there are 3. On an empty list it is left unchanged, which
    	// is why callers reset it to 0 first.
    	for (int i = 0; i < this.allTxn.size(); i++) {
    		if (i < 15) {
    			this.viewerTxn.add(this.allTxn.get(i));
    			this.start = i + 1;
    		} else {
    			break;
    		}
    	}
    	// Sorting and then reversing leaves allTxn in descending comparator order, which is the
    	// order every later page is read in.
    	Collections.sort(this.allTxn, new TransactionComparator());
    	Collections.reverse(this.allTxn);
    	
		// UI
		this.historyListWrapper = (PullToRefreshListView) findViewById(R.id.history_list);
        this.historyList = this.historyListWrapper.getRefreshableView();
        this.adapter = new HistoryArrayAdapter(this, R.layout.history_list, this.viewerTxn);
        this.historyListWrapper.setAdapter(this.adapter);
        this.historyListWrapper.setPullToRefreshOverScrollEnabled(false);
        this.historyListWrapper.setMode(PullToRefreshBase.Mode.BOTH);
        // Pull down sends lastUpdatedAt only when a last retrieval exists, so without one no extra
        // parameter is sent; it also records now as the last auto pull, which isTimeToPull checks
        // later. Pull up asks for at most Constants.LIMIT entries before the earliest transaction.
        this.historyListWrapper.setOnRefreshListener(refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMoreText.setVisibility(View.GONE);
				
				// 1. check if should be doing pull down or up //
				CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.GET_TRANSACTIONS, 'G');
				if (isPullingDown) {
					lastRetrieval = mUser.getLastRetrieval();
					
					if (lastRetrieval != null) {
						commObject.setExtraParam("?lastUpdatedAt="+lastRetrieval);
					}
					
					mUser.setLastAutoPull(TIMESTAMP_FORMAT.format(new Date()));
				} else {
					commObject.setExtraParam("?before="+mUser.getEarliestTxn()+"&limit="+Constants.LIMIT);
				}
				
				getTxnTask = new SendToServer(getApplicationContext());
				getTxnTask.setUiListener(self);
				getTxnTask.updateHideDialog(true);
				getTxnTask.execute(commObject);
			}
		});
        // The flags set here are what the refresh listener and onPostExecute use for the fetch;
        // updateBalance and updateEarliestTxn are inherited fields.
        this.historyListWrapper.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener() {
			@Override
			public void onPullEvent(PullToRefreshBase refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				if (direction == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH) {
					isPullingDown = true;
					updateBalance = true;
					updateEarliestTxn = false;
					historyListWrapper.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.fetching_pin));
				} else  if (direction == PullToRefreshBase.Mode.PULL_UP_TO_REFRESH) {
					isPullingDown = false;
					updateBalance = false;
					updateEarliestTxn = true;
					historyListWrapper.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.loading_more));
				}
			}
		});
		this.historyListWrapper.setMode(PullToRefreshBase.Mode.BOTH);
		
		// The footer holds loadMoreText, which is hidden when a fetch starts and shown again after
		// a pull-up result.
		if (!hasFooter) {
			loadMoreView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadmore, null, false);
			loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_more);
			this.historyList.addFooterView(loadMoreView, null, false);
			
			// should only add footer once
			hasFooter = true;
		}
    
		// 5.2 listeners //
		this.historyList.setTextFilterEnabled(true);
		// Opens the matching detail screen; multi-party entries pass their multi-party id instead
		// of the object id. The friend is the other party: the sender when the sender's email
		// differs from the user's, ignoring case, and otherwise the receiver. That friend's
		// balance is passed in the selected currency.
		this.historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View vw, int position, long id) {
				Bundle b = new Bundle();
				Intent intent;
				Transaction txn = (Transaction) a.getItemAtPosition(position);
				String senderEmail = txn.sender.getEmail();
				String receiverEmail = txn.receiver.getEmail();
				String userEmail = mUser.getEmail();
				String txnObjectId;
				
				if (txn.getIsMultiParty()) {
					txnObjectId = txn.getMultiPartyID();
					intent = new Intent().setClass(getApplicationContext(), ViewMultiPartyTransactionDetailScreen.class);
				} else {
					intent = new Intent().setClass(getApplicationContext(), ViewTransactionDetailScreen.class);
					txnObjectId = txn.getObjectId();
				}
				
				Friend friend;
				if (!senderEmail.equalsIgnoreCase(userEmail)) {
					b.putString("friend", senderEmail);
					friend = mUser.getFriend(senderEmail);
				}
				else {
					b.putString("friend", receiverEmail);
					friend = mUser.getFriend(receiverEmail);
				}
				b.putString("name", friend.getName());
				b.putString("email", friend.getEmail());
				b.putString("txn", txnObjectId);
				b.putString("outstandingValue", 
						String.valueOf(friend.getBalance(mUser.getSelectedCurrency())));
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		this.historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: after the first page start is 15, so with first visible item 5 and 10
				// items visible, lastInScreen is 15 and the next batch loads.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Loading starts when the visible end reaches start. loadingMore, set before the
				// thread starts, keeps a second load from starting while one is in progress.
				if (lastInScreen == start) {
					if (loadingMore) return;
					loadingMore = true;
					Thread thread = new Thread(null, loadMoreListItems);
        	        thread.start();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		// When this is the task's only activity, leaving it would close the app, so HomeScreen is
		// started first with the serialized user.
		if (isTaskRoot()) {
			Intent intent = new Intent().setClass(getApplicationContext(), HomeScreen.class);
			
			try {
				intent.putExtra("user", mUser.getSerializedData());
			} catch (IllegalDataObjectStateException e) {
				// A serialization failure is only logged, and HomeScreen then starts without the
				// user extra.
				e.printStackTrace();
			}
			
			startActivity(intent);
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Replaces viewerTxn with the next batch of up to limit entries from allTxn, starting at
	 * start. Example: start 15, limit 10, 30 entries gives indices 15..24, and start becomes 25.
	 */
	private Runnable loadMoreListItems = new Runnable() {
    	@Override
		public void run() {
    		// Background work goes here
    		loadingMore = true;
    		viewerTxn= new ArrayList<Transaction>();
        	
        	// The loop also stops at the end of allTxn, so the last batch can be short, or empty
        	// when start already equals the size.
        	for (int i = 0; i < limit && start != allTxn.size(); i++) {
        		viewerTxn.add(allTxn.get(start));
        		start++;
        	}
    		
        	// Adapter changes happen in returnRes on the UI thread; when this runs on the UI
        	// thread itself, returnRes runs at once.
        	runOnUiThread(returnRes);
        }
    };
    
    private Runnable returnRes = new Runnable() {
    	@Override
    	public void run() {
    		// Appends the batch to the adapter, then clears loadingMore so the scroll listener can
    		// start the next load.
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
	@Deprecated
	public Object onRetainCustomNonConfigurationInstance() {
		// The task is detached from this instance before it is handed over, so callbacks arriving
		// during the change are not sent here; onCreate reattaches it.
		if (getTxnTask != null) {
			getTxnTask.removeUiListener();
            return getTxnTask;
		}
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Same automatic pull as in onCreate, so returning to the screen also refreshes when
		// enough time has passed.
		if (isTimeToPull(mUser.getLastAutoPull())) {
			isPullingDown = true;
 			updateBalance = true;
 			updateEarliestTxn = false;
 			historyListWrapper.setRefreshing();
 			refreshListener.onRefresh(historyListWrapper);
 		}
		
		if (sumFriendsOwe != mUser.getSumFriendsOwe() ||
				sumIOwe != mUser.getSumIOwe() ||
				!selectedCurrency.equalsIgnoreCase(mUser.getSelectedCurrency())) {
			loadingMore = false;
			// start is reset because historyListInit leaves it unchanged when there are no
			// entries.
			this.start = 0;
			this.historyListInit();
			sumFriendsOwe = mUser.getSumFriendsOwe();
			sumIOwe = mUser.getSumIOwe();
			selectedCurrency = mUser.getSelectedCurrency();
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getSupportMenuInflater(); 
    	inflater.inflate(R.menu.history_menu, menu); 
    	return true; 
  	}
	
	@Override 
  	public boolean onOptionsItemSelected(MenuItem item) { 
    	// Each menu item opens a creation screen, and every item, known or not, is reported as
    	// handled.
    	switch (item.getItemId()) { 
    	case R.id.pin_bill: 
    		startActivity(new Intent().setClass(getApplicationContext(), PinABillScreen.class)); 
    		break;
    	case R.id.shared_bill:
    		startActivity(new Intent().setClass(getApplicationContext(), SharedBillCreateScreen.class));
    		break;
		default:
			break;
    	} 
    	return true; 
	}

	@Override
	public void onCancelled(DataObject result) {}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		
		this.fetchResult = result;
		// Skipped when there is no result or the base class flagged an error. The refresh
		// indicator is then only cleared, so the list can be pulled again.
		if (this.fetchResult != null && !postExecuteError) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					saveLatestMultipleData(fetchResult);
	 				
	 				currentTotal = allTxn.size();
	 				// This reload is unsorted; it is sorted again below only after a pull up, or
	 				// by historyListInit when the balances changed.
	 				allTxn = mUser.getHistoryTransactions(mUser.getShowVoidedTxns());
	
	 				runOnUiThread(new Runnable() {
	 					@Override
	 					public void run() {
	 						if (sumFriendsOwe != mUser.getSumFriendsOwe() ||
	 								sumIOwe != mUser.getSumIOwe()) {
	 							loadingMore = false;
	 							start = 0;
	 							historyListInit();
	 							sumFriendsOwe = mUser.getSumFriendsOwe();
	 							sumIOwe = mUser.getSumIOwe();
	 						}

	 						if (!isPullingDown) {
	 		    				Collections.sort(allTxn, new TransactionComparator());
	 						    Collections.reverse(allTxn);
	 		    				
	 		    				// add all new items to view txn and refresh, when every entry held before
	 		    				// is shown; start moves past them so the paging below adds none twice
	 		    				if (viewerTxn != null && viewerTxn.size() > 0 && start == currentTotal) {
	 		    					for (int i = currentTotal; i < allTxn.size(); i++) {
	 		    						adapter.add(allTxn.get(i));
	 		    					}
	 		    					start = allTxn.size();
	 		    				}
	 		    				loadMoreText.setVisibility(View.VISIBLE);
	 		    				adapter.notifyDataSetChanged();
	 		    				
	 		    				// Runs on the UI thread here; when fewer than all held entries
	 		    				// were shown, it appends the next batch through returnRes.
	 		    				loadMoreListItems.run();
	 		    			}
	 		    				
	 		    			historyListWrapper.onRefreshComplete();
	 					}
	 				});
				}
			});
			
			thread.start();		
		} else {
			historyListWrapper.onRefreshComplete();
		}
	}

	@Override
	public void onPreExecute() {}
	
	@Override
	public void onProgressUpdate(Integer... values) {}
}

// end of file //
