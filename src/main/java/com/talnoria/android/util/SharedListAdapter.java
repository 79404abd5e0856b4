/*
 * An ArrayAdapter that shows one row per Transaction, with the receiver's name and the amount
 * formatted in the current user's selected currency. When the adapter is built with voided set,
 * every row is drawn struck through in the light text colour.
 */
package com.talnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Transaction;

import java.util.ArrayList;

public class SharedListAdapter extends ArrayAdapter<Transaction> {

	/**
	 * Each adapter has its own inflater, so none keeps a closed screen's context.
	 */
	private LayoutInflater inflater = null;
	private final Context context;
	/**
	 * This is the same list handed to super, and getCount and getItem read it directly, so changes
	 * to it appear after notifyDataSetChanged.
	 */
	private ArrayList<Transaction> txns;
	private boolean voided;

	public SharedListAdapter(Activity activity, int textViewResourceId, ArrayList<Transaction> txns, boolean voided) {
		super(activity, textViewResourceId, txns);
		this.context = activity;
		this.txns = txns;
		this.voided = voided;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return txns.size();
	}

	public Transaction getItem(int position) {
		return txns.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with a transaction when the list
		// changes.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null)
			v = inflater.inflate(R.layout.shared_list, null);

		Resources r = context.getResources();
		// Converts 56dp to pixels with rounding: at density 2.0 this is 112, and at 1.5 it is 84.
		float px = 56 * (r.getDisplayMetrics().density);
		LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) (px + 0.5f));
		v.setLayoutParams(lp);
		TextView debtor_name = (TextView) v.findViewById(R.id.shared_list_debtor);
		TextView value = (TextView) v.findViewById(R.id.shared_list_value);
		String user_name = txns.get(position).receiver.getName();
		
		debtor_name.setText(user_name);
		// The cast requires the application object to be a TalnoRiaApp.
		value.setText(CurrencyFormatter.format(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getSelectedCurrency(), txns.get(position).getAmount()));
		// Strike-through and colour are reset first because a recycled convertView still carries
		// whatever flags it was last drawn with.
		debtor_name.setPaintFlags(debtor_name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		value.setPaintFlags(value.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		debtor_name.setTextColor(debtor_name.getResources().getColor(R.color.bold_text));
		value.setTextColor(value.getResources().getColor(R.color.bold_text));
		if(voided){
			debtor_name.setPaintFlags(debtor_name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			value.setPaintFlags(value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			debtor_name.setTextColor(debtor_name.getResources().getColor(R.color.light_text));
			value.setTextColor(value.getResources().getColor(R.color.light_text));
		}
		return v;
	}
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
	}
}
