/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). The error a Graph request answers with.
 */
package com.facebook;

public final class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + errorMessage + "}";
	}
}
