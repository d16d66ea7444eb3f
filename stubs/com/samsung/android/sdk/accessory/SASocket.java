/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls. See README.md.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * A connection between a local agent and one peer agent.
 */
public abstract class SASocket {

    private SAPeerAgent peerAgent;
    private boolean closed;

    protected SASocket(String name) {
    }

    void join(SAPeerAgent peerAgent) {
        this.peerAgent = peerAgent;
        peerAgent.socket = this;
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return peerAgent;
    }

    public synchronized void send(int channelId, byte[] data) throws IOException {
        if (closed || peerAgent == null) {
            throw new IOException("Socket is not connected");
        }
        peerAgent.deliver(data);
    }

    /**
     * Ends the connection; the peer may connect again.
     */
    public synchronized void close() {
        closed = true;
        if (peerAgent != null && peerAgent.socket == this) {
            peerAgent.socket = null;
        }
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
