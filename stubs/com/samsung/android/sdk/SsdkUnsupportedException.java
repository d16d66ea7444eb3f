/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls. See README.md.
 */
package com.samsung.android.sdk;

/**
 * Thrown when the device cannot run the SDK.
 */
public class SsdkUnsupportedException extends Exception {
}
