package com.samsung.android.sdk.accessory;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.selmeza.liedetector.R;
import com.selmeza.liedetector.app.LieDetector;
import com.selmeza.liedetector.service.AccessoryProviderService;
import com.selmeza.liedetector.ui.MainActivity;
import com.selmeza.liedetector.ui.PolygraphView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * Starts MainActivity with the audio permission granted and connects a watch, played through the
 * SDK stand-in from this package, where the agent's protected callbacks can be called.
 */
public abstract class AppWithWatch {

    protected LieDetector app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PolygraphView polygraph;
    protected AccessoryProviderService agent;
    protected SAPeerAgent peer;

    @Before
    public void connectWatch() {
        app = (LieDetector) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        polygraph = (PolygraphView) activity.findViewById(R.id.polygraph_view);
        idle();
        agent = requestAgent(app);
        peer = new SAPeerAgent("watch", 1024);
        connect(peer);
    }

    @After
    public void closeApp() {
        controller.destroy();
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
    protected void connect(SAPeerAgent peerAgent) {
        ((SAAgentV2) agent).onServiceConnectionRequested(peerAgent);
    }

    /** The watch sends a message from its own thread; the main looper then runs what it posted. */
    protected void sendFromWatch(final String json) throws InterruptedException {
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

    /** The next message the watch receives, or null when none comes within the time given. */
    protected static String read(SAPeerAgent peerAgent, long timeoutMillis) throws InterruptedException {
        byte[] data = peerAgent.read(timeoutMillis);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    protected String read() throws InterruptedException {
        return read(peer, 5000);
    }

    protected static String command(String id, String data) {
        return "{\"id\":\"" + id + "\",\"type\":\"0\",\"data\":\"" + data + "\"}";
    }

    protected static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
