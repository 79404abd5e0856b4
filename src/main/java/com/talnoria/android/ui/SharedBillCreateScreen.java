/*
 * Runs the first step of creating a shared bill. It collects the amount, currency, description,
 * date, payer, the members who share the bill and an optional photo. On Next it checks these
 * values and passes them in a Bundle to SharedBillSubmitScreen. The sub-screens it opens report
 * back through onActivityResult, keyed by request code: 0 for change payer, 1 for add friends, 2
 * for submit, 3 for camera and 4 for gallery. friendList and selected are parallel lists shown by
 * the grid's adapter, and selectedMembers holds the ticked Friend objects. uploadedFileName and
 * hasAttachedImage track the photo upload, which is deleted when it is replaced, removed or
 * abandoned with Back.
 */
package com.talnoria.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.app.DatePickerDialog;
import com.WazaBe.HoloEverywhere.app.Dialog;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.DatePicker;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.Friend;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.ExpandableGridView;
import com.talnoria.android.util.FriendImageAdapter;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.S3TokenUtil;
import com.talnoria.android.util.S3Uploader;
import com.talnoria.android.util.UiListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedBillCreateScreen extends BaseActivity implements UiListener{
	/**
	 * Only onCreateDialog reads this id; the date field's click and focus handlers build and show
	 * their own picker instead.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private LinearLayout mainLayout;
	private TextView payerName;
	private ImageView payerImage,popOver,camera,cameraPreview;
	private EditText totalValue,currencySymbol,description,happenedAt;
	/**
	 * Keyed by currency code from the user's currency JSON, and each value is an object with
	 * "name" and "symbol" strings. It is filled once in onCreate and read by the currency context
	 * menu.
	 */
	private HashMap<String,JSONObject> currencies;
	private ExpandableGridView gridView;
	private FriendImageAdapter adapter;
	/**
	 * When payerFBUID is non-empty, payerEmail holds a display name rather than an email: Next
	 * sends it as payer_fullname and splits it on spaces for a short name. selectedCurrency is a
	 * key of currencies, or null if none matched the user's selected currency.
	 */
	private String payerEmail,payerFBUID,selectedCurrency;
	private Button addMore;
	/**
	 * friendList backs the grid, and index 0 is always the "Me" entry for the current user,
	 * because later entries are only appended. selectedMembers holds the ticked entries in the
	 * order they were ticked, and Next needs at least two.
	 */
	private ArrayList<Friend> friendList,selectedMembers; 
	/**
	 * Parallel to friendList: selected.get(i) says whether friendList.get(i) is ticked. Every
	 * append to friendList is paired with an append here, because the adapter reads both lists by
	 * the same index.
	 */
	private ArrayList<Boolean> selected;
	private Button backButton;
	private Button nextButton;
	private TextView actionLabel;
	/**
	 * calendar holds the chosen bill date and is changed by the date picker. today is fixed when
	 * the screen is created and caps the picker, so a future date cannot be chosen.
	 */
	private Calendar calendar,today;
	private DateFormat dateFormat;
	/**
	 * The name returned by uploader.put for the current photo; it is set back to an empty string
	 * after a Delete, and Back and replacement delete it from the uploader.
	 */
	private String uploadedFileName;
	private S3Uploader uploader;
	private boolean hasAttachedImage = false;
	/**
	 * Makes S3TokenUtil.init run only on the first camera tap during the life of this screen.
	 */
	private boolean hasTriggeredTokenInit = false;
	/**
	 * triggerCameraMenu matches the chosen item against these exact strings, so changing a label
	 * means changing its check there as well.
	 */
	private CharSequence[] normalCameraMenuList = new CharSequence[] {"Camera", "Gallery"};
	private CharSequence[] deleteCameraMenuList = new CharSequence[] {"Camera", "Gallery", "Delete"};
	/**
	 * Event name under which every tracking property on this screen is sent.
	 */
	private final String MIXPANEL_TRACK_NAME_1 = "shared bill 1/2";
	
	/**
	 * Builds the action bar, the form fields, the member grid and the photo controls, and attaches
	 * every listener. It also forces the default locale before the date formats are created and
	 * seeds the payer and the selection with the current user.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_bill_create);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		// show the custom view only
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_submit);       
		backButton = (Button)findViewById(R.id.back_btn);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				// Deletes an uploaded photo when the bill is abandoned, so leaving the screen does
				// not keep it.
				if(hasAttachedImage){
					uploader.delete(uploadedFileName);
				}
				finish();
			}
		});
		nextButton = (Button)findViewById(R.id.submit_btn);
		nextButton.setBackgroundResource(R.drawable.custom_next_button);
		nextButton.setOnClickListener(new OnClickListener(){
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				JSONObject propertiesObject = new JSONObject();
		 		try {
		 			propertiesObject.put("hit next","");
		 		} catch (JSONException e1) {
		 			e1.printStackTrace();
		 		}
		  		((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, propertiesObject);
				// Drops the cached error dialog, so each showDialog below builds it again from the
				// error bundle that is passed in.
				removeDialog(DIALOG_ERROR);
				// The current user must be the payer or one of the ticked members; otherwise the
				// bill is refused with ERROR_SHARED_BILL_CREATE before the amount is even checked.
				if(payerEmail.equalsIgnoreCase(mUser.getEmail()) || hasMember(mUser.getEmail())){
					Intent intent = new Intent().setClass(getApplicationContext(), SharedBillSubmitScreen.class);
					Bundle b = new Bundle();
					if(isValidAmount(totalValue.getText().toString())){
						double amount = getDoubleFromString(totalValue.getText().toString());
						// The limit is checked on the parsed value before rounding, so an amount
						// of 10000000 or more is refused with ERROR_VALUE_AMOUNT.
						if(amount >= 10000000){
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_VALUE_AMOUNT));
						}else{
							// HALF_UP to two places through BigDecimal.valueOf, which uses the
							// double's shortest decimal form: 12.345 becomes 12.35 and 5 becomes
							// 5.00, which is sent as the string "5.00".
							BigDecimal roundedAmount = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
							String value = String.valueOf(roundedAmount);
							b.putString("total", value);
							if(description.length() > 0){
								b.putString("description", description.getText().toString());
							}
							// A payer from Facebook is sent by uid, with the name held in
							// payerEmail as payer_fullname; otherwise the payer is sent by email
							// alone.
							if(payerFBUID.length() > 0){
								b.putString("payer", payerFBUID);	
								b.putString("payer_fullname", payerEmail);
							}else{
								b.putString("payer", payerEmail);
							}				
							// payer_name is the user's first name when the user pays, a known
							// friend's first name, or for an unknown Facebook payer the first word
							// plus the upper-cased initial of the second word: "alpha beta gamma"
							// gives "alpha B.". An unknown payer with no uid is named by the email
							// itself.
							if(payerEmail.equalsIgnoreCase(mUser.getEmail())){
								b.putString("payer_name", mUser.getFirstName());
							}else{
								TalnoRiaDataSource dataSource = TalnoRiaDataSource.getInstance();
								Friend friend = dataSource.getFriendWithEmail(payerEmail);
								if(friend == null){
									if(payerFBUID.length() > 0){
										String finalName;
										if(payerEmail.indexOf(" ") > -1){
											finalName = payerEmail.split(" ")[0] + " " + payerEmail.split(" ")[1].substring(0, 1).toUpperCase() + ".";
										}else{
											finalName = payerEmail;
										}
										b.putString("payer_name", finalName);
									}else{
										b.putString("payer_name", payerEmail);
									}
								}else{
									b.putString("payer_name", friend.getFirstName());
								}
							}
							// No members gives MISSING_MEMBERS, exactly one gives
							// MISSING_ONE_MORE_MEMBER, and only two or more continue to the submit
							// screen.
							if(selectedMembers.size() < 1){
								showDialog(DIALOG_ERROR,DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_MEMBERS));
							}else if(selectedMembers.size() >= 2){
								JSONObject amountProperties = new JSONObject();
						 		try {
						 			amountProperties.put("enter amount", value);
						 			amountProperties.put("enter description field", description.getText().toString());
						 		} catch (JSONException e1) {
						 			e1.printStackTrace();
						 		}
						  		((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, amountProperties);
								// Three parallel lists in selectedMembers order, so index i in
								// each describes the same member; an fbuid entry may be null for
								// friends without one.
								ArrayList<String> emails = new ArrayList<String>();
								ArrayList<String> names = new ArrayList<String>();
								ArrayList<String> fbuids = new ArrayList<String>();
								for(Friend f : selectedMembers){
								    emails.add(f.getEmail());
								    names.add(f.getName());
								    fbuids.add(f.getFbuid());
								}
								b.putStringArrayList("shared_among_emails", emails);
								b.putStringArrayList("shared_among_names", names);
								b.putStringArrayList("shared_among_fbuids", fbuids);
								b.putString("selected_currency", selectedCurrency);
								
								// The date is only sent when the chosen day, formatted as
								// yyyy-MM-dd, differs from today's. A same-day bill leaves
								// happenedAt out of the bundle.
								Calendar cal = Calendar.getInstance(); 
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								if(!df.format(cal.getTime()).equals(df.format(calendar.getTime()))){
									
									calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
									// The value is the chosen day at midnight with a Z suffix, in
									// the form yyyy-MM-ddT00:00:00.000Z.
									String timestamp = (df.format(calendar.getTime())+"T00:00:00.000Z");
									b.putString("happenedAt", timestamp);
								}
								// The photo name is only sent when an upload exists and has a
								// non-empty name, so a deleted photo is not referenced.
								if(hasAttachedImage && uploadedFileName !=null && uploadedFileName.length() > 0){
									b.putString("uploadedFileName", uploadedFileName);
								}
								intent.putExtras(b);
								// request code 2: submit shared bill
								startActivityForResult(intent,2);
							}else {
								showDialog(DIALOG_ERROR,DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_ONE_MORE_MEMBER));
							}	
						}
					}else{
						// Strips the currency symbol and spaces to tell an empty amount from a bad
						// one: a field holding only "," gives ERROR_EMPTY_AMOUNT_FIELD, while
						// "12x" gives ERROR_INVALID_VALUE.
						String sAmount = totalValue.getText().toString().replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");
						sAmount = sAmount.replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");
						sAmount = sAmount.replaceAll(" ", "");
						if(sAmount.replaceAll(",", "").length() < 1){
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMPTY_AMOUNT_FIELD));
						}else{
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_INVALID_VALUE));
						}
					}
				}else{
					showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_SHARED_BILL_CREATE));
				}
			}
		});
		actionLabel = (TextView)findViewById(R.id.action_label);
		actionLabel.setText("Shared Bill (1/2)");	
		// Sets the process default locale and resource configuration before dateFormat and the
		// yyyy-MM-dd format are created, so they use it rather than the device's locale.
		String languageToLoad = "en_US";
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		uploader = new S3Uploader(this);
		
		// The payer starts as the current user with no Facebook uid, which matches "Me" being
		// pre-ticked at index 0.
		payerEmail = mUser.getEmail();
		payerFBUID = "";
		selectedMembers = new ArrayList<Friend>();
		selected = new ArrayList<Boolean>();
		payerName = (TextView)findViewById(R.id.payer_name);
		mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		payerImage = (ImageView)findViewById(R.id.payer);
		popOver = (ImageView)findViewById(R.id.popover);
		
		camera = (ImageView)findViewById(R.id.camera);
		cameraPreview = (ImageView)findViewById(R.id.camera_preview);
		
		currencySymbol = (EditText)findViewById(R.id.currency_symbol);
		totalValue = (EditText)findViewById(R.id.total_amount);
		description = (EditText)findViewById(R.id.description);
		
		gridView  = (ExpandableGridView)findViewById(R.id.shared_members);
		addMore = (Button)findViewById(R.id.add_more);
		
		// Shows "First L." when the user has a last name; otherwise payerName keeps the text from
		// the layout.
		if(((TalnoRiaApp)getApplication()).getCurrentUser().getLastName().length() > 0){
			payerName.setText(((TalnoRiaApp)getApplication()).getCurrentUser().getFirstName() +" "+((TalnoRiaApp)getApplication()).getCurrentUser().getLastName().substring(0, 1).toUpperCase()+".");
		}

		// The hint bubble is shown only on the user's first shared bill, and the flag is cleared
		// at once so later visits start with it hidden.
		if(!mUser.getIsFirstSharedBill()){
			popOver.setVisibility(ImageView.INVISIBLE);
		}else{
			mUser.setIsFirstSharedBill(false);
		}
		
		// Touching the background hides the keyboard and the hint. Returning false lets the touch
		// carry on to normal handling.
		mainLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(totalValue.getWindowToken(), 0);
				popOver.setVisibility(ImageView.INVISIBLE);
				return false;
			}
		});	
		
		if(mUser.isFacebookConnected()){
			// Loads the user's Facebook profile picture by Facebook id into the payer avatar.
			ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+mUser.getFacebookId()+"/picture/", payerImage);
		}
		payerImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				JSONObject propertiesObject = new JSONObject();
		 		try {
		 			propertiesObject.put("change payer","");
		 		} catch (JSONException e1) {
		 			e1.printStackTrace();
		 		}
		  		((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, propertiesObject);
				// Opens the payer chooser with the current payer; its answer is handled in the
				// request code 0 branch of onActivityResult.
				Intent intent = new Intent().setClass(getApplicationContext(), ChangePayerScreen.class);
				intent.putExtra("selected_payer", payerEmail);
				// request code 0: change payer
				startActivityForResult(intent,0);
			}
		});	
		
		popOver.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
			}
		});	
		totalValue.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// On leaving a non-empty amount field, rewrites it rounded to two places:
				// "1,234.5" loses its comma, parses to 1234.5 and becomes "1234.50". An invalid
				// entry is left as typed and reported.
				if(!hasFocus && totalValue.getText().length() >0){
					if(isValidAmount(totalValue.getText().toString())){
						double dAmount = getDoubleFromString(totalValue.getText().toString());
						BigDecimal roundedAmount = BigDecimal.valueOf(dAmount).setScale(2, RoundingMode.HALF_UP);
						totalValue.setText(String.valueOf(roundedAmount));
						
					}else{
						showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_INVALID_VALUE));
					}
				}
			}	
		});	
		
		totalValue.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(popOver.getVisibility()!=ImageView.INVISIBLE){
					popOver.setVisibility(ImageView.INVISIBLE);
				}
			}	
		});	
		
		currencySymbol.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Focus or a tap on the currency field opens its context menu through a long
				// click, since the field is registered for one below.
				if(hasFocus){
					currencySymbol.performLongClick();
				}
			}	
		});	
		// Copies every currency object into the map. selectedCurrency and the shown symbol come
		// from the key that matches the user's selected currency, ignoring case. A JSON error
		// skips only that key.
		Iterator<String> keys = mUser.getCurrencies().keys();
		currencies = new HashMap<String,JSONObject>();
		while(keys.hasNext()){
			String c = keys.next();
			try {
				currencies.put(c,mUser.getCurrencies().getJSONObject(c));
				if(c.equalsIgnoreCase(mUser.getSelectedCurrency())){
					JSONObject cObj = mUser.getCurrencies().getJSONObject(c);
					currencySymbol.setText(cObj.getString("symbol"));	
					selectedCurrency = c;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}						
		}
		registerForContextMenu(currencySymbol);
		currencySymbol.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				currencySymbol.performLongClick();
			}	
		});	
		description.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(popOver.getVisibility()!=ImageView.INVISIBLE){
					popOver.setVisibility(ImageView.INVISIBLE);
				}
			}	
		});	
		
		happenedAt = (EditText)findViewById(R.id.happened_at);
		// The date field starts at today's date in "dd MMM, yyyy" form.
		dateFormat = new SimpleDateFormat("dd MMM, yyyy");
		calendar = Calendar.getInstance();
		today = Calendar.getInstance();
		happenedAt.setText(dateFormat.format(calendar.getTime()));
		happenedAt.setOnClickListener(new OnClickListener(){
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// The picker opens on the currently chosen date and cannot go past the day the
				// screen was created.
				DatePickerDialog datePickerDialog = new DatePickerDialog(SharedBillCreateScreen.this, datePickerListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
				datePickerDialog.show();
			}	
		});	
		happenedAt.setOnFocusChangeListener(new OnFocusChangeListener(){
			@SuppressWarnings("deprecation")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Same picker as the click handler, so reaching the field by focus also opens
					// it.
					DatePickerDialog datePickerDialog = new DatePickerDialog(SharedBillCreateScreen.this, datePickerListener,
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
					datePickerDialog.show();
				}
			}	
		});
		
		// The grid starts with "Me" at index 0, followed by the friends returned by
		// getFriendsByLimit(9).
		ArrayList<Friend> friends = mUser.getFriendsByLimit(9);
		friendList = new ArrayList<Friend>();
		// A Friend built for the current user, with the user's object id and email, "Me" for its
		// names, and no Facebook uid.
		Friend user = new Friend(mUser.getObjectId(), 
				mUser.getEmail(), 
				null,
				null, 
				TIMESTAMP_FORMAT.format(new Date()), 
				null, 
				"Me", 
				"Me",
				"Me", 
				false, 
				false, 
				new JSONObject(), 
				0, 
				null, 
				null,
				"");
		friendList.add(user);
		friendList.addAll(friends);
		// Only index 0 starts ticked, which matches selectedMembers holding just friendList.get(0)
		// after the adapter is set.
		for(int x =0;x<friendList.size();x++){
			if(x==0){
				selected.add(true);
			}else{
				selected.add(false);
			}
		}
		adapter = new FriendImageAdapter(this, friendList, selected);
		gridView.setAdapter(adapter);
		gridView.setExpanded(true);
		selectedMembers.add(friendList.get(0));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    mgr.hideSoftInputFromWindow(totalValue.getWindowToken(), 0);	    
			    LinearLayout layout = (LinearLayout)view.findViewById(R.id.friend_layout);
			    ImageView avpic = (ImageView)view.findViewById(R.id.friend_avpic);
			    TextView name = (TextView)view.findViewById(R.id.name);

			    // The name's text colour serves as the selection state. light_text means the cell
			    // is not ticked, so this tap ticks it; any other colour means this tap unticks it.
			    int currentTextColor = name.getCurrentTextColor();
			    if(currentTextColor == view.getResources().getColor(R.color.light_text)){   
					avpic.setImageDrawable(view.getResources().getDrawable(R.drawable.default_avpic_color));
		    	    name.setTextColor(view.getResources().getColor(R.color.bold_text));
		    	    layout.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.selected_border));
		    	    // Adds the very object from friendList, so the later remove on untick finds
		    	    // the same reference.
		    	    selectedMembers.add(friendList.get(position));
		    	    selected.set(position, true);

		    	    
					if(position == 0){
						if(mUser.isFacebookConnected()){
							ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+mUser.getFacebookId()+"/picture/", avpic);
						}
					}else{
						String email = friendList.get(position).getEmail();
						// An entry whose email is not a valid address but has a Facebook uid is
						// looked up by that uid for its picture.
						if(!Patterns.EMAIL_ADDRESS.matcher(email).matches() && friendList.get(position).getFbuid() != null && friendList.get(position).getFbuid().length() >0){
							email = friendList.get(position).getFbuid();
						}
						ImageUtil.replaceFriendImage(avpic, email);
					}
		    	    
		    	    // The notify-by-email toast is shown only the first time the user ticks
		    	    // anyone, and the flag is cleared so it does not repeat.
		    	    if(mUser.getIsFirstPin()){
	       				Toast.makeText(SharedBillCreateScreen.this,"Your friend will be notified via email.",Toast.LENGTH_LONG).show();
	       				mUser.setIsFirstPin(false);
	       			}
			    }else{
			    	avpic.setImageDrawable(view.getResources().getDrawable(R.drawable.default_avpic_bordered));
		    	    name.setTextColor(view.getResources().getColor(R.color.light_text));
		    	    layout.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.unselected_border));
		    	    // Removes by the object stored at this grid position. Entries appended in
		    	    // onActivityResult are the same object in both lists, so this works for them
		    	    // too.
		    	    selectedMembers.remove(friendList.get(position));
		    	    selected.set(position, false);

		    	    if(position == 0){
		    	    	if(mUser.isFacebookConnected()){
		    	    		ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+mUser.getFacebookId()+"/picture/", avpic);
		    	    	}
		    	    }else{
		    	    	String email = friendList.get(position).getEmail();
						if(!Patterns.EMAIL_ADDRESS.matcher(email).matches() && friendList.get(position).getFbuid() != null && friendList.get(position).getFbuid().length() >0){
							email = friendList.get(position).getFbuid();
						}
		    	    	ImageUtil.replaceFriendImage(avpic, email);
		    	    }
					// Greys whatever bitmap avpic holds now, to mark the cell as unticked. The
					// cast requires the drawable to be a BitmapDrawable.
					avpic.setImageBitmap(ImageUtil.convertGreyScaleImage(((BitmapDrawable)avpic.getDrawable()).getBitmap()));
			    }
			    if(popOver.getVisibility()!=ImageView.INVISIBLE){
					popOver.setVisibility(ImageView.INVISIBLE);
				}
			}
		});
		// The chosen friends come back in the request code 1 branch of onActivityResult.
		addMore.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// request code 1: add more friends
				startActivityForResult(new Intent().setClass(getApplicationContext(), AddMoreFriendsScreen.class),1);	
			}
		});
		totalValue.requestFocus();
		
		// The preview stays hidden until a photo is attached. Tapping it offers Delete as well as
		// Camera and Gallery.
		cameraPreview.setVisibility(ImageView.GONE);
		cameraPreview.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				triggerCameraMenu(deleteCameraMenuList);
			}
		});	
		
		camera.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				triggerCameraMenu(normalCameraMenuList);
				// Token setup is started on the first camera tap only, before any upload in
				// onActivityResult needs it.
				if(!hasTriggeredTokenInit){
					S3TokenUtil.init();
					hasTriggeredTokenInit = true;
				}
			}
		});	
	}
	
	/**
	 * Shows the given labels as a choice list. Camera asks for a capture into temp.jpg at the
	 * external storage root, which the request code 3 branch reads back. Gallery uses a chooser
	 * answered in the request code 4 branch. Delete removes the upload and swaps the preview back
	 * for the camera icon.
	 */
	private void triggerCameraMenu(CharSequence[] items){
		final CharSequence[] menuItems = items;
		AlertDialog.Builder builder = new AlertDialog.Builder(SharedBillCreateScreen.this);
		builder.setTitle("Choose an action");
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int item) {
				if(menuItems[item].equals("Camera")){
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
					// request code 3: camera capture
					startActivityForResult(intent,3);
				}else if(menuItems[item].equals("Gallery")){
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					// request code 4: gallery pick
					startActivityForResult(Intent.createChooser(intent, "Select File"),4);
				}else if(menuItems[item].equals("Delete")){
					uploader.delete(uploadedFileName);
					hasAttachedImage = false;
					uploadedFileName = "";
					cameraPreview.setVisibility(ImageView.GONE);
					camera.setVisibility(ImageView.VISIBLE);
				}
		    }
		});
		builder.show();
	}
	/**
	 * Reads the DATA column of the first row that the content resolver returns for the URI, which
	 * gives a file path or null. The cursor is handed to the activity through managedQuery and is
	 * not closed here.
	 */
	public String getPath(Uri uri, Activity activity) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Removes the currency symbol, spaces and commas, then accepts whatever Double.parseDouble
	 * accepts. "1,200.50" becomes 1200.50 and is valid, "1e3" is valid as 1000, and "" or "12a"
	 * throws and gives false.
	 */
	public boolean isValidAmount(String amount){
		String sAmount = amount.replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");
		sAmount = sAmount.replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");
		sAmount = sAmount.replaceAll(" ", "");
		sAmount = sAmount.replaceAll(",", "");
		boolean isValid = false;
		try{
			Double.parseDouble(sAmount);
			isValid = true;
		}catch(Exception e){}
		return isValid;
	}
	
	/**
	 * Uses the same stripping as isValidAmount but returns 0 when parsing fails, so callers check
	 * isValidAmount first to tell a real 0 from an error.
	 */
	public double getDoubleFromString(String amount){
		String currencySymbol = CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency);
		String sAmount = amount.replace(currencySymbol, "");
		sAmount = sAmount.replace(currencySymbol, "");
		sAmount = sAmount.replaceAll(" ", "");
		sAmount = sAmount.replaceAll(",", "");
		double dAmount = 0;
		try {
			dAmount = Double.parseDouble(sAmount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dAmount;
	}
	
	/**
	 * Lists every currency, sorted by name ignoring case, titled "name - symbol". All items share
	 * the field's id, so onContextItemSelected must match on the title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Set Currency");
		Set<String> keyset = currencies.keySet();
		List<JSONObject> currencyObjects = new ArrayList<JSONObject>();
		for(String k:keyset){
			currencyObjects.add(currencies.get(k));
		}
		// A currency missing "name" compares as equal to the other one, so it stays where the sort
		// puts it instead of failing the sort.
		Collections.sort(currencyObjects, new Comparator<JSONObject>(){
			public int compare(JSONObject s1, JSONObject s2) {
				int comp = 0;
				try {
					comp= s1.getString("name").compareToIgnoreCase(s2.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return comp;
			}
	
		});	
		for(JSONObject cObj:currencyObjects){
	        try {
	        	String cName = cObj.getString("name");
	        	String cSymbol = cObj.getString("symbol");
	        	menu.add(Menu.NONE, v.getId(), 0,cName+" - "+cSymbol);	

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Finds the currency whose "name - symbol" equals the chosen title, then sets the code and the
	 * shown symbol. If two currencies share a title, the first in the map's iteration order wins.
	 * Returning true marks the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Set<String> keys = currencies.keySet();
		for(String key:keys){
			try {
				String cName = currencies.get(key).getString("name");
				String cSymbol = currencies.get(key).getString("symbol");
				if(item.getTitle().toString().equals(cName+ " - "+cSymbol)){
					selectedCurrency = key;
					currencySymbol.setText(cSymbol);
					currencySymbol.setTextColor(getResources().getColor(R.color.bold_text));
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * This overload returns a date picker for DATE_DIALOG_ID and null for any other id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DATE_DIALOG_ID:
	        return new DatePickerDialog(this,
	                    datePickerListener, 
	                    calendar.get(Calendar.YEAR), 
	                    calendar.get(Calendar.MONTH),
	                    calendar.get(Calendar.DAY_OF_MONTH));	       
	    }
	    return null;
	}
	/**
	 * Changes only the year, month and day of calendar, keeping its time of day. It then shows the
	 * date in bold as a sign that the user chose it.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener 
    = new DatePickerDialog.OnDateSetListener() {

		// called when a date is set in the picker
		public void onDateSet(DatePicker view, int selectedYear,
			int selectedMonth, int selectedDay) {
			calendar.set(Calendar.YEAR, selectedYear);
			calendar.set(Calendar.MONTH, selectedMonth);
			calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
			happenedAt.setText(dateFormat.format(calendar.getTime()));
			happenedAt.setTextColor(getResources().getColor(R.color.bold_text));
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		 super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode) {
		 	// gallery pick
		 	case 4:
		 		if(resultCode == RESULT_OK){
	                Uri selectedImageUri = data.getData();
	                // The path is needed both to decode the picture and to name the upload after
	                // its last segment.
	                String imagePath = getPath(selectedImageUri, this);
	                if(imagePath == null){
	                	break; // the picture's provider keeps no file path: nothing is attached
	                }

	                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
	                Bitmap bm = BitmapFactory.decodeFile(imagePath, btmapOptions);
	        		cameraPreview.setImageBitmap(bm);
	        		cameraPreview.setVisibility(ImageView.VISIBLE);
	        		hasAttachedImage = true;
	        		camera.setVisibility(ImageView.GONE);
	        		
	        		if(uploadedFileName != null && uploadedFileName.length() > 0){
	        			uploader.delete(uploadedFileName);
	        		}
	                // The upload takes the picked file's own name: a path ending in "/IMG_1.jpg"
	                // is uploaded as "IMG_1.jpg", replacing the earlier upload deleted just above.
	                String[] pathSegments = imagePath.split("/");
	                uploadedFileName = uploader.put(bm, pathSegments[pathSegments.length - 1]);
		 		}
		 		break;
			// camera capture
			case 3:
				if(resultCode == RESULT_OK){
					// Looks for temp.jpg among the files at the external storage root, where the
					// Camera choice asked for the capture to be written. If no such file is found,
					// f stays the directory itself.
					File f = new File(Environment.getExternalStorageDirectory().toString());
					for (File file : f.listFiles()) {
		                if (file.getName().equals("temp.jpg")) {
		                    f = file;
		                    break;
		                }
		            }
					try {
						BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
		                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
						cameraPreview.setImageBitmap(bm);
						cameraPreview.setVisibility(ImageView.VISIBLE);
						hasAttachedImage = true;
						camera.setVisibility(ImageView.GONE);
						
						if(uploadedFileName != null && uploadedFileName.length() > 0){
							uploader.delete(uploadedFileName);
							uploadedFileName = ""; // gone, whether or not the new upload below starts
		        		}
						
						// The decoded bitmap is written as image.jpg in the app's files directory
						// at JPEG quality 100, and temp.jpg is deleted first.
						String path = com.talnoria.android.core.TalnoRiaApp.getInstance().getFilesDirPath();
						
            			f.delete();
                        OutputStream fOut = null;
                        File file = new File(path, "image.jpg");
                        try {
                            fOut = new FileOutputStream(file);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            
    		                // Uploads the bitmap itself under the name "image.jpg", so every
    		                // camera photo uses the same local name.
    		                uploadedFileName = uploader.put(bm, file.getName());
                            
                            fOut.flush();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                        	e.printStackTrace();
                        } finally { // closed also when compressing or uploading throws
                        	if (fOut != null) try { fOut.close(); } catch (IOException e) { e.printStackTrace(); }
                        }	
					}catch(Exception e){
						e.printStackTrace();
					}catch(OutOfMemoryError e){ // a photo too large to decode is not attached
						e.printStackTrace();
					}
				}
				break;
		 	// change payer
		 	case 0:
		 		// A payer with a Facebook uid arrives as a display name in "payer", and the uid
		 		// extra is removed after it is read. An email payer has its spaces stripped and
		 		// any previous uid cleared.
		 		if (resultCode == RESULT_OK && data.hasExtra("payer")){		 
		 			if(data.hasExtra("payerFBUID")){
		 				payerFBUID = data.getStringExtra("payerFBUID");
		 				payerEmail = data.getStringExtra("payer");
		 				data.removeExtra("payerFBUID");
		 			}else{
		 				payerEmail = data.getStringExtra("payer").replaceAll(" ", "");
		 				payerFBUID = "";
		 			}
		 			
		 			boolean found = false;
		 			int friendPosition = 0;
			 		
		 			// Whoever is chosen as payer also becomes a ticked member. Another person is
		 			// found or added in the grid, and the user is ticked again at index 0.
		 			if(!payerEmail.equalsIgnoreCase(mUser.getEmail())){
			 			TalnoRiaDataSource dataSource = TalnoRiaDataSource.getInstance();
			 			Friend friend = dataSource.getFriendWithEmail(payerEmail);
			 			// An unknown payer gets a placeholder Friend that uses the name or email
			 			// for every name field, with the uid when one exists. The label shortens a
			 			// spaced name to "first S." form.
			 			if(friend == null){
			 				if(payerFBUID.length() > 0){
			 					friend = new Friend(
			 							null, 
			 							payerEmail, 
			 							null,
			 							null, 
			 							TIMESTAMP_FORMAT.format(new Date()), 
			 							payerEmail, 
			 							payerEmail, 
			 							payerEmail,
			 							payerEmail, 
			 							false, 
			 							false, 
			 							new JSONObject(), 
			 							0, 
			 							null, 
			 							payerFBUID,
			 							"");
			 					if(payerEmail.indexOf(" ") > -1){
			 						payerName.setText(payerEmail.split(" ")[0] +" "+payerEmail.split(" ")[1].substring(0, 1).toUpperCase()+".");
				 				}else{
				 					payerName.setText(payerEmail);
				 				}
			 				}else{
			 					friend = new Friend(
				 						null, 
				 						payerEmail, 
				 						null,
				 						null, 
				 						TIMESTAMP_FORMAT.format(new Date()), 
				 						payerEmail, 
				 						payerEmail, 
				 						payerEmail,
				 						payerEmail, 
				 						false, 
				 						false, 
				 						new JSONObject(), 
				 						0, 
				 						null, 
				 						null,
				 						"");
				 				payerName.setText(payerEmail);
			 				}
			 				
			 			}else{
			 				if(friend.getLastName().length() > 0){
			 					payerName.setText(friend.getFirstName()+" "+friend.getLastName().substring(0, 1).toUpperCase()+".");
			 				}else{
			 					payerName.setText(friend.getFirstName());
			 				}
			 			}
				 				
				 		// Matches a grid entry by email ignoring case, or by a non-null uid. A
				 		// placeholder without a uid cannot match by uid, because
				 		// equalsIgnoreCase(null) is false.
				 		for(int x = 0; x < friendList.size(); x++){
				 		    if(friend.getEmail().equalsIgnoreCase(friendList.get(x).getEmail()) || (friendList.get(x).getFbuid() != null && friendList.get(x).getFbuid().equalsIgnoreCase(friend.getFbuid()))){
				 		    	friendPosition = x;
				 		    	found = true;
				 		    	selected.set(x, true);
					 			break;
				 		    }
				 		}
				 		// A payer not in the grid is appended to both parallel lists together,
				 		// already ticked.
				 		if(!found){
				 		    friendList.add(friend);
				 		    selected.add(true);
					 	}
				 		boolean alreadySelected = false;
	    				for(Friend f : selectedMembers){
	    					if(f.getEmail().equalsIgnoreCase(friend.getEmail()) || (f.getFbuid() != null && f.getFbuid().equalsIgnoreCase(friend.getFbuid()))){
	    						alreadySelected = true;
	    						break;
	    					}
	    				}
	    				// Adds the grid's own object when one was found, so a later untick removes
	    				// the same reference from selectedMembers.
	    				if(!alreadySelected){
	    					if(found){
	    						selectedMembers.add(friendList.get(friendPosition));
	    					}else{
	    						selectedMembers.add(friend);
	    					}
	    				}
		 			}else {
				 		if(((TalnoRiaApp)getApplication()).getCurrentUser().getLastName().length() > 0){
				 			payerName.setText(((TalnoRiaApp)getApplication()).getCurrentUser().getFirstName() +" "+((TalnoRiaApp)getApplication()).getCurrentUser().getLastName().substring(0, 1).toUpperCase()+".");
				 		}else{
				 			payerName.setText(((TalnoRiaApp)getApplication()).getCurrentUser().getFirstName());
				 		}
				 		
				 		// Reticks the "Me" cell and adds the user to the members only if no member
				 		// already has the user's email.
				 		selected.set(0,true);
				 		boolean alreadySelected = false;
	    				for(Friend f : selectedMembers){
	    					if(f.getEmail().equalsIgnoreCase(mUser.getEmail())){
	    						alreadySelected = true;
	    						break;
	    					}
	    				}
	    				if(!alreadySelected){
	    					selectedMembers.add(friendList.get(0));
	    				}
			 		}
		 			
			 		// The grid is rebuilt from the updated lists, so cells show the new ticks,
			 		// including an appended payer.
			 		adapter = new FriendImageAdapter(this, friendList, selected);
					gridView.setAdapter(adapter);
					
			 		if(payerEmail.equalsIgnoreCase(mUser.getEmail())){
				    	if(mUser.isFacebookConnected()){
				    		ImageLoader.getInstance().displayImage("https://graph.facebook.com/"+mUser.getFacebookId()+"/picture/", payerImage);
				    	}
		 			}else{
					    // Sets a default avatar first, so something shows while replaceFriendImage
					    // works on the payer's image.
					    payerImage.setImageDrawable(getResources().getDrawable(R.drawable.default_avpic_color));
					    ImageUtil.replaceFriendImage(payerImage, payerEmail);
				    }
				    Toast.makeText(this, "The payer now is "+payerEmail, Toast.LENGTH_LONG).show();
		 		}
		 		break;
			// add more friends
			case 1:
				if(resultCode == RESULT_OK){
					if(data.hasExtra("more_friends")){
						// The two lists are parallel. A uid of "0" means the friend has none, and
						// an empty email entry is skipped.
						ArrayList<String> emails = data.getStringArrayListExtra("more_friends");
						ArrayList<String> fbuids = data.getStringArrayListExtra("more_friends_fbuid");
						TalnoRiaDataSource dataSource = TalnoRiaDataSource.getInstance();
						for(int x =0;x<emails.size();x++){
							String email = emails.get(x);
							if(email.length() > 0){
								// Looks the friend up by the email with spaces removed. An unknown
								// one gets a placeholder Friend named by that email, as in the
								// change-payer branch.
								Friend friend = dataSource.getFriendWithEmail(email.replaceAll(" ",""));
								boolean found = false;
					 			int friendPosition = 0;
					 			if(friend == null){
					 				if(!fbuids.get(x).equalsIgnoreCase("0")){
					 					friend = new Friend(
					 							null, 
					 							email, 
					 							null,
					 							null, 
					 							TIMESTAMP_FORMAT.format(new Date()), 
					 							email, 
					 							email, 
					 							email,
					 							email, 
					 							false, 
					 							false, 
					 							new JSONObject(), 
					 							0, 
					 							null, 
					 							fbuids.get(x),
					 							"");
					 				}else{
					 					friend = new Friend(
						 						null, 
						 						email, 
						 						null,
						 						null, 
						 						TIMESTAMP_FORMAT.format(new Date()), 
						 						email, 
						 						email, 
						 						email,
						 						email, 
						 						false, 
						 						false, 
						 						new JSONObject(), 
						 						0, 
						 						null, 
						 						null,
						 						"");
					 				}			 				
					 			}
					 			// Same merge as for a payer: a matching grid entry is ticked,
					 			// otherwise the friend is appended, and either way it joins
					 			// selectedMembers once.
					 			for(int y = 0; y < friendList.size(); y++){
					 			    if(friend.getEmail().equalsIgnoreCase(friendList.get(y).getEmail()) || (friendList.get(y).getFbuid() != null &&  friendList.get(y).getFbuid().equalsIgnoreCase(friend.getFbuid()))){
					 			    	friendPosition = y;
					 			    	found = true;
					 			    	selected.set(y, true);
					 			    	break;
					 			    }
					 			}
					 			if(!found){
					 			    friendList.add(friend);
					 			    selected.add(true);
					 			}
					 			boolean alreadySelected = false;
			    				for(Friend f : selectedMembers){
			    					if(f.getEmail().equalsIgnoreCase(friend.getEmail()) || (f.getFbuid() != null && f.getFbuid().equalsIgnoreCase(friend.getFbuid()))){
			    						alreadySelected = true;
			    						break;
			    					}
			    				}
			    				if(!alreadySelected){
			    					if(found){
			    						selectedMembers.add(friendList.get(friendPosition));
			    					}else{
			    						selectedMembers.add(friend);
			    					}
			    				}
					 		}
						}
						// Rebuilt once after the whole loop, so every added friend shows up
						// ticked.
						adapter = new FriendImageAdapter(this, friendList, selected);
						gridView.setAdapter(adapter);
						if(mUser.getIsFirstPin()){
		       				Toast.makeText(SharedBillCreateScreen.this,"Your friend will be notified via email.",Toast.LENGTH_LONG).show();
		       				mUser.setIsFirstPin(false);
		       			}
					}
				}
				break;
			// submit shared bill
			case 2:
				// A submitted bill also closes this screen; a cancelled submit returns here with
				// every field kept.
				if(resultCode == RESULT_OK){
					finish();
				}
				break;
		 }	     
	}
	
	/**
	 * Matches members by email, ignoring case. Next uses it to check that the current user is
	 * taking part.
	 */
	public boolean hasMember(String email){
		boolean hasMember = false;
		for(Friend f : selectedMembers){
			if(f.getEmail().equalsIgnoreCase(email)){
				hasMember = true;
				break;
			}
		}
		return hasMember;
	}
	/**
	 * The UiListener callbacks do nothing on this screen.
	 */
	@Override
	public void onPreExecute() {
		
	}
	@Override
	public void onProgressUpdate(Integer... values) {
	
	}
	@Override
	public void onCancelled(DataObject result) {
		
	}
	
}
