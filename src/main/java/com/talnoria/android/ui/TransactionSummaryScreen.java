package com.talnoria.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.talnoria.android.util.FriendComparator;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the first tab on the home screen. It provides an overview of all
 * the friends that the use has split bills with, in a sorted list. It gives the
 * user all relevant information about how much he owes/is owed by these groups 
 * of friends; as a list and as a whole.
 * 
 * @see HomeScreen
 *
 */

public class TransactionSummaryScreen extends SFragment {

	private TalnoRiaApp mApp;
	private View view;
	private HomeScreen mParentActivity;
	private TextView sumFriendsOweLabel, sumIOweLabel;
	private FriendArrayAdapter adapter;
	private ArrayList<Friend> allFriends;
	private LinearLayout friendsOweLayout, iOweLayout;
	private double sumFriendsOwe = 0.0;
	private double sumIOwe = 0.0;
	private User mUser;
	private View listHeader;
	private PullToRefreshListView friendsListWrapper;
	private ListView friendsList;
	private View emptyData;
	private static String MIXPANEL_TRACK_NAME_1 = "Pin a bill from home page";
	private static String MIXPANEL_TRACK_NAME_2 = "selecting settled up";
	private String selectedCurrency;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("TransactionSummaryTab", "initializing");
		super.onCreateView(inflater, container, savedInstanceState);

		// Grab the application object.
		mApp = (TalnoRiaApp) getSherlockActivity().getApplication();
		mUser = mApp.getCurrentUser();
		mParentActivity = (HomeScreen) getActivity();
		
		// The list source follows the parent's settled-up switch: either all friends, or only
		// those with an open balance in either direction.
		if (mParentActivity.getShowSettledUpFriends()) {
			// SWITCH to show all friends
			allFriends = mParentActivity.getFriends();
		} else {
			// SWITCH to show pending friends
			allFriends = mParentActivity.getFriendsOweList();
			allFriends.addAll(mParentActivity.getiOweFriendsList());
		}
		// refreshUI compares against these cached values. Its first call therefore reuses the list
		// built above unless the settled-up switches differ.
		sumFriendsOwe = mUser.getSumFriendsOwe();
		sumIOwe = mUser.getSumIOwe();
		selectedCurrency = mUser.getSelectedCurrency();

		// initialize view and holding layout
		view = inflater.inflate(R.layout.summary_screen, container, false);

		// create the listheader and set the text elements to defined value
		LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater)((HomeScreen)getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listHeader = layoutInflater.inflate(R.layout.summary_header, null, false);
		sumFriendsOweLabel = (TextView) listHeader.findViewById(R.id.oweValue1);
		sumIOweLabel = (TextView) listHeader.findViewById(R.id.oweValue2);
		friendsOweLayout = (LinearLayout) listHeader.findViewById(R.id.friendsOweLayout);
		iOweLayout = (LinearLayout) listHeader.findViewById(R.id.iOweLayout);

		// find the listview and disable overscrolling
		friendsListWrapper = (PullToRefreshListView) view.findViewById(R.id.all_friend_list);
		friendsListWrapper.setPullToRefreshOverScrollEnabled(false);
		
		// initialize and set the OnRefreshListener
		friendsListWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("onRefreshListener", "running");
				mParentActivity.refreshTxnListManual();
			}
		});
		
		friendsListWrapper.getLoadingLayoutProxy().setRefreshingLabel(
				getString(R.string.fetching_pin));

		// initialize the ListView and add the listHeader
		friendsList = friendsListWrapper.getRefreshableView();
		// The header cannot be selected, so it never acts as a friend row, but it still shifts
		// every list position by one.
		friendsList.addHeaderView(listHeader, null, false);
		
		friendsOweLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentActivity.switchTab(1);
			}
			
		});
		
		iOweLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentActivity.switchTab(2);
			}
			
		});

		// fill in list data, what's owed by / owed to whom
		refreshUI();

		Log.d("TransactionSummaryTab", "initialized");
		return view;
	}

	@Override
	public void onResume() {
		Log.d("TransactionSummaryScreen", "onResume called");
		super.onResume();
		
		// update friends/txn list if it is time for an automatic fetch
		if (mParentActivity.isTimeToPull(mUser.getLastAutoPull())) {
			// set the UI to refreshing; setRefreshing does not call the
			// OnRefreshListener, so the pull is started here
			Log.d("TransactionSummaryScreen", "auto refresh");
			friendsListWrapper.setRefreshing();
			mParentActivity.refreshTxnListManual();
		}
		
		// refresh view if something changed
		if (view != null
				&& (sumFriendsOwe != mUser.getSumFriendsOwe() || sumIOwe != mUser
						.getSumIOwe() || !selectedCurrency.equalsIgnoreCase(mUser.getSelectedCurrency()))) {
			refreshUI();
		}

		if (view != null && view.isShown() == true) {

			
		} else {
			
		}
	}

	public void refreshUI() {
		// The friend list is rebuilt only when the settled-up switch, the currency or either sum
		// differs from the values cached here. The cached switch is stored before the list is built
		// from it, and the currency after, so the next call compares against them.
		if ((mParentActivity.getShowSettledUpFriends() != mUser.getShowSettledUpFriends())
				|| !selectedCurrency.equalsIgnoreCase(mUser.getSelectedCurrency()) 
				|| (sumFriendsOwe != mUser.getSumFriendsOwe())
				|| (sumIOwe != mUser.getSumIOwe())) {
			mParentActivity.setShowSettledUpFriends(mUser.getShowSettledUpFriends());
			if (mParentActivity.getShowSettledUpFriends()) {
				// SWITCH to show all friends
				allFriends = mParentActivity.getFriends();
			} else {
				// SWITCH to show pending friends
				allFriends = mParentActivity.getFriendsOweList();
				allFriends.addAll(mParentActivity.getiOweFriendsList());
			}
			
			selectedCurrency = mUser.getSelectedCurrency();
		}
		// The sums are cached on every call, even when nothing changed, so onResume compares
		// against the totals that were last drawn.
		sumFriendsOwe = mUser.getSumFriendsOwe();
		sumIOwe = mUser.getSumIOwe();
		
		sumFriendsOweLabel.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), mUser.getSumFriendsOwe()));
		sumIOweLabel.setText(CurrencyFormatter.format(mUser.getSelectedCurrency(), mUser.getSumIOwe()));

		// With no friends to show, an empty-state footer is used instead: the intro page when
		// there are no transactions at all, the settled-up page otherwise. A footer is added only
		// when none is present yet.
		if (allFriends.size() < 1) {
			
			if (mUser.getTransactions().size() < 1) {
				// no new yet so get the intro page
				if (friendsList.getFooterViewsCount() < 1) {
					LayoutInflater layoutInflater;
					layoutInflater = (LayoutInflater)((HomeScreen)getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					emptyData = layoutInflater.inflate(R.layout.empty_data, null, false);
					
					friendsList.addFooterView(emptyData);
					emptyData.setClickable(false);
					
					// get the two images on the notes page
					ImageView splitIntro, pinIntro;
					splitIntro = (ImageView) emptyData.findViewById(R.id.split_bill_intro);
					pinIntro = (ImageView) emptyData.findViewById(R.id.pin_intro);
					
					// set onclick listeners for both images
					splitIntro.setOnClickListener(new View.OnClickListener () {

						@Override
						public void onClick(View v) {
							startActivity(new Intent()
							   .setClass((HomeScreen)getActivity(), SharedBillCreateScreen.class));
						}
						
					});

					pinIntro.setOnClickListener(new View.OnClickListener () {

						@Override
						public void onClick(View v) {
							startActivity(new Intent()
							   .setClass((HomeScreen)getActivity(), PinABillScreen.class));
						}
						
					});
				}
			} else {
				// u are settled up
				if (friendsList.getFooterViewsCount() < 1 
						|| emptyData == null) {
					LayoutInflater layoutInflater;
					layoutInflater = (LayoutInflater)((HomeScreen)getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					emptyData = layoutInflater.inflate(R.layout.settled_up, null, false);
					
					friendsList.addFooterView(emptyData);
					emptyData.setClickable(false);
				}
			}
			
			adapter = new FriendArrayAdapter((HomeScreen) getActivity(), R.layout.friends_list, allFriends, mUser.getSelectedCurrency());
			friendsList.setAdapter(adapter);
		} else {
			// the empty-state footer of an earlier draw goes once there are friends
			friendsList.removeFooterView(emptyData);
			// this presents us with the ordering of friends in descending order by balance
			Collections.sort(allFriends, new FriendComparator());
			Collections.reverse(allFriends);

			adapter = new FriendArrayAdapter(this.mParentActivity, R.layout.friends_list, allFriends, mUser.getSelectedCurrency());
			friendsList.setAdapter(adapter);
			// The context menu is registered only when there are friends to act on.
			registerForContextMenu(friendsList);
			
			friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int selectedItemPos, long id) {
					// Position 0 is the header row, which has no Friend behind it.
					if(selectedItemPos > 0) {
						Intent intent = new Intent().setClass(mParentActivity, ViewFriendScreen.class);
						intent.putExtra("friend", ((Friend) parent.getItemAtPosition(selectedItemPos)).getEmail());
						
						startActivity(intent);
					}
				}
			});
			
			// pause image loading while flinging
			final PauseOnScrollListener pauseListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
			friendsList.setOnScrollListener(pauseListener);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
	                                ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);

	  menu.setHeaderTitle("Options");
	  // Both items get the view's id as their item id, so onContextItemSelected can tell them
	  // apart only by title.
	  menu.add(0, v.getId(), 0, "Pin a Bill");
	  menu.add(0, v.getId(), 0, "Settled Up?");       
	}  
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
	  // Every tab is offered the item; only the one on screen handles it.
	  if(!getUserVisibleHint()){
	    return false;
	  }
	  if(item.getTitle()=="Settled Up?"){
			// track
			JSONObject properties = new JSONObject();
			try {
				properties.put("home page long press", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, properties);
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
	        // info.position counts the header rows ahead of the first friend. Subtracting 2 turns
	        // it into an index in allFriends, and both menu items use the same offset.
	        Friend selectedFriend = allFriends.get(info.position - 2);
	        
	        Intent intent = new Intent().setClass((HomeScreen)getActivity(), RecordPaymentScreen.class);
	        
	        intent.putExtra("friend", selectedFriend.getEmail());
	        intent.putExtra("type", selectedFriend.getDisplayStatus(mUser.getSelectedCurrency()));
	        intent.putExtra("value", String.valueOf(selectedFriend.getBalance(mUser.getSelectedCurrency())));
	        
	        startActivity(intent);
	  } else if(item.getTitle()=="Pin a Bill"){
			// track
			JSONObject properties = new JSONObject();
			try {
				properties.put("home page long press", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			mApp.setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, properties);
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
	        Friend selectedFriend = allFriends.get(info.position - 2);
	        
	      	Intent intent = new Intent().setClass((HomeScreen)getActivity(), PinABillScreen.class);
		  	
		  	intent.putExtra("email", selectedFriend.getEmail());
		  	
		  	startActivity(intent);
	  } else{
	    return false;
	  }
	  return true;
	}
	
	/**
	 * The pull-to-refresh indicator is stopped first, then the list is redrawn from the user's
	 * current totals.
	 */
	public void onPostExecute() {
		// hide loading dialog
		friendsListWrapper.onRefreshComplete();
		
		refreshUI();
	}
}
