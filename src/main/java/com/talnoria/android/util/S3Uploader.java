/*
 * Builds signed upload and delete requests for image objects in an S3 bucket, stored under the
 * current user's wrapper id, and hands them to SendToServer to send. put returns a unique object
 * name at once and does the work on a new thread: it scales the bitmap into a temp file, hashes
 * the file with MD5, fills in the headers and signs them. delete builds and sends its request on
 * the caller's thread. Both join the verb, MD5, content type, date, sorted x-amz headers and
 * resource into a string to sign, take its HMAC-SHA1 with the session secret and send "AWS
 * access:signature". onPostExecute receives the results and sets the completion flags that callers
 * poll.
 */
package com.talnoria.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.network.SendToServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class S3Uploader implements UiListener {
	private Context context;
	/**
	 * The x-amz names must stay lowercase, because the signing loops pick keys by the "x-amz"
	 * prefix and then look them up again in lowercased form.
	 */
	private static final String 	HOST = "Host",
									DATE = "Date",
									CONTENT_MD5 = "Content-MD5",
									CONTENT_TYPE = "Content-Type",
									CONTENT_LENGTH = "Content-Length",
									AMZ_UPLOADED_BY = "x-amz-meta-uploadedby",
									AMZ_AGENT = "x-amz-meta-agent",
									AMZ_ENCRYPTION = "x-amz-server-side-encryption",
									AMZ_SECURITY_TOKEN = "x-amz-security-token",
									AUTHORIZATION = "Authorization"; 

	/**
	 * Both formats use the device's default time zone, so callers subtract the local offset first
	 * to print UTC wall-clock time. The header date is an HTTP date in English whatever the locale.
	 */
	public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	public static final DateFormat HEADER_DATETIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +0000", Locale.US);

	/**
	 * There is one flag of each kind per instance. It is cleared just before a request is sent and
	 * set by onPostExecute on a 200 or 204 reply, so it only reflects the latest response this
	 * listener saw.
	 */
	private boolean isUploadComplete = false;
	private boolean isDeleteComplete = false;

	public S3Uploader(Context ctx) {
		this.context = ctx;
	}

	/**
	 * The generated name is returned before the upload thread has run, so a caller learns whether
	 * the upload succeeded only by polling getIsUploadComplete.
	 */
	public String put(final Bitmap bitmap, final String imageFileName) {
		final String uploadName = getUploadName(imageFileName);
		Thread update_image_thread = new Thread(){
			public void run(){

				try{
					
					synchronized (this) {
						String image_type = "image/";
						String object_path = "";

						HashMap<String, String> headers = new HashMap<String, String>();
						String session_token=null;

						if(uploadName!=null){
							// object_path is appended to the bucket URL, while
							// canonicalized_resource below puts the bucket name in front of the
							// same path for signing.
							object_path = "/"+TalnoRiaApp.getInstance().getCurrentUser().getWrapperId()+"/"+uploadName;
							String[] image_extension_parts = imageFileName.split("\\.");
							// The extension is the text after the last dot: "a.b.JPG" gives "JPG",
							// which becomes "image/jpeg", and "x.png" gives "image/png". A name
							// with no dot uses the whole name as its extension.
							String image_extension = imageFileName.split("\\.")[image_extension_parts.length-1];
							if(image_extension.equalsIgnoreCase("jpg")){
								image_type+="jpeg";
							}else{
								image_type+=image_extension;
							}
							// The file is written to the app cache dir as a new "tmp<digits>."+extension,
							// so an upload still being sent keeps its own bytes.
							File image = downScale(bitmap, image_extension);
							// Content-MD5 carries the Base64 of the raw 16-byte digest, not hex.
							// It is computed from the scaled temp file, which is exactly the body
							// that gets sent.
							String content_md5 = Base64.encodeToString(hashMD5WithDigest(readFile(image)), Base64.DEFAULT);
							content_md5 = content_md5.trim(); // remove trailing newline
							int content_length = Integer.parseInt(String.valueOf(image.length()));
							try{
								session_token = TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString("session_token");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							headers.put(S3Uploader.HOST, Constants.AMAZON_HOST_NAME);
							headers.put(S3Uploader.DATE, getHeaderDateTime());
							headers.put(S3Uploader.CONTENT_MD5, content_md5);
							headers.put(S3Uploader.CONTENT_TYPE, image_type);
							headers.put(S3Uploader.CONTENT_LENGTH, String.valueOf(content_length));
							headers.put(S3Uploader.AMZ_UPLOADED_BY, TalnoRiaApp.getInstance().getCurrentUser().getWrapperId());
							// This gives "Android/<app version>/<OS release>", and it is signed
							// like the other x-amz headers.
							headers.put(S3Uploader.AMZ_AGENT, "Android/"+Constants.APP_VERSION+"/"+Build.VERSION.RELEASE);
							headers.put(S3Uploader.AMZ_SECURITY_TOKEN, session_token);
							headers.put(S3Uploader.AMZ_ENCRYPTION, "AES256");

							String canonicalized_resource = "/"+Constants.S3_BUCKET_NAME+"/"+TalnoRiaApp.getInstance().getCurrentUser().getWrapperId()+"/"+uploadName;
							Set<String> keySet = headers.keySet();
							ArrayList<String> keyList = new ArrayList<String>(keySet);
							// Sorting puts the x-amz headers in the canonical order, here
							// x-amz-meta-agent, x-amz-meta-uploadedby, x-amz-security-token,
							// x-amz-server-side-encryption. Capitalized names sort first but are
							// skipped below.
							Collections.sort(keyList);
							String canonicalized_amz_headers = null;
							int numAmzHeaders = 0;

							/*
							 * count the number of x-amz headers
							 * because we need to know which one is last and not include '\n'
							 */
							Iterator<String> amzItr = keyList.iterator();

							while(amzItr.hasNext()){
								String temp = amzItr.next();
								if(temp.startsWith("x-amz")){
									numAmzHeaders++;
								}
							}   	

							StringBuilder sb = new StringBuilder(); 

							// Each header becomes "key:value", with a newline between entries but
							// none after the last, e.g.
							// "x-amz-meta-agent:Android/…\n…\nx-amz-server-side-encryption:AES256".
							for(int i=0;i<keyList.size();i++){
								if(keyList.get(i).startsWith("x-amz")){
									String key = keyList.get(i).toLowerCase();
									String value = headers.get(key);
									sb.append(key + ":" + value);
									numAmzHeaders--;
									if(numAmzHeaders!=0){
										sb.append("\n");
									}
								}
							}
							canonicalized_amz_headers = sb.toString();

							//reset string builder
							sb.delete(0, sb.length());

							// The six parts are joined by newlines with none at the end. The date
							// must be the same string as the Date header that is sent, or the
							// server-side signature will not match.
							String[] stringToSign = {"PUT", 
									content_md5, 
									image_type, 
									headers.get(S3Uploader.DATE), 
									canonicalized_amz_headers, 
									canonicalized_resource};
							for(int i=0;i<stringToSign.length;i++){
								sb.append(stringToSign[i]);
								if(i!=stringToSign.length-1){
									sb.append("\n");
								}
							}
							String string_to_sign = sb.toString();
							try{
								// The signature is keyed with the secret from the current user's
								// S3 token. The Authorization value then reads "AWS
								// <access_key>:<Base64 signature>".
								String signature = S3Uploader.this.HmacSHA1(TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString("secret_key"), string_to_sign);
								String authorization_header = "AWS "+TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString("access_key")+":"+signature;
								headers.put(S3Uploader.AUTHORIZATION, authorization_header);	
							} catch (JSONException e) {
								e.printStackTrace();
							}
							CommunicationObject commObject = new CommunicationObject(Constants.S3_BUCKET_URL+object_path, 'I');
							commObject.setImage(image);
							commObject.setImageType(image_type);
							commObject.setHeaders(headers);
							SendToServer uploadTask = new SendToServer(context.getApplicationContext());
							uploadTask.updateHideDialog(true);
							// Registering this instance routes the task's result into
							// onPostExecute, which sets the completion flags.
							uploadTask.setUiListener(S3Uploader.this);
							// The flag is cleared right before execute so that a true left over
							// from an earlier upload cannot be mistaken for this one.
							isUploadComplete = false;
							uploadTask.execute(commObject);
						}
					}
				}catch(Exception e){
				}

			}
		};
		update_image_thread.start();
		return uploadName;
	}
	/**
	 * There is no body, so the MD5 and content-type lines of the string to sign are empty, and the
	 * only x-amz header is the security token.
	 */
	public void delete(String delName){
		HashMap<String, String> headers = new HashMap<String, String>();
		String session_token="", object_path = "/"+TalnoRiaApp.getInstance().getCurrentUser().getWrapperId()+"/"+delName;

		try{
			session_token = TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString("session_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		headers.put(S3Uploader.HOST, Constants.AMAZON_HOST_NAME);
		headers.put(S3Uploader.DATE, getHeaderDateTime());
		headers.put(S3Uploader.AMZ_SECURITY_TOKEN, session_token);

		String canonicalized_resource = "/"+Constants.S3_BUCKET_NAME+"/"+TalnoRiaApp.getInstance().getCurrentUser().getWrapperId()+"/"+delName;
		Set<String> keySet = headers.keySet();
		ArrayList<String> keyList = new ArrayList<String>(keySet);
		Collections.sort(keyList);
		String canonicalized_amz_headers = null;
		int numAmzHeaders = 0;

		/*
		 * count the number of x-amz headers
		 * because we need to know which one is last and not include '\n'
		 */
		Iterator<String> amzItr = keyList.iterator();
		while(amzItr.hasNext()){
			String temp = amzItr.next();
			if(temp.startsWith("x-amz")){
				numAmzHeaders++;
			}
		}   	

		StringBuilder sb = new StringBuilder(); 

		for(int i=0;i<keyList.size();i++){
			if(keyList.get(i).startsWith("x-amz")){
				String key = keyList.get(i).toLowerCase();
				String value = headers.get(key);
				sb.append(key + ":" + value);
				numAmzHeaders--;
				if(numAmzHeaders!=0){
					sb.append("\n");
				}
			}
		}
		canonicalized_amz_headers = sb.toString();

		//reset
		sb.delete(0, sb.length());

		// The result looks like
		// "DELETE\n\n\n<date>\nx-amz-security-token:<token>\n/<bucket>/<wrapper id>/<name>".
		String[] stringToSign = {"DELETE", 
				"", 
				"", 
				headers.get(S3Uploader.DATE), 
				canonicalized_amz_headers, 
				canonicalized_resource};
		for(int i=0;i<stringToSign.length;i++){
			sb.append(stringToSign[i]);
			if(i!=stringToSign.length-1){
				sb.append("\n");
			}
		}
		String string_to_sign = sb.toString();
		try{
			String signature = HmacSHA1(TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString("secret_key"), string_to_sign);
			String authorization_header = "AWS "+TalnoRiaApp.getInstance().getCurrentUser().getS3Token().getString("access_key")+":"+signature;
			headers.put(S3Uploader.AUTHORIZATION, authorization_header);	
		} catch (JSONException e) {
			e.printStackTrace();
		}

		CommunicationObject commObject = new CommunicationObject(Constants.S3_BUCKET_URL+object_path, 'R');
		commObject.setHeaders(headers);
		SendToServer uploadTask = new SendToServer(context.getApplicationContext());
		uploadTask.updateHideDialog(true);
		uploadTask.setUiListener(this);
		// This is cleared before sending so that only a 204 reply to this request can set it.
		isDeleteComplete = false;
		uploadTask.execute(commObject);
	}

	/**
	 * The name is the SHA-1 hex of the UTC timestamp (to the millisecond) plus the wrapper id,
	 * then "_" and the file name. Two calls by the same user in the same millisecond give the same
	 * name.
	 */
	public String getUploadName(String uploadFileName){
		String upload_name = sha1WithHexDigest(getUTCNowString()+TalnoRiaApp.getInstance().getCurrentUser().getWrapperId());
		upload_name += "_"+uploadFileName;
		return upload_name;
	}

	public String sha1WithHexDigest(String message){ 
		String digest = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(message.getBytes("UTF-8"));
			byte[] hex = sha1.digest();
			// BigInteger drops leading zero digits, so the hex can be shorter than 40 characters.
			// The method returns null if hashing fails.
			digest = new BigInteger(1, hex).toString(16);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * Returns the raw 16-byte MD5 digest, or null if MD5 is unavailable.
	 */
	public byte[] hashMD5WithDigest(byte[] image_bytes){
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");				   
			md5.update(image_bytes);
			digest = md5.digest();
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;			
	}


	public String getUTCNowString(){

		Calendar now = Calendar.getInstance();
		// The offset is taken at the current instant, so daylight saving is included. For example,
		// 14:00 local time in a UTC+2 zone becomes 12:00, which the format then prints with a
		// literal "Z".
		int offset = TimeZone.getDefault().getOffset(now.getTimeInMillis());
		Date todayUTC = new Date(now.getTimeInMillis() - (long)offset);
		return TIMESTAMP_FORMAT.format(todayUTC);
	}
	/**
	 * Day and month names are the short English ones, e.g. "Tue, 27 Mar 2007 19:36:42 +0000".
	 */
	public String getHeaderDateTime(){
		Calendar now = Calendar.getInstance();

		// The local offset is subtracted in the same way as in getUTCNowString, because the format
		// prints the default zone's wall-clock time next to a fixed "+0000".
		int offset = TimeZone.getDefault().getOffset(now.getTimeInMillis());
		Date todayUTC = new Date(now.getTimeInMillis() - (long)offset);
		return HEADER_DATETIME_FORMAT.format(todayUTC);
	}

	public static byte[] readFile(File f){
		// The buffer is sized to the file length. On an exception the method still returns this
		// array, filled with zeros after whatever was read.
		byte[] b = new byte[(int)f.length()];
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(f);
			fs.read(b);
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(fs!=null){
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	/**
	 * Returns the Base64 HMAC-SHA1 of the UTF-8 bytes of message, on one line with no line break.
	 */
	public String HmacSHA1(String secretKey, String message) {
		Mac mac = null;
		byte[] hmac = null;
		try {
			// The key is the UTF-8 bytes of the secret string itself, not decoded from any
			// encoding.
			SecretKeySpec key = new SecretKeySpec((secretKey).getBytes("UTF-8"), "HmacSHA1");
			mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			hmac = mac.doFinal(message.getBytes("UTF-8"));

		} catch(IllegalStateException e){
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(hmac, Base64.NO_WRAP); 

	}
	/**
	 * Writes a scaled copy of b to a new cache temp file and returns it, or null if the file
	 * cannot be created. The scale depends on pixel count: 1920x1080 (2,073,600) is halved to
	 * 960x540, 2048x1536 (3,145,728) goes to 0.4, giving 819x614, and 4000x3000 goes to 0.3,
	 * giving 1200x900. A count of exactly 3,000,000 falls to the 0.3 branch.
	 */
	public File downScale(Bitmap b, String extension){
		FileOutputStream out = null;
		File tempImageFile = null;
		try {
			tempImageFile = File.createTempFile("tmp", "."+extension, TalnoRiaApp.getInstance().getCacheDir());
			out = new FileOutputStream(tempImageFile);
			
			int img_res = b.getWidth()*b.getHeight();
			if(img_res<3000000){
				b = Bitmap.createScaledBitmap(b, (int)(b.getWidth()*.5), (int)(b.getHeight()*.5), true); 

				// Only "png" gets PNG output, where the 50 quality hint has no effect. Every other
				// extension gets JPEG bytes at quality 50.
				if(extension.equalsIgnoreCase("png")){
					b.compress(Bitmap.CompressFormat.PNG, 50, out);
				}else{
					b.compress(Bitmap.CompressFormat.JPEG, 50, out);
				}
			}else if(img_res>3000000&&img_res<4500000){
				b = Bitmap.createScaledBitmap(b, (int)(b.getWidth()*.4), (int)(b.getHeight()*.4), true); 
				if(extension.equalsIgnoreCase("png")){
					b.compress(Bitmap.CompressFormat.PNG, 50, out);
				}else{
					b.compress(Bitmap.CompressFormat.JPEG, 50, out);
				}
			}else{
				b = Bitmap.createScaledBitmap(b, (int)(b.getWidth()*.3), (int)(b.getHeight()*.3), true);
				if(extension.equalsIgnoreCase("png")){
					b.compress(Bitmap.CompressFormat.PNG, 50, out);
				}else{
					b.compress(Bitmap.CompressFormat.JPEG, 50, out);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return tempImageFile;
	}
	public boolean getIsUploadComplete(){
		return isUploadComplete;
	}
	public boolean getIsDeleteComplete(){
		return isDeleteComplete;
	}
	@Override
	public void onPreExecute() {

	}

	@Override
	public void onProgressUpdate(Integer... progress) {

	}

	@Override
	public void onPostExecute(String result) {
		// Both upload and delete tasks report here, so the reply's "code" field decides the flag:
		// 200 marks an upload and 204 marks a delete.
		if(result!=null){
			try {
				JSONObject response = new JSONObject(result);
				if(response.getInt("code")==200){
					isUploadComplete = true;
				}
				if(response.getInt("code")==204){
					isDeleteComplete = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCancelled(DataObject dataReturned) {

	}
}
// Here are some info about S3 authorisation:
/*
 * 
 * level 1: VERB content-md5(if exist) content-type daystring canonicalized-AmzHders canonicalized-resource
 * VERB:
 * --------------------
 * PUT	<- upload
 * DELETE	<-delete
 * 
 * day string in format:
 * 
 * EEE, dd MMM yyyy HH:mm:ss +0000 (English names)
 * 
 * level 2: sort x-amz headers alphabetically (lowercase)
 * 
 * level 3: canonicalized resource
 * 
 * "/" + bucket name + object
 * 
 */
