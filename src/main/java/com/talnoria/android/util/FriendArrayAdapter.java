/*
 * Supplies list rows for friends, each showing an avatar, name, email and balance in the currency
 * chosen at construction. A friend whose name is null is drawn with a separate placeholder layout.
 * Each row type is told apart by whether the view contains R.id.friend_name, so a recycled view is
 * reused only when it has the layout the position needs.
 */
package com.talnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.android.R;
import com.talnoria.android.data.Friend;

import java.util.ArrayList;

public class FriendArrayAdapter extends ArrayAdapter<Friend>{

	private final Context context;
	private ArrayList<Friend> friends;
	private LayoutInflater inflater = null;
	private StringBuilder sb;
	private String currency;
	
	public FriendArrayAdapter(Activity activity, int textViewResourceId, ArrayList<Friend> friends, String currency) {
		
		super(activity, textViewResourceId, friends);
		this.context = activity;
		this.friends = friends;
		this.currency = currency;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Friend getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is just the position, so ids change when the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		if (friends.get(position).getName() == null)
		{
			// A recycled view is kept only if it is already a placeholder, meaning it lacks
			// friend_name. A friend row passed in here is replaced by a fresh placeholder.
			if (convertView == null || convertView.findViewById(R.id.friend_name) != null)
				view = inflater.inflate(R.layout.empty_data, parent, false);
		}
		else 
		{
			// The reverse check: a recycled placeholder has no friend_name, so a new friend row is
			// inflated in its place.
			if (convertView == null || convertView.findViewById(R.id.friend_name) == null)
				view = inflater.inflate(R.layout.friends_list, parent, false);
			
			ImageView avpic = (ImageView)view.findViewById(R.id.friend_avpic);
			TextView name = (TextView)view.findViewById(R.id.friend_name);
			TextView email = (TextView)view.findViewById(R.id.friend_email);
			TextView label = (TextView)view.findViewById(R.id.friend_txn_label);
			TextView value  = (TextView)view.findViewById(R.id.friend_txn_value);
				
			// The avatar is reset to the default before replaceFriendImage is asked for this
			// friend's image by email.
			ImageUtil.replaceImage(avpic, R.drawable.default_avpic_bordered);
			ImageUtil.replaceFriendImage(avpic, friends.get(position).getEmail());
	
			name.setText(friends.get(position).getName());
			email.setText(friends.get(position).getEmail());
			value.setText(CurrencyFormatter.format(currency, friends.get(position).getBalance(currency)));
			label.setText(friends.get(position).getDisplayStatus(currency));
			
			if(friends.get(position).getDisplayStatus(currency).startsWith("I owe"))
				label.setTextColor(context.getResources().getColor(R.color.spinner_i_owe));
			else if(friends.get(position).getDisplayStatus(currency).startsWith("owes me"))
				label.setTextColor(context.getResources().getColor(R.color.spinner_friend_owes));
			else
				label.setTextColor(context.getResources().getColor(R.color.light_text));
		}

		return view;			
	}
	
	@Override
	public void notifyDataSetChanged() {
		
		super.notifyDataSetChanged();
		
	}
}
