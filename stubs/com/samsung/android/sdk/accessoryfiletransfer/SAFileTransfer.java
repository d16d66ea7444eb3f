/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls. See README.md.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

/**
 * File transfer to a peer. The app only declares a field of this type.
 */
public class SAFileTransfer {
}
