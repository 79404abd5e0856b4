/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A login or dialog that was cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
