/*
 * Creates one ServiceCommunicator lazily on the first call and returns that same instance on every
 * later call, whatever context is passed.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;

class CommunicatorFactory {
    /***
     * IPC communicator of the current environment.
     */
    private static ServiceCommunicator instance = null;

    public static Communicator getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceCommunicator(context);
        }

        return instance;
    }
}
