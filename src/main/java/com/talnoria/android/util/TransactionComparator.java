/*
 * Orders transactions oldest first by one moment each: the void time for a voided one, the update
 * time for a voided one with no voiding data, and the creation time otherwise.
 */
package com.talnoria.android.util;

import com.talnoria.android.data.Transaction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class TransactionComparator implements Comparator<Transaction> {

	@Override
	public int compare(Transaction t1, Transaction t2) {
		// A new formatter is made on each call, so no parse state is shared between comparisons;
		// the 'Z' is matched as literal text, so both times parse in the same default zone.
		final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		Date t1Date = null;
		Date t2Date = null;
		String t1Str = "";
		String t2Str = "";
		if(t1.getIsVoided()){
			if(t1.getVoidedByJSON().length() < 1 && t1.voidedBy == null){
				t1Str = t1.getUpdatedAt();
			}else {
				t1Str = t1.getVoidedAt();
			}
		}else {
			t1Str = t1.getCreatedAt();
		}
		if(t2.getIsVoided()){
			if(t2.getVoidedByJSON().length() < 1 && t2.voidedBy == null){
				t2Str = t2.getUpdatedAt();
			}else {
				t2Str = t2.getVoidedAt();
			}
		}else {
			t2Str = t2.getCreatedAt();
		}
		// Shorten timestamps that are longer than the expected format
		if(t1Str.length()>24) {
			t1Str = t1Str.substring(0, 23);
			t1Str += "Z";
		}
		if(t2Str.length()>24) {
			t2Str = t2Str.substring(0, 23);
			t2Str += "Z";
		}
		try {
			t1Date = formatter.parse(t1Str);
			t2Date = formatter.parse(t2Str);
		} catch (ParseException e) {
			e.printStackTrace();
			// timestamps of one form sort as their text does
			return t1Str.compareTo(t2Str);
		}
		return t1Date.compareTo(t2Date);
	}
}
