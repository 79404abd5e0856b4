/*
 * Fetches the signed-in user's Facebook friends through the Graph path "me/friends" and stores
 * each one on the app's current user. Friends whose "installed" property is true go to one list
 * and all others go to a second list. requestMyAppFacebookFriends builds the request and runs it
 * asynchronously with its own callback. getRequestMyAppFacebookFriends returns the same request
 * unstarted, so the caller runs it and hands the Response to saveFetchedFriends. Both paths parse
 * through getResults, add every friend, then save both contact lists. The Context is used only to
 * reach the application object.
 */
package com.talnoria.android.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talnoria.android.core.TalnoRiaApp;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacebookFriendsUtil {
	
	private Context context;
	
	public FacebookFriendsUtil(Context context) {
		this.context = context;
	}

	private Request createRequest(Session session) {
		Request request = Request.newGraphPathRequest(session, "me/friends",
				null);

		// The fields pass through a HashSet, so their order in the joined string follows the set's
		// iteration order, not the array order.
		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] { "id", "name", "picture", "installed" };
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		// Joins the four field names with commas, for example "id,name,picture,installed" in
		// whatever order the set yields.
		parameters.putString("fields", TextUtils.join(",", fields));
		request.setParameters(parameters);
		return request;
	}

	public void requestMyAppFacebookFriends(Session session) {
		Request request = createRequest(session);
		request.setCallback(new Request.Callback() {

			@Override
			public void onCompleted(Response response) {

				List<GraphUser> friends = getResults(response);
				for (GraphUser gUser : friends) {
					// A friend with no "installed" property counts as not installed and goes to
					// the plain Facebook friend list.
					boolean installed = false;
					if (gUser.getProperty("installed") != null)
						installed = (Boolean) gUser.getProperty("installed");
					try {
						String fbuid = gUser.getId();
						String facebookFriendName = gUser.getName();
						if (installed)
							((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().addTalnoRiaFacebookFriends(fbuid, facebookFriendName);
						else
							((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().addFacebookFriends(fbuid, facebookFriendName);
					} catch (Exception e) {
						// A failure on one friend is only logged. The loop goes on, and both lists
						// are still saved afterwards.
						Log.d("Saving Facebook Friends", e.getMessage());
					}
				}
				((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().saveFacebookFriendContacts();
				((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().saveTalnoRiaFacebookFriendContacts();
				// Logs how many entries the plain Facebook friend contacts hold after saving.
				Log.d("facebookFriend number", ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser()
						.getFacebookFriendContacts().length() + "");

			}
		});
		// Any exception thrown while starting the request is ignored here and never reaches the
		// caller.
		try {
			request.executeAsync();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Returns the request with no callback. Nothing is saved until the caller executes it and
	 * passes the Response to saveFetchedFriends.
	 */
	public Request getRequestMyAppFacebookFriends(Session session) {
		return createRequest(session);
	}
	
	/**
	 * Runs the same add-then-save steps as the callback in requestMyAppFacebookFriends,
	 * synchronously on the thread that calls it.
	 */
	public void saveFetchedFriends(Response response) {
		List<GraphUser> friends = getResults(response);
		for (GraphUser gUser : friends) {
			boolean installed = false;
			if (gUser.getProperty("installed") != null)
				installed = (Boolean) gUser.getProperty("installed");
			try {
				String fbuid = gUser.getId();
				String facebookFriendName = gUser.getName();
				if (installed)
					((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().addTalnoRiaFacebookFriends(fbuid, facebookFriendName);
				else
					((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().addFacebookFriends(fbuid, facebookFriendName);
			} catch (Exception e) {
				Log.d("Saving Facebook Friends", e.getMessage());
			}
		}
		((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().saveFacebookFriendContacts();
		((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().saveTalnoRiaFacebookFriendContacts();
		Log.d("facebookFriend number", ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser()
				.getFacebookFriendContacts().length() + "");
	}

	private List<GraphUser> getResults(Response response) {

		// A response error is only logged. Parsing continues, so an error reply gives whatever
		// data it carries, or an empty list.
		if (response.getError() != null) {
			Log.d("response error", response.getError().toString());
		}

		if (response == null) {
			Log.d("response", "is null");
		}
		// The reply is read first as a multi-result with a data array. When that cast gives null,
		// it falls back to the response's plain graph object list.
		GraphMultiResult multiResult = response
				.getGraphObjectAs(GraphMultiResult.class);

		GraphObjectList<GraphObject> data = null;
		if (multiResult == null) {
			data = response.getGraphObjectList();
			Log.d("multiResult", "is null");
		} else {
			data = multiResult.getData();
		}

		List<GraphUser> results = null;
		// With no data, an empty list is returned. The callers' loops then add nothing but still
		// run both saves.
		if (data == null) {
			Log.d("data", "is null");
			results = new ArrayList<GraphUser>();
		} else {
			results = data.castToListOf(GraphUser.class);
		}
		return results;
	}

}
