/*
 * Links an app to a shared Communicator from CommunicatorFactory and forwards its ready, connect
 * and disconnect events to a ConnectionListener, while keeping a connected flag. Each constructor
 * increments the communicator's sequence counter and each finish decrements it. Only the finish
 * that brings the counter to zero or below resets the communicator. The query and registration
 * methods depend on the communicator reporting ready.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.BindException;

public class ScupDevice {
    private static final String logTag = ScupDevice.class.getSimpleName();

    private final Context context;

    private boolean connected;
    private final ConnectionListener listener;

    private Communicator communicator;
    /**
     * Each callback sets connected before calling the listener, so isConnected already reflects
     * the event inside onConnect and onDisconnect.
     */
    private final Communicator.ClientListener connectionCallback = new Communicator.ClientListener() {

        @Override
        public int onDisconnected() {
            connected = false;
            if (listener != null) {
                listener.onDisconnect();
            }
            return 0;
        }

        @Override
        public int onConnected() {
            connected = true;
            if (listener != null) {
                listener.onConnect();
            }
            return 0;
        }

        @Override
        public int onReady() {
            if (listener != null) {
                listener.onReady();
            }
            return 0;
        }

    };

    public ScupDevice(Context context, ConnectionListener listener) {
        if (!Scup.isInitialized()) {
            throw new IllegalStateException("Scup is not initialized");
        }

        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        this.context = context;
        connected = false;

        communicator = CommunicatorFactory.getInstance(this.context);
        communicator.addListener(connectionCallback);
        this.listener = listener;

        // An already-bound communicator sends no fresh connect event, so the current state is
        // delivered through a Handler message: onReady, then onConnect or onDisconnect. The
        // no-argument Handler posts to the calling thread's Looper, so these callbacks run after
        // the constructor returns.
        if (communicator.isReady()) {
            Log.i("ScupDevice","Communicator is already binded.");
            new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Skips the callbacks if finish has already reset the communicator and dropped
                    // this field.
                    if (communicator == null)
                        return;
                    listener.onReady();
                    if (communicator.isConnected()) {
                        connected = true;
                        listener.onConnect();
                    } else {
                        connected = false;
                        listener.onDisconnect();
                    }
                }
            }.sendEmptyMessage(0);
        } else {
            // A failed connect only prints a stack trace; the constructor still completes and the
            // sequence counter is still incremented.
            if (!communicator.connect("")) {
                try {
                    throw new BindException("cannot bind service.");
                } catch (BindException e) {
                    e.printStackTrace();
                }
            }
        }

        communicator.sequence++;
    }

    //connected : 0, disconnect : 1, not bind : 2
    public int isConnected() {
        if (communicator.isReady()) {
            if(connected)
                return 0;
            else
                return 1;
        } else {
            return 2;
        }
    }
    
    /**
     * register, unregister and isRegistered each return false while the communicator is not ready;
     * otherwise they return the result of the ServiceCommunicator call.
     */
    public boolean register() {
        return communicator.isReady() ? ((ServiceCommunicator) communicator).setActive(true) : false;
    }

    public boolean unregister() {
        return communicator.isReady() ? ((ServiceCommunicator) communicator).setActive(false): false;
    }

    public boolean isRegistered() {
        return communicator.isReady() ? ((ServiceCommunicator) communicator).requestRefresh() : false;
    }

    /**
     * Throws IllegalStateException when not ready; a reply that does not parse as an int, null
     * included, gives 0.
     */
    public int getDialogResourceLimitSize() {
        if (!communicator.isReady()) {
            throw new IllegalStateException("not binded");
        }

        int limitSize = 0;
        try {
            limitSize = Integer.parseInt(communicator.queryString("DIALOGSIZELIMIT"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return limitSize;
    }

    public int getVersionCode() {
        if (!communicator.isReady()) {
            throw new IllegalStateException("not binded");
        }

        int retval = 0;
        try {
            retval = Integer.parseInt(communicator.queryString("VERSIONCODE"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return retval;
    }

    public String getVersionName() {
        if (!communicator.isReady()) {
            throw new IllegalStateException("not binded");
        }

        String retval = "";
        try {
            retval = communicator.queryString("MAJORVERSION") + "."
                   + communicator.queryString("MINORVERSION") + "."
                   + communicator.queryString("PATCHVERSION");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * The callback is removed on every call, but the communicator is reset and this field nulled
     * only when the counter reaches zero or below; until then the communicator stays as it is for
     * the other holders of the counter.
     */
    public void finish() {
        communicator.removeListener(connectionCallback);

        --communicator.sequence;
        if (communicator.sequence <= 0) {
            Log.i(logTag, "Really dsconnect");
            if (communicator != null) {
                communicator.reset();
                communicator = null;
            }
        }
    }

    public interface ConnectionListener {
        void onReady();
        void onConnect();
        void onDisconnect();
    }
}
