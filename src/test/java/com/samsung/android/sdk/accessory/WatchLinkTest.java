package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.service.AccessoryProviderService;
import com.selmeza.liedetector.service.AccessoryProviderServiceObserver;
import com.selmeza.liedetector.ui.MainActivity;
import com.selmeza.liedetector.ui.PolygraphView;
import com.selmeza.liedetector.ui.ResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the watch against the app: MainActivity requests the agent, a peer connects, and
 * messages cross the stand-in's sockets both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

    private LieDetector app;
    private ActivityController<MainActivity> controller;
    private PolygraphView polygraph;
    private AccessoryProviderService agent;
    private SAPeerAgent peer;

    @Before
    public void connectWatch() {
        app = (LieDetector) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        polygraph = (PolygraphView) controller.get().findViewById(R.id.polygraph_view);
        idle();
        agent = requestAgent(app);
        peer = new SAPeerAgent("watch", 1024);
        connect(peer);
    }

    @After
    public void closeApp() {
        controller.destroy();
    }

    @Test
    public void connectingPeerJoinsRunningSession() throws Exception {
        polygraph.start();
        idle();
        assertEquals("{\"id\":\"startCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
        // A connection made while a session runs restarts it, which sends start again.
        SAPeerAgent second = new SAPeerAgent("watch2", 1024);
        connect(second);
        idle();
        assertEquals("{\"id\":\"startCommand\",\"type\":\"0\",\"data\":\"\"}", read(second));
    }

    @Test
    public void commandsReachWatchAsJson() throws Exception {
        AccessoryProviderServiceObserver observer = app.getAccessoryProviderServiceObserver();
        observer.onStartPressed();
        assertEquals("{\"id\":\"startCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
        observer.onStopPressed();
        assertEquals("{\"id\":\"stopCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
        observer.onPausePressed();
        assertEquals("{\"id\":\"pauseCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
        observer.onNewQuestion(3);
        assertEquals("{\"id\":\"newQuestionCommand\",\"type\":\"0\",\"data\":\"3\"}", read(peer));
        observer.onExit();
        assertEquals("{\"id\":\"exitCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
        ResultActivity.Result result = new ResultActivity.Result();
        result.number = 2;
        result.lie = true;
        result.question = "Q2";
        observer.onResult(Collections.singletonList(result));
        assertEquals("{\"id\":\"resultCommand\",\"data\":[{\"number\":2,\"lie\":true,\"question\":\"Q2\"}]}", read(peer));
    }

    @Test
    public void readingsReachPolygraphOnMainThread() throws Exception {
        polygraph.start();
        idle();
        read(peer);
        sendFromWatch("not json");
        sendFromWatch("{\"id\":\"pulseCommand\",\"data\":\"80\"}");
        sendFromWatch("{\"id\":\"pulseCommand\",\"data\":\"72,650\"}");
        sendFromWatch("{\"id\":\"accelerometerCommand\",\"data\":\"1.5,2,x\"}");
        assertEquals("{\"id\":\"newQuestionCommand\",\"type\":\"0\",\"data\":\"1\"}", read(peer));

        java.lang.reflect.Field acceleration = PolygraphView.class.getDeclaredField("currentAcceleration");
        acceleration.setAccessible(true);
        assertEquals(2 * 2 / 360f + 0.5f, acceleration.getFloat(polygraph), 1e-6);

        polygraph.getChildAt(7).performClick(); // Next saves question 1
        PolygraphView.Data data = polygraph.getData().get(1).second.get(0);
        assertEquals(1, polygraph.getData().get(1).second.size());
        assertEquals(72f, data.hr, 0);
        assertEquals(650f, data.rr, 0);
    }

    @Test
    public void watchOpensApp() throws Exception {
        LieDetector.setCurrentActivity(null);
        sendFromWatch("{\"id\":\"startApplicationCommand\",\"data\":\"\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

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
        read(peer);
        peer.disconnect(2);
        idle();
        assertEquals(PolygraphView.State.stateStopped, polygraph.getState());
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(app.getString(R.string.connection_lost), text.getText().toString());
        app.getAccessoryProviderServiceObserver().onStartPressed();
        assertNull(peer.read(300));
    }

    @Test
    public void secondRequestFromConnectedPeerAddsNoSocket() throws Exception {
        connect(peer);
        app.getAccessoryProviderServiceObserver().onStopPressed();
        assertEquals("{\"id\":\"stopCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
        assertNull(peer.read(300));
    }

    @Test
    public void closedConnectionSendsNothingUntilPeerReconnects() throws Exception {
        agent.closeConnection();
        app.getAccessoryProviderServiceObserver().onStopPressed();
        assertNull(peer.read(300));
        connect(peer);
        app.getAccessoryProviderServiceObserver().onStopPressed();
        assertEquals("{\"id\":\"stopCommand\",\"type\":\"0\",\"data\":\"\"}", read(peer));
    }

    /** Gets the one agent of its class, as the SDK hands it to every requester. */
    public static AccessoryProviderService requestAgent(Context context) {
        final SAAgentV2[] agent = new SAAgentV2[1];
        SAAgentV2.requestAgent(context, AccessoryProviderService.class.getName(), new SAAgentV2.RequestAgentCallback() {
            @Override
            public void onAgentAvailable(SAAgentV2 available) {
                agent[0] = available;
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError(message);
            }
        });
        idle();
        return (AccessoryProviderService) agent[0];
    }

    /** A peer asks to connect, as the SDK reports it to the agent. */
    private void connect(SAPeerAgent peerAgent) {
        ((SAAgentV2) agent).onServiceConnectionRequested(peerAgent);
    }

    private void sendFromWatch(final String json) throws InterruptedException {
        Thread watch = new Thread(new Runnable() {
            @Override
            public void run() {
                peer.send(7667, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        watch.start();
        watch.join();
        idle();
    }

    private static String read(SAPeerAgent peerAgent) throws InterruptedException {
        byte[] data = peerAgent.read(5000);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
