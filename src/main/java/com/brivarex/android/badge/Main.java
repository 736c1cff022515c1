/*
 * Controls the launcher-icon badge count and records settings for the periodic badge check. Both
 * startService overloads start RedPointService and write the last-launch time and badge mode into
 * the app's private SharedPreferences. The timed-mode overload stores a time string and zero
 * interval, and the interval overload stores an interval and an empty time string. Then the badge
 * is cleared. showNumber and removeNumber reuse the stored context and also refresh the
 * last-launch time.
 */
package com.brivarex.android.badge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import me.leolin.shortcutbadger.ShortcutBadger;

public class Main {
	private static final String TAG = "com.zenvario.badge.Main";
	
    public static final String LAST_LAUNCH_TIMESTAMP = "last_launch_timestamp";
    public static final String BADGE_SPECIFIC_TIME = "badge_specific_time";
    public static final String BADGE_INTERVAL = "badge_interval";
    public static final String BACKGROUND_SERVICE_BATTERY_CONTROL = "bgs_battery_control";
    
	/**
	 * Set only by startService; until it is set, showNumber and removeNumber do nothing.
	 */
	static Context _activityContext;
	
	/**
	 * Time-of-day mode: storing interval 0 makes the periodic check skip interval mode and use
	 * specificTime instead.
	 */
	public static void startService(Context activityContext, String specificTime){
		_activityContext = activityContext;
		
		Intent startService = new Intent(activityContext, RedPointService.class);        
		activityContext.startService(startService);
		
		SharedPreferences prefs = activityContext.getSharedPreferences(activityContext.getPackageName(), Context.MODE_PRIVATE);
		// Resetting the timestamp starts the countdown for the next automatic badge from now.
		prefs.edit().putLong(LAST_LAUNCH_TIMESTAMP, System.currentTimeMillis()).apply();
		prefs.edit().putString(BADGE_SPECIFIC_TIME, specificTime).apply();
		prefs.edit().putInt(BADGE_INTERVAL, 0).apply();
		
		// remove badge 
		Log.i(TAG, "#### remove red point");
		ShortcutBadger.with(activityContext).remove();		
	}
	
	/**
	 * Interval mode: interval is in seconds, since the periodic check compares it with elapsed
	 * milliseconds divided by 1000.
	 */
	public static void startService(Context activityContext, int interval){
		_activityContext = activityContext;
		
		Intent startService = new Intent(activityContext, RedPointService.class);        
		activityContext.startService(startService);
		
		SharedPreferences prefs = activityContext.getSharedPreferences(activityContext.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putLong(LAST_LAUNCH_TIMESTAMP, System.currentTimeMillis()).apply();
		prefs.edit().putString(BADGE_SPECIFIC_TIME, "").apply();
		prefs.edit().putInt(BADGE_INTERVAL, interval).apply();
		
		// remove badge 
		Log.i(TAG, "#### remove red point");
		ShortcutBadger.with(activityContext).remove();		
	}
	
	public static void showNumber(int value){
		if (_activityContext != null)
		{
			SharedPreferences prefs = _activityContext.getSharedPreferences(_activityContext.getPackageName(), Context.MODE_PRIVATE);
			// Refreshing the timestamp here also pushes back the next automatic badge in interval
			// mode.
			prefs.edit().putLong(LAST_LAUNCH_TIMESTAMP, System.currentTimeMillis()).apply();
			
			ShortcutBadger.with(_activityContext).count(value);		
			Log.i(TAG, "#### Set count="+value);
		}
	}
	
	public static void removeNumber(){
		if (_activityContext != null)
		{
			SharedPreferences prefs = _activityContext.getSharedPreferences(_activityContext.getPackageName(), Context.MODE_PRIVATE);
			prefs.edit().putLong(LAST_LAUNCH_TIMESTAMP, System.currentTimeMillis()).apply();
			
			ShortcutBadger.with(_activityContext).remove();
			Log.i(TAG, "#### remove red point");
		}
	}	
}
