/*
 * Wraps one org.json object with lenient getters and setters, so callers read a missing key as
 * null or 0 instead of catching exceptions. Subclasses reach the object through the protected
 * field.
 */
package com.talnoria.android.data;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object holder: the body sent to the server, the reply read back, and the base of the
 * stored objects (User, SessionCookie).
 */
public class DataObject {
	/**
	 * Can be null after the String constructor; getSerializedData checks for that, but the getters
	 * and put methods do not.
	 */
	protected JSONObject jObj;

	public DataObject() {
		jObj = new JSONObject();
	}

	/**
	 * Text that is not a JSON object (for example a "results" array) leaves jObj null.
	 */
	public DataObject(String json) {
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			jObj = null;
		}
	}

	public DataObject(JSONObject jObj) {
		this.jObj = jObj;
	}

	public JSONObject getJsonObject() {
		return jObj;
	}

	public String getSerializedData() throws IllegalDataObjectStateException {
		if (jObj == null) {
			throw new IllegalDataObjectStateException("No JSON object to serialize");
		}
		return jObj.toString();
	}

	/**
	 * Puts every key of the other object into this one, replacing values under the same key.
	 */
	public void copyDataObject(DataObject other) throws JSONException {
		// Both this object and the other must hold a JSON object. A key the other object carries
		// overwrites this one's value, and keys only in this object are kept.
		Iterator<String> keys = other.jObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			jObj.put(key, other.jObj.get(key));
		}
	}

	public String getString(String name) {
		// The null fallback makes a missing key read as null rather than "".
		return jObj.optString(name, null);
	}

	public void putString(String name, String value) {
		try {
			jObj.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getLong(String name) {
		// optLong gives 0 for a missing key or a value that is not a number.
		return jObj.optLong(name);
	}

	public void putLong(String name, long value) {
		try {
			jObj.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
