/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A Facebook user: the signed-in account or one of its friends.
 */
package com.facebook.model;

/**
 * Fewer getters than the SDK's, which also has getBirthday.
 */
public interface GraphUser extends GraphObject {

	String getId();

	String getName();

	String getFirstName();

	String getLastName();
}
