/*
 * Models one money transaction between a sender and a receiver. It holds the amount, type code,
 * currency, message, image URL, void state and ISO-style timestamp strings, and each person is
 * kept both as an optional nested holder and as raw JSON text. Persistence goes through the
 * TalnoRiaDataSource singleton: saveTxn inserts or updates the whole record, and the update*
 * methods change one field in memory and then write just that field. The display methods
 * (getTypeLabel, getHeader, getDetails, getOther, getOtherEmail, getRole) build text or codes
 * relative to a given user by comparing that user with the sender's email, so the sender holder
 * must be assigned before they run.
 */
package com.talnoria.android.data;

import com.talnoria.android.util.CurrencyFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
	/**
	 * Role codes returned by getRole. They are distinct bit values, 16 and 32, and getRole returns
	 * 0 when the type code matches neither group.
	 */
	public static int DEBTOR = 0x0010;
	public static int CREDITOR = 0x0020;
	public static String RECEIVER = "receiver";
	public static String SENDER = "sender";
	public static String RECEIVERS = "receivers";
	public static String AMOUNT = "amount";
	public static String TYPE = "type";
	public static String MESSAGE = "message";
	public static String FACEBOOK_SHARING = "share";
	public static String HAPPENED_AT = "happenedAt";
	public static String CURRENCY = "currency";
	public static String IMAGE_URL = "imageUrl";
	
	private String _objectId;
	private String _updatedAt;
	private String _createdAt;
	private double _amount;
	private int _type;
	private String _message;
	private String _currency;
	private String _imageUrl;
	private boolean _isVoid;
	private boolean _isMultiparty;
	/**
	 * Raw JSON text for each person, kept alongside the holder objects; the getters turn null into
	 * "", and getDetails parses the created-by and voided-by text for "name" and "username" when
	 * the matching holder is null.
	 */
	private String createdByJSON;
	private String voidedByJSON;
	private String senderJSON;
	private String receiverJSON;
	
	/**
	 * Holder for the person who created the record; getDetails reads its name and username in
	 * preference to createdByJSON whenever this field is set.
	 */
	public static class CreatedBy{
		private String _createdAt;
		private boolean _isDisableNotifications;
		private String _email;
		private String _objectId;
		private boolean _isStopEmails;
		private String _updatedAt;
		private String _firstName;
		private String _username;
		private String _name;
		private String _lastName;
		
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
		public String getObjectId() {
			return _objectId;
		}
		public String getUpdatedAt() {
			return _updatedAt;
		}
		public String getEmail() {
			return _email;
		}
		public String getCreatedAt() {
			return _createdAt;
		}
		public boolean getDisableNotifications() {
			return _isDisableNotifications;
		}
		public boolean getStopEmails() {
			return _isStopEmails;
		}
		public String toString() {
			// Backslashes are doubled before quotes are escaped, so the backslash added in front
			// of a quote is not doubled again; for example a"b becomes a\"b. All four name fields
			// must be non-null here, since replace is called on each of them.
			String username = _username.replace("\\", "\\\\").replace("\"", "\\\"");
			String name = _name.replace("\\", "\\\\").replace("\"", "\\\"");
			String firstName = _firstName.replace("\\", "\\\\").replace("\"", "\\\"");
			String lastName = _lastName.replace("\\", "\\\\").replace("\"", "\\\"");
	        // Only the four name fields are escaped; the id, timestamps and email are inserted as
	        // they are, and the two booleans go in unquoted as JSON true or false.
	        return "{\n \"username\": \"" + username + "\",\n \"name\": \"" + name + "\",\n \"firstName\": \"" + firstName + "\",\n \"lastName\": \"" + lastName + "\",\n \"objectId\": \"" + _objectId + "\",\n \"updatedAt\": \"" + _updatedAt + "\",\n \"email\": \"" + _email + "\",\n \"createdAt\": \"" + _createdAt + "\",\n \"disableNotifications\": " + _isDisableNotifications + ",\n \"stopEmails\": " + _isStopEmails + "\n}";
	    }
		public void setUsername(String _username) {
			this._username = _username;
		}
		public void setName(String _name) {
			this._name = _name;
		}
		public void setFirstName(String _firstName) {
			this._firstName = _firstName;
		}
		public void setLastName(String _lastName) {
			this._lastName = _lastName;
		}
		public void setObjectId(String _objectId) {
			this._objectId = _objectId;
		}
		public void setUpdatedAt(String _updatedAt) {
			this._updatedAt = _updatedAt;
		}
		public void setEmail(String _email) {
			this._email = _email;
		}
		public void setCreatedAt(String _createdAt) {
			this._createdAt = _createdAt;
		}
		public void setDisableNotifications(boolean _isDisableNotifications) {
			this._isDisableNotifications = _isDisableNotifications;
		}
		public void setStopEmails(boolean _isStopEmails) {
			this._isStopEmails = _isStopEmails;
		}
		
	}
	/**
	 * Same person data as CreatedBy plus profile picture, fbuid and transfer details; getOther
	 * returns this object's toString text when the sender is the other party.
	 */
	public static class Receiver{
		private String _createdAt;
		private boolean _isDisableNotifications;
		private String _profilePic;
		private String _email;
		private String _objectId;
		private boolean _isStopEmails;
		private String _updatedAt;
		private String _firstName;
		private String _username;
		private String _name;
		private String _lastName;
		private String _fbuid;
		private String _transferDetails;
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
		public String getObjectId() {
			return _objectId;
		}
		public String getUpdatedAt() {
			return _updatedAt;
		}
		public String getEmail() {
			return _email;
		}
		public String getCreatedAt() {
			return _createdAt;
		}
		public String getProfilePic() {
			return _profilePic;
		}
		public String getFbuid() {
			return _fbuid;
		}
		public boolean getDisableNotifications() {
			return _isDisableNotifications;
		}
		public boolean getStopEmails() {
			return _isStopEmails;
		}
		public String toString() {
			String username = _username.replace("\\", "\\\\").replace("\"", "\\\"");
			String name = _name.replace("\\", "\\\\").replace("\"", "\\\"");
			String firstName = _firstName.replace("\\", "\\\\").replace("\"", "\\\"");
			String lastName = _lastName.replace("\\", "\\\\").replace("\"", "\\\"");
	        // JSONObject.quote adds the surrounding quotes and escapes the transfer details
	        // itself, which is why this value, unlike the others, has no literal quote marks
	        // around it in the template.
	        return "{\n \"username\": \"" + username + "\",\n \"name\": \"" + name + "\",\n \"firstName\": \"" + firstName + "\",\n \"lastName\": \"" + lastName + "\",\n \"objectId\": \"" + _objectId + "\",\n \"updatedAt\": \"" + _updatedAt + "\",\n \"email\": \"" + _email + "\",\n \"createdAt\": \"" + _createdAt + "\",\n \"profilePic\": \"" + _profilePic + "\",\n \"fbuid\": \"" + _fbuid + "\",\n \"transferDetails\": " + JSONObject.quote(_transferDetails) + ",\n \"disableNotifications\": " + _isDisableNotifications + ",\n \"stopEmails\": " + _isStopEmails + "\n}";
	    }
		public void setUsername(String _username) {
			this._username = _username;
		}
		public void setName(String _name) {
			this._name = _name;
		}
		public void setFirstName(String _firstName) {
			this._firstName = _firstName;
		}
		public void setLastName(String _lastName) {
			this._lastName = _lastName;
		}
		public void setObjectId(String _objectId) {
			this._objectId = _objectId;
		}
		public void setUpdatedAt(String _updatedAt) {
			this._updatedAt = _updatedAt;
		}
		public void setEmail(String _email) {
			this._email = _email;
		}
		public void setCreatedAt(String _createdAt) {
			this._createdAt = _createdAt;
		}
		public void setProfilePic(String _profilePic) {
			this._profilePic = _profilePic;
		}
		public void setTransferDetails(String _transferDetails) {
			this._transferDetails = _transferDetails;
		}
		public void setFbuid(String _fbuid) {
			this._fbuid = _fbuid;
		}
		public void setDisableNotifications(boolean _isDisableNotifications) {
			this._isDisableNotifications = _isDisableNotifications;
		}
		public void setStopEmails(boolean _isStopEmails) {
			this._isStopEmails = _isStopEmails;
		}
		
	}
	/**
	 * Holder for the person who voided the record; getDetails uses its name and username when set
	 * and otherwise parses voidedByJSON.
	 */
	public static class VoidedBy{
		private String _createdAt;
		private boolean _isDisableNotifications;
		private String _email;
		private String _objectId;
		private boolean _isStopEmails;
		private String _updatedAt;
		private String _firstName;
		private String _username;
		private String _name;
		private String _lastName;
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
		public String getObjectId() {
			return _objectId;
		}
		public String getUpdatedAt() {
			return _updatedAt;
		}
		public String getEmail() {
			return _email;
		}
		public String getCreatedAt() {
			return _createdAt;
		}
		public boolean getDisableNotifications() {
			return _isDisableNotifications;
		}
		public boolean getStopEmails() {
			return _isStopEmails;
		}
		public String toString() {
			String username = _username.replace("\\", "\\\\").replace("\"", "\\\"");
			String name = _name.replace("\\", "\\\\").replace("\"", "\\\"");
			String firstName = _firstName.replace("\\", "\\\\").replace("\"", "\\\"");
			String lastName = _lastName.replace("\\", "\\\\").replace("\"", "\\\"");
	        return "{\n \"username\": \"" + username + "\",\n \"name\": \"" + name + "\",\n \"firstName\": \"" + firstName + "\",\n \"lastName\": \"" + lastName + "\",\n \"objectId\": \"" + _objectId + "\",\n \"updatedAt\": \"" + _updatedAt + "\",\n \"email\": \"" + _email + "\",\n \"createdAt\": \"" + _createdAt + "\",\n \"disableNotifications\": " + _isDisableNotifications + ",\n \"stopEmails\": " + _isStopEmails + "\n}";
	    }
		public void setUsername(String _username) {
			this._username = _username;
		}
		public void setName(String _name) {
			this._name = _name;
		}
		public void setFirstName(String _firstName) {
			this._firstName = _firstName;
		}
		public void setLastName(String _lastName) {
			this._lastName = _lastName;
		}
		public void setObjectId(String _objectId) {
			this._objectId = _objectId;
		}
		public void setUpdatedAt(String _updatedAt) {
			this._updatedAt = _updatedAt;
		}
		public void setEmail(String _email) {
			this._email = _email;
		}
		public void setCreatedAt(String _createdAt) {
			this._createdAt = _createdAt;
		}
		public void setDisableNotifications(boolean _isDisableNotifications) {
			this._isDisableNotifications = _isDisableNotifications;
		}
		public void setStopEmails(boolean _isStopEmails) {
			this._isStopEmails = _isStopEmails;
		}
		
	}
	/**
	 * Same fields as Receiver; every user-relative method in Transaction decides by comparing the
	 * user with this holder's email.
	 */
	public static class Sender{
		private String _createdAt;
		private boolean _isDisableNotifications;
		private String _profilePic;
		private String _email;
		private String _objectId;
		private boolean _isStopEmails;
		private String _updatedAt;
		private String _firstName;
		private String _username;
		private String _name;
		private String _lastName;
		private String _fbuid;
		private String _transferDetails;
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
		public String getObjectId() {
			return _objectId;
		}
		public String getUpdatedAt() {
			return _updatedAt;
		}
		public String getEmail() {
			return _email;
		}
		public String getCreatedAt() {
			return _createdAt;
		}
		public String getProfilePic() {
			return _profilePic;
		}
		public String getFbuid() {
			return _fbuid;
		}
		public boolean getDisableNotifications() {
			return _isDisableNotifications;
		}
		public boolean getStopEmails() {
			return _isStopEmails;
		}
		public String toString() {
			String username = _username.replace("\\", "\\\\").replace("\"", "\\\"");
			String name = _name.replace("\\", "\\\\").replace("\"", "\\\"");
			String firstName = _firstName.replace("\\", "\\\\").replace("\"", "\\\"");
			String lastName = _lastName.replace("\\", "\\\\").replace("\"", "\\\"");
	        return "{\n \"username\": \"" + username + "\",\n \"name\": \"" + name + "\",\n \"firstName\": \"" + firstName + "\",\n \"lastName\": \"" + lastName + "\",\n \"objectId\": \"" + _objectId + "\",\n \"updatedAt\": \"" + _updatedAt + "\",\n \"email\": \"" + _email + "\",\n \"createdAt\": \"" + _createdAt + "\",\n \"profilePic\": \"" + _profilePic + "\",\n \"fbuid\": \"" + _fbuid + "\",\n \"transferDetails\": " + JSONObject.quote(_transferDetails) + ",\n \"disableNotifications\": " + _isDisableNotifications + ",\n \"stopEmails\": " + _isStopEmails + "\n}";
	    }
		public void setUsername(String _username) {
			this._username = _username;
		}
		public void setName(String _name) {
			this._name = _name;
		}
		public void setFirstName(String _firstName) {
			this._firstName = _firstName;
		}
		public void setLastName(String _lastName) {
			this._lastName = _lastName;
		}
		public void setObjectId(String _objectId) {
			this._objectId = _objectId;
		}
		public void setUpdatedAt(String _updatedAt) {
			this._updatedAt = _updatedAt;
		}
		public void setEmail(String _email) {
			this._email = _email;
		}
		public void setCreatedAt(String _createdAt) {
			this._createdAt = _createdAt;
		}
		public void setProfilePic(String _profilePic) {
			this._profilePic = _profilePic;
		}
		public void setTransferDetails(String _transferDetails) {
			this._transferDetails = _transferDetails;
		}
		public void setFbuid(String _fbuid) {
			this._fbuid = _fbuid;
		}
		public void setDisableNotifications(boolean _isDisableNotifications) {
			this._isDisableNotifications = _isDisableNotifications;
		}
		public void setStopEmails(boolean _isStopEmails) {
			this._isStopEmails = _isStopEmails;
		}
		
	}
	/**
	 * Wraps a timestamp in its _iso string; getHappenedAt reads the field directly and falls back
	 * to the creation time only when this holder itself is null.
	 */
	public static class HappenedAt{
		private String _iso;
		public String getIso() {
			return _iso;
		}
		public void setIso(String _iso) {
			this._iso = _iso;
		}
		
	}
	/**
	 * Holds the multiparty id; a non-null id makes getIsMultiParty return true whatever
	 * _isMultiparty says.
	 */
	public static class Multiparty{
		private String _objectId;
		public String getObjectId() {
			return _objectId;
		}
		public void setObjectId(String _objectId) {
			this._objectId = _objectId;
		}
	}
	/**
	 * Wraps the void time; getVoidedAt returns "" only when the holder is null, and returns null
	 * when the holder exists but no time was set.
	 */
	public static class VoidedAt{
		private String _iso;
		public String getIso() {
			return _iso;
		}
		public void setIso(String _iso) {
			this._iso = _iso;
		}
		
	}
	/**
	 * Public holders that other code may assign directly. Both full constructors create only
	 * happenedAt, multiparty and voidedAt; createdBy, receiver, voidedBy and sender stay null
	 * until assigned, and getTypeLabel, getHeader, getOther, getOtherEmail and getRole dereference
	 * sender or receiver without a check.
	 */
	public CreatedBy createdBy;
	public Receiver receiver;
	public VoidedBy voidedBy;
	public Sender sender;
	public HappenedAt happenedAt;
	public Multiparty multiparty;
	public VoidedAt voidedAt;
	public String getObjectId() {
		return _objectId;
	}

	public String getUpdatedAt() {
		return _updatedAt;
	}

	/**
	 * Returns the same field as getCreatedAt further down.
	 */
	public String getcreatedAt() {
		return _createdAt;
	}
	public String getMessage() {
		// Null becomes "", so callers can concatenate or measure the result without a null check.
		return (_message == null) ? "" : _message;
	}

	public String getCurrency() {
		// With no currency set, the fixed code "BPD" is returned instead of null.
		return (_currency == null) ? "BPD" : _currency;
	}
	public String getImageUrl() {
		return (_imageUrl == null) ? "" : _imageUrl;
	}

	public double getAmount() {
		return _amount;
	}

	public int getType() {
		return _type;
	}
	
	/**
	 * Reads the same flag as getIsVoided.
	 */
	public boolean getVoid()
	{
		return _isVoid;
	}
	
	public void setObjectId(String objectId) {
		this._objectId = objectId;
	}

	public void setUpdatedAt(String updatedAt) {
		this._updatedAt = updatedAt;
	}

	public void setcreatedAt(String createdAt) {
		this._createdAt = createdAt;
	}
	public void setMessage(String message) {
		this._message = message;
	}

	public void setCurrency(String currency) {
		this._currency = currency;
	}
	public void setImageUrl(String imageUrl) {
		this._imageUrl = imageUrl;
	}

	public void setAmount(double amount) {
		this._amount = amount;
	}

	public void setType(int type) {
		this._type = type;
	}
	
	public void setVoid(boolean isVoid)
	{
		this._isVoid = isVoid;
	}
	
	/**
	 * Leaves every holder null, so getHappenedAt falls back to the creation time, getVoidedAt
	 * returns "", getMultiPartyID returns "" and getIsMultiParty returns _isMultiparty, which
	 * stays false unless set elsewhere.
	 */
	public Transaction () {
	}

	/**
	 * Creates the three holders and stores the timestamps in them; the multiparty id is set to
	 * null, so getIsMultiParty answers false through the _isMultiparty fallback.
	 */
	public Transaction (String objectId, String updatedAt, String createdAt, String happenAt, String voidedAt, double amount, int type, String message, boolean isVoid, String createdBy, String voidedBy, String sender, String receiver, String currency, String imageUrl) {

		multiparty = new Multiparty();
		this.voidedAt = new VoidedAt();
		happenedAt = new HappenedAt();
		
		_objectId = objectId;
		multiparty.setObjectId(null);
		_updatedAt = updatedAt;
		_createdAt = createdAt;
		this.voidedAt.setIso(voidedAt);
		happenedAt.setIso(happenAt);
		_amount = amount;
		_type = type;
		_message = message;
		_currency = currency;
		_imageUrl = imageUrl;
		_isVoid = isVoid;
		_isMultiparty = false;
		createdByJSON = createdBy;
		voidedByJSON = voidedBy;
		senderJSON = sender;
		receiverJSON = receiver;
	}
	
	/**
	 * Same as the constructor above, but the multiparty holder carries multiPartyID and _isMultiparty
	 * is set to true.
	 */
	public Transaction (String objectId, String multiPartyID, String updatedAt, String createdAt, String happenAt, String voidedAt, double amount, int type, String message, boolean isVoid, String createdBy, String voidedBy, String sender, String receiver, String currency, String imageUrl) {

		multiparty = new Multiparty();
		this.voidedAt = new VoidedAt();
		happenedAt = new HappenedAt();
		
		_objectId = objectId;
		multiparty.setObjectId(multiPartyID);
		_updatedAt = updatedAt;
		_createdAt = createdAt;
		this.voidedAt.setIso(voidedAt);
		happenedAt.setIso(happenAt);
		_amount = amount;
		_type = type;
		_message = message;
		_currency = currency;
		_imageUrl = imageUrl;
		_isVoid = isVoid;
		_isMultiparty = true;
		createdByJSON = createdBy;
		voidedByJSON = voidedBy;
		senderJSON = sender;
		receiverJSON = receiver;
	}

	/**
	 * A single existence lookup by _objectId picks the path, so the same call both inserts a new
	 * record and overwrites an existing one; _objectId must be set before calling.
	 */
	public void saveTxn ()
	{
		TalnoRiaDataSource dataStore  = TalnoRiaDataSource.getInstance();
		
		if (isExist(_objectId) == false)
		{
			dataStore.setTxnValue(this);
		}
		else
		{
			dataStore.updateTxnValue(this);
		}
	}
	
	/**
	 * Static, so callers can check an id before building a Transaction; it asks the data source
	 * directly and ignores any in-memory instance.
	 */
	public static boolean isExist (String transactionID)
	{
		TalnoRiaDataSource dataStore  = TalnoRiaDataSource.getInstance();
		return dataStore.isTxnExist(transactionID);
	}
	
	/**
	 * The in-memory flag is set first and the store is then written by id, so getIsVoided reflects
	 * the change even if the object is never saved again.
	 */
	public void updateIsVoided (boolean isVoided)
	{
		TalnoRiaDataSource dataStore  = TalnoRiaDataSource.getInstance();
		_isVoid = isVoided;
		dataStore.updateTxnIsVoided(_objectId, isVoided);
	}
	
	public boolean getIsVoided ()
	{
		return _isVoid;
	}
	
	/**
	 * A multiparty holder with an id counts as multiparty. Without one, as after the no-arg
	 * constructor or the non-multiparty constructor's holder with a null id, _isMultiparty decides.
	 */
	public boolean getIsMultiParty ()
	{
		if (multiparty == null || multiparty._objectId == null)
			return _isMultiparty;
		else
			return true;
	}
	
	/**
	 * Returns "" only when the holder is null; a holder made by the non-multiparty constructor
	 * returns null.
	 */
	public String getMultiPartyID ()
	{
		if (multiparty == null)
			return "";
		else
			return multiparty._objectId;
	}
	
	/**
	 * Like updateIsVoided, this changes the field and writes only that column by id, rather than
	 * saving the whole record.
	 */
	public void updateUpdatedAt (String newUpdatedAt)
	{
		TalnoRiaDataSource dataStore  = TalnoRiaDataSource.getInstance();
		_updatedAt = newUpdatedAt;
		dataStore.updateTxnUpdatedAt(_objectId, newUpdatedAt);
	}
	
	public String getCreatedAt ()
	{
		return _createdAt;
	}
	
	public String getVoidedAt ()
	{
		return (voidedAt == null) ? "" : voidedAt._iso;
	}
	
	public String getHappenedAt ()
	{
		// Falls back to getCreatedAt only when the holder is missing; a holder with a null _iso
		// yields null, which displayHappenedAt treats the same as empty.
		return (happenedAt == null) ? getCreatedAt() : happenedAt._iso;
	}
	
	public void updateVoidedAt (String newVoidedAt)
	{
		TalnoRiaDataSource dataStore  = TalnoRiaDataSource.getInstance();
		// The holder is created on demand, because the no-arg constructor leaves it null.
		if (voidedAt==null)
			voidedAt = new VoidedAt();
		voidedAt.setIso(newVoidedAt);
		dataStore.updateTxnVoidedAt(_objectId, newVoidedAt);
	}
	
	public void setSenderJSON (String senderJSON)
	{
		this.senderJSON = senderJSON;
	}
	
	public void setReceiverJSON (String receiverJSON)
	{
		this.receiverJSON = receiverJSON;
	}
	
	public void setCreatedByJSON (String createdByJSON)
	{
		this.createdByJSON = createdByJSON;
	}
	
	public void setVoidedByJSON (String voidedByJSON)
	{
		this.voidedByJSON = voidedByJSON;
	}
	
	public String getSenderJSON ()
	{
		return senderJSON == null ? "" : senderJSON;
	}
	
	public String getReceiverJSON ()
	{
		return receiverJSON == null ? "" : receiverJSON;
	}
	
	public String getCreatedByJSON ()
	{
		return createdByJSON == null ? "" : createdByJSON;
	}
	
	public String getVoidedByJSON ()
	{
		return voidedByJSON == null ? "" : voidedByJSON;
	}
	
	public String getTypeLabel(String userName)
    {
		String retValue = null;
				
		String senderEmail = sender.getEmail();
        switch(getType())
        {
            case 0:
            	if (userName.equalsIgnoreCase(senderEmail))
                    retValue = "I owe";
                else
                    retValue = "owes me";
                break;

            case 1: 
            	if (userName.equalsIgnoreCase(senderEmail))
                    retValue = "owes me";
                else
                    retValue = "I owe";
                break;

            case 2: 
            	if (userName.equalsIgnoreCase(senderEmail))
                    retValue = "I paid";
                else
                    retValue = "paid me";
                break;

            case 3: 
            	if (userName.equalsIgnoreCase(senderEmail))
                    retValue = "paid me";
                else
                    retValue = "I paid";
                break;
        }
        return retValue;
    }
	
	
	/**
	 * Builds a sentence naming the other party's first name plus the formatted amount. For example
	 * type 1 with the user as sender gives the receiver's first name followed by " owes me " and
	 * then the amount. The sender's email must be non-null, since equalsIgnoreCase is called on
	 * it.
	 */
	public String getHeader(String userName, String currency)
	{
		String retValue = null;
		String senderEmail = sender.getEmail();
		String senderFirstName = sender.getFirstName();
		String receiverFirstName = receiver.getFirstName();
		
		switch(getType())
        {
            case 0:
            	if (senderEmail.equalsIgnoreCase(userName))
                    retValue = "I owe " + receiverFirstName + " ";
                else
                    retValue = senderFirstName + " owes me ";
                break;

            case 1: 
            	if (senderEmail.equalsIgnoreCase(userName))
                    retValue = receiverFirstName + " owes me ";
                else
                    retValue = "I owe " + senderFirstName + " ";
                break;

            case 2:
            	if (senderEmail.equalsIgnoreCase(userName))
                    retValue = "I paid " + receiverFirstName + " ";
                else
                    retValue = senderFirstName + " paid me ";
                break;

            case 3: 
            	if (senderEmail.equalsIgnoreCase(userName))
                    retValue = receiverFirstName + " paid me ";
                else
                    retValue = "I paid " + senderFirstName + " ";
                break;
        }
		
		// For a type outside 0 to 3 the prefix is still null, and string concatenation turns it
		// into the text "null" before the amount. The trailing space of each prefix separates it
		// from the amount.
		retValue += CurrencyFormatter.format(currency, getAmount());
		
		return retValue;
	}
	
	/**
	 * Converts the happened-at timestamp, parsed as UTC, into a day-level string in the device's
	 * time zone; a value late in the UTC day can show as the next day in a zone ahead of UTC. It
	 * returns "" when the timestamp is null, empty or fails to parse.
	 */
	public String displayHappenedAt()
	{
		String retValue = "";
		// The formats are created on each call, so no SimpleDateFormat instance is shared between
		// calls or threads.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateFormat dayFormat = new SimpleDateFormat("dd MMM, yyyy");
        if (getHappenedAt() != null && getHappenedAt().length() > 0)
        {
	        try {
            	format.setTimeZone(TimeZone.getTimeZone("UTC"));
            	dayFormat.setTimeZone(TimeZone.getDefault());
				Date dt = format.parse(getHappenedAt());
				retValue = dayFormat.format(dt);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        
        return retValue;
		
	}
	
	/**
	 * Builds "added on <day> by <name>" and, for a voided record, "voided on <day> by <name>",
	 * with "me" in place of the name when the matching username equals userName
	 * case-insensitively. With isExtraNeed the voided line comes first, then CR LF, then the added
	 * line; without it only the line that matters is returned.
	 */
	public String getDetails(boolean isExtraNeed, String userName)
	{
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateFormat dayFormat = new SimpleDateFormat("dd MMM, yyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        dayFormat.setTimeZone(TimeZone.getDefault());
        String strParse = "";

        String voidedDetails = "";
        String createDetails = "";
        String createdBy_Name = "";
        String createdBy_userName = "";

        String createdAtTime = "";
        // With no holder, name and username come from createdByJSON; if that text lacks either
        // key, the values parsed so far remain and the others stay "".
        if (createdBy == null)
        {
        	try {
				JSONObject jObj = new JSONObject(createdByJSON);
				createdBy_Name = jObj.getString("name");
				createdBy_userName = jObj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        else
        {
        	createdBy_Name = createdBy.getName();
    		createdBy_userName = createdBy.getUsername();
        }
                
        createdAtTime = getCreatedAt();

        // Any failure here, including an unparseable creation time, leaves createDetails as ""
        // instead of ending the method.
        try
        {
            if (createdBy_userName.equalsIgnoreCase(userName))
                createDetails = "added on " + dayFormat.format(format.parse(createdAtTime)) + " by me";
            else
            	createDetails = "added on " + dayFormat.format(format.parse(createdAtTime)) + " by " + createdBy_Name;
        }
        catch (Exception ex)
        {}

        if (getIsVoided())
        {
            // When there is neither a voided-by holder nor voided-by text, the last update time
            // serves as the void date.
            if (voidedBy == null && voidedByJSON.length() < 1)
            {
                try
                {
                    String temp = getUpdatedAt();
                    // cut surplus fraction digits so the pattern can parse it
                    if (temp.length() > 24)
                    {
                        // A value longer than the 24-character pattern keeps its first 22
                        // characters plus "Z"; a value with six fraction digits becomes 23
                        // characters with two of them, which the SSS field reads as that many
                        // milliseconds.
                        temp = temp.substring(0, 22) + "Z";
                    }
                    strParse = dayFormat.format(format.parse(temp));
                }
                catch(ParseException ex)
                {
                	ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    String temp = getVoidedAt();
                    if (temp.length() > 24)
                    {
                        temp = temp.substring(0, 22) + "Z";
                    }
                    strParse = dayFormat.format(format.parse(temp));
                }
                catch(ParseException ex)
                {
                	ex.printStackTrace();
                }
            }

            // falls back to the creator when the voider cannot be read
            String voidedBy_Name = createdBy_Name;
            String voidedBy_userName = createdBy_userName;
            // When voidedByJSON is empty the parse fails, the exception is caught, and the
            // creator's name from above is used as the voider.
            if (voidedBy == null)
            {
            	try {
					JSONObject jObj = new JSONObject(voidedByJSON);
					voidedBy_Name = jObj.getString("name");
					voidedBy_userName = jObj.getString("username");
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            else
            {
            	voidedBy_Name = voidedBy.getName();
        		voidedBy_userName = voidedBy.getUsername();
            }

            if (voidedBy_userName.equalsIgnoreCase(userName))
            {
                voidedDetails = "voided on " + strParse + " by me";
            }
            else
            {
                voidedDetails = "voided on " + strParse + " by " + voidedBy_Name;
            }
        }

        if (isExtraNeed)
        {
            voidedDetails = voidedDetails + "\r\n" + createDetails;
        }
        else
        {
        	// For a record that is not voided, voidedDetails is still "", so this picks the
        	// creation text; with isExtraNeed the result for such a record begins with a bare CR
        	// LF.
        	voidedDetails = getIsVoided() ? voidedDetails : createDetails;
        }

        return voidedDetails;
	}
	
	/**
	 * Returns the toString JSON text of whichever party is not userEmail; both holders must be set
	 * and have non-null emails.
	 */
	public String getOther(String userEmail)
	{
        String receiverEmail = receiver.getEmail();
        String senderEmail = sender.getEmail();
        
        String strRet = "";
        
        // For multiparty records the user is matched only against the sender: any user other than
        // the sender gets the sender's text.
        if (getIsMultiParty())
        {
        	strRet = senderEmail.equalsIgnoreCase(userEmail) ? receiver.toString() : sender.toString();
        }
        else
        {
        	// In this branch getIsMultiParty() is already false, so the choice rests on the
        	// receiver match: the sender's text if the user is the receiver, otherwise the
        	// receiver's.
        	strRet = (userEmail.equalsIgnoreCase(receiverEmail) && !getIsMultiParty()) ? sender.toString() : receiver.toString();
        }
        
        return strRet;
    }
	
	/**
	 * Same party choice as getOther, returning the other party's email instead of the full text.
	 */
	public String getOtherEmail (String userEmail)
	{
        String receiverEmail = receiver.getEmail();
        String senderEmail = sender.getEmail();
        
        String strRet = "";
        
        if (getIsMultiParty())
        {
        	strRet = senderEmail.equalsIgnoreCase(userEmail) ? receiverEmail : senderEmail;
        }
        else
        {
        	strRet = (userEmail.equalsIgnoreCase(receiverEmail) && !getIsMultiParty()) ? senderEmail : receiverEmail;
        }
        
        return strRet;
    }
	
	/**
	 * Maps the type code and whether userEmail is the sender to DEBTOR or CREDITOR. For example
	 * type 0 or 3 makes the sender a debtor, and type 1 or 2 makes the sender a creditor; the
	 * other party gets the opposite code.
	 */
	public int getRole(String userEmail)
	{
        String senderEmail = sender.getEmail();
        
        int role = 0;
        
        switch (getType())
        {
        	case 0:
        	case 3:

        		role = userEmail.equalsIgnoreCase(senderEmail) ? DEBTOR : CREDITOR;
                break;
            case 1:
            case 2:

            	role = userEmail.equalsIgnoreCase(senderEmail) ? CREDITOR : DEBTOR;
                break;
        }
        
        return role;
	}
	
	/**
	 * Splits the stored URL on every run of 40 lowercase hex characters and returns the last piece
	 * without its first character; for a URL ending in such a run followed by "-photo.png" the
	 * last piece is "-photo.png" and the result is "photo.png".
	 */
	public String getImageName()
	{
		// This reads the field, not getImageUrl, so _imageUrl must be non-null.
		String[] pieces = _imageUrl.split("[0-9a-f]{40}");
		// With no hex run in the URL, the whole URL minus its first character is returned; an
		// empty last piece makes substring(1) throw.
		return pieces[pieces.length - 1].substring(1);
	}
}
