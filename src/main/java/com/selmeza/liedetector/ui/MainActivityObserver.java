package com.selmeza.liedetector.ui;

/**
 * Interface to be notified of major events from the main activity.
 */
public interface MainActivityObserver {
    /**
     * The declaration order fixes each constant's ordinal(), so reordering changes any value
     * derived from it.
     */
    enum Commands {pulseCommand, presureCommand, accelerometerCommand, startApplicationCommand}

    /**
     * Notification that a new pulse reading has been received.
     * @param hr The heart rate value.
     * @param rr The rr value.
     */
    void onPulseChanged(float hr, float rr);

    /**
     * Notification that the connection has been lost between the accessory and the provider.
     *
     * @param errorCode The error code returned.
     */
    void onConnectionLost(int errorCode);

    /**
     * Notification that the connection has been created between the accessory and the provider.
     */
    void onConnectionCreated();


    /**
     * Notification that a new accelerometer reading has been received.
     * @param accelerometer An array of floats holding the sensor values.
     */
    void onAccelerometerChanged(float[] accelerometer);
}
