/*
 * Checks that the package declares exactly one receiver for the boot-completed broadcast, and that
 * delivering the broadcast to it brings up the accessory agent. The receiver is found through the
 * package manager and built by reflection, so the test does not depend on its class name.
 */
package com.selmeza.liedetector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.samsung.android.sdk.accessory.AppWithWatch;
import com.selmeza.liedetector.service.AccessoryProviderService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutostartReceiverTest {

    @Test
    public void bootBroadcastBringsAgentUp() throws Exception {
        LieDetector app = (LieDetector) RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, boot);
        shadowOf(Looper.getMainLooper()).idle();

        // An observer class nested in AccessoryProviderService shows the agent has registered with
        // the app. The final request returns that agent so it can be released.
        assertSame(AccessoryProviderService.class, app.getAccessoryProviderServiceObserver().getClass().getEnclosingClass());
        AppWithWatch.requestAgent(app).releaseAgent();
    }
}
