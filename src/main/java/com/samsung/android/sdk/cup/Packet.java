/*
 * Parcelable message for the service link, carrying a sender package name, an int type and a byte
 * payload. writeToParcel writes package name, type, length, then bytes, and readFromParcel reads
 * them back in exactly that order, so the two methods must change together.
 */
package com.samsung.android.sdk.cup;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

final class Packet implements Parcelable {
    private static final String tag = Packet.class.getSimpleName();
    private int type = 0;
    private int dataLength = 0;
    private String packageName = "";
    private byte[] data;

    public Packet() {
    }

    public Packet(int type, byte[] data, int length) {
        setType(type);
        setData(data, length);
    }

    /**
     * Binder uses CREATOR to rebuild packets on the receiving side; both overrides just delegate
     * to the helper methods above them.
     */
    public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
        public Packet parseParcel(Parcel in) {
            return new Packet(in);
        }

        public Packet[] newPacketArray(int length) {
            return new Packet[length];
        }

        @Override
        public Packet createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public Packet[] newArray(int length) {
            return newPacketArray(length);
        }
    };

    private Packet(Parcel src) {
        readFromParcel(src);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(type);
        // A null payload is written as length 0 with no array after it, so the reader skips the
        // array read.
        dest.writeInt(data == null ? 0 : dataLength);

        if (data != null && dataLength > 0)
            dest.writeByteArray(data, 0, dataLength);
    }

    public void readFromParcel(Parcel src) {
        packageName = src.readString();
        type = src.readInt();
        dataLength = src.readInt();

        if (data != null)
            data = null;

        if (dataLength > 0) {
            // Rejects a declared length larger than the parcel's unread bytes before allocating,
            // so a bad length cannot force a huge array.
            if (dataLength > src.dataAvail())
                throw new BadParcelableException("data length exceeds parcel size: " + dataLength);

            data = new byte[dataLength];
            src.readByteArray(data);
        }
    }

    public void setData(byte[] data, int length) {
        this.dataLength = length;
        // Keeps the caller's array itself rather than a copy, which is why
        // ServiceCommunicator.send passes a fresh copy.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setPackageName(String name) {
        packageName = name;
    }
}
