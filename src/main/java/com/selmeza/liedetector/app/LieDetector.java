/*
 * Holds app-wide state. onCreate saves the application context in a static field. Two observer
 * references are kept on the Application instance, so other components reach them through that
 * object. The current activity name is static and needs no instance.
 */
package com.selmeza.liedetector.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.selmeza.liedetector.service.AccessoryProviderServiceObserver;
import com.selmeza.liedetector.ui.MainActivityObserver;

/**
 * LieDetector application class.
 */
public class LieDetector extends Application {

	private static final String logTag = "LieDetector";

	/**
	 * Each observer slot holds one reference: a later setter call replaces the earlier one, and
	 * the getter returns null until a setter has run.
	 */
	private MainActivityObserver mainActivityObserver;
	private AccessoryProviderServiceObserver accProviderServiceObserver;
	
	private static Context context;
	private static String currentActivity;
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	Log.i(logTag, "onCreate");
    	// Set only once the Application is created, so the static field is null before that.
    	context = getApplicationContext();
    }
    
    public void setAccessoryProviderServiceObserver(AccessoryProviderServiceObserver serviceObserver) {
    	this.accProviderServiceObserver = serviceObserver;
    }
    
    public AccessoryProviderServiceObserver getAccessoryProviderServiceObserver() {
    	return this.accProviderServiceObserver;
    }
    
    public void setMainActivityObserver(MainActivityObserver activityObserver) {
    	this.mainActivityObserver = activityObserver;
    }
    
    public MainActivityObserver getMainActivityObserver() {
    	return this.mainActivityObserver;
    }
    
    public static void setCurrentActivity(String actName) {
    	currentActivity = actName;
    }

    public static String getCurrentActivity() {
    	return currentActivity;
    }
}
