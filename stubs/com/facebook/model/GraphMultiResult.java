/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A Graph answer that is a list: {"data": [...]}.
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {

	GraphObjectList<GraphObject> getData();
}
