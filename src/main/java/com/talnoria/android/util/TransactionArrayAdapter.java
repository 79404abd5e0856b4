/*
 * Fills each transaction row with a coloured type label, the amount in the current user's selected
 * currency, an optional message or attachment note, a details line and a clip icon for attached
 * images. The type label and details depend on the current user's email, which is read from the
 * application for each row. Voided transactions are drawn struck through in a lighter colour.
 * Because rows are recycled, every style is reset first.
 */
package com.talnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.Transaction;

import java.util.ArrayList;

public class TransactionArrayAdapter extends ArrayAdapter<Transaction> {

	private final Context context;
	private LayoutInflater inflater = null;
	private ArrayList<Transaction> txns;
	
	public TransactionArrayAdapter(Activity context, int textViewResourceId, ArrayList<Transaction> txns) {
		super(context, textViewResourceId, txns);
		this.context = context;
		this.txns = txns;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return this.txns.size();
	}
	
	/**
	 * Swaps the list read by getCount, getItem and getView, while the superclass keeps the list
	 * given to the constructor; call notifyDataSetChanged afterwards so the rows redraw.
	 */
	public void setTxns(ArrayList<Transaction> txnList){
		this.txns = txnList;
	}
	
    @Override
    public Transaction getItem(int position) {
		return this.txns.get(position);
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
		
		View vi = convertView;		
		
		if (vi == null) {
			vi = inflater.inflate(R.layout.transaction_list, null);
		}

		TextView header = (TextView) vi.findViewById(R.id.transaction_txn_header);
		TextView value = (TextView) vi.findViewById(R.id.transction_txn_value);
		TextView description = (TextView) vi.findViewById(R.id.transaction_txn_description);
		TextView details = (TextView) vi.findViewById(R.id.transaction_txn_details);
		ImageView clipIcon = (ImageView) vi.findViewById(R.id.clip_icon);
		
		// An empty image URL means no attachment, so the clip icon is hidden.
		if(txns.get(position).getImageUrl().length() < 1){
			clipIcon.setVisibility(View.GONE);
		} else {
			clipIcon.setVisibility(View.VISIBLE);
		}
		header.setText(txns.get(position).getTypeLabel(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail()));
		value.setText(CurrencyFormatter.format(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getSelectedCurrency(), txns.get(position).getAmount()));
	
		if(txns.get(position).getTypeLabel(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail()).startsWith("I owe") || txns.get(position).getTypeLabel(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail()).startsWith("paid me")) {
			header.setTextColor(context.getResources().getColor(R.color.spinner_i_owe));
		}else{
			header.setTextColor(context.getResources().getColor(R.color.spinner_friend_owes));
		}
		
		// The message wins when present; with no message, an attachment shows the word
		// "Attachment", and with neither the line is hidden.
		if(!txns.get(position).getMessage().isEmpty()){
			description.setText(txns.get(position).getMessage());
			description.setVisibility(View.VISIBLE);
		} else {
			if(txns.get(position).getImageUrl().length() > 0){
				description.setText("Attachment");
				description.setVisibility(View.VISIBLE);
			} else {
				description.setVisibility(View.GONE);
			}
		}
		details.setText(txns.get(position).getDetails(false, ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail()));
		
		// Clear strike thru left over from a recycled view
		header.setPaintFlags(header.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		// ANDing with the flag's complement clears only the strike bit and keeps the others; for
		// example, flags 0x11 with strike bit 0x10 become 0x01.
		value.setPaintFlags(value.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		description.setPaintFlags(description.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		details.setPaintFlags(details.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		
		// Value and description colours are reset here because a voided row sets them to
		// light_text; details is never recoloured.
		value.setTextColor(vi.getResources().getColor(R.color.bold_text));
		description.setTextColor(vi.getResources().getColor(R.color.bold_text));
		
		// If the transaction is voided apply strike thru
		if(txns.get(position).getIsVoided()){
			// ORing sets the strike bit whatever other flags are set.
			header.setPaintFlags(header.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			value.setPaintFlags(value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			description.setPaintFlags(description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			details.setPaintFlags(details.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			header.setTextColor(vi.getResources().getColor(R.color.light_text));
			value.setTextColor(vi.getResources().getColor(R.color.light_text));
			description.setTextColor(vi.getResources().getColor(R.color.light_text));
		}
		
		return vi;
	}
}
