package com.nordanex.tracker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordanex.tracker.util.Permissions;

/*
 * Configuration activity.  From here you can enable/disable SMS
 * tracking and set up configuration parameters.
 */
public class ConfigureActivity extends Activity {

	// Return intent carrying the settings back to the caller
	Intent returnIntent = null;
	
	// Vehicle type (e.g. paraglider, FAI3)
	int           vehicleType  = 2;
	
	// Flight privacy.  Note that since Android seek bars start at 0, 0=public 1=private 2=friends
	int           m_privacy    = 0;
	
	// Reference to this activity
	private ConfigureActivity configureActivity = null;

	// One week in minutes, upper limit for the SMS update time
	final int ONEWEEK_MINS = 24*60*7;
	
	// Are we tracking?
	boolean bSmsEnabled  = false;
	/**
	 * These mirror the checkboxes. Every listener passes all four to enableOrDisableSections, so
	 * each must stay current.
	 */
	boolean bLT24Enabled = false;
	boolean bPTEnabled   = false;
	boolean bOGNEnabled  = false;

    /**
     * Extras as passed at launch. onActivityResult falls back to them for a vehicle type not yet
     * edited in this session.
     */
    private Bundle initialSettings = null;

    /**
     * Handle slide-select for the privacy level
     */
    TextView m_privacyTextView = null;

    // Give the privacy level as a text string
    private void setPrivacyText(){
    	// Values outside 0..2 leave the text as it was.
    	switch(m_privacy){
    	case 0:
			m_privacyTextView.setText(R.string.config_privacy_public);
    		break;
    	case 1:
			m_privacyTextView.setText(R.string.config_privacy_private);
    		break;
    	case 2:
			m_privacyTextView.setText(R.string.config_privacy_friends);
    		break;
    	}
    }
    
    // Sets the progress on the privacy level slider according to the stored m_privacy value
    private void setPrivacyProgress(SeekBar privacyBar){   	
    	int index = 0;
    	if(m_privacy == 0){
    		// Public, this actually resides in position 2 of the seek bar
    		index = 2;
    	}
    	else{
    		// Otherwise the position is one below the privacy level
    		index = m_privacy-1;
    	}
    	// The thumb sits at 0, 50 or 100, so these positions only line up with the 33/66
    	// thresholds in onProgressChanged when the bar runs from 0 to 100. Example: m_privacy 2
    	// (friends) gives index 1 and progress 50; m_privacy 0 (public) gives progress 100.
    	privacyBar.setProgress(50*index);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep a reference to this activity
		configureActivity = this;
		
		// Set up the user interface
		setContentView(R.layout.activity_configure);

        // Get handle onto the privacy text
        m_privacyTextView = findViewById(R.id.textViewPrivacy);	
        
		// Show the Up button in the action bar
		setupActionBar();

		// Prepare a return intent
		returnIntent = new Intent();
		
		// Get the configuration information from the service launching this activity
		Intent intent = getIntent();

	    // Retrieve extras from this other activity 
		Bundle bundle = intent.getExtras();

		// Keep a copy of the settings for reference
		initialSettings = bundle;
		
	    // If we don't have contact permissions, disable the lookup buttons
	    View lookupButton = findViewById(R.id.buttonLookup);
	    // The lookup button starts enabled only when contact permissions are present.
	    if(lookupButton != null){
	    	lookupButton.setEnabled(Permissions.contactPermissionsPresent);
	    }
	    
	    View lookupButton2 = findViewById(R.id.buttonLookup2);
	    if(lookupButton2 != null){
	    	lookupButton2.setEnabled(Permissions.contactPermissionsPresent);
	    }

		// Put the SMS update time setting into the text box
		int smsUpdateTime_mins = 0;
		View updateTimeField = findViewById(R.id.editTextSMSUpdateTime);
		if(updateTimeField != null){
			// The launch extras are read without a null check. getInt yields 0 when a key is
			// absent.
			smsUpdateTime_mins = bundle.getInt("smsUpdateTime_mins");
			((EditText)updateTimeField).setText(Integer.toString(smsUpdateTime_mins));
		}

		/* Set up the tracking enabled box based on this information */
		View checkbox = findViewById(R.id.checkBoxSMSEnabled);
		if(checkbox != null){
			CheckBox cb = (CheckBox)checkbox;
			// SMS counts as enabled only with a positive update time. A missing key reads as 0
			// from the Bundle, so the box starts unchecked even if "bSmsEnabled" is true.
			bSmsEnabled = smsUpdateTime_mins > 0 && bundle.getBoolean("bSmsEnabled");
			cb.setChecked(bSmsEnabled);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	// Check that we have the required SMS permission - we should do this
		 	        // as early as possible when we know that it can be needed
		 	        if(isChecked){
		 	        	// configureActivity is passed because inside this anonymous listener
		 	        	// "this" is the listener. When the permission check returns false the box
		 	        	// is unchecked again.
		 	        	if(!Permissions.checkSmsPermission(configureActivity)){
			 	        	buttonView.setChecked(false); 
		 	        	}
		 	        }

		 	        // Enable or disable sections of the config form based on the checked status,
		 	        // which the uncheck above may have changed
		 	        bSmsEnabled = buttonView.isChecked();
				 	// The three other flags are passed at their current values, so only the SMS
				 	// section changes here.
				 	enableOrDisableSections(bSmsEnabled, bLT24Enabled, bPTEnabled, bOGNEnabled);
		         }
		    });
		}

		/* Set up the LT24 enabled checkbox based on this information */
		View sbLT24Enabled = findViewById(R.id.checkBoxLT24Enabled);
		if(sbLT24Enabled != null){
			bLT24Enabled = bundle.getBoolean("bLT24Enabled");
			((CheckBox)sbLT24Enabled).setChecked(bLT24Enabled);
			((CheckBox)sbLT24Enabled).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 	        // Enable or disable sections of the config form based on the checked status
		        	bLT24Enabled = isChecked;
				 	// Same refresh as for SMS; only the LT24 flag changes.
				 	enableOrDisableSections(bSmsEnabled, bLT24Enabled, bPTEnabled, bOGNEnabled);
		         }
		    });
		}

		/* Set up the PT enabled checkbox based on this information */
		View sbPTEnabled = findViewById(R.id.checkBoxPTEnabled);
		if(sbPTEnabled != null){
			bPTEnabled = bundle.getBoolean("bPTEnabled");
			((CheckBox)sbPTEnabled).setChecked(bPTEnabled);
			((CheckBox)sbPTEnabled).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 	        // Enable or disable sections of the config form based on the checked status
		        	bPTEnabled = isChecked;
				 	enableOrDisableSections(bSmsEnabled, bLT24Enabled, bPTEnabled, bOGNEnabled);
		         }
		    });
		}

		/* Set up the OGN enabled checkbox based on this information */
		View sbOGNEnabled = findViewById(R.id.checkBoxOGNEnabled);
		if(sbOGNEnabled != null){
			bOGNEnabled = bundle.getBoolean("bOGNEnabled");
			((CheckBox)sbOGNEnabled).setChecked(bOGNEnabled);
			((CheckBox)sbOGNEnabled).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 	        // Enable or disable sections of the config form based on the checked status
		        	bOGNEnabled = isChecked;
				 	enableOrDisableSections(bSmsEnabled, bLT24Enabled, bPTEnabled, bOGNEnabled);
		         }
		    });
		}

		/* Set up the Device ID box */
		View deviceIDField = findViewById(R.id.editTextDeviceID);
		if(deviceIDField != null){
			((EditText)deviceIDField).setText(bundle.getString("deviceID"));
		}

		/* Set up the Username box */
		View usernameField = findViewById(R.id.editTextUsername);
		if(usernameField != null){
			((EditText)usernameField).setText(bundle.getString("username"));
		}

		/* Set up the Password box */
		View passwordField = findViewById(R.id.editTextPassword);
		if(passwordField != null){
			((EditText)passwordField).setText(bundle.getString("password"));
		}

		/* Set up the PureTrack email and password boxes */
		View ptEmailField = findViewById(R.id.editTextPTEmail);
		if(ptEmailField != null){
			((EditText)ptEmailField).setText(bundle.getString("ptemail"));
		}
		View ptPasswordField = findViewById(R.id.editTextPTPassword);
		if(ptPasswordField != null){
			((EditText)ptPasswordField).setText(bundle.getString("ptpassword"));
		}

		/* Set the vehicle type button */
        vehicleType = bundle.getInt("vehicleType");
        // vehicleType is read even without the button, because the vehicle ID box and the returned
        // result are keyed by it.
        View vehicleButton = findViewById(R.id.vehicleLookup);
		if(vehicleButton != null){
			((Button)vehicleButton).setText(lookupVehicleType(vehicleType));
		}

		/* Set up the privacy slider */
		View privacySlider = findViewById(R.id.seekBarPrivacy);
		if(privacySlider != null){
			m_privacy = bundle.getInt("privacy");
			setPrivacyProgress((SeekBar)privacySlider);
			setPrivacyText();
			
			// - register a change handler
			((SeekBar)privacySlider).setOnSeekBarChangeListener
			(new SeekBar.OnSeekBarChangeListener(){
			     public void onProgressChanged(SeekBar seekBar,
	                        int progress,
	                        boolean fromUser){
	                     
	                    // Only drags by the user change m_privacy. The setProgress calls from
	                    // setPrivacyProgress arrive with fromUser false and are ignored, so
	                    // snapping the thumb never changes the level again.
	                    if (fromUser){
	                        // Work out the correct level of privacy according to the seek bar position
	                        int proposedPrivacy = 0;
	                		// Split the 0..100 travel into thirds. Below 33 gives 0, 33..66 gives
	                		// 1, and above 66 gives 2.
	                		if(progress < 33){
	                			// Private at the thumb position 0..33
	                		}
	                		else if(progress > 66){
	                			proposedPrivacy = 2;
	                		}
	                		else{
	                			proposedPrivacy = 1;
	                		}
	                		
	                		// Map the thumb position onto the privacy level, public resides at the top end
	                		if(2 != proposedPrivacy){
	                			proposedPrivacy++;
	                		}
	                		else{
	                			proposedPrivacy = 0;
	                		}
	                		
	                		m_privacy = proposedPrivacy;
	                		setPrivacyText();
	                    }
	                }

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Snap the thumb to the stored level when the drag ends. Example: a release at
					// 80 keeps public and jumps to 100.
					setPrivacyProgress(seekBar);
				}
			});
		}

		/* Set up the check boxes */
		View cb = findViewById(R.id.checkBoxDelayUpload);
		if(cb != null){
			boolean b = bundle.getBoolean("bDelayUpload");
			((CheckBox)cb).setChecked(b);
		}
		
		/* Set up the Vehicle ID box */
		View vehicleIDField = findViewById(R.id.editTextVehicle);
		if(vehicleIDField != null){
			EditText editText = (EditText)vehicleIDField;
			// Each vehicle type keeps its own ID under "vehicle" plus the type code, e.g. type 16
			// reads "vehicle16".
			String vehicleKey = "vehicle" + String.valueOf(vehicleType);
			editText.setText(bundle.getString(vehicleKey));
		}

		/* Set up the email address box */
		View emailAddressField = findViewById(R.id.editTextEmailAddress);
		if(emailAddressField != null){
			((EditText)emailAddressField).setText(bundle.getString("emailAddress"));
		}

		/* Set up the pilot name box */
		View pilotNameField = findViewById(R.id.editTextPilotName);
		if(pilotNameField != null){
			((EditText)pilotNameField).setText(bundle.getString("pilotName"));
		}

		/* Set up the pilot ID box */
		View pilotIDField = findViewById(R.id.editTextPilotID);
		if(pilotIDField != null){
			((EditText)pilotIDField).setText(Integer.toString(bundle.getInt("pilotID")));
		}

		/* Set up the delayed start box */
		View delayedStartField = findViewById(R.id.editTextDelayedStart);
		if(delayedStartField != null){
			int delayedStart = bundle.getInt("delayedStartDistance_m");
			((EditText)delayedStartField).setText(Integer.toString(delayedStart));
		}
		
		/* Set up the rapid logging check box */
		View cbRapid = findViewById(R.id.checkBoxRapidLogging);
		if(cbRapid != null){
			boolean rapidLogging = bundle.getBoolean("bRapidLoggingEnabled");
			((CheckBox)cbRapid).setChecked(rapidLogging);
		}

		/* Set up the auto stop check box */
		View cbAutoStop = findViewById(R.id.checkBoxAutoStop);
		if(cbAutoStop != null){
			boolean autoStop = bundle.getBoolean("bAutoStopEnabled");
			((CheckBox)cbAutoStop).setChecked(autoStop);
		}

		/* Set up the metric height check box */
		View cbMetricHeight = findViewById(R.id.checkBoxUseMetricHeight);
		if(cbMetricHeight != null){
			boolean useMetricHeight = bundle.getBoolean("bUseMetricHeight");
			((CheckBox)cbMetricHeight).setChecked(useMetricHeight);
		}
		
		/* Set up the SMS number box */
		View smsNumberField = findViewById(R.id.editTextSMSNumber);
		if(smsNumberField != null){
			String sms = bundle.getString("smsNumber");
			((EditText)smsNumberField).setText(sms);
		}
		
		/* Set up the 2nd SMS number box */
		View smsNumberField2 = findViewById(R.id.editTextSMSNumber2);
		if(smsNumberField2!= null){
			String sms = bundle.getString("smsNumber2");
			((EditText)smsNumberField2).setText(sms);
		}
		
		/* Enable/disable UI items according to user settings */
		enableOrDisableSections(bSmsEnabled, bLT24Enabled, bPTEnabled, bOGNEnabled);
	}

	/**
	 * Update the result to go back
	 */
	private void updateResult(){
		// Set up a return intent
		if(returnIntent != null){
			// Every key this method writes is cleared first, so each call rebuilds the result from
			// the current form. The per-vehicle "vehicle" keys are not in this list, so IDs stored
			// by onActivityResult for other vehicle types survive repeated calls.
			returnIntent.removeExtra("smsUpdateTime_mins");
			returnIntent.removeExtra("delayedStartDistance_m");
			returnIntent.removeExtra("bUseMetricHeight");
			returnIntent.removeExtra("bAutoStopEnabled");
			returnIntent.removeExtra("lowBatteryThreshold_percent");
			returnIntent.removeExtra("veryLowBatteryThreshold_percent");
			returnIntent.removeExtra("smsNumber");
			returnIntent.removeExtra("smsNumber2");
			returnIntent.removeExtra("username");
			returnIntent.removeExtra("bOGNEnabled");
			returnIntent.removeExtra("deviceID");
			returnIntent.removeExtra("password");
			returnIntent.removeExtra("vehicleType");
			returnIntent.removeExtra("privacy");
			returnIntent.removeExtra("bDelayUpload");
			returnIntent.removeExtra("emailAddress");
			returnIntent.removeExtra("pilotName");
			returnIntent.removeExtra("pilotID");
			returnIntent.removeExtra("bSmsEnabled");
			returnIntent.removeExtra("bLT24Enabled");
			returnIntent.removeExtra("bPTEnabled");
			returnIntent.removeExtra("ptemail");
			returnIntent.removeExtra("ptpassword");

			// Get the SMS update time
			int smsUpdateTime_mins = 0;
			View updateTimeField = findViewById(R.id.editTextSMSUpdateTime);
			if(updateTimeField != null){
				EditText et = (EditText)updateTimeField;
				try{
					// Integer.valueOf throws on empty or non-numeric text before assigning, so the
					// time stays 0. Otherwise it is clamped to 0..ONEWEEK_MINS (24*60*7 = 10080).
					// Example: "-5" gives 0 and "20000" gives 10080.
					smsUpdateTime_mins = Integer.valueOf(et.getText().toString());
					if(smsUpdateTime_mins < 0)smsUpdateTime_mins = 0;
					if(smsUpdateTime_mins > ONEWEEK_MINS)smsUpdateTime_mins = ONEWEEK_MINS;
				}
				catch(Exception e){
				}
				
				// Write it into the settings
				returnIntent.putExtra("smsUpdateTime_mins", smsUpdateTime_mins);
			}

			// Get the sms enable flag. If the time is zero we ignore the flag (and therefore the
			// SMS update mode)
			boolean bSmsEnabledFlag = false;
			View checkbox = findViewById(R.id.checkBoxSMSEnabled);
			if(checkbox != null){
				bSmsEnabledFlag = ((CheckBox)checkbox).isChecked();
				// Same rule on the way back. A checked box with an update time of 0 returns false.
				returnIntent.putExtra("bSmsEnabled", smsUpdateTime_mins > 0 && bSmsEnabledFlag);
			}
			
			// See if the LT24 is enabled
			View ltCheckBox = findViewById(R.id.checkBoxLT24Enabled);
			if(ltCheckBox != null){
				boolean bLiveTrack24Flag = ((CheckBox)ltCheckBox).isChecked();
				returnIntent.putExtra("bLT24Enabled", bLiveTrack24Flag);
			}
			
			// See if the PT is enabled
			View ptCheckBox = findViewById(R.id.checkBoxPTEnabled);
			if(ptCheckBox != null){
				boolean bPureTrackFlag = ((CheckBox)ptCheckBox).isChecked();
				returnIntent.putExtra("bPTEnabled", bPureTrackFlag);
			}
			
			// See if the OGN is enabled
			View ognCheckBox = findViewById(R.id.checkBoxOGNEnabled);
			if(ognCheckBox != null){
				boolean bOGNTrackingFlag = ((CheckBox)ognCheckBox).isChecked();
				returnIntent.putExtra("bOGNEnabled", bOGNTrackingFlag);
			}
			
			// Get device ID
			View deviceIDField = findViewById(R.id.editTextDeviceID);
			if(deviceIDField != null){
				EditText et = (EditText)deviceIDField;
				// Device ID, vehicle ID, email address and pilot name are trimmed. Username,
				// password and SMS numbers go back exactly as typed.
				returnIntent.putExtra("deviceID", et.getText().toString().trim());
			}

			// Get the username
			View usernameField = findViewById(R.id.editTextUsername);
			if(usernameField != null){
				EditText et = (EditText)usernameField;
				returnIntent.putExtra("username", et.getText().toString());
			}

			// Get the password
			View passwordField = findViewById(R.id.editTextPassword);
			if(passwordField != null){
				EditText et = (EditText)passwordField;
				returnIntent.putExtra("password", et.getText().toString());
			}
			
			// Get the PureTrack email and password
			View ptEmailField = findViewById(R.id.editTextPTEmail);
			if(ptEmailField != null){
				returnIntent.putExtra("ptemail", ((EditText)ptEmailField).getText().toString().trim());
			}
			View ptPasswordField = findViewById(R.id.editTextPTPassword);
			if(ptPasswordField != null){
				returnIntent.putExtra("ptpassword", ((EditText)ptPasswordField).getText().toString());
			}

			// Get the vehicle type
			returnIntent.putExtra("vehicleType", vehicleType);
			
			// Get the privacy level
			returnIntent.putExtra("privacy",m_privacy);
			
			// Get the check boxes
			View delayUploadBox = findViewById(R.id.checkBoxDelayUpload);
			if(delayUploadBox != null){
				boolean b = ((CheckBox)delayUploadBox).isChecked();
				returnIntent.putExtra("bDelayUpload", b);
			}
			
			/* Get the vehicle ID box */
			View vehicleIDField = findViewById(R.id.editTextVehicle);
			if(vehicleIDField != null){
				EditText editText = (EditText)vehicleIDField;
				String vehicleKey = "vehicle" + String.valueOf(vehicleType);
				// The key carries the type code, e.g. vehicleType 16 gives "vehicle16". Only the
				// current type's entry is replaced.
				returnIntent.removeExtra(vehicleKey);
				returnIntent.putExtra(vehicleKey,editText.getText().toString().trim());
			}

			// Get the email address
			View emailAddressField = findViewById(R.id.editTextEmailAddress);
			if(emailAddressField != null){
				EditText et = (EditText)emailAddressField;
				returnIntent.putExtra("emailAddress", et.getText().toString().trim());
			}

			// Get the pilot name
			View pilotNameField = findViewById(R.id.editTextPilotName);
			if(pilotNameField != null){
				EditText et = (EditText)pilotNameField;
				returnIntent.putExtra("pilotName", et.getText().toString().trim());
			}

			// Get the pilot ID
			View pilotIDField = findViewById(R.id.editTextPilotID);
			if(pilotIDField != null){
				EditText et = (EditText)pilotIDField;
				int pilotID = 0;
				try{
					// Non-numeric text leaves 0 and negatives are raised to 0. There is no upper
					// limit.
					pilotID = Integer.valueOf(et.getText().toString());
					if(pilotID < 0)pilotID = 0;
				}
				catch(Exception e){
				}
				
				// Write it into the settings
				returnIntent.putExtra("pilotID", pilotID);
			}

			// Get the delayed start
			View delayedStartField = findViewById(R.id.editTextDelayedStart);
			if(delayedStartField != null){
				EditText et = (EditText)delayedStartField;
				int delayedStart_m = 0;
				try{
					// Same parsing as the pilot ID: invalid or negative input gives 0 metres.
					delayedStart_m = Integer.valueOf(et.getText().toString());
					if(delayedStart_m < 0)delayedStart_m = 0;
				}
				catch(Exception e){
				}
				
				// Write it into the settings
				returnIntent.putExtra("delayedStartDistance_m", delayedStart_m);
			}

			View cbRapid = findViewById(R.id.checkBoxRapidLogging);
			if(cbRapid != null){
				boolean rapidLogging = ((CheckBox)cbRapid).isChecked();
				returnIntent.putExtra("bRapidLoggingEnabled", rapidLogging);
			}

			View cbAutoStop = findViewById(R.id.checkBoxAutoStop);
			if(cbAutoStop != null){
				boolean autoStop = ((CheckBox)cbAutoStop).isChecked();
				returnIntent.putExtra("bAutoStopEnabled", autoStop);
			}

			View cbMetricHeight = findViewById(R.id.checkBoxUseMetricHeight);
			if(cbMetricHeight != null){
				boolean useMetricHeight = ((CheckBox)cbMetricHeight).isChecked();
				returnIntent.putExtra("bUseMetricHeight", useMetricHeight);
			}

			// Get the SMS number
			View smsNumberField = findViewById(R.id.editTextSMSNumber);
			if(smsNumberField != null){
				String sms = ((EditText)smsNumberField).getText().toString();
				returnIntent.putExtra("smsNumber", sms);
			}

			// Get the 2nd SMS number
			View smsNumberField2 = findViewById(R.id.editTextSMSNumber2);
			if(smsNumberField2 != null){
				String sms = ((EditText)smsNumberField2).getText().toString();
				returnIntent.putExtra("smsNumber2", sms);
			}		
		}
		
		// Set the result
		setResult(Activity.RESULT_OK,returnIntent);
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}, if it is available.
	 */
	private void setupActionBar() {
		/**
		 * Show the Up button in the action bar.
		 */
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the window has no action bar, so the Up button is then
		// skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configure, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home/Up saves the form the same way as the back button before leaving.
		case android.R.id.home: {
			// Fill in the latest data
			updateResult();
			
			// This ID represents the Home or Up button, leave the activity
			finish();
			return true;
		}
		}
		// Items other than Home get the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Get the result from the vehicle or contact picker
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Get data from a vehicle picker
		if( 3 == requestCode ){
	        // Request code 3 is the vehicle picker from onClickVehicle. Codes 1 and 2 are the
	        // contact pickers from the two SMS select buttons.
	        Bundle res = data.getExtras();
	        if(res != null){
		        // Get the vehicle type and update the UI
				int newVehicleType = res.getInt("vehicleType");
	
				// If there was a change
				if (vehicleType != newVehicleType)
				{
					// Update the UI
					View vehicleButton = findViewById(R.id.vehicleLookup);
					if(vehicleButton != null)((Button)vehicleButton).setText(lookupVehicleType(newVehicleType));
	
					// Put the old vehicle ID into the return intent
					View vidField = findViewById(R.id.editTextVehicle);
					if(vidField != null){
						EditText vehicleIDField = (EditText)vidField;
						String currentVehicleKey = "vehicle" + String.valueOf(vehicleType);
						returnIntent.removeExtra(currentVehicleKey);
						// Store the field under the old type's key while vehicleType still holds
						// the old code. vehicleType is only reassigned after this block, and the
						// key is built from it.
						returnIntent.putExtra(currentVehicleKey,vehicleIDField.getText().toString());
						String newVehicleKey = "vehicle" + String.valueOf(newVehicleType);
	
						// If we have a new vehicle in the return intent, restore it
						if (returnIntent.getStringExtra(newVehicleKey) != null){
							vehicleIDField.setText(returnIntent.getStringExtra(newVehicleKey));
						}
						else if((initialSettings != null) && (initialSettings.getString(newVehicleKey) != null)){
							vehicleIDField.setText(initialSettings.getString(newVehicleKey));
						}
						else {
							vehicleIDField.setText("");
						}
					}
	
					// Update the vehicle type
					vehicleType = newVehicleType;
				}
	        }
        }
		// Try to read the contact that has just been selected
        else if(null != data){
	        // Get a reference to the contact that was chosen
	        Uri contactData = data.getData();
	
	        if(null != contactData){
	        	// SMS numbers
	        	Cursor cursor = null;
	        	try{
	        		// The projection puts Phone.NUMBER in column 0. Only the first row of the
	        		// result is read.
	        		cursor = getContentResolver().query(contactData, new String[]{Phone.NUMBER, Phone.TYPE}, null, null, null);
		            if (cursor != null && cursor.moveToFirst()){
			            // Get the phone number
			            String phoneNumber = cursor.getString(0);
			            // Request 1 fills the first SMS number. Any other code that reaches here
			            // fills the second.
			            if(1 == requestCode){
			            	((EditText)findViewById(R.id.editTextSMSNumber)).setText(phoneNumber);
			            }
			            else{
			            	((EditText)findViewById(R.id.editTextSMSNumber2)).setText(phoneNumber);
			            }
		            }
	        	}
	        	finally{
	        		// Closed in finally so the cursor is released even if the query or a read
	        		// throws.
	        		if(cursor != null){
	        			cursor.close();
	        		}
	        	}
	        	
	        }
        }
	}
	
	/**
	 * Allow update using the back button in addition to the menu item
	 */
	@Override
	public void onBackPressed() {
	    // updateResult must run before super.onBackPressed, because the result has to be set
	    // before the activity finishes to reach the caller.
	    updateResult();
	    super.onBackPressed();
	}
	
	/*
	 * Handle a select button
	 */
	public void onClickSMSSelect(View view){
        // Check that we have the required contact permission
        if(!Permissions.checkContactPermission(configureActivity)){
        	// No picker is started unless the contact permission check passes.
        	return;
        }

        // Create an "Intent" to "Get Content" from a URI
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        
        // Tell it to only show things with phone numbers
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        
        // To open the interface to select the data (i.e. contact)
        startActivityForResult(intent, 1);
	}

	/*
	 * Handle a select button
	 */
	public void onClickSMSSelect2(View view){
        // Check that we have the required contact permission
        if(!Permissions.checkContactPermission(configureActivity)){
        	return;
        }

        // Create an "Intent" to "Get Content" from a URI
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        
        // Tell it to only show things with phone numbers
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        
        // To open the interface to select the data (i.e. contact)
        startActivityForResult(intent, 2);
	}

	/*
	 * Handle a vehicle type button
	 */
	public void onClickVehicle(View view){
        // Create an activity for the vehicle selection
        Intent intent = new Intent(this, VehicleActivity.class);
        
        // Give the current vehicle type
        intent.putExtra("vehicleType",vehicleType);

        // Call the activity
        startActivityForResult(intent, 3);
	}

	/*
	 * Get a string describing the vehicle type
	 */
	private String lookupVehicleType(int vt){
		String str = "";
		
		// Unknown codes match no case and return "", leaving the vehicle button blank.
		switch(vt){
		case 1:
			str = getString(R.string.vehicle_paraglider);
			break;
		case 2:
			str = getString(R.string.vehicle_fai1);
			break;
		case 4:
			str = getString(R.string.vehicle_fai5);
			break;
		case 8:
			str = getString(R.string.vehicle_glider);
			break;
		case 16:
			str = getString(R.string.vehicle_paramotor);
			break;
		case 32:
			str = getString(R.string.vehicle_trike);
			break;
		case 64:
			str = getString(R.string.vehicle_powered);
			break;
		case 128:
			str = getString(R.string.vehicle_balloon);
			break;
		case 16401:
			str = getString(R.string.vehicle_cycle);
			break;
		case 16402:
			str = getString(R.string.vehicle_mountainbike);
			break;
		case 16403:
			str = getString(R.string.vehicle_motorcycle);
			break;
		case 16400:
			str = getString(R.string.vehicle_hike);
			break;
		case 16386:
			str = getString(R.string.vehicle_run);
			break;
		case 16385:
			str = getString(R.string.vehicle_walk);
			break;
		case 16388:
			str = getString(R.string.vehicle_bike);
			break;
		case 17100:
			str = getString(R.string.vehicle_car);
			break;
		case 17101:
			str = getString(R.string.vehicle_4x4);
			break;
		case 16500:
			str = getString(R.string.vehicle_windsurf);
			break;
		case 16501:
			str = getString(R.string.vehicle_kitesurf);
			break;
		case 16502:
			str = getString(R.string.vehicle_sailing);
			break;
		case 16600:
			str = getString(R.string.vehicle_snowboard);
			break;
		case 16601:
			str = getString(R.string.vehicle_ski);
			break;
		case 16602:
			str = getString(R.string.vehicle_snowkite);
			break;
		}
		
		return str;
	}
	
	/*
	 * Enable/disable sections of the configuration form according to
	 * the smsEnabledFlag or lt24Enabled.  Enable them if they are checked,
	 * otherwise disable them.
	 */
	private void enableOrDisableSections(boolean bSmsEnabledFlag, boolean lt24Enabled,boolean ptEnabled,boolean ognEnabled){
	    // Enable or disable view items according to if they have been checked
		View textView = findViewById(R.id.textViewSMSUpdateTime);
		if(textView != null){
			// The SMS time, number fields and lookup buttons follow the SMS flag.
			textView.setEnabled(bSmsEnabledFlag);
		}
		textView = findViewById(R.id.editTextSMSUpdateTime);
		if(textView != null){
			textView.setEnabled(bSmsEnabledFlag);
		}
		// SMS mins label
		textView = findViewById(R.id.textViewSMSMins);
		if(textView != null){
			textView.setEnabled(bSmsEnabledFlag);
		}

		// SMS number
		textView = findViewById(R.id.textViewSMSNumber);
		if(textView != null){
			textView.setEnabled(bSmsEnabledFlag);
		}
		textView = findViewById(R.id.editTextSMSNumber);
		if(textView != null){
			textView.setEnabled(bSmsEnabledFlag);
		}
		View b = findViewById(R.id.buttonLookup);
		if(b != null){
			b.setEnabled(bSmsEnabledFlag);
		}

		// SMS number 2
		textView = findViewById(R.id.textViewSMSNumber2);
		if(textView != null){
			textView.setEnabled(bSmsEnabledFlag);
		}
		textView = findViewById(R.id.editTextSMSNumber2);
		if(textView != null){
			textView.setEnabled(bSmsEnabledFlag);
		}
		b = findViewById(R.id.buttonLookup2);
		if(b != null){
			b.setEnabled(bSmsEnabledFlag);
		}

		// LiveTrack24 part
		textView = findViewById(R.id.textViewPrivacy);
		// The privacy, delay upload, username and password controls follow the LT24 flag only. The
		// variable holds any View, including the seek bar and checkbox.
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
		textView = findViewById(R.id.seekBarPrivacy);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
		textView = findViewById(R.id.textViewDelayUpload);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
		textView = findViewById(R.id.checkBoxDelayUpload);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}

		textView = findViewById(R.id.textViewUsername);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
		textView = findViewById(R.id.editTextUsername);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
		textView = findViewById(R.id.textViewPassword);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
		textView = findViewById(R.id.editTextPassword);
		if(textView != null){
			textView.setEnabled(lt24Enabled);
		}
    }
}
