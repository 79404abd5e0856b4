package com.talnoria.android.util;

import com.talnoria.android.data.Friend;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Sorts by last-transaction time, oldest first, or by display name. The mode is state and persists
 * across comparisons.
 */
public class FriendComparator implements Comparator<Friend> {
	
	private enum Mode{BY_NAME, BY_DATE};
	private Mode mMode = Mode.BY_DATE;
	
	@Override
	public int compare(Friend friend0, Friend friend1) 
	{
		if (mMode == Mode.BY_DATE) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			String date0String = friend0.getLastTransacted();
			String date1String = friend1.getLastTransacted();
			Date date0 = null;
			Date date1 = null;
			
			try {
				date0 = dateFormat.parse(date0String);
				date1 = dateFormat.parse(date1String);
			} catch (ParseException e) {
				e.printStackTrace();
				// timestamps of one form sort as their text does, after a missing one
				return date1String == null ? 1 : date0String.compareTo(date1String);
			} catch (NullPointerException e) {
				// a friend without a last transaction date comes before those with one, and by
				// name among them; the mode is set back so the rest of the sort stays by date
				if (date0String != null || date1String != null) return date0String == null ? -1 : 1;
				setMode(1);
				// The mode is now BY_NAME, so this recursion ends after one step.
				int byName = compare(friend0, friend1);
				setMode(0);
				return byName;
			}
			return date0.compareTo(date1);
		} else {
			String friend0Name;
			String friend1Name;
			// A null or empty name falls back to the email.
			if (friend0.getName() != null && !friend0.getName().equals("")) {
				friend0Name = friend0.getName();
			} else {
				friend0Name = friend0.getEmail();
			}
			if (friend1.getName() != null && !friend1.getName().equals("")) {
				friend1Name = friend1.getName();
			} else {
				friend1Name = friend1.getEmail();
			}
			return friend0Name.compareTo(friend1Name);
		}
		
	}
	
	/**
	 * 0 selects date order; any other value selects name order.
	 */
	public void setMode(int type) {
		if (type == 0) {
			mMode = Mode.BY_DATE;
		} else {
			mMode = Mode.BY_NAME;
		}
	}
}
