/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls, plus what the watch's side needs to reach them. See README.md.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The agent on the other device, the watch. It receives, in order, what a socket joined to it
 * sends.
 */
public class SAPeerAgent {

    private final SAPeerAccessory accessory;
    private final int maxAllowedDataSize;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /** The socket joined to this peer, null while it has no connection. */
    SASocket socket;

    public SAPeerAgent(String productId, int maxAllowedDataSize) {
        this.accessory = new SAPeerAccessory(productId);
        this.maxAllowedDataSize = maxAllowedDataSize;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    public int getMaxAllowedDataSize() {
        return maxAllowedDataSize;
    }

    void deliver(byte[] data) {
        received.add(data);
    }

    /**
     * The watch's side: sends bytes to the joined socket, which receives them on this thread.
     */
    public void send(int channelId, byte[] data) {
        socket.onReceive(channelId, data);
    }

    /**
     * The watch's side: the connection ends, and the joined socket is closed and told why.
     */
    public void disconnect(int reason) {
        SASocket lost = socket;
        lost.close();
        lost.onServiceConnectionLost(reason);
    }

    /**
     * The watch's side: the next bytes sent to this peer, or null when none arrive in time.
     */
    public byte[] read(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
