/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). How a login would reach Facebook; the stand-in has no login UI.
 */
package com.facebook;

/**
 * Only SSO_WITH_FALLBACK; the SDK's enum also has SSO_ONLY and SUPPRESS_SSO.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
