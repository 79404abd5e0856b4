/*
 * Lets the user edit the transfer details shown to people who pay them. A custom action bar
 * supplies back and save buttons. Save stores the typed text on mUser and sends it as a user
 * update through SendToServer, then closes at once without waiting for a reply. No listener is set
 * on that task, so the UiListener callbacks here stay empty. Creation also forces an English
 * locale on the default and on this context's resources.
 */
package com.talnoria.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.WazaBe.HoloEverywhere.widget.Button;
import com.WazaBe.HoloEverywhere.widget.EditText;
import com.WazaBe.HoloEverywhere.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.talnoria.android.R;
import com.talnoria.android.data.CommunicationObject;
import com.talnoria.android.data.DataObject;
import com.talnoria.android.data.User;
import com.talnoria.android.network.SendToServer;
import com.talnoria.android.util.UiListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePayMeScreen extends BaseActivity implements UiListener {

    private Button backButton, saveButton;
    private TextView actionLabel, payeeName;
    private EditText payMeTextBox;
	private SendToServer updateTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_pay_me);
        
        actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		// Passed as the full mask, DISPLAY_SHOW_CUSTOM also clears every other display option.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar_submit);

		backButton = (Button) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   finish(); // go back to previous screen
           }
        });
		
		saveButton = (Button) findViewById(R.id.submit_btn);
		saveButton.setBackgroundResource(R.drawable.custom_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
       			// read from the edittext
       			String payMeText = payMeTextBox.getText().toString();
         	   
       			// push updates to the server
       			DataObject dataObject = new DataObject();
       			JSONObject jObj = dataObject.getJsonObject();
       			
       			try {
					// mUser is updated only if the put succeeds; the request is sent either way.
					jObj.put(User.TRANSFER_DETAILS, payMeText);
					mUser.setTransferDetails(payMeText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
       			
       			CommunicationObject commObject = new CommunicationObject(CommunicationObject.Types.USER, 'S');
       			// The extra parameter is the current user's object id after a slash, so the update
       			// is tied to this user's record.
       			commObject.setExtraParam("/" + mUser.getObjectId());
       			commObject.setDataObject(dataObject);
       			updateTask = new SendToServer(getApplicationContext());
       			updateTask.execute(commObject);
       			
        	   // The screen closes right after the update starts; the task carries on without it
        	   // and its result is never shown.
        	   finish();
           }
        });
		
        actionLabel = (TextView) findViewById(R.id.action_label);
        actionLabel.setText("Pay me");
        
        String languageToLoad = "en_US";
        Locale locale = new Locale(languageToLoad); 
        // Locale.setDefault changes the default for the whole process, not only this screen; the
        // fresh Configuration carries only this locale into the resource update.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
        
        payeeName = (TextView) findViewById(R.id.payee_name);
        payeeName.setText(mUser.getName());
        
        payMeTextBox = (EditText)findViewById(R.id.pay_me_textbox);
        // With no stored details, the box is left as laid out rather than set to null.
        if (mUser.getTransferDetails() != null) payMeTextBox.setText(mUser.getTransferDetails());
        
    }
    
	/**
	 * Left empty, since no task started by this screen registers it as a listener.
	 */
	@Override
	public void onCancelled(DataObject result) {
		
	}

	@Override
	public void onPreExecute() {
		
	}

	public void onPostExecute() {
		
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		
	}

}
