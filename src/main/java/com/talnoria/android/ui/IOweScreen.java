/*
 * Shows the friends the current user owes money to, as a fragment inside HomeScreen, under a
 * header that holds the total owed in the user's selected currency. onCreateView reads the app's
 * current user, caches its totals and currency, and inflates the layout and header. It then wires
 * pull-to-refresh to HomeScreen's manual refresh and fills the list through updateUI. onResume
 * compares the cached values with the user and rebuilds the list when they differ. updateUI and
 * the long-press menu both take the friend list from HomeScreen and sort it the same way, so menu
 * positions map onto the displayed order.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.User;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.FriendArrayAdapter;
import com.talnoria.android.util.FriendBalanceComparator;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class IOweScreen extends SFragment {
	private User mUser;
	private HomeScreen mParentActivity;
	private TalnoRiaApp mApp;
	/**
	 * Snapshot of the user's totals and currency, taken at creation and compared in onResume to
	 * decide whether to rebuild.
	 */
	private double sumFriendsOwe = 0.0;
	private double sumIOwe = 0.0;
	private String selectedCurrency;
	/**
	 * The list object returned by HomeScreen, which is sorted in place here.
	 */
	private ArrayList<Friend> iOweFriends;
	private FriendArrayAdapter adapter;
	private View view;
	private PullToRefreshListView iOweFriendsListWrapper;
	private ListView iOweFriendsList;
	private static String MIXPANEL_TRACK_NAME_1 = "Pin a bill from home page";
	private static String MIXPANEL_TRACK_NAME_2 = "selecting settled up";
	private View listHeader;
	private TextView iOweValue;
	/**
	 * Lets the anonymous refresh listener reach this fragment's activity.
	 */
	private IOweScreen self = this;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// The casts require the application to be TalnoRiaApp and the host to be HomeScreen, or a
		// ClassCastException is thrown.
		mApp = (TalnoRiaApp) getSherlockActivity().getApplication();
		mUser = mApp.getCurrentUser();
		mParentActivity = (HomeScreen) getActivity();
		sumFriendsOwe = mUser.getSumFriendsOwe();
		sumIOwe = mUser.getSumIOwe();
		selectedCurrency = mUser.getSelectedCurrency();
		
		// attachToRoot is false because the returned view is attached by the fragment manager.
		view = inflater.inflate(R.layout.i_owe, container, false);
		
		LayoutInflater headerInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listHeader = headerInflater.inflate(R.layout.friends_i_owe_header, null, false);
        
		iOweValue = (TextView) listHeader.findViewById(R.id.value);
		
		iOweFriendsListWrapper = (PullToRefreshListView) view.findViewById(R.id.i_owe_friend_list);
		iOweFriendsListWrapper.setPullToRefreshOverScrollEnabled(false);
		iOweFriendsListWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Let the parent activity refresh the transaction list
        		((HomeScreen)self.getActivity()).refreshTxnListManual();
            }
        });
		iOweFriendsListWrapper.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.fetching_pin));
		// The header, adapter and listeners all go on this inner ListView, not on the
		// pull-to-refresh wrapper.
		iOweFriendsList = iOweFriendsListWrapper.getRefreshableView();
		
		//Add the header
		iOweFriendsList.addHeaderView(listHeader, null, false);
		
		// updateUI reads iOweValue and iOweFriendsList, so it can only run after both are assigned
		// above.
		updateUI();
		
		return view;
	}

	public void onResume() {
		super.onResume();
		
		// setRefreshing() only shows the spinner, so an auto-pull starts the same HomeScreen
		// refresh as a manual pull.
		if(mParentActivity.isTimeToPull(mUser.getLastAutoPull())) {
			iOweFriendsListWrapper.setRefreshing();
			mParentActivity.refreshTxnListManual();
		}
				
		// Doubles are compared exactly: if the cached sumIOwe is 10.0 and the user now reports
		// 12.5, the list is rebuilt and the snapshot becomes 12.5, so the next resume skips the
		// rebuild unless the total changes again.
		if (view != null 
				&& (sumFriendsOwe != mUser.getSumFriendsOwe() || sumIOwe != mUser.getSumIOwe())) {
			updateUI();
			
			sumFriendsOwe = mUser.getSumFriendsOwe();
			sumIOwe = mUser.getSumIOwe();
		} 
		
		// Formatting and sort order both depend on the currency, so a change rebuilds the list;
		// equalsIgnoreCase treats codes that differ only in case as the same.
		if (!selectedCurrency.equalsIgnoreCase(mUser.getSelectedCurrency())) 
        {
			updateUI();
			selectedCurrency = mUser.getSelectedCurrency();
        }
	
		if (view != null && !view.isShown()) {
			// tab is NOT visible
		} else if (view != null && view.isShown()) {
			// Tab IS visible!
		}
	}

	public void updateUI() {
		// The header total comes from the user's stored sum, not from adding up the list.
		iOweValue.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), mUser.getSumIOwe()));
    	
		iOweFriends = mParentActivity.getiOweFriendsList();
		// Sorting with the comparator and then reversing displays the friends in the comparator's
		// order turned backwards.
		Collections.sort(iOweFriends, new FriendBalanceComparator(mUser.getSelectedCurrency()));
		Collections.reverse(iOweFriends);
		// A new adapter is built on every call, so the list always shows the freshly sorted data.
		adapter = new FriendArrayAdapter(mParentActivity, R.layout.friends_list, iOweFriends, mUser.getSelectedCurrency());
    	iOweFriendsList.setAdapter(adapter);
    	// A long press on a row then calls onCreateContextMenu.
    	registerForContextMenu(iOweFriendsList);
    	
    	// With these arguments the loader keeps loading images during a normal scroll and pauses
    	// only during a fling.
    	PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
    	iOweFriendsList.setOnScrollListener(listener);

    	iOweFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
    		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
    				long arg3) {

    			// Position 0 is the header
    			if (position > 0) {
	    			// Get selected friend
	    			Friend selectedFriend = (Friend)arg0
	    					.getItemAtPosition(position);
	
	    			// Save selected friend's email in intent and pass to the
	    			// friend detail activity
	    			Intent i = new Intent().setClass(mParentActivity,
	    					ViewFriendScreen.class);
	    			// The friend detail screen receives the email under the "friend" key.
	    			i.putExtra("friend", selectedFriend.getEmail());
	
	    			// Make the Call
	    			startActivity(i);
    			}
    		}
    	});
	}
		
	    
	 @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          super.onCreateContextMenu(menu, v, menuInfo);          
          menu.setHeaderTitle("Options");    
          // Both items share the list's view id, so onContextItemSelected tells them apart by
          // title alone.
          menu.add(0, v.getId(), 0, "Pin a Bill");    
          menu.add(0, v.getId(), 0, "Settled Up?");    
	 }
	 
	 public boolean onContextItemSelected(MenuItem item) {
		// Every tab is offered the item; only the one on screen handles it.
		if (!getUserVisibleHint()) {
			return false;
		}
		// Repeats updateUI's sort and reverse so the indexes below match the order the adapter
		// displayed.
		iOweFriends = mParentActivity.getiOweFriendsList();
		Collections.sort(iOweFriends, new FriendBalanceComparator(mUser.getSelectedCurrency()));
		Collections.reverse(iOweFriends);
		
		if (item.getTitle()=="Settled Up?")
		 { 
			JSONObject event_properties = new JSONObject();
    		try {
				// The property carries an empty value, and a JSONException is only logged, so the
				// event is still sent.
				event_properties.put("home page long press","");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, event_properties);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The menu position is shifted by two to get a friend index: info.position 3 selects
			// iOweFriends index 1.
			Friend selectedFriend = iOweFriends.get(info.position - 2);
			Intent i = new Intent().setClass((HomeScreen) this.getActivity(),
					RecordPaymentScreen.class);
			i.putExtra("friend", selectedFriend.getEmail());
			// RecordPaymentScreen receives the status and the balance in the selected currency,
			// with the balance passed as a string.
			i.putExtra("type", selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
			i.putExtra("value", new Double(selectedFriend.getBalance(mUser.getSelectedCurrency())).toString());
			startActivity(i);
		 }
		 else if (item.getTitle()=="Pin a Bill")
		 {
			JSONObject event_properties = new JSONObject();
    		try {
				event_properties.put("home page long press","");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, event_properties);			
			 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			 Friend selectedFriend = iOweFriends.get(info.position - 2);
			 Intent i = new Intent().setClass((HomeScreen) this.getActivity(),
			 PinABillScreen.class);
			 // Unlike the other screens, PinABillScreen takes the email under the "email" key.
			 i.putExtra("email", selectedFriend.getEmail());
			 startActivity(i);
		 }
		 else
		 {
			 // Returning false leaves unrecognised items for other handlers.
			 return false;
		 }
       return true;
	 }	    

}
