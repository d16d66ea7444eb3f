package com.selmeza.liedetector.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.selmeza.liedetector.service.AccessoryProviderService;

/**
 * Broadcast receiver that starts the accessory provider agent when it receives a broadcast.
 */
public class AutostartReceiver extends BroadcastReceiver implements SAAgentV2.RequestAgentCallback {

	private static final String logTag = "AutostartReceiver";

    /**
     * Reacts to every broadcast delivered here; the intent's action is never checked, so each
     * registered action starts the same agent.
     */
    @Override
	public void onReceive(Context context, Intent intent) {
    	
    	Log.i(logTag, "onReceive");
    	
    	// The agent is no activity: it is obtained from the SDK, and it registers itself with the
    	// application as its AccessoryProviderServiceObserver.
    	SAAgentV2.requestAgent(context.getApplicationContext(), AccessoryProviderService.class.getName(), this);
	}

	@Override
	public void onAgentAvailable(SAAgentV2 agent) {
		Log.i(logTag, "onAgentAvailable: " + agent.getServiceProfileName());
	}

	@Override
	public void onError(int errorCode, String message) {
		Log.e(logTag, "onError: " + errorCode + ". ErrorMsg: " + message);
	}
}
