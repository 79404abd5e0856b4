/*
 * Holds one contact's profile, notification flags and per-currency balances. It writes changes
 * through the shared TalnoRiaDataSource singleton, with the email as the key for finding the
 * stored friend. Balances live in a JSONObject that maps a currency code to a double.
 * updateBalance adjusts and rounds one entry and then calls saveFriend, which inserts or updates
 * the record. getDisplayStatus derives the settled/owe status from the sign of a balance and
 * stores it only when it changes. The update* methods change one field and store just that field,
 * while the plain setters change memory only and need a later saveFriend.
 */
package com.talnoria.android.data;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {

	private String _objectId;
	private String _email;
	private String _createdAt;
	private String _updatedAt;
	private String _username;
	private String _name;
	private String _firstName;
	private String _lastName;
	private boolean _disableNotifications;
	private boolean _stopEmails;
	private JSONObject balances;
	private String _profilePic;
	public static String EMAIL="email";
	public static String FBUID = "fbuid";
	private String _fbuid;
	/**
	 * Timestamp text in the layout of timestampFormat; null until the first updateLastTransacted.
	 */
	private String _lastTransacted=null;
	private String transferDetails = "";
	/**
	 * Cached 0/1/2 status, recomputed from a balance by getDisplayStatus.
	 */
	private int _status = 0;
	/**
	 * The trailing Z is matched as a literal, so parsed times use the default time zone. Both
	 * sides of a comparison are parsed the same way, so their ordering still holds.
	 */
	private DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	
	public Friend(){
		
	}

	/**
	 * A null balances argument becomes an empty object, so this constructor always leaves balances
	 * non-null.
	 */
	public Friend(String objectId, String email, String createdAt,
			String updatedAt, String lastTransacted, String username, String name, String firstname,
			String lastname, boolean disablenotifications, boolean stopEmails,
			JSONObject balances, int status, String profilepic, String fbuid, String transferDetails) {
		this._objectId = objectId;
		this._email = email;
		this._createdAt = createdAt;
		this._updatedAt = updatedAt;
		this._lastTransacted = lastTransacted;
		this._username = username;
		this._name = name;
		this._firstName = firstname;
		this._lastName = lastname;
		this._disableNotifications = disablenotifications;
		this._stopEmails = stopEmails;
		if (balances == null) {
			this.balances = new JSONObject();
		} else {
			this.balances = balances;
		}
		this._status = status;
		this._profilePic = profilepic;
		this._fbuid = fbuid;
		this.transferDetails = transferDetails;
	}

	public String getObjectId() {
		return _objectId;
	}

	public String getEmail() {
		return _email;
	}

	public String getCreatedAt() {
		return _createdAt;
	}

	public String getUpdatedAt() {
		return _updatedAt;
	}

	public String getUsername() {
		return _username;
	}

	public String getName() {
		return _name;
	}

	public String getFirstName() {
		return _firstName;
	}

	public String getLastName() {
		return _lastName;
	}

	public String getProfilePic() {
		return _profilePic;
	}

	public String getFbuid() {
		return _fbuid;
	}
	
	public String getTransferDetails() {
		return transferDetails;
	}

	public boolean getDisableNotifications() {
		return _disableNotifications;
	}

	public boolean getStopEmails() {
		return _stopEmails;
	}

	public void setObjectId(String objectId) {
		this._objectId = objectId;
	}

	public void setEmail(String email) {
		this._email = email;
	}

	public void setCreatedAt(String createdAt) {
		this._createdAt = createdAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this._updatedAt = updatedAt;
	}

	public void setUsername(String username) {
		this._username = username;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setFirstName(String firstName) {
		this._firstName = firstName;
	}

	public void setLastName(String lastName) {
		this._lastName = lastName;
	}

	public void setProfilePic(String profilePic) {
		this._profilePic = profilePic;
	}

	public void setFbuid(String fbuid) {
		this._fbuid = fbuid;
	}
	
	public void setTransferDetails(String transferDetails) {
		this.transferDetails = transferDetails;
	}

	public void setDisableNotifications(boolean disablenotifications) {
		this._disableNotifications = disablenotifications;
	}

	public void setStopEmails(boolean stopEmails) {
		this._stopEmails = stopEmails;
	}
	
	/**
	 * Upserts by email: when no stored friend has this email the object is inserted, otherwise
	 * updateFriendValue receives it.
	 */
	public void saveFriend() {
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		if (dataStore.getFriendWithEmail(this._email) == null){
			dataStore.setFriendValue(this);
		} else {
			dataStore.updateFriendValue(this);
		}
	}

	public static boolean isExist(String email){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		return dataStore.isFriendExist(email);
	}

	public String getDisplayStatus(String currency){
		String returnStatus="";
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		int oldStatus = this._status;
		double balance = 0;
		try {
			if(balances == null){
				balances = new JSONObject();
			}
			balance = balances.getDouble(currency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 0 = settled, 1 = I owe, 2 = owes me
		if (balance < 0) {
			this._status = 1;
		} else if (balance > 0) {
			this._status = 2;
		} else {
			this._status = 0;
		}
		// Writes to the store only when the status changes, so repeated display calls for an
		// unchanged balance cost no writes.
		if (this._status != oldStatus) {
			// status updated
			dataStore.updateFriendStatus(this._email, this._status);
		}
		switch(this._status) {
		case 0:
			returnStatus = "settled";
			break;
		case 1:
			returnStatus = "I owe";
			break;
		case 2:
			returnStatus = "owes me";
			break;
		}
		return returnStatus;
	}
	
	public int getStatus(){
		return _status;
	}
	
	public void setBalances(JSONObject balances){
		this.balances = balances;
	}
	
	public String getBalances() {
		if(balances == null){
			balances = new JSONObject();
		}
		return balances.toString();
	}

	/**
	 * Unlike getDisplayStatus, a missing currency returns 0 without printing a stack trace. The
	 * NullPointerException branch covers balances left null by the no-arg constructor or by
	 * setBalances(null), and resets it to an empty object.
	 */
	public double getBalance(String currency) {
		double balance = 0;
		try {
			// avoid exception in case currency is 0 balance and balance object is not updated
			if (balances.has(currency)){
				balance = balances.getDouble(currency);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			balances = new JSONObject();
		}
		return balance;
	}

	/**
	 * Status 0 subtracts amount and any other value adds it; a currency not yet present starts
	 * from 0. Example: 12.5 plus 3.333 with status 1 gives 15.833, which is 1583.3 cents, rounded
	 * to 1583 and stored as 15.83.
	 */
	public void updateBalance(double amount, int status, String currency) {
		double balance = 0;
		try {
			if(balances == null){
				balances = new JSONObject();
			}
			balance = balances.getDouble(currency);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (status == 0) {
			balance -= amount;
		} else {
			balance += amount;
		}
		// round to two decimal places
		BigInteger cents = BigInteger.valueOf(Math.round(balance*100));
		balance = ((double)cents.intValue()) / 100;
		try {
			// The rounded value is put before saveFriend so the stored record carries it; a
			// JSONException from put also skips the save.
			balances.put(currency, balance);
			saveFriend();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Keeps the later timestamp. The first value is taken as given, and later values replace it
	 * only when strictly after the stored one, so equal or earlier timestamps are ignored.
	 */
	public void updateLastTransacted(String timestamp){
		if(_lastTransacted == null) {
			_lastTransacted = timestamp;
		}
		else {
			Date stored = null;
			Date updated = null;
			try {
				stored = timestampFormat.parse(_lastTransacted);
				updated = timestampFormat.parse(timestamp);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (updated.after(stored)) {
				_lastTransacted=timestamp;
			}
		}
	}
	public String getLastTransacted() {
		return _lastTransacted;
	}

	/**
	 * With deleted true this asks the store for every transaction with this friend in the
	 * currency, and with false only the non-voided ones. A null result from the store becomes an
	 * empty list, so callers never get null.
	 */
	public ArrayList<Transaction> getAllTxn(boolean deleted, String currency){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		ArrayList<Transaction> transactions = null;
		if (deleted) {
			transactions = dataStore.getAllTxnByFriend( _email, currency);
		} else {
			transactions = dataStore.getAllNonVoidedTxnByFriend(_email, currency);
		}
		if (transactions == null) {
			transactions = new ArrayList<Transaction>();
		}
		return transactions;
	}

	/**
	 * Changes the field and the stored value together, unlike setDisableNotifications, which
	 * changes only the field.
	 */
	public void updateDisableNotifications(boolean disableNotifications){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		_disableNotifications=disableNotifications;
		dataStore.updateFriendDisableNotifications(_email,disableNotifications);
	}
	
	/**
	 * Same pattern as updateDisableNotifications: the field is set and only this flag is written
	 * for this email.
	 */
	public void updateStopEmails(boolean stopEmails){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		_stopEmails=stopEmails;
		dataStore.updateFriendStopEmails(_email,stopEmails);
	}
	
	public void updateProfilePic(String url){
		TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
		this._profilePic = url;
		dataStore.updateFriendProfilePic(_email,this._profilePic);
	}
	
}
