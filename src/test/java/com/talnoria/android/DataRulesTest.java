/*
 * Tests the data layer without a server. Setup loads the current User from JSON, and each entry is
 * built from server-shaped JSON through Jackson. Entries are recorded or voided on that user, and
 * the resulting balances, sums and stored entries are read back from TalnoRiaDataSource. Other
 * tests reopen the store or relaunch to prove the data persists, map error replies to messages and
 * format amounts.
 */
package com.talnoria.android;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.data.User;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.DisplayUtil;

import java.util.Arrays;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;

/** The data layer's rules: balances from recorded and voided entries, the store, error replies, amounts. */
public class DataRulesTest extends AppTest {
	private static final String ME = "me@example.com";
	private User me;

	@Before
	public void signedIn() throws Exception {
		me = user();
		// The user's id and email match the sender in every txn, so each entry counts as the
		// user's own.
		me.copyDataObject(new DataObject("{\"objectId\":\"u1\",\"email\":\"" + ME + "\",\"name\":\"Me Too\",\"preferences\":{\"currency\":\"USD\"},\"selectedCurrency\":\"USD\"}"));
	}

	static String party(String id, String email) {
		// The id doubles as name and first name, and the last name is empty.
		return "{\"objectId\":\"" + id + "\",\"email\":\"" + email + "\",\"username\":\"" + email + "\",\"name\":\"" + id
				+ "\",\"firstName\":\"" + id + "\",\"lastName\":\"\",\"createdAt\":\"2013-01-01T00:00:00.000Z\",\"updatedAt\":\"2013-01-01T00:00:00.000Z\"}";
	}

	/** An entry as the server sends it: the user is the sender, the friend the receiver. */
	static Transaction txn(String id, int type, double amount, String friendId, String friendEmail, String at) throws Exception {
		String json = "{\"objectId\":\"" + id + "\",\"createdAt\":\"" + at + "\",\"updatedAt\":\"" + at + "\",\"amount\":" + amount
				+ ",\"type\":" + type + ",\"currency\":\"USD\",\"message\":\"m\",\"void\":false,\"happenedAt\":{\"iso\":\"" + at + "\"},"
				+ "\"sender\":" + party("u1", ME) + ",\"receiver\":" + party(friendId, friendEmail) + ",\"createdBy\":" + party("u1", ME) + "}";
		ObjectMapper mapper = new ObjectMapper();
		// Unknown properties are ignored, so the JSON need not match Transaction field for field.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(json, Transaction.class);
	}

	@Test
	public void balancesFollowRecordedAndVoidedEntries() throws Exception {
		Transaction lunch = txn("t1", 1, 30, "f1", "ann@example.com", "2013-05-01T10:00:00.000Z"); // Ann owes me 30
		Transaction cab = txn("t2", 0, 12.5, "f2", "bob@example.com", "2013-05-02T10:00:00.000Z"); // I owe Bob 12.50
		Transaction paid = txn("t3", 3, 50, "f1", "ann@example.com", "2013-05-03T10:00:00.000Z"); // Ann paid me 50
		// Names containing quotes check that the store writes and reads them back intact.
		paid.sender.setName("Mia \"M\" Too");
		paid.receiver.setName("Ann \"Nan\" Lee");
		for (Transaction t : new Transaction[] {lunch, cab, paid}) me.recordTransaction(t, app(), true, true, false);

		TalnoRiaDataSource store = TalnoRiaDataSource.getInstance();
		// For f1, 30 owed minus the 50 paid gives -20; f2 is at -12.5. Both are negative, so
		// sumIOwe adds them to -32.5 and sumFriendsOwe stays 0.
		assertEquals(-20, store.getFriendWithEmail("ann@example.com").getBalance("USD"), 0.001);
		assertEquals(-12.5, store.getFriendWithEmail("bob@example.com").getBalance("USD"), 0.001);
		assertEquals(-32.5, me.getSumIOwe(), 0.001); // summed from the friends in debt, so negative
		assertEquals(0, me.getSumFriendsOwe(), 0.001);
		// The last retrieval follows the newest entry recorded.
		assertEquals("2013-05-03T10:00:00.000Z", me.getLastRetrieval());

		paid.setVoid(true);
		me.voidTransaction(paid, app(), true, true);
		// Voiding removes the payment's -50, so f1 returns to 30. Only f2 remains in debt at
		// -12.5, and 30 moves into sumFriendsOwe.
		assertEquals(30, store.getFriendWithEmail("ann@example.com").getBalance("USD"), 0.001);
		assertEquals("owes me", store.getFriendWithEmail("ann@example.com").getDisplayStatus("USD"));
		assertEquals(-12.5, me.getSumIOwe(), 0.001);
		assertEquals(30, me.getSumFriendsOwe(), 0.001);
		Transaction back = store.getTxnWithObjectId("t3"); // written when recorded and again when voided
		assertEquals("Mia \"M\" Too", back.sender.getName());
		assertEquals("Ann \"Nan\" Lee", back.receiver.getName());
	}

	@Test
	public void storeKeepsEntriesAndFriends() throws Exception {
		Transaction t9 = txn("t9", 1, 7.25, "f3", "cy@example.com", "2013-06-01T08:30:00.000Z");
		// A newline and a tab in the message must survive storage.
		t9.setMessage("Lunch\n\tand a cab");
		me.recordTransaction(t9, app(), true, true, false);
		// Clearing and reopening the store forces the entry to be read from storage rather than
		// from memory.
		TalnoRiaDataSource.clear();
		TalnoRiaDataSource.initInstance(app());

		Transaction back = TalnoRiaDataSource.getInstance().getTxnWithObjectId("t9");
		assertEquals(7.25, back.getAmount(), 0);
		assertEquals("Lunch\n\tand a cab", back.getMessage());
		assertEquals(1, back.getType());
		assertEquals("USD", back.getCurrency());
		assertEquals("cy@example.com", back.getOtherEmail(ME));
		// The user is the sender of this type 1 entry and is reported as CREDITOR.
		assertEquals(Transaction.CREDITOR, back.getRole(ME));
		assertEquals(1, me.getHistoryTransactions(false).size());
		assertEquals("f3", TalnoRiaDataSource.getInstance().getFriendWithEmail("cy@example.com").getObjectId());
		assertEquals(7.25, me.getFriends().get(0).getBalance("USD"), 0);

		TalnoRiaDataSource store = TalnoRiaDataSource.getInstance();
		store.getFriendWithEmail("cy@example.com").updateStopEmails(true);
		assertTrue(store.getFriendWithEmail("cy@example.com").getStopEmails());
		// A JSON object of per-currency amounts sets the friend's balances, adding EUR.
		store.updateFriendBalance("cy@example.com", "{\"USD\":5,\"EUR\":2}");
		assertEquals(2, store.getFriendWithEmail("cy@example.com").getBalance("EUR"), 0);
		Transaction single = new Transaction("t10", "2013-06-02T08:30:00.000Z", "2013-06-02T08:30:00.000Z", null, null, 3, 0,
				"", false, party("u1", ME), "", party("u1", ME), party("f3", "cy@example.com"), "USD", ""); // not a shared bill
		assertFalse(single.getIsMultiParty());
	}

	@Test
	public void contactsAndSessionComeBackAfterRelaunch() throws Exception {
		me.addTalnoRiaFriendContact("ann@example.com");
		me.addTalnoRiaFriendContact("bob@example.com");
		me.saveTalnoRiaFriendContacts();
		SessionCookie.saveCookieIfSession(new BasicClientCookie("session", "abc")); // no expiry: it lasts the browser session
		// relaunch must read both the contact list and the cookie back from the device's store.
		relaunch();
		assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), user().getTalnoRiaFriendContacts());
		assertEquals("abc", SessionCookie.getSessionCookie().getValue());
	}

	@Test
	public void serverErrorRepliesMapToMessages() {
		// Code 1 with that message maps to INVALID_SESSION, an unknown code maps to the server
		// error, and a reply without a code gives null.
		assertEquals(ErrorCodes.INVALID_SESSION, DisplayUtil.getDataObjectErrorCode(new DataObject("{\"code\":1,\"error\":\"invalid session\"}")));
		assertEquals(ErrorCodes.ERROR_SERVER_ERROR, DisplayUtil.getDataObjectErrorCode(new DataObject("{\"code\":1889}")));
		assertNull(DisplayUtil.getDataObjectErrorCode(new DataObject("{\"objectId\":\"x\"}")));
		// Code 101 becomes the login error message under the error title.
		Bundle b = DisplayUtil.getErrorBundle(app(), DisplayUtil.getDataObjectErrorCode(new DataObject("{\"code\":101,\"error\":\"bad\"}")));
		assertEquals(app().getString(R.string.error_login), b.getString("error_message"));
		assertEquals(app().getString(R.string.error_title), b.getString("error_title"));
	}

	@Test
	public void amountsShowSymbolAndCents() {
		// The negative amount shows without a sign, rounded to cents with a thousands separator:
		// -1234.567 gives 1,234.57. An unknown code is shown in place of a symbol.
		assertEquals("€ 1,234.57", CurrencyFormatter.format("EUR", -1234.567));
		assertEquals("XYZ 5.00", CurrencyFormatter.format("XYZ", 5));
		// Converting a code to its name and back must return the same code.
		assertEquals("JPY", CurrencyFormatter.getCurrencyCodeFromName(CurrencyFormatter.getCurrencyNameFromCode("JPY")));
	}
}
