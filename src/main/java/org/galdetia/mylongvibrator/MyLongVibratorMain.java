package org.galdetia.mylongvibrator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

//this is the main class use to manage the different configurations
public class MyLongVibratorMain extends Activity
{
	//just to group all the information related to vibration duration
	private String duration = "org.galdetia.mylongvibrator.duration";
	//just to group all the information related to vibration pause
	private String pause = "org.galdetia.mylongvibrator.pause";
	//define if the number of vibration are shown on screen or not.
	private String showStatus = "org.galdetia.mylongvibrator.showstatus";
	//define if the app is enabled or not while silent mode is enabled.
	private String ignoreSilentMode = "org.galdetia.mylongvibrator.ignoresilentmode";
	//define if the app displays the popup activity to tap into the ring tone for some seconds.
	private String showPopup = "org.galdetia.mylongvibrator.showpopup";
	//define if activated while light event if activated
	private String checkLight = "org.galdetia.mylongvibrator.light";
	//define if activated while proximity event if activated
	private String checkProximity = "org.galdetia.mylongvibrator.proximity";
	//define if whatsapp notification is enabled or not
	private String checkWhatsApp = "org.galdetia.mylongvibrator.whatsapp";
	
	//current vibration duration in second
	private int vibrationDuration = 0;
	//current pause duration in seconds
	private int pauseDuration = 0;
	//minimum duration
	private int minimumDuration = 1;
	//minimum pause
	private int minimumPause = 1;
	//reference to preferences
	private SharedPreferences prefs;
	
	//Just local info to show vibration status to the screen
	private boolean blnShowStatus = false;
	//do you want to make a pop up to ringing or doe snot the pop disturb you. 
	private boolean blnShowPopup = false;
	//do you want to ignore silent mode
	private boolean blnIgnoreSilentMode = false;

	//do you want to make check if the light
	private boolean blnCheckLight = false;
	//do you want to make check if proximity
	private boolean blnCheckProximity = false;
	//do yoyu want to listen to Notification
	private boolean blnCheckWhatsApp = false;
	
	//Reference to Seekbar for vibration duration
	private SeekBar vibrationBar;
	//Label to write the vibration pause on top of the relative seekbar
	private TextView labelPause = null;
	
	//Reference to Seekbar for vibration pause
	private SeekBar pauseBar;
	//Label to write the vibration duration on top of the relative seekbar
	private TextView labelVibration = null;
	
	//reference to check box to enable/disable info to the screen
	private CheckBox checkBoxStatus;
	//reference to start the vibrator
	private Button buttonstart;
	//reference to stop the vibrator
	private Button buttonstop;
	//do you want to make a pop up to ringing or doe snot the pop disturb you. 
	private CheckBox checkBoxShowPopup;
	//do you want to ignore silent mode
	private CheckBox checkBoxSilentMode;
	//enable light monitoring
	private CheckBox checkBoxLight;
	//enable proximity monitoring
	private CheckBox checkBoxProximity;
	//enable WhatsApp monitoring
	private CheckBox checkBoxWhatsApp;
	
	//in case of incoming call close this activity
	private BroadcastReceiver broadcastReceiverOnCall = new BroadcastReceiver()
	{

		// Finishes on SERVICE_INCOMING_CALL, which MyCallService sends every time the phone rings.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("MyLongVibratorMain","MyLongVibratorMain broadcastReceiverOnCall");
			finish();
		}
		
	};
	
	/**
	 * Views have no width until laid out, so label positions computed during onCreate are redone
	 * here. This runs on every focus change, gained or lost, and reloads all settings each time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.d("MyLongVibratorMain","MyLongVibratorMain onWindowFocusChanged");
		//Make good sense to read the current preferences while the screen is loading/unloading
		//it prevents to have default values
		setCurrentValues();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d("MyLongVibratorMain","MyLongVibratorMain onStart");
	}
	
	//call when the vibration duration is changed moving the cursor
	public void setVibrationDuration (int durationValue)
	{
		//calculating where to put the label
		int val = (vibrationBar.getProgress() * (vibrationBar.getWidth() - 2 * vibrationBar.getThumbOffset())) / vibrationBar.getMax();
		// The label shows progress plus the one-second minimum, the same offset MyCallService
		// adds, so a stored 0 reads as 1. val maps progress onto the track between the thumb
		// offsets: progress 5 of max 10 on a 500 px bar with thumb offset 20 gives 5*(500-40)/10 =
		// 230. getMax must not be zero.
		labelVibration.setText("" + (vibrationBar.getProgress() + minimumDuration));
		// Adding half the thumb offset gives 230 + 20/2 = 240 px from the bar's left edge in the
		// example.
		labelVibration.setX(vibrationBar.getX() + val + vibrationBar.getThumbOffset() / 2);
        //just to save the current vibration settings
        prefs.edit().putInt(duration, durationValue ).apply();
	}
	
	//call when the vibration pause is changed moving the cursor
	public void setVibrationPause (int pauseValue)
	{
		//calculating where to put the label
		int val = (pauseBar.getProgress() * (pauseBar.getWidth() - 2 * pauseBar.getThumbOffset())) / pauseBar.getMax();
		// Same mapping as the duration label; the stored pause is shown plus one second.
		labelPause.setText("" + (pauseBar.getProgress() + minimumPause));
		labelPause.setX(pauseBar.getX() + val + pauseBar.getThumbOffset() / 2);
		//just to save the modification of the pause duration
        prefs.edit().putInt(pause,  pauseValue).apply();
	}
	
	//to add/remove in the application boolean info on showing number of vibration on screen
	public void setShowStatus (boolean blnValue)
	{
        prefs.edit().putBoolean(showStatus,  blnValue).apply();
	}
	
	//to add/remove in the application boolean info on ignoring silent mode
	public void setSilentMode (boolean blnValue)
	{
        // MyCallService rereads this flag on every start, so a change needs no service restart.
        prefs.edit().putBoolean(ignoreSilentMode,  blnValue).apply();
	}
	
	//to add/remove in the application boolean info on showing the popup when the application rings
	public void setShowPopop (boolean blnValue)
	{
        prefs.edit().putBoolean(showPopup,  blnValue).apply();
	}
	
	//to add/remove in the application boolean info on detection of light changes
	public void setLight (boolean blnValue)
	{
        prefs.edit().putBoolean(checkLight,  blnValue).apply();
	}
	
	//to add/remove in the application boolean info on detection of proximity changes
	public void setProximity (boolean blnValue)
	{
        prefs.edit().putBoolean(checkProximity,  blnValue).apply();
	}
	
	//to add/remove in the application boolean info on detection WhatsApp calls
	public void setWhatsApp (boolean blnValue)
	{
        // Only stores the flag; NotificationService rereads it for every notification.
        prefs.edit().putBoolean(checkWhatsApp,  blnValue).apply();
	}
	
	/**
	 * Reloads every setting and looks up every view again. It is called from onCreate and on each
	 * focus change. The layout must already be set, since none of the lookups is checked for null.
	 */
	private void setCurrentValues()
	{
		//Get current preferences
		prefs = getSharedPreferences("org.galdetia.mylongvibrator", MODE_PRIVATE);
		
		//read the current duration that is stored in the default preferences
		//It is 0 if this is the first time that the app starts
		vibrationDuration = prefs.getInt(duration, 0);
		
		//Pointer to text view placed over the seek bar to reflect the vibration duration
		labelVibration = findViewById(R.id.textViewVibrationValue);
		//Pointer to seek bar to read/modify vibration duration
		vibrationBar = findViewById(R.id.seekBarVibration);

		
		//read the current pause that is stored in the default preferences
		//It is 4 seconds if this is the first time that the app starts
		pauseDuration = prefs.getInt(pause, 4);
		
		//Pointer to text view placed over the seek bar to reflect the vibration pause
		labelPause = findViewById(R.id.textViewPauseValue);
		//Pointer to seek bar to read/modify vibration pause
		pauseBar = findViewById(R.id.seekBarPause);
		
		//get the private int variable for vibration pause. It is an user variable
		pauseBar.setProgress(pauseDuration);
		// Progress is set before the setter because the label text and position come from the
		// bar's progress, while the saved value comes from the argument.
		setVibrationPause(pauseDuration);
		
		//get the private int variable for vibration duration. It is an user variable
		vibrationBar.setProgress(vibrationDuration);
		// Same order as for the pause bar: progress first, then the setter.
		setVibrationDuration(vibrationDuration);
		
		//this is the check box to enable/disable the real time vibration numbers
		blnShowStatus = prefs.getBoolean(showStatus, false);
		checkBoxStatus = findViewById(R.id.checkBoxStatus);
		checkBoxStatus.setChecked(blnShowStatus);

		//this is the check box to enable/disable vibration when on silent mode
		blnIgnoreSilentMode = prefs.getBoolean(ignoreSilentMode, false);
		checkBoxSilentMode = findViewById(R.id.checkBoxSilentMode);
		checkBoxSilentMode.setChecked(blnIgnoreSilentMode);
		
		//this is the check box to enable/disable the popup view to say something back
		blnShowPopup = prefs.getBoolean(showPopup, false);
		checkBoxShowPopup = findViewById(R.id.checkBoxShowPopup);
		checkBoxShowPopup.setChecked(blnShowPopup);

		//this is the check box to enable/disable check on light
		blnCheckLight = prefs.getBoolean(checkLight, false);
		checkBoxLight = findViewById(R.id.checkBoxLight);
		checkBoxLight.setChecked(blnCheckLight);
		
		//this is the check box to enable/disable check on proximity
		blnCheckProximity = prefs.getBoolean(checkProximity, false);
		checkBoxProximity = findViewById(R.id.checkBoxProximity);
		checkBoxProximity.setChecked(blnCheckProximity);
		
		//this is the check box to enable/disable check on whatsapp
		blnCheckWhatsApp = prefs.getBoolean(checkWhatsApp, false);
		checkBoxWhatsApp = findViewById(R.id.checkBoxWhatsApp);
		checkBoxWhatsApp.setChecked(blnCheckWhatsApp);
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        //manage the default method for activities
		super.onCreate(savedInstanceState);
        // The layout must be set before setCurrentValues, which looks up its views.
        setContentView(R.layout.main);
        
		//Close current UI in case of incoming call
		registerReceiver(broadcastReceiverOnCall, new IntentFilter("SERVICE_INCOMING_CALL"));

		Log.d("MyLongVibratorMain","MyLongVibratorMain onCreate");
		
		//read the current settings related with the user
		setCurrentValues();
		
        if (vibrationBar != null)
        {
        	//Make label move with the seek bar
        	vibrationBar.setOnSeekBarChangeListener(
        	        new SeekBar.OnSeekBarChangeListener() {
        	            @Override
        	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        	            {
        	                // Also fires when setCurrentValues sets progress on a later focus
        	                // change, saving the same value back. Progress is stored without the
        	                // one-second minimum.
        	                setVibrationDuration(progress);
        	            }

        	            @Override
        	            public void onStartTrackingTouch(SeekBar seekBar) {
        	            }

        	            @Override
        	            public void onStopTrackingTouch(SeekBar seekBar) {
        	            }
        	        }
        	    );
        }
        
        if (pauseBar != null)
        {
        	//Make label move with the seek bar
        	pauseBar.setOnSeekBarChangeListener(
        	        new SeekBar.OnSeekBarChangeListener() {
        	            @Override
        	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        	            {
        	                setVibrationPause(progress);
        	            }

        	            @Override
        	            public void onStartTrackingTouch(SeekBar seekBar) {
        	            }

        	            @Override
        	            public void onStopTrackingTouch(SeekBar seekBar) {
        	            }
        	        	}
        	    );
        }
        
        //start the vibrator button pressed
		buttonstart = findViewById(R.id.buttonStart);
		buttonstart.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View view) 
            {
            	// Test start: MyCallService vibrates but does not open the popup.
            	sendBroadcast(new Intent("SERVICE_START_VIBRATION"));
            }
        });

        
        //stop the vibrator button pressed
		buttonstop = findViewById(R.id.buttonStop);
		buttonstop.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View view) 
            {
            	// Stops a running cycle whatever started it, phone call or WhatsApp.
            	sendBroadcast(new Intent("SERVICE_STOP_VIBRATION"));
            }
        });
		
		//enable/disable status from check box changes
		checkBoxStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
            // Both branches save the checked state as given.
            if (isChecked)
            	{
            		setShowStatus(isChecked);
            	}
            	else
            	{
            		setShowStatus(isChecked);
            	}
            }
        });
		
		//enable/disable status from check box changes
		checkBoxSilentMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
            if (isChecked)
            	{
            		setSilentMode(isChecked);
            	}
            	else
            	{
            		setSilentMode(isChecked);
            	}
            }
        });
		
		//enable/disable status from check box changes
		checkBoxShowPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
            if (isChecked)
            	{
            		setShowPopop(isChecked);
            	}
            	else
            	{
            		setShowPopop(isChecked);
            	}
            }
        });
		
		//enable/disable status from check box changes
		checkBoxLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
            	if (isChecked)
            	{
            		//manage the change option and save the modification
            		setLight(isChecked);
            	}
            	else
            	{
            		//manage the change option and save the modification
            		setLight(isChecked);
            	}
            }
        });
		
		//enable/disable status from check box changes
		checkBoxProximity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
            if (isChecked)
            	{
            		setProximity(isChecked);
            	}
            	else
            	{
            		setProximity(isChecked);
            	}
            }
        });
		
		//WhatsApp checkbox
		checkBoxWhatsApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
            	if (isChecked)
            	{
            		//manage the change option and save the modification
            		setWhatsApp(isChecked);
            		
            		// A colon-separated list of enabled listener components, null when none is
            		// set. A substring match on the package name is taken as access already
            		// granted.
            		String notificationServiceEnabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            		
            		//manage the vibration in case of
            		//incoming calls on WhatsApp
            		if (notificationServiceEnabled != null && notificationServiceEnabled.contains(getApplicationContext().getPackageName()))
            		{
            			//already enabled
            			Log.d("MyLongVibratorMain","MyLongVibratorMain, enabled_notification_listeners, alreday enabled.");

            		}
            		else
            		{
            			//open notification settings
            			Log.d("MyLongVibratorMain","MyLongVibratorMain, enabled_notification_listeners, open notification settings.");

            		    // Without listener access NotificationService receives nothing, so the
            		    // user is sent to the system screen to grant it. The flag is saved either
            		    // way.
            		    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));

            		}
            		
            	}
            	else
            	{
            		//manage the change option and save the modification
            		setWhatsApp(isChecked);
            		
            	}
            }
        });
		
        // Also started at boot; starting a service that is already running only delivers another
        // start request.
        startService(new Intent(this, MyCallService.class));
        
        // It receives notifications only after the user grants listener access.
        startService(new Intent(this, NotificationService.class));
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Pairs with the registration in onCreate and must run before the activity is gone.
		unregisterReceiver(broadcastReceiverOnCall);
		Log.d("MyLongVibratorMain","MyLongVibratorMain onDestroy");
	}
}
