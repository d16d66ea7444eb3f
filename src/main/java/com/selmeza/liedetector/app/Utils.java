/*
 * Static helpers used across the app: sharing text through a chooser, screen size checks and
 * scaling, applying a typeface to a view tree, showing info, query and toast dialogs, toggling
 * Bluetooth, checking GPS, and holding one wake lock. All typed preference helpers use one private
 * preferences file. The wake lock sits in a static field, so acquire and release calls from
 * anywhere in the process act on the same lock. The preference helpers open the file by name on
 * each call and keep no state.
 */
package com.selmeza.liedetector.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.ui.InfoDialog;
import com.selmeza.liedetector.ui.QueryDialog;

/**
 * Application utilities.
 */
public class Utils {

	/**
	 * Appended to the package name, giving "com.selmeza.liedetector.config"; every preference
	 * helper below uses this file, so renaming it hides all stored values.
	 */
	private static final String iniFileName = ".config";
	private static PowerManager.WakeLock wakeLock;

    /**
     * The subject is always set. Plain text goes into EXTRA_TEXT and, on API 16 and up, into clip
     * data labelled with the app name; that version check is why NewApi is suppressed. HTML goes
     * into EXTRA_HTML_TEXT. With both texts null, only the subject is sent. The chooser makes the
     * user pick a target app each time.
     */
    @SuppressLint("NewApi")
    public static void sendAs(Context context, String plainText, String htmlText, String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (plainText != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, plainText);
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                sendIntent.setClipData(ClipData.newPlainText(context.getString(R.string.app_name), plainText));
            }
        }

        if (htmlText != null) {
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        }


        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_with)));
    }
    
    /**
     * Compares the default display's exact pixel size against a fixed list of width/height pairs.
     * Width is compared first, so a display reporting 1920 × 1080 does not match the 1080 × 1920
     * entry. Any size not in the list, such as 800 × 1280, returns false.
     */
    public static boolean isDeviceSupported(Context context) {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
    	int width = dm.widthPixels;
    	int height = dm.heightPixels;
    	
    	Log.i("Utils", "Screen resolution: (" + width + "," + height + ")");
    	
    	// resolutions of all supported devices
    	if (width == 1080 && height == 1920 ||
    		width == 1440 && height == 2560 ||
    		width == 720 && height == 1280 ||
    		width == 540 && height == 960 ||
    		
    		width == 1440 && height == 2768 ||
    		width == 1080 && height == 2076 ||
    		width == 720 && height == 1384 ||
    		
    		width == 1440 && height == 2792 ||
    		width == 1080 && height == 2094 ||
    		width == 720 && height == 1396) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public static int getScreenWidth(Context context) {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
    	int screenWidth = dm.widthPixels;
    	
    	return screenWidth;
    }
    
	/** Ratio of the screen width to the 1080 px reference width. */
	public static float getDeviceAspectRatio(Context context) {
		float result;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics dm = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(dm);
    	
    	// Only the width counts: 720 px gives 0.667 and 1440 px gives 1.333.
    	result = dm.widthPixels / 1080f;
    	
		return result;
	}
	
    /** Traverses the view hierarchy to set a typeface. */
    public static void setFont(ViewGroup group, Typeface font) {
    	if (group == null || font == null) {
    		return;
    	}
    	
        int count = group.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = group.getChildAt(i);
            // The instanceof check also matches TextView subclasses such as Button and EditText.
            // Other plain views are skipped, and nested groups are walked recursively at any
            // depth.
            if (v instanceof TextView) {
                ((TextView)v).setTypeface(font);
            } else if (v instanceof ViewGroup) {
                setFont((ViewGroup)v, font);
            }
        }
    }
    
    /**
     * Text comes from a string resource, as HTML or plain text. An image id or text size of zero
     * or below keeps the dialog's own default. The user can cancel the dialog.
     */
    public static void showInfoDialog(Context context, int textResId, int imageResId, int textSizeSp, boolean fromHtml, boolean showConfirmationButton) {
    	InfoDialog infoDialog = new InfoDialog(context);
    	infoDialog.setCancelable(true);
    	if (fromHtml) {
    		infoDialog.setTextAsHtml(textResId);
    	} else {
    		infoDialog.setText(textResId);
    	}
    	infoDialog.setShowConfirmationButton(showConfirmationButton);
    	
    	if (imageResId > 0) {
    		infoDialog.setImage(imageResId);
    	}
    	
    	if (textSizeSp > 0) {
    		infoDialog.setFontSize(textSizeSp);
    	}
    	
    	infoDialog.show();
    }
    
    public static void showQueryDialog(Context context, int textResId, boolean fromHtml, QueryDialog.QueryDialogListener qdl) {
    	QueryDialog queryDialog = new QueryDialog(context, qdl);
    	
    	// Not cancelable, so back presses and outside touches do not dismiss it, unlike the info
    	// dialog above.
    	queryDialog.setCancelable(false);
    	if (fromHtml) {
    		queryDialog.setTextAsHtml(textResId);
    	} else {
    		queryDialog.setText(textResId);
    	}
    	
    	queryDialog.show();
    }
    
    public static void showToast(Context context, String text, boolean fromHtml, int duration) {
    	// The context must be an Activity, since it is cast to one to find the toast_layout root;
    	// any other Context throws ClassCastException here.
    	Activity activity = (Activity) context;
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout));
		
		TextView text_msg = (TextView) layout.findViewById(R.id.toast_text);
		
		if (fromHtml) {
			text_msg.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		} else {
			text_msg.setText(text);
		}
			
		// The font asset is loaded again on every call and applied only to the message text.
		Typeface font = Typeface.createFromAsset( context.getAssets(), "fonts/digifaw.ttf");
		text_msg.setTypeface(font);
		
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// -1 means a long toast; any other value, such as Toast.LENGTH_SHORT, goes to setDuration
		// unchanged.
		if (duration == -1) {
			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			toast.setDuration(duration);
		}
			
		toast.setView(layout);
		toast.show();
    }
    
    public static void debugToast(Context context, String text) {
		// Shows nothing unless Settings.debugMode is true, and always parses the text as HTML.
		if (Settings.debugMode) {
			Utils.showToast(context, text, true, Toast.LENGTH_LONG);
		}
	}
    
    /**
     * Returns false when there is no Bluetooth adapter and true when it is already in the
     * requested state. Otherwise it returns what enable() or disable() returns, which only tells
     * whether the change was started.
     */
    public static boolean setBluetooth(boolean enable) {
    	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if (btAdapter == null) {
    		return false;
    	}
    	
    	boolean isEnabled = btAdapter.isEnabled();
    	if (enable && !isEnabled) {
            return btAdapter.enable();
        } else if (!enable && isEnabled) {
            return btAdapter.disable();
        } else {
        	return true;
        }
    }
    
    public static boolean isGpsModuleEnabled(Context context) {
    	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	// True only for the GPS provider; network-based location being on does not count.
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * The lock is created once and made reference-counted. Each call adds a count, even when the
     * lock is already held, and each count needs its own release before the lock is let go.
     */
    public static void acqureWakeLock(Context context) {
    	if (wakeLock == null) {
    		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Navigator");
    		wakeLock.setReferenceCounted(true);
    	}
    	
    	if (wakeLock.isHeld()) {
    		Log.i("Utils", "WakeLock already held");
    	}

    	wakeLock.acquire();
    	
    	Log.i("Utils", "WakeLock acquired");
    }

    public static void releaseWakeLock() {
    	// Releases one count per call and does nothing if the lock was never created or is not
    	// held. After two acquires, it takes two calls to let the lock go.
    	if (wakeLock != null && wakeLock.isHeld()) {
    		wakeLock.release();
    		Log.i("Utils", "WakeLock released");
    	}
    }
    
    /**
     * Missing keys read as 0 here and in getIntPreference, as true in getBoolPreference and as an
     * empty string in getStringPreference. A stored value equal to that default can't be told
     * apart from an absent key.
     */
    public static long getLongPreference(Context context, String prefName) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		long res = prefs.getLong(prefName, 0);
		
		return res;
	}
	
	public static void putLongPreference(Context context, String prefName, long prefValue) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(prefName, prefValue);
		// commit writes synchronously on the calling thread. Its success flag is dropped here and
		// in the other put helpers.
		ed.commit();
	}
	
	public static int getIntPreference(Context context, String prefName) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		int res = prefs.getInt(prefName, 0);
		
		return res;
	}
	
	public static void putIntPreference(Context context, String prefName, int prefValue) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(prefName, prefValue);
		ed.commit();
	}
	
	public static boolean getBoolPreference(Context context, String prefName) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		boolean res = prefs.getBoolean(prefName, true);
		
		return res;
	}
	
	public static void putBoolPreference(Context context, String prefName, boolean prefValue) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(prefName, prefValue);
		ed.commit();
	}
	
	public static String getStringPreference(Context context, String prefName) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		String res = prefs.getString(prefName, "");
		
		return res;
	}
	
	public static void putStringPreference(Context context, String prefName, String prefValue) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(prefName, prefValue);
		ed.commit();
	}
	
	/**
	 * Returns the same file the typed helpers use, so values written by either path are seen by
	 * both.
	 */
	public static SharedPreferences getPreference(Context context) {
		return context.getSharedPreferences(context.getPackageName() + iniFileName, Activity.MODE_PRIVATE);
	}
	
	/**
	 * Moves each edge inward in place: Rect(0, 0, 100, 50) with dx 10 and dy 5 becomes (10, 5, 90,
	 * 45). Negative values grow the rectangle. Values over half the width or height put left past
	 * right or top past bottom.
	 */
	public static void shrink(Rect rect, int dx, int dy) {
		if (rect == null) {
			return;
		}
		
		rect.left += dx;
		rect.right -= dx;
		rect.top += dy;
		rect.bottom -= dy;
	}
}
