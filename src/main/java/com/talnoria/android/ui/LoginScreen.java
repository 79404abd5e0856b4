/*
 * Signs a user in, either from the email and password form or, when started with an
 * "invalid_session" extra, automatically from the credentials already stored in mUser. Both paths
 * send a login request through a SendToServer task that reports back through the UiListener
 * callbacks. onPreExecute shows a progress dialog. onPostExecute closes it and, on success, wipes
 * local data when the user changed or last failed to log in, merges the server response into
 * mUser, saves it, and opens the next screen. The running task survives configuration changes by
 * being handed from onRetainCustomNonConfigurationInstance to the next onCreate, with its listener
 * detached and reattached; mUser, mApp, postExecuteError and dataObjectResult are inherited.
 */
package com.talnoria.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.LinearLayout;
import com.talnoria.android.R;
import com.talnoria.android.core.TalnoRiaApp;
import com.talnoria.android.data.TalnoRiaDataSource;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.Constants;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.ErrorCodes;
import com.talnoria.android.data.IllegalDataObjectStateException;
import com.talnoria.android.data.SessionCookie;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.DisplayUtil;
import com.talnoria.android.util.UiListener;
import com.crittercism.app.Crittercism;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends BaseActivity implements UiListener {

    private Context mContext;
    private EditText email;
    private EditText password;
    private Button loginButton;
    private LinearLayout forgotLink;
    private LinearLayout signUpLink;
    /**
     * The one request in flight; it is replaced on every submit and on an automatic re-login, and
     * retained across configuration changes.
     */
    private SendToServer signInTask = null;
    /**
     * Holds the stored password used for an invalid-session re-login, because onPostExecute must
     * write it back into the response while the password field is still empty.
     */
    private String passwordString;
    /**
     * True only while the email field holds an address guessed from the device accounts; the first
     * focus on that field clears both the text and this flag.
     */
    private boolean prefilled = false;

    /**
     * Event names for the app's tracking: 1 and 2 are sent on every submit that passes validation,
     * 3 on a server error and 4 after a successful login.
     */
    private final String MIXPANEL_TRACK_NAME_1 = "Login Page";
    private final String MIXPANEL_TRACK_NAME_2 = "Login Submit";
    private final String MIXPANEL_TRACK_NAME_3 = "Login error";
    private final String MIXPANEL_TRACK_NAME_4 = "Successful Login";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        getSupportActionBar().hide();

        // This is the task returned by onRetainCustomNonConfigurationInstance before a rotation,
        // or null on a fresh start; reattaching the listener routes its callbacks to this new
        // instance.
        signInTask = (SendToServer) getLastCustomNonConfigurationInstance();

        if (signInTask != null) {
            signInTask.setUiListener(this);
        }

        mContext = this;

        email = (EditText)findViewById(R.id.EditTextEmail);
        password = (EditText)findViewById(R.id.EditTextPassword);

        // An email passed by the caller wins over the account lookup, and only the guessed address
        // sets prefilled and moves focus to the password field.
        if (getIntent().hasExtra("email")) {
            email.setText(getIntent().getStringExtra("email"));
        } else {
            // getEmailFromAccounts runs twice here, scanning the account list each time.
            if (getEmailFromAccounts() != null) {
                email.setText(getEmailFromAccounts());
                password.requestFocus();
                prefilled = true;
            }
        }

        // A guessed address is cleared on first focus so the user can type their own, while a
        // caller-supplied address is kept because prefilled stays false for it.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && prefilled) {
                    email.setText("");
                    prefilled = false;
                }
            }
        });

        loginButton = (Button)findViewById(R.id.button1);
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                login(v);
            }
        });

        TextView forgotPasswordText = (TextView) findViewById(R.id.textView2);

        forgotLink = (LinearLayout) findViewById(R.id.forgot_link);
        forgotLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                forgotPassword(v);

            }
        });

        TextView signupText = (TextView) findViewById(R.id.textView4);

        signUpLink = (LinearLayout) findViewById(R.id.signup_link);
        signUpLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                signup(v);
            }
        });

        // OR-ing the flag adds an underline while keeping the existing paint flags.
        forgotPasswordText.setPaintFlags(forgotPasswordText.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        signupText.setPaintFlags(signupText.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        Typeface gothamBlack = Typeface.createFromAsset(getAssets(),
                "fonts/Gotham-Black.ttf");
        loginButton.setTypeface(gothamBlack);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Re-login without user input. Regular accounts send a password login built from mUser's
        // email and stored password. Facebook-connected accounts send a Facebook login carrying
        // the stored token, its expiry, the Facebook id and an "email" permission.
        if (getIntent().hasExtra("invalid_session")) {
            CommunicationObject commObject = null;
            DataObject dataObject = new DataObject();
            JSONObject jObj = dataObject.getJsonObject();
            if (!mUser.isFacebookConnected()) {
                passwordString = mUser.getPassword();
                try {
                    jObj.put(User.USERNAME, mUser.getEmail());
                    jObj.put(User.PASSWORD, passwordString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                commObject = new CommunicationObject(CommunicationObject.Types.LOGIN, 'P');
            } else {
                try {
                    JSONObject authToken = new JSONObject();
                    JSONArray jArray = new JSONArray();
                    jArray.put("email");
                    authToken.put("token", mUser.getFbToken());
                    authToken.put("expires", mUser.getFbTokenExpiry());
                    authToken.put("type", "facebook");
                    authToken.put("permissions", jArray);
                    authToken.put("userId", mUser.getFacebookId());

                    jObj.put(User.USERNAME, mUser.getEmail());
                    jObj.put(User.FIRST_NAME, mUser.getFirstName());
                    jObj.put(User.LAST_NAME, mUser.getLastName());
                    jObj.put(User.EMAIL, mUser.getEmail());
                    jObj.put("authToken", authToken);

                    commObject = new CommunicationObject(CommunicationObject.Types.FACEBOOK_LOGIN, 'P');

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            commObject.setDataObject(dataObject);
            // Any task picked up from a previous instance is replaced here, so only this request
            // reports to the screen.
            signInTask = new SendToServer(getApplicationContext());
            signInTask.setUiListener(this);
            signInTask.execute(commObject);
        }
    }

    /**
     * Returns the running task to the next instance; removing the listener first keeps a task that
     * finishes mid-change from calling into this destroyed activity.
     */
    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        if (signInTask != null) {
            signInTask.removeUiListener();
            return signInTask;
        } else {
            return null;
        }
    }

    public void login(View v) {
        // Drops the cached error dialog so the next showDialog builds it again with the new error
        // bundle.
        removeDialog(DIALOG_ERROR);

        String inputEmail = email.getText().toString().replaceAll(" ", "");

        if (inputEmail.length() < 1) {
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_EMAIL));
        } else if (password.getText().length() < 1) {
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.MISSING_PASSWORD));
        } else if (password.getText().length() < 6) {
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_PASSWORD_FIELD));
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()) {
            showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_EMAIL_FORMAT));
        } else {

            JSONObject properties = new JSONObject();
            try {
                properties.put("Email", inputEmail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_1, properties);
            ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_2, new JSONObject());

            boolean remoteLogin = true;


            if (!remoteLogin) {
                if (mUser.verifyUser(email.getText().toString(), password.getText()
                        .toString())) {
                    Intent intent = new Intent().setClass(
                            getApplicationContext(), HomeScreen.class);
                    intent.putExtra("login", true);

                    startActivity(intent);
                    finish();
                } else {
                    showDialog(DIALOG_ERROR, DisplayUtil.getErrorBundle(getApplicationContext(), ErrorCodes.ERROR_LOGIN));
                }
            } else {

                DataObject dataObject = new DataObject();
                JSONObject jObj = dataObject.getJsonObject();

                try {
                    // Only the username is lower-cased; the password is sent exactly as typed.
                    jObj.put(User.USERNAME, inputEmail.toLowerCase());
                    jObj.put(User.PASSWORD, password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.LOGIN, 'P');
                commObject.setDataObject(dataObject);

                signInTask = new SendToServer(getApplicationContext());
                signInTask.setUiListener(this);
                signInTask.execute(commObject);
            }

        }
    }

    public void forgotPassword(View v) {
        Intent intent = new Intent().setClass(getApplicationContext(),
                ForgotPasswordScreen.class);
        startActivity(intent);
    }

    /**
     * Carries the typed email over to sign-up and closes this screen.
     */
    public void signup(View v) {
        Intent intent = new Intent().setClass(getApplicationContext(),
                SignUpScreen.class);
        intent.putExtra("email", email.getText().toString());
        startActivity(intent);
        finish();
    }

    /**
     * Returns the first account name, in AccountManager's order, that matches the platform email
     * pattern, or null when none does.
     */
    private String getEmailFromAccounts() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(getApplicationContext());
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }

        return null;
    }

    public void onCancelled(DataObject result) {}

    /**
     * Reads postExecuteError and dataObjectResult after the super call; a null result does nothing
     * beyond closing the progress dialog.
     */
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        dismissDialog(DIALOG_PROG);

        if (result != null) {
            if (!this.postExecuteError) {
                String currentUserEmail = "";
                String loggedInUserEmail ="";

                try {
                    // The emails are read only when the stored user has an "email" key; otherwise
                    // both stay empty and compare equal.
                    if(mUser.getJsonObject().has("email")) {
                        currentUserEmail = mUser.getJsonObject().getString("email");
                        loggedInUserEmail = this.dataObjectResult.getJsonObject().getString("email");
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if ( (!currentUserEmail.equalsIgnoreCase(loggedInUserEmail) && !currentUserEmail.equalsIgnoreCase("")) ||
                        (currentUserEmail.equalsIgnoreCase(loggedInUserEmail) && !mUser.getSuccessLogin())) {
                    //User is different or supposedly the same user but was not logged in successfully previously - flush his
                    // local data and create a brand new object

                    int serverCode = mUser.getServer();
                    SessionCookie sessionCookie = SessionCookie.getSessionCookie();
                    String cookieString;
                    DataObject cookieObject = null;
                    try {
                        cookieString = sessionCookie.getSerializedData();
                        cookieObject = new DataObject(cookieString);
                    } catch (IllegalDataObjectStateException e) {
                        e.printStackTrace();
                    }
                    // The database is deleted and the data source is cleared and re-created before
                    // the user object is flushed, so the fresh user is built on empty storage.
                    deleteDatabase("talnoria.db");
                    TalnoRiaDataSource.clear();
                    TalnoRiaDataSource.initInstance(getApplicationContext());
                    mUser = mApp.flushUserObject();
                    mUser.setServer(serverCode);

                    // Update our session cookie
                    sessionCookie = SessionCookie.getSessionCookie();
                    try {
                        sessionCookie.copyDataObject(cookieObject);
                        sessionCookie.saveSessionCookie();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The password is written into the response before it is merged: the stored
                    // one for an invalid-session password re-login, the field text otherwise.
                    if (getIntent().hasExtra("invalid_session") && !mUser.isFacebookConnected()) {
                        dataObjectResult.getJsonObject().put(User.PASSWORD, passwordString);
                    } else {
                        dataObjectResult.getJsonObject().put(User.PASSWORD, password.getText().toString());
                    }

					/*
					 * default user sums when the user has none stored yet
					 */
                    if (!mUser.getJsonObject().has("sumIOwe")) {
                        dataObjectResult.getJsonObject().put(User.SUM_I_OWE, 0.0);
                    }
                    if (!mUser.getJsonObject().has("sumFriendsOwe")) {
                        dataObjectResult.getJsonObject().put(User.SUM_FRIENDS_OWE, 0.0);
                    }

                    mUser.copyDataObject(dataObjectResult);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The merged user is saved before its channel subscriptions and crash metadata are
                // updated.
                mUser.saveUser();

                // Unsubscribing first drops any channels left from the previous user before
                // subscribing the current one.
                mUser.unsubscribeChannels( getApplicationContext() );
                mUser.subscribeChannel( getApplicationContext() );

                // Crash reports are tagged with the user's object id, email, app version and
                // server.
                JSONObject metadata = new JSONObject();
                try {
                    metadata.put("objectId", mUser.getObjectId());
                    metadata.put("email", mUser.getEmail());
                    metadata.put("app_version", Constants.APP_VERSION);
                    metadata.put("server", Constants.SERVER);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Crittercism.setMetadata(metadata);

                Intent intent = null;

                // The "preferences" value is re-parsed as an object. JSONObject.get throws when
                // "currency" or "preferences" is missing, so any JSONException here also routes to
                // SetDefaultCurrencyScreen.
                JSONObject preferences;
                try {
                    preferences = new JSONObject(mUser.getJsonObject()
                            .get("preferences").toString());

                    if (preferences.get("currency") != null) {
                        intent = new Intent().setClass(getApplicationContext(),
                                HomeScreen.class);
                    } else {
                        intent = new Intent().setClass(getApplicationContext(),
                                SetDefaultCurrencyScreen.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    intent = new Intent().setClass(getApplicationContext(),
                            SetDefaultCurrencyScreen.class);
                }

                // The serialized user travels to the next screen as an extra; finish removes the
                // login screen from the back stack.
                try {
                    intent.putExtra("user", mUser.getSerializedData());
                    intent.putExtra("login", true);

                } catch (IllegalDataObjectStateException e) {
                    e.printStackTrace();
                }

                //send user properties to MixPanel
                ((TalnoRiaApp)getApplication()).setMixPanelSuperProperties();

                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_4, new JSONObject());

                startActivity(intent);
                finish();

            } else {
                ((TalnoRiaApp)getApplication()).setMixPanelTrackingProperties(MIXPANEL_TRACK_NAME_3, new JSONObject());
            }
        }


    }

    /**
     * Shows the progress dialog with the logging-in message; onPostExecute dismisses it.
     */
    @Override
    public void onPreExecute() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.logging_in));
        args.putString("title", getString(R.string.app_name));
        showDialog(DIALOG_PROG, args);
    }

    @Override
    public void onProgressUpdate(Integer... values) {}
}
