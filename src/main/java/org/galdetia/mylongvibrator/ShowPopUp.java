/*
 * Shows a popup activity that asks for an ongoing vibration to stop by broadcasting
 * "SERVICE_STOP_VIBRATION". The stop button and the volume keys always send that broadcast.
 * Proximity and light changes send it only when enabled in the app's private preferences. Those
 * preferences also control the status toasts. A "SERVICE_CLOSE_POPUP" broadcast finishes the
 * activity, and onDestroy then unregisters the sensor listener and the receiver registered in
 * onCreate.
 */
package org.galdetia.mylongvibrator;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ShowPopUp extends Activity implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mLight;
	private Sensor mProximity;
	private Button buttonstop;
	private SharedPreferences prefs;

	/**
	 * Lowest light reading seen so far; -1 means no reading has arrived yet.
	 */
	private float minLight = -1f;
	/**
	 * Starts at -1 so the first proximity event can never trigger a stop: it is neither above zero
	 * nor equal to zero.
	 */
	private float previousProximity = -1f;

	private boolean blnShowStatus = false;
	private boolean blnCheckLight = false;
	private boolean blnCheckProximity = false;

	private String checkLight = "org.galdetia.mylongvibrator.light";
	private String checkProximity = "org.galdetia.mylongvibrator.proximity";
	private String showStatus = "org.galdetia.mylongvibrator.showstatus";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.callpopup);

		Log.d("ShowPopUp", "ShowPopUp started");

		// Every flag defaults to false, so sensor-based stops and toasts stay off until stored as
		// true.
		prefs = this.getSharedPreferences("org.galdetia.mylongvibrator", MODE_PRIVATE);
		blnCheckLight = prefs.getBoolean(checkLight, false);
		blnCheckProximity = prefs.getBoolean(checkProximity, false);
		blnShowStatus = prefs.getBoolean(showStatus, false);

		this.registerReceiver(broadcastReceiverClosePopup, new IntentFilter(
				"SERVICE_CLOSE_POPUP"));

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this, mLight,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mProximity,
				SensorManager.SENSOR_DELAY_NORMAL);

		buttonstop = this.findViewById(R.id.buttonStopVibrationOnIncomingCall);
		buttonstop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (blnShowStatus)
					Toast.makeText(getApplicationContext(),
							"Stop vibration button pressed.",
							Toast.LENGTH_LONG).show();

				// Instrumentation's synchronous key injection must run off the main thread, so it
				// gets its own thread. Any exception is swallowed, which leaves the broadcast
				// below unaffected.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_DOWN);
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MUTE);
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_POWER);
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_UP);
						} catch (Exception e) {
						}
					}
				}).start();

				// Sent at once on the UI thread, without waiting for the injection thread.
				requestStopVibration();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mSensorManager.unregisterListener(this);
		this.unregisterReceiver(broadcastReceiverClosePopup);
		Log.d("ShowPopUp", "ShowPopUp onDestroy");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int keyCode = event.getKeyCode();
		Log.d("ShowPopUp", keyCode + "");
		// Volume keys are consumed (true is returned), so the default volume handling never sees
		// them. Because down and up both reach this branch, one press sends two broadcasts. Every
		// other key goes to the default dispatch.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			// Both key down and key up stop the vibration
			if (blnShowStatus)
				Toast.makeText(getApplicationContext(),
						"Volume button pressed.", Toast.LENGTH_LONG)
						.show();
			Log.d("ShowPopUp", "volumePushed");
			requestStopVibration();
			result = true;
			break;
		}
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A reading of exactly 0 counts as near; any other value counts as far.
			if (event.values[0] == 0) {
				Log.d("ShowPopUp", "onSensorChanged near");

				// Only a far-to-near change stops the vibration. For example, readings 5 then 0
				// trigger a stop, but a first reading of 0 (previous -1) does not.
				if (blnCheckProximity && previousProximity > 0) {
					if (blnShowStatus)
						Toast.makeText(getApplicationContext(),
								"Proximity sensor: near.", Toast.LENGTH_LONG)
								.show();
					Log.d("ShowPopUp",
							"onSensorChanged near stop");
					requestStopVibration();
				}
			} else {
				Log.d("ShowPopUp", "onSensorChanged far");

				if (blnCheckProximity && previousProximity == 0) {
					if (blnShowStatus)
						Toast.makeText(getApplicationContext(),
								"Proximity sensor: far.", Toast.LENGTH_LONG)
								.show();
					Log.d("ShowPopUp",
							"onSensorChanged far stop");
					requestStopVibration();
				}
			}
			// Stored after the checks so the next event is compared with this one.
			previousProximity = event.values[0];
		} else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {

			float currentLightLevel = event.values[0];
			// Keeps a running minimum; the -1 check lets the first reading become the minimum.
			if (minLight == -1 || currentLightLevel < minLight) {
				minLight = currentLightLevel;
			}

			// Needs darkness followed by light. Readings 0 then 3 give minLight 0 and 3 > 1, so a
			// stop is sent. Readings 2 then 3 leave minLight at 2, so no stop is ever sent. Once
			// minLight is 0, every later reading above 1 sends another broadcast.
			if (currentLightLevel > 1 && minLight == 0 && blnCheckLight) {
				if (blnShowStatus)
					Toast.makeText(getApplicationContext(),
							"Light sensor: light >1lux.", Toast.LENGTH_LONG)
							.show();
				Log.d("ShowPopUp", "onSensorChanged light stop");
				requestStopVibration();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Fire-and-forget; several triggers may send it repeatedly during one popup.
	 */
	private void requestStopVibration() {
		sendBroadcast(new Intent("SERVICE_STOP_VIBRATION"));
	}

	// ================BroadcastReceiver to Close Pop up
	// ==============//
	private BroadcastReceiver broadcastReceiverClosePopup = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ShowPopUp",
					"ShowPopUp broadcastReceiverClosePopup");
			// Finishing leads to onDestroy, which releases the sensors and this receiver.
			ShowPopUp.this.finish();
		}
	};

}
