/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls. See README.md.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * SDK entry point. This stand-in supports every device, so initialization always succeeds.
 */
public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
