/*
 * Shows the second step of entering a shared bill, where each member's share is typed as an amount
 * in a list. All data comes from the hosting SharedBillSubmitScreen, which the fragment casts its
 * activity to, so it only works inside that activity. onCreateView builds the adapter from the
 * host's member names, emails, amounts, ids and currency, sizes the list to fit every row, and
 * fills the description, total and payer labels. The adapter, list, total and payer views sit in
 * static fields that each onCreateView replaces, so they point at the most recently created
 * screen.
 */
package com.talnoria.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;
import com.talnoria.android.R;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.SharedListByAmountAdapter;

public class ByAmountScreen extends SFragment {
	
	private View view;
	private Button backButton;
	private TextView actionLabel;
	private LinearLayout splitEquallyField;
	private LinearLayout fakeActionBar;
	public static SharedListByAmountAdapter adapter;
	public static ListView sharedBillList;
	private TextView description;
	public static TextView totalValue;
	public static TextView payer;
	private Button submitButton;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.by_amount, container, false);
		
		// Only the LARGE size class matches the masked value; small, normal and xlarge screens
		// take the else branch and hide the in-layout bar.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			backButton = (Button) view.findViewById(R.id.fake_back_btn);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((SharedBillSubmitScreen) getActivity()).finish();
				}
			});
			submitButton = (Button) view.findViewById(R.id.fake_submit_btn);
			submitButton.setBackgroundResource(R.drawable.custom_submit_button);
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((SharedBillSubmitScreen) getActivity()).onSubmit();
				}
			});
			actionLabel = (TextView) view.findViewById(R.id.fake_action_label);
			actionLabel.setText("Shared Bill (2/2)");		
			splitEquallyField = (LinearLayout) view.findViewById(R.id.split_equally_field);
			splitEquallyField.setOnClickListener(new View.OnClickListener() {		
				// Tapping the split-equally row asks the host to switch to tab 0.
				public void onClick(View v) {
					((SharedBillSubmitScreen) getActivity()).switchTab(0);
				}
			});
		} else {
			fakeActionBar = (LinearLayout) view.findViewById(R.id.fake_actionbar);
			fakeActionBar.setVisibility(View.GONE);
		}
		
		sharedBillList = (ListView) view.findViewById(R.id.by_amount_list);
			
		adapter = 
				new SharedListByAmountAdapter(
						(SharedBillSubmitScreen) getActivity(), 
						R.layout.shared_list_by_amount, 
						((SharedBillSubmitScreen) getActivity()).getSharedBillMemberNames(),
						((SharedBillSubmitScreen) getActivity()).getSharedBillMemberEmails(),
						((SharedBillSubmitScreen) getActivity()).getSharedBillAmounts(),
						((SharedBillSubmitScreen) getActivity()).getSharedBillMemberFbuids(),
						((SharedBillSubmitScreen) getActivity()).getSelectedCurrency());
		
		
		// The list gets a fixed pixel height of 68 dp per member, so with density 2.0 and 3
		// members each row is 136 px and the list 408 px; the row count comes from the size of the
		// host's email list.
		float dpi = getResources().getDisplayMetrics().density;
	    float rowHeightPx = 68 * dpi;
	    int listViewHeight = (int) (rowHeightPx * ((SharedBillSubmitScreen) getActivity()).getSharedBillMemberEmails().size());
	    
	    sharedBillList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listViewHeight));
		sharedBillList.setAdapter(adapter);
		sharedBillList.setClickable(true);
		
		// On any touch, a row's amount field that currently has focus is committed through the
		// host's updateField with that row's index and the keyboard is hidden; then every field is
		// made non-focusable. Returning false lets the list go on handling the touch as usual.
		sharedBillList.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				for( int x = 0; x < sharedBillList.getCount(); x++) {
					
					EditText value = (EditText) sharedBillList.getChildAt(x).findViewById(R.id.friend_txn_value);
					
					if( value.isFocused() ) {
						((SharedBillSubmitScreen) getActivity()).updateField(x);
						
				        InputMethodManager mgr = (InputMethodManager) ((SharedBillSubmitScreen) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
				        mgr.hideSoftInputFromWindow(value.getWindowToken(), 0);
					}
					
					value.setFocusable(false);
					value.setFocusableInTouchMode(false);
				}	
				return false;
			}
		});
		
		description = (TextView) view.findViewById(R.id.description);
		totalValue = (TextView) view.findViewById(R.id.total_value);
		payer = (TextView) view.findViewById(R.id.payer);
		
		description.setText(((SharedBillSubmitScreen) getActivity()).getDescription());
		// The total is formatted in the host's selected currency, the same currency handed to the
		// adapter.
		totalValue.setText(CurrencyFormatter.format(((SharedBillSubmitScreen) getActivity()).getSelectedCurrency(), ((SharedBillSubmitScreen) getActivity()).getTotalAmount()));
		payer.setText(((SharedBillSubmitScreen) getActivity()).getPayerName() + " paid"); 
	
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
