/*
 * Builds one list row per person for entering that person's share of a shared bill by amount: a
 * name, an avatar, a Facebook badge and an editable amount field. The names, emails, Facebook ids
 * and amounts lists are read at the same position, so they need equal lengths. Edits go to the
 * hosting SharedBillSubmitScreen through updateField. The adapter calls it for the row that loses
 * its turn, either when another row gains focus or when the keyboard's done or next action fires.
 * The hosting Activity must be that screen or the casts fail.
 */
package com.talnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.ui.SharedBillSubmitScreen;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SharedListByAmountAdapter extends ArrayAdapter<String> {

	private final Context context;
	private ArrayList<String> names;
	private ArrayList<Double> amountList;
	private ArrayList<String> fbuids;
	private ArrayList<String> emails;
	private String currency;
	private LayoutInflater inflater = null;
	/**
	 * Position of the row whose amount field last gained focus, or -1 before any has; the next
	 * focus change reads it to know which row to send to updateField.
	 */
	private int currentlyFocused = -1;
	
	public SharedListByAmountAdapter(Activity context, int textViewResourceId, ArrayList<String> names, ArrayList<String> emails, ArrayList<Double> amountList, ArrayList<String> fbuids, String currency) {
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
    
    /**
     * Left empty, so calls here send no change notice to the list, and rows redraw only when the
     * list itself lays out again.
     */
    @Override
    public void notifyDataSetChanged() {
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.shared_list_by_amount, null);
		}
		
		final ImageView avpic = (ImageView) convertView.findViewById(R.id.friend_avpic);
		final ImageView fbIcon = (ImageView) convertView.findViewById(R.id.fb_icon);
		final TextView name = (TextView) convertView.findViewById(R.id.friend_name);
		final EditText value = (EditText) convertView.findViewById(R.id.friend_txn_value);
		// Reset before the check below, since a recycled row may still show the badge from another
		// person.
		fbIcon.setVisibility(View.GONE);
		name.setText(names.get(position));
		
		if (names.get(position).equalsIgnoreCase("Me")) {
			if(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().isFacebookConnected()){
				ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getFacebookId()+"/picture/", avpic);
			}
		} else {
			String email = emails.get(position);
			// A row whose email is not a valid address but has a Facebook id other than "0" looks
			// up its picture by that id instead; for example, email "bob" with id "12345" passes
			// "12345".
			if(!Patterns.EMAIL_ADDRESS.matcher(email).matches() && fbuids.get(position) != null && !fbuids.get(position).equalsIgnoreCase("0")){
				email = fbuids.get(position);
			}
			ImageUtil.replaceFriendImage(avpic, email);
		}
		
		// The badge marks rows with no valid email or with a facebook.com address.
		if(!Patterns.EMAIL_ADDRESS.matcher(emails.get(position)).matches() || emails.get(position).contains("@facebook.com")){
			fbIcon.setVisibility(View.VISIBLE);
		}
		
		value.setText(CurrencyFormatter.format(currency, amountList.get(position)));
		
		value.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.requestFocus();
			}
		});
		
		// Returning false lets the touch go on to the field's usual handling, so it still takes
		// focus and places the cursor.
		value.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Make the field focusable again when it is touched.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		
		value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText value = (EditText) v.findViewById(R.id.friend_txn_value);
				// Only a move to a different row counts; the previous row, if any, is committed
				// through updateField before this position is recorded.
				if(hasFocus && (SharedListByAmountAdapter.this.getCurrentlyFocused() != position)) {
					if(SharedListByAmountAdapter.this.getCurrentlyFocused() != -1){
						((SharedBillSubmitScreen)context).updateField(SharedListByAmountAdapter.this.getCurrentlyFocused());
					}
					SharedListByAmountAdapter.this.setCurrentlyFocused(position);
					// A row not yet edited on the screen is blanked so typing starts fresh instead
					// of adding to the formatted amount, and the keyboard is asked to show.
					if(!((SharedBillSubmitScreen)context).getEdited().get(position)){
						value.setText("");
						InputMethodManager imm = (InputMethodManager) ((SharedBillSubmitScreen)context).getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.showSoftInput(value, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
		});
				
		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done and next both commit this row and hide the keyboard; returning false still
				// lets the editor run its default action for the key.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
					EditText value = (EditText) v;
					((SharedBillSubmitScreen)context).updateField(position);
					value.clearFocus();
					InputMethodManager mgr = (InputMethodManager)((SharedBillSubmitScreen)context).getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(value.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		return convertView;
	}
	
    public void setCurrentlyFocused(int i){
    	currentlyFocused = i;
    }
    
    public int getCurrentlyFocused() {
    	return currentlyFocused;
    }
	
}
