package com.selmeza.liedetector.ui;

/**
 * Interface to provide data to the polygraph view.
 */
public interface PolygraphViewDataProvider {
    /**
     * Notification that new sensor data is available.
     * @param hr A float value containing the latest heart rate.
     * @param rr A float value containing the latest rr value.
     */
    void onNewPulseData(float hr, float rr);

    /**
     * Notification that new accelerometer data is available.
     * @param x The latest x acceleration reading.
     * @param y The latest y acceleration reading.
     * @param z The latest z acceleration reading.
     */
    void onNewAccelerationData(float x, float y, float z);
}
