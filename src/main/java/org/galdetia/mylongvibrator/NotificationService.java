/*
 * Turns call notifications from one package into vibration requests for the app's call service.
 * Each posted or removed notification is matched on package name, call category, exactly two
 * actions and the stored opt-in preference. A matching post records its time and, if no call is
 * flagged and more than inhibition milliseconds have passed since the last matching removal, flags
 * a call and broadcasts the start action. A matching removal records its time, clears the flag and
 * broadcasts the stop action. The two timestamps and the call flag are shared between both
 * callbacks and hold from one notification to the next.
 */
package org.galdetia.mylongvibrator;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationService extends NotificationListenerService
{

	//application context
	private Context context;
	//reference to preferences
	private SharedPreferences prefs;	
	//WhatsApp Notification Posted timestamp
	private long lastNotificationPosted = 0;
	//WhatsApp Notification Removed timestamp
	private long lastNotificationRemoved = 0;
	//WhatsApp to receive same call twice
	private long inhibition = 1000;
	//do you want to monitor WhatsApp calls or not
	private String checkWhatsApp = "org.galdetia.mylongvibrator.whatsapp";
	//reference to boolean variable
	private boolean blnCheckWhatsApp = false;
	//is a call currently in progress?
	private boolean blnCallInProgress = false;

	@Override
	public void onCreate() {
	    // Preferences are opened once here; both notification callbacks read them through this
	    // field.
	    super.onCreate();
	    //application context
	    context = getApplicationContext();
		//default preference handler
	    prefs = getSharedPreferences("org.galdetia.mylongvibrator", MODE_PRIVATE);

		Log.i("NotificationService","onCreate");

	}	
	
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		Log.i("NotificationService","NotificationPosted");
	    
	    try
	    {
	    	
	    	String pack = sbn.getPackageName();
	    	
		    // Empty defaults let the contentEquals tests below fail quietly when the notification
		    // has no category instead of throwing.
		    String text = "";
		    String category = "";
		    
		    // Stays 0 when the notification has no actions, so such notifications never match the
		    // two-action test.
		    int intActionLenght = 0;
		    
		    if (sbn.getNotification().tickerText != null)
		    {
		    	text =  sbn.getNotification().tickerText.toString();
		    }
		    	
		    if (sbn.getNotification().category != null)
		    {
		    	category = sbn.getNotification().category;
		    }
		    
		    if (sbn.getNotification().actions != null)
		    {
		    	intActionLenght = sbn.getNotification().actions.length;
		    }
	        Bundle extras = sbn.getNotification().extras;
	        String notificationTitle = extras.getString("android.title");
	        CharSequence notificationText = extras.getCharSequence("android.text");
	        int notificationIcon = extras.getInt("android.icon");
		    
		    Bitmap bmp = sbn.getNotification().largeIcon;
		    
		    //reading the current status from preferences
		    blnCheckWhatsApp = prefs.getBoolean(checkWhatsApp, false);
		    	        
	        // The preference is reread for every notification, so unticking the checkbox takes
	        // effect on the next notification without restarting the service.
	        if (pack.contentEquals("com.whatsapp") && category.contentEquals(Notification.CATEGORY_CALL) && intActionLenght==2 && blnCheckWhatsApp)
	        {
	        	//save timestamp
	        	lastNotificationPosted = System.currentTimeMillis();
	        	
	        	Log.i(pack,"call incoming"); 
	        	
	        	// Example: a removal at 10,000 ms followed by a post at 10,600 gives 600, which is
	        	// not above 1000, so it is refused; a post at 11,200 gives 1,200 and passes. The
	        	// flag also blocks repeated posts while one call is still shown.
	        	if (lastNotificationPosted - lastNotificationRemoved > inhibition && !blnCallInProgress)
	        	{	
		        	Log.i(pack,"call incoming, vibration requested"); 
		        	
		        	// Cleared only by a matching removal or by an exception in either callback.
		        	blnCallInProgress = true;
		        	
		            //WhatsApp due call incoming
		            sendBroadcast(new Intent("SERVICE_START_VIBRATION_WHATSAPP"));
	        	}
	        	else
	        	{
		        	Log.i(pack,"call incoming, refused due inhibition/blnCallInProgress"); 
	        	}
	        }
	        

	    } catch (Exception e) 
	    {
	    	// Any failure while reading the notification clears the flag, so a later call is not
	    	// blocked by a stale state.
	    	blnCallInProgress = false;

	        Log.i("NotificationService","Notification NotificationPosted Exception: "+e.getMessage());
	    }
	    
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

		Log.i("NotificationService","Notification Removed");

	    try {

	    	
	    	String pack = sbn.getPackageName();
	    	
		    String category = "";
		    
		    int intActionLenght = 0;
		    
		    if (sbn.getNotification().category != null)
		    {
		    	category = sbn.getNotification().category;
		    }
		    
		    if (sbn.getNotification().actions != null)
		    {
		    	intActionLenght = sbn.getNotification().actions.length;
		    }
	    
		    //reading the current status from preferences
		    blnCheckWhatsApp = prefs.getBoolean(checkWhatsApp, false);
	    
	        if (pack.contentEquals("com.whatsapp") && category.contentEquals(Notification.CATEGORY_CALL) && intActionLenght==2 && blnCheckWhatsApp)
	        {
	        	//save timestamp
	        	lastNotificationRemoved = System.currentTimeMillis();
	        	
	        	Log.i(pack,"call closed, vibration stopped"); 
	        	
	        	// The stop action makes the call service end whatever vibration cycle is running,
	        	// whether a phone call or this listener started it.
	        	blnCallInProgress = false;
	        	
	            //WhatsApp due call incoming, close the call in any case also in case of missed call
	            sendBroadcast(new Intent("SERVICE_STOP_VIBRATION"));

	        }

	    } catch (Exception e) 
	    {
	    	blnCallInProgress = false;
	    	
	        Log.i("NotificationService","Notification Removed Exception: "+e.getMessage());
	    }
	}

}
