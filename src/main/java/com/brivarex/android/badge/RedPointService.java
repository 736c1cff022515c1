/*
 * A sticky background service that decides from the current battery level whether the periodic
 * badge alarm may run, stores that decision, and then asks PeriodicTaskReceiver to schedule the
 * alarm if allowed.
 */
package com.brivarex.android.badge;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

public class RedPointService extends Service {

	private static final String TAG = "RedPointService";
	
	/**
	 * Used only to call its scheduling method; it is not registered as a receiver here.
	 */
	PeriodicTaskReceiver mPeriodicTaskReceiver = new PeriodicTaskReceiver();
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i(TAG, "#### start service");
		Application myApp = (Application) getApplicationContext();
		
		SharedPreferences prefs = myApp.getSharedPreferences(myApp.getPackageName(), Context.MODE_PRIVATE);
		
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	// A null receiver with the sticky battery action returns the last battery broadcast
    	// without registering anything.
    	Intent batteryStatus = registerReceiver(null, ifilter);
    	if(batteryStatus != null){
    		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    		
    		// Fallback threshold used if the system low-battery resource cannot be found.
    		float maxBatteryLevel = 0.14F;
			try {
				// The system warning level is divided by the broadcast's scale to compare in the
				// same fraction. Example: warning 15, scale 100 gives 0.15.
				maxBatteryLevel = (float)Resources.getSystem().getInteger(Resources.getSystem().getIdentifier("config_lowBatteryWarningLevel", "integer", "android")) / scale;
        	} catch (Resources.NotFoundException e) {
        		Log.e(TAG, "Missing low battery threshold resource");
        	}

    		float batteryLevel = (float)level / scale;
    		// Example: level 10 of 100 gives 0.10 < 0.15, so the flag is false and the restart
    		// call below schedules nothing.
    		prefs.edit().putBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, (batteryLevel >= maxBatteryLevel)).apply();
    		
    	}else{
    		// Without a battery reading the alarm is allowed.
    		prefs.edit().putBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, true).apply();
    	}
    	
		mPeriodicTaskReceiver.restartPeriodicTaskHeartBeat(this, myApp);
		
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return Service.START_STICKY;
    }
	
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

}
