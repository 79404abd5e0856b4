/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A Graph request's answer.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONObject;

public class Response {

	private final JSONObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		if (graphObject == null) {
			return null;
		}
		return GraphObject.Factory.create(graphObject, graphObjectClass);
	}

	/** The Graph paths answered here all reply with an object, never with a bare list. */
	public final GraphObjectList<GraphObject> getGraphObjectList() {
		return null;
	}
}
