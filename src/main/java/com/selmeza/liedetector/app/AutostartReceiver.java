package com.selmeza.liedetector.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selmeza.liedetector.service.AccessoryProviderService;

/**
 * Broadcast receiver that starts the accessory provider component when it receives a broadcast.
 */
public class AutostartReceiver extends BroadcastReceiver {

	private static final String logTag = "AutostartReceiver";

    /**
     * Reacts to every broadcast delivered here; the intent's action is never checked, so each
     * registered action starts the same component.
     */
    @Override
	public void onReceive(Context context, Intent intent) {
    	
    	Log.i(logTag, "onReceive");
    	
    	Intent serviceIntent = new Intent(context, AccessoryProviderService.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(serviceIntent);
	}
}
