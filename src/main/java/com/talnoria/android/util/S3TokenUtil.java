/*
 * Fetches and checks the storage access token kept on the current user. init requests a new token
 * when none is stored or the stored one has expired. The request runs on its own thread, and the
 * callback stores the reply only when it carries both an access key and a secret key. inProgress
 * is raised before the request and cleared when saveS3Token handles the reply, so callers can poll
 * getInProgress.
 */
package com.talnoria.android.util;

import android.util.Log;

import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.User;
import com.talnoria.android.network.HttpClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class S3TokenUtil{

	private static final String TOKEN_ENDPOINT = "/api/storage/token"; 
	public static final DateFormat TIMESTAMP_FORMAT 
		    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/**
	 * Volatile so a value written by the request thread is seen by other threads polling
	 * getInProgress.
	 */
	static volatile boolean inProgress = false;

	public static void init(){
		Log.d("S3 TOKEN", "Token Init");
		// isTokenValid reads the token without a null check, so the null test must come first, and
		// the || skips the call when no token is stored.
		if(  TalnoRiaApp.getInstance().getCurrentUser().getS3Token() == null
			 || !isTokenValid()){
			requestToken();
		}
	}
	
	public static void requestToken(){
		Log.d("S3 TOKEN", "Request Token");
		inProgress = true;
		Thread getTokenThread = new Thread( new Runnable(){
			@Override
			public void run() {
				String url = Constants.SERVER_HOST_NAME + TOKEN_ENDPOINT;
				HttpClient.SendHttpGet(url,true,new HttpCallback(){

					@Override
					public void executeCallBack(String json){ }
					
					@Override
					public void saveS3Token(String json){				
						try {
							JSONObject result = new JSONObject( json );
							if(result.has("access_key")
									&& result.has("secret_key")){
								TalnoRiaApp.getInstance().getCurrentUser().setS3Token( result );
								Log.d("S3 TOKEN", "Token Saved");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Cleared whether the token was saved, lacked a key or failed to parse.
						inProgress = false;
					}

					@Override
					public void saveTalnoRiaContacts(String json, User user) {
					}
				});
			}
		});
		
		getTokenThread.start();
		
	}
	
	public static boolean isTokenValid(){
		
		Log.d("S3 TOKEN", "Check Token Validity");
		
		try {
			String expiration = TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString( "expiration" );
			Date expDate = TIMESTAMP_FORMAT.parse(expiration);
			Calendar myCalendar = Calendar.getInstance();
			// The format has no time zone set, so the UTC stamp is parsed as local time;
			// subtracting the local offset from now shifts both sides alike. Example: at UTC+2 the
			// expiry parses two hours early and now is moved two hours back, so the comparison
			// matches UTC.
			int offset = TimeZone.getDefault().getOffset(myCalendar.getTimeInMillis());
			Date myDate = new Date(myCalendar.getTimeInMillis() - offset);
		
			if(myDate.after(expDate)){
				Log.d("S3 TOKEN", "Token is Expired");
			}else{
				Log.d("S3 TOKEN", "Token is Valid");
				return true;
			}
		} catch (JSONException e) {
			// A missing expiration field or an unparsable stamp counts as invalid, which makes
			// init request a new token.
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	public static boolean getInProgress(){
		return inProgress;
	}
}
