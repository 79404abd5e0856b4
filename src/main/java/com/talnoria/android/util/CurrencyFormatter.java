/*
 * Converts between currency codes, names and symbols through Constants.CURRENCIES, a JSON object
 * keyed by code whose entries hold "name" and "symbol", and formats amounts for display. Failed
 * lookups print the stack trace and return the input.
 */
package com.talnoria.android.util;

import android.util.Log;

import com.talnoria.android.data.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;

public class CurrencyFormatter {
	
	/**
	 * Example: a code whose symbol is "€" and the value -1234.567 give abs 1234.567, rounded
	 * 1234.57, "1,234.57", then "€ 1,234.57"; the sign is always dropped.
	 */
	public static String format(String currency, double value) {
		// use the currency's symbol if one is known
		try {
			// An unknown code stays as it is and is shown before the amount instead of a symbol.
			currency = Constants.CURRENCIES.getJSONObject(currency).getString("symbol");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String transactionAmountWithCurrency = "";
		
		double absValue = Math.abs(value);
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 1.005 becomes
		// 1.005 and rounds HALF_UP to 1.01.
		BigDecimal bd = BigDecimal.valueOf(absValue);
	    bd = bd.setScale(2, RoundingMode.HALF_UP);
	    
		String amountToDisplay = getCurrencyFormat(bd.doubleValue());
		
		// A null currency returns the bare amount.
		if(currency == null) {
			Log.d("symbol", "is null");
			return amountToDisplay;
		}
		
		// The space goes right after the symbol, whatever the symbol's length.
		transactionAmountWithCurrency = 
				new StringBuilder(
					currency + amountToDisplay)
						.insert(currency.length()," ").toString();
		
		return transactionAmountWithCurrency;
	}
	
	public static String getCurrencyFormat(double amount) {
		// The US format gives comma grouping and two decimals: 1234.5 becomes "$1,234.50" and then
		// "1,234.50".
		NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
		
		String formatted = formatter.format(amount);
		if(formatted.contains("$")) {
			// replaceAll takes a regex, so the dollar sign is escaped.
			formatted = formatted.replaceAll("\\$", "");
		}
		
		return formatted;
	}
	
	public static String getCurrencySymbolFromName(String currency) {
    	// Linear, case-insensitive scan by name; with no match the input is returned unchanged.
    	Iterator<String> iter = Constants.CURRENCIES.keys();
    	String name = "";
    	String symbol = "";

    	while (iter.hasNext()) {
    		String key = iter.next();
    		try {
    			name = Constants.CURRENCIES.getJSONObject(key).get("name").toString();
    			symbol = Constants.CURRENCIES.getJSONObject(key).get("symbol").toString();
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    		if(name.equalsIgnoreCase(currency)) {
    			currency = symbol;
    			break;
    		}
		}
		return currency;
	}
	
	public static String getCurrencySymbolFromCode(String code) {
		try {
			// An unknown code is returned as given.
			return Constants.CURRENCIES.getJSONObject(code).get("symbol").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
    }
	
	public static String getCurrencyNameFromCode(String code) {
		String name = code;
		try {
			name = Constants.CURRENCIES.getJSONObject(code).get("name").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
    }
	
	/**
	 * optString yields "" for an entry without a name, which matches only an empty search name; an
	 * entry that is not an object stops the scan and returns the input.
	 */
	public static String getCurrencyCodeFromName(String currencyName) {
		String value = "";
    	Iterator<String> iter = Constants.CURRENCIES.keys();
    	while (iter.hasNext()) {
    		String key = iter.next();
    		try {
    			value = Constants.CURRENCIES.getJSONObject(key).optString("name");
    		} catch(JSONException ex) {
    			ex.printStackTrace();
    			return currencyName;
    		}
    		if(currencyName.equalsIgnoreCase(value)) {
    			currencyName = key;
    			break;
    		}
		}
		return currencyName;
	}
}
