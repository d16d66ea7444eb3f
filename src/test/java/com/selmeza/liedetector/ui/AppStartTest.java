/*
 * Starts MainActivity with the launcher's intent, resolved from the package manifest, and checks
 * the first screen and the app wiring. The polygraph shows with five buttons and the help overlay
 * hidden, and the activity registers as the application's main-activity observer. The agent is
 * only available after the main looper is idled, so the observer check comes after idle.
 */
package com.selmeza.liedetector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.service.AccessoryProviderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsPolygraphAndAgent() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selmeza.liedetector");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        LieDetector app = (LieDetector) activity.getApplication();

        PolygraphView polygraph = (PolygraphView) activity.findViewById(R.id.polygraph_view);
        assertEquals(View.VISIBLE, polygraph.getVisibility());
        int buttons = 0;
        // Children that are not buttons, such as the rotated pins, are skipped, which is why the
        // count is five.
        for (int i = 0; i < polygraph.getChildCount(); i++) {
            buttons += polygraph.getChildAt(i) instanceof Button ? 1 : 0;
        }
        assertEquals(5, buttons);
        assertEquals(View.GONE, activity.findViewById(R.id.help_view).getVisibility());
        assertSame(activity, app.getMainActivityObserver());

        shadowOf(Looper.getMainLooper()).idle();
        assertSame(AccessoryProviderService.class, app.getAccessoryProviderServiceObserver().getClass().getEnclosingClass());
        controller.destroy();
    }
}
