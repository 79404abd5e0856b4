/*
 * Sign-up screen. It prefills the email from an intent extra or the device accounts, and the names
 * from the owner's profile. It then validates the form, sends the new user to the server through
 * SendToServer, and on success stores the returned user and opens the next screen. The activity is
 * the task's UiListener: onPreExecute shows the progress dialog and onPostExecute dismisses it and
 * handles the reply. Across configuration changes the running task is retained: the listener is
 * removed in onRetainCustomNonConfigurationInstance and set again in onCreate. Tracking events are
 * recorded through the application on submit, error and success.
 */
package com.talnoria.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.LinearLayout;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays a register screen to the user.
 */
public class SignUpScreen extends BaseActivity implements UiListener {

    private EditText firstName;
    private EditText lastName;
    private EditText password;
    private EditText email;
    private Button signUp;
    private LinearLayout loginHere;
    private SendToServer signUpTask = null;
    private String userEmail;
    /**
     * Event names passed to the application's tracking calls; _3 is recorded for every email and
     * password validation failure and for a failed reply.
     */
    private final String MIXPANEL_TRACK_NAME_1 = "Sign Up Page";
    private final String MIXPANEL_TRACK_NAME_2 = "Sign Up Submit";
    private final String MIXPANEL_TRACK_NAME_3 = "Sign Up Error";
    private final String MIXPANEL_TRACK_NAME_4 = "Successful signup";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        getSupportActionBar().hide();
        // A task kept from before a configuration change gets this new activity as its listener,
        // so its callbacks reach the current screen.
        signUpTask = (SendToServer) getLastCustomNonConfigurationInstance();

        if (signUpTask != null) {
            signUpTask.setUiListener(this);
        }
        firstName = (EditText) findViewById(R.id.EditTextFirstName);
        lastName = (EditText) findViewById(R.id.EditTextLastName);
        password = (EditText) findViewById(R.id.EditTextPassword);
        email = (EditText) findViewById(R.id.EditTextEmail);

        // An email passed in the intent wins over one found among the device accounts.
        if (getIntent().hasExtra("email")) {
            email.setText(getIntent().getStringExtra("email"));
        } else {
            userEmail = getEmailFromAccounts();
            if (userEmail != null) {
                email.setText(userEmail);
            }
        }
        String fName;
        String lName = "";
        /* Accessing OWNER_PROFILE of the user */
        Cursor c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null,
                null, null);

        // Reads the device owner's profile and fills the name fields only when it has exactly one
        // row.
        String[] columnNames = c != null ? c.getColumnNames() : null;
        if (c != null && c.moveToFirst() && c.getCount() == 1 && c.getPosition() == 0) {
            for (int j = 0; j < columnNames.length; j++) {
                String columnName = columnNames[j];
                String columnValue = c.getString(c.getColumnIndex(columnName));
                // Only a display_name that does not look like an email address is used. It is
                // split at the first space, so "Ann Marie Lee" gives first "Ann" and last "Marie
                // Lee", while "Ann" leaves the last name "".
                if (columnName != null
                        && columnValue != null
                        && columnName.equals("display_name")
                        && !Patterns.EMAIL_ADDRESS.matcher(columnValue)
                                .matches()) {
                    fName = columnValue.split(" ")[0];
                    if (columnValue.split(" ", 2).length > 1) {
                        lName = columnValue.split(" ", 2)[1];
                    }
                    firstName.setText(fName);
                    lastName.setText(lName);
                }
            }
        }

        // The cursor is closed whether or not a row was read.
        if (c != null) {
            c.close();
        }
        TextView loginText = (TextView) findViewById(R.id.login_text);
        loginHere = (LinearLayout) findViewById(R.id.login_here);
        loginHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });

        signUp = (Button) findViewById(R.id.ButtonSignUp);

        loginText.setPaintFlags(loginText.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        Typeface gothamBlack = Typeface.createFromAsset(getAssets(),
                "fonts/Gotham-Black.ttf");
        signUp.setTypeface(gothamBlack);

        // Keeps the soft keyboard open on this screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Detaches the listener so the old activity gets no callbacks, and hands the running task to
     * the next instance.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (signUpTask != null) {
            signUpTask.removeUiListener();
            return signUpTask;
        }
        return null;
    }

    /**
     * Returns the first account name that matches the email pattern, or null when none does.
     */
    private String getEmailFromAccounts() {
        Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext())
                .getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Carries the typed email to the login screen, and this screen finishes.
     */
    public void login(View v) {
        Intent intent = new Intent().setClass(getApplicationContext(),
                LoginScreen.class);
        intent.putExtra("email", email.getText().toString());
        startActivity(intent);
        finish();
    }

    public void signUp(View v) {
        CommunicationObject commObject;
        // Removing the cached error dialog makes the next showDialog build a fresh one.
        removeDialog(DIALOG_ERROR);
        // All spaces are removed before validation and before the email is sent.
        String emailString = email.getText().toString().replaceAll(" ", "");
        DataObject dataObject = new DataObject();
        JSONObject properties = new JSONObject();
        try {
            properties.put("first name", firstName.getText().toString());
            properties.put("second name", lastName.getText().toString());
            properties.put("password", password);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, properties);
        ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, new JSONObject());

        // Checks run in order and only the first failure is shown. A password needs at least 6
        // characters, so "abc12" gives ERROR_PASSWORD_FIELD.
        if (firstName.getText().length() < 1) {
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(
                    getApplicationContext(),
                    ErrorCodes.ERROR_EMPTY_FIRSTNAME_FIELD));
        } else if (lastName.getText().length() < 1) {
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(
                    getApplicationContext(),
                    ErrorCodes.ERROR_EMPTY_LASTNAME_FIELD));
        } else if (emailString.length() < 1) {
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(
                    getApplicationContext(), ErrorCodes.MISSING_EMAIL));
        } else if (!(android.util.Patterns.EMAIL_ADDRESS
                .matcher(emailString).matches())) {
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(
                    getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
        } else if (password.getText().length() < 1) {
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(
                    getApplicationContext(), ErrorCodes.MISSING_PASSWORD));
        } else if (password.getText().length() < 6) {
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(
                    getApplicationContext(), ErrorCodes.ERROR_PASSWORD_FIELD));
        } else {
            try {
                JSONObject jObj = dataObject.getJsonObject();
                jObj.put(User.USERNAME, email.getText().toString());
                jObj.put(User.LAST_NAME, lastName.getText().toString());
                jObj.put(User.FIRST_NAME, firstName.getText().toString());
                jObj.put(User.EMAIL, emailString.toLowerCase());
                jObj.put(User.PASSWORD, password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            commObject = new CommunicationObject(CommunicationObject.Types.USER,
                    'P');
            commObject.setDataObject(dataObject);

            // A new task is made for each submit and kept in signUpTask, so it can be retained
            // across a configuration change.
            signUpTask = new SendToServer(getApplicationContext());
            signUpTask.setUiListener(this);

            signUpTask.execute(commObject);
        }
    }

    @Override
    public void onCancelled(DataObject result) {

    }

    @Override
    public void onPostExecute(String result) {
        SessionCookie sessionCookie = null;
        String cookieString = null;
        DataObject cookieObject = null;
        String currentUserEmail = "";
        String loggedInUserEmail = "";

        // The parent call runs first; the progress dialog is dismissed even when the result is
        // null.
        super.onPostExecute(result);
        dismissDialog(DIALOG_PROG);
        if (result != null) {
            if (!postExecuteError) {
                try {
                    // The stored user's email is compared with the email in the reply, to detect a
                    // different account on the device.
                    if (mUser.getJsonObject().has("email")) {
                        currentUserEmail = mUser.getJsonObject().getString(
                                "email");
                        loggedInUserEmail = dataObjectResult.getJsonObject()
                                .getString("email");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // When a different non-empty user was stored, the database and user object are
                // wiped. The session cookie is serialized first and copied into the fresh cookie
                // afterwards, so the new session survives the wipe.
                if (!currentUserEmail.equalsIgnoreCase(loggedInUserEmail)
                        && !currentUserEmail.equalsIgnoreCase("")) {
                    sessionCookie = SessionCookie.getSessionCookie();
                    try {
                        cookieString = sessionCookie.getSerializedData();
                        cookieObject = new DataObject(cookieString);
                    } catch (IllegalDataObjectStateException e) {
                        e.printStackTrace();
                    }
                    deleteDatabase("talnoria.db");
                    TalnoRiaDataSource.clear();
                    TalnoRiaDataSource.initInstance(getApplicationContext());

                    ((TalnoRiaApp) getApplication()).flushUserObject();
                    sessionCookie = SessionCookie.getSessionCookie();
                    try {
                        sessionCookie.copyDataObject(cookieObject);
                        sessionCookie.saveSessionCookie();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The typed password is put into the reply before the copy into mUser, and the
                    // owe totals default to 0.0 when the stored user lacks them.
                    dataObjectResult.getJsonObject().put(User.PASSWORD,
                            password.getText().toString());
                    if (!mUser.getJsonObject().has("sumIOwe")) {
                        dataObjectResult.getJsonObject().put(User.SUM_I_OWE, 0.0);
                    }
                    if (!mUser.getJsonObject().has("sumFriendsOwe")) {
                        dataObjectResult.getJsonObject().put(User.SUM_FRIENDS_OWE,
                                0.0);
                    }

                    mUser.copyDataObject(dataObjectResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mUser.saveUser();
                // Channels are unsubscribed and then subscribed again, now for the signed-up user.
                mUser.unsubscribeChannels(getApplicationContext());
                mUser.subscribeChannel(getApplicationContext());
                Intent intent = null;
                try {
                    // JSONObject.get throws for a missing key, so a missing "preferences" or
                    // "currency" reaches the catch and opens the currency screen; the else branch
                    // is not what handles a missing currency.
                    JSONObject preferences = new JSONObject(mUser.getJsonObject()
                            .get("preferences").toString());
                    if (preferences.get("currency") != null) {
                        intent = new Intent().setClass(getApplicationContext(),
                                HomeScreen.class);
                    } else {
                        intent = new Intent().setClass(getApplicationContext(),
                                SetDefaultCurrencyScreen.class);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    intent = new Intent().setClass(getApplicationContext(),
                            SetDefaultCurrencyScreen.class);
                }
                try {
                    // The serialized user and a login flag travel with the intent; if serializing
                    // fails, the screen opens without the user extra.
                    intent.putExtra("user", mUser.getSerializedData());
                    intent.putExtra("login", true);
                    Log.d("start HomeScreen with user",
                            intent.getComponent().getClassName());
                } catch (IllegalDataObjectStateException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                finish();
                ((TalnoRiaApp)getApplication()).setMixPanelSuperProperties();
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_4, new JSONObject());
            } else {
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
            }
        }
    }

    @Override
    public void onPreExecute() {
        // Shows the "signing up" progress dialog with the app name as title; onPostExecute
        // dismisses it.
        Bundle args = new Bundle();
        args.putString(MESSAGE, getString(R.string.signing_up));
        args.putString(TITLE, getString(R.string.app_name));
        showDialog(DIALOG_PROG, args);

    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }
}
