/*
 * Compile-time constants: feature switches, a response timeout, accepted ranges for RR interval,
 * heart rate and three orientation angles, and min/max difference thresholds derived from those
 * ranges.
 */
package com.selmeza.liedetector.app;

/**
 * Constants for lie detector. Sensor data ranges, thresholds & etc.
 */
public class Settings {

	// general
	public static final boolean debugMode = false;
	
	public static final boolean testMode = false;

	public static final boolean logGearData = false;
	
	public static final int questionResponseTimeout = 12;
	
	// sensor value ranges
	public static final float rrMin = 0f;
    /**
     * This value also sets rrMinMaxDiffThreshold at 10% of it: 1500 × 0.1 = 150.
     */
    public static final float rrMax = 1500f;

    public static final float hrMin = 60f;
    public static final float hrMax = 90f;
	
	public static final float accelerationAlphaMin = 0f;
    /**
     * Alpha spans a full turn, 0 to 360, while beta spans ±180 and gamma ±90.
     */
    public static final float accelerationAlphaMax = 360f;

    public static final float accelerationBetaMin = -180f;
    public static final float accelerationBetaMax = 180f;

    public static final float accelerationGammaMin = -90f;
    public static final float accelerationGammaMax = 90f;

    // min/max difference thresholds
    public static final float rrMinMaxDiffThreshold = rrMax * 0.1f;
    public static final float hrMinMaxDiffThreshold = 10f;
    
}
