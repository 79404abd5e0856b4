/*
 * Translates a server reply's numeric "code" field into an ErrorCodes value, and turns an
 * ErrorCodes value into a Bundle with a title and a message drawn from string resources. A caller
 * can chain them: getDataObjectErrorCode reads the JSON held by a DataObject, and getErrorBundle
 * maps the result to display text under the keys "error_title" and "error_message". Both methods
 * are static and share no state.
 */
package com.talnoria.android.util;

import android.content.Context;
import android.os.Bundle;

import com.talnoria.android.R;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;

import org.json.JSONException;

public class DisplayUtil {

	/**
	 * Returns null when the object has no JSON, the JSON has no "code" key, reading it throws
	 * JSONException, or the number has no case below. Only a code listed in the switch yields a
	 * value.
	 */
	public static ErrorCodes getDataObjectErrorCode(DataObject dataObj) {
		// Starting at 0 matters because 0 matches no case, so each path that never parses a code
		// ends in null.
		int code = 0;
		try {
			
		if (dataObj.getJsonObject() != null && dataObj.getJsonObject().has("code")) {
			// The code is read as text and then parsed, so "205" becomes 205 and then
			// NO_VALID_USER_FOUND.
			code = Integer.parseInt(dataObj.getJsonObject().getString("code"));
		}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ErrorCodes errorCode = null;
		
		// Both 124 and 1889 map to ERROR_SERVER_ERROR. Any other number, including the default 0,
		// leaves errorCode null.
		switch (code) {
		
		case 1:
			errorCode = ErrorCodes.INVALID_SESSION;
			break;
		case 101:
			errorCode = ErrorCodes.ERROR_LOGIN;
			break;
		case 124:
			errorCode = ErrorCodes.ERROR_SERVER_ERROR;
			break;
		case 202:
			errorCode = ErrorCodes.USER_ALREADY_EXISTS;
			break;
		case 205:
			errorCode = ErrorCodes.NO_VALID_USER_FOUND;
			break;
		case 1889:
			errorCode = ErrorCodes.ERROR_SERVER_ERROR;
			break;
		case 1888:
			errorCode = ErrorCodes.ERROR_NETWORK_ISSUE;
			break;
		
		}
		
		return errorCode;
	}
	
	/**
	 * Builds a Bundle whose title is always the generic error title and whose message depends on
	 * errorCode. errorCode must not be null, because a switch on a null enum reference throws
	 * NullPointerException.
	 */
	public static Bundle getErrorBundle(Context context, ErrorCodes errorCode) {
		
		Bundle bundle = new Bundle();
		bundle.putString("error_title", context.getString(R.string.error_title));
		// The empty message is a fallback: a constant with no case below still returns a bundle,
		// with "" as its message.
		bundle.putString("error_message", "");
		
		switch (errorCode) {
		case ERROR_LOGIN:
			bundle.putString("error_message", context.getString(R.string.error_login));
			break;
		case ERROR_EMAIL_FORMAT:
			bundle.putString("error_message", context.getString(R.string.error_email_format));
			break;
		case ERROR_EMAIL_FORMAT_1:
			bundle.putString("error_message", context.getString(R.string.error_email_format_1));
			break;
		case ERROR_PASSWORD_FIELD:
			bundle.putString("error_message", context.getString(R.string.error_password_field));
			break;
		case ERROR_CONFIRMED_PASSWORD:
			bundle.putString("error_message", context.getString(R.string.error_confirmed_password));
			break;
		case ERROR_EMPTY_PASSWORD_FIELDS:
			bundle.putString("error_message", context.getString(R.string.error_empty_password_fields));
			break;
		case ERROR_EMPTY_FIELDS:
			bundle.putString("error_message", context.getString(R.string.error_empty_fields));
			break;
		case ERROR_ZERO_VALUE:
			bundle.putString("error_message", context.getString(R.string.error_zero_value));
			break;
		case ERROR_VALUE_AMOUNT:
			bundle.putString("error_message", context.getString(R.string.error_value));
			break;
		case ERROR_EMPTY_FIRSTNAME_FIELD:
			bundle.putString("error_message", context.getString(R.string.error_empty_firstname_field));
			break;
		case ERROR_EMPTY_LASTNAME_FIELD:
			bundle.putString("error_message", context.getString(R.string.error_empty_lastname_field));
			break;
		case ERROR_EMPTY_USERNAME_FIELD:
			bundle.putString("error_message", context.getString(R.string.error_empty_username_field));
			break;
		case ERROR_EMPTY_AMOUNT_FIELD:
			bundle.putString("error_message", context.getString(R.string.error_empty_amount_field));
			break;
		case ERROR_CURRENT_PASSWORD:
			bundle.putString("error_message", context.getString(R.string.error_current_password));
			break;
		case ERROR_SERVER_ERROR:
			bundle.putString("error_message", context.getString(R.string.server_error));
			break;
		case ERROR_SELF_PIN:
			bundle.putString("error_message", context.getString(R.string.error_self_pin));
			break;
		case ERROR_NETWORK_ISSUE:
			bundle.putString("error_message", context.getString(R.string.error_network_issue));
			break;
		case ERROR_FACEBOOK_LINK:
			bundle.putString("error_message", context.getString(R.string.error_facebook_link));
			break;
		case ERROR_INVALID_VALUE:
			bundle.putString("error_message", context.getString(R.string.error_invalid_value));
			break;
		case MISSING_EMAIL:
			bundle.putString("error_message", context.getString(R.string.missing_email));
			break;
		case MISSING_PASSWORD:
			bundle.putString("error_message", context.getString(R.string.missing_password));
			break;
		case NO_VALID_USER_FOUND:
			bundle.putString("error_message", context.getString(R.string.no_valid_user_found));
			break;
		case USER_ALREADY_EXISTS:
			bundle.putString("error_message", context.getString(R.string.user_already_exists));
			break;
		case MISSING_MEMBERS:
			bundle.putString("error_message", context.getString(R.string.missing_members));
			break;
		case MISSING_ONE_MORE_MEMBER:
			bundle.putString("error_message", context.getString(R.string.missing_one_more_member));
			break;
		case ERROR_SHARED_BILL_CREATE:
			bundle.putString("error_message", context.getString(R.string.error_shared_bill_create));
			break;
		case INVALID_SESSION:
			bundle.putString("error_message", context.getString(R.string.invalid_session));
			break;
		}
		
		return bundle;
	}
}
