/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
