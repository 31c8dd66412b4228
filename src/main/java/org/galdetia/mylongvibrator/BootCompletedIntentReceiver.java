package org.galdetia.mylongvibrator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//This class is used to start the service as soon it is loaded in memory
public class BootCompletedIntentReceiver extends BroadcastReceiver {

	/**
	 * Starts MyCallService on any broadcast delivered here; the intent's action is not checked.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		//MyCallService checks for incoming calles and enables/disable vibration
		Intent pushIntent = new Intent(context, MyCallService.class);
		context.startService(pushIntent);
	}
}
