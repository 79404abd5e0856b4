/*
 * Runs bills, payments and receipt uploads through the app's screens and checks the server's
 * transactions, stored objects and balances. Every test starts signed in as ME with home reached,
 * and Phone backs the contacts and media providers the pickers read. Other users' pins are made by
 * direct API calls under their own session, so the screens see debts the user did not create. A
 * photo is taken by writing an image where the camera would and feeding the activity result back,
 * then waiting on the server's keys and the screen's uploader flag.
 */
package com.talnoria.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.S3TokenUtil;
import com.talnoria.android.util.S3Uploader;

import com.talnoria.android.ui.HomeScreen;
import com.talnoria.android.ui.PinABillScreen;
import com.talnoria.android.ui.RecordPaymentScreen;
import com.talnoria.android.ui.SharedBillCreateScreen;
import com.talnoria.android.ui.ViewFriendScreen;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pinning a bill, recording a payment and attaching a receipt, each run through the app's screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinAndPayTest extends AppTest {
	static final String ME = "me@example.com", ANN = "ann@example.com";

	@Before
	public void signIn() throws Exception {
		Robolectric.setupContentProvider(Phone.class, "contacts");
		Robolectric.setupContentProvider(Phone.class, "media");
		startServer();
		account(ME, "Me");
		assertStarted(HomeScreen.class, logIn(ME));
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the name-or-email field and taps the suggestion in that row. */
	static void pickSuggestion(AutoCompleteTextView field, String typed, int rows, int row) throws Exception {
		field.setText(typed);
		// The wait needs the adapter to exist and hold exactly rows entries, so the row index
		// refers to the filtered list and not an earlier one.
		waitUntil(() -> field.getAdapter() != null && field.getAdapter().getCount() == rows);
		pickSuggestion(field, row);
	}

	/** Submits and answers the error message shown. */
	static String submitError(Activity screen) {
		// The previous dialog is remembered, so the wait ends only on a new one that is showing;
		// the message is read from its shadow after dismiss.
		Dialog before = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.submit_btn).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog shown = latestAlert();
		shown.dismiss();
		return String.valueOf(shadowOf(shown).getMessage());
	}

	String message(ErrorCodes code) {
		// The expected text comes from the app's own error bundle, so the tests follow its
		// wording.
		return DisplayUtil.getErrorBundle(app(), code).getString("error_message");
	}


	/** Ann, signed up elsewhere, pins a bill on the user from her own device. */
	void annPins(int type, double amount, String currency) throws Exception {
		pins(ANN, "Ann", type, amount, currency);
	}

	/** A friend, signed up elsewhere, pins a bill on the user from their own device. */
	void pins(String email, String first, int type, double amount, String currency) throws Exception {
		// The friend's account result is passed where call takes the session cookie. The receiver
		// is always ME by email, type gives the bill's direction, and the message is always
		// "Taxi".
		call("POST", "/api/transactions", account(email, first), "{\"receiver\":{\"email\":\"" + ME + "\"},\"amount\":" + amount
				+ ",\"type\":" + type + ",\"currency\":\"" + currency + "\",\"message\":\"Taxi\"}");
	}

	@Test
	public void pinBillOnFriendPickedFromContacts() throws Exception {
		Phone.add("contacts", 1, "Ann Lee", ANN);
		annPins(0, 42.5, "USD"); // the friend pinned has only home's currency: Ann owes me $ 42.50
		pins("kim@example.com", "Kim", 1, 10, "EUR"); // a friend only in another: I owe Kim € 10
		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		waitUntil(() -> user().getSuccessLogin());
		shadowOf(home).clickMenuItem(1);
		PinABillScreen pin = open(nextStarted());

		AutoCompleteTextView who = (AutoCompleteTextView) pin.findViewById(R.id.pin_name_or_email);
		// "an" yields three suggestions; row 1 is Ann's contact, so her email fills the field.
		pickSuggestion(who, "an", 3, 1); // the friend, then the contact
		assertEquals(ANN, who.getText().toString());
		((Spinner) pin.findViewById(R.id.pin_owe_spinner)).setSelection(1); // I owe
		pin.findViewById(R.id.currency_symbol).performClick();
		pickItem("Euro - €");
		type(pin, R.id.pin_value, "12.5");
		type(pin, R.id.pin_description, "Lunch");
		// The month argument is zero-based here: 2013, 4, 2 is sent as 2013-05-02 at midnight UTC.
		pickDate(pin, 2013, 4, 2);
		pin.findViewById(R.id.submit_btn).performClick();

		ViewFriendScreen friend = open(nextStarted());
		// Index 2, because the two earlier pins are transactions 0 and 1.
		Map<String, Object> sent = server.transactions().get(2);
		assertEquals(12.5, (Double) sent.get("amount"), 0);
		assertEquals(0, sent.get("type"));
		assertEquals("EUR", sent.get("currency"));
		assertEquals("Lunch", sent.get("message"));
		assertEquals("2013-05-02T00:00:00.000Z", ((Map<?, ?>) sent.get("happenedAt")).get("iso"));
		assertEquals(ANN, ((Map<?, ?>) sent.get("receiver")).get("email"));
		assertEquals("Woohoo! Your bill was pinned.", ShadowToast.getTextOfLatestToast());
		assertEquals("I owe Ann", text(friend, R.id.view_friend_txn_status));
		assertEquals("€ 12.50", text(friend, R.id.view_friend_txn_value));

		HomeScreen back = open(new Intent(app(), HomeScreen.class));
		assertEquals("€ 22.50", text(back, R.id.oweValue2));
		assertEquals("€ 0.00", text(back, R.id.oweValue1));
		assertEquals(2, back.getiOweFriendsList().size());
	}

	@Test
	public void pinShowsItsInputErrors() throws Exception {
		PinABillScreen pin = open(new Intent(app(), PinABillScreen.class));
		// The name check comes first: with everything empty, the username error is the one shown.
		assertEquals(message(ErrorCodes.ERROR_EMPTY_USERNAME_FIELD), submitError(pin));

		AutoCompleteTextView who = (AutoCompleteTextView) pin.findViewById(R.id.pin_name_or_email);
		// Adding Bob to the stored Facebook friends makes him a suggestion without any server
		// account.
		user().getFacebookFriendContacts().put(new JSONObject("{\"fbuid\":\"100009\",\"name\":\"Bob Roe\"}")); // on Facebook, not here
		pickSuggestion(who, "bob", 2, 0); // Bob from Facebook, then an email typed in instead
		pickSuggestion(who, "bob", 2, 1); // "Can't find friend?"
		AlertDialog ask = latestAlert();
		((EditText) ask.findViewById(R.id.add_email)).setText("bob@");
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals("bob@", text(pin, R.id.pin_name_or_email));
		assertEquals(message(ErrorCodes.ERROR_EMAIL_FORMAT), submitError(pin));
		// A leading space and mixed case still match ME, so the self-pin error shows.
		type(pin, R.id.pin_name_or_email, " Me@Example.com");
		assertEquals(message(ErrorCodes.ERROR_SELF_PIN), submitError(pin));

		type(pin, R.id.pin_name_or_email, ANN);
		type(pin, R.id.pin_value, "");
		assertEquals(message(ErrorCodes.ERROR_EMPTY_AMOUNT_FIELD), submitError(pin));
		// "1.2.3" is not a number. "10,000,000" is a number but above the limit, while
		// "9,999,999.99" passes in amountsAreCheckedAndFormatted.
		type(pin, R.id.pin_value, "1.2.3");
		assertEquals(message(ErrorCodes.ERROR_INVALID_VALUE), submitError(pin));
		type(pin, R.id.pin_value, "10,000,000");
		assertEquals(message(ErrorCodes.ERROR_VALUE_AMOUNT), submitError(pin));
		assertTrue(server.transactions().isEmpty());
		type(pin, R.id.pin_value, "5");
		pin.findViewById(R.id.submit_btn).performClick();
		waitUntil(() -> pin.isFinishing());
		assertEquals(ANN, ((Map<?, ?>) server.transactions().get(0).get("receiver")).get("email")); // not Bob, picked before
	}

	@Test
	public void paymentFromHomeLongPressSettlesUp() throws Exception {
		annPins(0, 30, "USD"); // Ann owes me 30
		HomeScreen home = open(new Intent(app(), HomeScreen.class));
		// The wait is for home to show Ann's $30 owed to the user.
		waitUntil(() -> text(home, R.id.oweValue1).equals("$ 30.00"));
		ListView friends = listIn(home.findViewById(R.id.all_friend_list));
		// Child 2 is Ann's row; showing its context menu offers "Settled Up?".
		friends.showContextMenuForChild(friends.getChildAt(2));
		pickItem("Settled Up?");
		RecordPaymentScreen pay = open(nextStarted());

		// The payment screen is prefilled from the balance: Ann, 30.00 and "paid me".
		assertEquals(ANN, text(pay, R.id.record_name_or_email));
		assertEquals("30.00", text(pay, R.id.record_value));
		assertEquals("paid me", ((Spinner) pay.findViewById(R.id.record_owe_spinner)).getSelectedItem());
		user().getFacebookFriendContacts().put(new JSONObject("{\"fbuid\":\"100009\",\"name\":\"Bob Roe\"}")); // on Facebook, not here
		pickSuggestion((AutoCompleteTextView) pay.findViewById(R.id.record_name_or_email), "bob", 2, 0); // Bob from Facebook,
		type(pay, R.id.record_name_or_email, ANN); // then Ann's email typed in instead
		pay.findViewById(R.id.submit_btn).performClick();

		ViewFriendScreen friend = open(nextStarted());
		Map<String, Object> sent = server.transactions().get(1);
		assertEquals(3, sent.get("type"));
		assertEquals(30.0, (Double) sent.get("amount"), 0);
		assertEquals(ANN, ((Map<?, ?>) sent.get("receiver")).get("email")); // not Bob, picked before
		assertEquals("Yay! You are now even-steven.", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann and I are settled up", text(friend, R.id.view_friend_txn_status));
	}

	@Test
	public void receiptIsUploadedReplacedAndDeleted() throws Exception {
		PinABillScreen pin = open(new Intent(app(), PinABillScreen.class).putExtra("email", ANN));
		type(pin, R.id.pin_value, "5");
		File files = app().getFilesDir();
		pin.findViewById(R.id.camera).performClick();
		// The camera tap first fetches an upload token; the photo is taken only once that has
		// finished.
		waitUntil(() -> !S3TokenUtil.getInProgress());
		assertNotNull(user().getS3Token());
		String first = takePhoto(pin);
		// A key is the user's wrapper id, then a hex name, "_" and the file's name.
		assertTrue(first.matches(user().getWrapperId() + "/[0-9a-f]+_image\\.jpg"));
		// The stored bytes must equal the single .jpg temp file left in the cache dir.
		assertArrayEquals(sent(app().getCacheDir(), ".jpg"), server.object(first));

		pin.findViewById(R.id.camera_preview).performClick();
		pickItem("Gallery");
		File picked = new File(files, "receipt.png");
		writeImage(picked, Bitmap.CompressFormat.PNG);
		// The media row added here supplies the picked file's path for the gallery result.
		Phone.add("media", picked.getAbsolutePath());
		shadowOf(pin).receiveResult(shadowOf(pin).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Replacing the picture deletes the first object, so exactly one key remains and it is not
		// the first.
		waitUntil(() -> server.objectKeys().size() == 1 && !server.objectKeys().contains(first) && uploadDone(pin)); // the screen has its reply
		String second = server.objectKeys().get(0);
		assertTrue(second.endsWith("_receipt.png"));
		assertEquals("image/png", server.objectType(second));
		assertArrayEquals(sent(app().getCacheDir(), ".png"), server.object(second));

		pin.findViewById(R.id.submit_btn).performClick();
		waitUntil(() -> pin.isFinishing());
		// The pin's imageUrl is the server's storage URL followed by the key.
		assertEquals(server.url() + "/storage/" + second, server.transactions().get(0).get("imageUrl"));

		RecordPaymentScreen pay = open(new Intent(app(), RecordPaymentScreen.class).putExtra("friend", ANN).putExtra("type", "I owe")
				.putExtra("value", "-5.0"));
		pay.findViewById(R.id.camera).performClick();
		String third = takePhoto(pay);
		Phone.ROWS.get("media").set(0, new Object[] {null}); // a picture whose provider keeps no file path: nothing changes
		pay.findViewById(R.id.camera_preview).performClick();
		pickItem("Gallery");
		shadowOf(pay).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		// Leaving with back deletes the payment's own photo, while the receipt the pin already
		// sent stays stored.
		pay.findViewById(R.id.back_btn).performClick();
		waitUntil(() -> server.object(third) == null);
		assertNotNull(server.object(second));
	}

	@Test
	public void submitTappedTwiceWhileTheReceiptUploadsSendsOnce() throws Exception {
		PinABillScreen pin = open(new Intent(app(), PinABillScreen.class).putExtra("email", ANN));
		type(pin, R.id.pin_value, "5");
		for (int n = 1; n <= 2; n++) { // a pin, then a payment to the friend it made
			Activity screen = n == 1 ? pin : open(new Intent(app(), RecordPaymentScreen.class).putExtra("friend", ANN).putExtra("type", "I owe").putExtra("value", "5"));
			screen.findViewById(R.id.camera).performClick();
			waitUntil(() -> !S3TokenUtil.getInProgress());
			photo(screen);
			screen.findViewById(R.id.submit_btn).performClick(); // the upload's reply has not come: the screen waits for it
			Thread.sleep(300);
			screen.findViewById(R.id.submit_btn).performClick(); // again, before the screen shows it is submitting
			waitUntil(() -> screen.isFinishing());
			// Three settle rounds give a late duplicate time to arrive before the count; round n
			// must leave exactly n transactions.
			for (int i = 0; i < 3; i++) settle();
			assertEquals(n, server.transactions().size());
			// The key inside imageUrl must name a stored object, so the submit waited for the
			// upload's reply.
			assertNotNull(server.object(((String) server.transactions().get(n - 1).get("imageUrl")).replace(server.url() + "/storage/", "")));
		}
	}

	@Test
	public void galleryPictureWithNoFilePathAttachesNothing() throws Exception {
		Phone.add("media", new Object[] {null}); // the picture's provider keeps no file path for it
		for (Class<?> type : new Class<?>[] {PinABillScreen.class, SharedBillCreateScreen.class}) {
			Activity screen = open(new Intent(app(), type));
			screen.findViewById(R.id.camera).performClick();
			pickItem("Gallery");
			shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
			// With no path to read, the preview stays hidden on both screens.
			assertEquals(View.GONE, screen.findViewById(R.id.camera_preview).getVisibility());
		}
	}

	@Test
	public void amountsAreCheckedAndFormatted() throws Exception {
		PinABillScreen pin = open(new Intent(app(), PinABillScreen.class).putExtra("email", ANN));
		type(pin, R.id.pin_value, "1,234.5");
		// Moving focus away reformats the amount: "1,234.5" becomes "1234.50".
		pin.findViewById(R.id.pin_description).requestFocus();
		assertEquals("1234.50", text(pin, R.id.pin_value));
		type(pin, R.id.pin_value, "9,999,999.99");
		assertTrue(pin.validateAmount());
		type(pin, R.id.pin_value, "12a");
		assertFalse(pin.validateAmount());

		annPins(1, 7.5, "USD"); // I owe Ann 7.50
		open(new Intent(app(), HomeScreen.class));
		waitUntil(() -> TalnoRiaDataSource.getInstance().getFriendWithEmail(ANN) != null);
		RecordPaymentScreen pay = open(new Intent(app(), RecordPaymentScreen.class).putExtra("friend", ANN).putExtra("type", "I owe")
				.putExtra("value", "-7.5"));
		assertEquals("7.50", text(pay, R.id.record_value));
		assertEquals("I paid", ((Spinner) pay.findViewById(R.id.record_owe_spinner)).getSelectedItem());
	}

	@Test
	public void paymentSentFromFriendPageFollowsTheChoices() throws Exception {
		annPins(0, 30, "USD"); // Ann owes me 30
		open(new Intent(app(), HomeScreen.class));
		waitUntil(() -> TalnoRiaDataSource.getInstance().getFriendWithEmail(ANN) != null);
		ViewFriendScreen friend = open(new Intent(app(), ViewFriendScreen.class).putExtra("friend", ANN));
		shadowOf(friend).clickMenuItem(R.id.settled_up_menu);
		RecordPaymentScreen pay = open(nextStarted());
		((Spinner) pay.findViewById(R.id.record_owe_spinner)).setSelection(1); // I paid
		// The leading space and capitals must still resolve to ANN.
		type(pay, R.id.record_name_or_email, " Ann@Example.com");
		type(pay, R.id.record_value, "10");
		pay.findViewById(R.id.submit_btn).performClick();

		assertEquals(ANN, nextStarted().getStringExtra("friend"));
		Map<String, Object> sent = server.transactions().get(1);
		assertEquals(2, sent.get("type"));
		assertEquals(10.0, (Double) sent.get("amount"), 0);
		assertEquals(ANN, ((Map<?, ?>) sent.get("receiver")).get("email"));
		// No description was typed, so the message key is absent rather than empty.
		assertFalse(sent.containsKey("message"));
		assertEquals("Woohoo! Your bill was pinned.", ShadowToast.getTextOfLatestToast());
		// Ann owed 30, and the user then paid her 10, so her USD balance reads 40.
		assertEquals(40, TalnoRiaDataSource.getInstance().getFriendWithEmail(ANN).getBalance("USD"), 0);
	}

	@Test
	public void uploadNameAndSignatureInputs() throws Exception {
		S3Uploader up = new S3Uploader(app());
		// The HMAC comes back base64-encoded and the SHA-1 hex-encoded, each checked against a
		// fixed value.
		assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", up.HmacSHA1("Jefe", "what do ya want for nothing?")); // RFC 2202, no line break
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", up.sha1WithHexDigest("abc"));
		assertTrue(up.getUploadName("r.jpg").matches("[0-9a-f]{1,40}_r\\.jpg")); // leading zero digits are dropped
		SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Each timestamp must fall within 5 seconds of now: the first is ISO UTC with
		// milliseconds, the second an RFC 1123 date.
		assertEquals(System.currentTimeMillis(), stamp.parse(up.getUTCNowString()).getTime(), 5000);
		assertEquals(System.currentTimeMillis(), ZonedDateTime.parse(up.getHeaderDateTime(), DateTimeFormatter.RFC_1123_DATE_TIME)
				.toInstant().toEpochMilli(), 5000); // an HTTP date
	}

	/** The bytes of the one temp file that the uploads with that extension wrote. */
	static byte[] sent(File cache, String extension) throws Exception {
		// Only names starting with "tmp" and ending in the extension count, and exactly one must
		// exist.
		File[] sent = cache.listFiles((dir, name) -> name.startsWith("tmp") && name.endsWith(extension));
		assertEquals(1, sent.length);
		return Files.readAllBytes(sent[0].toPath());
	}

	/** Whether the screen's uploader has had its upload's reply. */
	static boolean uploadDone(Activity screen) {
		try {
			// getDeclaredField does not search superclasses, so each screen passed in must declare
			// uploader itself; setAccessible opens the private field.
			java.lang.reflect.Field uploader = screen.getClass().getDeclaredField("uploader");
			uploader.setAccessible(true);
			return ((S3Uploader) uploader.get(screen)).getIsUploadComplete();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Takes "Camera" in the screen's camera menu; the camera writes its photo and the screen starts its upload. */
	static void photo(Activity screen) throws Exception {
		pickItem("Camera");
		// The camera result carries no data, so the image is written to temp.jpg in external
		// storage first; mkdirs makes sure that directory exists.
		Environment.getExternalStorageDirectory().mkdirs();
		writeImage(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), Bitmap.CompressFormat.JPEG);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
	}

	/** Takes a photo as above; answers the stored key once the screen has the upload's reply. */
	String takePhoto(Activity screen) throws Exception {
		List<String> before = server.objectKeys();
		photo(screen);
		// The new key is whichever key is present now but was not present before the photo.
		waitUntil(() -> server.objectKeys().size() > before.size() && uploadDone(screen)); // the screen has its reply
		List<String> keys = server.objectKeys();
		keys.removeAll(before);
		return keys.get(0);
	}
}
