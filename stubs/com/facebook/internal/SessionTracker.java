/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). Keeps a status callback on one session: the one set, or else the
 * active session at the time.
 */
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {

	private final Session.StatusCallback callback;
	private Session session;

	/**
	 * Unlike the SDK's tracker, it does not follow later changes of the active session.
	 */
	public SessionTracker(Context context, Session.StatusCallback callback) {
		this.callback = callback;
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(callback);
		}
	}

	/** The session set, or the active session when none is. */
	public Session getSession() {
		return session != null ? session : Session.getActiveSession();
	}

	/** Moves the callback to the given session, or to the active session for null. */
	public void setSession(Session newSession) {
		if (getSession() != null) {
			getSession().removeCallback(callback);
		}
		session = newSession;
		if (getSession() != null) {
			getSession().addCallback(callback);
		}
	}
}
