/*
 * Orders friends by the size of their balance in one currency, ignoring its sign, smallest first.
 */
package com.talnoria.android.util;

import com.talnoria.android.data.Friend;

import java.util.Comparator;

public class FriendBalanceComparator implements Comparator<Friend> 
{
	private String currency;
	
	public FriendBalanceComparator(String currency)
	{
		this.currency = currency;
	}
	
	@Override
	public int compare(Friend friend0, Friend friend1) 
	{
		// Balances of -30 and 20 become 30 and 20, so compare returns 1 and the first friend sorts
		// after the second.
		double val0 = Math.abs(friend0.getBalance(currency));
		double val1 = Math.abs(friend1.getBalance(currency));
		if (val0 < val1) {
			return -1;
		} else if (val0 > val1) {
			return 1;
		} else {
			return 0;
		}
	}

}
