/*
 * Shared base for the app's Robolectric tests. It routes every non-local connection to a closed
 * port and supplies a content provider for the contacts and media queries. It starts the local
 * BackendServer and points the app at it. Its helpers act as a user would (type, click, pick list
 * items, dates and suggestions) and run the main looper until results appear. Screens are followed
 * by taking the next started intent and opening it as an activity. relaunch and resetProcess null
 * the app's singletons by reflection so the next access builds them again.
 */
package com.talnoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.app.DatePickerDialog;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.User;
import com.talnoria.android.ui.HomeScreen;
import com.talnoria.android.ui.LoginScreen;
import com.talnoria.android.ui.SettingScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

import backend.BackendServer;

/** Base of the app's tests: the app as the manifest starts it, with its process-wide state reset after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static {
		// Tests reach this machine only: what the app fetches elsewhere (Facebook pictures, Mixpanel) meets a closed local port.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				String host = uri.getHost();
				// Requests with no host, to localhost or to any 127. address go direct. All others
				// are sent through the proxy and fail instead of reaching the network.
				boolean local = host == null || host.equals("localhost") || host.startsWith("127.");
				return Collections.singletonList(local ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/**
	 * Password for every account the tests create; logIn(String) also uses it.
	 */
	protected static final String PW = "secret1";
	protected BackendServer server;

	/** The phone's contacts and media stores: each authority answers the rows a test put in for it (none by default). */
	public static class Phone extends ContentProvider {
		/**
		 * Static so the rows a test adds are seen by whatever provider instance Robolectric
		 * creates. resetProcess clears it.
		 */
		static final Map<String, List<Object[]>> ROWS = new HashMap<String, List<Object[]>>();
		static void add(String authority, Object... row) {
			ROWS.computeIfAbsent(authority, a -> new ArrayList<Object[]>()).add(row);
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With no projection requested, a single display_name column is used; each row added
			// must match the column count.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"display_name"});
			// An authority with no rows answers an empty cursor.
			for (Object[] r : ROWS.getOrDefault(uri.getAuthority(), new ArrayList<Object[]>())) c.addRow(r);
			return c;
		}
		public Bundle call(String authority, String method, String arg, Bundle extras) { return new Bundle(); } // the media scanner
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected TalnoRiaApp app() {
		return TalnoRiaApp.getInstance();
	}

	protected User user() {
		return app().getCurrentUser();
	}

	/** Starts the backend stand-in and points the app at it through its own setting. */
	protected String startServer() throws Exception {
		server = BackendServer.start(0);
		// Both the user's domain and the global host name are set, because the app is pointed at
		// the server through each of them.
		user().setDomain(server.url());
		Constants.setServerHostName(server.url());
		return server.url();
	}

	/** Runs the main looper until the condition holds (background requests post back to it). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Allows 20 seconds in all. Each round runs the main looper, checks the deadline, then
		// sleeps 10 ms so background threads can post their replies.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Waits for the next activity started and returns its intent. */
	protected static Intent nextStarted() {
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand the intent out. getNextStartedActivity
		// removes each intent it returns, so successive calls step through the started screens.
		waitUntil(() -> (next[0] = shadowApp.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the started activity as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) {
		try {
			// The class is taken from the intent's component, which must be set.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start and resume until it is visible.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** A request to the stand-in as another device sends it, in that device's session (or none); answers {session, body}. */
	protected String[] call(String method, String path, String session, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod(method);
		// The session is sent as the cookie named session; without one the request carries no
		// session.
		if (session != null) c.setRequestProperty("Cookie", "session=" + session);
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
		}
		// When Set-Cookie is present, only the session value is kept: "session=abc; Path=/"
		// becomes "abc". Otherwise the session that was sent is returned.
		String cookie = c.getHeaderField("Set-Cookie");
		// Status 400 and above is read from the error stream, so error bodies are still returned.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String[] {cookie == null ? session : cookie.replaceAll("session=([^;]*).*", "$1"), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	/** Signs up an account with USD as its currency, as its owner did on another device; answers its session. */
	protected String account(String email, String first) throws Exception {
		// The JSON is joined from strings, so the email and first name must not contain quotes.
		String[] r = call("POST", "/api/users", null, "{\"username\":\"" + email + "\",\"email\":\"" + email + "\",\"firstName\":\"" + first
				+ "\",\"lastName\":\"Lee\",\"password\":\"" + PW + "\"}");
		// r[1] is the sign-up reply. Its objectId names the user whose currency is then set in the
		// session that came back.
		call("PUT", "/api/users/" + new JSONObject(r[1]).getString("objectId"), r[0], "{\"currency\":\"USD\"}");
		return r[0];
	}

	/** Types the email and password into the login screen and taps its button, as the user does. */
	protected static void logIn(LoginScreen login, String email, String password) {
		type(login, R.id.EditTextEmail, email);
		type(login, R.id.EditTextPassword, password);
		login.findViewById(R.id.button1).performClick();
	}

	/** Signs in on a new login screen; answers the intent of the screen it starts. */
	protected static Intent logIn(String email) {
		logIn(Robolectric.buildActivity(LoginScreen.class).setup().get(), email, PW);
		return nextStarted();
	}

	/** Home's menu item "settings". */
	protected static SettingScreen settings(HomeScreen home) {
		shadowOf(home).clickMenuItem(4);
		return open(nextStarted());
	}

	protected static void assertStarted(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/**
	 * Depth-first search for the first ListView in the view tree; returns null if there is none.
	 * The loop condition also stops at views that are not groups.
	 */
	static ListView listIn(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listIn(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** Taps the item with this label in the latest list dialog (a menu or the app's item dialogs). */
	protected static void pickItem(String label) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Some dialogs keep their list outside getListView, so in that case the dialog's whole
		// view tree is searched.
		ListView items = dialog.getListView() != null ? dialog.getListView() : listIn(dialog.getWindow().getDecorView());
		for (int i = 0; i < items.getCount(); i++) {
			if (String.valueOf(items.getItemAtPosition(i)).equals(label)) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		fail("no item " + label);
	}

	/** Presses a dialog button; Android delivers the click through the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the day in the screen's date picker and confirms it. */
	protected static void pickDate(Activity screen, int year, int month, int day) {
		screen.findViewById(R.id.happened_at).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is zero-based, as DatePicker numbers it.
		date.getDatePicker().updateDate(year, month, day);
		press(date, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a row of the suggestions the field drops down. */
	protected static void pickSuggestion(AutoCompleteTextView field, int row) throws Exception {
		field.showDropDown(); // as the field does once it has the window's focus
		// The popup is a private field, so it is read by reflection to reach its list.
		java.lang.reflect.Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		ListView list = ((ListPopupWindow) popup.get(field)).getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	/** A picture as the camera or the gallery leaves it. */
	protected static void writeImage(File f, Bitmap.CompressFormat format) throws Exception {
		// A 400 by 300 bitmap filled with one colour, written at quality 90 in the given format.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(f)) { b.compress(format, 90, out); }
	}

	/** Lets replies still under way arrive. */
	protected static void settle() {
		// Runs the looper for half a second even when nothing is pending.
		long end = System.currentTimeMillis() + 500;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** A new start of the process on the same device: the app's objects are gone, its store stays. */
	protected void relaunch() throws Exception {
		// The objects are dropped first so that onCreate builds new ones from the stored data.
		dropObjects();
		app().onCreate();
	}

	private static void dropObjects() throws Exception {
		TalnoRiaDataSource.clear();
		// Nulls each class's static instance field so the next access creates a new one. Renaming
		// that field makes this fail at run time.
		for (Class<?> c : new Class<?>[] {User.class, com.talnoria.android.data.SessionCookie.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void resetProcess() throws Exception {
		// Stops the server, then clears the singletons, the provider rows and the Facebook
		// session, so no test sees another test's state.
		if (server != null) server.stop();
		dropObjects();
		Phone.ROWS.clear();
		com.facebook.Session.setActiveSession(null);
	}
}
