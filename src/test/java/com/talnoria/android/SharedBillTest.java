package com.talnoria.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.ui.AddMoreFriendsScreen;
import com.talnoria.android.ui.ByAmountScreen;
import com.talnoria.android.ui.HomeScreen;
import com.talnoria.android.ui.SharedBillCreateScreen;
import com.talnoria.android.ui.SharedBillSubmitScreen;
import com.talnoria.android.ui.ViewMultiPartyTransactionDetailScreen;
import com.talnoria.android.util.ContactsAutoComplete;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared bills: the first step, the payer, more friends, the two ways to split, submitting and what follows. */
public class SharedBillTest extends AppTest {
	static final String ME = "me@example.com", ANN = "ann@example.com", BOB = "bob@example.com";

	/** Signs up an account (USD) and pins a USD amount on me from it. */
	void pinsOnMe(String email, String first, int amount) throws Exception {
		call("POST", "/api/transactions", account(email, first), "{\"receiver\":{\"email\":\"" + ME + "\"},\"amount\":" + amount + ",\"type\":1,\"currency\":\"USD\"}");
	}

	/** Ann and Bob each pinned a bill on me before, so they are recent friends; me signs in through LoginScreen. */
	@Before
	public void signIn() throws Exception {
		Robolectric.setupContentProvider(Phone.class, "contacts"); // the phone's contacts: none
		Robolectric.setupContentProvider(Phone.class, "media");
		startServer();
		account(ME, "Mia");
		pinsOnMe(ANN, "Ann", 10);
		pinsOnMe(BOB, "Bob", 20);
		assertStarted(HomeScreen.class, logIn(ME));
		open(new Intent(app(), HomeScreen.class));
		waitUntil(() -> user().getFriends().size() == 2);
	}

	/** Home's menu item "shared bill" opens the first step. */
	SharedBillCreateScreen firstStep() {
		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		shadowOf(home).clickMenuItem(2);
		return open(nextStarted());
	}

	static void tap(SharedBillCreateScreen create, String name) {
		GridView grid = (GridView) create.findViewById(R.id.shared_members);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
				grid.performItemClick(grid.getChildAt(i), i, 0);
				return;
			}
		}
		fail("no member " + name);
	}

	static String next(SharedBillCreateScreen create, String total) {
		ShadowDialog.reset();
		((EditText) create.findViewById(R.id.total_amount)).setText(total);
		create.findViewById(R.id.submit_btn).performClick();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		return error == null ? null : shadowOf(error).getMessage().toString();
	}

	/** The second step for the total shared by me, Ann and Bob. */
	SharedBillSubmitScreen secondStep(String total) {
		SharedBillCreateScreen create = firstStep();
		tap(create, "Ann L.");
		tap(create, "Bob L.");
		assertNull(next(create, total));
		return open(nextStarted());
	}

	/** In the contacts box of a picker screen: the suggestion at row for the typed text, or typed email through "Can't find friend?". */
	static void choose(Activity picker, String typed, int rows, int row, String email) {
		ContactsAutoComplete who = (ContactsAutoComplete) picker.findViewById(R.id.pin_name_or_email);
		who.setText(typed);
		// Robolectric reports every window GONE, so the box skips showing its list after filtering; it is shown as Android would.
		waitUntil(() -> who.getAdapter().getCount() == rows);
		who.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		who.setListSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
		who.performCompletion();
		if (email != null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.add_email)).setText(email);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
		}
	}

	/** Opens a picker from the first step by the view id, chooses in it, presses its Next and hands its result back. */
	static void pick(SharedBillCreateScreen create, int opener, String typed, int rows, int row, String email) {
		pick(create, opener, picker -> choose(picker, typed, rows, row, email));
	}

	static void pick(SharedBillCreateScreen create, int opener, Consumer<Activity> choices) {
		create.findViewById(opener).performClick();
		Intent started = nextStarted();
		Activity picker = open(started);
		choices.accept(picker);
		picker.findViewById(R.id.submit_btn).performClick();
		shadowOf(create).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static boolean selected(SharedBillCreateScreen create, int cell) {
		GridView grid = (GridView) create.findViewById(R.id.shared_members);
		TextView name = (TextView) grid.getAdapter().getView(cell, null, grid).findViewById(R.id.name);
		return name.getCurrentTextColor() == create.getResources().getColor(R.color.bold_text);
	}

	/** Types an amount in a by-amount row and presses Done. */
	static EditText type(SharedBillSubmitScreen submit, int row, String amount) {
		EditText value = (EditText) ((ListView) submit.findViewById(R.id.by_amount_list)).getChildAt(row).findViewById(R.id.friend_txn_value);
		value.setText(amount);
		value.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return value;
	}

	static String amount(SharedBillSubmitScreen submit, int row) {
		return rowText((ListView) submit.findViewById(R.id.by_amount_list), row, R.id.friend_txn_value);
	}

	static boolean red(EditText value) {
		return shadowOf(value.getBackground()).getCreatedFromResId() == R.drawable.rounded_edges_red;
	}

	double[] sentShares() {
		List<Map<String, Object>> all = server.transactions();
		double[] l = new double[all.size() - 2];
		for (int i = 2; i < all.size(); i++) l[i - 2] = (Double) all.get(i).get("amount");
		return l;
	}

	static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void sharedBillSplitEquallyIsSubmittedShownAndBalanced() throws Exception {
		SharedBillCreateScreen create = firstStep();
		create.findViewById(R.id.currency_symbol).performClick();
		pickItem("Euro - €");
		((EditText) create.findViewById(R.id.description)).setText("Dinner");
		pickDate(create, 2013, 4, 2);

		File file = new File(app().getFilesDir(), "receipt.png");
		writeImage(file, Bitmap.CompressFormat.PNG);
		Phone.add("media", file.getPath());
		create.findViewById(R.id.camera).performClick();
		pickItem("Gallery");
		shadowOf(create).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

		tap(create, "Ann L.");
		tap(create, "Bob L.");
		assertNull(next(create, "100"));
		SharedBillSubmitScreen submit = open(nextStarted());
		ListView equal = (ListView) submit.findViewById(R.id.split_equally_list);
		assertEquals("€ 33.34", rowText(equal, 0, R.id.friend_txn_value));
		assertEquals("€ 33.33", rowText(equal, 2, R.id.friend_txn_value));
		assertEquals("Mia paid", ((TextView) submit.findViewById(R.id.payer)).getText().toString());
		submit.findViewById(R.id.submit_btn).performClick();
		ViewMultiPartyTransactionDetailScreen detail = open(nextStarted());

		List<Map<String, Object>> shares = server.transactions().subList(2, 5);
		double[] amounts = {33.34, 33.33, 33.33};
		String[] to = {ME, ANN, BOB};
		for (int i = 0; i < 3; i++) {
			Map<String, Object> s = shares.get(i);
			assertEquals(amounts[i], (Double) s.get("amount"), 0);
			assertEquals(to[i], ((Map<?, ?>) s.get("receiver")).get("email"));
			assertEquals(ME, ((Map<?, ?>) s.get("sender")).get("email"));
			assertEquals("EUR", s.get("currency"));
			assertEquals("Dinner", s.get("message"));
			assertEquals("2013-05-02T00:00:00.000Z", ((Map<?, ?>) s.get("happenedAt")).get("iso"));
		}
		String receipt = (String) shares.get(0).get("imageUrl");
		assertNotNull(server.object(receipt.substring(receipt.indexOf("/storage/") + 9)));

		assertEquals("€ 100.00", ((TextView) detail.findViewById(R.id.txn_value)).getText().toString());
		assertEquals("Dinner", ((TextView) detail.findViewById(R.id.shared_for_description)).getText().toString());
		ListView rows = (ListView) detail.findViewById(R.id.shared_list);
		assertEquals(3, rows.getCount());
		assertEquals("Ann Lee", rowText(rows, 1, R.id.shared_list_debtor));
		assertEquals("€ 33.33", rowText(rows, 1, R.id.shared_list_value));

		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		assertEquals("€ 66.66", ((TextView) home.findViewById(R.id.oweValue1)).getText().toString());
		assertEquals(33.33, app().getCurrentUser().getFriends().get(0).getBalance("EUR"), 0);
		assertNotNull(TalnoRiaDataSource.getInstance().getTxnWithObjectId((String) shares.get(0).get("objectId"))); // my own share is kept too
	}

	@Test
	public void payerChangesToAFriendOrATypedEmail() throws Exception {
		SharedBillCreateScreen create = firstStep();
		pick(create, R.id.payer, "ann", 2, 0, null);
		assertEquals("Ann L.", ((TextView) create.findViewById(R.id.payer_name)).getText().toString());
		assertTrue(selected(create, 2)); // Bob, the latest friend, comes first
		assertFalse(selected(create, 1));
		user().getFacebookFriendContacts().put(new JSONObject("{\"fbuid\":\"100009\",\"name\":\"Zed Roe\"}")); // on Facebook, not here
		pick(create, R.id.payer, picker -> { choose(picker, "zed", 2, 0, null); choose(picker, "zed", 2, 1, "Cy@Example.com"); }); // Zed, then an email instead
		assertEquals("The payer now is cy@example.com", ShadowToast.getTextOfLatestToast());
		assertTrue(selected(create, 3));
		assertNull(next(create, "30"));
		SharedBillSubmitScreen submit = open(nextStarted());
		assertEquals("cy@example.com paid", ((TextView) submit.findViewById(R.id.payer)).getText().toString());
		submit.findViewById(R.id.submit_btn).performClick();
		open(nextStarted());
		String[] to = {ME, ANN, "cy@example.com"};
		for (int i = 0; i < 3; i++) {
			Map<String, Object> s = server.transactions().get(2 + i);
			assertEquals("cy@example.com", ((Map<?, ?>) s.get("sender")).get("email"));
			assertEquals(to[i], ((Map<?, ?>) s.get("receiver")).get("email"));
			assertEquals(10, (Double) s.get("amount"), 0);
		}
	}

	@Test
	public void moreFriendsJoinTheGridSelected() throws Exception {
		SharedBillCreateScreen create = firstStep();
		create.findViewById(R.id.add_more).performClick();
		Intent started = nextStarted();
		AddMoreFriendsScreen more = open(started);
		choose(more, "an", 2, 0, null);
		choose(more, "zed", 1, 0, "dan@example.com");
		more.findViewById(R.id.submit_btn).performClick();
		shadowOf(create).receiveResult(started, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());

		assertEquals(4, ((GridView) create.findViewById(R.id.shared_members)).getCount());
		assertTrue(selected(create, 3));
		assertNull(next(create, "30"));
		assertEquals(java.util.Arrays.asList(ME, ANN, "dan@example.com"), nextStarted().getStringArrayListExtra("shared_among_emails"));
	}

	@Test
	public void byAmountTabRespreadsTypedSharesAndOffersTheirSumAsNewTotal() throws Exception {
		SharedBillSubmitScreen submit = secondStep("100");
		ActionBar bar = submit.getSupportActionBar();
		ViewPager pager = (ViewPager) submit.findViewById(R.id.pager);
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(1));

		type(submit, 0, "33.1");
		assertEquals("$ 33.45", amount(submit, 1));
		type(submit, 1, "33.20");
		assertEquals("$ 33.70", amount(submit, 2));
		assertTrue(red(type(submit, 2, "33.30"))); // 0.40 left over and no untyped row to take it
		submit.findViewById(R.id.submit_btn).performClick();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		press(offer, DialogInterface.BUTTON_POSITIVE); // Use New Total
		assertEquals("$ 99.60", ByAmountScreen.totalValue.getText().toString());
		submit.findViewById(R.id.submit_btn).performClick();
		ViewMultiPartyTransactionDetailScreen detail = open(nextStarted());
		assertArrayEquals(new double[] {33.1, 33.2, 33.3}, sentShares(), 0);
		assertEquals("$ 99.60", ((TextView) detail.findViewById(R.id.txn_value)).getText().toString());
	}

	@Test
	public void equalSplitGivesLeftoverCentsFromTheTop() throws Exception {
		SharedBillSubmitScreen submit = secondStep("20");
		ListView equal = (ListView) submit.findViewById(R.id.split_equally_list);
		assertEquals("$ 6.66", rowText(equal, 0, R.id.friend_txn_value));
		assertEquals("$ 6.67", rowText(equal, 1, R.id.friend_txn_value));
		submit.findViewById(R.id.submit_btn).performClick();
		open(nextStarted());
		assertArrayEquals(new double[] {6.66, 6.67, 6.67}, sentShares(), 0);
	}

	@Test
	public void byAmountSpreadsCentsAndMarksSharesOverTheTotalRed() throws Exception {
		SharedBillSubmitScreen submit = secondStep("100");
		assertFalse(red(type(submit, 0, "0.01")));
		assertEquals("$ 50.00", amount(submit, 1));
		assertEquals("$ 49.99", amount(submit, 2));
		assertTrue(red(type(submit, 1, "150")));
		ShadowDialog.reset();
		type(submit, 2, "abc");
		assertEquals(app().getString(R.string.error_invalid_value), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void firstStepChecksTotalMembersAndPayer() throws Exception {
		SharedBillCreateScreen create = firstStep();
		assertEquals(app().getString(R.string.error_empty_amount_field), next(create, ""));
		assertEquals(app().getString(R.string.error_invalid_value), next(create, "1.2.3"));
		assertEquals(app().getString(R.string.error_value), next(create, "10,000,000"));
		assertEquals(app().getString(R.string.missing_one_more_member), next(create, "50"));
		tap(create, "Mia L.");
		assertEquals(app().getString(R.string.missing_members), next(create, "50"));
		pick(create, R.id.payer, "ann", 2, 0, null);
		assertEquals(app().getString(R.string.error_shared_bill_create), next(create, "50"));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
