/*
 * Checks the popup's ways of asking the service to stop vibrating: its stop button, the volume
 * keys, and the light and proximity sensors when their options are on. Each request is a
 * SERVICE_STOP_VIBRATION broadcast, and the popup stays open until SERVICE_CLOSE_POPUP arrives.
 */
package org.galdetia.mylongvibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShowPopUpTest {
	private static final String STOP = "SERVICE_STOP_VIBRATION";

	private final AppRun run = new AppRun();
	private final ShadowSensorManager sensors = shadowOf(run.app.getSystemService(SensorManager.class));
	private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

	/**
	 * The sensors are added before any popup is built, so the popup can find them when it sets up.
	 */
	public ShowPopUpTest() {
		sensors.addSensor(light);
		sensors.addSensor(proximity);
	}

	/**
	 * Each reading goes out as its own one-value event, and the looper is drained once after all
	 * of them.
	 */
	private void sense(Sensor sensor, float... readings) {
		for (float value : readings) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {value}).build());
		}
		AppRun.idle();
	}

	private ActivityController<ShowPopUp> popupWithSensorOptions(boolean on) {
		run.prefs.edit().putBoolean("org.galdetia.mylongvibrator.light", on)
				.putBoolean("org.galdetia.mylongvibrator.proximity", on).commit();
		// Both options are saved before setup, so the popup reads them when it starts.
		return Robolectric.buildActivity(ShowPopUp.class).setup();
	}

	@Test
	public void stopButtonEndsCallCycleAndServiceClosesPopup() {
		shadowOf(run.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		AppRun.idle();
		Intent opened = shadowOf(run.app).getNextStartedActivity();
		ShowPopUp popup = Robolectric.buildActivity(ShowPopUp.class, opened).setup().get();

		popup.findViewById(R.id.buttonStopVibrationOnIncomingCall).performClick();
		AppRun.idle();
		assertTrue(run.vibrator.isCancelled());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void volumeKeysAskToStopAndPopupWaitsForService() {
		ShowPopUp popup = popupWithSensorOptions(false).get();
		// Both volume keys are consumed on press and on release, and each sends a stop request.
		// Other keys send none, so the count is 2.
		assertTrue(popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(2, run.sent(STOP));

		// No vibration runs here, so the popup stays open until the close broadcast is sent by
		// hand.
		AppRun.idle();
		assertFalse(popup.isFinishing());
		run.app.sendBroadcast(new Intent("SERVICE_CLOSE_POPUP"));
		AppRun.idle();
		assertTrue(popup.isFinishing());
	}

	@Test
	public void sensorsAskToStopOnlyWhileTheirOptionIsOn() {
		ActivityController<ShowPopUp> off = popupWithSensorOptions(false);
		sense(proximity, 5, 0, 5);
		sense(light, 0, 3);
		assertEquals(0, run.sent(STOP));
		off.destroy();

		popupWithSensorOptions(true);
		sense(proximity, 5);
		assertEquals("the first reading never stops", 0, run.sent(STOP));
		// Proximity 5 then 0 is near after far and stops; 0 then 5 is far after near and stops
		// again.
		sense(proximity, 0, 5);
		assertEquals("near after far, then far after near", 2, run.sent(STOP));
		sense(light, 2, 50);
		assertEquals("no light stop without darkness first", 2, run.sent(STOP));
		// Light 2 then 50 never went dark, so there is no stop. Light 0 then 3 goes from dark to
		// light and gives the third stop.
		sense(light, 0, 3);
		assertEquals(3, run.sent(STOP));
	}
}
