/*
 * Shows the signed-in user's balances in three tabs and pulls transactions from the server.
 * onCreate may hand off to the invite screen and stop. Otherwise it merges any user passed in the
 * intent, builds the pager and the action-bar tabs in the same order, and starts a first full pull
 * for a new user. refreshTxnListManual sends the GET through SendToServer with this screen as
 * UiListener. onPostExecute saves the reply, marks a first login and redraws every attached tab.
 * Tab taps and page swipes each move the other, so pager and action bar stay on the same position.
 */
package com.talnoria.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The main screen. Its tabs, in switchTab order: 0 the summary of all friends, 1 the friends who
 * owe the user, 2 the friends the user owes. Its menu leads to the other screens.
 */
public class HomeScreen extends SherlockFragmentBaseActivity implements UiListener, ActionBar.TabListener, ViewPager.OnPageChangeListener {

	/**
	 * Put on the intent that opens the invite screen after a sign-in. The invite screen hands that
	 * intent back here when it is left, and this extra keeps it from opening again.
	 */
	private static final String INVITED = "invited";

	private static final int MENU_PIN_BILL = 1;
	private static final int MENU_SHARED_BILL = 2;
	private static final int MENU_HISTORY = 3;
	private static final int MENU_SETTINGS = 4;

	/**
	 * The application's current user object itself, so changes made here are seen app-wide.
	 */
	private User mUser;
	private ViewPager mViewPager;
	private HomeTabAdapter mTabAdapter;
	private final ArrayList<Fragment> mTabFragments = new ArrayList<Fragment>();
	/**
	 * The setting as read in onCreate or set through the setter; onResume compares it with the
	 * user's stored value.
	 */
	private boolean showSettledUpFriends;
	/**
	 * Guards against overlapping pulls; cleared only in onPostExecute.
	 */
	private boolean isPulling = false;
	/**
	 * Set only when onCreate starts a new user's pull. It decides whether the dialog is removed
	 * and login success recorded, and is cleared after that reply.
	 */
	private boolean isFirstPull = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = ((TalnoRiaApp) getApplication()).getCurrentUser();

		// A sign-in, or a first currency choice after one, shows the invite screen first. This
		// screen finishes, and the invite screen starts it again with the same extras.
		if ((getIntent().getBooleanExtra("login", false) || getIntent().getBooleanExtra("setDefaultCurrency", false))
				&& !getIntent().getBooleanExtra(INVITED, false)) {
			// Copying the intent carries its extras, such as "user" and "setDefaultCurrency", to
			// the invite screen. Example: login=true without INVITED goes there; when the intent
			// comes back with INVITED=true the test fails and the screen builds normally.
			startActivity(new Intent(getIntent()).setClass(getApplicationContext(), InviteScreen.class)
					.putExtra("login", true)
					.putExtra(INVITED, true));
			finish();
			return;
		}

		// The extra is removed once read, so a recreated screen does not copy a stale user back.
		try {
			if (getIntent().getStringExtra("user") != null) {
				mUser.copyDataObject(new DataObject(getIntent().getStringExtra("user")));
				getIntent().removeExtra("user");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Read before the tabs are built, since their content depends on it.
		showSettledUpFriends = mUser.getShowSettledUpFriends();

		setContentView(R.layout.home);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabAdapter = new HomeTabAdapter(this, mViewPager);
		mViewPager.setAdapter(mTabAdapter);
		mViewPager.setOnPageChangeListener(this);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The order of these calls fixes the positions 0, 1 and 2 that switchTab and the pager
		// use.
		addTab(R.string.home_tab_summary, TransactionSummaryScreen.class);
		addTab(R.string.home_tab_friends_owe, FriendsOweScreen.class);
		addTab(R.string.home_tab_i_owe, IOweScreen.class);

		// A user without a completed first pull gets every transaction, under a progress dialog.
		if (isFirstTimeUser()) {
			isFirstPull = true;
			refreshTxnListManual();
		}
	}

	/**
	 * The settled-up switch is set in the settings screen. When it no longer matches, the summary
	 * tab is redrawn.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (showSettledUpFriends != mUser.getShowSettledUpFriends()) {
			refreshTabs();
		}
	}

	private void addTab(int title, Class<?> clss) {
		mTabAdapter.addTab(getString(title), clss);
		ActionBar bar = getSupportActionBar();
		// The adapter page and the action-bar tab are added in the same call, so their positions
		// stay equal.
		bar.addTab(bar.newTab().setText(title).setTabListener(this));
	}

	public void switchTab(int index) {
		getSupportActionBar().setSelectedNavigationItem(index);
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mTabAdapter.onTabSelected(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		mTabAdapter.onTabUnselected(tab, ft);
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		mTabAdapter.onTabReselected(tab, ft);
	}

	public void onPageSelected(int position) {
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	public void onPageScrollStateChanged(int state) { }

	/**
	 * A new list on every call, so callers may sort or extend it.
	 */
	public ArrayList<Friend> getFriends() {
		// Copying lets a caller change the list without touching the user's own friends.
		return new ArrayList<Friend>(mUser.getFriends());
	}

	/**
	 * Friends with a positive balance in the selected currency.
	 */
	public ArrayList<Friend> getFriendsOweList() {
		return friendsWithBalanceSign(1);
	}

	/**
	 * Friends with a negative balance in the selected currency.
	 */
	public ArrayList<Friend> getiOweFriendsList() {
		return friendsWithBalanceSign(-1);
	}

	private ArrayList<Friend> friendsWithBalanceSign(int sign) {
		ArrayList<Friend> friends = new ArrayList<Friend>();
		for (Friend friend : mUser.getFriends()) {
			// signum gives -1, 0 or 1, so a settled friend at 0 is in neither list. Example: a
			// balance of -12.5 gives -1 and lands in the I-owe list.
			if (Math.signum(friend.getBalance(mUser.getSelectedCurrency())) == sign) {
				friends.add(friend);
			}
		}
		return friends;
	}

	public boolean getShowSettledUpFriends() {
		return showSettledUpFriends;
	}

	public void setShowSettledUpFriends(boolean showSettledUpFriends) {
		this.showSettledUpFriends = showSettledUpFriends;
	}

	/**
	 * Fetches the transactions updated since the last retrieval, or all of them when there is none.
	 * Only one pull runs at a time; when it ends every tab is refreshed and its spinner stopped.
	 */
	public void refreshTxnListManual() {
		if (isPulling) {
			return;
		}
		isPulling = true;

		CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.GET_TRANSACTIONS, 'G');
		// lastRetrieval is the base class's field. Example: a stored value T gives
		// ".../api/transactions?lastUpdatedAt=T", appended as is, not URL-encoded.
		lastRetrieval = mUser.getLastRetrieval();
		if (lastRetrieval != null) {
			commObject.setExtraParam("?lastUpdatedAt=" + lastRetrieval);
		}
		// Stamped when the request goes out, before any reply, so a failed pull still counts as
		// the last auto pull.
		mUser.setLastAutoPull(TIMESTAMP_FORMAT.format(new Date()));

		SendToServer getTxnTask = new SendToServer(getApplicationContext());
		getTxnTask.setUiListener(this);
		// Passes true except on a new user's first pull.
		getTxnTask.updateHideDialog(!isFirstPull);
		getTxnTask.execute(commObject);
	}

	/**
	 * Every fragment of this screen is a tab, also those restored after a configuration change.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The list only grows; refreshTabs skips entries whose view is gone.
		mTabFragments.add(fragment);
	}

	private void refreshTabs() {
		for (Fragment tab : mTabFragments) {
			// A fragment without a view, not yet created or already destroyed, has nothing to
			// redraw.
			if (tab.getView() == null) {
				continue;
			}
			if (tab instanceof TransactionSummaryScreen) {
				((TransactionSummaryScreen) tab).onPostExecute();
			} else if (tab instanceof FriendsOweScreen) {
				((FriendsOweScreen) tab).updateUI();
				((PullToRefreshListView) tab.getView().findViewById(R.id.friends_owe_friends_list)).onRefreshComplete();
			} else if (tab instanceof IOweScreen) {
				((IOweScreen) tab).updateUI();
				((PullToRefreshListView) tab.getView().findViewById(R.id.i_owe_friend_list)).onRefreshComplete();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PIN_BILL, Menu.NONE, R.string.home_menu_pin_bill);
		menu.add(Menu.NONE, MENU_SHARED_BILL, Menu.NONE, R.string.home_menu_shared_bill);
		menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, R.string.home_menu_history);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.home_menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PIN_BILL:
			startActivity(new Intent().setClass(getApplicationContext(), PinABillScreen.class));
			break;
		case MENU_SHARED_BILL:
			startActivity(new Intent().setClass(getApplicationContext(), SharedBillCreateScreen.class));
			break;
		case MENU_HISTORY:
			startActivity(new Intent().setClass(getApplicationContext(), HistoryScreen.class));
			break;
		case MENU_SETTINGS:
			startActivity(new Intent().setClass(getApplicationContext(), SettingScreen.class));
			break;
		default:
			// Ids this menu did not add go to the base class, which decides whether they are
			// handled.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPreExecute() {
		Bundle args = new Bundle();
		args.putString(MESSAGE, getString(R.string.fetching_pin));
		args.putString(TITLE, getString(R.string.app_name));
		// MESSAGE, TITLE and DIALOG_PROG come from the base class.
		showDialog(DIALOG_PROG, args);
	}

	@Override
	public void onProgressUpdate(Integer... values) { }

	@Override
	public void onCancelled(DataObject result) { }

	/**
	 * The oldest entry of the first full pull: History's pull up asks for the entries before it.
	 */
	private void recordEarliestTxn(String result) {
		try {
			// A reply that is not a JSON array throws here and records nothing; an empty array
			// leaves earliest null and nothing is set.
			JSONArray txns = new JSONArray(result);
			String earliest = null;
			for (int i = 0; i < txns.length(); i++) {
				String createdAt = txns.getJSONObject(i).getString("createdAt");
				// compareTo orders strings character by character, which matches time order for
				// timestamps written in one fixed-width format.
				if (earliest == null || createdAt.compareTo(earliest) < 0) {
					earliest = createdAt;
				}
			}
			if (earliest != null) {
				mUser.setEarliestTxn(earliest);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A first pull that gets its transactions marks the login successful and records the oldest
	 * entry. An error reply is no pull, also the one the base class does not flag (no connection
	 * before a successful login).
	 */
	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if (isFirstPull) {
			removeDialog(DIALOG_PROG);
		}

		// All three must hold: a reply exists, the base class saw no error, and the reply carries
		// no error code.
		if (result != null && !postExecuteError && DisplayUtil.getDataObjectErrorCode(new DataObject(result)) == null) {
			saveLatestMultipleData(result);
			if (isFirstPull) {
				mUser.setSuccessLogin(true);
				recordEarliestTxn(result);
			}
		}

		// Reset after every reply, good or bad, so the next pull can start and later pulls never
		// mark login success.
		isFirstPull = false;
		isPulling = false;
		// Runs on failure too, so every tab's pull-to-refresh spinner is stopped.
		refreshTabs();
	}
}
