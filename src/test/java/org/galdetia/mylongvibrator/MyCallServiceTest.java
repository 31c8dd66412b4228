/*
 * Drives MyCallService through the shared AppRun setup. Button clicks, faked phone call states and
 * a stepped main-looper clock start, stop and time the vibration cycle. The shadow vibrator,
 * toasts and sent broadcasts show the outcome of each step.
 */
package org.galdetia.mylongvibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCallServiceTest {
	private final AppRun run = new AppRun();
	private final ShadowTelephonyManager phone = shadowOf(run.app.getSystemService(TelephonyManager.class));

	/**
	 * Advances the main looper clock and runs every delayed task that falls due, which is how the
	 * timed vibration cycle is stepped.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Changes the faked call state, then drains the looper so the service has reacted before the
	 * next assertion.
	 */
	private void callState(int state) {
		phone.setCallState(state, "5550100");
		AppRun.idle();
	}

	@Test
	public void startButtonRunsTestCycleOfThirtyVibrations() {
		run.click(R.id.buttonStart);
		assertEquals(1000, run.vibrator.getMilliseconds());
		assertNull(shadowOf(run.app).getNextStartedActivity());

		((SeekBar) run.main.findViewById(R.id.seekBarVibration)).setProgress(2);
		// The first vibration lasts the default 1000 ms and the pause 5000 ms (pause slider 4 is
		// shown as 5). So the next vibration comes at 6000 ms and uses the new 3000 ms length, and
		// later cycles take 3000 + 5000 = 8000 ms.
		idleFor(5900);
		assertEquals(1000, run.vibrator.getMilliseconds());
		idleFor(100);
		assertEquals(3000, run.vibrator.getMilliseconds());
		// Twenty-seven more cycles plus 4000 ms lands in the pause after the 29th vibration. The
		// next 4000 ms reaches the time of the 30th.
		idleFor(27 * 8000 + 4000);
		assertFalse(run.vibrator.isCancelled());
		idleFor(4000);
		assertTrue("the 30th vibration ends the run with the status off", run.vibrator.isCancelled());
		assertEquals(1, run.sent("SERVICE_CLOSE_POPUP"));

		run.click(R.id.checkBoxStatus);
		run.click(R.id.buttonStart);
		// With the status option on, 8000 ms is one full 3000 + 5000 ms cycle, which reaches the
		// second vibration.
		idleFor(8000);
		assertEquals("Vibration Counter = 2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopButtonEndsRunningCycleOnly() {
		// A stop with no cycle running sends no close broadcast.
		run.click(R.id.buttonStop);
		assertEquals(0, run.sent("SERVICE_CLOSE_POPUP"));

		run.click(R.id.buttonStart);
		run.click(R.id.buttonStop);
		assertTrue(run.vibrator.isCancelled());
		assertEquals(1, run.sent("SERVICE_CLOSE_POPUP"));
		idleFor(60000);
		assertTrue(run.vibrator.isCancelled());

		run.click(R.id.buttonStart);
		// At 3000 ms the first cycle is pausing, with a vibration due at 6000 ms. The new cycle
		// vibrates from 3000 to 4000 ms and next at 9000 ms, so at 6500 ms only a leftover
		// vibration could be running.
		idleFor(3000);
		run.click(R.id.buttonStop);
		run.click(R.id.buttonStart);
		idleFor(3500);
		assertFalse("the stopped cycle's pending vibration does not run beside the new one", run.vibrator.isVibrating());
	}

	@Test
	public void ringingOpensPopupAndVibratesUntilAnswered() {
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(1, run.sent("SERVICE_INCOMING_CALL"));
		assertTrue(run.main.isFinishing());
		assertEquals(ShowPopUp.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1000, run.vibrator.getMilliseconds());

		// The status option is switched on mid-call, before the off-hook state that produces the
		// toast.
		run.prefs.edit().putBoolean("org.galdetia.mylongvibrator.showstatus", true).commit();
		idleFor(6000);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(run.vibrator.isCancelled());
		assertEquals(1, run.sent("SERVICE_CLOSE_POPUP"));
		assertEquals("Phone is currently in a call.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringingRules() {
		AudioManager audio = run.app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0, run.vibrator.getMilliseconds());
		callState(TelephonyManager.CALL_STATE_IDLE);

		run.click(R.id.checkBoxSilentMode);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(1000, run.vibrator.getMilliseconds());
		// Duration 4 would give (4 + 1) * 1000 = 5000 ms, which the later ringing shows once this
		// run has ended.
		run.prefs.edit().putInt("org.galdetia.mylongvibrator.duration", 4).commit();
		run.click(R.id.buttonStart);
		assertEquals("a start while running is ignored", 1000, run.vibrator.getMilliseconds());
		callState(TelephonyManager.CALL_STATE_IDLE);

		run.click(R.id.checkBoxSilentMode);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		run.click(R.id.checkBoxShowPopup);
		run.click(R.id.checkBoxShowPopup);
		// Drops activities started earlier, so the null check sees only what this ringing starts.
		shadowOf(run.app).clearNextStartedActivities();
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(5000, run.vibrator.getMilliseconds());
		assertNull("no popup with the option off", shadowOf(run.app).getNextStartedActivity());
		callState(TelephonyManager.CALL_STATE_IDLE);

		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue("ringing after off-hook is skipped", run.vibrator.isCancelled());
	}

	@Test
	public void bootStartsService() {
		// Clearing the launch's service starts makes startedService return the one the boot
		// broadcast caused.
		shadowOf(run.app).clearStartedServices();
		run.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRun.idle();
		assertEquals(MyCallService.class.getName(), run.startedService().getComponent().getClassName());
	}

	@Test
	public void destroyStopsCycleAndUnregisters() {
		run.click(R.id.buttonStart);
		run.callService.destroy();
		assertTrue(run.vibrator.isCancelled());
		assertEquals(1, run.sent("SERVICE_CLOSE_POPUP"));
		assertTrue(shadowOf(run.app).getReceiversForIntent(new Intent("SERVICE_START_VIBRATION")).isEmpty());
		// The incoming-call check shows that destroy leaves other receivers for that action in
		// place.
		assertFalse(shadowOf(run.app).getReceiversForIntent(new Intent("SERVICE_INCOMING_CALL")).isEmpty());
	}
}
