/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). A Graph request, answered from the session's signed-in account:
 * "me" is its profile, "me/friends" its friends as {"data": [...]}.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	private final Session session;
	private final String graphPath;
	private Bundle parameters = new Bundle();
	private Callback callback;

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		}).executeAsync();
	}

	public final Bundle getParameters() {
		return parameters;
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	/** Answers on the main thread, where the callback is called. */
	public final void executeAsync() {
		// Unlike the SDK, which runs the request in a background task, this runs it on the main
		// thread, after the caller returns to the looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
		}
		JSONObject account = session.getAccount();
		try {
			if (graphPath.equals("me")) {
				List<String> profileFields = new ArrayList<String>();
				Iterator<String> keys = account.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (!key.equals("friends")) {
						profileFields.add(key);
					}
				}
				// The parameters, such as fields, are not read: "me" always answers every account
				// field but friends, where the SDK's answer holds only the fields asked.
				return new Response(new JSONObject(account, profileFields.toArray(new String[0])), null);
			}
			if (graphPath.equals("me/friends")) {
				JSONArray friends = account.optJSONArray("friends");
				return new Response(new JSONObject().put("data", friends != null ? friends : new JSONArray()), null);
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
		return new Response(null, new FacebookRequestError("Unknown path components: /" + graphPath));
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
