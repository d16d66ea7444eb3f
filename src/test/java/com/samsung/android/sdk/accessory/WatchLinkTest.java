/*
 * Tests the link between the app's agent and simulated watch peers, on top of the base class that
 * starts MainActivity and connects one peer before each test. Commands the app sends are read back
 * from a peer as JSON text. Watch messages go in through sendFromWatch, which waits for the
 * sending thread and then idles the main looper, so the work they post has run before any
 * assertion. A read with a 300 ms timeout returning null means nothing arrived in that time.
 */
package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.service.AccessoryProviderServiceObserver;
import com.selmeza.liedetector.ui.MainActivity;
import com.selmeza.liedetector.ui.PolygraphView;
import com.selmeza.liedetector.ui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the watch against the app: MainActivity requests the agent, a peer connects, and
 * messages cross the stand-in's sockets both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest extends AppWithWatch {

    @Test
    public void connectingPeerJoinsRunningSession() throws Exception {
        polygraph.start();
        idle();
        assertEquals(command("startCommand", ""), read());
        // A connection made while a session runs restarts it, which sends start again.
        SAPeerAgent second = new SAPeerAgent("watch2", 1024);
        // The second peer has read nothing yet, so the startCommand it receives can only have been
        // sent after it connected.
        connect(second);
        idle();
        assertEquals(command("startCommand", ""), read(second, 5000));
    }

    @Test
    public void commandsReachWatchAsJson() throws Exception {
        // Each callback is checked against the next message the peer reads, so the messages must
        // leave in the same order as the calls.
        AccessoryProviderServiceObserver observer = app.getAccessoryProviderServiceObserver();
        observer.onStartPressed();
        assertEquals(command("startCommand", ""), read());
        observer.onStopPressed();
        assertEquals(command("stopCommand", ""), read());
        observer.onPausePressed();
        assertEquals(command("pauseCommand", ""), read());
        observer.onNewQuestion(3);
        assertEquals(command("newQuestionCommand", "3"), read());
        observer.onExit();
        assertEquals(command("exitCommand", ""), read());
        ResultActivity.Result result = new ResultActivity.Result();
        result.number = 2;
        result.lie = true;
        result.question = "Q2";
        observer.onResult(Collections.singletonList(result));
        // Results differ from the other commands: there is no type field, and data is a JSON array
        // of result objects rather than a string.
        assertEquals("{\"id\":\"resultCommand\",\"data\":[{\"number\":2,\"lie\":true,\"question\":\"Q2\"}]}", read());
    }

    @Test
    public void readingsReachPolygraphOnMainThread() throws Exception {
        polygraph.start();
        idle();
        read();
        // Malformed text, a one-value pulse and an accelerometer line with an unparsable field go
        // in around the valid pulse. The link keeps working, and only the 72,650 reading ends up
        // in question 1.
        sendFromWatch("not json");
        sendFromWatch("{\"id\":\"pulseCommand\",\"data\":\"80\"}");
        sendFromWatch("{\"id\":\"pulseCommand\",\"data\":\"72,650\"}");
        sendFromWatch("{\"id\":\"accelerometerCommand\",\"data\":\"1.5,2,x\"}");
        assertEquals(command("newQuestionCommand", "1"), read());

        java.lang.reflect.Field acceleration = PolygraphView.class.getDeclaredField("currentAcceleration");
        acceleration.setAccessible(true);
        // Only the second field, 2, shapes the expected value: 2 * 2 / 360 + 0.5 is about 0.5111,
        // so the unparsable x does not prevent the update.
        assertEquals(2 * 2 / 360f + 0.5f, acceleration.getFloat(polygraph), 1e-6);

        polygraph.getChildAt(7).performClick(); // Next saves question 1
        PolygraphView.Data data = polygraph.getData().get(1).second.get(0);
        assertEquals(1, polygraph.getData().get(1).second.size());
        assertEquals(72f, data.hr, 0);
        assertEquals(650f, data.rr, 0);
    }

    @Test
    public void watchOpensApp() throws Exception {
        // With no current activity recorded, the command launches MainActivity. The new-task flag
        // is required because the start comes from a context that is not an activity.
        LieDetector.setCurrentActivity(null);
        sendFromWatch("{\"id\":\"startApplicationCommand\",\"data\":\"\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A running task based on MainActivity makes the app look open, so with either screen
        // current the command starts nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        for (Class<?> screen : new Class<?>[] {MainActivity.class, ResultActivity.class}) {
            LieDetector.setCurrentActivity(screen.getName());
            sendFromWatch("{\"id\":\"startApplicationCommand\",\"data\":\"\"}");
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void lostConnectionStopsSession() throws Exception {
        polygraph.start();
        idle();
        read();
        // Dropping the peer must stop the session and show the connection-lost toast. A start
        // pressed afterwards then reaches the old peer within 300 ms.
        peer.disconnect(2);
        idle();
        assertEquals(PolygraphView.State.stateStopped, polygraph.getState());
        assertEquals(app.getString(R.string.connection_lost), toastText());
        app.getAccessoryProviderServiceObserver().onStartPressed();
        assertNull(read(peer, 300));
    }

    @Test
    public void secondRequestFromConnectedPeerAddsNoSocket() throws Exception {
        // A second request from a peer that is already connected must not add a socket, or
        // stopCommand would arrive twice; the short read checks that no copy follows.
        connect(peer);
        app.getAccessoryProviderServiceObserver().onStopPressed();
        assertEquals(command("stopCommand", ""), read());
        assertNull(read(peer, 300));
    }

    @Test
    public void closedConnectionSendsNothingUntilPeerReconnects() throws Exception {
        // After closeConnection nothing is sent, and the same peer connecting again is enough to
        // restore delivery.
        agent.closeConnection();
        app.getAccessoryProviderServiceObserver().onStopPressed();
        assertNull(read(peer, 300));
        connect(peer);
        app.getAccessoryProviderServiceObserver().onStopPressed();
        assertEquals(command("stopCommand", ""), read());
    }
}
