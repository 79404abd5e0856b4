/*
 * Each static Send method builds one request for its verb, adds the cookie and body or the
 * caller's headers, and hands it to execute. execute runs the request on a client of its own,
 * saves the session cookie, and turns every outcome into JSON-object text. The Send method then
 * passes that text to the callback hook for its verb: saveS3Token for GET, executeCallBack for PUT
 * and DELETE, saveTalnoRiaContacts for POST. The image methods call none. In this class the first
 * two hooks do nothing, and the contacts hook stores members on the user.
 */
package com.talnoria.android.network;

import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.data.User;
import com.talnoria.android.util.HttpCallback;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's HTTP requests (Apache HttpClient) and always answers JSON-object text: the
 * server's body when it is a JSON object, {"code": status} for a successful reply without one
 * (e.g. an empty 200 or 204 from storage), and {"code": N, "error": "..."} otherwise: 124 for a
 * timeout, 1889 for any other failure to talk to the server or a failed reply without JSON.
 * <p>
 * The server's "session" cookie is saved through SessionCookie from every reply, and sent back
 * on requests that use the session: a GET as session="token"; the others in the long form of
 * SessionCookie.getCookieForRequest.
 */
public class HttpClient implements HttpCallback {

	/**
	 * Milliseconds, used only as the socket read timeout, so a reply that stalls for 30 s ends as
	 * code 124.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Plain http only: HttpClient's default SSLConnectionSocketFactory cannot be loaded where the
	 * platform carries its own older org.apache.http.conn.ssl classes (Android, and Robolectric's
	 * android-all), so the builder must not create it.
	 */
	private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES = RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

	public static String SendHttpGet(String url, boolean useSessionCookie, HttpCallback callback) {
		HttpGet request = new HttpGet(url);
		if (useSessionCookie) {
			// GET takes the short cookie form; the body verbs and DELETE take the long form.
			request.setHeader("Cookie", SessionCookie.getCookieForGetRequest());
		}
		String response = execute(request);
		if (callback != null) {
			// The hook gets the same normalized text the caller gets, so it never sees a raw
			// non-JSON body.
			callback.saveS3Token(response);
		}
		return response;
	}

	public static String SendHttpPut(String url, String data, boolean useSessionCookie, HttpCallback callback) {
		String response = execute(withBody(new HttpPut(url), data, useSessionCookie));
		if (callback != null) {
			callback.executeCallBack(response);
		}
		return response;
	}

	public static String SendHttpPost(String url, String data, boolean useSessionCookie, HttpCallback callback, User user) {
		String response = execute(withBody(new HttpPost(url), data, useSessionCookie));
		if (callback != null) {
			callback.saveTalnoRiaContacts(response, user);
		}
		return response;
	}

	public static String SendHttpDelete(String url, boolean useSessionCookie, HttpCallback callback) {
		HttpDelete request = new HttpDelete(url);
		if (useSessionCookie) {
			request.setHeader("Cookie", SessionCookie.getCookieForRequest());
		}
		String response = execute(request);
		if (callback != null) {
			callback.executeCallBack(response);
		}
		return response;
	}

	/**
	 * Sends the caller's signed headers; Content-Length comes from the file itself.
	 */
	public static String SendHttpPutImage(String url, File image, String imageType, HashMap<String, String> headers) {
		HttpPut request = new HttpPut(url);
		// headers must not be null, since setHeaders walks its entries.
		setHeaders(request, headers);
		request.setEntity(new FileEntity(image, ContentType.create(imageType)));
		return execute(request);
	}

	public static String SendHttpDeleteImage(String url, HashMap<String, String> headers) {
		HttpDelete request = new HttpDelete(url);
		setHeaders(request, headers);
		return execute(request);
	}

	private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, String data, boolean useSessionCookie) {
		if (useSessionCookie) {
			request.setHeader("Cookie", SessionCookie.getCookieForRequest());
		}
		// Every PUT and POST body is sent as JSON, so data must be JSON text and not null.
		request.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
		return request;
	}

	private static void setHeaders(HttpRequestBase request, HashMap<String, String> headers) {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Skipped in any letter case because the entity sets the length itself, and a second
			// Content-Length header would clash with it.
			if (!header.getKey().equalsIgnoreCase("Content-Length")) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
	}

	/**
	 * No connect timeout is set: HttpClient reports one with a ConnectTimeoutException constructor
	 * the platform's older class lacks. A refused or unreachable host still ends in an IOException.
	 */
	private static String execute(HttpRequestBase request) {
		request.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).setSocketTimeout(TIMEOUT).build());
		// A new client and connection manager per call, closed in finally, so nothing is pooled
		// and no cookie carries over except through SessionCookie.
		CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES)).build();
		HttpClientContext context = HttpClientContext.create();
		// A fresh store holds only this reply's cookies, so the loop below sees just those.
		context.setCookieStore(new BasicCookieStore());
		try {
			HttpResponse response = client.execute(request, context);
			for (Cookie cookie : context.getCookieStore().getCookies()) {
				SessionCookie.saveCookieIfSession(cookie);
			}
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A missing entity reads as "", which fails the JSON test and falls through to the
			// status check.
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			try {
				// Parsed only to test the shape. A 2xx body that is not an object, such as an
				// array, is answered like an empty one.
				new JSONObject(body);
				return body;
			} catch (JSONException e) {
				if (status >= 200 && status < 300) {
					return "{\"code\":" + status + "}";
				}
				// Example: a 404 with an HTML page gives {"code":1889,"error":"404 Not Found"}.
				return error(1889, status + " " + response.getStatusLine().getReasonPhrase());
			}
		} catch (SocketTimeoutException e) {
			return error(124, e.toString());
		} catch (IOException e) {
			return error(1889, e.toString());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String error(int code, String message) {
		// quote escapes the message, so quotes or newlines in an exception text keep the answer
		// valid JSON.
		return "{\"code\":" + code + ",\"error\":" + JSONObject.quote(message) + "}";
	}

	public void executeCallBack(String json) {
	}

	public void saveS3Token(String json) {
	}

	/**
	 * Keeps the emails of the TalnoRia members in a contacts reply ({"results": [users]}) as the
	 * user's TalnoRia friend contacts.
	 */
	public void saveTalnoRiaContacts(String json, User user) {
		try {
			// An error answer has no "results" array, so it throws here and nothing is saved.
			JSONArray members = new JSONObject(json).getJSONArray("results");
			for (int i = 0; i < members.length(); i++) {
				// A member without "email" throws and ends the loop, so saveTalnoRiaFriendContacts
				// is not reached for that reply.
				user.addTalnoRiaFriendContact(members.getJSONObject(i).getString("email"));
			}
			user.saveTalnoRiaFriendContacts();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
