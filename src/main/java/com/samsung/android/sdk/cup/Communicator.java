/*
 * Builds outgoing commands in a fixed 32 KiB little-endian buffer and parses incoming ones for
 * dialogs. A caller starts with beginCommand, which writes a six-byte header (dialog id, widget
 * id, class id, command id). It then appends tagged values with the write methods and calls flush,
 * which hands the bytes to send and rewinds the buffer. Incoming packets go through dispatch,
 * which reads the same header and routes the command to the dialog with the matching id.
 * Connection state lives in connected and ready; onConnected, onReady and onDisconnected set these
 * flags and notify one connection listener and any number of client listeners.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/* package */class Communicator {
    /**
     * Callbacks registered through addListener; many can coexist, and each is notified in the
     * order added, after the connection listener.
     */
    public static abstract class ClientListener {
        /**
         * This method is invoked when service is connected
         *
         * @return Ignored
         */
        public abstract int onConnected();

        /**
         * This method is invoked when service is disconnected
         *
         * @return Ignored
         */
        public abstract int onDisconnected();

        /**
         * This method is invoked when service(remote) is ready to communication
         *
         * @return Ignored
         */
        public abstract int onReady();
    }

    /**
     * Single callback slot filled by setConnectionListener; on connect, disconnect and ready it is
     * notified before every client listener.
     */
    public static abstract class ConnectionListener {
        /**
         * This method is invoked when service is connected
         *
         * @return Ignored
         */
        public abstract int onConnected();

        /**
         * This method is invoked when service is disconnected
         *
         * @return Ignored
         */
        public abstract int onDisconnected();

        /**
         * This method is invoked when service(remote) is ready to communication
         *
         * @return Ignored
         */
        public abstract int onReady();
    }

    /**
     * Null until setConnectionListener is called; each notify method checks for null before
     * calling it.
     */
    private ConnectionListener connectionListener;

    /**
     * Kept free of duplicates by addListener and iterated directly by the notify methods, so
     * listeners must not be added or removed from inside a callback, or the ArrayList iterator
     * throws ConcurrentModificationException.
     */
    private final List<ClientListener> listeners = new ArrayList<ClientListener>();

    private boolean connected = false;
    /**
     * Protected so the subclass's service-connection handler can clear it directly when the
     * service drops.
     */
    protected boolean ready = false;

    int sequence = 0;
    /**
     * Shared by every command, so only one command can be built at a time; no write method checks
     * the bound, so writing past 32768 bytes throws an index exception.
     */
    private final byte data[] = new byte[32 * 1024];
    /**
     * Next write index into data, which is also the length of the command built so far; flush
     * passes it to send and then resets it to 0.
     */
    private int position = 0;
    /**
     * Passed to send as the packet type by flush; beginCommand sets it to 0, not to its commandId
     * argument.
     */
    private int commandId = 0;
    /**
     * Written only with absolute-index puts, so its own buffer position stays at 0 and the
     * position field is the only cursor.
     */
    private final ByteBuffer dataView;

    Communicator(Context ctx) {
        // Wrapping shares storage, so bytes written through dataView and through data land in the
        // same array.
        this.dataView = ByteBuffer.wrap(data);
        // Multi-byte values go out low byte first, matching the hand-written header bytes and the
        // UTF-16LE strings.
        this.dataView.order(ByteOrder.LITTLE_ENDIAN);
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    void addListener(ClientListener listener) {
        // contains compares with equals, so a listener already present is not added a second time.
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
    }

    void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * This base class has no transport, so connecting always fails here; ServiceCommunicator
     * overrides it.
     */
    public boolean connect(Object cookie) {
        return false;
    }

    public void reset() {
        // Clears both flags without notifying any listener.
        connected = false;
        ready = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReady() {
        return ready;
    }

    public int flush() {
        // Example: after beginCommand and one writeInt the buffer holds 6 + 5 = 11 bytes, so send
        // receives length 11.
        int result = send(commandId, data, position);
        // The buffer is rewound whatever send returns, so a command that failed to send is
        // dropped, not retried.
        position = 0;

        return result;
    }

    int send(int packetType, byte[] data, int length) {
        // The base version only reports whether anything is buffered: 1 when position is non-zero,
        // 0 otherwise.
        return position == 0 ? 0 : 1;
    }

    public String queryString(String query) {
        return null;
    }

    public void beginCommand(short dialogId, short widgetId, int classId, int commandId) {
        // Any partly built command is discarded.
        position = 0;
        this.commandId = 0;

        // Header layout, low byte first: dialog id at 0-1, widget id at 2-3, class id masked to 7
        // bits at 4, command id masked to 6 bits at 5. Example: dialogId 0x0102, widgetId 3,
        // classId 0x85 and commandId 0x45 give bytes 02 01 03 00 05 05.
        data[position++] = (byte)(dialogId & 0xff);
        data[position++] = (byte)((dialogId & 0xff00) >> 8);
        data[position++] = (byte)(widgetId & 0xff);
        data[position++] = (byte)((widgetId & 0xff00) >> 8);
        data[position++] = (byte)(classId & 0x7f);
        data[position++] = (byte)(commandId & 0x3f);
    }

    public void endCommand() {
        // A bare tag byte 0xc0 with no type bits ends a command that carries no values, as show
        // and hide use.
        dataView.put(position, (byte)0xc0);
        position++;
    }

    void writeByte(byte value, boolean autosend) {
        // Tag byte layout: the high bits are 0xc0, 0x10 is set when autosend is true, and a type
        // code sits in the low three bits, which readType extracts with 0x07. The value follows
        // the tag.
        dataView.put(position, (byte)(0xc0 | 0x01 | (autosend ? 0x10 : 0)));
        position++;
        dataView.put(position, value);
        position++;
    }

    void writeBytes(byte[] value, int offset, int length) {
        // Raw copy with no tag byte; the receiver sees only these bytes, so the caller must write
        // whatever tag they need.
        System.arraycopy(value, offset, data, position, length);
        position += length;
    }

    void writeShort(short value, boolean autosend) {
        dataView.put(position, (byte)(0xc0 | 0x02 | (autosend ? 0x10 : 0)));
        position++;
        // Example: writeShort(0x1234, false) appends c2 34 12, three bytes.
        dataView.putShort(position, value);
        position += 2;
    }

    void writeInt(int value, boolean autosend) {
        dataView.put(position, (byte)(0xc0 | 0x03 | (autosend ? 0x10 : 0)));
        position++;
        // Example: writeInt(1, true) appends d3 01 00 00 00.
        dataView.putInt(position, value);
        position += 4;
    }

    void writeIntArray(int[] value, boolean autosend) {
        // Uses the same type code as writeInt, then a one-byte count, then each int. Example: {7,
        // 8} with autosend false gives c3 02 07 00 00 00 08 00 00 00. The count is cast to a byte,
        // so only lengths up to 255 are encoded exactly.
        dataView.put(position, (byte)(0xc0 | 0x03 | (autosend ? 0x10 : 0)));
        position++;
        dataView.put(position, (byte)value.length);
        position++;

        for (int i = 0; i < value.length; i++) {
            dataView.putInt(position, value[i]);
            position += 4;
        }
    }

    void writeFloat(float value, boolean autosend) {
        dataView.put(position, (byte)(0xc0 | 0x05 | (autosend ? 0x10 : 0)));
        position++;
        dataView.putFloat(position, value);
        position += 4;
    }

    void writeString(String value, boolean autosend) {
        // Caps strings at 1000 chars, so the text takes at most 2000 bytes after the tag and
        // two-byte length.
        if (value.length() > 1000)
            throw new IllegalArgumentException("String Length is too long : "
                    + value.length());

        data[position++] = (byte)(0xc0 | 0x07 | (autosend ? 0x10 : 0));

        if (value.length() > 0x7fff) {
            data[position++] = (byte)0xff;
            data[position++] = (byte)0x7f;
        } else {
            // The length is the UTF-16 char count, not the byte count. Example: "hi" writes the
            // tag, 02 00, then 68 00 69 00, seven bytes in all.
            data[position++] = (byte)(value.length() & 0xff);
            data[position++] = (byte)((value.length() & 0xff00) >> 8);
        }

        try {
            // Each char becomes two bytes, so the byte count is twice the length written above; a
            // surrogate pair counts as two chars.
            byte[] sb = value.getBytes("UTF-16LE");
            for (int i = 0; i < sb.length; i++) {
                data[position++] = sb[i];
            }
        } catch (UnsupportedEncodingException error) {
            error.printStackTrace();
        }
    }

    void writeBitmap(long registerId, Bitmap bitmap, boolean autosend) {
        // A null bitmap is sent as size 0 by 0 without alpha, still carrying its register id.
        int width = 0;
        int height = 0;
        int hasAlpha = 0;

        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            hasAlpha = bitmap.hasAlpha() ? 1 : 0;
        }

        // Writes four tagged ints: the register id truncated to int, width, height and the alpha
        // flag. Only the last one uses the caller's autosend; the other three always set it.
        writeInt((int)registerId, true);
        writeInt(width, true);
        writeInt(height, true);
        writeInt(hasAlpha, autosend);
    }

    void writeBitmaps(int[] registerId, Bitmap[] bitmap, boolean autosend) {
        // The arrays must be parallel: bitmap needs at least registerId.length entries.
        int count = registerId.length;

        int[] width = new int[count];
        int[] height = new int[count];
        int[] hasAlpha = new int[count];

        for (int i = 0; i < count; i++) {
            if (bitmap[i] == null) {
                width[i] = 0;
                height[i] = 0;
                hasAlpha[i] = 0;
            } else {
                width[i] = bitmap[i].getWidth();
                height[i] = bitmap[i].getHeight();
                hasAlpha[i] = bitmap[i].hasAlpha() ? 1 : 0;
            }
        }

        // Written as four int arrays of the same count, not as one group per bitmap, so the
        // receiver reads all ids, then all widths, then all heights, then all alpha flags.
        writeIntArray(registerId, true);
        writeIntArray(width, true);
        writeIntArray(height, true);
        writeIntArray(hasAlpha, autosend);
    }

    static int readType(ByteBuffer dataV, int offset) {
        // Keeps only the low three bits of a tag byte, dropping the 0xc0 and autosend bits.
        return dataV.get(offset) & 0x07;
    }

    static byte readByte(ByteBuffer dataV, int offset) {
        return dataV.get(offset);
    }

    static int readInt(ByteBuffer dataV, int offset) {
        return dataV.getInt(offset);
    }

    static float readFloat(ByteBuffer dataV, int offset) {
        return dataV.getFloat(offset);
    }

    static String readString(ByteBuffer dataV, int offset) {
        // Expects offset to point at the length prefix, past the tag byte; the characters follow
        // at offset + 2 and span length * 2 bytes of the backing array.
        short length = dataV.getShort(offset);
        String text = null;

        try {
            text = new String(dataV.array(), offset + 2, length * 2, "UTF-16LE");
        } catch (UnsupportedEncodingException error) {
            error.printStackTrace();
        }

        return text;
    }

    void dispatch(byte[] data) {
        // Null means there is no dialog list, so the packet is dropped.
        final ArrayList<ScupDialog> dialogList = ScupDialog.getDialogs(false);

        if (dialogList == null)
            return;

        final ByteBuffer dataV = ByteBuffer.wrap(data);
        dataV.order(ByteOrder.LITTLE_ENDIAN);

        final short dialogId = dataV.getShort(0);
        final short widgetId = dataV.getShort(2);
        // Uses the same masks as beginCommand, so the header round-trips.
        final int classId = dataV.get(4) & 0x7f;
        final int commandId = dataV.get(5) & 0x3f;

        // Iterates over a copy, so lifecycle callbacks may add or remove dialogs without
        // disturbing the loop.
        for (final ScupDialog dialog : (ArrayList<ScupDialog>)dialogList.clone()) {
            if (dialog.getId() != dialogId)
                continue;

            // dialog lifecycle commands end the dispatch
            if (classId == 2) {
                // Every case below returns, so a class-2 command reaches only the first dialog
                // with that id; command ids not listed fall to default and go to dispatchCommand.
                switch (commandId) {
                    case 5: // onCreate
                        if (dialog.isFinished() == false) {
                            if (dialog.isCreated() == false) {
                                // update is called right after onCreate; a second create for an
                                // already created dialog is only logged.
                                dialog.onCreate();
                                dialog.update("onCreate");
                            } else {
                                Log.i("Communicator", "onCreate() is ignored because the dialog is alread created. ("
                                        + dialog.getId() + ")");
                            }
                        } else {
                            // A finished dialog is told that creation failed instead of being
                            // recreated.
                            dialog.onCreateFailed("ALREADY_FINISHED");
                        }
                        return;

                    case 8: // onResume
                        if (dialog.isFinished() == false) {
                            dialog.onResume();
                        } else {
                            Log.i("Communicator", "onResume() is ignored because the dialog is alread finished. ("
                                    + dialog.getId() + ")");
                        }

                        return;

                    case 7: // onPause
                        if (dialog.isFinished() == false) {
                            // The paused flag is true only while onPause runs and is reset right
                            // after.
                            dialog.setPaused(true);
                            dialog.onPause();
                            dialog.setPaused(false);
                        } else {
                            Log.i("Communicator", "onPause() is ignored because the dialog is alread finished. ("
                                    + dialog.getId() + ")");
                        }
                        return;

                    case 6: // onDestroy
                        if (dialog.isFinished() == false) {
                            // A finished dialog is skipped silently here, while the other cases
                            // log.
                            dialog.onDestroy();
                        }
                        return;

                    case 9: // onRecovery
                        if (dialog.isFinished() == false) {
                            // Recovery creates the dialog first if needed, so restoreState always
                            // runs on a created dialog.
                            if (dialog.isCreated() == false) {
                                dialog.onCreate();
                                dialog.update("onCreate");
                            }

                            dialog.restoreState();
                        } else {
                            Log.i("Communicator", "onRecovery() is ignored because the dialog is alread finished. ("
                                    + dialog.getId() + ")");
                        }
                        return;

                    default:
                        if (dialog.isFinished() == false) {
                            // Offset 6 skips the six-byte header, so the handler reads only the
                            // payload.
                            dialog.dispatchCommand(widgetId, classId, commandId, dataV, 6);
                        } else {
                            Log.i("Communicator", "onCommand() is ignored because the dialog is alread finished. ("
                                    + dialog.getId() + ")");
                        }

                        return;
                }
            } else {
                if (dialog.isFinished() == false) {
                    // Non-lifecycle commands do not return, so the loop continues and any other
                    // dialog with the same id also receives the command.
                    dialog.dispatchCommand(widgetId, classId, commandId, dataV, 6);
                } else {
                    Log.i("Communicator", "onCommand() is ignored because the dialog is alread finished. ("
                            + dialog.getId() + ")");
                }
            }
        }
    }

    void onConnected() {
        Log.i("Communicator", "Connect to service");

        // Set before listeners run, so the connected flag is already true inside their callbacks.
        connected = true;

        if (connectionListener != null) {
            connectionListener.onConnected();
        }

        for (final ClientListener listener : listeners) {
            listener.onConnected();
        }
    }

    void onDisconnected() {
        Log.i("Communicator", "Diconnect from service");

        connected = false;

        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }

        for (final ClientListener listener : listeners) {
            listener.onDisconnected();
        }

        // ready is cleared only after the listeners run, so isReady() still returns true inside
        // their onDisconnected callbacks.
        ready = false;
    }

    void onReady() {
        // Set before notifying, so listeners see isReady() as true.
        ready = true;

        if (connectionListener != null) {
            connectionListener.onReady();
        }

        for (final ClientListener listener : listeners) {
            listener.onReady();
        }
    }
}
