/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A Graph object: a view over the JSON object a request answered.
 */
package com.facebook.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GraphObject {

	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();

	/** Makes the Graph object and list views the stand-in's answers are read through. */
	final class Factory {

		private Factory() {
		}

		/**
		 * Only GraphObject, GraphUser and GraphMultiResult can be asked for; other types fail the
		 * cast with ClassCastException, where the SDK builds a proxy for any GraphObject
		 * interface.
		 */
		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			return graphObjectClass.cast(new JsonGraphObject(json));
		}

		private static <T extends GraphObject> GraphObjectList<T> createList(JSONArray array, Class<T> graphObjectClass) {
			JsonGraphObjectList<T> list = new JsonGraphObjectList<T>();
			for (int i = 0; i < array.length(); i++) {
				list.add(create(array.optJSONObject(i), graphObjectClass));
			}
			return list;
		}

		/** One view serves every Graph object type the app reads. */
		private static final class JsonGraphObject implements GraphUser, GraphMultiResult {

			private final JSONObject json;

			JsonGraphObject(JSONObject json) {
				this.json = json;
			}

			@Override
			public Object getProperty(String propertyName) {
				return json.opt(propertyName);
			}

			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public String getId() {
				return json.optString("id", null);
			}

			@Override
			public String getName() {
				return json.optString("name", null);
			}

			@Override
			public String getFirstName() {
				return json.optString("first_name", null);
			}

			@Override
			public String getLastName() {
				return json.optString("last_name", null);
			}

			@Override
			public GraphObjectList<GraphObject> getData() {
				JSONArray data = json.optJSONArray("data");
				return data == null ? null : createList(data, GraphObject.class);
			}
		}

		private static final class JsonGraphObjectList<T> extends ArrayList<T> implements GraphObjectList<T> {

			@Override
			public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
				JsonGraphObjectList<U> list = new JsonGraphObjectList<U>();
				for (T item : this) {
					list.add(graphObjectClass.cast(item));
				}
				return list;
			}
		}
	}
}
