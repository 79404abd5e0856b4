/*
 * Records a payment between the user and one friend: the launching intent prefills the friend,
 * amount, direction and description, and the user can change the receiver, currency, date and an
 * attached photo before sending. Tapping submit runs validateEmail, which settles whether the
 * receiver is a Facebook friend (by fbuid) or an email address and then calls submitBill.
 * submitBill checks the amount and builds the request on a background thread, waits for any
 * pending image upload, and then starts a SendToServer task on the UI thread. The task reports
 * back through the UiListener callbacks, and on success onPostExecute opens ViewFriendScreen and
 * closes this screen. The picked receiver pair (selectedFBUID and selectedFBFriend), the upload
 * state and the picked date are shared fields that these steps read at submit time.
 */
package com.talnoria.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.WazaBe.HoloEverywhere.ArrayAdapter;
import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.app.DatePickerDialog;
import com.WazaBe.HoloEverywhere.app.Dialog;
import com.WazaBe.HoloEverywhere.widget.AdapterView;
import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.DatePicker;
import com.WazaBe.HoloEverywhere.widget.EditText;
import com.WazaBe.HoloEverywhere.widget.LinearLayout;
import com.WazaBe.HoloEverywhere.widget.Spinner;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.WazaBe.HoloEverywhere.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.Friend;
import com.talnoria.android.data.Transaction;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.ContactsAutoComplete;
import com.talnoria.android.util.CurrencyFormatter;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.S3TokenUtil;
import com.talnoria.android.util.S3Uploader;
import com.talnoria.android.util.UiListener;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the UiListener of its own SendToServer task, so the progress and result callbacks below
 * run against this screen.
 */
public class RecordPaymentScreen extends BaseActivity implements UiListener {

	private ImageView camera;
	private ImageView cameraPreview;
	private Button backButton;
	private Button submitButton;
	private ImageView avpic;
	private TextView actionLabel;

	private EditText currencySymbol;
	private ContactsAutoComplete nameOrEmail;
	private EditText description;
	private Spinner typeSpinner;
	private EditText recordValue;
	private EditText happenedAt;
	private LinearLayout focusSnatch;

	/**
	 * The running or retained send task. A new one is made for each submit, and across a
	 * configuration change it is handed to the next instance with its listener detached.
	 */
	private SendToServer submitTask = null;
	/**
	 * Guards against a double submit. It is volatile because the UI thread sets it in submitBill
	 * and reads it, while the worker thread clears it after a failed validation.
	 */
	private volatile boolean submitting = false;
	/**
	 * Uploads the attached image. put returns the stored file name, and getIsUploadComplete is
	 * polled before the request is sent.
	 */
	private S3Uploader uploader;
	/**
	 * Name returned by the last uploader.put. It is used to delete the upload and to build the
	 * image URL. It is null until a first upload and empty after Delete.
	 */
	private String uploadedFileName;

	/**
	 * Shows the progress dialog. submitBill also calls this through runOnUiThread while it waits
	 * for an image upload, so the dialog is already up before the task starts.
	 */
	@Override
	public void onPreExecute() {
		Bundle args = new Bundle();
		args.putString("message", getString(R.string.submitting));
		args.putString("title", getString(R.string.app_name));
		showDialog(DIALOG_PROG, args);
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	};

	/**
	 * A cancelled task leaves the screen and the submitting flag as they are.
	 */
	@Override
	public void onCancelled(DataObject result) {
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// The submitting dialog shown in onPreExecute.
		dismissDialog(DIALOG_PROG);
		// After a failed submit the user may submit again; a recorded payment closes the screen.
		submitting = result != null && !postExecuteError;
		if (result != null && !postExecuteError) {
			((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, new JSONObject());
			// The currency used for this payment becomes the user's selected currency, which the
			// settled check below reads.
			mUser.setSelectedCurrency(selectedCurrency);
			saveLatestSingleData(dataObjectResult);
			// txnId stays empty if the result has no objectId, and the next screen still opens.
			String txnId = "";
			try {
				txnId = dataObjectResult.getJsonObject().getString("objectId");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent().setClass(getApplicationContext(), ViewFriendScreen.class);
			// The friend extra is the field text with spaces removed and lower-cased, the same
			// form sent as the receiver email when no Facebook friend is picked.
			intent.putExtra("friend", nameOrEmail.getText().toString().replaceAll(" ", "").toLowerCase());
			intent.putExtra("fbuid", isFacebookFriendPicked() ? selectedFBUID : "");
			intent.putExtra("settled", "");
			intent.putExtra("txnId", txnId);
			intent.putExtra("hasFacebookFriend", hasFacebookFriend);
			startActivity(intent);
			finish();

			TalnoRiaDataSource dataSource = TalnoRiaDataSource.getInstance();

			Friend friend;
			// The friend is looked up the same way the receiver was sent: by fbuid while the
			// field still names the Facebook friend picked, otherwise by the trimmed, lower-cased
			// field text.
			if (selectedFBUID != null && isFacebookFriendPicked()) {
				friend = dataSource.getFriendWithFbuid(selectedFBUID);
			} else {
				friend = dataSource.getFriendWithEmail(nameOrEmail.getText().toString().trim().toLowerCase());
			}

			// The toast is chosen by the friend's status in the selected currency after the saved
			// result: "settled" means the balance is now even.
			if (friend.getDisplayStatus(mUser.getSelectedCurrency()).equals("settled"))
				Toast.makeText(this, "Yay! You are now even-steven.", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, "Woohoo! Your bill was pinned.", Toast.LENGTH_LONG).show();

		}
	};

	/**
	 * Used only by onCreateDialog. The date pickers the user sees are built directly in the click
	 * and focus listeners.
	 */
	private final int DATE_DIALOG_ID = 1;

	/**
	 * Display format of the happened-at field, for example "05 Mar, 2021".
	 */
	private DateFormat dateFormat;
	/**
	 * The picked payment date. It starts as now and is changed only by datePickerListener.
	 * submitBill reads it to decide whether to send a date.
	 */
	private Calendar calendar;
	/**
	 * Upper bound for the date pickers, fixed when the screen is created, so no future day can be
	 * chosen.
	 */
	private Calendar today;
	/**
	 * Currency code mapped to its JSON object with "name" and "symbol", copied from the user's
	 * currencies. The currency menu is built from it and matched against it.
	 */
	private HashMap<String, JSONObject> currencies;
	/**
	 * Currency code sent with the payment. onCreate sets it when a code matches the user's
	 * selected currency, ignoring case, and the context menu changes it.
	 */
	private String selectedCurrency;
	/**
	 * Set only in validateEmail when the picked fbuid is in the user's Facebook friends, and never
	 * reset. It is passed on to ViewFriendScreen.
	 */
	private boolean hasFacebookFriend = false;
	/**
	 * True while a photo or gallery image is attached. It makes submitBill wait for the upload and
	 * add the image URL.
	 */
	private boolean hasAttachedImage = false;
	private boolean hasTriggeredTokenInit = false;
	/**
	 * triggerCameraMenu compares the chosen item with these exact strings, so a label change must
	 * be made in both places.
	 */
	private CharSequence[] normalCameraMenuList = { "Camera", "Gallery" };
	private CharSequence[] deleteCameraMenuList = { "Camera", "Gallery", "Delete" };
	/**
	 * Paired with selectedFBFriend. Both are "" when no Facebook friend is picked. Otherwise they
	 * hold the uid and the name shown in the field when the friend was picked.
	 */
	private String selectedFBUID;
	private String selectedFBFriend;
	private Friend selectedFriend;
	/**
	 * Email field of the add-email dialog, read when OK is pressed.
	 */
	private EditText inputEmail;
	private TalnoRiaDataSource dataStore = TalnoRiaDataSource.getInstance();
	/**
	 * Signed balance from the "value" extra. Only its magnitude is shown as the amount.
	 */
	private double balance;

	private final String MIXPANEL_TRACK_NAME_1 = "settled up submit";
	private final String MIXPANEL_TRACK_NAME_2 = "setteld up successful";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_payment);

		// actionBar is the field inherited from the base activity.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		// show the custom view only
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_submit);

		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back discards an image that has already been uploaded. An upload still in
				// progress is not deleted.
				if (hasAttachedImage && uploader.getIsUploadComplete())
					uploader.delete(uploadedFileName);
				finish();
			}
		});

		uploader = new S3Uploader(this);
		// These start as empty strings, not null, because isFacebookFriendPicked calls length and
		// equalsIgnoreCase on them.
		selectedFBUID = "";
		selectedFBFriend = "";

		description = (EditText) findViewById(R.id.record_description);
		description.setText(getIntent().getStringExtra("description"));

		// The description gets focus and the keyboard only when no description was passed in.
		// hasExtra is checked first so a missing extra never reaches isEmpty.
		if (!getIntent().hasExtra("description") || getIntent().getStringExtra("description").isEmpty()) {
			description.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		camera = (ImageView) findViewById(R.id.camera);
		cameraPreview = (ImageView) findViewById(R.id.camera_preview);
		happenedAt = (EditText) findViewById(R.id.happened_at);
		dateFormat = new SimpleDateFormat("dd MMM, yyyy");
		calendar = Calendar.getInstance();
		today = Calendar.getInstance();

		happenedAt.setText(dateFormat.format(calendar.getTime()));

		happenedAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both listeners open the same picker. A tap that gives the field focus reaches
				// the focus listener, and a later tap on the already focused field reaches the
				// click listener.
				DatePickerDialog datePickerDialog = new DatePickerDialog(RecordPaymentScreen.this, datePickerListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
				datePickerDialog.show();
			}
		});

		happenedAt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					DatePickerDialog datePickerDialog = new DatePickerDialog(RecordPaymentScreen.this, datePickerListener,
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
					datePickerDialog.show();
				}
			}
		});

		submitButton = (Button) findViewById(R.id.submit_btn);
		submitButton.setBackgroundResource(R.drawable.custom_submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drops any cached error dialog before validation starts the submit.
				removeDialog(DIALOG_ERROR);
				validateEmail();
			}
		});

		actionLabel = (TextView) findViewById(R.id.action_label);
		actionLabel.setText("Settled Up?");

		// force the English locale
		String languageToLoad = "en_US";
		Locale locale = new Locale(languageToLoad);
		// Locale.setDefault changes the default locale for the whole process, not only this
		// screen.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);

		focusSnatch = (LinearLayout) findViewById(R.id.focus_snatcher);

		// After a rotation the task kept by onRetainCustomNonConfigurationInstance comes back here
		// and is re-linked, so its result still reaches the screen.
		submitTask = (SendToServer) getLastCustomNonConfigurationInstance();

		if (submitTask != null) {
			submitTask.setUiListener(this);
		}

		// The "friend" extra is an email. The stored friend found for it supplies the prefilled
		// receiver below.
		selectedFriend = dataStore.getFriendWithEmail(getIntent().getStringExtra("friend"));
		avpic = (ImageView) findViewById(R.id.record_avpic);
		ImageUtil.replaceFriendImage(avpic, getIntent().getStringExtra("friend"));

		String[] spinnerArray = { "paid me", "I paid" };
		typeSpinner = (Spinner) findViewById(R.id.record_owe_spinner);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.drop_down_white, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.drop_down_white);
		typeSpinner.setAdapter(spinnerArrayAdapter);

		if (getIntent().getStringExtra("type").startsWith("I owe"))
			typeSpinner.setSelection(1);
		else
			typeSpinner.setSelection(0);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// The selected item's text is the spinner's first child, so the colour follows the
				// chosen direction.
				if (position == 0)
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.spinner_i_owe));
				else 
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.spinner_friend_owes));
			}
		});

		currencySymbol = (EditText) findViewById(R.id.currency_symbol);
		// Focusing or clicking the currency field opens its context menu through performLongClick.
		// The field is registered for that menu just below.
		currencySymbol.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					currencySymbol.performLongClick();
			}
		});

		// Copies every currency and shows the symbol of the user's selected one. A key whose JSON
		// cannot be read is skipped and the loop goes on.
		Iterator<?> keys = mUser.getCurrencies().keys();
		currencies = new HashMap<String, JSONObject>();

		while (keys.hasNext()) {
			String c = (String) keys.next();
			try {
				currencies.put(c, mUser.getCurrencies().getJSONObject(c));
				if (c.equalsIgnoreCase(mUser.getSelectedCurrency())) {
					JSONObject cObj = mUser.getCurrencies().getJSONObject(c);
					currencySymbol.setText(cObj.getString("symbol"));
					currencySymbol.setTextColor(getResources().getColor(R.color.bold_text));
					selectedCurrency = c;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		registerForContextMenu(currencySymbol);

		currencySymbol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currencySymbol.performLongClick();
			}
		});

		nameOrEmail = (ContactsAutoComplete) findViewById(R.id.record_name_or_email);
		nameOrEmail.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				String selectedEmail = nameOrEmail.getText().toString();
				// The "Can't find friend?" entry clears the field and asks for an email instead.
				// OK copies the typed email into the field and moves focus to focusSnatch.
				if (selectedEmail.contains("Can't find friend?")) {

					nameOrEmail.setText("");
					AlertDialog.Builder addEmail = new AlertDialog.Builder(RecordPaymentScreen.this);
					addEmail.setTitle("Enter friend's email");

					View view = LayoutInflater.from(RecordPaymentScreen.this).inflate(R.layout.add_email);
					addEmail.setView(view);

					inputEmail = (EditText) view.findViewById(R.id.add_email);

					addEmail.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (inputEmail != null) {
								nameOrEmail.setText(inputEmail.getText().toString());
								focusSnatch.requestFocus();
							}
						}
					});
					addEmail.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							nameOrEmail.setText("");
						}
					});
					AlertDialog alertDialog = addEmail.create();
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					alertDialog.show();
				} else {
					// Suggestions read "Name <value>". A value that is not an email is taken as an
					// fbuid: "Ann Lee <12345>" puts "Ann Lee " (with its trailing space) in both
					// the field and selectedFBFriend, and "12345" in selectedFBUID, so
					// isFacebookFriendPicked holds.
					String email = selectedEmail.substring(selectedEmail.indexOf("<") + 1, selectedEmail.indexOf(">"));
					if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						nameOrEmail.setText(selectedEmail.substring(0, selectedEmail.indexOf("<")));
						selectedFBUID = email;
						selectedFBFriend = selectedEmail.substring(0, selectedEmail.indexOf("<"));
					} else if (email.contains("@facebook.com")) {
						Friend friend = TalnoRiaDataSource.getInstance().getFriendWithEmail(email);
						if (friend != null && friend.getFbuid() != null) {
							nameOrEmail.setText(friend.getName());
							selectedFBUID = friend.getFbuid();
							selectedFBFriend = friend.getName();
						} else {
							nameOrEmail.setText(email);
							selectedFBUID = "";
							selectedFBFriend = "";
						}
					} else {
						nameOrEmail.setText(email);
						selectedFBUID = "";
						selectedFBFriend = "";
					}

					// The hint that the friend will be emailed appears once, and then the user's
					// first-pin flag is cleared.
					if (mUser.getIsFirstPin()) {
						Toast toast = Toast.makeText(RecordPaymentScreen.this, "Your friend will be notified via email.", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						mUser.setIsFirstPin(false);
					}
				}

				// The avatar is reset to the default before the new friend's image is looked up
				// from the field text, which is a name or an email.
				avpic.setImageDrawable(getResources().getDrawable(R.drawable.default_avpic));
				ImageUtil.replaceFriendImage(avpic, nameOrEmail.getText().toString());
			}
		});

		// The launching friend is prefilled by the same rules as a picked suggestion, so a
		// Facebook friend with an fbuid is shown by name.
		String email = selectedFriend.getEmail();
		if (email.contains("@facebook.com")) {
			if (selectedFriend.getFbuid() != null) {
				nameOrEmail.setText(selectedFriend.getName());
				selectedFBUID = selectedFriend.getFbuid();
				selectedFBFriend = selectedFriend.getName();
			} else
				nameOrEmail.setText(email);
		} else {
			nameOrEmail.setText(email);
		}

		recordValue = (EditText) findViewById(R.id.record_value);
		// The value is parsed as a double, and only its magnitude is shown, rounded half-up to two
		// places: "-12.345" shows as "12.35".
		balance = Double.parseDouble(getIntent().getStringExtra("value"));
		recordValue.setText(String.valueOf(BigDecimal.valueOf(Math.abs(balance)).setScale(2, RoundingMode.HALF_UP)));

		// When the amount loses focus, a parsable amount is rewritten with two decimals and any
		// other text shows the invalid-value error. An empty field is left alone.
		recordValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && recordValue.getText().length() > 0) {
					if (isValidAmount(recordValue.getText().toString())) {
						double dAmount = getDoubleFromString(recordValue.getText().toString());
						recordValue.setText(String.valueOf(BigDecimal.valueOf(dAmount).setScale(2, RoundingMode.HALF_UP)));
					} else {
						showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_INVALID_VALUE));
					}
				}
			}
		});

		cameraPreview.setVisibility(View.GONE);

		cameraPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the preview offers Delete in addition to a new Camera or Gallery pick.
				triggerCameraMenu(deleteCameraMenuList);
			}
		});

		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				triggerCameraMenu(normalCameraMenuList);
				// The S3 token setup is started only on the first camera tap of this screen.
				if (!hasTriggeredTokenInit) {
					S3TokenUtil.init();
					hasTriggeredTokenInit = true;
				}
			}
		});
	}

	/**
	 * Camera uses request code 1 and Gallery uses 2; onActivityResult tells them apart by these
	 * codes.
	 */
	private void triggerCameraMenu(final CharSequence[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Choose an action");

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (items[item].equals("Camera")) {

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera app writes the photo to temp.jpg in the external storage root,
					// where onActivityResult looks for it.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, 1);

				} else if (items[item].equals("Gallery")) {

					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"), 2);

				} else if (items[item].equals("Delete")) {
					// Delete removes a finished upload and clears the image state, so submitBill
					// neither waits for an upload nor adds an image URL.
					if (uploader.getIsUploadComplete())
						uploader.delete(uploadedFileName);

					hasAttachedImage = false;
					uploadedFileName = "";
					cameraPreview.setVisibility(View.GONE);
					camera.setVisibility(View.VISIBLE);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				File f = new File(Environment.getExternalStorageDirectory().toString());
				// Looks for temp.jpg among the files in the external storage root.
				for (File file : f.listFiles()) {
					if (file.getName().equals("temp.jpg")) {
						f = file;
						break;
					}
				}
				try {
					Bitmap bm;
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

					bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);

					cameraPreview.setImageBitmap(bm);
					cameraPreview.setVisibility(View.VISIBLE);
					hasAttachedImage = true;
					camera.setVisibility(View.GONE);

					// A new image replaces the previous upload, so the earlier file is deleted
					// from storage first.
					if (uploadedFileName != null && uploadedFileName.length() > 0)
						uploader.delete(uploadedFileName);

					// The photo is written as a full-quality JPEG named image.jpg in the app's
					// files directory, and temp.jpg is removed. The upload is named after that
					// file.
					String path = TalnoRiaApp.getInstance().getFilesDirPath();
					f.delete();
					OutputStream fOut = null;
					File file = new File(path, "image.jpg");
					try {
						fOut = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

						uploadedFileName = uploader.put(bm, file.getName());

						fOut.flush();
						fOut.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) { // a photo too large to decode is not attached
					e.printStackTrace();
				}
			} else if (requestCode == 2) {
				Uri selectedImageUri = data.getData();

				String imagePath = getPath(selectedImageUri, this);
				if (imagePath == null) {
					return; // the picture's provider keeps no file path: nothing is attached
				}

				BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

				Bitmap bm = BitmapFactory.decodeFile(imagePath, btmapOptions);

				cameraPreview.setImageBitmap(bm);
				cameraPreview.setVisibility(View.VISIBLE);
				hasAttachedImage = true;
				camera.setVisibility(View.GONE);

				if (uploadedFileName != null && uploadedFileName.length() > 0)
					uploader.delete(uploadedFileName);

				// The upload is named after the last path segment: "/sdcard/DCIM/a.jpg" becomes
				// "a.jpg".
				String[] pathSegments = imagePath.split("/");
				uploadedFileName = uploader.put(bm, pathSegments[pathSegments.length - 1]);
			}
		}
	}

	/**
	 * Reads the DATA column of the first row returned for the content URI, which is the image's
	 * file path.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Set Currency");

		Set<String> keyset = currencies.keySet();
		List<JSONObject> currencyObjects = new ArrayList<JSONObject>();
		for (String k : keyset) {
			currencyObjects.add(currencies.get(k));
		}

		Collections.sort(currencyObjects, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject s1, JSONObject s2) {
				int compare = 0;
				try {
					// If either name cannot be read, the pair compares as equal and keeps no set
					// order.
					compare = s1.getString("name").compareToIgnoreCase(s2.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return compare;
			}
		});

		for (JSONObject cObj : currencyObjects) {

			String cName;
			try {
				cName = cObj.getString("name");
				String cSymbol = cObj.getString("symbol");
				menu.add(Menu.NONE, v.getId(), Menu.NONE, cName + " - " + cSymbol);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Set<String> keys = currencies.keySet();

		for (String key : keys) {

			try {
				String cName = currencies.get(key).getString("name");
				String cSymbol = currencies.get(key).getString("symbol");

				if (item.getTitle().toString().equals(cName + " - " + cSymbol)) {
					selectedCurrency = key;
					currencySymbol.setText(cSymbol);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return true;
	}

	/** Whether the field still shows the Facebook friend picked, who then goes by fbuid. */
	private boolean isFacebookFriendPicked() {
		// Editing the field after a pick ends Facebook mode without clearing selectedFBUID,
		// because the text no longer equals selectedFBFriend.
		return selectedFBUID.length() > 0 && selectedFBFriend.equalsIgnoreCase(nameOrEmail.getText().toString());
	}

	/**
	 * Runs on the UI thread from the submit button. A Facebook receiver skips all email checks and
	 * is submitted either way. An email is checked, with spaces removed, for being empty, its
	 * format, and being the user's own address, in that order.
	 */
	public void validateEmail() {
		String recipientEmail;
		if (isFacebookFriendPicked()) {
			recipientEmail = nameOrEmail.getText().toString();
			JSONObject fbFriend = new JSONObject();
			try {
				fbFriend.put("fbuid", selectedFBUID);
				fbFriend.put("name", recipientEmail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mUser.isFacebookFriend(fbFriend)) {
				hasFacebookFriend = true;
				submitBill();
			} else {
				submitBill();
			}
		} else {
			recipientEmail = nameOrEmail.getText().toString().replaceAll(" ", "");
			if (recipientEmail.length() <= 0)
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMPTY_USERNAME_FIELD));
			else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(recipientEmail).matches())
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
			else if (recipientEmail.equalsIgnoreCase(mUser.getEmail())) {
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_SELF_PIN));
			} else {
				submitBill();
			}
		}
	}

	/**
	 * Strips the currency symbol of selectedCurrency (not the field text), spaces and commas, then
	 * tries Double.parseDouble: "$1,234.50" becomes "1234.50", which is valid.
	 */
	public boolean isValidAmount(String amount) {
		String sAmount = amount.replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");

		sAmount = sAmount.replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "").replaceAll(" ", "").replaceAll(",", "");

		boolean valid;

		try {
			@SuppressWarnings("unused")
			double dAmount = Double.parseDouble(sAmount);
			valid = true;
		} catch (Exception e) {
			valid = false;
		}

		return valid;

	}

	/**
	 * Uses the same stripping as isValidAmount and returns 0.0 when parsing fails, so callers
	 * check isValidAmount first.
	 */
	public double getDoubleFromString(String amount) {
		String currencySymbol = CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency);
		String sAmount = amount.replace(currencySymbol, "").replace(currencySymbol, "").replaceAll(" ", "").replaceAll(",", "");
		double dAmount = 0.0;
		try {
			dAmount = Double.parseDouble(sAmount);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dAmount;
	}

	/**
	 * Called from submitBill's worker thread, so each error dialog is posted to the UI thread.
	 * Amounts of 1E07 or more fail: 9999999.99 passes and 10000000 fails. Text that is empty after
	 * stripping gets the empty-amount error, and any other unparsable text gets the invalid-value
	 * error.
	 */
	public boolean validateAmount() {

		boolean validAmount = false;

		if (isValidAmount(recordValue.getText().toString())) {
			if (getDoubleFromString(recordValue.getText().toString()) >= 1E07) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_VALUE_AMOUNT));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				validAmount = true;
			}
		} else {
			String sAmount = recordValue.getText().toString().replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");
			sAmount = sAmount.replace(CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "").replaceAll(" ", "").replaceAll(",", "");
			if (sAmount.length() < 1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMPTY_AMOUNT_FIELD));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_INVALID_VALUE));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		return validAmount;
	}

	/**
	 * A field so that the runnable posted to the UI thread can reach the request built on the
	 * worker thread.
	 */
	private CommunicationObject commObject;

	/**
	 * The check and set of submitting happen on the UI thread before the worker starts, so a
	 * second tap returns at once.
	 */
	public void submitBill() {

		// One submit at a time: a tap while one is under way sends nothing more.
		if (submitting) {
			return;
		}
		submitting = true;
		Thread thread = new Thread() {

			@Override
			public void run() {

				if (validateAmount()) {

					double dAmount = 0.0;
					if (isValidAmount(recordValue.getText().toString()))
						dAmount = getDoubleFromString(recordValue.getText().toString());

					// Rounds half-up to cents: 10.005 is sent as 10.01.
					BigDecimal amount = BigDecimal.valueOf(dAmount).setScale(2, RoundingMode.HALF_UP);

					((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, new JSONObject());

					int type;
					if (typeSpinner.getSelectedItemPosition() == 0)
						type = 3;
					else
						type = 2;
					DataObject dataObject = new DataObject();
					DataObject receiverObject = new DataObject();
					JSONObject jObj = dataObject.getJsonObject();
					JSONObject rObj = receiverObject.getJsonObject();
					try {
						// The receiver is identified by fbuid while the field still names the
						// Facebook friend picked (as in validateEmail). Otherwise it is the field
						// text lowercased with all spaces removed, matching the "friend" extra
						// passed on success.
						if (isFacebookFriendPicked())
							rObj.put(Friend.FBUID, selectedFBUID);
						else
							rObj.put(Friend.EMAIL, nameOrEmail.getText().toString().replaceAll(" ", "").toLowerCase());

						jObj.put(Transaction.RECEIVER, rObj);
						jObj.put(Transaction.AMOUNT, amount);
						jObj.put(Transaction.TYPE, type);
						jObj.put(Transaction.CURRENCY, selectedCurrency);
						if (description.length() > 0)
							jObj.put(Transaction.MESSAGE, description.getText().toString());

						// A day other than today is sent as that day formatted yyyy-MM-dd followed
						// by "T00:00:00.000Z". For today the date is left out of the request.
						Calendar cal = Calendar.getInstance();
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

						// only send a date when it differs from today
						if (!df.format(calendar.getTime()).equals(df.format(cal.getTime()))) {
							calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
							String timestamp = df.format(calendar.getTime()) + "T00:00:00.000Z";
							jObj.put(Transaction.HAPPENED_AT, timestamp);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// wait for a pending image upload before sending
					if (hasAttachedImage && !uploader.getIsUploadComplete()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									onPreExecute();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// Waits on this thread object with a one-second timeout, so the upload
						// state is polled about once a second until it completes.
						while (!uploader.getIsUploadComplete()) {
							try {
								synchronized (this) {
									wait(1000);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// once the upload has finished, the image URL is added
					if (hasAttachedImage) {
						try {
							// The URL is the bucket URL, the current user's wrapper id and the
							// uploaded file name, joined by "/".
							jObj.put(Transaction.IMAGE_URL,
									Constants.S3_BUCKET_URL + "/" + TalnoRiaApp.getInstance().getCurrentUser().getWrapperId() + "/" + uploadedFileName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// updateBalance is the flag inherited from the base activity.
					updateBalance = true;
					commObject = new CommunicationObject(CommunicationObject.Types.CREATE_TRANSACTION, 'P');

					commObject.setDataObject(dataObject);

					// The new task reports to this screen and is started on the UI thread. Its
					// result arrives in onPostExecute.
					submitTask = new SendToServer(getApplicationContext());
					submitTask.setUiListener(RecordPaymentScreen.this);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								submitTask.execute(commObject);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// A failed amount check allows the next submit.
					submitting = false;
				}
			}
		};
		thread.start();
	}

	@Deprecated
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (submitTask != null) {
			submitTask.removeUiListener();
			return submitTask;
		}
		return null;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:

			dialog = new DatePickerDialog(RecordPaymentScreen.this, datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	/**
	 * DatePicker months are zero-based like Calendar.MONTH, so they are stored directly. The bold
	 * colour marks the field as holding a chosen date.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			// Store the picked date and show it in the date field
			calendar.set(Calendar.YEAR, selectedYear);
			calendar.set(Calendar.MONTH, selectedMonth);
			calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
			happenedAt.setText(dateFormat.format(calendar.getTime()));
			happenedAt.setTextColor(getResources().getColor(R.color.bold_text));
		}
	};
}
