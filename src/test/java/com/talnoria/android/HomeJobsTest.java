/*
 * Tests the home screen's three tabs, the all-friends summary, friends who owe and friends ME
 * owes, under Robolectric against a local test server. Each test signs in through the login and
 * invite screens. Other users, made by the inner Other class, add entries with the app's user
 * before or between pulls, and the tabs are checked against the balances those entries imply.
 * Helpers switch tabs and idle the main looper before reading rows, pull with simulated touches,
 * pick menu and context-menu items, and filter the server's request log for transaction fetches.
 * signIn() sets controller and home, which the helpers use, so it must run before them.
 */
package com.talnoria.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talnoria.android.data.Friend;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.ui.HistoryScreen;
import com.talnoria.android.ui.HomeScreen;
import com.talnoria.android.ui.InviteScreen;
import com.talnoria.android.ui.NewUserScreen;
import com.talnoria.android.ui.PinABillScreen;
import com.talnoria.android.ui.RecordPaymentScreen;
import com.talnoria.android.ui.SettingScreen;
import com.talnoria.android.ui.SharedBillCreateScreen;
import com.talnoria.android.ui.SplashScreen;
import com.talnoria.android.ui.ViewFriendScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home: the tabs, the refresh, the friend rows and the menu, against the backend stand-in. */
public class HomeJobsTest extends AppTest {
	private static final String ME = "me@example.com";
	/**
	 * Indexed by tab number: 0 is the summary, 1 friends who owe and 2 friends ME owes.
	 */
	private static final int[] LISTS = {R.id.all_friend_list, R.id.friends_owe_friends_list, R.id.i_owe_friend_list};
	/**
	 * Kept so that tests can pause and resume the home screen around trips to other screens.
	 */
	private ActivityController<HomeScreen> controller;
	private HomeScreen home;

	/** Another user's app: signs up with the stand-in and keeps its session. */
	class Other {
		String session;
		Other(String email) throws Exception {
			session = account(email, email.substring(0, email.indexOf('@')));
		}
		/** An entry with the app's user: type 0 this user owes, 1 the app's user owes, 2 this user paid, 3 the app's user paid. */
		String txn(int type, double amount, String currency) throws Exception {
			// The receiver is always ME, and the answer is the new entry's objectId.
			return new JSONObject(call("POST", "/api/transactions", session, "{\"receiver\":{\"email\":\"" + ME + "\"},\"amount\":" + amount
					+ ",\"type\":" + type + ",\"currency\":\"" + currency + "\",\"message\":\"m\"}")[1]).getString("objectId");
		}
	}

	/** The app's user has an account with USD as its currency, made on another device. */
	@Before
	public void account() throws Exception {
		startServer();
		// Registers the Phone provider under the contacts authority before any screen reads
		// contacts.
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY); // the phone's contacts: none
		// Makes the app user's own account through the same path as the other users.
		new Other(ME);
	}

	/** Signs in through LoginScreen, which leads to the invite step first, and skips it; answers the home screen's intent. */
	private Intent skipInvite() throws Exception {
		assertTrue(open(logIn(ME)).isFinishing()); // home hands over to the invite step
		Intent invite = nextStarted();
		assertStarted(InviteScreen.class, invite);
		InviteScreen inviteScreen = open(invite);
		// The invite screen's back button sits in the action bar's custom view; pressing it starts
		// a new home intent.
		inviteScreen.getSupportActionBar().getCustomView().findViewById(R.id.back_btn).performClick();
		Intent back = nextStarted();
		assertStarted(HomeScreen.class, back);
		return back;
	}

	/** Signs in and waits for the first pull to end. */
	private void signIn() throws Exception {
		// The returned controller is kept for pause and resume.
		controller = Robolectric.buildActivity(HomeScreen.class, skipInvite()).setup();
		home = controller.get();
		waitUntil(() -> user().getSuccessLogin());
	}

	/** The tab's list, shown. */
	private ListView list(int tab) {
		home.switchTab(tab);
		// Idling the main looper lets the pager lay out the selected page before its list is
		// looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((PullToRefreshListView) home.findViewById(LISTS[tab])).getRefreshableView();
	}

	/** The names on a tab's friend rows, top to bottom. */
	private List<String> rows(int tab) {
		ListView l = list(tab);
		List<String> names = new ArrayList<String>();
		// Skips the header and footer positions; every other item is a Friend.
		for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++) names.add(((Friend) l.getItemAtPosition(i)).getName());
		return names;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Pulls the tab's list down with a finger, as the user does, and waits for the refresh to end. */
	private void pull(int tab) {
		list(tab);
		PullToRefreshListView ptr = (PullToRefreshListView) home.findViewById(LISTS[tab]);
		long t = SystemClock.uptimeMillis();
		// Down at y=10, moves to 40, 60 and 900, then up, where -900 means the same y of 900 with
		// ACTION_UP. The x coordinate is always 100.
		for (int y : new int[] {10, 40, 60, 900, -900}) { // down, past the slop, a little, past the header, up
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : y > 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, Math.abs(y), 0));
		}
		assertTrue(ptr.isRefreshing());
		waitUntil(() -> !ptr.isRefreshing());
	}

	/** Picks a context-menu choice on a row by a long-press, as the user does; answers the screen it starts. */
	private Intent longPress(View row, int choice) {
		row.performLongClick();
		// In the long-press dialog, choice 0 starts the pin screen and choice 1 the settle screen.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
		return nextStarted();
	}

	/** Picks the home menu item with this title; answers the screen it starts. */
	private Intent menu(int titleId) {
		String title = home.getString(titleId);
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Matches by visible title text and selects every item that matches, then answers the
			// first intent started.
			if (menu.getItem(i).getTitle().toString().equals(title)) home.onOptionsItemSelected(menu.getItem(i));
		}
		return nextStarted();
	}

	/** The latest updatedAt among the server's entries. */
	private String latestUpdate() {
		String latest = "";
		// Compares the stamps as strings, so the answer is the lexically greatest updatedAt.
		for (java.util.Map<String, Object> t : server.transactions()) if (t.get("updatedAt").toString().compareTo(latest) > 0) latest = t.get("updatedAt").toString();
		return latest;
	}

	private List<String> transactionGets() {
		List<String> gets = new ArrayList<String>();
		// Keeps the transaction fetches in request order, query strings included.
		for (String r : server.requests()) if (r.startsWith("GET /api/transactions")) gets.add(r);
		return gets;
	}

	/** Friends fall in a tab by their balance in the selected currency, biggest first; settled ones and other currencies in none. */
	@Test
	public void tabsShowWhatTheServersEntriesImplyAndTotalsOpenTheirTabs() throws Exception {
		new Other("ann@example.com").txn(1, 30, "USD");
		Other fay = new Other("fay@example.com");
		fay.txn(0, 10, "USD");
		// Fay owed ME 10, then ME owed her 25, so ME owes her 15.
		fay.txn(1, 25, "USD"); // Fay owed me 10, then I owed her 25: I owe her 15
		Other gus = new Other("gus@example.com");
		gus.txn(0, 5, "USD");
		gus.txn(2, 5, "USD"); // Gus owed me 5 and paid it: settled
		new Other("bob@example.com").txn(0, 12.5, "USD");
		new Other("cy@example.com").txn(0, 20, "USD");
		// An EUR entry, so it counts in no USD tab.
		new Other("dan@example.com").txn(0, 7, "EUR");
		signIn();

		View summary = list(0);
		// Owed to ME: 12.50 + 20 = 32.50. Owed by ME: 30 + 15 = 45.00, with Gus settled and Dan's
		// EUR left out.
		assertEquals("$ 32.50", text(summary, R.id.oweValue1));
		assertEquals("$ 45.00", text(summary, R.id.oweValue2));
		assertEquals(Arrays.asList("cy Lee", "bob Lee", "fay Lee", "ann Lee"), rows(0)); // latest entry first
		// Tapping a total on the summary moves the pager to that total's tab.
		summary.findViewById(R.id.friendsOweLayout).performClick();
		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Arrays.asList("cy Lee", "bob Lee"), rows(1));
		assertEquals("$ 32.50", text(list(1), R.id.value));
		list(0).findViewById(R.id.iOweLayout).performClick();
		assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Arrays.asList("ann Lee", "fay Lee"), rows(2));
		assertEquals("$ 45.00", text(list(2), R.id.value));
	}

	@Test
	public void settledUpSettingShowsOrHidesSettledFriends() throws Exception {
		Other cy = new Other("cy@example.com");
		cy.txn(1, 5, "USD");
		cy.txn(3, 5, "USD"); // I owed Cy 5 and paid it
		new Other("bob@example.com").txn(0, 12.5, "USD");
		signIn();
		assertEquals(Arrays.asList("bob Lee"), rows(0));
		for (boolean show : new boolean[] {true, false}) {
			// Pausing and resuming around the settings screen makes home redraw with the toggled
			// setting. The first pass shows Cy, the second hides him again.
			controller.pause();
			SettingScreen settings = open(menu(R.string.home_menu_settings));
			settings.findViewById(R.id.show_settled_up_friends).performClick();
			settings.finish();
			controller.resume();
			assertEquals(show ? Arrays.asList("bob Lee", "cy Lee") : Arrays.asList("bob Lee"), rows(0));
		}
	}

	@Test
	public void firstPullAfterSignInMarksTheLoginSuccessfulSoTheNextLaunchGoesHome() throws Exception {
		new Other("ann@example.com").txn(1, 30, "USD");
		signIn(); // waits for the login to be marked successful
		assertEquals(Arrays.asList("ann Lee"), rows(2));
		// The intro view shown before the pull is no longer in the summary list.
		assertNull(list(0).findViewById(R.id.pin_intro)); // the empty-state page drawn before the pull is gone
		relaunch();
		// A launch after relaunch() goes straight home because the successful login was stored.
		Robolectric.buildActivity(SplashScreen.class).setup();
		assertStarted(HomeScreen.class, nextStarted());
	}

	@Test
	public void aPullOnAnyTabFetchesWhatChangedSinceTheLastRetrieval() throws Exception {
		Other ann = new Other("ann@example.com");
		String lunch = ann.txn(1, 30, "USD");
		Other bob = new Other("bob@example.com");
		bob.txn(0, 12.5, "USD");
		signIn();
		new Other("eve@example.com").txn(1, 8, "USD"); // I owe Eve 8
		pull(0);
		assertEquals(Arrays.asList("eve Lee", "bob Lee", "ann Lee"), rows(0));
		// 30 for Ann + 8 for Eve = 38.00 owed by ME.
		assertEquals("$ 38.00", text(list(0), R.id.oweValue2));
		bob.txn(2, 12.5, "USD"); // Bob paid me back
		pull(1);
		// Bob's repayment of 12.5 clears him, so the friends-owe tab is empty.
		assertEquals(Arrays.asList(), rows(1));
		assertEquals("$ 0.00", text(list(1), R.id.value));
		call("DELETE", "/api/transactions/" + lunch, ann.session, null); // Ann voids her bill
		pull(2);
		// Ann's voided 30 leaves only Eve's 8.
		assertEquals(Arrays.asList("eve Lee"), rows(2));
		assertEquals("$ 8.00", text(list(2), R.id.value));
	}

	@Test
	public void theAutoPullRunsWhenTheLastIsOlderThanFiveMinutes() throws Exception {
		signIn();
		new Other("ann@example.com").txn(1, 30, "USD");
		// A last auto pull four minutes ago is too recent, so resuming home leaves the count at
		// the first pull's single fetch.
		user().setLastAutoPull(HomeScreen.TIMESTAMP_FORMAT.format(new Date(System.currentTimeMillis() - 4 * 60000L)));
		controller.pause().resume(); // back home four minutes after the last pull: none
		settle();
		assertEquals(1, transactionGets().size());
		// Six minutes ago is past the limit, so the resume fetches again, bringing the count to
		// two.
		user().setLastAutoPull(HomeScreen.TIMESTAMP_FORMAT.format(new Date(System.currentTimeMillis() - 6 * 60000L)));
		controller.pause().resume(); // six minutes: one
		waitUntil(() -> rows(2).contains("ann Lee"));
		assertEquals(2, transactionGets().size());
		user().setLastAutoPull(""); // a last pull that can't be read: one
		controller.pause().resume();
		waitUntil(() -> transactionGets().size() == 3);
	}

	@Test
	public void aTapOpensTheFriendAndALongPressOffersPinABillAndSettledUpForThatFriendOnEachTab() throws Exception {
		new Other("ann@example.com").txn(1, 30, "USD");
		new Other("bob@example.com").txn(0, 12.5, "USD");
		new Other("cy@example.com").txn(0, 20, "USD");
		new Other("fay@example.com").txn(1, 15, "USD");
		signIn(); // second rows: Cy on the summary, Bob on friends owe, Fay on I owe
		for (int tab = 0; tab < 3; tab++) {
			ListView l = list(tab);
			// The list position of the second row, headers counted. The child index then subtracts
			// the first visible position.
			int second = l.getHeaderViewsCount() + 1;
			View row = l.getChildAt(second - l.getFirstVisiblePosition());
			String email = text(row, R.id.friend_email);
			l.performItemClick(row, second, l.getItemIdAtPosition(second));
			Intent friend = nextStarted();
			assertStarted(ViewFriendScreen.class, friend);
			assertEquals(email, friend.getStringExtra("friend"));
			Intent pin = longPress(row, 0);
			assertStarted(PinABillScreen.class, pin);
			assertEquals(email, pin.getStringExtra("email"));
			// Each long press opens the dialog afresh, and the row's email goes to both started
			// screens.
			Intent settle = longPress(row, 1);
			assertStarted(RecordPaymentScreen.class, settle);
			assertEquals(email, settle.getStringExtra("friend"));
		}
	}

	@Test
	public void aSignInShowsTheInviteStepOnceAndTheMenuReachesEveryScreen() throws Exception {
		signIn(); // the invite step came first and was skipped
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity()); // skipped, it does not come back
		List<String> reached = new ArrayList<String>();
		for (int item : new int[] {R.string.home_menu_pin_bill, R.string.home_menu_shared_bill, R.string.home_menu_history, R.string.home_menu_settings}) {
			// Each title is picked from a freshly created menu, and the class of the screen it
			// starts is recorded.
			reached.add(menu(item).getComponent().getClassName());
		}
		assertEquals(Arrays.asList(PinABillScreen.class.getName(), SharedBillCreateScreen.class.getName(), HistoryScreen.class.getName(),
				SettingScreen.class.getName()), reached);
	}

	@Test
	public void thePullAsksForWhatWasUpdatedAfterTheLatestEntryItHas() throws Exception {
		new Other("ann@example.com").txn(1, 30, "USD");
		signIn();
		assertEquals(Arrays.asList("GET /api/transactions"), transactionGets()); // the first pull takes everything
		String since = latestUpdate();
		// The stored last retrieval equals the greatest updatedAt on the server.
		assertEquals(since, user().getLastRetrieval()); // the server's stamp, not the device's clock
		new Other("bob@example.com").txn(0, 12.5, "USD");
		pull(1);
		// The second fetch asks from that stamp, and afterwards the stored stamp moves to the new
		// greatest.
		assertEquals("GET /api/transactions?lastUpdatedAt=" + since, transactionGets().get(1));
		assertEquals(latestUpdate(), user().getLastRetrieval());
		pull(1); // nothing new: it asks from the same point again
		// With nothing new, the stored stamp stays put, so the third fetch asks from the same
		// point.
		assertEquals("GET /api/transactions?lastUpdatedAt=" + latestUpdate(), transactionGets().get(2));
	}

	@Test
	public void aFirstPullOfflineLeavesTheLoginUnfinishedSoTheNextLaunchSignsInAgain() throws Exception {
		Intent back = skipInvite();
		// Taken offline after the invite step but before home's first pull.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // offline
		Robolectric.buildActivity(HomeScreen.class, back).setup();
		// Waits until the latest dialog is a showing dialog that is not the progress dialog, that
		// is, the error.
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()); // the error
		assertFalse(user().getSuccessLogin());
		relaunch();
		Robolectric.buildActivity(SplashScreen.class).setup();
		// With success still unset, the launch goes to the new-user screen instead of home.
		assertStarted(NewUserScreen.class, nextStarted());
	}

	@Test
	public void theTabsRedrawOnReturnWhenAnEntryMadeOnTheDeviceChangedTheTotals() throws Exception {
		new Other("bob@example.com").txn(0, 12.5, "USD");
		signIn();
		list(1);
		controller.pause();
		// Dee's type 0 entry means she owes ME 50.
		String json = call("POST", "/api/transactions", new Other("dee@example.com").session, "{\"receiver\":{\"email\":\"" + ME
				+ "\"},\"amount\":50,\"type\":0,\"currency\":\"USD\",\"message\":\"m\"}")[1];
		// Ignoring unknown properties lets the server's JSON map onto Transaction even when it has
		// fields Transaction lacks.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Recorded on the device while home is paused, without any pull.
		user().recordTransaction(mapper.readValue(json, Transaction.class), app(), false, true, false); // as the pin screen records it
		controller.resume();
		assertEquals(Arrays.asList("dee Lee", "bob Lee"), rows(1));
		// On resume the friends-owe tab shows Dee first, and the total is 12.50 + 50 = 62.50.
		assertEquals("$ 62.50", text(list(1), R.id.value));
	}
}
