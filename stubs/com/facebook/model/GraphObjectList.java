/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A list of Graph objects.
 */
package com.facebook.model;

import java.util.List;

/**
 * Lacks getInnerJSONArray, which the SDK's interface has.
 */
public interface GraphObjectList<T> extends List<T> {

	<U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
