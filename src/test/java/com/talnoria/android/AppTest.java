package com.talnoria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.User;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import backend.BackendServer;

/** Base of the app's tests: the app as the manifest starts it, with its process-wide state reset after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer server;

	protected TalnoRiaApp app() {
		return TalnoRiaApp.getInstance();
	}

	protected User user() {
		return app().getUser_2();
	}

	/** Starts the backend stand-in and points the app at it through its own setting. */
	protected String startServer() throws Exception {
		server = BackendServer.start(0);
		user().setDomain(server.url());
		Constants.setServerHostName(server.url());
		return server.url();
	}

	/** Runs the main looper until the condition holds (background requests post back to it). */
	protected static void waitUntil(BooleanSupplier condition) {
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
		waitUntil(() -> (next[0] = shadowApp.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the started activity as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void resetProcess() throws Exception {
		if (server != null) server.stop();
		TalnoRiaDataSource.clear();
		for (Class<?> c : new Class<?>[] {User.class, com.talnoria.android.data.SessionCookie.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		com.facebook.Session.setActiveSession(null);
	}
}
