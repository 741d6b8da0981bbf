package com.samsung.android.sdk.cup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Entry point of the SDK. initialize must succeed before a ScupDialog or a ScupDevice is made.
 */
public class Scup {
    private static boolean initialized = false;

    /**
     * Throws type 0 on a phone that is not a Samsung one, and type 2 when no installed service
     * answers the action that ServiceCommunicator binds.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER))
            throw new SsdkUnsupportedException("This device is not supported.", 0);

        Intent service = new Intent("com.samsung.android.sdk.cup.ScupService");
        if (context.getPackageManager().resolveService(service, 0) == null)
            throw new SsdkUnsupportedException("The Gear Fit service is not installed.", 2);

        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
