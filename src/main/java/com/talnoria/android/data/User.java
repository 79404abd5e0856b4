/*
 * Keeps the signed-in user's profile, settings and cached ledger state in one JSON object, jObj,
 * which is inherited from DataObject and persisted as a single string under the key "user" in
 * TalnoRiaDataSource. getUser loads that string once. Each setter then writes a key into jObj and
 * calls saveUser, which rewrites the whole record. Friends and transactions for the selected
 * currency are loaded lazily into in-memory caches, and refreshUser or a currency change clears
 * them. recordTransaction and voidTransaction resolve the other party, adjust that friend's
 * balance and the running owe totals, and save the transaction, the friend and the user record.
 * Push notifications use a per-user channel through Parse's PushService.
 */
package com.talnoria.android.data;

import android.content.Context;

import com.talnoria.android.R;
import com.talnoria.android.ui.PushHandlerScreen;
import com.parse.PushService;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the current user. Only jObj is persisted; the list and array fields are caches
 * that are either rebuilt from the store or saved into jObj by explicit save calls.
 */
public class User extends DataObject {
	/**
	 * Store key under which the whole serialized jObj is kept; retrieveUser and saveUser both use
	 * it, so they must agree.
	 */
	private String UserKey = "user";
	private static String TAG = "User";
	
	/**
	 * JSON key names inside jObj, also used by callers that build or read the user record.
	 */
	public static String USERNAME = "username";
	public static String PASSWORD = "password";
	public static String LOGGED_IN = "loggedIn";
	public static String NAME = "name";
	public static String FIRST_NAME = "firstName";
	public static String LAST_NAME = "lastName";
	public static String OBJECT_ID = "objectId";
	public static String WRAPPER_ID = "wrapperId";	
	public static String SESSION_TOKEN = "sessionToken";
	public static String UPDATED_AT = "updatedAt";
	public static String STOP_EMAILS = "stopEmails";
	public static String EMAIL = "email";
	public static String CREATED_AT = "createdAt";
	public static String DISABLE_NOTIFICATIONS = "disableNotifications";
	public static String LAST_RETRIEVAL = "lastRetrieval";
	public static String SUM_I_OWE = "sumIOwe";
	public static String SUM_FRIENDS_OWE = "sumFriendsOwe";
	public static String LAST_AUTO_PULL = "lastAutoPull";
	public static String TALNORIA_FRIEND_CONTACTS = "talnoRiaFriendContacts";
	public static String FACEBOOK_FRIEND_CONTACTS = "facebookFriendContacts";
	public static String TALNORIA_FACEBOOK_FRIEND_CONTACTS = "talnoRiaFacebookFriendContacts";
	public static String SUCCESS_LOGIN = "successLogin";
	public static String FIRST_PIN = "firstPin";
	public static String FIRST_SHARED_BILL = "firstSharedBill";
	public static String PROFILE_PIC = "profilePic";
	public static String FACEBOOK_ID = "fbuid";
	public static String FACEBOOK_TOKEN = "fbToken";
	public static String FACEBOOK_TOKEN_EXPIRY = "fbTokenExpiry";
	public static String POST_TO_FACEBOOK = "postToFacebook";
	public static String ALLOWED_SHARING_PERMISSION = "allowedSharingPermission";
	public static String SHOW_SETTLED_UP_FRIENDS = "showSettledUpFriends";
	public static String SHOW_VOIDED_TXNS = "showVoidedTxns";
	public static String SERVER = "server";
	public static String DOMAIN = "domain";
	public static String EARLIEST_TXN = "earliestTxn";
	public static String SELECTED_CURRENCY = "selectedCurrency";
	public static String CURRENCIES = "currencies";
	public static String S3_TOKEN = "s3Token";
	public static String TRANSFER_DETAILS = "transferDetails";
	
	/**
	 * Created by the first getUser call; every other method reaches the same object through it.
	 */
	private static User instance = null;
	
	/**
	 * Caches filtered by the selected currency. A null value means the next getFriends or
	 * getTransactions call reloads from the store.
	 */
	private ArrayList<Transaction> _activities;
	private ArrayList<Friend> _friends;
	
	/**
	 * Facebook contacts are held as JSON arrays of objects keyed by "fbuid" and "name". The
	 * app-contact list holds email strings and is persisted as one comma-joined string.
	 */
	private JSONArray _facebookFriends;
	private JSONArray _talnoRiaFacebookFriends;
	private ArrayList<String> _talnoRiaFriends;
	
	/**
	 * The 'Z' is a quoted literal, so parsing and formatting use the device's default time zone
	 * rather than UTC. The format is shared and used only inside synchronized methods, which
	 * matters because SimpleDateFormat is not thread-safe.
	 */
	private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Running totals. The getters recompute them from friend balances, recordTransaction and
	 * voidTransaction then adjust them step by step, and the result is copied into jObj.
	 */
	private double sumIOwe;
	private double sumFriendsOwe;
	/**
	 * Created lazily on the first record or void. Unknown properties are ignored, so extra fields
	 * in a party's JSON do not stop it mapping to Friend.
	 */
	private ObjectMapper mapper;
	
	/**
	 * Private so that the only way to get an instance is getUser, which also loads the stored
	 * record.
	 */
	private User(){

	}
	
	/**
	 * The first call builds the instance and fills jObj from the store; later calls return that
	 * same object without reloading.
	 */
	public static User getUser(){
		if (instance == null){
			instance = new User();
			instance.retrieveUser();
		}
		
		return instance;
	}
	
	/**
	 * Resets every cache and total, then replaces jObj with an empty object. The three setters
	 * that follow each save, so the stored record is overwritten with only the two sums and
	 * successLogin set to false.
	 */
	public synchronized User getNewUser(){
		instance._activities = new ArrayList<Transaction>();
		instance._friends = new ArrayList<Friend>();
		
		instance.sumIOwe = 0;
		instance.sumFriendsOwe = 0;
		
		instance._talnoRiaFriends = new ArrayList<String>();
		instance._facebookFriends = new JSONArray();
		instance._talnoRiaFacebookFriends = new JSONArray();
		
		// Dropping jObj discards the object id, email, tokens and preferences, so isUserRegistered
		// returns false afterwards.
		jObj = new JSONObject();
		instance.setSumFriendsOwe(0);
		instance.setSumIOwe(0);
		instance.setSuccessLogin(false);
		
		return instance;
	}
	
	/**
	 * Falls back to an empty object when nothing is stored or the stored text is not valid JSON,
	 * so jObj is never null after this runs.
	 */
	private synchronized void retrieveUser(){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		String userString = dataStore.getValue(UserKey);
		
		if (userString != null){
			try {
				instance.jObj = new JSONObject(userString);
				// Returning here skips the empty-object fallback below.
				return ;
			} catch (JSONException e) {
			}
		}

		instance.jObj = new JSONObject();
	}
	
	/**
	 * Writes the full serialized record each time, so a change made to jObj without a later
	 * saveUser call is lost on restart.
	 */
	public synchronized void saveUser(){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		dataStore.setNameValue(UserKey, jObj.toString(), true);
	}
	
	/**
	 * Only the presence of the key counts, whatever value it holds.
	 */
	public synchronized boolean isUserRegistered(){
		if (jObj.has(OBJECT_ID)) return true;
		else return false;
	}
	
	/**
	 * Returns false both when the key is missing and when its value cannot be read as a boolean.
	 */
	public synchronized boolean isUserLoggedIn(){
		boolean loggedIn = false;
		try {
			if (jObj.has(LOGGED_IN))
				loggedIn = jObj.getBoolean(LOGGED_IN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return loggedIn;
	}
	
	/**
	 * Missing keys read as an empty string. The username is compared ignoring case, while the
	 * password must match exactly.
	 */
	public synchronized boolean verifyUser(String email, String password){
		return (   jObj.optString(USERNAME,"").equalsIgnoreCase(email) &&
				   jObj.optString(PASSWORD,"").equals(password)   );
	}

	/**
	 * Getters of this shape call getString directly, so a missing key throws, is printed, and
	 * yields null.
	 */
	public synchronized String getObjectId(){
		String objectId = null;
		try {
			objectId = jObj.getString(OBJECT_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return objectId;
	}
	
	public synchronized String getWrapperId(){
		String wrapperId = null;
		try {
			wrapperId = jObj.getString(WRAPPER_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return wrapperId;
	}
	
	public synchronized String getName(){
		String name = null;
		try {
			name = jObj.getString(NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return name;
	}

	public synchronized String getEmail(){
		String email = null;
		try {
			email = jObj.getString(EMAIL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return email;
	}
	
	public synchronized String getPassword(){
		String password = null;
		try {
			password = jObj.getString(PASSWORD);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return password;
	}

	public synchronized String getFirstName(){
		String firstName = null;
		try {
			firstName = jObj.getString(FIRST_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return firstName;
	}
	
	public synchronized String getLastName(){
		String lastName = null;
		try {
			lastName = jObj.getString(LAST_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return lastName;
	}

	/**
	 * Checks has() first, so a missing key returns null quietly instead of printing an exception.
	 */
	public synchronized String getLastRetrieval(){
		try {
			if (jObj.has(LAST_RETRIEVAL)){
				return jObj.getString(LAST_RETRIEVAL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Persists immediately. recordTransaction and voidTransaction instead put this key straight
	 * into jObj and save once at their end.
	 */
	public synchronized void setLastRetrieval(String lastRetrieval){
		try {
			jObj.put(LAST_RETRIEVAL, lastRetrieval);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stored under a literal key that is not among the public key constants.
	 */
	public synchronized void setUpdated(boolean updated){
		try {
			jObj.put("updated", updated);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized boolean getUpdated(){
		try {
			if (jObj.has("updated")){
				return jObj.getBoolean("updated");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Holds a createdAt string in timestampFormat form, because recordTransaction parses it with
	 * that format to compare dates.
	 */
	public synchronized String getEarliestTxn(){
		try {
			if (jObj.has(EARLIEST_TXN)){
				return jObj.getString(EARLIEST_TXN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public synchronized void setEarliestTxn(String earliestTxn){
		try {
			jObj.put(EARLIEST_TXN, earliestTxn);
			saveUser();
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * setCurrencies stores the table as a string, so each call here parses a new object. Without a
	 * stored table, the shared Constants.CURRENCIES object itself is returned rather than a copy.
	 */
	public synchronized JSONObject getCurrencies(){
		JSONObject currencies = null;
		
		try {
			if (jObj.has(CURRENCIES))
				currencies = new JSONObject(jObj.getString(CURRENCIES));
			else
				currencies = Constants.CURRENCIES;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return currencies;
	}
	
	/**
	 * Stored as a string rather than a nested object, which is why getCurrencies parses it back.
	 */
	public synchronized void setCurrencies(JSONObject currencies){
		try {
			jObj.put(CURRENCIES, currencies.toString());
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolution order: the stored selection, then preferences.currency, then the first entry of
	 * the store's currencies-with-friends list. A fallback choice is put into jObj but not saved
	 * here, so it persists only with the next saveUser. Returns null when none of the three gives
	 * a value.
	 */
	public synchronized String getSelectedCurrency(){
		try {
			if (jObj.has(SELECTED_CURRENCY)){
				return jObj.getString(SELECTED_CURRENCY);
			} else {
				// getDefaultCurrency throws if "preferences" is not an object; the catch below
				// then makes this method return null.
				if ((getDefaultCurrency() != null) && (!getDefaultCurrency().equals(""))){
					jObj.put(SELECTED_CURRENCY, getDefaultCurrency());
					return jObj.getString(SELECTED_CURRENCY);
				} else {
					ArrayList<String> currencyList = TalnoRiaDataSource.getInstance().getCurrenciesWithFriends();
					
					if ((currencyList != null) && (currencyList.size() != 0)){
						jObj.put(SELECTED_CURRENCY, currencyList.get(0));
						return jObj.getString(SELECTED_CURRENCY);
					} else {
						return null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Stored as a string and parsed again on every call, so callers get a fresh object each time.
	 */
	public synchronized JSONObject getS3Token(){
		try {
			if (jObj.has(S3_TOKEN)){
				return new JSONObject(jObj.getString(S3_TOKEN));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * saveUser runs even if the put failed, in which case the record is rewritten unchanged.
	 */
	public synchronized void setS3Token(JSONObject tokenJSONObject){
		try {
			jObj.put(S3_TOKEN, tokenJSONObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.saveUser();
	}
	
	/**
	 * Looks up the selected code's "symbol" in the constant currency table. If the code is not in
	 * that table, getJSONObject throws and "$" is returned instead.
	 */
	public synchronized String getSelectedCurrencySymbol(){
		String symbol;
		try {
			symbol = Constants.CURRENCIES.getJSONObject(getSelectedCurrency()).getString("symbol");
		} catch (JSONException e) {
			symbol = "$";
			e.printStackTrace();
		}
		
		return symbol;
	}
	
	/**
	 * The currency must not be null, since equals is called on it. The caches are cleared only on
	 * a real change, and the new value is stored after that, so the next reads load friends and
	 * transactions for the new currency.
	 */
	public synchronized void setSelectedCurrency(String currency){
		if (!currency.equals(getSelectedCurrency()))
			refreshUser(); // the friends held are the old currency's
		try {
			jObj.put(SELECTED_CURRENCY, currency);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call stamps the current time in timestampFormat and saves it, so this returns null
	 * only when reading the key throws.
	 */
	public synchronized String getLastAutoPull(){
		String lastPull = null;
		try {
			if (jObj.has(LAST_AUTO_PULL))
				lastPull = jObj.getString(LAST_AUTO_PULL);
			else {
				lastPull = this.timestampFormat.format(new Date());
				this.setLastAutoPull(lastPull);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return lastPull;
	}
	
	/**
	 * Both saves write the same record.
	 */
	public synchronized void setLastAutoPull(String autoPull){
		try {
			jObj.put(LAST_AUTO_PULL, autoPull);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.saveUser();
	}
	
	/**
	 * Adds only negative balances in the selected currency, so the result is zero or below. For
	 * friend balances -5, 3 and -2 it returns -7. It updates the field but not jObj.
	 */
	public synchronized double getSumIOwe(){
		ArrayList<Friend> friends;
		double iowe = 0;
		
		friends = getFriends();
		for (Friend f : friends){
			if (f.getBalance(getSelectedCurrency()) < 0){
				iowe += f.getBalance(getSelectedCurrency());
			}
		}
		
		this.sumIOwe = iowe;
		return iowe;
	}
	
	/**
	 * Sets both the field and the stored key and saves. The getters never read the stored key
	 * back; they recompute from friends.
	 */
	public synchronized void setSumIOwe(double amount){
		try {
			this.sumIOwe = amount;
			jObj.put(SUM_I_OWE, amount);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds only positive balances. For friend balances -5, 3 and -2 it returns 3.
	 */
	public synchronized double getSumFriendsOwe(){
		ArrayList<Friend> friends;
		double fowe = 0;
		
		friends = getFriends();
		for (Friend f : friends){
			if (f.getBalance(getSelectedCurrency()) > 0){
				fowe += f.getBalance(getSelectedCurrency());
			}
		}
		
		this.sumFriendsOwe = fowe;
		return fowe;
	}
	
	public synchronized void setSumFriendsOwe(double amount){
		try {
			this.sumFriendsOwe = amount;
			jObj.put(SUM_FRIENDS_OWE, amount);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns null when either "preferences" or its "currency" key is missing. Unlike most getters
	 * here, it lets a JSONException reach the caller.
	 */
	public synchronized String getDefaultCurrency() throws JSONException{
		JSONObject preferences;

		if (jObj.has("preferences")){
			preferences = jObj.getJSONObject("preferences");

			if (preferences.has("currency")){
				return preferences.getString("currency");
			}
		}
		
		return null;
	}
	
	/**
	 * Transfer details sit inside the nested "preferences" object, not at the top level of jObj.
	 */
	public synchronized String getTransferDetails(){
		try {
			if (jObj.has("preferences")){
				JSONObject preferences = jObj.getJSONObject("preferences");
				
				if (preferences.has(TRANSFER_DETAILS)){
					return preferences.getString(TRANSFER_DETAILS);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Adds to an existing preferences object so its other keys, such as the currency, are kept. A
	 * new object is created only when none exists.
	 */
	public synchronized void setTransferDetails(String transferDetails){
		try {
			if (jObj.has("preferences")){
				JSONObject preferences = jObj.getJSONObject("preferences");
				preferences.put(TRANSFER_DETAILS, transferDetails);
			} else {
				JSONObject preferences = new JSONObject();
				preferences.put(TRANSFER_DETAILS, transferDetails);
				jObj.put("preferences", preferences);
			}
			
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Changes only the cache and never persists. If the cache was null, the new list holds just
	 * this transaction, and getTransactions returns it as is until refreshUser clears it.
	 */
	public synchronized void addTxn(Transaction txn){
		if (_activities == null)
			_activities = new ArrayList<Transaction>();
		
		_activities.add(txn);
	}
	
	/**
	 * Same rule as addTxn: a list created here is not merged with stored friends until the cache
	 * is cleared.
	 */
	public synchronized void addFriend(Friend friend){
		if (_friends == null)
			_friends = new ArrayList<Friend>();
		
		_friends.add(friend);
	}
	
	/**
	 * Counts as connected whenever an fbuid is stored, whatever the token or its expiry.
	 */
	public synchronized boolean isFacebookConnected(){
		if (jObj.has(FACEBOOK_ID)){
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized void setFacebookId(String id){
		try {
			jObj.put(FACEBOOK_ID, id);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized String getFacebookId(){
		try {
			if (jObj.has(FACEBOOK_ID)){
				return jObj.getString(FACEBOOK_ID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public synchronized void setFacebookToken(String token){
		try {
			jObj.put(FACEBOOK_TOKEN, token);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized String getFbToken(){
		try {
			if (jObj.has(FACEBOOK_TOKEN)){
				return jObj.getString(FACEBOOK_TOKEN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	

	public synchronized void setFacebookTokenExpiry(String expiry){
		try {
			jObj.put(FACEBOOK_TOKEN_EXPIRY, expiry);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized String getFbTokenExpiry(){
		try {
			if (jObj.has(FACEBOOK_TOKEN_EXPIRY)){
				return jObj.getString(FACEBOOK_TOKEN_EXPIRY);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public synchronized void setProfilePic(String url){
		try {
			jObj.put(PROFILE_PIC, url);
			this.saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized String getProfilePic(){
		try {
			if (jObj.has(PROFILE_PIC)){
				return jObj.getString(PROFILE_PIC);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Resolves the other party from the transaction and merges it with the stored friend. When
	 * updateBalance is set it moves that friend's balance and the owe totals and saves the friend.
	 * Otherwise it may only move the earliest-transaction marker. It can advance lastRetrieval,
	 * and always saves the transaction and then the user record once.
	 */
	public synchronized void recordTransaction(Transaction txn, Context context, boolean updateLastRetrieval,
			                                   boolean updateBalance, boolean updateEarliestTxn){
		if (mapper == null){
			mapper = new ObjectMapper();
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		
		Friend friend = null;
		
		// Totals are recomputed from current friend balances first, so the step-by-step changes
		// below start from fresh values.
		sumIOwe = getSumIOwe();
		sumFriendsOwe = getSumFriendsOwe();
		
		// The role and the other party are both found by matching this user's email against the
		// transaction.
		int role = txn.getRole(getEmail());
		String friendJSONString = txn.getOther(getEmail());
		
		try {
			friend = mapper.readValue(friendJSONString, Friend.class);
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		Friend storedFriend = dataStore.getFriendWithObjectId(friend.getObjectId());
		
		// A new party is cached only when it is not the user; a multi-party transaction can name
		// the user as the other party.
		if (storedFriend == null){
			if (!friend.getEmail().equalsIgnoreCase(getEmail()))
				this.addFriend(friend);
		} else {
			// Found an old friend instance
			if ((friend.getProfilePic() != null) && (!friend.getProfilePic().equalsIgnoreCase("null"))){
				storedFriend.setProfilePic(friend.getProfilePic());
			}
			storedFriend.setTransferDetails(friend.getTransferDetails());

			// From here on, changes go to the stored instance, so saveFriend updates the existing
			// record.
			friend = storedFriend;
		}

		if (updateBalance){
			// Balances move unless the transaction is multi-party and the resolved party is the
			// user.
			if ((txn.getIsMultiParty() && !friend.getEmail().equalsIgnoreCase(this.getEmail())) || 
				!txn.getIsMultiParty()){
				// origin is read in the selected currency, while updateBalance applies the amount
				// in the transaction's own currency.
				double origin = friend.getBalance(this.getSelectedCurrency());
	
				// Debtor case. With origin 0 or below, the full amount adds to sumIOwe. With
				// origin 4 and amount 10, sumFriendsOwe drops by 4 and sumIOwe rises by 6. With
				// origin 4 and amount 3, only sumFriendsOwe drops, by 3.
				if (role == Transaction.DEBTOR){
					friend.updateBalance( txn.getAmount(), 0, txn.getCurrency());
					
					if (origin <= 0){
	    				this.sumIOwe += txn.getAmount();
	    			} else {
	    				if (txn.getAmount() > origin){
	        				this.sumFriendsOwe -= origin; // this is the absolute amount
	        				this.sumIOwe += txn.getAmount() - Math.abs(origin);
	    				} else {
	        				this.sumFriendsOwe -= txn.getAmount();
	    				}
	    			} 
	                
				} else {
					// Creditor case, mirroring the debtor case. With origin -4 and amount 10,
					// sumFriendsOwe rises by 6 and sumIOwe drops by 4. With origin -4 and amount
					// 3, sumIOwe drops by 3.
					friend.updateBalance( txn.getAmount(), 1, txn.getCurrency());
	    			
	    			if (origin >= 0){ // origin balance = owed balance
	    				this.sumFriendsOwe += txn.getAmount();
	    			} else { // origin balance = debt balance
	    				if (txn.getAmount() > Math.abs(origin)){
	    					this.sumFriendsOwe += txn.getAmount() - Math.abs(origin);
	    					this.sumIOwe -= Math.abs(origin);
	    				} else {
	    					this.sumIOwe -= txn.getAmount();
	    				}
	    			} 
				}
			     	
			    // Written to jObj only; the saveUser call at the end of the method persists them.
			    try {
		    	    jObj.put(SUM_I_OWE, this.sumIOwe);
		    		jObj.put(SUM_FRIENDS_OWE, this.sumFriendsOwe);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The friend's last-transacted time comes from the transaction's createdAt.
			// updateFriend then swaps the saved instance into the friends cache.
			txn.saveTxn();

            if ((friend != null) && (!friend.getEmail().equalsIgnoreCase(this.getEmail()))){
            	friend.updateLastTransacted(txn.getCreatedAt());
            	friend.saveFriend();
            	updateFriend(friend);
			}
		} else {
			// The earliest-transaction marker is maintained only on this branch, where balances
			// are not touched.
			txn.saveTxn();

            if (updateEarliestTxn){
	          	try {
					// Keeps the oldest createdAt seen: the stored value is replaced only when the
					// new one is strictly earlier, and set outright when absent.
					if (this.getEarliestTxn() != null){
						Date earliestTxnDate = null;
  						Date createDate = null;
  						try {
  							earliestTxnDate = timestampFormat.parse(this.getEarliestTxn());
  							createDate = timestampFormat.parse(txn.getCreatedAt());
  						} catch (ParseException e){
  							e.printStackTrace();
  						}
  						
						Timestamp earliestTxn = new Timestamp(earliestTxnDate.getTime());
  						Timestamp createdAtTimestamp = new Timestamp(createDate.getTime());
  						
						if (createdAtTimestamp.before(earliestTxn)){ 
							jObj.put(EARLIEST_TXN, txn.getCreatedAt());
						}
					} else {
						jObj.put(EARLIEST_TXN, txn.getCreatedAt());
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
		}
		
		// lastRetrieval only moves forward. Transactions handled out of order never pull it back
		// to an older updatedAt.
		if (updateLastRetrieval){
			try {
				if (this.getLastRetrieval() != null){
					Date lastRetrievalDate = null;
					Date updateDate = null;
					
					try {
						lastRetrievalDate = timestampFormat.parse(getLastRetrieval());
						updateDate = timestampFormat.parse(txn.getUpdatedAt());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					Timestamp lastRetrievalTimestamp = new Timestamp(lastRetrievalDate.getTime());
					Timestamp updatedAtTimestamp = new Timestamp(updateDate.getTime());
					
	                if (updatedAtTimestamp.after(lastRetrievalTimestamp))
	                    jObj.put(LAST_RETRIEVAL, txn.getUpdatedAt());
				} else {
    				jObj.put(LAST_RETRIEVAL, txn.getUpdatedAt());
                }
			} catch (JSONException e){
				e.printStackTrace();
			}
		}

		// One save persists the sums, the earliest marker and lastRetrieval together.
		this.saveUser();
	}
	
	/**
	 * Reverses a transaction. It follows recordTransaction's steps with the balance direction
	 * flags swapped, copies no transfer details, and never touches the earliest-transaction
	 * marker.
	 */
	public synchronized void voidTransaction(Transaction txn, Context context, boolean updateLastRetrieval, boolean updateBalance){
		if (mapper == null){
			mapper = new ObjectMapper();
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		
		Friend friend = null;
		String friendJSONString;

		sumIOwe = getSumIOwe();
		sumFriendsOwe = getSumFriendsOwe();
		
		int role = txn.getRole(this.getEmail());
		friendJSONString = txn.getOther(this.getEmail());
		try {
			friend = mapper.readValue(friendJSONString, Friend.class);
		} catch (JsonParseException e){
			e.printStackTrace();
		} catch (JsonMappingException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		Friend storedFriend = dataStore.getFriendWithObjectId(friend.getObjectId());

		if (storedFriend == null){
			if (!friend.getEmail().equalsIgnoreCase(this.getEmail()))
				this.addFriend(friend);
		} else {
			if ((friend.getProfilePic() != null) && (!friend.getProfilePic().equalsIgnoreCase("null"))){
				storedFriend.setProfilePic(friend.getProfilePic());
			}
			
			friend = storedFriend;
		}
		
		if (updateBalance){
			if ((txn.getIsMultiParty() && !friend.getEmail().equalsIgnoreCase(this.getEmail())) ||
				 !txn.getIsMultiParty()){
				double origin = friend.getBalance(this.getSelectedCurrency());

				// Voiding a debit pays back toward the party. With origin -4, amount 10 and
				// sumIOwe 6, sumIOwe drops to 2 and sumFriendsOwe rises by 6. When sumIOwe is
				// below 4, it stays as is and the shortfall is added to sumFriendsOwe as well.
				if (role == Transaction.DEBTOR){
					friend.updateBalance( txn.getAmount(), 1, txn.getCurrency());
					
					if (origin >= 0){ // origin balance = owed balance
						this.sumFriendsOwe += txn.getAmount();
					} else { // origin balance = debt balance
						if (txn.getAmount() > Math.abs(origin)){
							double balance = 0;
							
							if (this.sumIOwe >= Math.abs(origin)){
								this.sumIOwe -= Math.abs(origin);
							} else {
								balance = Math.abs(origin) - this.sumIOwe;
							}
							this.sumFriendsOwe += (txn.getAmount() - Math.abs(origin)) + balance;
						} else {
							this.sumIOwe -= txn.getAmount();
						}
					}
					
				} else {
					// Mirror of the debtor case. It credits sumIOwe, taking the origin out of
					// sumFriendsOwe when that total is large enough, and otherwise carrying the
					// shortfall into sumIOwe.
					friend.updateBalance( txn.getAmount(), 0, txn.getCurrency());

						if (origin <= 0) 
							this.sumIOwe += txn.getAmount();
						else {
							if (txn.getAmount() > Math.abs(origin)){
								double balance = 0;
								
								if (this.sumFriendsOwe >= Math.abs(origin)){
									this.sumFriendsOwe -= Math.abs(origin);
								} else {
									balance = Math.abs(origin) - this.sumFriendsOwe;
								}
								
								this.sumIOwe += (txn.getAmount() - Math.abs(origin)) + balance;
							} else {
								this.sumFriendsOwe -= txn.getAmount();
							}
						}
				}
				
			    // As in recordTransaction, these values persist only through the final saveUser.
			    try {
		    	    jObj.put(SUM_I_OWE, this.sumIOwe);
		    		jObj.put(SUM_FRIENDS_OWE, this.sumFriendsOwe);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			txn.saveTxn();

			if ((friend != null) && (!friend.getEmail().equalsIgnoreCase(this.getEmail()))){
				friend.updateLastTransacted(txn.getCreatedAt());
				friend.saveFriend();
				updateFriend(friend);
			}
		} else {
			txn.saveTxn();
		}
		
		// Same forward-only rule for lastRetrieval as in recordTransaction.
		if (updateLastRetrieval){
			try {
				if (this.getLastRetrieval() != null){
					Date lastRetrievalDate = null;
					Date updateDate = null;
					
					try {
						lastRetrievalDate = timestampFormat.parse(getLastRetrieval());
						updateDate = timestampFormat.parse(txn.getUpdatedAt());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					Timestamp lastRetrievalTimestamp = new Timestamp(lastRetrievalDate.getTime());
					Timestamp updatedAtTimestamp = new Timestamp(updateDate.getTime());
					
	                if (updatedAtTimestamp.after(lastRetrievalTimestamp))
	                    jObj.put(LAST_RETRIEVAL, txn.getUpdatedAt());
				} else {
    				jObj.put(LAST_RETRIEVAL, txn.getUpdatedAt());
                }	           
			} catch (JSONException e){
				e.printStackTrace();
			}
		}
		
		this.saveUser();
	}
	
	/**
	 * Replaces the first cached transaction whose object id matches, ignoring case. It does
	 * nothing if the cache is null or has no match, and never adds.
	 */
	public synchronized void updateTransaction(Transaction txn){
		if (_activities != null){
			for (int x = 0; x < _activities.size(); x++){
				if (_activities.get(x).getObjectId().equalsIgnoreCase(txn.getObjectId())){
					_activities.set(x, txn);
					return;
				}
			}
		}
	}
	
	/**
	 * Replaces a cached friend that has the same email, ignoring case. Cached entries with a null
	 * email are dropped during the scan.
	 */
	public synchronized void updateFriend(Friend friend){
		if (_friends != null){
			synchronized(_friends){
				for (int x = 0; x < _friends.size(); x++){
					if (_friends.get(x).getEmail() == null){
						_friends.remove(x);
					} else if (_friends.get(x).getEmail().equalsIgnoreCase(friend.getEmail())){
						_friends.remove(x);
						_friends.add(x, friend);
						return;
					}
				}
			}
			_friends = null; // not held in this currency yet: the next read takes it from the store
		}
	}
	
	/**
	 * Returns the cache itself, so a caller that changes the list changes the user's cached
	 * friends.
	 */
	public synchronized ArrayList<Friend> getFriends(){
		if (_friends == null){
			TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();			
			_friends = datasource.getAllFriends(getSelectedCurrency());
		}
			
		return _friends;
	}
	
	/**
	 * Not cached and takes no currency argument; each call asks the store again.
	 */
	public synchronized ArrayList<Friend> getAllFriends(){
		TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();			
		return datasource.getAllFriends();
	}
	
	public synchronized ArrayList<Friend> getFriendsByLimit(int limit){
		TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();			
		return datasource.getFriendsByLimit(limit);
	}
	
	/**
	 * Lazy like getFriends: loaded once per selected currency and kept until refreshUser.
	 */
	public synchronized ArrayList<Transaction> getTransactions(){
		if (_activities == null){
			TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();			
			_activities = datasource.getAllTxns(getSelectedCurrency());
		}
			
		return _activities;
	}
	
	/**
	 * Uncached. The flag chooses between the store's full history and the version without voided
	 * transactions, both for this email and the selected currency.
	 */
	public synchronized ArrayList<Transaction> getHistoryTransactions(boolean showVoidedTxns){
		TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();			
		return (showVoidedTxns) ? datasource.getAllTxnByUser(getEmail(), getSelectedCurrency()) :
								  datasource.getAllNonVoidedTxnByUser(getEmail(), getSelectedCurrency());
	}
	
	public synchronized Friend getFriend(String email){
		TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();			
		return datasource.getFriendWithEmail(email);
	}
	
	public synchronized Friend getFriendWithFbuid(String fbuid){
		TalnoRiaDataSource datasource = TalnoRiaDataSource.getInstance();
		return datasource.getFriendWithFbuid(fbuid);
	}
	
	/**
	 * Both caches reload on their next read; nothing stored is changed.
	 */
	public synchronized void refreshUser(){
		this._activities = null;
		this._friends = null;
	}
	
	/**
	 * Collects the fbuids of the stored Facebook contacts. It returns false if the given object
	 * has no "fbuid", because that lookup throws and is caught.
	 */
	public synchronized boolean isFacebookFriend(JSONObject friend){
		JSONArray fbFriends = getFacebookFriendContacts();
    	ArrayList<String> fbuids = new ArrayList<String>();
    	
    	try {
			for (int x = 0; x < fbFriends.length(); x++){
				fbuids.add(fbFriends.getJSONObject(x).getString("fbuid"));
			}
			
			if (fbuids.contains(friend.getString("fbuid"))){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Held in memory until saveTalnoRiaFriendContacts runs; duplicates are not checked.
	 */
	public synchronized void addTalnoRiaFriendContact(String friendEmail){
		if (this._talnoRiaFriends == null) this._talnoRiaFriends = new ArrayList<String>();
		
		this._talnoRiaFriends.add(friendEmail);
	}
	
	/**
	 * Builds an entry with the fbuid, the name and a profile picture URL derived from the fbuid.
	 * It stays in memory until saveFacebookFriendContacts runs.
	 */
	public synchronized void addFacebookFriends(String fbuid, String name){
		if (this._facebookFriends == null) this._facebookFriends = new JSONArray();
		// a friend fetched again is kept once
		for (int x = 0; x < this._facebookFriends.length(); x++){
			if (fbuid.equals(this._facebookFriends.optJSONObject(x).optString("fbuid"))) return;
		}
		JSONObject fbFriend = new JSONObject();
		
		try {
			fbFriend.put("fbuid", fbuid);
			fbFriend.put("name", name);
			
			String pictureUrl = "https://graph.facebook.com/" + fbuid + "/picture";
			fbFriend.put("profilePic", pictureUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this._facebookFriends.put(fbFriend);		
	}
	
	/**
	 * Same duplicate check by fbuid as addFacebookFriends, but the entries carry no picture URL.
	 */
	public synchronized void addTalnoRiaFacebookFriends(String fbuid, String name){
		if (_talnoRiaFacebookFriends == null) _talnoRiaFacebookFriends = new JSONArray();
		for (int x = 0; x < _talnoRiaFacebookFriends.length(); x++){
			if (fbuid.equals(_talnoRiaFacebookFriends.optJSONObject(x).optString("fbuid"))) return;
		}
		JSONObject fbFriend = new JSONObject();
		
		try {
			fbFriend.put("fbuid", fbuid);
			fbFriend.put("name", name);
		} catch (JSONException e) {	 
			e.printStackTrace();
		}
		
		this._talnoRiaFacebookFriends.put(fbFriend);
	}

	/**
	 * Stores the list's toString without its brackets, so [a, b] becomes "a, b", which
	 * getTalnoRiaFriendContacts splits back. An empty list writes nothing, so the last saved
	 * contacts remain.
	 */
	public synchronized void saveTalnoRiaFriendContacts(){
		if (this._talnoRiaFriends == null) this._talnoRiaFriends = new ArrayList<String>();
		
    	if (this._talnoRiaFriends.size() > 0){
    		try {
				jObj.put(TALNORIA_FRIEND_CONTACTS, this._talnoRiaFriends.toString().substring(1, this._talnoRiaFriends.toString().length()-1));
				this.saveUser();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	} 
	}
	
	/**
	 * Stored as JSON array text. As with the other contact saves, an empty array leaves the stored
	 * value untouched.
	 */
	public synchronized void saveFacebookFriendContacts(){
		if (this._facebookFriends == null) this._facebookFriends = new JSONArray();
		
		if (this._facebookFriends.length() > 0){
			try {
				jObj.put(FACEBOOK_FRIEND_CONTACTS, this._facebookFriends.toString());
				this.saveUser();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void saveTalnoRiaFacebookFriendContacts(){
		if (this._talnoRiaFacebookFriends == null) this._talnoRiaFacebookFriends = new JSONArray();
		
		if (this._talnoRiaFacebookFriends.length() > 0){
			try {
				jObj.put(TALNORIA_FACEBOOK_FRIEND_CONTACTS, this._talnoRiaFacebookFriends.toString());
				this.saveUser();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the stored text only when the cache is null, splitting on commas and any spaces that
	 * follow, so "a, b" becomes [a, b]. Later calls return the cached list.
	 */
	public synchronized ArrayList<String> getTalnoRiaFriendContacts(){
		String friendList = "";
		
		if (this._talnoRiaFriends == null){			
			try {
				if (instance.jObj.has(TALNORIA_FRIEND_CONTACTS)){
					friendList = instance.jObj.getString(TALNORIA_FRIEND_CONTACTS);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			
	    	this._talnoRiaFriends = new ArrayList<String>(Arrays.asList(friendList.split(",\\s*"))); 
	    }

		return this._talnoRiaFriends;
	}
	
	/**
	 * A missing key or empty text gives an empty array. If the text fails to parse, the cache
	 * stays null and null is returned.
	 */
	public synchronized JSONArray getFacebookFriendContacts(){
		String friendJSONArrayString = "";
		
		if (this._facebookFriends == null){
			try {
				if (instance.jObj.has(FACEBOOK_FRIEND_CONTACTS)){
					friendJSONArrayString = instance.jObj.getString(FACEBOOK_FRIEND_CONTACTS);
				}
				
				if (friendJSONArrayString.length() > 0){
					this._facebookFriends = new JSONArray(friendJSONArrayString);
				} else {
					this._facebookFriends = new JSONArray();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return this._facebookFriends;
	}
	
	/**
	 * Same lazy load as getFacebookFriendContacts; a parse failure also leaves null.
	 */
	public synchronized JSONArray getTalnoRiaFacebookFriendContacts(){
		String friendJSONArrayString;
		
		if (this._talnoRiaFacebookFriends == null){
			try {
				if (instance.jObj.has(TALNORIA_FACEBOOK_FRIEND_CONTACTS)){
					friendJSONArrayString = instance.jObj.getString(TALNORIA_FACEBOOK_FRIEND_CONTACTS);			
					this._talnoRiaFacebookFriends = new JSONArray(friendJSONArrayString);
				} else {
					this._talnoRiaFacebookFriends = new JSONArray();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return this._talnoRiaFacebookFriends;
	}
	
	/**
	 * Flags of this shape default to false when they have never been stored.
	 */
	public synchronized boolean getSuccessLogin(){
		try {
			if (jObj.has(SUCCESS_LOGIN)){
				return jObj.getBoolean(SUCCESS_LOGIN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public synchronized void setSuccessLogin(boolean enabled){
		try {
			jObj.put(SUCCESS_LOGIN, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most flags here, posting to Facebook defaults to true until it is turned off.
	 */
	public synchronized boolean getPostToFacebook(){
		try {
			if (jObj.has(POST_TO_FACEBOOK)){
				return jObj.getBoolean(POST_TO_FACEBOOK);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	public synchronized void setPostToFacebook(boolean enabled){
		try {
			jObj.put(POST_TO_FACEBOOK, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized boolean getAllowedSharingPermission(){
		try {
			if (jObj.has(ALLOWED_SHARING_PERMISSION)){
				return jObj.getBoolean(ALLOWED_SHARING_PERMISSION);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public synchronized void setAllowedSharingPermission(boolean enabled){
		try {
			jObj.put(ALLOWED_SHARING_PERMISSION, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized boolean getShowSettledUpFriends(){
		try {
			if (jObj.has(SHOW_SETTLED_UP_FRIENDS)){
				return jObj.getBoolean(SHOW_SETTLED_UP_FRIENDS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public synchronized void setShowSettledUpFriends(boolean enabled){
		try {
			jObj.put(SHOW_SETTLED_UP_FRIENDS, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized boolean getShowVoidedTxns(){
		try {
			if (jObj.has(SHOW_VOIDED_TXNS)){
				return jObj.getBoolean(SHOW_VOIDED_TXNS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public synchronized void setShowVoidedTxns(boolean enabled){
		try {
			jObj.put(SHOW_VOIDED_TXNS, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to 0 when no server has been stored.
	 */
	public synchronized int getServer(){
		try {
			if (jObj.has(SERVER)){
				return jObj.getInt(SERVER);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public synchronized void setServer(int server){
		try {
			jObj.put(SERVER, server);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to a fixed domain string when none is stored; the fallback is not saved.
	 */
	public synchronized String getDomain(){
		try {
			if (jObj.has(DOMAIN)){
				return jObj.getString(DOMAIN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "https://staging.ledger.example"; 
	}
	
	public synchronized void setDomain(String domain){
		try {
			jObj.put(DOMAIN, domain);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to true until setIsFirstPin stores false, so a fresh record counts as the first
	 * time.
	 */
	public synchronized boolean getIsFirstPin(){
		try {
			if (jObj.has(FIRST_PIN)){
				return jObj.getBoolean(FIRST_PIN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public synchronized boolean getIsFirstSharedBill(){
		try {
			if (jObj.has(FIRST_SHARED_BILL)){
				return jObj.getBoolean(FIRST_SHARED_BILL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	public synchronized void setIsFirstPin(boolean enabled){
		try {
			jObj.put(FIRST_PIN, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void setIsFirstSharedBill(boolean enabled){
		try {
			jObj.put(FIRST_SHARED_BILL, enabled);
			saveUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Subscribes to the channel "user_" plus the object id, with PushHandlerScreen as the screen
	 * pushes open. Call it only once registered, since a null id gives the channel name
	 * "user_null".
	 */
	public void subscribeChannel(Context context){		
		PushService.subscribe(context, "user_" + this.getObjectId(), PushHandlerScreen.class, R.drawable.ic_launcher);
	}
	
	public void unsubscribeChannel(Context context) {		
		PushService.unsubscribe(context, "user_" + this.getObjectId());
	}
	
	/**
	 * Unsubscribes from every channel PushService reports for this device, not only this user's
	 * channel.
	 */
	public void unsubscribeChannels(Context context){
		Set<String> setOfAllSubscriptions = PushService.getSubscriptions(context);
		
		Iterator<String> iter = setOfAllSubscriptions.iterator();
		
		while (iter.hasNext()) {
			String channel = iter.next();
			PushService.unsubscribe(context, channel);
        }
	}
}
