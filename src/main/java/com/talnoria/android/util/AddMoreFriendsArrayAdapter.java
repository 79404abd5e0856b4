/*
 * Builds the rows of a list of friend entries: each row shows the entry's text, an avatar and a
 * delete control that asks the hosting AddMoreFriendsScreen to remove that position. The emails
 * and fbuids lists are parallel and read by position, so fbuids needs an entry wherever the text
 * is not an email address. The host changes the lists and then calls notifyDataSetChanged.
 */
package com.talnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.android.R;
import com.talnoria.android.ui.AddMoreFriendsScreen;

import java.util.ArrayList;

public class AddMoreFriendsArrayAdapter extends ArrayAdapter<String>{
	private final Context context;
	private ArrayList<String> fbuids;
	private ArrayList<String> emails;
	/**
	 * Each adapter has its own inflater, so none keeps a closed screen's context.
	 */
	private LayoutInflater inflater = null;

	public AddMoreFriendsArrayAdapter(Activity context, int resource, ArrayList<String> emails, ArrayList<String> fbuids) {
		super(context, resource, emails);
		this.context = context;
		this.emails = emails;
		this.fbuids = fbuids;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return emails.size();
	}

	public String getItem(int position) {
		return emails.get(position);
	}

	/**
	 * The id is the position, so an id shifts when an earlier row is removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
	
		// A recycled row is reused; inflating with the parent but attachToRoot false applies the
		// parent's layout params without adding the view twice.
		if(rowView == null) {
			rowView = inflater.inflate(R.layout.add_friend_list, parent, false);
		}

		ImageView avpic = (ImageView) rowView.findViewById(R.id.friend_avpic);
		TextView emailOrName = (TextView) rowView.findViewById(R.id.email_or_name);
		TextView cross = (TextView) rowView.findViewById(R.id.delete_button);
		
		String email = emails.get(position);
		
		// Picks the picture key: entry "Ana Lee" with fbuid "12345" loads the image by "12345",
		// while the text still shows "Ana Lee"; fbuid null or "0" keeps the entry itself.
		if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			if(fbuids.get(position) != null && !fbuids.get(position).equalsIgnoreCase("0")) {
				email = fbuids.get(position);
			}
		}

		ImageUtil.replaceFriendImage(avpic, email);

		emailOrName.setText(emails.get(position));
		
		// A new listener is set on every bind, so a recycled row removes its current position, not
		// the one it first showed.
		cross.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AddMoreFriendsScreen) context).removeFromList(position);
			}
		});
		
		return rowView;
	}
	
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();
	}
}
