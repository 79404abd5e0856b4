/*
 * Keeps a single app-wide store over three SQLite tables opened through TalnoRiaSQLiteHelper:
 * name_value for string settings, txn_value for transactions and friend_value for friends. Writers
 * flatten Transaction and Friend objects into ContentValues. Transaction readers rebuild a JSON
 * text from each row and let a Jackson ObjectMapper turn it into a Transaction, while friend
 * readers pass cursor columns straight to the Friend constructor. initInstance has to run before
 * getInstance returns anything but null, and it also fills the static context that the transaction
 * writers use to look up the current user. Each method that touches the database is synchronized
 * on the instance and opens the database through the helper on each call.
 */
package com.talnoria.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnoria.android.core.TalnoRiaApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row keys are derived, not stored as given: _id is the int hashCode of the setting name, the
 * transaction objectId or the friend email, and lookups recompute it the same way. For example
 * "abc".hashCode() is 97*31*31 + 98*31 + 99 = 96354, so a lookup for "abc" uses the where clause
 * _id=96354. A hash can be negative, and that still forms a valid clause such as _id=-5.
 */
public class TalnoRiaDataSource
{
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Created once by the constructor and shared by all methods. Most of them close it after their
	 * work, and the next getReadableDatabase or getWritableDatabase call opens the database again.
	 */
	private TalnoRiaSQLiteHelper dbHelper;
	/**
	 * Set by the constructor and read by setTxnValue and updateTxnValue. Both cast its application
	 * context to TalnoRiaApp to get the current user's email.
	 */
	public static Context context;
	
	/**
	 * Null until initInstance runs and again after clear, so getInstance can return null.
	 */
	private static TalnoRiaDataSource instance = null;
	/**
	 * Column order for name_value reads; getValue takes the stored value from index 1.
	 */
	private String[] allColumns = {"_id", "value"};
	/**
	 * The order here fixes every cursor index the transaction readers use: 1 object_id, 2
	 * multiparty_id, 3 updated_at, 4 created_at, 5 voided_at, 6 amount, 7 type, 8 message, 9
	 * is_voided, 10 is_multiparty, 11 created_by, 12 voided_by, 13 sender, 14 receiver, 16
	 * happenedAt, 17 currency, 18 imageUrl. Index 15, other, is only filtered on in queries and is
	 * not read back. Inserting or moving a name here shifts these indices in every reader.
	 */
	private String[] transactionColumns = {"_id", 
										   "object_id",
										   "multiparty_id",
										   "updated_at",
										   "created_at",
										   "voided_at",
										   "amount",
										   "type",
										   "message",
										   "is_voided",
										   "is_multiparty",
										   "created_by",
										   "voided_by",
										   "sender",
										   "receiver",
										   "other",
										   "happenedAt",
										   "currency",
										   "imageUrl"};
	
	/**
	 * The order fixes the friend readers' indices. Indices 1 through 9 go to the Friend
	 * constructor as strings in order, and 10 and 11 are the 1/0 notification and email flags. 12
	 * is the balance JSON and 13 the integer status, then come 14 profilePic, 15 fbuid and 16
	 * transferDetails.
	 */
	private String[] friendColumns = {"_id",
										   "object_id",
										   "email",
										   "created_at",
										   "updated_at",
										   "last_transacted",
										   "username",
										   "name",
										   "firstname",
										   "lastname",
										   "disable_notifications",
										   "stop_emails",
										   "balance",
										   "status",
										   "profilePic",
										   "fbuid",
										   "transferDetails"};

	/**
	 * Only initInstance calls this. Besides building the helper, it overwrites the static context,
	 * so whichever context builds the instance is the one the transaction writers later use.
	 */
	private TalnoRiaDataSource(Context context)
	{
		TalnoRiaDataSource.context = context;
		
		dbHelper = new TalnoRiaSQLiteHelper(context);
	}

	/**
	 * Builds the instance only when none exists. A later call with another context changes
	 * nothing, neither the instance nor the static context, until clear has been called.
	 */
	public static void initInstance(Context context)
	{
		if (instance == null)
		{
			instance = new TalnoRiaDataSource(context);
		}
	}

	/**
	 * Returns whatever initInstance stored. That is null before the first initInstance and after
	 * clear, so callers depend on that call order.
	 */
	public static TalnoRiaDataSource getInstance()
	{
		return instance;
	}
	
	/**
	 * Only drops the reference. The static context keeps its value, and the next initInstance
	 * makes a new instance with a fresh helper.
	 */
	public static void clear()
	{
		instance = null;
	}
	
	/**
	 * Returns the helper shared with every method here, not a new one.
	 */
	public TalnoRiaSQLiteHelper getDBHelper()
	{
		return dbHelper;
	}
	
	/**
	 * Stores a value for name. With isOverride true, an existing row is updated in place and a new
	 * row is inserted only when the update changed nothing. With isOverride false the method goes
	 * straight to the insert, so what happens to an existing row for the same name then depends on
	 * the table schema in TalnoRiaSQLiteHelper.
	 */
	public synchronized void setNameValue (String name, String value, boolean isOverride)
	{
		// The short-circuit order matters: updateNameValue runs only when isOverride is true. If
		// isOverride is true and a row exists, the update returns true, the condition is false and
		// nothing is inserted. If isOverride is true and no row exists, the update returns false
		// and the insert runs.
		if (!isOverride || !updateNameValue(name, value)) // either override is false or update failed
		{
			database = dbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			// This is the same hash key that updateNameValue and getValue compute for their where
			// clause, so the three methods must derive _id identically.
			values.put("_id", name.hashCode());
			values.put("value", value);
			database.insert("name_value", null, values);
			
			// Closed only inside this branch. When the update path succeeded instead,
			// updateNameValue has already closed the helper.
			dbHelper.close();
		}
	}

	/**
	 * Rewrites value for the row whose _id is the name's hash and reports whether at least one row
	 * changed. A false result means no row had that key, which setNameValue treats as the signal
	 * to insert.
	 */
	public synchronized boolean updateNameValue (String name, String value)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// Putting _id again writes the same number the where clause matches, so the key of the row
		// does not change.
		values.put("_id", name.hashCode());
		values.put("value", value);
		int affectedRows = database.update("name_value", values, "_id=" + name.hashCode(), null);

		dbHelper.close();
		
		return (affectedRows > 0);
	}
	
	/**
	 * Returns the stored value for name, or null when the query yields no cursor or no matching
	 * row.
	 */
	public synchronized String getValue (String name)
	{
		String result;
		
		database = dbHelper.getReadableDatabase();

		Cursor cursor = database.query("name_value", allColumns, "_id=" + name.hashCode(), null, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			result = null;
		}
		else
		{
			// Positions on the first row before getString reads it. On an empty cursor moveToFirst
			// returns false, and the count check below takes the null branch.
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if name is not found in the database
			{
				result = null;
			}
			else
			{
				result = cursor.getString(1);
				dbHelper.close();
			}
		}

		return result;
	}
	
	/**
	 * Lists every transaction whose currency column equals _currency, newest updated_at first,
	 * parsing each row's JSON text into a Transaction. No rows give an empty list, and only a null
	 * cursor gives null. A row whose JSON fails to parse still adds a null element, because txn
	 * stays null when readValue throws.
	 */
	public synchronized ArrayList<Transaction> getAllTxns (String _currency)
	{
		ObjectMapper mapper = new ObjectMapper();
		// With this turned off, JSON keys that Transaction has no property for are skipped.
		// Otherwise readValue would throw and the row would become a null entry.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		ArrayList<Transaction> allTxns = new ArrayList<Transaction>();
		
		database = dbHelper.getReadableDatabase();
		
		// The currency is passed as a bound argument. The ordering compares the stored updated_at
		// values, so rows come newest first only as far as those values sort in time order.
		Cursor cursor = database.query("txn_value", transactionColumns, "currency=?", new String[] {_currency}, null, null, "updated_at DESC");
		
		if (cursor == null) // checks if query is unsuccessful
		{
			allTxns = null;
		}
		else
		{
			if (cursor.getCount() > 0)
			{
				// A fresh cursor sits before the first row, so moveToNext lands on row 0 first. It
				// then visits each row once until it returns false.
				while (cursor.moveToNext())
				{
					Transaction txn = null;
			    	
			    	boolean isVoided;
			    	boolean isMultiParty;
			    	String voidedBy = null, multiPartyID = null;
			    	
			    	// setTxnValue writes 1 or 0; any stored value other than 1 reads as not
			    	// voided.
			    	if (cursor.getInt(9) == 1)
			    	{
			    		isVoided = true;
			    	}
			    	else
			    	{
			    		isVoided = false;
			    	}
			    	
			    	if (cursor.getInt(10) == 1)
			    	{
			    		isMultiParty = true;
			    		// multiparty_id is read only when the flag is 1, so the multiparty block
			    		// further down appears only for those rows.
			    		multiPartyID = cursor.getString(2);
			    	}
			    	else
			    	{
			    		isMultiParty = false;
			    	}
			    	
			    	// created_by, sender and receiver are spliced into the JSON without quotes.
			    	// The writers take this text from toString of the Transaction fields, and it
			    	// has to be a JSON value for readValue to succeed.
			    	String createdBy = cursor.getString (11);
			    	
			    	String sender = cursor.getString (13);
			    	
			    	String receiver = cursor.getString (14);
			    	
			    	// The message is quoted as a JSON string, with quotes, backslashes and control
			    	// characters such as line breaks escaped.
			    	String message = JSONObject.quote(cursor.getString (8));
			    	
			    	// An empty voided_by, which setTxnValue stores when voidedBy is null, means
			    	// there are no void details. The same test below decides whether the void,
			    	// voidedAt and voidedBy keys are written.
			    	if (cursor.getString(12).length() > 0)
			    	{
			    		voidedBy = cursor.getString(12);
			    	}

			    	// objectId, updatedAt and createdAt are wrapped in quotes, while amount and
			    	// type go in bare, so their stored text must be a JSON number or literal. With
			    	// a stored amount of 12.5 and type of 1, the lines read "amount": 12.5 and
			    	// "type": 1.
			    	String txnJSONString = "{\n" + " \"objectId\": \"" + cursor.getString(1) + "\",\n";
			    	
			    	txnJSONString = txnJSONString + " \"updatedAt\": \"" + cursor.getString(3) + "\",\n";
			    	
			    	txnJSONString = txnJSONString + " \"amount\": " + cursor.getString(6) + ",\n";
			    	
			    	txnJSONString = txnJSONString + " \"type\": " + cursor.getString(7) + ",\n";
			    	
			    	txnJSONString = txnJSONString + " \"createdAt\": \"" + cursor.getString(4) + "\",\n";
			    	
			    	// The message key is added only for a non-empty message. It uses the escaped
			    	// form from above, so quotes or line breaks in the text cannot end the JSON
			    	// string early.
			    	if (cursor.getString(8).length() > 0)
			    	{
			    		txnJSONString = txnJSONString + " \"message\": " + message + ",\n";
			    	}
			    	
			    	// currency and imageUrl are optional, and each ends with a comma; that is
			    	// valid because sender always follows them.
			    	if (cursor.getString(17) != null && cursor.getString(17).length() > 0)
			    	{
			    		txnJSONString = txnJSONString + " \"currency\": \"" + cursor.getString(17) + "\",\n";
			    	}
			    	
			    	if (cursor.getString(18) != null && cursor.getString(18).length() > 0)
			    	{
			    		txnJSONString = txnJSONString + " \"imageUrl\": \"" + cursor.getString(18) + "\",\n";
			    	}
			    	
			    	txnJSONString = txnJSONString + " \"sender\": " + sender + ",\n";

			    	txnJSONString = txnJSONString + " \"receiver\": " + receiver + ",\n";
			    	
			    	// createdBy is the last key that is always written, and it has no trailing
			    	// comma. Each optional block below starts with its own comma, so the object
			    	// stays valid whichever blocks are present. With no void details, no
			    	// happenedAt and no multiparty, the text ends with the createdBy value and a
			    	// closing brace.
			    	txnJSONString = txnJSONString + " \"createdBy\": " + createdBy;
			    	
			    	// The void block is written only when voided_by is non-empty, even though
			    	// is_voided supplies the void value. voidedAt is nested as an object with an
			    	// iso key, the same shape happenedAt uses below.
			    	if (cursor.getString(12).length() > 0)
			    	{
				    	txnJSONString = txnJSONString + ",\n";

			    		txnJSONString = txnJSONString + " \"void\": " + isVoided + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"voidedAt\": {\n \"iso\": \"" + cursor.getString(5) + "\"\n},\n";
				    	
				    	txnJSONString = txnJSONString + " \"voidedBy\": " + voidedBy;
			    	}

			    	// happenedAt is optional and wrapped as an object with an iso key, like
			    	// voidedAt.
			    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
			    	{
				    	txnJSONString = txnJSONString + ",\n";
			    		txnJSONString = txnJSONString + " \"happenedAt\": {\n \"iso\": \"" + cursor.getString(16) + "\"\n}";
			    	}
			    	
			    	if (isMultiParty)
			    	{
				    	txnJSONString = txnJSONString + ",\n";
				    	
			    		// The multiparty id goes in as a nested object with an objectId key.
			    		txnJSONString = txnJSONString + " \"multiparty\": {\n \"objectId\": \"" + multiPartyID + "\"\n}";
			    	}
			    	
			    	txnJSONString = txnJSONString + "\n}";
			    	
			    	try
					{
						// Jackson's JsonParseException and JsonMappingException are subclasses of
						// IOException, so they have to be caught before it. In all three cases the
						// error is only printed and txn stays null.
						txn = mapper.readValue(txnJSONString, Transaction.class);
					}
					catch (JsonParseException e)
					{
						e.printStackTrace();
					}
					catch (JsonMappingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
			    	
			    	// Added whether or not parsing worked, which is how null elements reach the
			    	// list.
			    	allTxns.add(txn);
				}
			}
			
			// Runs for both an empty and a non-empty result, since it sits after the count check.
			dbHelper.close();
		}
		
		return allTxns;
	}
	
	/**
	 * Sets the currency column of every transaction row to _currency, one update per row.
	 */
	public synchronized void updateAllTxnsWithCurrency (String _currency)
	{
		database = dbHelper.getWritableDatabase();
		
		Cursor cursor = database.query("txn_value", transactionColumns, null, null, null, null, null);
		
		if (cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				String txnObjectID = cursor.getString(1);
				
				ContentValues values = new ContentValues();
				values.put("currency", _currency);
				
				// txnObjectID.hashCode() gives the same _id that setTxnValue derived from
				// getObjectId, so each update targets the row being visited.
				database.update("txn_value", values, "_id=" + txnObjectID.hashCode(), null);
			}
		}
		
		dbHelper.close();
	}
	
	/**
	 * Looks up one transaction by the hash of objectId and rebuilds it with the same JSON assembly
	 * as getAllTxns. Returns null when the query yields no cursor, when no row matches, or when
	 * readValue fails.
	 */
	public synchronized Transaction getTxnWithObjectId (String objectId)
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Transaction txn = null;
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("txn_value", transactionColumns, "_id=" + objectId.hashCode(), null, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			txn = null;
		}
		else
		{
			// Moves onto the single expected row before any column is read.
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if objectid is not found in the database
			{
				txn = null;
			}
			else
			{
			    	boolean isVoided;
			    	boolean isMultiParty;
			    	String voidedBy = null, multiPartyID = null;
			    	
			    	if (cursor.getInt(9) == 1)
			    	{
			    		isVoided = true;
			    	}
			    	else
			    	{
			    		isVoided = false;
			    	}
			    	
			    	if (cursor.getInt(10) == 1)
			    	{
			    		isMultiParty = true;
			    		multiPartyID = cursor.getString(2);
			    	}
			    	else
			    	{
			    		isMultiParty = false;
			    	}
			    	
			    	String createdBy = cursor.getString (11);
			    	
			    	String sender = cursor.getString (13);
			    	
			    	String receiver = cursor.getString (14);
			    	
			    	String message = JSONObject.quote(cursor.getString (8));

			    	if (cursor.getString(12).length() > 0)
			    	{
			    		voidedBy = cursor.getString(12);
			    	}
			    	
			    	String txnJSONString = "{\n" + " \"objectId\": \"" + cursor.getString(1) + "\",\n";
			    	
			    	txnJSONString = txnJSONString + " \"updatedAt\": \"" + cursor.getString(3) + "\",\n";
			    	
			    	txnJSONString = txnJSONString + " \"amount\": " + cursor.getString(6) + ",\n";
			    	
			    	txnJSONString = txnJSONString + " \"type\": " + cursor.getString(7) + ",\n";
			    	
			    	txnJSONString = txnJSONString + " \"createdAt\": \"" + cursor.getString(4) + "\",\n";
			    	
			    	if (cursor.getString(8).length() > 0)
			    	{
			    		txnJSONString = txnJSONString + " \"message\": " + message + ",\n";
			    	}
			    	
			    	if (cursor.getString(17) != null && cursor.getString(17).length() > 0)
			    	{
			    		txnJSONString = txnJSONString + " \"currency\": \"" + cursor.getString(17) + "\",\n";
			    	}
			    	
			    	if (cursor.getString(18) != null && cursor.getString(18).length() > 0)
			    	{
			    		txnJSONString = txnJSONString + " \"imageUrl\": \"" + cursor.getString(18) + "\",\n";
			    	}
			    	
			    	txnJSONString = txnJSONString + " \"sender\": " + sender + ",\n";

			    	txnJSONString = txnJSONString + " \"receiver\": " + receiver + ",\n";
			    	
			    	txnJSONString = txnJSONString + " \"createdBy\": " + createdBy;
			    	
			    	if (cursor.getString(12).length() > 0)
			    	{
				    	txnJSONString = txnJSONString + ",\n";

			    		txnJSONString = txnJSONString + " \"void\": " + isVoided + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"voidedAt\": {\n \"iso\": \"" + cursor.getString(5) + "\"\n},\n";
				    	
				    	txnJSONString = txnJSONString + " \"voidedBy\": " + voidedBy;
			    	}
			    	
			    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
			    	{
				    	txnJSONString = txnJSONString + ",\n";
			    		txnJSONString = txnJSONString + " \"happenedAt\": {\n \"iso\": \"" + cursor.getString(16) + "\"\n}";
			    	}
			    	
			    	if (isMultiParty)
			    	{
				    	txnJSONString = txnJSONString + ",\n";
				    	
			    		txnJSONString = txnJSONString + " \"multiparty\": {\n \"objectId\": \"" + multiPartyID + "\"\n}";
			    	}
			    	
			    	txnJSONString = txnJSONString + "\n}";

					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					
					try
					{
						txn = mapper.readValue(txnJSONString, Transaction.class);
					}
					catch (JsonParseException e)
					{
						e.printStackTrace();
					}
					catch (JsonMappingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					dbHelper.close();
			}
		}
		
		return txn;
	}
	
	/**
	 * Reports whether a transaction row exists with _id equal to the hash of objectId. It checks
	 * the key only and does not compare the stored object_id text.
	 */
	public synchronized boolean isTxnExist (String objectId)
	{
		boolean result;
		
		database = dbHelper.getReadableDatabase();
	
		Cursor cursor = database.query("txn_value", transactionColumns, "_id=" + objectId.hashCode(), null, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			result = false;
		}
		else
		{
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if objectid is not found in the database
			{
				result = false;
			}
			else
			{
				result = true;
				dbHelper.close();
			}
		}
	
		return result;
	}
	
	/**
	 * Inserts a transaction row. getObjectId, createdBy, sender and receiver must be non-null,
	 * because they are hashed or turned into strings directly. Filling the other column needs
	 * initInstance to have run and TalnoRiaApp.getCurrentUser to return a user.
	 */
	public synchronized void setTxnValue (Transaction txn)
	{
		int isVoided, isMultiParty;
		
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		// Booleans are stored as 1 or 0, matching the readers' == 1 tests.
		if (txn.getIsVoided())
		{
			isVoided = 1;
		}
		else
		{
			isVoided = 0;
		}
		
		if (txn.getIsMultiParty())
		{
			isMultiParty = 1;
		}
		else
		{
			isMultiParty = 0;
		}
		
		String voidedByString;
		
		// A null voidedBy is stored as an empty string, which the readers take to mean no void
		// block. updateTxnValue stores getVoidedByJSON in that case instead.
		if (txn.voidedBy == null)
		{
			voidedByString = "";
		}
		else
		{
			voidedByString = txn.voidedBy.toString();
		}
		
		// The key is the hash of the objectId, the same value isTxnExist, getTxnWithObjectId and
		// the update methods recompute.
		values.put("_id", txn.getObjectId().hashCode());
		values.put("object_id", txn.getObjectId());
		values.put("multiparty_id", txn.getMultiPartyID());
		values.put("updated_at", txn.getUpdatedAt());
		values.put("created_at", txn.getCreatedAt());
		values.put("voided_at", txn.getVoidedAt());
		values.put("amount", txn.getAmount());
		values.put("type", txn.getType());
		values.put("message", txn.getMessage());
		values.put("is_voided", isVoided);
		values.put("is_multiparty", isMultiParty);
		values.put("created_by", txn.createdBy.toString());
		values.put("voided_by", voidedByString);
		values.put("sender", txn.sender.toString());
		values.put("receiver", txn.receiver.toString());
		// "other" comes from the transaction compared against the email of TalnoRiaApp.getCurrentUser().
		// getAllTxnByFriend, getAllTxnByUser and getTotalTxnCountOfFriend filter on this column.
		// It reads the static context, so initInstance must have run first.
		values.put("other", txn.getOtherEmail(((TalnoRiaApp) TalnoRiaDataSource.context.getApplicationContext()).getCurrentUser().getEmail()));
		values.put("happenedAt", txn.getHappenedAt());
		values.put("currency", txn.getCurrency());
		values.put("imageUrl", txn.getImageUrl());
		database.insert("txn_value", null, values);

		dbHelper.close();
	}

	/**
	 * Rewrites every column of the row whose _id is the hash of the transaction's objectId.
	 * Returns true when a row changed; false means no row had that key.
	 */
	public synchronized boolean updateTxnValue (Transaction txn)
	{
		int isVoided, isMultiParty;
		
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		if (txn.getIsVoided())
		{
			isVoided = 1;
		}
		else
		{
			isVoided = 0;
		}
		
		if (txn.getIsMultiParty())
		{
			isMultiParty = 1;
		}
		else
		{
			isMultiParty = 0;
		}
		
		String voidedByString;
		
		// Unlike setTxnValue, a null voidedBy falls back to getVoidedByJSON. The stored voided_by,
		// and with it whether readers emit the void block, therefore follows that method's result.
		if (txn.voidedBy == null)
		{
			voidedByString = txn.getVoidedByJSON();
		}
		else
		{
			voidedByString = txn.voidedBy.toString();
		}
		
		values.put("_id", txn.getObjectId().hashCode());
		values.put("object_id", txn.getObjectId());
		values.put("multiparty_id", txn.getMultiPartyID());
		values.put("updated_at", txn.getUpdatedAt());
		values.put("created_at", txn.getCreatedAt());
		values.put("voided_at", txn.getVoidedAt());
		values.put("amount", txn.getAmount());
		values.put("type", txn.getType());
		values.put("message", txn.getMessage());
		values.put("is_voided", isVoided);
		values.put("is_multiparty", isMultiParty);
		values.put("created_by", txn.createdBy.toString());
		values.put("voided_by", voidedByString);
		values.put("sender", txn.sender.toString());
		values.put("receiver", txn.receiver.toString());
		// other is recomputed against the current user's email on every update, so it reflects
		// whoever is the current user when the update runs.
		values.put("other", txn.getOtherEmail(((TalnoRiaApp) TalnoRiaDataSource.context.getApplicationContext()).getCurrentUser().getEmail()));
		values.put("happenedAt", txn.getHappenedAt());
		values.put("currency", txn.getCurrency());
		values.put("imageUrl", txn.getImageUrl());
		int affectedRows = database.update("txn_value", values, "_id=" + txn.getObjectId().hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}

	/**
	 * Changes only is_voided. The getAllNonVoided queries filter on this column directly. The
	 * rebuilt Transaction, however, gets a void key only when voided_by is non-empty, so this flag
	 * alone does not add one.
	 */
	public synchronized boolean updateTxnIsVoided (String objectId, boolean isVoided)
	{
		int bitSign;

		// Maps the boolean to the 1/0 form the readers test.
		if (isVoided)
			bitSign = 1;
		else
			bitSign = 0;
		
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("is_voided", bitSign);
		
		int affectedRows = database.update("txn_value", values, "_id=" + objectId.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}

	/**
	 * Sets only updated_at. Transaction lists are ordered by this column, so the change moves the
	 * row within those lists.
	 */
	public synchronized boolean updateTxnUpdatedAt (String objectId, String updatedAt)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("updated_at", updatedAt);
		
		int affectedRows = database.update("txn_value", values, "_id=" + objectId.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}

	/**
	 * Sets only voided_at, which readers emit as voidedAt.iso only when voided_by is non-empty.
	 */
	public synchronized boolean updateTxnVoidedAt (String objectId, String voidedAt)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("voided_at", voidedAt);
		
		int affectedRows = database.update("txn_value", values, "_id=" + objectId.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	/**
	 * Collects the keys of every friend's balance JSON, each currency once, reading all friends
	 * through getAllFriends. The nested call takes the same monitor again, which Java allows
	 * because synchronized locks are reentrant.
	 */
	public synchronized ArrayList<String> getCurrenciesWithFriends ()
	{
		ArrayList<String> currencies = new ArrayList<String>();
		
		ArrayList<Friend> friends = getAllFriends();
		
		for (Friend f : friends)
		{
			try
			{
				// getBalances supplies the stored JSON text. If it fails to parse, that friend
				// contributes no keys and the loop goes on with the next one.
				JSONObject json = new JSONObject(f.getBalances());
				Iterator<String> iterator = json.keys();
				
				while (iterator.hasNext())
				{
					String key = iterator.next();
					
					// The contains check keeps duplicates out. One friend with USD and EUR keys
					// and another with only USD yield USD and EUR once each.
					if (!currencies.contains(key))
					{
						currencies.add(key);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return currencies;
	}

	/**
	 * Returns every friend ordered by last_transacted, newest first. An empty table gives an empty
	 * list, and only a null cursor gives null.
	 */
	public synchronized ArrayList<Friend> getAllFriends ()
	{
		ArrayList<Friend> allFriends = new ArrayList<Friend>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("friend_value", friendColumns, null, null, null, null, "last_transacted DESC");
		
		if (cursor == null) // checks if query is unsuccessful
		{
			allFriends = null;
		}
		else
		{
			if (cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
			    	boolean disableNotifications;
			    	boolean stopEmails;
			    	String profilePic = null;
			    	String fbuid = null;
			    	String transferDetails = "";
			    	
			    	// Flags are stored as 1/0; anything other than 1 reads as false.
			    	if (cursor.getInt(10) == 1)
			    	{
			    		disableNotifications = true;
			    	}
			    	else
			    	{
			    		disableNotifications = false;
			    	}
			    	
			    	if (cursor.getInt(11) == 1)
			    	{
			    		stopEmails = true;
			    	}
			    	else
			    	{
			    		stopEmails = false;
			    	}
			    	
			    	// Empty or null profilePic and fbuid become null, while transferDetails falls
			    	// back to an empty string.
			    	if (cursor.getString(14) != null && cursor.getString(14).length() > 0)
			    	{
			    		profilePic = cursor.getString(14);
			    	}
			    	
			    	if (cursor.getString(15) != null && cursor.getString(15).length() > 0)
			    	{
			    		fbuid = cursor.getString(15);
			    	}
			    	
			    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
			    	{
			    		transferDetails = cursor.getString(16);
			    	}
			    	
			    	// If the balance text is not valid JSON, the error is printed and the Friend
			    	// is built with null balances.
			    	JSONObject balances = null;
					try
					{
						balances = new JSONObject(cursor.getString(12));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

			    	// Arguments follow friendColumns: indices 1 to 9 in column order, the two
			    	// flags and the parsed balances. Then come status from index 13 as an int,
			    	// profilePic, fbuid and transferDetails.
			    	Friend friend = new Friend(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), disableNotifications, stopEmails, balances, cursor.getInt(13), profilePic, fbuid, transferDetails);
			    	
			    	allFriends.add(friend);
				}
			}

			dbHelper.close();
		}
		
		return allFriends;
	}
	
	/**
	 * Keeps only friends whose raw balance text contains currency anywhere. SQLite's LIKE ignores
	 * ASCII case by default and treats % and _ as wildcards, so a currency of US also matches text
	 * containing USD.
	 */
	public synchronized ArrayList<Friend> getAllFriends (String currency)
	{
		ArrayList<Friend> allFriends = new ArrayList<Friend>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("friend_value", friendColumns, "balance LIKE ?", new String[] {"%" + currency + "%"}, null, null, "last_transacted DESC");
		
		if (cursor == null) // checks if query is unsuccessful
		{
			allFriends = null;
		}
		else
		{
			if (cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
			    	boolean disableNotifications;
			    	boolean stopEmails;
			    	String profilePic = null;
			    	String fbuid = null;
			    	String transferDetails = "";
			    	
			    	if (cursor.getInt(10) == 1)
			    	{
			    		disableNotifications = true;
			    	}
			    	else
			    	{
			    		disableNotifications = false;
			    	}
			    	
			    	if (cursor.getInt(11) == 1)
			    	{
			    		stopEmails = true;
			    	}
			    	else
			    	{
			    		stopEmails = false;
			    	}
			    	
			    	if (cursor.getString(14) != null && cursor.getString(14).length() > 0)
			    	{
			    		profilePic = cursor.getString(14);
			    	}
			    	
			    	if (cursor.getString(15) != null && cursor.getString(15).length() > 0)
			    	{
			    		fbuid = cursor.getString(15);
			    	}
			    	
			    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
			    	{
			    		transferDetails = cursor.getString(16);
			    	}
			    	
			    	JSONObject balances = null;
					try
					{
						balances = new JSONObject(cursor.getString(12));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

			    	Friend friend = new Friend(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), disableNotifications, stopEmails, balances, cursor.getInt(13), profilePic, fbuid, transferDetails);
			    	
			    	allFriends.add(friend);
				}
			}

			dbHelper.close();
		}
		
		return allFriends;
	}
	
	/**
	 * Returns at most limit friends, newest last_transacted first. The number goes into the LIMIT
	 * clause as text, so 5 gives up to five rows and 0 gives an empty list. A negative value
	 * places no upper bound in SQLite.
	 */
	public synchronized ArrayList<Friend> getFriendsByLimit (int limit)
	{
		ArrayList<Friend> allFriends = new ArrayList<Friend>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("friend_value", friendColumns, null, null, null, null, "last_transacted DESC", String.valueOf(limit));
		
		if (cursor == null) // checks if query is unsuccessful
		{
			allFriends = null;
		}
		else
		{
			if (cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
			    	boolean disableNotifications;
			    	boolean stopEmails;
			    	String profilePic = null;
			    	String fbuid = null;
			    	String transferDetails = "";
			    	
			    	if (cursor.getInt(10) == 1)
			    	{
			    		disableNotifications = true;
			    	}
			    	else
			    	{
			    		disableNotifications = false;
			    	}
			    	
			    	if (cursor.getInt(11) == 1)
			    	{
			    		stopEmails = true;
			    	}
			    	else
			    	{
			    		stopEmails = false;
			    	}
			    	
			    	if (cursor.getString(14) != null && cursor.getString(14).length() > 0)
			    	{
			    		profilePic = cursor.getString(14);
			    	}
			    	
			    	if (cursor.getString(15) != null && cursor.getString(15).length() > 0)
			    	{
			    		fbuid = cursor.getString(15);
			    	}
			    	
			    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
			    	{
			    		transferDetails = cursor.getString(16);
			    	}
			    	
			    	JSONObject balances = null;
					try
					{
						balances = new JSONObject(cursor.getString(12));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

			    	Friend friend = new Friend(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), disableNotifications, stopEmails, balances, cursor.getInt(13), profilePic, fbuid, transferDetails);
			    	
			    	allFriends.add(friend);
				}
			}
			
			dbHelper.close();
		}
		
		return allFriends;
	}
	
	/**
	 * Inserts a friend row keyed by the hash of the email. getFriendWithEmail, isFriendExist and
	 * the update methods can then find it from the email alone.
	 */
	public synchronized void setFriendValue (Friend friend)
	{
		int disableNotifications, stopEmails;
		
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		if (friend.getDisableNotifications())
		{
			disableNotifications = 1;
		}
		else
		{
			disableNotifications = 0;
		}
		
		if (friend.getStopEmails())
		{
			stopEmails = 1;
		}
		else
		{
			stopEmails = 0;
		}
		
		values.put("_id", friend.getEmail().hashCode());
		values.put("object_id", friend.getObjectId());
		values.put("email", friend.getEmail());
		values.put("created_at", friend.getCreatedAt());
		values.put("updated_at", friend.getUpdatedAt());
		values.put("last_transacted", friend.getLastTransacted());
		values.put("username", friend.getUsername());
		values.put("name", friend.getName());
		values.put("firstname", friend.getFirstName());
		values.put("lastname", friend.getLastName());
		values.put("disable_notifications", disableNotifications);
		values.put("stop_emails", stopEmails);
		values.put("balance", friend.getBalances());
		values.put("status", friend.getStatus());
		values.put("fbuid", friend.getFbuid());
		values.put("transferDetails", friend.getTransferDetails());
		
		// profilePic is put only when non-null; otherwise the column gets whatever default the
		// table defines.
		if (friend.getProfilePic() != null)
		{
			values.put("profilePic", friend.getProfilePic());
		}

		database.insert("friend_value", null, values);

		dbHelper.close();
	}
	
	/**
	 * Rewrites the friend row keyed by the email's hash and returns true when a row changed. The
	 * email itself is the key, so a Friend whose email differs from the stored one updates
	 * nothing.
	 */
	public synchronized boolean updateFriendValue (Friend friend)
	{
		int disableNotifications, stopEmails;
		
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		if (friend.getDisableNotifications())
		{
			disableNotifications = 1;
		}
		else
		{
			disableNotifications = 0;
		}
		
		if (friend.getStopEmails())
		{
			stopEmails = 1;
		}
		else
		{
			stopEmails = 0;
		}

		values.put("_id", friend.getEmail().hashCode());
		values.put("object_id", friend.getObjectId());
		values.put("email", friend.getEmail());
		values.put("created_at", friend.getCreatedAt());
		values.put("updated_at", friend.getUpdatedAt());
		values.put("last_transacted", friend.getLastTransacted());
		values.put("username", friend.getUsername());
		values.put("name", friend.getName());
		values.put("firstname", friend.getFirstName());
		values.put("lastname", friend.getLastName());
		values.put("disable_notifications", disableNotifications);
		values.put("stop_emails", stopEmails);
		values.put("balance", friend.getBalances());
		values.put("status", friend.getStatus());
		values.put("fbuid", friend.getFbuid());
		values.put("transferDetails", friend.getTransferDetails());
		
		// With a null profilePic the column is left out of the update, so the stored picture stays
		// as it was.
		if (friend.getProfilePic() != null)
		{
			values.put("profilePic", friend.getProfilePic());
		}

		int affectedRows = database.update("friend_value", values, "_id=" + friend.getEmail().hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}

	/**
	 * Sets the integer status that the readers take from index 13.
	 */
	public synchronized boolean updateFriendStatus (String email, int status)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		int affectedRows = database.update("friend_value", values, "_id=" + email.hashCode(), null);

		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	// balances is the friend's balance JSON text, as Friend.getBalances gives it.
	public synchronized boolean updateFriendBalance (String email, String balances)
	{
		// The friend readers and getCurrenciesWithFriends parse this text, and
		// getAllFriends(currency) searches it as plain text. It has to be a JSON object for the
		// readers to yield balances.
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("balance", balances);
		
		int affectedRows = database.update("friend_value", values, "_id=" + email.hashCode(), null);

		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	/**
	 * Changes last_transacted, the sort key of every friend list here, so the friend moves within
	 * those lists.
	 */
	public synchronized boolean updateFriendLastTransacted (String email, String lastTransacted)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("last_transacted", lastTransacted);
		
        int affectedRows = database.update("friend_value", values, "_id=" + email.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	/**
	 * Stored as 1/0 so the readers' == 1 test on index 10 reads it back as the same boolean.
	 */
	public synchronized boolean updateFriendDisableNotifications (String email, boolean disableNotifications)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("disable_notifications", disableNotifications ? 1 : 0);
		
        int affectedRows = database.update("friend_value", values, "_id=" + email.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	/**
	 * Stored as 1/0 so the readers' == 1 test on index 11 reads it back as the same boolean.
	 */
	public synchronized boolean updateFriendStopEmails (String email, boolean stopEmails)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("stop_emails", stopEmails ? 1 : 0);
		
        int affectedRows = database.update("friend_value", values, "_id=" + email.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	/**
	 * Stores url as profilePic. An empty string reads back as a null profilePic, because the
	 * readers keep only non-empty values.
	 */
	public synchronized boolean updateFriendProfilePic (String email, String url)
	{
		database = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("profilePic", url);
		
        int affectedRows = database.update("friend_value", values, "_id=" + email.hashCode(), null);
		
		dbHelper.close();
		
		return affectedRows > 0;
	}
	
	/**
	 * Counts transaction rows whose other column equals otherEmail, across all currencies and
	 * including voided ones. A null cursor leaves the count at 0.
	 */
	public synchronized int getTotalTxnCountOfFriend (String otherEmail)
	{
		int count = 0;
		
		database = dbHelper.getReadableDatabase();

		String query = "SELECT COUNT(*) FROM txn_value WHERE other=?";
		
		Cursor cursor = database.rawQuery(query, new String[] {otherEmail});
		
		if (cursor != null)
		{
			// COUNT(*) returns exactly one row, so one moveToNext puts the cursor on it.
			cursor.moveToNext();
			count = cursor.getInt(0);
		}
		
		return count;
	}
	
	/**
	 * Lists transactions whose other column is otherEmail in the given currency, newest updated_at
	 * first, built with the same JSON assembly as getAllTxns. Unlike getAllTxns, no matching rows
	 * give null rather than an empty list, so callers have to check for null.
	 */
	public synchronized ArrayList<Transaction> getAllTxnByFriend (String otherEmail, String _currency)
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		ArrayList<Transaction> allFriendTxns = new ArrayList<Transaction>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("txn_value", transactionColumns, "other=? AND currency=?", new String[] {otherEmail, _currency}, null, null, "updated_at DESC");
		
		if (cursor == null) // checks if query is unsuccessful
		{
			allFriendTxns = null;
		}
		else
		{
			if (cursor.getCount() == 0) // checks if no transaction is found in the database
			{
				allFriendTxns = null;
			}
			else
			{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						// Starts null, so a row whose JSON fails to parse adds a null element, as
						// in getAllTxns.
						Transaction txn = null;

				    	boolean isVoided;
				    	boolean isMultiParty;
				    	String voidedBy = null, multiPartyID = null;
				    	
				    	if (cursor.getInt(9) == 1)
				    	{
				    		isVoided = true;
				    	}
				    	else
				    	{
				    		isVoided = false;
				    	}
				    	
				    	if (cursor.getInt(10) == 1)
				    	{
				    		isMultiParty = true;
				    		multiPartyID = cursor.getString(2);
				    	}
				    	else
				    	{
				    		isMultiParty = false;
				    	}
				    	
				    	String createdBy = cursor.getString (11);
				    	
				    	String sender = cursor.getString (13);
				    	
				    	String receiver = cursor.getString (14);
				    	
				    	String message = JSONObject.quote(cursor.getString (8));

				    	if (cursor.getString(12).length() > 0)
				    	{
				    		voidedBy = cursor.getString(12);
				    	}

				    	String txnJSONString = "{\n" + " \"objectId\": \"" + cursor.getString(1) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"updatedAt\": \"" + cursor.getString(3) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"amount\": " + cursor.getString(6) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"type\": " + cursor.getString(7) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdAt\": \"" + cursor.getString(4) + "\",\n";
				    	
				    	if (cursor.getString(8).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"message\": " + message + ",\n";
				    	}
				    	
				    	if (cursor.getString(17) != null && cursor.getString(17).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"currency\": \"" + cursor.getString(17) + "\",\n";
				    	}
				    	
				    	if (cursor.getString(18) != null && cursor.getString(18).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"imageUrl\": \"" + cursor.getString(18) + "\",\n";
				    	}
				    	
				    	txnJSONString = txnJSONString + " \"sender\": " + sender + ",\n";

				    	txnJSONString = txnJSONString + " \"receiver\": " + receiver + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdBy\": " + createdBy;
				    	
				    	if (cursor.getString(12).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";

				    		txnJSONString = txnJSONString + " \"void\": " + isVoided + ",\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedAt\": {\n \"iso\": \"" + cursor.getString(5) + "\"\n},\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedBy\": " + voidedBy;
				    	}
				    	
				    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
				    		txnJSONString = txnJSONString + " \"happenedAt\": {\n \"iso\": \"" + cursor.getString(16) + "\"\n}";
				    	}
				    	
				    	if (isMultiParty)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
					    	
				    		txnJSONString = txnJSONString + " \"multiparty\": {\n \"objectId\": \"" + multiPartyID + "\"\n}";
				    	}
				    	
				    	txnJSONString = txnJSONString + "\n}";

				    	mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				    	
						try
						{
							txn = mapper.readValue(txnJSONString, Transaction.class);
						}
						catch (JsonParseException e)
						{
							e.printStackTrace();
						}
						catch (JsonMappingException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
				    	
				    	allFriendTxns.add(txn);
					}
				}
				
				dbHelper.close();
			}
		}
		
		return allFriendTxns;
	}
	
	/**
	 * Works like getAllTxnByFriend but keeps only rows with is_voided equal to 0, the value
	 * setTxnValue writes for a non-voided transaction. No matching rows still give null.
	 */
	public synchronized ArrayList<Transaction> getAllNonVoidedTxnByFriend (String otherEmail, String _currency)
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		ArrayList<Transaction> allFriendTxns = new ArrayList<Transaction>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("txn_value", transactionColumns, "other=? AND is_voided = 0 AND currency=?", new String[] {otherEmail, _currency}, null, null, "updated_at DESC");
		
		if (cursor == null) // checks if query is unsuccessful
		{
			allFriendTxns = null;
		}
		else
		{
			if (cursor.getCount() == 0) // checks if no transaction is found in the database
			{
				allFriendTxns = null;
			}
			else
			{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						Transaction txn = null;

				    	boolean isVoided;
				    	boolean isMultiParty;
				    	String voidedBy = null, multiPartyID = null;
				    	
				    	if (cursor.getInt(9) == 1)
				    	{
				    		isVoided = true;
				    	}
				    	else
				    	{
				    		isVoided = false;
				    	}
				    	
				    	if (cursor.getInt(10) == 1)
				    	{
				    		isMultiParty = true;
				    		multiPartyID = cursor.getString(2);
				    	}
				    	else
				    	{
				    		isMultiParty = false;
				    	}
				    	
				    	String createdBy = cursor.getString (11);
				    	
				    	String sender = cursor.getString (13);
				    	
				    	String receiver = cursor.getString (14);
				    	
				    	String message = JSONObject.quote(cursor.getString (8));

				    	if (cursor.getString(12).length() > 0)
				    	{
				    		voidedBy = cursor.getString(12);
				    	}

				    	String txnJSONString = "{\n" + " \"objectId\": \"" + cursor.getString(1) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"updatedAt\": \"" + cursor.getString(3) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"amount\": " + cursor.getString(6) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"type\": " + cursor.getString(7) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdAt\": \"" + cursor.getString(4) + "\",\n";
				    	
				    	if (cursor.getString(8).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"message\": " + message + ",\n";
				    	}
				    	
				    	if (cursor.getString(17) != null && cursor.getString(17).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"currency\": \"" + cursor.getString(17) + "\",\n";
				    	}
				    	
				    	if (cursor.getString(18) != null && cursor.getString(18).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"imageUrl\": \"" + cursor.getString(18) + "\",\n";
				    	}
				    	
				    	txnJSONString = txnJSONString + " \"sender\": " + sender + ",\n";

				    	txnJSONString = txnJSONString + " \"receiver\": " + receiver + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdBy\": " + createdBy;
				    	
				    	if (cursor.getString(12).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";

				    		txnJSONString = txnJSONString + " \"void\": " + isVoided + ",\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedAt\": {\n \"iso\": \"" + cursor.getString(5) + "\"\n},\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedBy\": " + voidedBy;
				    	}
				    	
				    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
				    		txnJSONString = txnJSONString + " \"happenedAt\": {\n \"iso\": \"" + cursor.getString(16) + "\"\n}";
				    	}
				    	
				    	if (isMultiParty)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
					    	
				    		txnJSONString = txnJSONString + " \"multiparty\": {\n \"objectId\": \"" + multiPartyID + "\"\n}";
				    	}
				    	
				    	txnJSONString = txnJSONString + "\n}";
				    	
				    	mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				    	
						try
						{
							txn = mapper.readValue(txnJSONString, Transaction.class);
						}
						catch (JsonParseException e)
						{
							e.printStackTrace();
						}
						catch (JsonMappingException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
				    	
				    	allFriendTxns.add(txn);
					}
				}
				
				dbHelper.close();
			}
		}
		
		return allFriendTxns;
	}
	
	/**
	 * Lists transactions in the given currency whose other column is anything but otherEmail,
	 * newest updated_at first. In SQL a NULL other makes other!=? unknown, so such rows are left
	 * out too.
	 */
	public synchronized ArrayList<Transaction> getAllTxnByUser (String otherEmail, String _currency)
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		ArrayList<Transaction> allFriendTxns = new ArrayList<Transaction>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("txn_value", transactionColumns, "other!=? AND currency=?", new String[] {otherEmail, _currency}, null, null, "updated_at DESC");
		
		if (cursor != null && cursor.getCount() != 0) // an unsuccessful or empty query returns the empty list
		{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						Transaction txn = null;

				    	boolean isVoided;
				    	boolean isMultiParty;
				    	String voidedBy = null, multiPartyID = null;
				    	
				    	if (cursor.getInt(9) == 1)
				    	{
				    		isVoided = true;
				    	}
				    	else
				    	{
				    		isVoided = false;
				    	}
				    	
				    	if (cursor.getInt(10) == 1)
				    	{
				    		isMultiParty = true;
				    		multiPartyID = cursor.getString(2);
				    	}
				    	else
				    	{
				    		isMultiParty = false;
				    	}
				    	
				    	String createdBy = cursor.getString (11);
				    	
				    	String sender = cursor.getString (13);
				    	
				    	String receiver = cursor.getString (14);

				    	String message = JSONObject.quote(cursor.getString (8));
				    	
				    	if (cursor.getString(12).length() > 0)
				    	{
				    		voidedBy = cursor.getString(12);
				    	}

				    	String txnJSONString = "{\n" + " \"objectId\": \"" + cursor.getString(1) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"updatedAt\": \"" + cursor.getString(3) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"amount\": " + cursor.getString(6) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"type\": " + cursor.getString(7) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdAt\": \"" + cursor.getString(4) + "\",\n";
				    	
				    	if (cursor.getString(8).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"message\": " + message + ",\n";
				    	}
				    	
				    	if (cursor.getString(17) != null && cursor.getString(17).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"currency\": \"" + cursor.getString(17) + "\",\n";
				    	}
				    	
				    	if (cursor.getString(18) != null && cursor.getString(18).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"imageUrl\": \"" + cursor.getString(18) + "\",\n";
				    	}
				    	
				    	txnJSONString = txnJSONString + " \"sender\": " + sender + ",\n";

				    	txnJSONString = txnJSONString + " \"receiver\": " + receiver + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdBy\": " + createdBy;
				    	
				    	if (cursor.getString(12).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";

				    		txnJSONString = txnJSONString + " \"void\": " + isVoided + ",\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedAt\": {\n \"iso\": \"" + cursor.getString(5) + "\"\n},\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedBy\": " + voidedBy;
				    	}

				    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
				    		txnJSONString = txnJSONString + " \"happenedAt\": {\n \"iso\": \"" + cursor.getString(16) + "\"\n}";
				    	}
				    	
				    	if (isMultiParty)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
					    	
				    		txnJSONString = txnJSONString + " \"multiparty\": {\n \"objectId\": \"" + multiPartyID + "\"\n}";
				    	}
				    	
				    	txnJSONString = txnJSONString + "\n}";
				    	
				    	try
						{
							txn = mapper.readValue(txnJSONString, Transaction.class);
						}
						catch (JsonParseException e)
						{
							e.printStackTrace();
						}
						catch (JsonMappingException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
				    	
				    	allFriendTxns.add(txn);
					}
				}
				
				dbHelper.close();
		}
		
		return allFriendTxns;
	}
	
	/**
	 * Combines the filters of getAllTxnByUser with is_voided = 0. Like that method, it returns an
	 * empty list rather than null when nothing matches.
	 */
	public synchronized ArrayList<Transaction> getAllNonVoidedTxnByUser (String otherEmail, String _currency)
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		ArrayList<Transaction> allFriendTxns = new ArrayList<Transaction>();
		
		database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query("txn_value", transactionColumns, "other!=? AND is_voided = 0 AND currency=?", new String[] {otherEmail, _currency}, null, null, "updated_at DESC");
		
		if (cursor != null && cursor.getCount() != 0) // an unsuccessful or empty query returns the empty list
		{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						Transaction txn = null;

				    	boolean isVoided;
				    	boolean isMultiParty;
				    	String voidedBy = null, multiPartyID = null;
				    	
				    	if (cursor.getInt(9) == 1)
				    	{
				    		isVoided = true;
				    	}
				    	else
				    	{
				    		isVoided = false;
				    	}
				    	
				    	if (cursor.getInt(10) == 1)
				    	{
				    		isMultiParty = true;
				    		multiPartyID = cursor.getString(2);
				    	}
				    	else
				    	{
				    		isMultiParty = false;
				    	}
				    	
				    	String createdBy = cursor.getString (11);
				    	
				    	String sender = cursor.getString (13);
				    	
				    	String receiver = cursor.getString (14);

				    	String message = JSONObject.quote(cursor.getString (8));
				    	
				    	if (cursor.getString(12).length() > 0)
				    	{
				    		voidedBy = cursor.getString(12);
				    	}

				    	String txnJSONString = "{\n" + " \"objectId\": \"" + cursor.getString(1) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"updatedAt\": \"" + cursor.getString(3) + "\",\n";
				    	
				    	txnJSONString = txnJSONString + " \"amount\": " + cursor.getString(6) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"type\": " + cursor.getString(7) + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdAt\": \"" + cursor.getString(4) + "\",\n";
				    	
				    	if (cursor.getString(8).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"message\": " + message + ",\n";
				    	}
				    	
				    	if (cursor.getString(17) != null && cursor.getString(17).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"currency\": \"" + cursor.getString(17) + "\",\n";
				    	}
				    	
				    	if (cursor.getString(18) != null && cursor.getString(18).length() > 0)
				    	{
				    		txnJSONString = txnJSONString + " \"imageUrl\": \"" + cursor.getString(18) + "\",\n";
				    	}
				    	
				    	txnJSONString = txnJSONString + " \"sender\": " + sender + ",\n";

				    	txnJSONString = txnJSONString + " \"receiver\": " + receiver + ",\n";
				    	
				    	txnJSONString = txnJSONString + " \"createdBy\": " + createdBy;
				    	
				    	if (cursor.getString(12).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";

				    		txnJSONString = txnJSONString + " \"void\": " + isVoided + ",\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedAt\": {\n \"iso\": \"" + cursor.getString(5) + "\"\n},\n";
					    	
					    	txnJSONString = txnJSONString + " \"voidedBy\": " + voidedBy;
				    	}
				    	
				    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
				    		txnJSONString = txnJSONString + " \"happenedAt\": {\n \"iso\": \"" + cursor.getString(16) + "\"\n}";
				    	}
				    	
				    	if (isMultiParty)
				    	{
					    	txnJSONString = txnJSONString + ",\n";
					    	
				    		txnJSONString = txnJSONString + " \"multiparty\": {\n \"objectId\": \"" + multiPartyID + "\"\n}";
				    	}
				    	
				    	txnJSONString = txnJSONString + "\n}";
				    	
				    	try
						{
							txn = mapper.readValue(txnJSONString, Transaction.class);
						}
						catch (JsonParseException e)
						{
							e.printStackTrace();
						}
						catch (JsonMappingException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
				    	
				    	allFriendTxns.add(txn);
					}
				}
				
				dbHelper.close();
		}
		
		return allFriendTxns;
	}
	
	/**
	 * Finds a friend by the stored object_id text through a bound argument rather than by hash. If
	 * several rows share it, moveToFirst takes the first one the query returns. Returns null for
	 * no cursor or no match.
	 */
	public synchronized Friend getFriendWithObjectId (String friendObjectId)
	{
		Friend friend;
		
		database = dbHelper.getReadableDatabase();
	
		Cursor cursor = database.query("friend_value", friendColumns, "object_id=?", new String[] {friendObjectId}, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			friend = null;
		}
		else
		{
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if objectid is not found in the database
			{
				friend = null;
			}
			else
			{
		    	boolean disableNotifications;
		    	boolean stopEmails;
		    	String profilePic = null;
		    	String fbuid = null;
		    	String transferDetails = "";
		    	
		    	if (cursor.getInt(10) == 1)
		    	{
		    		disableNotifications = true;
		    	}
		    	else
		    	{
		    		disableNotifications = false;
		    	}
		    	
		    	if (cursor.getInt(11) == 1)
		    	{
		    		stopEmails = true;
		    	}
		    	else
		    	{
		    		stopEmails = false;
		    	}
		    	
		    	if (cursor.getString(14) != null && cursor.getString(14).length() > 0)
		    	{
		    		profilePic = cursor.getString(14);
		    	}
		    	
		    	if (cursor.getString(15) != null && cursor.getString(15).length() > 0)
		    	{
		    		fbuid = cursor.getString(15);
		    	}
		    	
		    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
		    	{
		    		transferDetails = cursor.getString(16);
		    	}
		    	
		    	JSONObject balances = null;
				try
				{
					balances = new JSONObject(cursor.getString(12));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

		    	friend = new Friend(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), disableNotifications, stopEmails, balances, cursor.getInt(13), profilePic, fbuid, transferDetails);
		    	
		    	dbHelper.close();
			}
		}
		
		return friend;
	}
	
	/**
	 * Finds a friend by the hash of email, the same key setFriendValue wrote; returns null when no
	 * row has it.
	 */
	public synchronized Friend getFriendWithEmail (String email)
	{
		Friend friend;
		
		database = dbHelper.getReadableDatabase();
	
		Cursor cursor = database.query("friend_value", friendColumns, "_id=" + email.hashCode(), null, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			friend = null;
		}
		else
		{
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if email is not found in the database
			{
				friend = null;
			}
			else
			{
		    	boolean disableNotifications;
		    	boolean stopEmails;
		    	String profilePic = null;
		    	String fbuid = null;
		    	String transferDetails = "";
		    	
		    	if (cursor.getInt(10) == 1)
		    	{
		    		disableNotifications = true;
		    	}
		    	else
		    	{
		    		disableNotifications = false;
		    	}
		    	
		    	if (cursor.getInt(11) == 1)
		    	{
		    		stopEmails = true;
		    	}
		    	else
		    	{
		    		stopEmails = false;
		    	}
		    	
		    	if (cursor.getString(14) != null && cursor.getString(14).length() > 0)
		    	{
		    		profilePic = cursor.getString(14);
		    	}
		    	
		    	if (cursor.getString(15) != null && cursor.getString(15).length() > 0)
		    	{
		    		fbuid = cursor.getString(15);
		    	}
		    	
		    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
		    	{
		    		transferDetails = cursor.getString(16);
		    	}
		    	
		    	JSONObject balances = null;
				try
				{
					balances = new JSONObject(cursor.getString(12));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

		    	friend = new Friend(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), disableNotifications, stopEmails, balances, cursor.getInt(13), profilePic, fbuid, transferDetails);
		    	
		    	dbHelper.close();
			}
		}
		
		return friend;
	}
	
	/**
	 * Finds a friend whose fbuid column equals _fbuid. String.valueOf on a null String gives the
	 * text null, so a null argument matches only a row whose stored fbuid is that literal text.
	 */
	public synchronized Friend getFriendWithFbuid (String _fbuid)
	{
		Friend friend;
		
		database = dbHelper.getReadableDatabase();
	
		Cursor cursor = database.query("friend_value", friendColumns, "fbuid=?", new String[] {String.valueOf(_fbuid)}, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			friend = null;
		}
		else
		{
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if fbuid is not found in the database
			{
				friend = null;
			}
			else
			{
		    	boolean disableNotifications;
		    	boolean stopEmails;
		    	String profilePic = null;
		    	// This local is refilled from index 15 as in the other readers, so the returned
		    	// Friend carries the stored fbuid, not the argument.
		    	String fbuid = null;
		    	String transferDetails = "";
		    	
		    	if (cursor.getInt(10) == 1)
		    	{
		    		disableNotifications = true;
		    	}
		    	else
		    	{
		    		disableNotifications = false;
		    	}
		    	
		    	if (cursor.getInt(11) == 1)
		    	{
		    		stopEmails = true;
		    	}
		    	else
		    	{
		    		stopEmails = false;
		    	}
		    	
		    	if (cursor.getString(14) != null && cursor.getString(14).length() > 0)
		    	{
		    		profilePic = cursor.getString(14);
		    	}
		    	
		    	if (cursor.getString(15) != null && cursor.getString(15).length() > 0)
		    	{
		    		fbuid = cursor.getString(15);
		    	}
		    	
		    	if (cursor.getString(16) != null && cursor.getString(16).length() > 0)
		    	{
		    		transferDetails = cursor.getString(16);
		    	}
		    	
		    	JSONObject balances = null;
				try
				{
					balances = new JSONObject(cursor.getString(12));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

		    	friend = new Friend(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), disableNotifications, stopEmails, balances, cursor.getInt(13), profilePic, fbuid, transferDetails);
		    	
		    	dbHelper.close();
			}
		}
		
		return friend; 
	}
	
	/**
	 * Reports whether a friend row exists for the hash of email. Like isTxnExist, it compares the
	 * key only.
	 */
	public synchronized boolean isFriendExist (String email)
	{
		boolean result;
		
		database = dbHelper.getReadableDatabase();
	
		Cursor cursor = database.query("friend_value", friendColumns, "_id=" + email.hashCode(), null, null, null, null);
		
		if (cursor == null) // checks if query is unsuccessful
		{
			result = false;
		}
		else
		{
			cursor.moveToFirst();
			
			if (cursor.getCount() == 0) // checks if email is not found in the database
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
	
		return result;
	}
}
