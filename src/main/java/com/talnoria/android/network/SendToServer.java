/*
 * Runs one CommunicationObject request on a background thread. It checks connectivity, picks the
 * HTTP call from the object's REST type character and returns the response text, narrowed to its
 * "results" value when that member is present. With no active network it returns a built JSON
 * error and does not call HttpClient. The AsyncTask lifecycle methods forward to an optional
 * UiListener, and hideDialog suppresses only the pre-execute notification.
 */
package com.talnoria.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.User;
import com.talnoria.android.util.HttpCallback;
import com.talnoria.android.util.UiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * AsyncTask to send Http Requests.
 * <p>
 * The methods in HttpCallback can be overridden by subclasses.
 * <p>
 * Note: If an IllegalDataObjectStateException occurs or the response is not valid JSON,
 * doInBackground will return null.
 * 
 * @see com.talnoria.android.data.CommunicationObject
 * @see com.talnoria.android.util.HttpCallback
 */

public class SendToServer extends AsyncTask<CommunicationObject, Integer, String> implements HttpCallback{

	/**
	 * Used to reach the connectivity service and, on POST, the application object cast to
	 * TalnoRiaApp to get the current user.
	 */
	private Context context;
	boolean hideDialog=false;
	UiListener listener;
	
	public SendToServer(Context context){
		this.context = context;
	}
	
	/**
	 * Only params[0] is read; any further objects are ignored.
	 */
	protected String doInBackground(CommunicationObject... params) {
		if(params == null) {
			return null;
		}
		String response = null;
		CommunicationObject comObj = params[0];
		DataObject dObj = comObj.getDataObject();
		
		JSONObject jObj = null;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A link that is still connecting counts as online here.
		if (info != null && info.isConnectedOrConnecting()) {
			try {
				// A type character not listed below leaves response null, and null is returned.
				switch(comObj.getRestType()) {
				case 'G': // GET
					response = HttpClient.SendHttpGet(comObj.getURL(), comObj.useSessionCookie(), null);
					break;
				case 'S': // PUT
					response = HttpClient.SendHttpPut(comObj.getURL(), dObj.getSerializedData(), comObj.useSessionCookie(), null);
					break;
				case 'P': // POST
					// The contacts callback passes a new HttpClient as the fourth argument where
					// other POSTs pass null; both send the current user.
					if (comObj.getCallback() != null && comObj.getCallback().equals(CommunicationObject.Callbacks.TALNORIA_CONTACTS) ) {
						response = HttpClient.SendHttpPost(comObj.getURL(), dObj.getSerializedData(), comObj.useSessionCookie(), new HttpClient(), ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser());
						break;
					}
					response = HttpClient.SendHttpPost(comObj.getURL(), dObj.getSerializedData(), comObj.useSessionCookie(), null, ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser());
					break;
				case 'D': // DELETE
					response = HttpClient.SendHttpDelete(comObj.getURL(), comObj.useSessionCookie(), null);
					break;
				case 'I': // insert image
					response = HttpClient.SendHttpPutImage(comObj.getCustomURL(), comObj.getImage(), comObj.getImageType(), comObj.getHeaders());
					break;
				case 'R': // remove image
					response = HttpClient.SendHttpDeleteImage(comObj.getCustomURL(), comObj.getHeaders());
				}
					
				// The parsed object is used only as a check and then discarded; cleanUpResponse
				// parses the text again.
				if (response != null) {
					jObj = new JSONObject(response);
				}
				
				
				if (jObj != null ) {
					response = cleanUpResponse(response);
				}
			} catch (IllegalDataObjectStateException e) {
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// Returned as text through the same path as a server reply, shaped as an object with
			// code and error fields.
			response = "{\"code\": 1888, \"error\": \"no internet access\"}";
		}
		
		return response;
		
	}
	
	/**
	 * Returns the "results" member as text through getString; for example, {"results":[1,2]} gives
	 * "[1,2]". Without that member the full response comes back unchanged.
	 */
	private String cleanUpResponse(String response) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("results")) {
				response = json.getString("results");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/* (non-Javadoc)
	 * @see com.talnoria.android.util.HttpCallback#saveS3Token(java.lang.String)
	 */
	public void saveS3Token(String response) {
		
	}

	/* (non-Javadoc)
	 * @see com.talnoria.android.util.HttpCallback#saveTalnoRiaContacts(java.lang.String, com.talnoria.android.data.User)
	 */
	public void saveTalnoRiaContacts(String response, User user) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.talnoria.android.util.HttpCallback#executeCallBack(java.lang.String)
	 */
	public void executeCallBack(String response) {
		
	}
	
	public void setUiListener(UiListener listener) {
		this.listener = listener;
	}
	
	public void removeUiListener() {
		this.listener = null;
	}

	public void onCancelled(DataObject obj) {
		if(listener != null) {
			listener.onCancelled(obj);
		}
	}

	/**
	 * Receives the result of doInBackground, which may be null, and passes it on unchanged.
	 */
	public void onPostExecute(String result) {
		if(listener != null) {
			listener.onPostExecute(result);
		}
	}

	/**
	 * With hideDialog true only this call is skipped; progress and the result still reach the
	 * listener.
	 */
	public void onPreExecute() {
		if(listener != null && !hideDialog) {
			listener.onPreExecute();
		}
	}

	public void onProgressUpdate(Integer... progress) {
		if(listener != null) {
			listener.onProgressUpdate(progress);
		}
	}
	
	/**
	 * Must be set before the task starts for it to affect onPreExecute.
	 */
	public void updateHideDialog(boolean hideDialog){
		this.hideDialog = hideDialog;
	}
	
	public boolean getHideDialog() {
		return this.hideDialog;
	}
}
