/*
 * Stand-in for the Samsung Accessory SDK, which no registry serves: only the members this app
 * calls. See README.md.
 */
package com.samsung.android.sdk.accessory;

/**
 * The device a peer agent runs on.
 */
public class SAPeerAccessory {

    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
