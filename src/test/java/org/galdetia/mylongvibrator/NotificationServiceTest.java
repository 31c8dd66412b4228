/*
 * Feeds hand-built notifications straight into NotificationService and checks which ones send the
 * WhatsApp vibration broadcast, open the popup and vibrate. It also checks how removals end the
 * call and reset the guard against repeated posts.
 */
package org.galdetia.mylongvibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private static final String START = "SERVICE_START_VIBRATION_WHATSAPP";

	private final AppRun run = new AppRun();
	/**
	 * AppRun's constructor already took the MyCallService start, so the next recorded start
	 * belongs to this listener.
	 */
	private final NotificationService listener =
			Robolectric.buildService(NotificationService.class, run.startedService()).create().get();

	/**
	 * Builds a posted notification for the given package with the given category, number of
	 * placeholder actions and content text. The category and text may be null.
	 */
	private StatusBarNotification notification(String pack, String category, int actions, String text) {
		Notification.Builder builder = new Notification.Builder(run.app, "calls").setCategory(category).setContentText(text);
		for (int i = 0; i < actions; i++) {
			builder.addAction(new Notification.Action.Builder(null, "action" + i, null).build());
		}
		return new StatusBarNotification(pack, pack, 1, null, 0, 0, builder.build(), Process.myUserHandle(), null, 0);
	}

	private StatusBarNotification call() {
		// The shape that counts as a WhatsApp call below: that package, the call category and two
		// actions.
		return notification("com.whatsapp", Notification.CATEGORY_CALL, 2, "Incoming voice call");
	}

	private void post(StatusBarNotification sbn) {
		listener.onNotificationPosted(sbn);
		AppRun.idle();
	}

	private void remove(StatusBarNotification sbn) {
		listener.onNotificationRemoved(sbn);
		AppRun.idle();
	}

	@Test
	public void whatsAppCallVibratesWithPopupUntilRemoved() {
		run.click(R.id.checkBoxWhatsApp);
		// Clears the settings prompt the click may open, leaving only the popup start to check.
		shadowOf(run.app).clearNextStartedActivities();
		post(call());
		assertEquals(1, run.sent(START));
		assertEquals(ShowPopUp.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1000, run.vibrator.getMilliseconds());

		// Removing a matching call notification stops the vibration and tells the popup to close.
		remove(call());
		assertTrue(run.vibrator.isCancelled());
		assertEquals(1, run.sent("SERVICE_CLOSE_POPUP"));
	}

	@Test
	public void onlyWhatsAppCallsCountWhileOptionOn() {
		// This call is posted before the option is on, so it is ignored. The next three posts each
		// break one rule: the package, the category or the two actions.
		post(call());
		run.prefs.edit().putBoolean("org.galdetia.mylongvibrator.whatsapp", true).commit();
		post(notification("com.example.other", Notification.CATEGORY_CALL, 2, "call"));
		post(notification("com.whatsapp", Notification.CATEGORY_MESSAGE, 2, "message"));
		post(notification("com.whatsapp", Notification.CATEGORY_CALL, 1, "call"));
		assertEquals(0, run.sent(START));
	}

	@Test
	public void repeatedPostsIgnoredUntilCleared() {
		run.prefs.edit().putBoolean("org.galdetia.mylongvibrator.whatsapp", true).commit();
		post(notification("com.whatsapp", Notification.CATEGORY_CALL, 2, null));
		assertEquals("a call without text", 1, run.sent(START));
		post(call());
		assertEquals("ignored while the call is in progress", 1, run.sent(START));

		remove(notification("com.example.other", null, 0, "message"));
		post(call());
		assertEquals("removing a notification without category keeps the call in progress", 1, run.sent(START));

		remove(call());
		post(call());
		assertEquals("ignored within 1000 ms of a removal", 1, run.sent(START));
	}
}
