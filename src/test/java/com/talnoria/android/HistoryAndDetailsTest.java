/*
 * Drives the history, friend page, entry detail, shared-bill detail and push screens under
 * Robolectric against a local test server that starts afresh before each test. Entries are seeded
 * through the server's HTTP API as ANN, and then the app's user signs in through the login screen.
 * Each screen is opened from the intent the previous one started, so every nextStarted() must
 * follow the action that starts it. Helpers read list rows as Transaction items, pull lists with
 * simulated touches, build the overflow menu the way the system does and look up stored entries by
 * objectId. Checks cover both what the screens show and what the server received or stored.
 */
package com.talnoria.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.PushService;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.ui.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * History, a friend's page, an entry's and a shared bill's detail, voids, receipts, notifying a
 * friend and pushes, each run through the app's screens against the backend stand-in. The screen is
 * tall so that a whole list shows and can be pulled at its end.
 */
@Config(qualifiers = "h1500dp")
public class HistoryAndDetailsTest extends AppTest {
	/**
	 * ME is the app's user and ANN seeds the entries. BOB gets no account in accounts(); he
	 * appears only as a receiver in annSharesBill's request.
	 */
	static final String ME = "me@example.com", ANN = "ann@example.com", BOB = "bob@example.com";
	/**
	 * The value account() returned for ANN. It is passed to call() so that each request is made as
	 * her.
	 */
	String ann;

	/** Ann pins a bill that I owe her (type 1: the receiver owes the sender); answers its id. */
	String annPins(double amount, String currency, String extra) throws Exception {
		// Element 1 of call()'s answer is the response body, parsed here for the new entry's
		// objectId. extra is spliced unchanged just before the closing brace, so it must be empty
		// or begin with a comma, as in receiptOpensTheStoredImage's ",\"imageUrl\":...".
		return new JSONObject(call("POST", "/api/transactions", ann, "{\"receiver\":{\"email\":\"" + ME + "\"},\"amount\":" + amount
				+ ",\"type\":1,\"currency\":\"" + currency + "\",\"message\":\"Lunch\"" + extra + "}")[1]).getString("objectId");
	}

	/** Ann pays a shared bill of 30: my share 20, Bob's 10; answers the shares as the stand-in sends them. */
	JSONArray annSharesBill() throws Exception {
		// The two shares add up to the bill's total (20 + 10 = 30). Each element of "results"
		// holds a "multiparty" object whose objectId is the whole bill's id, which the tests read
		// from element 0.
		return new JSONObject(call("POST", "/api/multiparty", ann, "{\"sender\":{\"email\":\"" + ANN + "\"},\"receivers\":[{\"email\":\"" + ME
				+ "\",\"amount\":20},{\"email\":\"" + BOB + "\",\"amount\":10}],\"amount\":30,\"message\":\"Dinner\",\"currency\":\"USD\"}")[1]).getJSONArray("results");
	}

	@Before
	public void accounts() throws Exception {
		// The server must be running before account() can register users through it. ME's session
		// is not kept because the app signs itself in.
		startServer();
		account(ME, "Me");
		ann = account(ANN, "Ann");
	}

	/** Signs in on the login screen; answers the home screen it leads to, after its first pull. */
	HomeScreen signIn() {
		// logIn answers the intent the login screen started, asserted here to be the home screen.
		assertStarted(HomeScreen.class, logIn(ME));
		// The sign-in's HomeScreen first shows the invite screen, whose back returns here.
		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		// Waits until the user record reports a successful login, which only happens after home's
		// first pull, so the friend lists are filled before a test reads them.
		waitUntil(() -> user().getSuccessLogin());
		return home;
	}

	static ListView list(android.app.Activity screen, int id) {
		// The id belongs to the pull-to-refresh wrapper. Its inner ListView's adapter also counts
		// header and footer rows, which is why rows() and rowOf() filter by type.
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** The entries a list shows, without its header and footer rows. */
	static List<Transaction> rows(ListView list) {
		List<Transaction> l = new ArrayList<Transaction>();
		// Header and footer positions hold objects other than Transaction, so the type check keeps
		// only the entries.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof Transaction) l.add((Transaction) list.getAdapter().getItem(i));
		return l;
	}

	/**
	 * Answers an adapter position, headers included, because performItemClick and getView expect
	 * that position rather than an index into rows(). Throws AssertionError naming the id when the
	 * entry is missing.
	 */
	static int rowOf(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Transaction && id.equals(((Transaction) o).getObjectId())) return i;
		}
		throw new AssertionError("no row " + id);
	}

	/** Pulls a list by its end (up) or its start (down) with the finger, and waits until the fetch is in. */
	static void pull(android.app.Activity screen, int id, boolean up) {
		PullToRefreshListView w = (PullToRefreshListView) screen.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The touch starts 5px inside the end the list is pulled from. For up on a list h pixels
		// tall it starts at h-5 and moves 10px per step for 20 steps, so it ends 200px higher at
		// h-205.
		float x = w.getWidth() / 2f, y = up ? w.getHeight() - 5 : 5;
		// Every event carries the same time t, so the gesture has no duration.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + (up ? -10 : 10) * i, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + (up ? -200 : 200), 0));
		// Asserting right after release checks that the gesture itself started the refresh; the
		// wait then lets the fetch finish before the test goes on.
		assertTrue(w.isRefreshing());
		waitUntil(() -> !w.isRefreshing());
	}

	/** The overflow menu as Android builds it when the user opens it. */
	static Menu openMenu(com.actionbarsherlock.app.SherlockFragmentActivity screen) {
		// onPrepareOptionsMenu runs after creation so that the visibility the screen decides there
		// is applied. The same menu object can be checked again later, as
		// voidingAnEntryStrikesItAndRestoresBalances does after the void.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<Integer> visibleItems(Menu menu) {
		List<Integer> l = new ArrayList<Integer>();
		// Ids of the visible items, in menu order, so tests can compare them with List.of(...).
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) l.add(menu.getItem(i).getItemId());
		return l;
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static boolean struck(android.app.Activity screen, int id) {
		// True when the text's paint has the strike-through bit set.
		return (((TextView) screen.findViewById(id)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
	}

	Map<String, Object> stored(String id) {
		// Searches the server's stored entries, each held as a field map, for the one with this
		// objectId.
		for (Map<String, Object> t : server.transactions()) if (id.equals(t.get("objectId"))) return t;
		throw new AssertionError("no entry " + id);
	}

	@Test
	public void historyShowsTheCurrencysEntriesAndOpensTheirDetail() throws Exception {
		// Seeded: USD 12, EUR 7, and USD 5, which is then voided through DELETE. Then comes a
		// shared bill in which ME owes 20.
		String lunch = annPins(12, "USD", "");
		annPins(7, "EUR", "");
		String voided = annPins(5, "USD", "");
		call("DELETE", "/api/transactions/" + voided, ann, null);
		String shared = annSharesBill().getJSONObject(0).getJSONObject("multiparty").getString("objectId");
		HomeScreen home = signIn();

		// The item with id 3 starts the history screen, as the next lines assert.
		shadowOf(home).clickMenuItem(3);
		HistoryScreen history = open(nextStarted());
		ListView list = list(history, R.id.history_list);
		assertEquals(2, rows(list).size()); // the USD pin and my share of the bill; not the EUR one, not the voided one
		// Builds the row as the adapter renders it. The amount is printed as "$ 12.00", with a
		// space after the sign.
		android.view.View row = list.getAdapter().getView(rowOf(list, lunch), null, list);
		assertEquals("I owe Ann $ 12.00", ((TextView) row.findViewById(R.id.history_txn_header)).getText().toString());

		// A plain entry's row hands its own objectId as "txn" and the other party's email as
		// "friend".
		shadowOf(list).performItemClick(rowOf(list, lunch));
		Intent detail = nextStarted();
		assertStarted(ViewTransactionDetailScreen.class, detail);
		assertEquals(lunch, detail.getStringExtra("txn"));
		assertEquals(ANN, detail.getStringExtra("friend"));
		// A share's row has its own objectId, not the bill's, so it is found by getIsMultiParty.
		// The detail then receives the bill's id as "txn".
		for (Transaction t : rows(list)) if (t.getIsMultiParty()) shadowOf(list).performItemClick(rowOf(list, t.getObjectId()));
		detail = nextStarted();
		assertStarted(ViewMultiPartyTransactionDetailScreen.class, detail);
		assertEquals(shared, detail.getStringExtra("txn"));

		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		((android.widget.CompoundButton) settings.findViewById(R.id.show_voided_txns)).setChecked(true);
		int asked = server.requests().size();
		user().setLastAutoPull(""); // a last pull that can't be read: the history pulls at once
		history = Robolectric.buildActivity(HistoryScreen.class).setup().get();
		// Read straight after setup, before the pull answers, so the voided USD entry shows from
		// the data already held: 2 + 1 = 3 rows.
		assertEquals(3, rows(list(history, R.id.history_list)).size());
		PullToRefreshListView pulling = (PullToRefreshListView) history.findViewById(R.id.history_list);
		// Waits for that immediate pull to reach the server and end before the test finishes.
		waitUntil(() -> server.requests().size() > asked && !pulling.isRefreshing());
	}

	/** Opens an entry's detail the way the user does: from the history. */
	<T extends android.app.Activity> T detail(HomeScreen home, String id) {
		// Matching on getMultiPartyID as well lets a shared bill be opened by the bill's id, while
		// the click still needs the row of the share's own objectId. The result is an unchecked
		// cast to the caller's variable type, so a wrong type fails with ClassCastException.
		shadowOf(home).clickMenuItem(3);
		HistoryScreen history = open(nextStarted());
		ListView list = list(history, R.id.history_list);
		for (Transaction t : rows(list)) {
			if (id.equals(t.getObjectId()) || id.equals(t.getMultiPartyID())) {
				shadowOf(list).performItemClick(rowOf(list, t.getObjectId()));
				return open(nextStarted());
			}
		}
		throw new AssertionError("no row " + id);
	}

	String annId() throws Exception {
		// GET /api/users with ANN's session answers her own record. Its objectId is used in friend
		// URLs and in the PUT below.
		return new JSONObject(call("GET", "/api/users", ann, null)[1]).getString("objectId");
	}

	@Test
	public void friendPageShowsBalanceEntriesAndPayMeAndLoadsMore() throws Exception {
		String lunch = annPins(12, "USD", "");
		annPins(8, "USD", "");
		HomeScreen home = signIn();
		ViewTransactionDetailScreen detail = detail(home, lunch);
		detail.findViewById(R.id.friend_info_layout).performClick();
		ViewFriendScreen friend = open(nextStarted());
		// Two USD pins, 12 + 8, give the page a balance of 20 that ME owes.
		assertEquals("I owe Ann", text(friend, R.id.view_friend_txn_status));
		assertEquals("$ 20.00", text(friend, R.id.view_friend_txn_value));
		assertEquals(2, rows(list(friend, R.id.transaction_list)).size());

		friend.findViewById(R.id.info_icon).performClick();
		android.app.Dialog payMe = ShadowDialog.getLatestDialog();
		// With no transfer details saved, the pay-me text is the friend's first name followed by
		// the default string.
		assertEquals("Ann " + friend.getString(R.string.pay_me_default), ((TextView) payMe.findViewById(R.id.pay_me_text)).getText().toString());
		payMe.dismiss();

		// The Java escapes yield \" inside the JSON, so the stored value holds literal quotes. The
		// check at the next dialog shows that they survive the round trip.
		call("PUT", "/api/users/" + annId(), ann, "{\"transferDetails\":\"PayPal: \\\"ann\\\"@example.com\"}"); // saved on her phone
		annPins(5, "USD", "");
		shadowOf(friend).clickMenuItem(R.id.refresh);
		waitUntil(() -> rows(list(friend, R.id.transaction_list)).size() == 3);
		// The refresh brings in the new 5, giving 12 + 8 + 5 = 25, and also the saved transfer
		// details.
		assertEquals("$ 25.00", text(friend, R.id.view_friend_txn_value));
		friend.findViewById(R.id.info_icon).performClick();
		assertEquals("PayPal: \"ann\"@example.com", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pay_me_text)).getText().toString());

		// The server now holds 3 + 20 = 23 of ANN's entries, and the page shows 3 of them. Pulling
		// up asks for skip=3&limit=15, so 3 + 15 = 18 rows.
		for (int i = 0; i < 20; i++) annPins(1, "USD", "");
		pull(friend, R.id.transaction_list, true);
		waitUntil(() -> rows(list(friend, R.id.transaction_list)).size() == 18);
		assertTrue(server.requests().contains("GET /api/friends/" + annId() + "/transactions?skip=3&limit=15"));

		shadowOf(friend).clickMenuItem(R.id.settled_up_menu);
		Intent settle = nextStarted();
		assertStarted(RecordPaymentScreen.class, settle);
		assertEquals(ANN, settle.getStringExtra("friend"));
		assertEquals("I owe", settle.getStringExtra("type"));
		// The balance passed on is still 25 after the pull loaded more rows. It is signed, so it
		// is negative when ME owes.
		assertEquals("-25.0", settle.getStringExtra("value"));
		shadowOf(friend).clickMenuItem(R.id.pin_bill);
		Intent pin = nextStarted();
		assertStarted(PinABillScreen.class, pin);
		assertEquals(ANN, pin.getStringExtra("email"));
		shadowOf(friend).clickMenuItem(R.id.shared_bill);
		assertStarted(SharedBillCreateScreen.class, nextStarted());

		open(settle).findViewById(R.id.submit_btn).performClick(); // the page it opens has an empty fbuid extra
		// The page is set up and then paused, so the resume below is what makes it show the new
		// balance.
		ActivityController<ViewFriendScreen> settled = Robolectric.buildActivity(ViewFriendScreen.class, nextStarted()).setup().pause();
		// The recorded payment of 25 brings the balance to zero.
		assertEquals("Ann and I are settled up", text(settled.get(), R.id.view_friend_txn_status));
		annPins(5, "USD", "");
		// The refresh runs on the earlier page, not on the one the payment opened.
		shadowOf(friend).clickMenuItem(R.id.refresh); // the earlier page fetches what is new
		waitUntil(() -> !text(friend, R.id.view_friend_txn_value).equals("$ 25.00"));
		settled.resume(); // back on it: the new balance
		assertEquals("I owe Ann", text(settled.get(), R.id.view_friend_txn_status));
		assertEquals(text(friend, R.id.view_friend_txn_value), text(settled.get(), R.id.view_friend_txn_value));
	}

	@Test
	public void voidingAnEntryStrikesItAndRestoresBalances() throws Exception {
		annPins(12, "USD", "");
		String cab = annPins(8, "USD", "");
		HomeScreen home = signIn();
		// The home screen's owe list holds ANN with -(12 + 8) = -20 in USD.
		assertEquals(-20, home.getiOweFriendsList().get(0).getBalance("USD"), 0.001);
		ViewTransactionDetailScreen detail = detail(home, cab);
		assertEquals("I owe", text(detail, R.id.txn_status));
		Menu menu = openMenu(detail);
		assertEquals(List.of(R.id.pin_bill, R.id.shared_bill, R.id.menuitem1, R.id.menuitem2), visibleItems(menu));

		detail.findViewById(R.id.void_button).performClick();
		confirm();
		// The void button hides once the void has finished, so waiting for that marks its end.
		waitUntil(() -> detail.findViewById(R.id.void_button).getVisibility() != android.view.View.VISIBLE);
		assertEquals(true, stored(cab).get("void"));
		assertTrue(struck(detail, R.id.txn_status) && struck(detail, R.id.txn_value));
		assertTrue(text(detail, R.id.txn_details).startsWith("voided on "));
		// The menu built before the void now shows only the two creation items, and so does a
		// freshly built one.
		assertEquals(List.of(R.id.pin_bill, R.id.shared_bill), visibleItems(menu));
		assertEquals(List.of(R.id.pin_bill, R.id.shared_bill), visibleItems(openMenu(detail)));

		// The same home object, without a pull, already shows -12: only the voided 8 came off.
		assertEquals(-12, home.getiOweFriendsList().get(0).getBalance("USD"), 0.001);
		detail.findViewById(R.id.friend_info_layout).performClick();
		ViewFriendScreen friend = open(nextStarted());
		assertEquals("$ 12.00", text(friend, R.id.view_friend_txn_value));
	}

	@Test
	public void voidsRestoreBalancesInBothDirectionsDownToSettled() throws Exception {
		String lunch = annPins(12, "USD", "");
		// Type 3 with ME as the receiver records a payment of 5 from ME to ANN, so the balance is
		// -12 + 5 = -7.
		String paid = new JSONObject(call("POST", "/api/transactions", ann, "{\"receiver\":{\"email\":\"" + ME
				+ "\"},\"amount\":5,\"type\":3,\"currency\":\"USD\",\"message\":\"Cash\"}")[1]).getString("objectId"); // I paid Ann 5
		HomeScreen home = signIn();
		assertEquals(-7, home.getiOweFriendsList().get(0).getBalance("USD"), 0.001);

		// Voiding the payment first brings the debt back to -12. Voiding the lunch then leaves
		// zero, and a friend at zero appears in neither list.
		for (String id : new String[] {paid, lunch}) {
			ViewTransactionDetailScreen detail = detail(home, id);
			detail.findViewById(R.id.void_button).performClick();
			confirm();
			waitUntil(() -> detail.findViewById(R.id.void_button).getVisibility() != android.view.View.VISIBLE);
			// == works here because id walks the same String objects that paid and lunch refer to.
			if (id == paid) assertEquals(-12, home.getiOweFriendsList().get(0).getBalance("USD"), 0.001);
		}
		assertTrue(home.getiOweFriendsList().isEmpty() && home.getFriendsOweList().isEmpty());
		ViewFriendScreen friend = open(new Intent(app(), ViewFriendScreen.class).putExtra("friend", ANN));
		assertEquals("Ann and I are settled up", text(friend, R.id.view_friend_txn_status));
		assertEquals("$ 0.00", text(friend, R.id.view_friend_txn_value));
	}

	@Test
	public void sharedBillDetailShowsPayerSharesAndVoidsTheWholeBill() throws Exception {
		JSONArray shares = annSharesBill();
		String bill = shares.getJSONObject(0).getJSONObject("multiparty").getString("objectId");
		HomeScreen home = signIn();
		ViewMultiPartyTransactionDetailScreen detail = detail(home, bill);
		ListView sharesList = (ListView) detail.findViewById(R.id.shared_list);
		// The shares list fills after the screen opens, so the test waits for both shares, ME's
		// and BOB's.
		waitUntil(() -> sharesList.getAdapter().getCount() == 2);
		assertEquals("Ann Lee", text(detail, R.id.txn_friend_name));
		// The detail shows the bill's total of 30, not ME's share of 20.
		assertEquals("$ 30.00", text(detail, R.id.txn_value));
		assertEquals("Dinner", text(detail, R.id.shared_for_description));

		user().setLastAutoPull(""); // a last pull that can't be read: the void still ends as below
		detail.findViewById(R.id.void_button).performClick();
		confirm();
		waitUntil(() -> detail.findViewById(R.id.void_button).getVisibility() != android.view.View.VISIBLE);
		for (int i = 0; i < 2; i++) { // Bob's share too: he no longer owes Ann
			Map<String, Object> share = stored(shares.getJSONObject(i).getString("objectId"));
			assertEquals(true, share.get("void"));
			// Each share records ME as the one who voided it.
			assertEquals(ME, ((Map<?, ?>) share.get("voidedBy")).get("email"));
		}
		assertTrue(struck(detail, R.id.txn_value));
		assertTrue(text(detail, R.id.txn_details).startsWith("voided on "));
		// ME's only debt was the 20 share, so the owe list is left empty.
		assertEquals(0, home.getiOweFriendsList().size());
	}

	@Test
	public void receiptOpensTheStoredImage() throws Exception {
		// The file name carries a long prefix up to its dash before receipt.jpg.
		String url = Constants.S3_BUCKET_URL + "/w1/" + "0123456789abcdef0123456789abcdef01234567-receipt.jpg";
		String lunch = annPins(12, "USD", ",\"imageUrl\":\"" + url + "\"");
		ViewTransactionDetailScreen detail = detail(signIn(), lunch);
		// The shown name is the file name without that prefix.
		assertEquals("receipt.jpg", text(detail, R.id.image_name));
		detail.findViewById(R.id.image_name).performClick();
		ViewImageScreen image = open(nextStarted());
		assertEquals("receipt.jpg", text(image, R.id.action_label));
		// The image screen loads the full stored URL, prefix included, into its WebView.
		assertEquals(url, shadowOf((WebView) image.findViewById(R.id.image_view)).getLastLoadedUrl());
	}

	@Test
	public void newPinAndSharedBillNotifyWhenSharingIsAllowed() throws Exception {
		HomeScreen home = signIn();
		user().setAllowedSharingPermission(true); // as the Facebook sharing screen leaves it once granted
		// The item with id 1 starts the pin screen, as the next line shows.
		shadowOf(home).clickMenuItem(1);
		PinABillScreen pin = open(nextStarted());
		type(pin, R.id.pin_name_or_email, ANN);
		type(pin, R.id.pin_value, "9");
		pin.findViewById(R.id.submit_btn).performClick();
		// The pin screen passes hasFacebookFriend when the receiver is a Facebook friend.
		Intent toFriend = nextStarted().putExtra("hasFacebookFriend", true);
		// The pin screen hands the new entry's id to the friend page as "txnId".
		String txnId = toFriend.getStringExtra("txnId");
		ViewFriendScreen friend = open(toFriend);
		waitUntil(() -> server.notifications().size() == 1);
		// The friend page sends exactly one notification, carrying that entry's id.
		assertEquals(txnId, server.notifications().get(0).get("transactionId"));

		// No retrieval has happened yet: the refresh still fetches Ann's new pin.
		annPins(4, "USD", "");
		shadowOf(friend).clickMenuItem(R.id.refresh);
		waitUntil(() -> rows(list(friend, R.id.transaction_list)).size() == 2);

		// Here element 0 of call()'s answer is taken as the session for the request that follows.
		String mine = call("POST", "/api/login", null, "{\"username\":\"" + ME + "\",\"password\":\"" + PW + "\"}")[0];
		String bill = call("POST", "/api/multiparty", mine, "{\"sender\":{\"email\":\"" + ME + "\"},\"receivers\":[{\"email\":\"" + ANN
				+ "\",\"amount\":6}],\"amount\":6,\"message\":\"Taxi\",\"currency\":\"USD\"}")[1];
		JSONArray results = new JSONObject(bill).getJSONArray("results");
		// These extras open the detail as if the bill had just been created: an "after_create"
		// extra and the server's results passed as "result".
		open(new Intent(app(), ViewMultiPartyTransactionDetailScreen.class).putExtra("after_create", "")
				.putExtra("result", results.toString()).putExtra("hasFacebookFriend", true));
		waitUntil(() -> server.notifications().size() == 2);
		// The second notification carries the bill's multiparty id, not a share's id.
		assertEquals(results.getJSONObject(0).getJSONObject("multiparty").getString("objectId"), server.notifications().get(1).get("multipartyId"));
	}

	@Test
	public void pushChannelFollowsSignInLaunchAndLogOutAndAPushOpensTheEntry() throws Exception {
		annPins(3, "USD", "");
		signIn();
		// Each user's channel is "user_" followed by that user's objectId.
		String channel = "user_" + user().getObjectId();
		assertEquals(java.util.Set.of(channel), PushService.getSubscriptions(app()));
		PushService.unsubscribe(app(), channel);
		// The app's channel is swapped for another before the launch, so the check below shows
		// that the launch puts the subscriptions back to the user's channel alone.
		PushService.subscribe(app(), "user_someoneelse", PushHandlerScreen.class, 0);
		Robolectric.buildActivity(SplashScreen.class).setup();
		waitUntil(() -> PushService.getSubscriptions(app()).equals(java.util.Set.of(channel)));

		String lunch = annPins(12, "USD", "");
		Robolectric.buildActivity(PushHandlerScreen.class).setup();
		// A single new entry sends the push handler to that entry's detail.
		Intent opened = nextStartedOtherThan(HomeScreen.class);
		assertStarted(ViewTransactionDetailScreen.class, opened);
		assertEquals(lunch, opened.getStringExtra("txn"));

		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		settings.findViewById(R.id.logout_btn).performClick();
		assertStarted(NewUserScreen.class, nextStartedOtherThan(HomeScreen.class));
		// Logging out opens the new-user screen and leaves no subscriptions.
		assertTrue(PushService.getSubscriptions(app()).isEmpty());
	}

	/** The next started activity other than the given one (the launch above also starts home). */
	static Intent nextStartedOtherThan(Class<?> other) {
		Intent i;
		// Discards started intents for the given class until another one comes. getComponent()
		// must be set on each intent.
		while ((i = nextStarted()).getComponent().getClassName().equals(other.getName())) { }
		return i;
	}

	@Test
	public void pushScreenOpensHistoryForSeveralHomeForNoneSharedBillForOneAndLoginWhenSignedOut() throws Exception {
		signIn(); // no entries yet, so no last retrieval
		annPins(1, "USD", "");
		annPins(2, "USD", "");
		Robolectric.buildActivity(PushHandlerScreen.class).setup();
		// Two entries new since the last retrieval send the push handler to the history.
		assertStarted(HistoryScreen.class, nextStarted());
		int gets = server.requests().size();
		// The first push fetch already took both entries, so this one finds nothing new and opens
		// home. Recreating mid-fetch must still give one request and one screen.
		Robolectric.buildActivity(PushHandlerScreen.class).setup().recreate(); // turned while it fetches: one fetch, one screen
		assertStarted(HomeScreen.class, nextStarted());
		settle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Exactly one request was added, and nothing else was started once the work had settled.
		assertEquals(gets + 1, server.requests().size());
		String bill = annSharesBill().getJSONObject(0).getJSONObject("multiparty").getString("objectId");
		// A single new shared bill opens its shared detail, with the bill's id as "txn".
		Robolectric.buildActivity(PushHandlerScreen.class).setup();
		Intent opened = nextStarted();
		assertStarted(ViewMultiPartyTransactionDetailScreen.class, opened);
		assertEquals(bill, opened.getStringExtra("txn"));

		Robolectric.buildActivity(SettingScreen.class).setup().get().findViewById(R.id.logout_btn).performClick();
		assertStarted(NewUserScreen.class, nextStarted());
		// When signed out, the push handler sends the user to the login screen instead.
		Robolectric.buildActivity(PushHandlerScreen.class).setup();
		assertStarted(LoginScreen.class, nextStarted());

		// Registered through the API with no currency set.
		call("POST", "/api/users", null, "{\"username\":\"cy@example.com\",\"email\":\"cy@example.com\",\"firstName\":\"Cy\",\"lastName\":\"Lee\",\"password\":\"" + PW + "\"}");
		assertStarted(SetDefaultCurrencyScreen.class, logIn("cy@example.com")); // and left without a currency
		PushHandlerScreen push = Robolectric.buildActivity(PushHandlerScreen.class).setup().get();
		assertStarted(SetDefaultCurrencyScreen.class, nextStarted());
		// The push handler starts the currency screen and finishes itself.
		assertTrue(push.isFinishing());
		settle();
		assertNull(shadowOf(app()).getNextStartedActivity()); // nothing opens over it
	}

	@Test
	@Config(qualifiers = "h3000dp") // fifteen rows fit, so the list's end can be pulled
	public void historyPagesFifteenAtATimeAndPullsBothWays() throws Exception {
		// Amounts run from 1 to 20, so the newest entry is 20.
		for (int i = 0; i < 20; i++) annPins(i + 1, "USD", "");
		HomeScreen home = signIn();
		shadowOf(home).clickMenuItem(3);
		HistoryScreen history = open(nextStarted());
		ListView list = list(history, R.id.history_list);
		// The first page holds the 15 newest entries, amounts 20 down to 6.
		assertEquals(15, rows(list).size());
		assertEquals(20, rows(list).get(0).getAmount(), 0);

		pull(history, R.id.history_list, true); // older ones: asked of the server, then the next page shown
		String pulled = server.requests().get(server.requests().size() - 1);
		assertEquals("GET /api/transactions?before=" + server.transactions().get(0).get("createdAt") + "&limit=15", pulled); // the oldest held
		waitUntil(() -> rows(list).size() == 20);
		// No entry appears twice, as far as Transaction's equality tells, and the last row holds
		// the oldest amount, 1.
		assertEquals(20, new java.util.HashSet<Transaction>(rows(list)).size());
		assertEquals(1, rows(list).get(19).getAmount(), 0);

		String lastRetrieval = user().getLastRetrieval();
		annPins(99, "USD", "");
		pull(history, R.id.history_list, false); // what changed since the last retrieval
		// Pulling down asks only for what changed since the stored last retrieval, and the new 99
		// lands on top.
		assertTrue(server.requests().contains("GET /api/transactions?lastUpdatedAt=" + lastRetrieval));
		assertEquals(99, rows(list).get(0).getAmount(), 0);

		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Without an active network the pull shows an error, but refreshing still ends, so pull()
		// returns.
		shadowOf(network).setActiveNetworkInfo(null);
		pull(history, R.id.history_list, false); // offline: the error, and the refresh ends
		shadowOf(network).setActiveNetworkInfo(online);
		annPins(98, "USD", "");
		// Once the saved network is back, a pull fetches the new 98 and puts it on top.
		pull(history, R.id.history_list, false);
		assertEquals(98, rows(list).get(0).getAmount(), 0);
	}
}
