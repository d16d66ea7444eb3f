/*
 * Pins down the static helpers in Utils, one behaviour per test, each against the application
 * context. The tests cover where settings are stored and their defaults, how wake-lock calls nest,
 * which screen sizes pass, and how the view and Bluetooth helpers treat edge input.
 */
package com.selmeza.liedetector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesLiveInConfigFileWithDefaults() {
        // Before anything is written, the getters fall back to zero, empty text and, for booleans,
        // true.
        assertEquals(0L, Utils.getLongPreference(context, "long"));
        assertEquals(0, Utils.getIntPreference(context, "int"));
        assertTrue(Utils.getBoolPreference(context, "bool"));
        assertEquals("", Utils.getStringPreference(context, "string"));

        Utils.putLongPreference(context, "long", 1L << 40);
        Utils.putIntPreference(context, "int", -7);
        Utils.putBoolPreference(context, "bool", false);
        Utils.putStringPreference(context, "string", "text");

        // Reading the raw file shows that every value lands in the private preferences file named
        // here. It also shows getPreference returns that same file.
        SharedPreferences file = context.getSharedPreferences("com.selmeza.liedetector.config", Context.MODE_PRIVATE);
        assertEquals(1L << 40, file.getLong("long", 0));
        assertEquals(-7, file.getInt("int", 0));
        assertFalse(file.getBoolean("bool", true));
        assertEquals("text", file.getString("string", ""));
        assertEquals(1L << 40, Utils.getLongPreference(context, "long"));
        assertEquals(-7, Utils.getIntPreference(context, "int"));
        assertFalse(Utils.getBoolPreference(context, "bool"));
        assertEquals("text", Utils.getPreference(context).getString("string", ""));
    }

    @Test
    public void wakeLockIsCountedAcquiresAndReleases() {
        // Two acquires need two releases: after the first release the lock is still held, so the
        // helper counts nesting rather than releasing at once.
        Utils.acqureWakeLock(context);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Utils.acqureWakeLock(context);
        Utils.releaseWakeLock();
        assertTrue(lock.isHeld());
        Utils.releaseWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void onlyListedResolutionsAreSupported() {
        // Only 360 x 640 dp portrait passes; at xxhdpi (3x) that is 1080 x 1920 px. The same size
        // turned to landscape fails, and so does a width of 400 dp.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        assertTrue(Utils.isDeviceSupported(context));
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xxhdpi");
        assertFalse(Utils.isDeviceSupported(context));
        RuntimeEnvironment.setQualifiers("w400dp-h640dp-port-xxhdpi");
        assertFalse(Utils.isDeviceSupported(context));
    }

    @Test
    public void shrinkInsetsEachSideAndIgnoresNull() {
        Rect rect = new Rect(0, 0, 100, 50);
        // The rectangle is inset by 10 on the left and right and 5 on the top and bottom: 0..100
        // becomes 10..90 and 0..50 becomes 5..45. A null rectangle must be ignored without
        // throwing.
        Utils.shrink(rect, 10, 5);
        assertEquals(new Rect(10, 5, 90, 45), rect);
        Utils.shrink(null, 10, 5);
    }

    @Test
    public void setFontReachesTextViewsInNestedGroups() {
        // The text view inside the FrameLayout checks that setFont descends into nested groups,
        // not only into direct children.
        LinearLayout outer = new LinearLayout(context);
        FrameLayout inner = new FrameLayout(context);
        TextView top = new TextView(context), nested = new TextView(context);
        outer.addView(top);
        outer.addView(inner);
        inner.addView(nested);
        Utils.setFont(outer, Typeface.MONOSPACE);
        assertEquals(Typeface.MONOSPACE, top.getTypeface());
        assertEquals(Typeface.MONOSPACE, nested.getTypeface());
    }

    @Test
    public void setBluetoothSwitchesAdapterAndFailsWithoutOne() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Disabling first makes switching on a real change. setBluetooth reports true when it
        // switches and false when the device has no Bluetooth.
        adapter.disable();
        assertTrue(Utils.setBluetooth(true));
        assertTrue(adapter.isEnabled());
        assertTrue(Utils.setBluetooth(false));
        assertFalse(adapter.isEnabled());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(Utils.setBluetooth(true));
    }
}
