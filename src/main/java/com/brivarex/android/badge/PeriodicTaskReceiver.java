/*
 * Receives battery broadcasts and a repeating alarm, and uses the alarm to set the launcher badge
 * to 1 when a saved interval or daily time has passed. Low battery clears the battery flag in
 * preferences and cancels the alarm. Battery-okay sets the flag and schedules the alarm again.
 * Each alarm tick reads the interval, time of day and last-launch time that Main stored, and
 * updates the last-launch time whenever it shows the badge, so the same moment does not fire
 * twice.
 */
package com.brivarex.android.badge;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PeriodicTaskReceiver extends BroadcastReceiver {
	private static final String INTENT_ACTION = "com.brivarex.android.badge.PERIODIC_TASK_HEART_BEAT";
	private static final String TAG = "PeriodicTaskReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Intents without an action are ignored.
		if (action != null && !action.isEmpty())
		{
			Application myApp = (Application) context.getApplicationContext();
			SharedPreferences prefs = myApp.getSharedPreferences(myApp.getPackageName(), Context.MODE_PRIVATE);
			
			if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) 
			{
				prefs.edit().putBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, false).apply();
	    		
				stopPeriodicTaskHeartBeat(context);
			}
			else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) 
			{
				prefs.edit().putBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, true).apply();
				
				restartPeriodicTaskHeartBeat(context, myApp);
			}
			else
			{
				if (intent.getAction().equals(INTENT_ACTION))
				{
					doPeriodicTask(context, myApp);
				}
			}
		}
	}
	
	
	private void doPeriodicTask(Context context, Application app) 
	{		
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		
		// A positive interval takes precedence; the time-of-day branch runs only when the interval
		// is zero or negative.
		int badgeInterval = prefs.getInt(Main.BADGE_INTERVAL,0);
		String badgeSpecificTime = prefs.getString(Main.BADGE_SPECIFIC_TIME,"");
		long lastLaunchTime = prefs.getLong(Main.LAST_LAUNCH_TIMESTAMP,0);
		long currentTime =  System.currentTimeMillis();
		
		if (badgeInterval > 0)
		{
			// Example: interval 3600 and last launch 3,605,000 ms ago gives 3605 >= 3600, so the
			// badge is set and the countdown restarts.
			if ((currentTime - lastLaunchTime) / 1000 >= badgeInterval){
				
				prefs.edit().putLong(Main.LAST_LAUNCH_TIMESTAMP,currentTime).apply();
				
				ShortcutBadger.with(context).count(1); 
				Log.i(TAG, "#### Set count=1");
			}
		}
		else if (!badgeSpecificTime.isEmpty())
		{
			// The stored time is joined to today's date, so it must look like "20:00:00" to match
			// this pattern.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			SimpleDateFormat sdfDT = new SimpleDateFormat("yyyy/MM/dd");
			
			//get today     			
			try {
				String currentdateString = sdfDT.format(new Date());
				
				long specificTime = sdf.parse(currentdateString+ " "+badgeSpecificTime).getTime();
				// Fires at most once a day: after it fires, lastLaunchTime is at or past today's
				// target, so later ticks fail the second test until the next day.
				if (currentTime >= specificTime && lastLaunchTime < specificTime){
					
					prefs.edit().putLong(Main.LAST_LAUNCH_TIMESTAMP,currentTime).apply();
					
					ShortcutBadger.with(context).count(1); 
					Log.i(TAG, "#### Set count=1");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}

	public void restartPeriodicTaskHeartBeat(Context context, Application myApp)
	{
		Log.i(TAG, "#### restartPeriodicTaskHeartBeat");
		SharedPreferences prefs = myApp.getSharedPreferences(myApp.getPackageName(), Context.MODE_PRIVATE);
		// Defaults to true when the flag has never been written.
		boolean backgroundServiceBatteryControl = prefs.getBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, true);
		
		Intent alarmIntent = new Intent(context, PeriodicTaskReceiver.class);
		alarmIntent.setAction(INTENT_ACTION);

		// FLAG_NO_CREATE only looks up an existing matching PendingIntent, so this tests whether
		// the alarm is already scheduled without creating one.
		boolean alarmUp = (PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);

		
		// Scheduling only when no alarm exists avoids stacking duplicates on repeated service
		// starts.
		if (backgroundServiceBatteryControl && !alarmUp) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
			// Inexact repeat about every 30 seconds from now; ELAPSED_REALTIME does not wake a
			// sleeping device, so ticks can be delayed.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
					30 * 1000, pendingIntent);
		}
		
		
	}

	public void stopPeriodicTaskHeartBeat(Context context)
	{		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent alarmIntent = new Intent(context, PeriodicTaskReceiver.class);
	    alarmIntent.setAction(INTENT_ACTION);
	    // Cancel matches on component and action, so this intent mirrors the one that was
	    // scheduled. The PendingIntent is cancelled too, so that restart's lookup no longer finds it.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
	    alarmManager.cancel(pendingIntent);
	    pendingIntent.cancel();
	    
	}



}
