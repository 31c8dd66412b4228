package org.galdetia.mylongvibrator;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

//This is the service used check incoming calls and enable/disable vibration.
public class MyCallService extends Service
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
	//how many times the vibrator is stopped/started
	private int counter = 0;
	//current pause duration in seconds
	private int pauseDuration = 0;
	//current vibrator duration in seconds
	private int vibratorDuration = 0;
	//used to stop/start vibrator
	private Handler handler = new Handler();
	//minimum duration
	private int minimumDuration = 1;
	//minimum pause
	private int minimumPause = 1;
	//reference to preferences
	private SharedPreferences prefs;
	//Just local info to show vibration status to the screen
	private boolean blnShowStatus = false;
	//Last phone change state
	private int intLastState = TelephonyManager.CALL_STATE_IDLE;
	//Manage the ignore silent mode
	private boolean blnIgnoreSilentMode = false;
	//Manage the silent mode
	private boolean blnSilentMode = false;
	//Manage the pop up to suspend ring tone
	private boolean blnShowPopup = false;
	//reference to handle the audio manager
	private AudioManager mAudioManager;
	//reference to manage the vibration
	private Vibrator vibrator;
	//references to add permission to start activities from service
	private Intent dialogIntent;
	//reference to telephony manager to check the phone state
	private TelephonyManager telephonyManager;
	//listener registered in onCreate and removed in onDestroy
	private PhoneStateListener callStateListener;

	//define if activated while light event if activated
	private String checkLight = "org.galdetia.mylongvibrator.light";

	//define if activated while proximity event if activated
	private String checkProximity = "org.galdetia.mylongvibrator.proximity";

	/**
	 * Cached copies of the light and proximity settings, reread from preferences on every
	 * startVibration call.
	 */
	private boolean blnCheckLight = false;

	private boolean blnCheckProximity = false;

	/**
	 * One vibration cycle. A non-null vibrator marks a running cycle. stopVibration removes the
	 * pending post and clears vibrator, and that is how a chain ends. Preferences are
	 * reread each cycle, so slider changes apply from the next cycle.
	 */
	private Runnable runnable = new Runnable(){
		public void run() {

			Log.d("MyCallService","MyCallService runnable");

			//check if vibration started first
			//in case service and phone/calls for WhatsApp conflicts
			if (vibrator!=null)
			{

				//count every vibration, so a run ends after the 30th
				++counter;

				//Info to show the status to the screen
				if (blnShowStatus == true)
				{
					Toast.makeText(getApplicationContext(), "Vibration Counter = "+ counter, Toast.LENGTH_LONG).show();
				}

				//read the current configuration before to run again the vibrator

				vibratorDuration = prefs.getInt(duration, 0);

				// Defaults 0 and 4 match those in MyLongVibratorMain, so screen and vibration
				// agree before anything is saved.
				pauseDuration = prefs.getInt(pause, 4);

				blnShowStatus = prefs.getBoolean(showStatus, false);

				// With the defaults, vibrate lasts (0+1)*1000 = 1000 ms and the next cycle is
				// posted 1000+(4+1)*1000 = 6000 ms later. vibrate returns at once, so the delay
				// must cover both the vibration and the pause. A stored 0 still vibrates for one
				// second.
				Log.d("MyCallService","MyCallService runnable. vibratorDuration="+vibratorDuration+" pauseDuration="+pauseDuration+" counter="+counter);

				//Minimum system pause allowed
				int intPauseDuration = (pauseDuration + minimumPause) *1000;
				//Minimum system duration allowed
				int intVibratorDuration = (vibratorDuration + minimumDuration) *1000;

				//single vibration
				vibrator.vibrate(intVibratorDuration);

				//this is to define the pause between two different vibrations
				if (counter < 30)
				{
					//vibration start again after the current pause
					handler.postDelayed(runnable, intVibratorDuration + intPauseDuration);
				}
				else
				{
					//vibration stopped after the 30th time
					counter = 0;
					//stop vibration
					stopVibration();
				}
			}
		}
	};

	/**
	 * Stop requests come from the Stop button and from NotificationService when a WhatsApp call
	 * notification is removed.
	 */
	private BroadcastReceiver broadcastReceiverStop = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("MyCallService","MyCallService broadcastReceiverStop");
			//stop the vibrator
			stopVibration();
		}
	};

	/**
	 * Sent by the Start button. Passing true marks a test run, which vibrates without opening
	 * ShowPopUp.
	 */
	private BroadcastReceiver broadcastReceiverStart= new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("MyCallService","MyCallService broadcastReceiverStart");
			//start the vibration if already not running yet
			startVibration(true);
		}
	};

	/**
	 * Sent by NotificationService for a WhatsApp call and handled like a ringing phone, so the
	 * popup may open.
	 */
	private BroadcastReceiver broadcastReceiverStartWhatsApp= new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d("MyCallService","MyCallService broadcastReceiverStartWhatsApp");
			//start the vibration if already not running yet
			startVibration(false);
		}
	};

	/**
	 * Used only through startService; binding is not offered.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("MyCallService","MyCallService onStart");
	}

	/**
	 * Vibration stops first, then the call state listener and exactly the three receivers
	 * registered in onCreate are unregistered; unregistering one that was never registered throws.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		//stop alarm if not already stopped
		stopVibration();

		//stop listening calls
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

		//deregister broadcast receiver
		unregisterReceiver(broadcastReceiverStart);
		unregisterReceiver(broadcastReceiverStop);
		unregisterReceiver(broadcastReceiverStartWhatsApp);
		Log.d("MyCallService","MyCallService onDestroy");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("org.galdetia.mylongvibrator", MODE_PRIVATE);

		//Read the current audio manage mode
		mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

		//Register stop event
		registerReceiver(broadcastReceiverStop, new IntentFilter("SERVICE_STOP_VIBRATION"));

		//Register start event
		registerReceiver(broadcastReceiverStart, new IntentFilter("SERVICE_START_VIBRATION"));

		// Every receiver registered here must be unregistered in onDestroy.
		registerReceiver(broadcastReceiverStartWhatsApp, new IntentFilter("SERVICE_START_VIBRATION_WHATSAPP"));
		
		Log.d("MyCallService", "MyCallService started");

		//Start listening calls
		telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

		//used to stop/start vibration if incoming calls are detected.
		callStateListener = new PhoneStateListener() 
		{

			// The ringing check compares against intLastState, which is updated only at the end,
			// so the order of these blocks matters.
			public void onCallStateChanged(int state, String incomingNumber)
			{

				//manage a real incomming call
				if(state == TelephonyManager.CALL_STATE_RINGING)
				{
					// Sent on every ringing state, even when vibration is skipped below;
					// MyLongVibratorMain closes itself on it.
					sendBroadcast(new Intent("SERVICE_INCOMING_CALL"));

					if (blnShowStatus)
					{
						Toast.makeText(getApplicationContext(), "Phone is ringing...",
								Toast.LENGTH_LONG).show();
					}
					Log.w("callStateListener","CALL_STATE_RINGING");

					//If current state is idle then start phases
					//otherwise reset at the end of the call
					if (intLastState == TelephonyManager.CALL_STATE_IDLE)
					{
						//start the vibration iterations
						startVibration(false);
					}
					else
					{
						//if the first state is different from idle
						//it is possible that another device or same 
						//device start vibrations
						//so this will be skipped
						Log.w("callStateListener","PREVIOUS STATE NOT IDLE. SKIP VIBRATION");
					}
				}

				// Answering a call, or a call already in progress, stops the cycle and closes the
				// popup.
				if (state == TelephonyManager.CALL_STATE_OFFHOOK)
				{
					if (blnShowStatus)
					{
						Toast.makeText(getApplicationContext(), "Phone is currently in a call.", 
								Toast.LENGTH_LONG).show();
					}
					Log.w("callStateListener","CALL_STATE_OFFHOOK");

					//phase end either after call and/or accepting the call
					stopVibration();

				}
				// Idle right after ringing means the call was missed or rejected; vibration stops
				// either way.
				if(state == TelephonyManager.CALL_STATE_IDLE)
				{
					if (blnShowStatus)
					{
						Toast.makeText(getApplicationContext(), "Phone is neither ringing nor in a call.", 
								Toast.LENGTH_LONG).show();
					}
					Log.w("callStateListener","CALL_STATE_IDLE");

					//phone will go on idle when call is missing call
					stopVibration();
				}
				Log.w("callStateListener", "STATE:" + state + " PREVIOUS STATE:" + intLastState);

				//save last call state
				intLastState = state;
			}
		};

		//Start listening for the current call status
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	//this stop the vibration if not NULL
	private void stopVibration ()
	{
		// When vibrator is null nothing runs, so nothing is cancelled and no popup-close broadcast is
		// sent.
		if (vibrator!=null)
		{
			counter = 0;

			//cancel the vibration itself
			vibrator.cancel();

			// Removing the pending post and clearing vibrator lets startVibration start a new cycle.
			handler.removeCallbacks(runnable);
			vibrator = null;
			
			//close the popup on call end
			sendBroadcast(new Intent("SERVICE_CLOSE_POPUP")); 

		}
	}

	//this start the vibration if vibrator is NULL
	private void startVibration (boolean blnTest)
	{
		//check if in silent mode or not.
		//if in silent mode && silent mode is not allowed then vibration can't start
		if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT )
		{
			// Only RINGER_MODE_SILENT counts here; vibrate mode leaves blnSilentMode false.
			blnSilentMode = true;
		}
		else
		{
			blnSilentMode = false;
		}
		//ignore silent mode check box was checked or not.
		blnIgnoreSilentMode = prefs.getBoolean(ignoreSilentMode, false);
		blnShowPopup = prefs.getBoolean(showPopup, true);

		blnCheckLight = prefs.getBoolean(checkLight, false);
		blnCheckProximity = prefs.getBoolean(checkProximity, false);

		// A running cycle is never restarted, so repeated start requests are ignored while vibrator is
		// set.
		if (vibrator == null)
		{
			// Vibration starts when the ringer is not silent, or when the user chose to ignore
			// silent mode.
			if (blnIgnoreSilentMode || !blnSilentMode)
			{
				//used to show the pop up and/or handle the light and proximity events
				if ((blnShowPopup || blnCheckLight || blnCheckProximity) && !blnTest)
				{
					//start the popup
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
					// context; EXCLUDE_FROM_RECENTS keeps the popup out of the recent apps list.
					dialogIntent = new Intent(this, ShowPopUp.class);
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(dialogIntent);
				}

				//Start our post on thread using a handler
				vibrator=(Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
				//Start immediately and pause to check
				handler.postDelayed(runnable, 0);
			}
		}
	}
}
