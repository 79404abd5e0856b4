/*
 * Supplies grid cells that show friends as selectable entries, each with a short display name, an
 * avatar and a border. The list passed in as selected runs parallel to friends: the entry at the
 * same position picks the look of each cell. selected must therefore hold at least as many entries
 * as friends. The current user's own entry takes its name from the app's current user rather than
 * from the Friend record.
 */
package com.talnoria.android.util;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Friend;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FriendImageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Friend> friends;
	private ArrayList<Boolean> selected;
	
	public FriendImageAdapter(Context c, ArrayList<Friend> friends, ArrayList<Boolean> selected){
		
		context = c;
		this.friends = friends;
		this.selected = selected;
		
	}
	
	@Override
	public int getCount() {
		
		return friends.size();
		
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// The inflater is looked up on every call, even when convertView is reused.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View gridView;
		
		// A cell is inflated only when none is passed in, and its content is set on every call, so
		// a recycled convertView shows the friend at this position.
		if (convertView == null) {
			
			gridView = inflater.inflate(R.layout.friend_grid, null);
		} else
			gridView = convertView;
		LinearLayout layout = (LinearLayout)gridView.findViewById(R.id.friend_layout);
		ImageView iv = (ImageView)gridView.findViewById(R.id.friend_avpic);
		TextView tv = (TextView)gridView.findViewById(R.id.name);
		// The match ignores case. An entry whose email equals the current user's email is labelled
		// from the current user's profile.
		if (!friends.get(position).getEmail().equalsIgnoreCase(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail())) {
			// A full name equal to the first name, ignoring case, shows the username instead.
			if (friends.get(position).getName().equalsIgnoreCase(friends.get(position).getFirstName())){
				tv.setText(friends.get(position).getUsername());
			} else {
				if (friends.get(position).getLastName().length() > 0) {
					// Builds the first name plus the last name's initial, for example first "Ana"
					// and last "smith" become "Ana S.".
					tv.setText(new StringBuilder().append(friends.get(position).getFirstName()).append(" ").append(friends.get(position).getLastName().substring(0, 1).toUpperCase()).append(".").toString());
				} else {
					tv.setText(friends.get(position).getFirstName());
				}
			}
		} else {
			// Applies the same first-name-plus-initial rule to the current user, falling back to
			// the first name alone when the last name is empty.
			if (((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getLastName().length() > 0) {
				tv.setText(new StringBuilder().append(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getFirstName()).append(" ").append(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getLastName().substring(0, 1).toUpperCase()).append(".").toString());
			} else {
				tv.setText(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getFirstName());
			}
		}
		
		// A selected cell gets the colour default avatar, bold text and the selected border. Any
		// other cell gets the plain avatar, light text and the unselected border. The avatar set
		// here stays unless a load below replaces it.
		if(selected.get(position))
		{
			iv.setImageDrawable(gridView.getResources().getDrawable(R.drawable.default_avpic_color));
			tv.setTextColor(gridView.getResources().getColor(R.color.bold_text));
			layout.setBackgroundDrawable(gridView.getResources().getDrawable(R.drawable.selected_border));
		} else {
			iv.setImageDrawable(gridView.getResources().getDrawable(R.drawable.default_avpic));
			tv.setTextColor(gridView.getResources().getColor(R.color.light_text));
			layout.setBackgroundDrawable(gridView.getResources().getDrawable(R.drawable.unselected_border));
		}
		
		// The entry named "Me" loads the Facebook picture by id only when connected. Otherwise
		// it keeps the default image set above.
		if (friends.get(position).getName().equalsIgnoreCase("Me")) {
			if (((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().isFacebookConnected()) {
				String fb_id = ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getFacebookId();
				ImageLoader imageLoader = ImageLoader.getInstance();
    			imageLoader.displayImage("https://graph.facebook.com/"+fb_id+"/picture/", iv);
			}
		} else {
			String email = friends.get(position).getEmail();
			// When the stored email does not match the email pattern and a non-empty Facebook uid
			// exists, the uid is used as the image key instead.
			if(!Patterns.EMAIL_ADDRESS.matcher(email).matches() && friends.get(position).getFbuid()!=null && friends.get(position).getFbuid().length()>0)
				email = friends.get(position).getFbuid();
			// The selected flag is passed along with the key.
			ImageUtil.replaceFriendImage(iv, email, selected.get(position));			
		}

		return gridView;
		
	}

}
