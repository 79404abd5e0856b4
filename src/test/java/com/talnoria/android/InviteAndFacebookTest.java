/*
 * Drives invitations and the Facebook sign-in, connect, sharing and friend-list flows through the
 * app's screens, then checks the test server, the stored user and the visible UI. Each test first
 * sets up phone contacts or a Facebook account, because the screens read them as they open. Before
 * each test, Phone is registered for both contacts authorities and the server starts. After each
 * test the facebook.account property is cleared, so one test's account cannot carry into the next.
 * Helpers read list rows and suggestions back as strings, so each whole list is checked with a
 * single assertEquals.
 */
package com.talnoria.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.ui.FacebookSharingInfoScreen;
import com.talnoria.android.ui.HomeScreen;
import com.talnoria.android.ui.InviteScreen;
import com.talnoria.android.ui.LoginScreen;
import com.talnoria.android.ui.NewUserScreen;
import com.talnoria.android.ui.PinABillScreen;
import com.talnoria.android.ui.SetDefaultCurrencyScreen;
import com.talnoria.android.ui.SettingScreen;
import com.talnoria.android.ui.ViewFriendScreen;
import com.talnoria.android.util.ContactsAutoComplete;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Invitations and the Facebook jobs, each run through the app's screens against the stand-ins. */
public class InviteAndFacebookTest extends AppTest {
	/**
	 * FIND is the label rows() reads for the invite list's entry that has no email.
	 * FIND_SUGGESTION is the same entry as pin-a-bill's adapter renders it, in the name<id> shape
	 * the Facebook friends also take, e.g. Bob Roe<100002>.
	 */
	static final String ME = "me@example.com", FIND = "Cant' find friend?", FIND_SUGGESTION = "Can't find friend?<Can't find friend?>";
	/**
	 * Bob is marked installed and Cy is not, so the tests expect Cy alone among invitable friends
	 * and a not-yet-using list of length 1.
	 */
	static final String ANN = "{\"id\":\"100001\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\","
			+ "\"friends\":[{\"id\":\"100002\",\"name\":\"Bob Roe\",\"installed\":true},{\"id\":\"100003\",\"name\":\"Cy Dunn\"}]}";

	/** Sets the Facebook account up on this machine, as its owner would. */
	void facebookAccount(String json) throws Exception {
		// Only the file's path goes into the system property, which the @After method clears;
		// deleteOnExit removes the file itself when the JVM ends.
		File f = File.createTempFile("facebook", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
		System.setProperty("facebook.account", f.getPath());
	}

	@Before
	public void phoneAndServer() throws Exception {
		// Both authorities are served by Phone, so whichever of the two a screen queries finds the
		// contacts that contact() writes.
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Phone.class, "contacts");
		startServer();
	}

	@After
	public void noFacebookAccount() {
		System.clearProperty("facebook.account");
	}

	/** A contact with an email on the phone: ContactsContract's data row and the older Contacts' email row. */
	static void contact(int id, String name, String email) {
		// The ContactsContract row takes only name and email; the older provider's row also takes
		// the id.
		Phone.add(ContactsContract.AUTHORITY, name, email);
		Phone.add("contacts", id, name, email);
	}

	/** Signs in through LoginScreen and answers the home screen, as the user reaches it. */
	HomeScreen signedIn(String email) {
		// logIn answers the intent LoginScreen started, which must be for HomeScreen; a fresh
		// HomeScreen is then opened as the user lands on it.
		assertStarted(HomeScreen.class, logIn(email));
		return open(new Intent(app(), HomeScreen.class));
	}

	/** The labels the invite list shows, top to bottom. */
	static List<String> rows(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Friend f = (Friend) list.getItemAtPosition(i);
			// Rows with an email show it; Facebook friends and the find entry have none and show
			// their name, e.g. "Cy Dunn".
			l.add(f.getEmail() != null ? f.getEmail() : f.getName());
		}
		return l;
	}

	static void clickRow(ListView list, String label) {
		// The label doubles as the failure message when no row carries it; the click uses a fresh
		// row view from the adapter and passes i as both position and id, so the list's item-click
		// listener runs as for a real tap.
		int i = rows(list).indexOf(label);
		assertTrue(label, i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static void invite(InviteScreen invite) {
		// The submit button is looked up in the action bar's custom view, not in the screen's
		// content layout.
		invite.getSupportActionBar().getCustomView().findViewById(R.id.submit_btn).performClick();
	}

	/** Signs in with Facebook from the walkthrough; answers the screen the login starts. */
	Intent facebookLogIn() {
		// setup() takes the walkthrough through create, start and resume before the tap; the
		// intent answered is whatever the login flow started next.
		Robolectric.buildActivity(NewUserScreen.class).setup().get().findViewById(R.id.fb_login).performClick();
		return nextStarted();
	}

	/** Types into pin-a-bill's name field and answers the suggestions it then finds. */
	static List<String> suggestions(ContactsAutoComplete who, String typed) {
		// The adapter swaps in a new cursor once filtering finishes, so the old one is kept and
		// the wait is on the reference changing; waiting on a count could pass before the filter
		// runs whenever the old and new counts match.
		ContactsAutoComplete.ContactListAdapter adapter = (ContactsAutoComplete.ContactListAdapter) who.getAdapter();
		Cursor before = adapter.getCursor();
		who.setText(typed);
		waitUntil(() -> adapter.getCursor() != before);
		List<String> l = new ArrayList<String>();
		// convertToString gives each row's displayed text, e.g. "Cy Dunn<100003>".
		for (int i = 0; i < adapter.getCount(); i++) l.add(adapter.convertToString((Cursor) adapter.getItem(i)));
		return l;
	}

	@Test
	public void inviteContactsAndTypedEmailFromSettings() throws Exception {
		contact(0, "Dan Fox", "dan@example.com");
		contact(1, "Ed Moss", "ed@example.com");
		account(ME, "Me");
		settings(signedIn(ME)).findViewById(R.id.invite_friend).performClick();
		InviteScreen invite = open(nextStarted());
		ListView list = (ListView) invite.findViewById(R.id.inviteList);
		// The contacts appear in the order they were added, with the find entry last.
		assertEquals(Arrays.asList("dan@example.com", "ed@example.com", FIND), rows(list));

		EditText search = (EditText) invite.findViewById(R.id.searchFriend);
		search.setText("ed");
		// Filtering runs asynchronously; "ed" keeps only Ed's email and the find entry.
		waitUntil(() -> rows(list).equals(Arrays.asList("ed@example.com", FIND)));
		clickRow(list, "ed@example.com");
		// Tapping the find entry opens a dialog for a typed address; its positive button adds that
		// address as a second pick.
		clickRow(list, FIND);
		AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) typed.findViewById(R.id.add_email)).setText("fay@example.com");
		press(typed, DialogInterface.BUTTON_POSITIVE);
		assertEquals("ed@example.com,fay@example.com,", search.getText().toString());
		assertEquals(2, search.getText().getSpans(0, search.length(), ImageSpan.class).length); // the chips
		assertEquals(Arrays.asList("dan@example.com", "ed@example.com", FIND), rows(list)); // unfiltered, "Can't find" once

		invite(invite);
		assertTrue(invite.isFinishing());
		// Invitations are sent in the background, in the order picked. The contact's invitation
		// carries the sender and the contact's name; the typed one is checked only for its email.
		waitUntil(() -> server.invitations().size() == 2);
		assertEquals("{from=" + ME + ", name=Ed Moss, email=ed@example.com}", server.invitations().get(0).toString());
		assertEquals("fay@example.com", server.invitations().get(1).get("email"));
	}

	@Test
	public void inviteFacebookFriendAfterFacebookSignIn() throws Exception {
		account("ann@example.com", "Ann");
		facebookAccount(ANN);
		// A Facebook sign-in lands on home, which then starts the invite screen.
		open(facebookLogIn()); // home, which shows the invite step first
		InviteScreen invite = open(nextStarted());
		ListView list = (ListView) invite.findViewById(R.id.inviteList);
		// Bob is installed, so only Cy and the find entry are offered.
		assertEquals(Arrays.asList("Cy Dunn", FIND), rows(list)); // Bob uses the app already

		clickRow(list, "Cy Dunn");
		invite(invite);
		// Facebook friends are invited through the WebDialog rather than the server, so no server
		// invitation is recorded; afterwards HomeScreen starts and the toast reads "Done!".
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog); // the apprequests dialog
		assertStarted(HomeScreen.class, nextStarted());
		assertEquals("Done!", ShadowToast.getTextOfLatestToast());
		assertTrue(server.invitations().isEmpty());
	}

	@Test
	public void facebookLoginOfNewUserFromWalkthrough() throws Exception {
		facebookAccount(ANN);
		// No server account exists for Ann here, so the Facebook login creates one and goes on to
		// currency setup. The new user row takes its fbuid, email and full name from ANN.
		assertStarted(SetDefaultCurrencyScreen.class, facebookLogIn());
		Map<String, Object> account = server.users().get(0);
		assertEquals("100001", account.get("fbuid"));
		assertEquals("ann@example.com", account.get("email"));
		assertEquals("Ann Lee", account.get("name"));
		assertEquals("100001", user().getFacebookId());
	}

	@Test
	public void facebookLoginOfNewUserGoesOnWhenTheScreenTurns() throws Exception {
		facebookAccount(ANN);
		ActivityController<NewUserScreen> walkthrough = Robolectric.buildActivity(NewUserScreen.class).setup();
		synchronized (server) { // the sign-in request waits for the server while the screen turns
			walkthrough.get().findViewById(R.id.fb_login).performClick();
			// Idling runs the click's work, so the request is pending before recreate. The lock is
			// released only after the screen is rebuilt, so the reply must reach the new instance.
			shadowOf(Looper.getMainLooper()).idle();
			walkthrough.recreate();
		}
		assertStarted(SetDefaultCurrencyScreen.class, nextStarted());
		// The stored token is the SDK session's, and only Cy is kept as a friend not yet using the
		// app.
		assertEquals(Session.getActiveSession().getAccessToken(), user().getFbToken());
		assertEquals(1, user().getFacebookFriendContacts().length()); // Cy, who doesn't use the app yet
	}

	@Test
	public void cancelledFacebookLoginStaysOnWalkthrough() throws Exception {
		NewUserScreen walkthrough = Robolectric.buildActivity(NewUserScreen.class).setup().get(); // no Facebook account set up
		walkthrough.findViewById(R.id.fb_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a facebook.account the login never opens, so nothing starts, the walkthrough
		// stays and no user is created.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(walkthrough.isFinishing());
		assertTrue(server.users().isEmpty());
	}

	@Test
	public void loginScreenLogsFacebookUserInAgain() throws Exception {
		account("ann@example.com", "Ann");
		facebookAccount(ANN);
		facebookLogIn();
		// Only the server forgets the session; the app still holds its cookie, so opening home
		// leads to LoginScreen.
		call("POST", "/api/logout", SessionCookie.getSessionCookie().getValue(), "{}"); // the session ends on the server
		open(new Intent(app(), HomeScreen.class));
		Intent login = nextStarted();
		assertStarted(LoginScreen.class, login);
		open(login);
		// LoginScreen signs the Facebook user in again and reaches home without creating a second
		// user.
		assertStarted(HomeScreen.class, nextStarted());
		assertEquals(1, server.users().size());
	}

	@Test
	public void connectFacebookFromSettings() throws Exception {
		account(ME, "Me");
		facebookAccount(ANN);
		SettingScreen settings = settings(signedIn(ME));
		settings.findViewById(R.id.connect_facebook).performClick();
		// Connect runs in the background, and the "Done" toast marks its end; by then the user row
		// has the fbuid and the connect button is hidden.
		waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("100001", server.users().get(0).get("fbuid"));
		assertEquals(View.GONE, settings.findViewById(R.id.connect_facebook).getVisibility());

		settings.findViewById(R.id.invite_friend).performClick(); // the friends Settings fetched, listed once
		assertEquals(Arrays.asList("Cy Dunn", FIND), rows((ListView) open(nextStarted()).findViewById(R.id.inviteList)));
	}

	@Test
	public void connectFacebookFromSettingsAfterAFailedProfileRequestAndAcrossTurns() throws Exception {
		account(ME, "Me");
		facebookAccount(ANN);
		signedIn(ME);
		ActivityController<SettingScreen> settings = Robolectric.buildActivity(SettingScreen.class).setup();
		settings.get().findViewById(R.id.connect_facebook).performClick();
		while (!Session.getActiveSession().isOpened()) shadowOf(Looper.getMainLooper()).runOneTask(); // the login returns
		Session.getActiveSession().closeAndClearTokenInformation(); // so the profile request fails
		shadowOf(Looper.getMainLooper()).idle();
		// After the failed request the progress dialog is closed and no fbuid is saved.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(server.users().get(0).get("fbuid"));

		settings.recreate(); // Android makes the screen anew while a second login, begun as connect begins it, is in front
		// The new session plays the second login; openForRead with the email permission directs
		// its result to settings.get(), the current instance.
		Session login = new Session.Builder(app()).build();
		Session.setActiveSession(login);
		synchronized (server) { // that login returns to the new screen, whose connect request waits while the screen turns again
			login.openForRead(new Session.OpenRequest(settings.get()).setPermissions(Arrays.asList("email")));
			shadowOf(Looper.getMainLooper()).idle();
			settings.recreate();
		}
		waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("100001", server.users().get(0).get("fbuid"));
		assertEquals(login.getAccessToken(), user().getFbToken());
		// The second attempt saves the fbuid, the new session's token and Cy as the one friend not
		// yet using the app.
		assertEquals(1, user().getFacebookFriendContacts().length());
	}

	@Test
	public void connectFacebookLinkedToAnotherAccountShowsLinkError() throws Exception {
		account(ME, "Me");
		// A Facebook user with fbuid 100001 is created on the server first, so linking that same
		// Facebook id to ME must be refused.
		call("POST", "/api/login/facebook", null, "{\"username\":\"ann@example.com\",\"email\":\"ann@example.com\",\"firstName\":\"Ann\","
				+ "\"lastName\":\"Lee\",\"authToken\":{\"userId\":\"100001\"}}"); // Ann signed up with Facebook elsewhere
		facebookAccount(ANN);
		settings(signedIn(ME)).findViewById(R.id.connect_facebook).performClick();
		// The wait ends once the progress dialog gives way to the error. The loop after it checks
		// every progress dialog that was shown, not just the latest.
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof com.WazaBe.HoloEverywhere.app.ProgressDialog));
		assertEquals(app().getString(R.string.error_facebook_link), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof com.WazaBe.HoloEverywhere.app.ProgressDialog) assertFalse(d.isShowing());
		}
		assertNull(server.users().get(0).get("fbuid"));
	}

	@Test
	public void pinOnFacebookFriendThenShare() throws Exception {
		account("ann@example.com", "Ann");
		facebookAccount(ANN);
		facebookLogIn();
		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		// Menu item 1 on home opens pin-a-bill.
		shadowOf(home).clickMenuItem(1);
		PinABillScreen pin = open(nextStarted());
		ContactsAutoComplete who = (ContactsAutoComplete) pin.findViewById(R.id.pin_name_or_email);
		List<String> bob = Arrays.asList("Bob Roe<100002>", FIND_SUGGESTION), cy = Arrays.asList("Cy Dunn<100003>", FIND_SUGGESTION);
		// Suggestions read name<fbuid>: "o" matches Bob Roe and "cy" matches Cy Dunn, each
		// followed by the find entry.
		assertEquals(bob, suggestions(who, "o")); // a friend who uses the app
		assertEquals(cy, suggestions(who, "cy")); // one who doesn't
		// Row 0 of the latest suggestions is Cy.
		pickSuggestion(who, 0);
		type(pin, R.id.pin_value, "20");
		pin.findViewById(R.id.submit_btn).performClick();
		// Submitting opens the friend's page and then the sharing screen; the pin carries Cy's
		// fbuid as its receiver.
		ViewFriendScreen page = open(nextStarted()); // the friend's page
		assertEquals("Cy Dunn", text(page, R.id.action_label)); // named as Facebook knows him
		FacebookSharingInfoScreen sharing = open(nextStarted());
		Map<String, Object> pinned = server.transactions().get(0);
		assertEquals("100003", ((Map<?, ?>) pinned.get("receiver")).get("fbuid"));

		// Agreeing to share asks for publish_actions and posts a notification tied to the pinned
		// transaction's objectId.
		sharing.findViewById(R.id.ok_button).performClick();
		waitUntil(() -> sharing.isFinishing());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals(pinned.get("objectId"), server.notifications().get(0).get("transactionId"));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());

		// Submitting the payment screen opens Cy's page again, and a refresh shows the settled
		// status with his first name.
		shadowOf(page).clickMenuItem(R.id.settled_up_menu); // Cy pays: his page opens by his fbuid and his name
		open(nextStarted()).findViewById(R.id.submit_btn).performClick();
		ViewFriendScreen settled = open(nextStarted());
		shadowOf(settled).clickMenuItem(R.id.refresh);
		waitUntil(() -> "Done!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Cy and I are settled up", text(settled, R.id.view_friend_txn_status));
	}

	@Test
	public void skipSharingTurnsPostingOff() throws Exception {
		account("ann@example.com", "Ann");
		facebookAccount(ANN);
		facebookLogIn();
		// Skipping turns postToFacebook off on the server and in the stored user.
		FacebookSharingInfoScreen sharing = open(new Intent(app(), FacebookSharingInfoScreen.class).putExtra("txnId", "t1")); // as after a pin
		sharing.findViewById(R.id.skip_button).performClick();
		assertTrue(sharing.isFinishing());
		waitUntil(() -> Boolean.FALSE.equals(server.users().get(0).get("postToFacebook")));
		assertFalse(user().getPostToFacebook());
	}

	@Test
	public void friendsFetchedAgainAreListedOnce() throws Exception {
		account("ann@example.com", "Ann");
		// With Cy's entry removed, Bob is the only friend, and he is installed.
		facebookAccount(ANN.replace(",{\"id\":\"100003\",\"name\":\"Cy Dunn\"}", "")); // every friend uses the app
		facebookLogIn();
		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		shadowOf(home).clickMenuItem(1);
		PinABillScreen pin = open(nextStarted()); // fetches the friends again: none are kept as not using the app
		shadowOf(Looper.getMainLooper()).idle();
		List<String> bob = Arrays.asList("Bob Roe<100002>", FIND_SUGGESTION);
		assertEquals(bob, suggestions((ContactsAutoComplete) pin.findViewById(R.id.pin_name_or_email), "bo"));

		contact(0, "Dan Fox", "dan@example.com");
		settings(home).findViewById(R.id.invite_friend).performClick();
		InviteScreen invite = open(nextStarted()); // fetches them again too
		shadowOf(Looper.getMainLooper()).idle();
		// Dan's contact and the find entry are listed, and no Facebook friend appears, because Bob
		// uses the app.
		assertEquals(Arrays.asList("dan@example.com", FIND), rows((ListView) invite.findViewById(R.id.inviteList)));
	}

	@Test
	public void facebookSessionOpensAgainOnLaterLaunch() throws Exception {
		account("ann@example.com", "Ann");
		facebookAccount(ANN);
		facebookLogIn();
		// With no active session, the invite flow must open a Facebook session again before it can
		// show the WebDialog.
		Session.setActiveSession(null); // a later launch: the SDK's session is no longer in memory
		settings(open(new Intent(app(), HomeScreen.class))).findViewById(R.id.invite_friend).performClick();
		InviteScreen invite = open(nextStarted());
		clickRow((ListView) invite.findViewById(R.id.inviteList), "Cy Dunn");
		invite(invite);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		waitUntil(() -> "Done!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
