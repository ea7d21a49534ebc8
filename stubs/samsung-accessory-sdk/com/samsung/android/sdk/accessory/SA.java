// STAND-IN for the Samsung Accessory SDK, which no registry serves: only what SamsungConsumerService calls.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    // A run plays a Samsung phone by setting this; elsewhere the SDK is not supported.
    public static boolean deviceSupported = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        // Context ignored; the SDK checks the device.
        if (!deviceSupported) {
            throw new SsdkUnsupportedException("Samsung Accessory SDK not supported on this device", SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
    }
}
