/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls. See README.md.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A local agent that peers connect to. Agents are obtained through requestAgent, one per class.
 */
public abstract class SAAgentV2 {

    /** Reported to onServiceConnectionResponse when the peer already has a connection. */
    public static final int CONNECTION_ALREADY_EXIST = 1029;
    /** Reported to RequestAgentCallback.onError when the agent class can't be made. */
    public static final int ERROR_AGENT_NOT_CREATED = 1;

    private static final Map<String, SAAgentV2> agents = new HashMap<>();

    private final String name;
    private final Context context;
    private final Class<? extends SASocket> socketClass;
    private final List<SASocket> sockets = new ArrayList<>();

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.context = context;
        this.socketClass = socketClass;
    }

    /**
     * Creates the named agent class through its (Context) constructor, unless it exists already,
     * and hands it to the callback later on the main thread.
     */
    public static void requestAgent(final Context context, final String className, final RequestAgentCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SAAgentV2 agent = agents.get(className);
                if (agent == null) {
                    try {
                        agent = (SAAgentV2) Class.forName(className).getConstructor(Context.class).newInstance(context);
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        callback.onError(ERROR_AGENT_NOT_CREATED, e.toString());
                        return;
                    }
                    agents.put(className, agent);
                }
                callback.onAgentAvailable(agent);
            }
        });
    }

    /**
     * Lets the agent go and closes its sockets; the next request creates a new agent.
     */
    public void releaseAgent() {
        agents.remove(getClass().getName());
        for (SASocket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public String getServiceProfileName() {
        return name;
    }

    /**
     * Creates this agent's socket, joins it to the peer and reports it; a peer that is connected
     * already gets no second socket.
     */
    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (peerAgent.socket != null) {
            onServiceConnectionResponse(peerAgent, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        SASocket socket;
        try {
            // An inner socket class takes this agent as its outer instance.
            if (socketClass.getEnclosingClass() != null && !Modifier.isStatic(socketClass.getModifiers())) {
                socket = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass()).newInstance(this);
            } else {
                socket = socketClass.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + socketClass.getName(), e);
        }
        socket.join(peerAgent);
        sockets.add(socket);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected abstract void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result);
}
