/*
 * Lets the user record a bill between themselves and one friend: a recipient chosen from contact
 * suggestions, a Facebook friend or a typed email, plus an amount, currency, direction,
 * description, date and an optional photo. A photo from the camera or gallery is shown in a
 * preview and passed to the uploader as soon as it is picked, so at submit time the worker thread
 * only waits for that upload to finish. The submit button runs validateEmail, then submitBill,
 * which checks the amount off the UI thread, builds the transaction JSON and posts a SendToServer
 * task to the UI thread. That task reports back through the UiListener callbacks. The listeners
 * share selectedFBUID/selectedFBFriend, selectedCurrency, calendar, uploadedFileName and the
 * submitting flag.
 */
package com.talnoria.android.ui;

import android.app.ActionBar;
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
import com.talnoria.android.util.FacebookFriendsUtil;
import com.talnoria.android.util.ImageUtil;
import com.talnoria.android.util.S3TokenUtil;
import com.talnoria.android.util.S3Uploader;
import com.talnoria.android.util.UiListener;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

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
 * Implements UiListener so a SendToServer task can call back onPreExecute and onPostExecute;
 * mUser, actionBar, updateBalance, postExecuteError, dataObjectResult and the dialog ids are
 * inherited from BaseActivity.
 */
public class PinABillScreen
		extends BaseActivity
		implements UiListener {

	/**
	 * Takes focus after an email is typed into the add-email dialog, so the recipient field loses
	 * focus.
	 */
	private LinearLayout focusSnatch;
	private EditText value;
	private Button backButton;
	private Button submitButton;
	private ImageView avpic;
	private TextView actionLabel;
	private ImageView camera;
	private ImageView cameraPreview;
	private DateFormat dateFormat;
	private EditText happenedAt;
	private EditText description;
	/**
	 * Kept in a field so the Runnable posted to the UI thread in submitBill can reach it.
	 */
	private CommunicationObject commObject;
	/**
	 * Handed over across configuration changes by onRetainCustomNonConfigurationInstance and
	 * picked up again in onCreate.
	 */
	private SendToServer submitTask = null;
	/**
	 * Volatile because it is set on the UI thread in submitBill and reset from the worker thread
	 * or onPostExecute; true while a submit is under way or after a successful one.
	 */
	private volatile boolean submitting = false;
	/**
	 * Used only by onCreateDialog; the date field builds its own DatePickerDialog on each tap or
	 * focus.
	 */
	private final int DATE_DIALOG_ID = 1;
	/**
	 * Holds the day picked for the bill; starts as the moment the screen was created.
	 */
	private Calendar calendar;
	/**
	 * Fixed at creation and used as the date picker's upper bound, so no later day can be picked.
	 */
	private Calendar today;
	/**
	 * Set to true only in validateEmail and passed on to ViewFriendScreen after a successful pin.
	 */
	private boolean hasFacebookFriend = false;
	private boolean hasAttachedImage = false;
	/**
	 * Makes S3TokenUtil.init run once per screen instance, on the first tap of the camera icon.
	 */
	private boolean hasTriggeredTokenInit = false;
	/**
	 * Empty strings mean no Facebook friend is picked; a pick counts only while the field text
	 * still equals selectedFBFriend, ignoring case.
	 */
	private String selectedFBUID;
	private String selectedFBFriend;
	private Spinner typeSpinner;
	/**
	 * triggerCameraMenu matches on these exact labels, so any change to a label must be made there
	 * as well.
	 */
	private CharSequence[] normalCameraMenuList = new CharSequence[]{"Camera",
			"Gallery"};
	private CharSequence[] deleteCameraMenuList = new CharSequence[]{"Camera",
			"Gallery", "Delete"};
	private EditText currencySymbol;
	/**
	 * Currency code mapped to its JSON object, of which "name" and "symbol" are read here; filled
	 * in onCreate from mUser.getCurrencies().
	 */
	private HashMap<String, JSONObject> currencies;
	/**
	 * A key of currencies; stays null when the user's saved currency matches no key.
	 */
	private String selectedCurrency;
	private ContactsAutoComplete nameOrEmail;
	private EditText inputEmail;
	private final String MIXPANEL_TRACK_NAME_1 = "pin page";
	private final String MIXPANEL_TRACK_NAME_2 = "Pin Submit";
	private final String MIXPANEL_TRACK_NAME_3 = "pin successful";
	/**
	 * The name returned by uploader.put; used to delete a replaced or dropped upload and to build
	 * the image URL.
	 */
	private String uploadedFileName;

	private S3Uploader uploader;
	private UiLifecycleHelper uiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created with no session callback; onCreate and onResume are forwarded to it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.pin_bill);

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_submit);

		// Requests the Facebook friend list only when the account is connected and no friends are
		// cached yet.
		if (mUser.isFacebookConnected() && mUser.getFacebookFriendContacts().length() == 0) {
			FacebookFriendsUtil fbutil = new FacebookFriendsUtil(
					getApplicationContext());
			fbutil.requestMyAppFacebookFriends(Session.getActiveSession());
		}

		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a finished upload is deleted when leaving; one still in progress is left as
				// is.
				if (hasAttachedImage) {
					if (uploader.getIsUploadComplete()) {
						uploader.delete(uploadedFileName);
					}
				}
				JSONObject object = new JSONObject();
				try {
					object.put("back", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(
						MIXPANEL_TRACK_NAME_1, new JSONObject());

				finish();
			}
		});

		submitButton = (Button) findViewById(R.id.submit_btn);

		submitButton.setBackgroundResource(R.drawable.custom_submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// DATE_DIALOG_ID and DIALOG_ERROR share id 1. Removing the cached error dialog
				// makes the next one be built again.
				PinABillScreen.this.removeDialog(DIALOG_ERROR);
				// validateEmail settles the recipient and, when valid, calls submitBill.
				validateEmail();
			}
		});
		actionLabel = (TextView) findViewById(R.id.action_label);
		actionLabel.setText("Pin a Bill");

		// Force the en_US locale
		String languageToLoad = "en_US";
		// Locale.setDefault changes the process-wide default, which dateFormat and the
		// SimpleDateFormat in submitBill, created later, then use.
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);

		uploader = new S3Uploader(this);

		selectedFBUID = "";
		selectedFBFriend = "";

		avpic = (ImageView) findViewById(R.id.pin_avpic);
		focusSnatch = (LinearLayout) findViewById(R.id.focus_snatcher);

		// A task kept from before a configuration change is rebound, so its callbacks reach this
		// new instance.
		submitTask = (SendToServer) getLastCustomNonConfigurationInstance();

		if (submitTask != null) {
			submitTask.setUiListener(this);
		}

		value = (EditText) findViewById(R.id.pin_value);

		// When the amount field loses focus, a valid entry is rewritten with two decimals. For
		// example "1,234.5" is stripped to 1234.5 and shown as "1234.50", and "2.005" becomes 2.01
		// under HALF_UP. An empty field raises no error here; validateAmount reports it at submit.
		value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (value.getText().length() > 0) {
						if (isValidAmount(value.getText().toString())) {
							double dAmount = getDoubleFromString(value.getText().toString());
							BigDecimal amount = BigDecimal.valueOf(dAmount);
							amount = amount.setScale(2, RoundingMode.HALF_UP);
							value.setText(String.valueOf(amount));
						} else {
							showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_INVALID_VALUE));

						}
					}
				}
			}
		});

		description = (EditText) findViewById(R.id.pin_description);

		camera = (ImageView) findViewById(R.id.camera);

		cameraPreview = (ImageView) findViewById(R.id.camera_preview);

		happenedAt = (EditText) findViewById(R.id.happened_at);
		// Day, short month name and year, used for the text shown in the date field.
		dateFormat = new SimpleDateFormat("dd MMM, yyyy");
		calendar = Calendar.getInstance();
		today = Calendar.getInstance();
		happenedAt.setText(dateFormat.format(calendar.getTime()));
		happenedAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						PinABillScreen.this, datePickerListener,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				// Caps the picker at today's date.
				datePickerDialog.getDatePicker().setMaxDate(
						today.getTimeInMillis());
				datePickerDialog.show();
			}
		});
		// The picker also opens when the field gains focus, not only on a click.
		happenedAt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					DatePickerDialog datePickerDialog = new DatePickerDialog(
							PinABillScreen.this, datePickerListener,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.getDatePicker().setMaxDate(
							today.getTimeInMillis());
					datePickerDialog.show();
				}
			}
		});

		// The order matters: submitBill maps position 0 ("owes me") to type 1 and position 1 to
		// type 0.
		String[] spinnerArray = new String[2];
		spinnerArray[0] = "owes me";
		spinnerArray[1] = "I owe";
		typeSpinner = (Spinner) findViewById(R.id.pin_owe_spinner);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.drop_down_white, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.drop_down_white);
		typeSpinner.setAdapter(spinnerArrayAdapter);
		typeSpinner.setSelection(0); // option 1
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View selectedView, int position, long id) {
						// Recolors the spinner's shown item, its first child, to match the chosen
						// direction.
						if (position == 0) { // Friend owes you
							((TextView) parent.getChildAt(0))
									.setTextColor(PinABillScreen.this
											.getResources()
											.getColor(R.color.spinner_friend_owes));
						} else { // You owe friend
							((TextView) parent.getChildAt(0))
									.setTextColor(PinABillScreen.this
											.getResources()
											.getColor(R.color.spinner_i_owe));
						}
					}
				});

		currencySymbol = (EditText) findViewById(R.id.currency_symbol);
		currencySymbol.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The field is registered for a context menu, so a long click opens the
					// currency list built in onCreateContextMenu.
					currencySymbol.performLongClick();
				}
			}
		});
		// Copies every currency into the map and preselects the one matching the user's saved
		// currency, ignoring case; selectedCurrency keeps the key's own case.
		Iterator<String> keys = mUser.getCurrencies().keys();
		currencies = new HashMap<String, JSONObject>();
		while (keys.hasNext()) {
			String c = keys.next();
			try {
				currencies.put(c, mUser.getCurrencies().getJSONObject(c));
				if (c.equalsIgnoreCase(mUser.getSelectedCurrency())) {
					JSONObject cObj = mUser.getCurrencies().getJSONObject(c);
					currencySymbol.setText(cObj.getString("symbol"));
					selectedCurrency = c;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		registerForContextMenu(currencySymbol);
		currencySymbol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currencySymbol.performLongClick();
			}
		});

		//     Initialize ContactsAutoComplete view for Name or Email
		nameOrEmail = (ContactsAutoComplete) findViewById(R.id.pin_name_or_email);
		nameOrEmail
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
						// A suggestion is either the "Can't find friend?" entry or text of the
						// form "Name <id>", where id is an email or a Facebook uid.
						String selectedEmail = nameOrEmail.getText().toString();
						if (selectedEmail.contains("Can't find friend?")) {
							nameOrEmail.setText("");
							AlertDialog.Builder addEmail = new AlertDialog.Builder(PinABillScreen.this);
							addEmail.setTitle("Enter friend's email");


							View emailView = LayoutInflater.from(PinABillScreen.this).inflate(R.layout.add_email);
							addEmail.setView(emailView);
							inputEmail = (EditText) emailView.findViewById(R.id.add_email);
							addEmail.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The typed email goes into the field unchecked;
											// validateEmail checks it at submit.
											if (inputEmail != null) {
												nameOrEmail.setText(inputEmail.getText().toString());
												focusSnatch.requestFocus();

												// The notice is shown only once: the flag is cleared
												// on the user right after.
												if (mUser.getIsFirstPin()) {
													Toast toast = Toast.makeText(PinABillScreen.this, "Your friend will be notified via email.", Toast.LENGTH_LONG);
													toast.setGravity(Gravity.CENTER, 0, 0);
													toast.show();
													mUser.setIsFirstPin(false);
												}

											}
										}
									});
							addEmail.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											nameOrEmail.setText("");
										}
									});
							AlertDialog alertDialog = addEmail.create();
							alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							alertDialog.show();
						} else {
							// Takes the text between the angle brackets. For "Name <12345>" that
							// is "12345", which is no email, so the field and selectedFBFriend
							// both become "Name " (with the space before "<") and selectedFBUID
							// becomes "12345".
							String email = selectedEmail.substring(selectedEmail.indexOf("<") + 1, selectedEmail.indexOf(">"));
							if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
								// fb friend was selected
								nameOrEmail.setText(selectedEmail.substring(0, selectedEmail.indexOf("<")));
								selectedFBUID = email;
								selectedFBFriend = selectedEmail.substring(0, selectedEmail.indexOf("<"));
							} else {
								// An address at facebook.com is looked up in the local data source
								// to swap it for the friend's name and uid; without a match it
								// stays a plain email.
								if (email.contains("@facebook.com")) {
									// non-talnoria fb friend; convert to fbuid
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
									// normal talnoria email
									nameOrEmail.setText(email);
									selectedFBUID = "";
									selectedFBFriend = "";
								}
							}

							if (mUser.getIsFirstPin()) {
								Toast toast = Toast.makeText(PinABillScreen.this, "Your friend will be notified via email.", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								mUser.setIsFirstPin(false);
							}
						}
						// Shows the default avatar first, then hands the field text to
						// ImageUtil.replaceFriendImage.
						avpic.setImageDrawable(getResources().getDrawable(
								R.drawable.default_avpic));
						ImageUtil.replaceFriendImage(avpic, nameOrEmail
								.getText().toString());
					}
				});

		// When opened with an "email" extra, the recipient is filled in and focus moves to the
		// amount; selectedFBUID is set only for a matched Facebook address.
		if (getIntent().hasExtra("email")) {
			String email = getIntent().getStringExtra("email");
			if (email.contains("@facebook.com")) {
				// non-talnoria fb friend; convert to fbuid
				Friend friend = TalnoRiaDataSource.getInstance().getFriendWithEmail(email);
				if (friend != null && friend.getFbuid() != null) {
					nameOrEmail.setText(friend.getName());
					selectedFBUID = friend.getFbuid();
					selectedFBFriend = friend.getName();
				} else {
					nameOrEmail.setText(email);
				}
			} else {
				nameOrEmail.setText(email);
			}
			ImageUtil.replaceFriendImage(avpic, email);
			value.requestFocus();
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			nameOrEmail.requestFocus();
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		}


		// Hidden until an image is attached; tapping the preview offers Delete as well as Camera
		// and Gallery.
		cameraPreview.setVisibility(View.GONE);
		cameraPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				triggerCameraMenu(deleteCameraMenuList);
			}
		});

		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				triggerCameraMenu(normalCameraMenuList);
				if (!hasTriggeredTokenInit) {
					//   Initialize S3 token request
					S3TokenUtil.init();
					hasTriggeredTokenInit = true;
				}
			}
		});
	}

	/**
	 * Camera saves the capture to temp.jpg in external storage under request code 1, and Gallery
	 * opens a picker under request code 2; onActivityResult tells them apart by these codes.
	 * Delete removes a finished upload and resets the attachment state.
	 */
	private void triggerCameraMenu(final CharSequence[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PinABillScreen.this);
		builder.setTitle("Choose an action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (items[which].equals("Camera")) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(Environment
									.getExternalStorageDirectory(),
									"temp.jpg")));

					startActivityForResult(intent, 1);
				} else if (items[which].equals("Gallery")) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");

					startActivityForResult(Intent.createChooser(intent,
							"Select File"), 2);
				} else if (items[which].equals("Delete")) {
					if (uploader.getIsUploadComplete()) {
						uploader.delete(uploadedFileName);
					}

					hasAttachedImage = false;
					// An empty name makes onActivityResult skip deleting a previous upload next
					// time.
					uploadedFileName = "";
					cameraPreview.setVisibility(View.GONE);
					camera.setVisibility(View.VISIBLE);
				}
			}
		});
		builder.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored, so an earlier attachment stays in place.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// Scans the external storage root for temp.jpg, ignoring case.
				File imageFile = new File(Environment
						.getExternalStorageDirectory().toString());
				File[] files = imageFile.listFiles();
				for (File file : files) {
					if (file.getName().equalsIgnoreCase("temp.jpg")) {
						imageFile = file;
						break;
					}
				}
				try {
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), btmapOptions);

					cameraPreview.setImageBitmap(bitmap);
					cameraPreview.setVisibility(View.VISIBLE);
					hasAttachedImage = true;
					camera.setVisibility(View.GONE);

					// A previous upload is deleted before the new image replaces it.
					if (uploadedFileName != null && uploadedFileName.length() > 0) {
						uploader.delete(uploadedFileName);
					}

					String path = TalnoRiaApp.getInstance().getFilesDirPath();
					// The camera's temp.jpg is removed once decoded; the bitmap is written at JPEG
					// quality 100 as image.jpg in the app's files directory and also passed to
					// uploader.put under that name.
					imageFile.delete();
					File outFile = new File(path, "image.jpg");
					try {
						OutputStream fOut = new FileOutputStream(outFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						uploadedFileName = uploader.put(bitmap, outFile.getName());
						fOut.flush();
						fOut.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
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

				String imagePath = getPath(selectedImageUri, PinABillScreen.this);
				if (imagePath == null) {
					return; // the picture's provider keeps no file path: nothing is attached
				}

				BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
				Bitmap bm = BitmapFactory.decodeFile(imagePath, btmapOptions);
				cameraPreview.setImageBitmap(bm);
				cameraPreview.setVisibility(View.VISIBLE);
				hasAttachedImage = true;
				camera.setVisibility(View.GONE);

				if (uploadedFileName != null && uploadedFileName.length() > 0) {
					uploader.delete(uploadedFileName);
				}

				// The upload keeps the file's own name, e.g. "/storage/DCIM/IMG_1.jpg" gives
				// "IMG_1.jpg".
				String[] pathSegments = imagePath.split("/");
				uploadedFileName = uploader.put(bm, pathSegments[pathSegments.length - 1]);
			}
		}
	}

	/**
	 * Reads the DATA column of the first row the provider returns for the URI; managedQuery leaves
	 * the cursor to the activity to manage.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/*
	 *   Checks whether the value, without currency symbol, spaces and commas,
	 *   parses as a number
	 */
	public boolean isValidAmount(String amount) {
		// The currency symbol is removed as literal text.
		String sAmount = amount.replace(
				CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "");
		sAmount = sAmount.replace(
				CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency), "")
				.replaceAll(" ", "").replaceAll(",", "");

		// For example "1,234.50" becomes "1234.50" and is valid, while "" or "abc" make
		// parseDouble throw and give false. parseDouble also takes exponent forms such as "1e3".
		boolean valid = false;
		try {
			Double.parseDouble(sAmount);
			valid = true;
		} catch (Exception e) {
			valid = false;
		}

		return valid;
	}

	/**
	 * Strips the same way as isValidAmount, but returns 0.0 when parsing fails, so callers check
	 * isValidAmount first.
	 */
	public double getDoubleFromString(String amount) {
		String currencySymbol = CurrencyFormatter.getCurrencySymbolFromCode(selectedCurrency);
		String sAmount = amount
				.replace(currencySymbol, "")
				.replace(currencySymbol, "").replaceAll(" ", "")
				.replaceAll(",", "");

		double dAmount = 0.0;
		try {
			dAmount = Double.parseDouble(sAmount);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dAmount;
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	@Deprecated
	public Object onRetainCustomNonConfigurationInstance() {
		// Avoid leaking the Activity by calling removeUiListener
		SendToServer submitTask = null;
		if (this.submitTask != null) {
			this.submitTask.removeUiListener();
			submitTask = this.submitTask;
		}
		// Null when no task exists, which onCreate reads as nothing to rebind.
		return submitTask;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Set Currency");
		// Items are sorted by name, ignoring case, and labelled "name - symbol";
		// onContextItemSelected finds the currency again by that label.
		Set<String> keyset = currencies.keySet();

		List<JSONObject> currencyObjects = new ArrayList<JSONObject>();
		for (String k : keyset) {
			currencyObjects.add(currencies.get(k));
		}

		Collections.sort(currencyObjects, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject s1, JSONObject s2) {
				try {
					return s1.getString("name").compareToIgnoreCase(s2.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An object lacking "name" compares as equal to the other.
				return 0;
			}
		});

		for (JSONObject cObj : currencyObjects) {
			try {
				String cName = cObj.getString("name");
				String cSymbol = cObj.getString("symbol");
				menu.add(Menu.NONE, v.getId(), Menu.NONE, cName
						+ " - " + cSymbol);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performed when a currency is selected from the context menu. Applies
	 * the matching currency and shows its symbol.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// The first currency whose "name - symbol" equals the item title is applied; always
		// returns true, so the menu event counts as handled.
		Set<String> keys = currencies.keySet();
		for (String key : keys) {
			try {
				String cName = currencies.get(key).getString("name");
				String cSymbol = currencies.get(key).getString("symbol");
				if (item.getTitle().toString().equals(cName + " - " + cSymbol)) {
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

	@Override
	public void onBackPressed() {
		// Records the tracking event for the pin page before leaving.
		JSONObject object = new JSONObject();
		try {
			object.put("back", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(
				MIXPANEL_TRACK_NAME_1, new JSONObject());

		super.onBackPressed();
	}

	/** Whether the field still shows the Facebook friend picked, who then goes by fbuid. */
	private boolean isFacebookFriendPicked() {
		return selectedFBUID.length() > 0 && selectedFBFriend.equalsIgnoreCase(nameOrEmail.getText().toString());
	}

	public void validateEmail() {
		String recipientEmail;
		// A picked Facebook friend skips the email checks and is submitted by uid.
		if (isFacebookFriendPicked()) {
			//   Facebook friend selected
			recipientEmail = nameOrEmail.getText().toString();

			JSONObject fbFriend = new JSONObject();
			try {
				fbFriend.put("fbuid", selectedFBUID);
				fbFriend.put("name", recipientEmail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The flag is only ever raised here, never cleared.
			if (mUser.isFacebookFriend(fbFriend)) {
				hasFacebookFriend = true;
			}

			submitBill();
		} else {
			recipientEmail = nameOrEmail.getText().toString().replaceAll(" ",
					"");
			if (recipientEmail.length() <= 0) {
				//if the receiver's email is not entered, prompt the user with an error message
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMPTY_USERNAME_FIELD));
			} else if (!Patterns.EMAIL_ADDRESS.matcher(recipientEmail).matches()) {
				//else if the recipient's email does not match email format, prompt the user with an error message
				showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
			} else if (recipientEmail.equalsIgnoreCase(mUser.getEmail())) {
				//the user cannot pin a bill to themselves
				showDialog(
						DIALOG_ERROR,
						DisplayUtil.getErrorBundle(getApplicationContext(),
								ErrorCodes.ERROR_SELF_PIN));
			} else {
				// submit to server
				submitBill();
			}
		}
	}

	/**
	 * Runs on the submit worker thread, so errors are shown through runOnUiThread. Amounts of
	 * 10,000,000 or more are refused, e.g. 9999999.99 passes and 10000000 fails. An entry that
	 * fails to parse reports an empty field when nothing is left after stripping, and an invalid
	 * value otherwise. Returns true only for a valid amount under the limit.
	 */
	public boolean validateAmount() {
		if (isValidAmount(value.getText().toString())) { //if entered value string is in correct format
			if (getDoubleFromString(value.getText().toString()) >= 10000000) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							showDialog(
									DIALOG_ERROR,
									DisplayUtil.getErrorBundle(getApplicationContext(),
											ErrorCodes.ERROR_VALUE_AMOUNT));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				return false;
			} else {
				return true;
			}
		} else {
			String sAmount = value
					.getText()
					.toString()
					.replace(
							CurrencyFormatter
									.getCurrencySymbolFromCode(selectedCurrency),
							"");
			sAmount = sAmount.replace(
					CurrencyFormatter
							.getCurrencySymbolFromCode(selectedCurrency), "")
					.replaceAll(" ", "").replaceAll(",", "");
			if (sAmount.length() < 1) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							showDialog(
									DIALOG_ERROR,
									DisplayUtil.getErrorBundle(getApplicationContext(),
											ErrorCodes.ERROR_EMPTY_AMOUNT_FIELD));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							showDialog(
									DIALOG_ERROR,
									DisplayUtil.getErrorBundle(getApplicationContext(),
											ErrorCodes.ERROR_INVALID_VALUE));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		return false;
	}

	public void submitBill() {
		// One submit at a time: a tap while one is under way sends nothing more.
		if (submitting) {
			return;
		}
		submitting = true;
		// Runs off the UI thread because it may block while waiting for the image upload.
		Thread thread = new Thread() {
			public void run() {
				// validateAmount already shows its own error dialog, so an invalid amount simply
				// ends the thread, and submit may be tapped again.
				if(validateAmount()) {

					double dAmount = 0;
					BigDecimal amount;
					// Rounded to two decimals with HALF_UP, e.g. "12.345" is sent as 12.35.
					if(isValidAmount(value.getText().toString())) {
						dAmount = getDoubleFromString(value.getText().toString());
					}
					amount = BigDecimal.valueOf(dAmount);
					amount = amount.setScale(2, RoundingMode.HALF_UP);

					JSONObject properties = new JSONObject();

					try {
						// For tracking, a held Facebook uid alone decides between the raw field
						// text and the normalized address.
						if(selectedFBUID.length() > 0) {
							properties.put("friend filled", nameOrEmail.getText().toString());
						} else {
							properties.put("friend filled", nameOrEmail.getText().toString().replaceAll(" ", "").toLowerCase());
						}
						properties.put("amount filled", amount);
						properties.put("for filled", description.getText().toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, properties);
					((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, new JSONObject());

					int type;
					if (typeSpinner.getSelectedItemPosition() == 0) { // friend owes me
						type = 1;
					} else {
						type = 0; // I owe friend
					}
					DataObject dataObject = new DataObject();
					DataObject receiverObject = new DataObject();
					JSONObject jObj = dataObject.getJsonObject();
					JSONObject rObj = receiverObject.getJsonObject();
					try {
						// While the field still names the Facebook friend picked (as in validateEmail)
						// the receiver is identified by FBUID. Otherwise it is the typed text, with
						// all spaces removed and lower-cased.
						if(isFacebookFriendPicked()) {
							rObj.put(Friend.FBUID, selectedFBUID);
						} else {
							rObj.put(Friend.EMAIL, nameOrEmail.getText().toString().replaceAll(" ", "").toLowerCase());
						}
						jObj.put(Transaction.RECEIVER, rObj);
						jObj.put(Transaction.AMOUNT, amount);
						jObj.put(Transaction.TYPE, type);
						jObj.put(Transaction.CURRENCY, selectedCurrency);
						// TextView.length() is the length of the description text; an empty
						// description is sent as "".
						if (description.length() > 0) {
							jObj.put(Transaction.MESSAGE, description.getText().toString());
						} else {
							jObj.put(Transaction.MESSAGE, "");
						}
						// The happened-at value is sent only when the picked day, as yyyy-MM-dd,
						// differs from today; it is then that day followed by "T00:00:00.000Z". If
						// the day is today, the field is left out.
						Calendar cal = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

						if (!df.format(calendar.getTime()).equals(df.format(cal.getTime()))) {
							calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
							String timestamp = df.format(calendar.getTime()) + "T00:00:00.000Z";
							jObj.put(Transaction.HAPPENED_AT, timestamp);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// While the upload is still running, a progress dialog is shown and the thread
					// checks again each second, waiting on its own lock.
					if (hasAttachedImage) {
						if (!uploader.getIsUploadComplete()) {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										onPreExecute();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							while (!uploader.getIsUploadComplete()) {
								try {
									synchronized (this) {
										wait(1000);
									}
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}

						// Once the upload has finished, the image URL is added: the bucket URL,
						// the user's wrapper id and uploadedFileName joined with "/".
						try {
							jObj.put(Transaction.IMAGE_URL, Constants.S3_BUCKET_URL + "/" + TalnoRiaApp.getInstance().getCurrentUser().getWrapperId() + "/" + uploadedFileName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Inherited flag, set before the request is sent.
					updateBalance = true;

					// The task is built on the worker thread, but execute is posted to the UI
					// thread.
					commObject = new CommunicationObject(CommunicationObject.Types.CREATE_TRANSACTION, 'P');
					commObject.setDataObject(dataObject);
					submitTask = new SendToServer(getApplicationContext());
					submitTask.setUiListener(PinABillScreen.this);
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								submitTask.execute(commObject);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// An invalid amount ends the thread and lets submit be tapped again.
					submitting = false;
				}
			}
		};
		thread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, datePickerListener,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	@Override
	public void onCancelled(DataObject result) {
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		// The progress dialog shown by onPreExecute.
		dismissDialog(DIALOG_PROG);
		// After a failed submit the user may submit again; a pinned bill closes the screen.
		submitting = result != null && !postExecuteError;
		if (result != null) {
			if (!postExecuteError) {
				((TalnoRiaApp) getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
				// The currency used becomes the user's saved one, which the next onCreate
				// preselects.
				mUser.setSelectedCurrency(selectedCurrency);
				saveLatestSingleData(dataObjectResult);
				String friendEmail = null;
				String txnId = null;
				try {
					// If the reply lacks these fields, the exception is logged and the intent
					// carries null for that extra.
					friendEmail = dataObjectResult.getJsonObject().getJSONObject("receiver").getString("email");
					txnId = dataObjectResult.getJsonObject().getString("objectId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent().setClass(getApplicationContext(), ViewFriendScreen.class);
				intent.putExtra("friend", friendEmail);
				intent.putExtra("settled", "");
				intent.putExtra("hasFacebookFriend", hasFacebookFriend);
				intent.putExtra("txnId", txnId);

				startActivity(intent);
				finish();
				Toast.makeText(this, "Woohoo! Your bill was pinned.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPreExecute() {
		// The "message" and "title" keys fill the progress dialog that onPostExecute dismisses.
		Bundle b = new Bundle();
		b.putString("message", getString(R.string.submitting));
		b.putString("title", getString(R.string.app_name));
		PinABillScreen.this.showDialog(DIALOG_PROG, b);
	}

	@Override
	public void onProgressUpdate(Integer... values) {

	}

	/**
	 * Sets only year, month and day, so calendar keeps the time of day from when the screen was
	 * created; the bold color marks a date the user picked.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// called when a date is set in the picker
		public void onDateSet(
				DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			calendar.set(Calendar.YEAR, selectedYear);
			calendar.set(Calendar.MONTH, selectedMonth);
			calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
			happenedAt.setText(dateFormat.format(calendar.getTime()));
			happenedAt.setTextColor(getResources().getColor(R.color.bold_text));
		}
	};
}
