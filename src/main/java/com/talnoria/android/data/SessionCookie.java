/*
 * Keeps the single stored session cookie as JSON in the inherited jObj. It is loaded lazily from
 * TalnoRiaDataSource under one key on the first getSessionCookie call and written back by
 * saveSessionCookie. saveCookieIfSession copies an incoming cookie only when its name is
 * "session", ignoring case. The two static builders turn the stored fields into cookie header text
 * for requests. The setters change memory only until a save.
 */
package com.talnoria.android.data;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCookie extends DataObject {
	private static String TAG = "SessionCookie";
	
	private static SessionCookie instance = null;
	public static String VERSION = "version";
	public static String NAME="name";
	public static String VALUE="value";
	public static String DOMAIN="domain";
	public static String PATH="path";
	public static String EXPIRY="expiry";
	
	/**
	 * Key under which the whole cookie JSON is stored as a single value.
	 */
	private String SessionCookieKey = "SessionCookie";

	
	private SessionCookie() {
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create and load only one instance.
	 */
	public synchronized static SessionCookie getSessionCookie() {
		if(instance == null) {
			instance = new SessionCookie();
			instance.retrieveSessionCookie();
		}
		return instance;
	}
	
	/**
	 * Writes instance.jObj rather than this.jObj; the two are the same object because
	 * getSessionCookie assigns instance before calling this. A missing or unparsable stored value
	 * leaves an empty object.
	 */
	private void retrieveSessionCookie() {
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		String storedValue = dataStore.getValue(SessionCookieKey);
		if (storedValue != null) {
			try {
				instance.jObj = new JSONObject(storedValue);
			} catch (JSONException e) {
				instance.jObj = new JSONObject();
			}
		} else {
			instance.jObj = new JSONObject();
		}
	}
	
	public void saveSessionCookie() {
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		dataStore.setNameValue(SessionCookieKey, this.jObj.toString(), true);
	}
	
	/**
	 * Copies every field and then saves once. A cookie without an expiry date, one that lasts the
	 * browser session, is kept with expiry 0.
	 */
	public void saveSessionCookie(Cookie c) {
		this.setVersion(c.getVersion());
		this.setName(c.getName());
		this.setValue(c.getValue());
		this.setDomain(c.getDomain());
		this.setPath(c.getPath());
		this.setExpiry(c.getExpiryDate() == null ? 0 : c.getExpiryDate().getTime());
		this.saveSessionCookie();
	}
	
	public void setVersion(long version) {
		this.putLong(VERSION, version);
	}
	
	public long getVersion() {
		return this.getLong(VERSION);
	}
	
	public String getName() {
		return this.getString(NAME);
	}
	
	public void setName(String name) {
		this.putString(NAME, name);
	}
	
	public String getValue() {
		return this.getString(VALUE);
	}
	
	public void setValue(String value) {
		this.putString(VALUE, value);
	}
	
	public String getDomain() {
		return this.getString(DOMAIN);
	}
	
	public void setDomain(String domain) {
		this.putString(DOMAIN, domain);
	}
	
	public String getPath() {
		return this.getString(PATH);
	}
	
	public void setPath(String path) {
		this.putString(PATH, path);
	}
	
	public long getExpiry() {
		return this.getLong(EXPIRY);
	}
	
	public void setExpiry(long expiry) {
		this.putLong(EXPIRY, expiry);
	}

	public static void saveCookieIfSession(Cookie c) {
		if (c.getName().equalsIgnoreCase("session")) {
			SessionCookie sessionCookie = SessionCookie.getSessionCookie();
			sessionCookie.saveSessionCookie(c);
		}
	}

	/**
	 * Produces text of the form version=V;name=N;value=X;domain=D; from the stored fields; path
	 * and expiry are left out.
	 */
	public static String getCookieForRequest() {
		SessionCookie sessionCookie = SessionCookie.getSessionCookie();
		StringBuilder cookieHeader = new StringBuilder(100);
		cookieHeader.append(VERSION).append('=').append(sessionCookie.getVersion()).append(';');
		cookieHeader.append(NAME).append('=').append(sessionCookie.getName()).append(';');
		cookieHeader.append(VALUE).append('=').append(sessionCookie.getValue()).append(';');
		cookieHeader.append(DOMAIN).append('=').append(sessionCookie.getDomain()).append(';');
		return cookieHeader.toString();
		
	}
	/**
	 * Sends only the stored value, quoted, as session="X";.
	 */
	public static String getCookieForGetRequest() {
		SessionCookie sessionCookie = SessionCookie.getSessionCookie();
		StringBuilder cookieHeader = new StringBuilder(100);
		cookieHeader.append("session").append('=').append("\"").append(sessionCookie.getValue()).append("\"").append(';');
		return cookieHeader.toString();

	}
}
