/*
 * Builds one read-only list row per person for a bill split equally: the name, an avatar, a
 * Facebook badge and the formatted share from amountList. The names, emails, Facebook ids and
 * amounts lists are read at the same position, so they need equal lengths. Rows are recycled,
 * which is why each visible part is reset before it is filled.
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
import com.talnoria.android.core.TalnoRiaApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SharedListSplitEquallyAdapter extends ArrayAdapter<String> {

	private final Context context;
	private ArrayList<String> names;
	private ArrayList<Double> amountList;
	private ArrayList<String> fbuids;
	private ArrayList<String> emails;
	private String currency;
	private LayoutInflater inflater = null;
	
	public SharedListSplitEquallyAdapter(Activity context, int textViewResourceId, ArrayList<String> names, ArrayList<String> emails, ArrayList<Double> amountList, ArrayList<String> fbuids, String currency) {
		super(context, textViewResourceId, names);
		this.context = context;
		this.names = names;
		this.emails = emails;
		this.fbuids = fbuids;
		this.amountList = amountList;
		this.currency = currency;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return this.names.size();
	}
	
    @Override
    public String getItem(int position) {
            return this.names.get(position);
    }
    
    @Override
    public long getItemId(int position){ 
        return position;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		
		if (convertView == null) {
			// Rows reuse convertView when one is given, so only the first use inflates the layout.
			convertView = inflater.inflate(R.layout.shared_list_split_equally, null);
		}
		
		final ImageView avpic = (ImageView) convertView.findViewById(R.id.friend_avpic);
		final ImageView fbIcon = (ImageView) convertView.findViewById(R.id.fb_icon);
		final TextView name = (TextView) convertView.findViewById(R.id.friend_name);
		final TextView value = (TextView) convertView.findViewById(R.id.friend_txn_value);
		// Hidden first so a recycled row loses the badge unless the check below shows it again.
		fbIcon.setVisibility(View.GONE);
		name.setText(names.get(position));
		// The default avatar first, so a recycled row shows no other friend's picture.
		ImageUtil.replaceImage(avpic, R.drawable.default_avpic);
		
		// The "Me" row, matched ignoring case, shows the current user's Facebook picture only when
		// that account is connected; otherwise it keeps the default avatar.
		if (names.get(position).equalsIgnoreCase("Me")) {
			if(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().isFacebookConnected()){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getFacebookId()+"/picture/", avpic);
			}
		} else {
			String email = emails.get(position);
			// With an invalid email and a Facebook id other than "0", the picture is looked up by
			// that id; for example, email "ann" with id "987" passes "987".
			if(!Patterns.EMAIL_ADDRESS.matcher(email).matches() && fbuids.get(position) != null && !fbuids.get(position).equalsIgnoreCase("0")){
				email = fbuids.get(position);
			}
			ImageUtil.replaceFriendImage(avpic, email);
		}
		
		// The badge shows for rows whose email is not valid or is a facebook.com address.
		if(!Patterns.EMAIL_ADDRESS.matcher(emails.get(position)).matches() || emails.get(position).contains("@facebook.com")){
			fbIcon.setVisibility(View.VISIBLE);
		}
		
		value.setText(CurrencyFormatter.format(currency, amountList.get(position)));
		
		return convertView;
	}
}
