/*
 * Home screen tab listing the friends who owe the current user, sorted by balance, under a header
 * showing the total owed in the selected currency. The host activity must be HomeScreen: it
 * supplies the friend list, handles pull-to-refresh, and tells onResume whether an auto pull is
 * due. Totals and currency are kept as a snapshot, so onResume rebuilds the list only when one of
 * them changed. A long press opens a context menu that starts the bill or payment screen for the
 * chosen friend.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class FriendsOweScreen extends SFragment{

	/**
	 * Lets the anonymous refresh listener reach this fragment's current activity at pull time.
	 */
	private FriendsOweScreen self = this;
	private ListView friendsList;
	private PullToRefreshListView friendsOweFriendListWrapper;
	private TextView friendsOweLabel;
	private ImageView divider;
	private TextView friendsOweValue;
	private ArrayList<Friend> friendsOwe;
	private View listHeader;
	private HomeScreen mParentActivity;
	private FriendArrayAdapter adapter;
	private TalnoRiaApp mApp;
	private User mUser;
	/**
	 * Snapshot of the user's totals from the last rebuild; onResume compares it with the live
	 * values to decide whether to redraw.
	 */
	private double sumFriendsOwe=0,sumIOwe=0;
	/**
	 * Currency in effect at the last rebuild, compared in onResume ignoring case.
	 */
	private String selectedCurrency;
    private View view;
    
    // MIXPANEL: tracking event names
    private static String MIXPANEL_TRACK_NAME_1 = "Pin a bill from home page";
    private static String MIXPANEL_TRACK_NAME_2 = "selecting settled up";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      
      // These casts require the application to be TalnoRiaApp and the host activity to be
      // HomeScreen; any other host throws ClassCastException.
      mApp = (TalnoRiaApp)getSherlockActivity().getApplication();
      mUser = mApp.getCurrentUser();
      mParentActivity = (HomeScreen) getActivity();
      sumFriendsOwe = mUser.getSumFriendsOwe();
      sumIOwe = mUser.getSumIOwe();
      selectedCurrency = mUser.getSelectedCurrency();
      
      view = inflater.inflate(R.layout.friends_owe, container, false);
      LayoutInflater headerInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent and added below as a non-selectable list header, so it scrolls
      // with the list and takes the first row positions.
      listHeader = headerInflater.inflate(R.layout.friends_i_owe_header, null, false);

      //set up pull to refresh
      friendsOweLabel = (TextView) listHeader.findViewById(R.id.label);
      divider = (ImageView) listHeader.findViewById(R.id.divider);
      friendsOweValue = (TextView) listHeader.findViewById(R.id.value);
      friendsOweFriendListWrapper = (PullToRefreshListView) view.findViewById(R.id.friends_owe_friends_list);
      friendsOweFriendListWrapper.setPullToRefreshOverScrollEnabled(false);
      // A pull asks HomeScreen to refresh transactions manually; the list stops refreshing only
      // when something later calls back into it.
      friendsOweFriendListWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
          {
              @Override
              public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	  ((HomeScreen)self.getActivity()).refreshTxnListManual();
              }
          });
      friendsOweFriendListWrapper.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.fetching_pin));
      friendsList = friendsOweFriendListWrapper.getRefreshableView();
      
      friendsOweLabel.setText(mParentActivity.getResources().getString(R.string.friends_owe_label));
      friendsOweLabel.setTextColor(mParentActivity.getResources().getColor(R.color.spinner_friend_owes));
      divider.setImageDrawable(mParentActivity.getResources().getDrawable(R.drawable.friends_owe_line));
      // Added before updateUI sets the adapter, since older ListView versions reject addHeaderView
      // after setAdapter.
      friendsList.addHeaderView(listHeader, null, false);
      
      updateUI();
      return view;
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();
    	
    	// Starts the refresh spinner and the pull when HomeScreen reports that an auto pull is due.
    	if(mParentActivity.isTimeToPull(mUser.getLastAutoPull())) {
    		friendsOweFriendListWrapper.setRefreshing();
    		mParentActivity.refreshTxnListManual();
    	}
    	
    	// The null check keeps updateUI from touching views that were never created. A change in
    	// either total rebuilds the list and then refreshes the snapshot.
    	if(view!=null)
			if((sumFriendsOwe!=mUser.getSumFriendsOwe())||(sumIOwe!=mUser.getSumIOwe()))
			{
				updateUI();
	    		sumFriendsOwe = mUser.getSumFriendsOwe();
		        sumIOwe = mUser.getSumIOwe();
			}
		
		// A changed selected currency also rebuilds the list, because both the amounts and the
		// sort order depend on it.
		if(!selectedCurrency.equalsIgnoreCase(mUser.getSelectedCurrency())){
		  updateUI();
		  selectedCurrency = mUser.getSelectedCurrency();
		}
		
		if(view!=null && view.isShown())
			;
    }
    
    /**
     * Rebuilds the header total and the adapter from HomeScreen's list, sorted with
     * FriendBalanceComparator for the selected currency and then reversed. A new adapter and new
     * listeners are set on every call. Image loading pauses only during flings, not during
     * ordinary scrolling.
     */
    public void updateUI(){
    	
    	friendsOweValue.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), mUser.getSumFriendsOwe()));
    	
    	friendsOwe = mParentActivity.getFriendsOweList();
    	Collections.sort(friendsOwe, new FriendBalanceComparator(mUser.getSelectedCurrency()));
    	Collections.reverse(friendsOwe);
    	adapter  = new FriendArrayAdapter(mParentActivity, R.layout.friends_list, friendsOwe, mUser.getSelectedCurrency());
        
        friendsList.setAdapter(adapter);
        registerForContextMenu(friendsList);
        
        final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        friendsList.setOnScrollListener(listener);
        
        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Position 0 is skipped; the friend is read from the adapter item at the clicked
				// position, and its email is passed to the friend screen.
				if(position>0){
					Intent intent = new Intent().setClass(mParentActivity, ViewFriendScreen.class);
					intent.putExtra("friend", ((Friend)arg0.getItemAtPosition(position)).getEmail());
					startActivity(intent);
				}
			}

		});
    }
    
    /**
     * Both items use the long-pressed view's id as their item id, so onContextItemSelected tells
     * them apart only by title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  menu.setHeaderTitle("Options");
	  menu.add(Menu.NONE, v.getId(), 0, "Pin a Bill");
	  menu.add(Menu.NONE, v.getId(), 0, "Settled Up?");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every tab is offered the item; only the one on screen handles it.
		if(!getUserVisibleHint()){
			return false;
		}
	 
		// Sorted and reversed the same way as updateUI, so indexing by menu position follows the
		// order shown on screen.
		friendsOwe = mParentActivity.getFriendsOweList();
	    Collections.sort(friendsOwe, new FriendBalanceComparator(mUser.getSelectedCurrency()));
	    Collections.reverse(friendsOwe);
	    
		AdapterView.AdapterContextMenuInfo info;
		Intent intent;
		
		// An item whose title matches neither entry returns false and is left for other handlers.
		if(item.getTitle()=="Settled Up?"){
			
			// MIXPANEL
			JSONObject properties = new JSONObject();
		    try {
				properties.put("home page long press", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);
			
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Two is subtracted from the list position, so position 2 maps to the first friend in
			// the sorted list.
			Friend selectedFriend = friendsOwe.get(info.position-2);
			intent = new Intent().setClass((HomeScreen) getActivity(), RecordPaymentScreen.class);
			intent.putExtra("friend", selectedFriend.getEmail());
			// The payment screen receives the friend's email, display status and balance as a
			// string, the last two for the selected currency.
			intent.putExtra("type", selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
			intent.putExtra("value", String.valueOf(selectedFriend.getBalance(mUser.getSelectedCurrency())));
			startActivity(intent);
		}else if(item.getTitle()=="Pin a Bill"){
			
			// MIXPANEL
			JSONObject properties = new JSONObject();
		    try {
				properties.put("home page long press", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, properties);
				    	
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Same offset as above; the bill screen receives only the email, under the key email
			// rather than friend.
			Friend selectedFriend = friendsOwe.get(info.position-2);
			intent = new Intent().setClass(mParentActivity, PinABillScreen.class);
			intent.putExtra("email", selectedFriend.getEmail());
			startActivity(intent);
		}else{
			 return false;
		}
		return true;
	}
}
