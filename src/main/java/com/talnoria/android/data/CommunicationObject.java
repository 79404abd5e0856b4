/*
 * Describes one HTTP call for SendToServer and builds its address. A Type gives a fixed API path
 * that getURL joins to the current host and the extra part; a custom URL is used as given. The
 * rest char picks the verb, and useSessionCookie decides from type and verb whether the session
 * cookie goes along.
 */
package com.talnoria.android.data;

import java.io.File;
import java.util.HashMap;

/**
 * One request for SendToServer: what to call (a Type, or a full custom URL for the storage
 * requests), how (the rest char: G GET, P POST, S PUT, D DELETE, I PUT image, R DELETE image)
 * and with what (body, extra URL part, image, headers).
 */
public class CommunicationObject {

	/**
	 * Several types share a path (GET_TRANSACTIONS, VOID_TRANSACTION and NOTIFY_TRANSACTION all
	 * use "/api/transactions"), so the rest char and the extra part tell those calls apart.
	 */
	public enum Types {
		USER("/api/users"),
		LOGIN("/api/login"),
		FACEBOOK_LOGIN("/api/login/facebook"),
		FACEBOOK_CONNECT("/api/users/facebook"),
		LOGOUT("/api/logout"),
		RESET_PASSWORD("/api/password/reset"),
		CREATE_TRANSACTION("/api/transactions"),
		CREATE_MULTIPARTY_TRANSACTION("/api/multiparty"),
		GET_TRANSACTIONS("/api/transactions"),
		GET_FRIEND_TRANSACTIONS("/api/friends"),
		GET_MULTIPARTY_TRANSACTION("/api/multiparty"),
		VOID_TRANSACTION("/api/transactions"),
		NOTIFY_TRANSACTION("/api/transactions"),
		INVITE("/api/invite"),
		DEFAULT_CURRENCY("/api/users"),
		UPDATE_BALANCE_CURRENCY("/api/balances/currency");

		private final String path;

		Types(String path) {
			this.path = path;
		}
	}

	public enum Callbacks {
		TALNORIA_CONTACTS
	}

	private Types type;
	private String customUrl;
	private char restType;
	private DataObject dataObject;
	/**
	 * Starts empty so getURL appends nothing when no extra part is set.
	 */
	private String extraParam = "";
	private File image;
	private String imageType;
	private HashMap<String, String> headers;
	private Callbacks callback;

	public CommunicationObject(Types type, char restType) {
		this.type = type;
		this.restType = restType;
	}

	public CommunicationObject(String customUrl, char restType) {
		this.customUrl = customUrl;
		this.restType = restType;
	}

	/**
	 * The host is read at call time, so a changed server host setting applies to the next request.
	 */
	public String getURL() {
		// Only for objects built with a Type. Example: GET_TRANSACTIONS with extra
		// "?lastUpdatedAt=T" gives SERVER_HOST_NAME + "/api/transactions?lastUpdatedAt=T".
		return Constants.SERVER_HOST_NAME + type.path + extraParam;
	}

	public String getCustomURL() {
		return customUrl;
	}

	public char getRestType() {
		return restType;
	}

	/**
	 * Every call sends the session cookie except the ones that start a session.
	 */
	public boolean useSessionCookie() {
		// USER with 'P' (creating a user) goes without the cookie, while USER with 'G' sends it. A
		// custom-URL object has no type, so none of the tests match and it answers true.
		return !((type == Types.USER && restType == 'P') || type == Types.LOGIN || type == Types.FACEBOOK_LOGIN
				|| type == Types.RESET_PASSWORD);
	}

	public Callbacks getCallback() {
		return callback;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(DataObject dataObject) {
		this.dataObject = dataObject;
	}

	public void setExtraParam(String extraParam) {
		this.extraParam = extraParam;
	}

	public File getImage() {
		return image;
	}

	public void setImage(File image) {
		this.image = image;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
}
