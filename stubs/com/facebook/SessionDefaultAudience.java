/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). Who would see what the app posts.
 */
package com.facebook;

/**
 * Only ONLY_ME; the SDK's enum also has NONE, FRIENDS and EVERYONE.
 */
public enum SessionDefaultAudience {
	ONLY_ME
}
