package com.selmeza.liedetector.ui;

/**
 * Interface to notify of major events from the polygraph view.
 */
public interface PolygraphViewObserver {
    /**
     * MainActivity resets numbering and answers only when resume is false.
     */
    void onPolygraphStarted(boolean resume);
    /**
     * When discard is true, MainActivity computes no results.
     */
    void onPolygraphStopped(boolean discard);
    void onPolygraphPaused();
    void onNewQuestion(int questionIndex);
    void onHelpShow();
}
