package com.samsung.android.sdk;

/**
 * Thrown when the Gear SDK can not run on this phone. getType() tells why: 0 the phone is not a
 * Samsung one, 2 the Gear Fit service is not installed, 3 the Gear Fit Manager needs an update.
 */
public class SsdkUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
