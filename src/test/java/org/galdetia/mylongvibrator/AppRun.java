/*
 * Builds the shared Robolectric setup for these tests. It opens the main activity from the
 * launcher intent, then creates and starts MyCallService from the service start that the launch
 * recorded, so the activity must be set up first. It also exposes the app preferences, the shadow
 * vibrator, and helpers that click a view, drain the main looper and count sent broadcasts.
 */
package org.galdetia.mylongvibrator;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVibrator;

/** Opens the app from its launcher entry and creates MyCallService from the start it requests. */
class AppRun {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("org.galdetia.mylongvibrator", Context.MODE_PRIVATE);
	final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	final MyLongVibratorMain main;
	final ServiceController<MyCallService> callService;

	AppRun() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MyLongVibratorMain.class, launch).setup().get();
		// startCommand(0, 1) delivers one start with no flags and start id 1. The startedService()
		// call in the argument consumes the first recorded service start.
		callService = Robolectric.buildService(MyCallService.class, startedService()).create().startCommand(0, 1);
	}

	/** The next service the app started, which the manifest must declare. */
	Intent startedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(app.getPackageManager().resolveService(intent, 0));
		return intent;
	}

	void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts every recorded broadcast with exactly this action, so repeated sends add up.
	 */
	long sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}
}
