/*
 * Fragment that shows a shared bill split equally among its members; it works only inside a
 * SharedBillSubmitScreen, which it reads through casts of getActivity(). On large screens it wires
 * up a fake action bar inside its own layout. Back finishes the host, submit calls the host's
 * onSubmit, and the by-amount field switches the host to tab 1. On other screen sizes that bar is
 * hidden. The member list is filled from the host's names, emails, amounts, Facebook ids and
 * currency. It is sized to show every row at once. The header shows the description, the formatted
 * total and who paid.
 */
package com.talnoria.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;
import com.talnoria.android.R;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.SharedListSplitEquallyAdapter;

public class SplitEquallyScreen extends SFragment {

    private View view;
    
    private SharedListSplitEquallyAdapter adapter;
    
    private Button backButton;
    private Button submitButton;
    private TextView actionLabel;
    private LinearLayout fakeActionBar;
    private LinearLayout byAmountField;
    private ListView sharedBillList;
    private TextView description, totalValue, payer;
    
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.view = inflater.inflate(R.layout.split_equally, container,
				false);
		
		// The size bits are compared for equality, so only SCREENLAYOUT_SIZE_LARGE gets the fake
		// bar; extra-large and smaller screens take the else branch.
		if((getResources().getConfiguration().screenLayout &
		    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			backButton = (Button) view.findViewById(R.id.fake_back_btn);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// simulate back button
					((SharedBillSubmitScreen) getActivity()).finish();
				}
				
			});
			
			submitButton = (Button) view.findViewById(R.id.fake_submit_btn);
			submitButton.setBackgroundResource(R.drawable.custom_submit_button);
			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((SharedBillSubmitScreen) getActivity()).onSubmit();
				}
				
			});
			
			actionLabel = (TextView) view.findViewById(R.id.fake_action_label);
			// The label marks this fragment as the second of the two steps of the shared bill
			// flow.
			actionLabel.setText("Shared Bill (2/2)");
			
			byAmountField = (LinearLayout) view.findViewById(R.id.by_amount_field);
			byAmountField.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((SharedBillSubmitScreen) getActivity()).switchTab(1);
				}
				
			});
		} else {
			fakeActionBar = (LinearLayout) view.findViewById(R.id.fake_actionbar);
			fakeActionBar.setVisibility(View.GONE);
		}
		
		// create the list view for the shared bills share options table
		sharedBillList = (ListView) view.findViewById(R.id.split_equally_list);
		// The host's lists are passed as parallel lists, one entry per member; the adapter gets
		// the host activity as its context.
		adapter = new SharedListSplitEquallyAdapter((SharedBillSubmitScreen) getActivity(), R.layout.shared_list_split_equally,
				((SharedBillSubmitScreen) getActivity()).getSharedBillMemberNames(),
				((SharedBillSubmitScreen) getActivity()).getSharedBillMemberEmails(), ((SharedBillSubmitScreen) getActivity()).getSharedBillAmounts(),
				((SharedBillSubmitScreen) getActivity()).getSharedBillMemberFbuids(), ((SharedBillSubmitScreen) getActivity()).getSelectedCurrency());
		
		float scale = getResources().getDisplayMetrics().density;
		float listItemHeight = (float) 68.0;
		// Height is 68 dp per member converted to pixels, so the list never scrolls inside itself;
		// for example density 2.0 and 3 members give 68 × 2.0 × 3 = 408 px. The count comes from
		// the email list.
		int listHeight = (int) (listItemHeight * scale * ((SharedBillSubmitScreen) getActivity()).getSharedBillMemberEmails().size());
		sharedBillList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, listHeight));
        sharedBillList.setAdapter(adapter);
        // Rows are display-only; taps on the list are turned off.
        sharedBillList.setClickable(false);
        
        // update the content of top portion
		description = (TextView) view.findViewById(R.id.description);
		totalValue = (TextView) view.findViewById(R.id.total_value);
		payer = (TextView) view.findViewById(R.id.payer);
		
		// set all the content for the top portion of split bill screen
		description.setText(((SharedBillSubmitScreen) getActivity()).getDescription());
		// The total is formatted in the host's selected currency, the same currency the list rows
		// use.
		totalValue.setText(CurrencyFormatter.format(((SharedBillSubmitScreen) getActivity()).getSelectedCurrency(), ((SharedBillSubmitScreen) getActivity()).getTotalAmount()));
		payer.setText(((SharedBillSubmitScreen) getActivity()).getPayerName() + " " + "paid");
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		
	}

}
