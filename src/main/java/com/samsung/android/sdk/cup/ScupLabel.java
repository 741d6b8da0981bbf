/*
 * Keeps a label's text, text size, alignment, single-line flag and tap listener on the phone and
 * mirrors each change to the Gear through the dialog's Communicator. Each setter calls a private
 * apply method that checks the value, stores it and sends it only when it changed or when force is
 * set. With no Communicator the value is only stored. resendState replays every value with force,
 * and handleCommand turns an incoming tap command into a TapListener call.
 */
package com.samsung.android.sdk.cup;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A text widget. A tap on it reaches the TapListener.
 */
public class ScupLabel extends ScupWidgetBase {

    private static final String TAG = ScupLabel.class.getSimpleName();

    /**
     * Listener for a single tap on the label, with the tap position.
     */
    public interface TapListener {
        void onSingleTap(ScupLabel label, float x, float y);
    }

    /**
     * Stays null until setText is called, and resendState then skips the text because applyText
     * refuses null.
     */
    private String text = null;

    private float textSize = 5.5555f;

    /**
     * A multiple of 16 from 16 to 240, as ScupCheckButton takes it.
     */
    private int alignment = 240;

    private boolean singleLine = true;

    private TapListener tapListener;

    public ScupLabel(ScupDialog dialog) {
        super(dialog, null, 4);
    }

    /**
     * The same class number is given to the superclass constructor and checked in handleCommand.
     */
    @Override
    int getClassId() {
        return 4;
    }

    public void setText(String text) {
        applyText(text, false);
    }

    private void applyText(String text, boolean force) {
        if (text == null)
            throw new IllegalArgumentException("text can not be null");

        // Setting the same text again sends nothing; resendState passes force so an unchanged
        // value is still sent.
        if (force || !text.equals(this.text)) {
            this.text = text;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                // Every command here has the same shape: beginCommand with dialog id, widget id,
                // class 4 and a method number, then one value, then flush.
                communicator.beginCommand(getDialogId(), getId(), 4, 16);
                communicator.writeString(text, false);
                communicator.flush();
            }
        }
    }

    public void setTextSize(float size) {
        applyTextSize(size, false);
    }

    private void applyTextSize(float size, boolean force) {
        // The range is 0 exclusive to TEXT_SIZE_MAX inclusive.
        if (size <= 0 || size > TEXT_SIZE_MAX)
            throw new IllegalArgumentException(
                    "size should be more than 0 ~ ScupWidgetBase.TEXT_SIZE_MAX value.");

        // Floats are compared exactly, so any change in value is sent.
        if (force || this.textSize != size) {
            this.textSize = size;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 4, 17);
                communicator.writeFloat(size, false);
                communicator.flush();
            }
        }
    }

    public void setAlignment(int alignment) {
        applyAlignment(alignment, false);
    }

    private void applyAlignment(int alignment, boolean force) {
        // For example, 40 fails because 40 % 16 is 8, and 256 fails the upper bound.
        if (alignment < 16 || alignment > 240 || (alignment % 16) != 0)
            throw new IllegalArgumentException("The align is invalid");

        if (force || this.alignment != alignment) {
            this.alignment = alignment;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 4, 18);
                communicator.writeInt(alignment, false);
                communicator.flush();
            }
        }
    }

    public void setSingleLineModeEnabled(boolean enabled) {
        applySingleLine(enabled, false);
    }

    private void applySingleLine(boolean enabled, boolean force) {
        if (force || this.singleLine != enabled) {
            this.singleLine = enabled;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 4, 19);
                // The flag goes out as a byte, 1 for enabled and 0 for disabled.
                communicator.writeByte((byte) (enabled ? 1 : 0), false);
                communicator.flush();
            }
        }
    }

    /**
     * The listener's hashCode is its id on the wire, and 0 means none.
     */
    public void setTapListener(TapListener listener) {
        // The listener is stored even with no Communicator, so resendState can send its id later.
        tapListener = listener;
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), getId(), 4, 20);
            communicator.writeInt(listener != null ? listener.hashCode() : 0, false);
            communicator.flush();
        }
    }

    /**
     * A tap (command 2) carries the listener id, then the x and y floats. It reaches the listener
     * only when the id is the current listener's.
     */
    @Override
    int handleCommand(int instanceId, int classId, int methodId, ByteBuffer bb, int offset) {
        // When the command is for another widget or method, the offset comes back unchanged and
        // nothing is read.
        if (classId != 4 || instanceId != getId() || methodId != 2)
            return offset;

        if (Communicator.readType(bb, offset) != 3) {
            Log.e(TAG, "Command interpreter error. " + classId + ", " + methodId);
            return offset + 1;
        }
        // A typed int takes 5 bytes: the type byte, then 4 bytes of value.
        int listenerId = Communicator.readInt(bb, offset + 1);
        offset += 5;
        // Each float is also a type byte plus 4 bytes, so the two type bytes sit at offset and
        // offset + 5 and the whole pair takes 10 bytes.
        if (Communicator.readType(bb, offset) != 5 || Communicator.readType(bb, offset + 5) != 5) {
            Log.e(TAG, "Command interpreter error. " + classId + ", " + methodId);
            return offset + 1;
        }
        float x = Communicator.readFloat(bb, offset + 1);
        float y = Communicator.readFloat(bb, offset + 6);
        offset += 10;

        // A tap that carries the id of a replaced or removed listener is logged and dropped.
        if (tapListener != null && tapListener.hashCode() == listenerId)
            tapListener.onSingleTap(this, x, y);
        else
            Log.i(TAG, "Tap Listener : Id isn't equal. " + listenerId);
        return offset;
    }

    @Override
    void resendState() {
        // The superclass replays its own state before the label's values.
        super.resendState();
        if (text != null)
            applyText(text, true);
        applyTextSize(textSize, true);
        applyAlignment(alignment, true);
        applySingleLine(singleLine, true);
        // setTapListener always sends, so a missing listener still goes out as id 0.
        setTapListener(tapListener);
    }
}
