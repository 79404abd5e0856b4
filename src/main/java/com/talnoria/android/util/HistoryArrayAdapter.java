/*
 * Binds a list of transactions to rows of a history list view. Each row shows a header, a
 * formatted amount, an optional description and a details line. The header, amount and details are
 * worded for the current user's email and selected currency, which come from the application
 * object. A clip icon appears when the transaction has an image URL, and voided transactions are
 * struck through and shown in the light text colour.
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

public class HistoryArrayAdapter extends ArrayAdapter<Transaction>
{
    private final Context context;
    /**
     * List read by getCount, getItem and getView; setTxns swaps it, so rows always come from this
     * field rather than from the list handed to the superclass.
     */
    private ArrayList<Transaction> txns;
    private LayoutInflater inflater=null;

    public HistoryArrayAdapter(Activity context,int textviewid, ArrayList<Transaction> txns)
    {
        super(context, textviewid,txns);
        this.context = context;
        this.txns = txns;
        // Each adapter has its own inflater, so none keeps a closed screen's context.
        inflater = ( LayoutInflater )this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public int getCount()
    {
        return txns.size();
    }

    /**
     * Replaces the backing list without redrawing; call notifyDataSetChanged afterwards so the
     * list view asks again for the count and the rows.
     */
    public void setTxns(ArrayList<Transaction> txns)
    {
        this.txns = txns;
    }

    public Transaction getItem(int position)
    {
        return txns.get(position);
    }

    /**
     * The id is just the position, so it does not follow a transaction when the list changes or is
     * reordered.
     */
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // A recycled row is reused as is, so every field below is set again on each call,
        // including visibility and paint that a previous transaction may have changed.
        if(view==null)
            view = inflater.inflate(R.layout.history_list, null);

        final TextView txn_header = (TextView) view.findViewById(R.id.history_txn_header);
        final TextView txn_value = (TextView) view.findViewById(R.id.history_txn_value);
        final TextView txn_description = (TextView) view.findViewById(R.id.history_txn_description);
        final TextView txn_details = (TextView) view.findViewById(R.id.history_txn_details);
        final ImageView clipImage = (ImageView) view.findViewById(R.id.clip_icon);
        // An empty image URL hides the clip icon, and any non-empty one shows it.
        if(txns.get(position).getImageUrl().length() < 1)
            clipImage.setVisibility(View.GONE);
        else
            clipImage.setVisibility(View.VISIBLE);

        txn_header.setText(txns.get(position).getHeader( ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail(),((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getSelectedCurrency() ) );
        txn_value.setText( CurrencyFormatter.format(((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getSelectedCurrency(), txns.get(position).getAmount()));

        // The description shows the message if there is one. Otherwise it shows the word
        // Attachment when the image URL is longer than one character, and otherwise the line is
        // hidden.
        if(!txns.get(position).getMessage().isEmpty()){
            txn_description.setText(txns.get(position).getMessage());
            txn_description.setVisibility(View.VISIBLE);
        }else{
            if(txns.get(position).getImageUrl().length() > 1){
                txn_description.setText("Attachment");
                txn_description.setVisibility(View.VISIBLE);
            }else{
                txn_description.setVisibility(View.GONE);
            }
        }

        // The details text is worded relative to the current user's email, like the header above.
        txn_details.setText(txns.get(position).getDetails(false, ((TalnoRiaApp)context.getApplicationContext()).getCurrentUser().getEmail()));

        //reset view's paint
        txn_header.setPaintFlags(txn_header.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        txn_value.setPaintFlags(txn_value.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        txn_description.setPaintFlags(txn_description.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        txn_details.setPaintFlags(txn_details.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        // Colours are reset too, because a recycled view may still carry the light voided colour;
        // the details colour is never changed, so it needs no reset.
        txn_header.setTextColor(view.getResources().getColor(R.color.bold_text));
        txn_value.setTextColor(view.getResources().getColor(R.color.bold_text));
        txn_description.setTextColor(view.getResources().getColor(R.color.bold_text));

        //if item viewed is voided, then strike out to it
        if(txns.get(position).getIsVoided())
        {
            // Strike-through is added with a bitwise OR so the view's other paint flags stay as
            // they were.
            txn_header.setPaintFlags(txn_header.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txn_value.setPaintFlags(txn_value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txn_description.setPaintFlags(txn_description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txn_details.setPaintFlags(txn_details.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txn_header.setTextColor(view.getResources().getColor(R.color.light_text));
            txn_value.setTextColor(view.getResources().getColor(R.color.light_text));
            txn_description.setTextColor(view.getResources().getColor(R.color.light_text));
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }
}
