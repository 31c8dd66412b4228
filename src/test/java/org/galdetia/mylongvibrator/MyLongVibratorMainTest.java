/*
 * Checks the settings screen: its default slider values and the services its launch starts. It
 * also checks how sliders and option boxes are saved to preferences and read back on a new screen,
 * the notification-listener prompt behind the WhatsApp box, and closing on an incoming-call
 * broadcast.
 */
package org.galdetia.mylongvibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLongVibratorMainTest {
	/**
	 * These boxes are clicked in this order, and each one is expected to start unchecked so that
	 * one click turns it on.
	 */
	private static final int[] OPTION_BOXES = {R.id.checkBoxStatus, R.id.checkBoxSilentMode,
			R.id.checkBoxShowPopup, R.id.checkBoxLight, R.id.checkBoxProximity};
	/**
	 * Preference key suffixes for those boxes; the package-name prefix is added where they are
	 * read.
	 */
	private static final String[] OPTION_KEYS = {"showstatus", "ignoresilentmode", "showpopup", "light", "proximity"};

	private static String text(MyLongVibratorMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherOpensSettingsScreenAndStartsServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MyLongVibratorMain main = Robolectric.buildActivity(MyLongVibratorMain.class, launch).setup().get();
		// By default, vibration progress shows as 1 and pause progress 4 shows as 5.
		assertEquals("1", text(main, R.id.textViewVibrationValue));
		assertEquals(4, ((SeekBar) main.findViewById(R.id.seekBarPause)).getProgress());
		assertEquals("5", text(main, R.id.textViewPauseValue));
		// Each getNextStartedService call takes the next recorded start, so this also checks the
		// order: MyCallService before NotificationService.
		assertEquals(MyCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void slidersSaveValueAndShowItPlusOne() {
		AppRun run = new AppRun();
		((SeekBar) run.main.findViewById(R.id.seekBarVibration)).setProgress(3);
		((SeekBar) run.main.findViewById(R.id.seekBarPause)).setProgress(7);
		// The raw progress is stored, while the label shows progress plus one, so 3 shows as 4 and
		// 7 as 8.
		assertEquals(3, run.prefs.getInt("org.galdetia.mylongvibrator.duration", -1));
		assertEquals("4", text(run.main, R.id.textViewVibrationValue));
		assertEquals(7, run.prefs.getInt("org.galdetia.mylongvibrator.pause", -1));
		assertEquals("8", text(run.main, R.id.textViewPauseValue));
	}

	@Test
	public void optionBoxesSaveFlagsShownOnReopen() {
		AppRun run = new AppRun();
		for (int id : OPTION_BOXES) {
			run.click(id);
		}
		for (String key : OPTION_KEYS) {
			assertTrue(key, run.prefs.getBoolean("org.galdetia.mylongvibrator." + key, false));
		}
		// The new screen shares the same preferences, so each box must come back checked from
		// them.
		MyLongVibratorMain reopened = Robolectric.buildActivity(MyLongVibratorMain.class).setup().get();
		for (int id : OPTION_BOXES) {
			assertTrue(((CheckBox) reopened.findViewById(id)).isChecked());
		}
	}

	@Test
	public void whatsAppBoxAsksForListenerAccessOnlyWithoutIt() {
		AppRun run = new AppRun();
		run.click(R.id.checkBoxWhatsApp);
		assertTrue(run.prefs.getBoolean("org.galdetia.mylongvibrator.whatsapp", false));
		// With no listener access granted, checking the box opens the notification listener
		// settings.
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(run.app).getNextStartedActivity().getAction());

		// This click unchecks the box. Access is then granted by listing the service's component
		// in the secure setting, so checking the box again opens nothing.
		run.click(R.id.checkBoxWhatsApp);
		Settings.Secure.putString(run.app.getContentResolver(), "enabled_notification_listeners",
				"org.galdetia.mylongvibrator/org.galdetia.mylongvibrator.NotificationService");
		run.click(R.id.checkBoxWhatsApp);
		assertNull(shadowOf(run.app).getNextStartedActivity());
	}

	@Test
	public void incomingCallBroadcastClosesScreen() {
		AppRun run = new AppRun();
		run.app.sendBroadcast(new Intent("SERVICE_INCOMING_CALL"));
		AppRun.idle();
		assertTrue(run.main.isFinishing());
	}
}
