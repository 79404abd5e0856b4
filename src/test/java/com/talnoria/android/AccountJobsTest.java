/*
 * Runs the account flows end to end. Each test starts the local BackendServer, opens the app's
 * screens with Robolectric, and types and clicks as a user would. It then waits for the next
 * started activity or an error dialog and checks both the user stored on the server and the app's
 * current User. The helpers chain the common paths: signUp reaches the currency screen, signedIn
 * goes on to home once the first fetch is done, and logOut returns to the login screen through the
 * walkthrough. Tests that need a request to stay unanswered click and recreate the screen inside a
 * block synchronized on the server.
 */
package com.talnoria.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.data.User;
import com.talnoria.android.network.HttpClient;
import com.talnoria.android.ui.ChangePasswordScreen;
import com.talnoria.android.ui.EditUserScreen;
import com.talnoria.android.ui.ForgotPasswordScreen;
import com.talnoria.android.ui.HomeScreen;
import com.talnoria.android.ui.LoginScreen;
import com.talnoria.android.ui.NewUserScreen;
import com.talnoria.android.ui.SetDefaultCurrencyScreen;
import com.talnoria.android.ui.SettingScreen;
import com.talnoria.android.ui.SignUpScreen;
import com.talnoria.android.ui.SplashScreen;
import com.talnoria.android.ui.UpdatePayMeScreen;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each run through the app's own screens against the backend stand-in. */
public class AccountJobsTest extends AppTest {
	/**
	 * The address the app signs up with; serverUser and preferences look it up on the server.
	 */
	private static final String ME = "ann@example.com";

	@Before
	public void backend() throws Exception {
		// This must run before any screen opens, because startServer points the user's domain and
		// the global host name at the server's URL.
		startServer();
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY); // the owner profile and contacts: none
	}

	@Test
	public void signUpChecksItsFieldsThenAsksForTheCurrency() throws Exception {
		// Registers another account first so the last sign-up case can collide with its address.
		account("bo@example.com", "Bo");
		ShadowContentResolver.reset(); // a phone whose contacts answer no owner profile
		NewUserScreen walkthrough = open(new Intent(app(), NewUserScreen.class));
		click(walkthrough, R.id.signup_button);
		SignUpScreen signUp = open(nextStarted());
		// Each row holds first name, last name, email, password and the expected message id. The
		// last row reuses the address registered above, so it must fail as a duplicate.
		Object[][] cases = {{"", "Lee", ME, PW, R.string.error_empty_firstname_field},
				{"Ann", "", ME, PW, R.string.error_empty_lastname_field}, {"Ann", "Lee", "", PW, R.string.missing_email},
				{"Ann", "Lee", "ann@", PW, R.string.error_email_format}, {"Ann", "Lee", ME, "short", R.string.error_password_field},
				{"Ann", "Lee", "bo@example.com", PW, R.string.user_already_exists}};
		for (Object[] c : cases) {
			// The same screen is reused for every row; each fill overwrites all four fields, so no
			// value carries over to the next row.
			fillSignUp(signUp, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			assertError((Integer) c[4]);
		}
		fillSignUp(signUp, "Ann", "Lee", ME, PW);
		assertStarted(SetDefaultCurrencyScreen.class, nextStarted());
		assertEquals("Ann Lee", serverUser(ME).get("name"));
		// The app's user must hold the objectId the server assigned, and its JSON must already
		// carry both balance sums.
		assertEquals(serverUser(ME).get("objectId"), user().getObjectId());
		assertTrue(user().getJsonObject().has(User.SUM_I_OWE) && user().getJsonObject().has(User.SUM_FRIENDS_OWE));
	}

	@Test
	public void chosenCurrencyOpensHomeOnceAndIsKeptByTheServer() throws Exception {
		SetDefaultCurrencyScreen choice = signUp();
		Spinner currencies = (Spinner) choice.findViewById(R.id.currency_spinner);
		for (int i = 0; i < currencies.getCount(); i++) {
			// Picks the spinner entry whose label starts with the euro prefix. If several entries
			// match, the last one wins.
			if (currencies.getItemAtPosition(i).toString().startsWith("Euro(")) currencies.setSelection(i);
		}
		click(choice, R.id.next_btn);
		assertStarted(HomeScreen.class, nextStarted());
		// The currency reaches the server's preferences in the background, so the test polls until
		// it shows up.
		waitUntil(() -> "EUR".equals(preferences().get("currency")));
		// settle lets late replies arrive, so a second start of home would be caught by the check
		// that follows.
		settle();
		assertNull("HomeScreen started twice", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("EUR", user().getDefaultCurrency());
	}

	@Test
	public void logInWithEmailAndPasswordRefusesAWrongOne() throws Exception {
		// A phone account gives the login screen an address to offer in the email field.
		shadowOf(AccountManager.get(app())).addAccount(new Account("bo@example.com", "com.google"));
		LoginScreen login = logOut(settings(signedIn()));
		View email = login.findViewById(R.id.EditTextEmail);
		assertEquals("bo@example.com", text(login, R.id.EditTextEmail)); // offered from the phone's account
		email.requestFocus(); // cleared for another address
		type(login, R.id.EditTextEmail, ME);
		// Moving focus away and back must keep the typed address rather than clearing it again.
		login.findViewById(R.id.EditTextPassword).requestFocus();
		email.requestFocus();
		assertEquals(ME, text(login, R.id.EditTextEmail));
		logIn(login, ME, "wrong12");
		assertError(R.string.error_login);
		logIn(login, ME, PW);
		Intent home = nextStarted();
		assertStarted(HomeScreen.class, home);
		// The login path marks its home intent with the login extra.
		assertTrue(home.getBooleanExtra("login", false));
		assertEquals(ME, user().getEmail());
		assertTrue(user().isUserLoggedIn());
	}

	@Test
	public void launchSignsAReturningUserInAgainAndSendsOthersToTheWalkthrough() throws Exception {
		signedIn();
		// The name is overwritten on the device, so the later check proves the name was fetched
		// again after relaunch.
		user().getJsonObject().put(User.NAME, "stale");
		user().saveUser();
		relaunch();
		Robolectric.buildActivity(SplashScreen.class).setup();
		assertStarted(HomeScreen.class, nextStarted());
		assertEquals("Ann Lee", user().getName()); // fetched again from the server

		user().setSuccessLogin(false); // a sign-in whose first fetch never finished
		relaunch();
		Robolectric.buildActivity(SplashScreen.class).setup();
		// With the first fetch unfinished, the splash screen does not treat the user as signed in.
		assertStarted(NewUserScreen.class, nextStarted());
	}

	@Test
	public void anExpiredSessionLogsInAgainWithTheStoredCredentials() throws Exception {
		HomeScreen home = signedIn();
		// The old session value is kept to prove that a new session replaced it.
		String expired = SessionCookie.getSessionCookie().getValue();
		HttpClient.SendHttpPost(server.url() + "/api/logout", "{}", true, null, null); // the server drops the session
		// The refresh meets the dropped session, so the app signs the user out and starts the
		// login screen with the invalid_session extra.
		home.refreshTxnListManual();
		Intent login = nextStarted();
		assertStarted(LoginScreen.class, login);
		assertTrue(login.hasExtra("invalid_session"));
		assertFalse(user().isUserLoggedIn());
		// Opening that login screen signs in again without any typing and goes on to home.
		open(login);
		assertStarted(HomeScreen.class, nextStarted());
		assertTrue(user().isUserLoggedIn());
		assertNotEquals(expired, SessionCookie.getSessionCookie().getValue());

		HttpClient.SendHttpPost(server.url() + "/api/logout", "{}", true, null, null); // ended again, then a new launch
		relaunch();
		Robolectric.buildActivity(SplashScreen.class).setup();
		// On a fresh launch with the session gone, the splash screen goes to login, and home must
		// not follow.
		assertStarted(LoginScreen.class, nextStarted());
		settle();
		assertNull("home opened over the login screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void passwordResetIsKeptForAKnownEmailAndRefusedForAnUnknownOne() throws Exception {
		SettingScreen settings = settings(signedIn());
		click(settings, R.id.change_password_btn);
		// Built through a controller rather than open so the test can recreate the activity.
		ActivityController<ChangePasswordScreen> change = Robolectric.buildActivity(ChangePasswordScreen.class, nextStarted()).setup();
		assertEquals(ME, text(change.get(), R.id.EditTextEmail));
		synchronized (server) { // the screen turns while the request waits for the server
			// The click and the recreate both run inside the block, so the reply reaches the
			// rebuilt screen. The toast and the closed dialog checked below must come from that
			// new instance.
			click(change.get(), R.id.ButtonResetPassword);
			change.recreate();
		}
		waitUntil(() -> "Done! Check your inbox for details!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.resetRequests().contains(ME));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		LoginScreen login = open(new Intent(app(), LoginScreen.class));
		click(login, R.id.forgot_link);
		ForgotPasswordScreen forgot = open(nextStarted());
		// An address the server does not know. It must be refused and must add no reset request,
		// so the count stays at one.
		type(forgot, R.id.EditTextEmail, "nobody@example.com");
		click(forgot, R.id.ButtonResetPassword);
		assertError(R.string.no_valid_user_found);
		assertEquals(1, server.resetRequests().size());
	}

	@Test
	public void editedProfileIsSavedOnTheServerAndTheDevice() throws Exception {
		account("bo@example.com", "Bo");
		SettingScreen settings = settings(signedIn());
		click(settings, R.id.edit_profile);
		EditUserScreen edit = open(nextStarted());
		// Switching to the other account's address must fail as a duplicate before the valid edit
		// is tried.
		type(edit, R.id.EditTextEmail, "bo@example.com");
		click(edit, R.id.ButtonSave);
		assertError(R.string.user_already_exists);
		type(edit, R.id.EditTextFirstName, "Anna");
		type(edit, R.id.EditTextEmail, "anna@example.com");
		click(edit, R.id.ButtonSave);
		// The screen finishes once the save reply has arrived.
		waitUntil(edit::isFinishing);
		assertEquals("Anna Lee", serverUser("anna@example.com").get("name"));
		// After relaunch the values come from the device's store, which proves they were saved
		// there.
		relaunch();
		assertEquals("Anna Lee", user().getName());
		assertEquals("anna@example.com", user().getEmail());
	}

	@Test
	public void settingSwitchesAreSavedWhereTheyBelongAndRefreshFetchesAgain() throws Exception {
		SettingScreen settings = settings(signedIn());
		// One click flips each switch. The first two are checked on the server and the last two on
		// the device's user.
		for (int id : new int[] {R.id.push_notification, R.id.facebook_sharing, R.id.show_settled_up_friends, R.id.show_voided_txns}) {
			click(settings, id);
		}
		waitUntil(() -> Boolean.TRUE.equals(serverUser(ME).get("disableNotifications")) && Boolean.FALSE.equals(serverUser(ME).get("postToFacebook")));
		assertTrue(user().getShowSettledUpFriends());
		assertTrue(user().getShowVoidedTxns());

		click(settings, R.id.refresh_account_btn);
		Intent home = nextStarted();
		assertStarted(HomeScreen.class, home);
		// The refresh clears the success flag before home starts, so home must fetch everything
		// again to set it.
		assertFalse(user().getSuccessLogin());
		open(home);
		waitUntil(() -> user().getSuccessLogin()); // everything fetched again
	}

	@Test
	public void settingRequestsKeepTheirMeaningWhenTheScreenTurns() throws Exception {
		signedIn();
		// Built through a controller so the screen can be recreated while its requests are
		// unanswered.
		ActivityController<SettingScreen> settings = Robolectric.buildActivity(SettingScreen.class).setup();
		synchronized (server) { // each request waits for the server while the screen turns
			click(settings.get(), R.id.push_notification);
			settings.recreate();
		}
		waitUntil(() -> Boolean.TRUE.equals(serverUser(ME).get("disableNotifications")));
		settle();
		assertNotEquals("Done", ShadowToast.getTextOfLatestToast()); // no Facebook connect reported
		synchronized (server) {
			click(settings.get(), R.id.logout_btn);
			settings.recreate();
		}
		// Logout completed on the recreated screen: the walkthrough starts and the user is no
		// longer registered.
		assertStarted(NewUserScreen.class, nextStarted());
		assertFalse(user().isUserRegistered());
	}

	@Test
	public void serverHostIsSetInDevModeAndKeptAcrossLaunches() throws Exception {
		SettingScreen settings = settings(signedIn());
		assertEquals(View.GONE, settings.findViewById(R.id.server_setting).getVisibility());
		// Ten taps on the version label change the user's server setting. The server entry in
		// settings stays hidden until the next login.
		for (int i = 0; i < 10; i++) click(settings, R.id.version);
		LoginScreen login = logOut(settings);
		assertEquals(1, user().getServer());
		logIn(login, ME, PW);
		// The invited extra skips the invite screen, as in signedIn.
		settings = settings(open(nextStarted().putExtra("invited", true)));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.server_setting).getVisibility());

		click(settings, R.id.server_setting);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText host = (EditText) dialog.findViewById(R.id.host_name);
		// The dialog opens with the host the app currently uses.
		assertEquals(server.url(), host.getText().toString());
		host.setText("http://backend.test:9000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
		// The static host and SERVER are reset before relaunch, so the checks below prove both are
		// read back from the device's store.
		Constants.setServerHostName("http://localhost:8080");
		Constants.SERVER = "live";
		relaunch();
		// The URL must be the saved host followed by the users path.
		assertEquals("http://backend.test:9000/api/users", new CommunicationObject(CommunicationObject.Types.USER, 'G').getURL());
		assertEquals("dev", Constants.SERVER);
	}

	@Test
	public void payMeDetailsAreKeptUnderPreferences() throws Exception {
		SettingScreen settings = settings(signedIn());
		click(settings, R.id.pay_me_btn);
		UpdatePayMeScreen payMe = open(nextStarted());
		type(payMe, R.id.pay_me_textbox, "IBAN DE00 1234");
		click(payMe, R.id.submit_btn);
		waitUntil(() -> "IBAN DE00 1234".equals(preferences().get("transferDetails")));
		// Saving the pay-me details must leave the currency from sign-up in the same preferences
		// object.
		assertEquals("USD", preferences().get("currency"));
		assertEquals("IBAN DE00 1234", user().getTransferDetails());
	}

	@Test
	public void logOutEndsTheSessionClearsTheDeviceAndShowsTheWalkthrough() throws Exception {
		click(settings(signedIn()), R.id.logout_btn);
		assertStarted(NewUserScreen.class, nextStarted());
		// A request in the ended session gets code 1, the code DataRulesTest maps to an invalid
		// session.
		assertEquals(1, new JSONObject(HttpClient.SendHttpGet(server.url() + "/api/users", true, null)).getInt("code"));
		relaunch();
		assertFalse(user().isUserRegistered());
		assertNull(SessionCookie.getSessionCookie().getValue());
		// Logging out keeps the server domain the test set.
		assertEquals(server.url(), user().getDomain());
	}

	// The user's ways through the screens

	private SetDefaultCurrencyScreen signUp() {
		// Fills the sign-up form with valid values and returns the currency screen it starts.
		SignUpScreen signUp = open(new Intent(app(), SignUpScreen.class));
		fillSignUp(signUp, "Ann", "Lee", ME, PW);
		return open(nextStarted());
	}

	/** Signed up with the offered currency (USD), past the invite screen, first fetch done. */
	private HomeScreen signedIn() {
		// Accepts the currency that is offered.
		click(signUp(), R.id.next_btn);
		HomeScreen home = open(nextStarted().putExtra("invited", true));
		waitUntil(() -> user().getSuccessLogin());
		return home;
	}

	/** Logs out in the settings and goes on from the walkthrough that shows to the login screen. */
	private LoginScreen logOut(SettingScreen settings) {
		click(settings, R.id.logout_btn);
		// The walkthrough shows after logout, and its login button leads on to the login screen.
		click(open(nextStarted()), R.id.login_button);
		return open(nextStarted());
	}

	private static void fillSignUp(SignUpScreen s, String first, String last, String email, String password) {
		type(s, R.id.EditTextFirstName, first);
		type(s, R.id.EditTextLastName, last);
		type(s, R.id.EditTextEmail, email);
		type(s, R.id.EditTextPassword, password);
		click(s, R.id.ButtonSignUp);
	}


	private Map<String, Object> serverUser(String email) {
		// Returns null when no server user has that email.
		for (Map<String, Object> u : server.users()) if (email.equals(u.get("email"))) return u;
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> preferences() {
		// The nested preferences value of the server user is read as a map; it is null if that
		// user does not exist.
		return (Map<String, Object>) serverUser(ME).get("preferences");
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for the error dialog the user would see, with this message. */
	private void assertError(int message) {
		String expected = app().getString(message);
		// Polls because the dialog appears only after a reply is handled on the main looper. It
		// must be the latest dialog, still showing, with exactly the expected text.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& expected.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}
}
