/*
 * Keeps a local copy of a slider's range, step, current value, style, listener and images, and
 * mirrors each change to the other side through the Communicator as a class-10 command whose type
 * names the property. Each public setter goes through an apply method that validates the input,
 * updates the local fields and sends a command only when the value changed or force is true.
 * handleCommand reads incoming class-10 commands: type 2 delivers a change callback matched by
 * listener hashCode, and type 3 updates the current value without a callback. applyState replays a
 * whole slider in a fixed order; resendState uses it with force on this slider, and copyFrom uses
 * it without force on another slider.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * This class implements the Scup slider.
 */
public class ScupSlider extends ScupWidgetBase {
    /**
     * The interface Change listener.
     */
    public interface ChangeListener {
        /**
         * Called when current value is changed.
         *
         * @param sender the sender
         * @param value  the current value
         */
        void onChanged(ScupSlider sender, int value);
    }

    /**
     * The caller's listener. Under protocol version 1 or lower its id is never sent; the remote
     * side knows only defaultChangeListener's id, and handleCommand forwards matching callbacks
     * here.
     */
    private ChangeListener changeListener;
    /**
     * Does nothing itself. Its hashCode is the listener id registered under protocol version 1 or
     * lower, and handleCommand matches incoming ids against it. Once destroy clears it,
     * registerDefaultListener sends 0 and no incoming id matches it.
     */
    private ChangeListener defaultChangeListener = new ChangeListener() {
        @Override
        public void onChanged(ScupSlider sender, int value) {
        }
    };

    private static final String LOG_TAG = ScupSlider.class.getSimpleName();
    private int maxValue;
    private int minValue;
    private int step;
    private int currentValue;
    private int style;
    /**
     * Holds the id registerBitmap returned for the current thumb, so that applyThumbImage can tell
     * whether a new image differs.
     */
    private long thumbImageId;
    private Bitmap thumbImage;
    /**
     * Three slots each. Index 1 is the middle image, which the apply methods require to be
     * non-null.
     */
    private final long[] trackImageIds;
    private final Bitmap[] trackImages;
    private final long[] progressImageIds;
    private final Bitmap[] progressImages;

    /* unused */
    private float reservedFloat1, reservedFloat2, reservedFloat3, reservedFloat4;

    /**
     * Creates a slider.
     *
     * @param dialog the dialog
     * @param parent the parent
     */
    public ScupSlider(ScupDialog dialog, ScupContainer parent) {
        // Class id 10 must match getClassId and the classId checked in handleCommand.
        super(dialog, parent, 10);

        // These defaults must be set before setStyle and any apply call, because every range and
        // step check reads them.
        maxValue = 100;
        minValue = 0;
        step = 1;
        currentValue = 0;

        style = 0;
        thumbImageId = 0;
        thumbImage = null;

        reservedFloat1 = reservedFloat2 = reservedFloat3 = reservedFloat4 = 0;

        trackImageIds = new long[3];
        trackImages = new Bitmap[3];

        progressImageIds = new long[3];
        progressImages = new Bitmap[3];

        super.storeBackgroundColor(0x0);

        // Style is already 0 here, so this call without force sends nothing.
        setStyle(0);

        /* Default function */
        if (getProtocolVersion() <= 1) {
            // Gives the remote side a listener id to report value changes under, so currentValue
            // is tracked even before a caller sets a listener.
            registerDefaultListener();
        }
    }

    /**
     * Creates a slider.
     *
     * @param dialog the dialog
     */
    public ScupSlider(ScupDialog dialog) {
        this(dialog, (ScupContainer) null);
    }

    /**
     * Creates a slider.
     *
     * @param dialog the dialog
     * @param origin the origin
     */
    public ScupSlider(ScupDialog dialog, ScupSlider origin) {
        this(dialog);
        // The delegated constructor runs first, so the defaults exist. applyState then runs
        // without force, so properties equal to those defaults are not sent again.
        copyFrom(origin);
    }

    /**
     * Creates a slider.
     *
     * @param dialog the dialog
     * @param parent the parent
     * @param origin the origin
     */
    public ScupSlider(ScupDialog dialog, ScupContainer parent, ScupSlider origin) {
        this(dialog, parent);
        copyFrom(origin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // Drops the bitmap references held for the track and progress slots.
        for (int i = 0; i < 3; i++) {
            trackImages[i] = null;
            progressImages[i] = null;
        }

        defaultChangeListener = null;

        super.destroy();
    }

    @Override
    int getClassId() {
        return 10;
    }

    /**
     * Set change listener.
     * Listener callback is called whenever current value is changed.
     *
     * @param listener the listener
     */
    public void setChangeListener(ChangeListener listener) {
        // Both branches store the listener. Only the newer protocol sends command 24 with the
        // listener's hashCode, or 0 for null, which is the id handleCommand later matches.
        if (getProtocolVersion() <= 1) {
            changeListener = listener;
        } else {
            changeListener = listener;

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 10, 24);
                c.writeInt(listener != null ? listener.hashCode() : 0, false);
                c.flush();
            }
        }
    }

    /**
     * Register the Default listener
     */
    private void registerDefaultListener() {
        final Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 10, 24);
            c.writeInt(defaultChangeListener != null ? defaultChangeListener.hashCode() : 0, false);
            c.flush();
        }
    }

    /**
     * Sets maximum value.
     *
     * @param value the value
     */
    public void setMaxValue(int value) {
        applyMaxValue(value, false);
    }

    /**
     * Requires max > min and a span of at least one step; for example, with min 0 and step 10, a
     * max of 5 is rejected. A current value above the new max is lowered to it.
     */
    private void applyMaxValue(int value, boolean force) {
        if (value <= minValue) {
            throw new IllegalArgumentException("Maxium value has to greater than minValue");
        }

        if (value - minValue < step) {
            throw new IllegalArgumentException("the minumum value to maximum value is smaller than step");
        }

        // With force the command is sent even when the value is unchanged, which resendState
        // relies on.
        if (force || maxValue != value) {
            maxValue = value;

            if (value < currentValue) {
                currentValue = value;
            }

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 10, 16);
                c.writeInt(value, false);
                c.flush();
            }
        }
    }

    /**
     * Gets maximum value.
     *
     * @return the value
     */
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Sets minimum value.
     *
     * @param value the value
     */
    public void setMinValue(int value) {
        applyMinValue(value, false);
    }

    /**
     * Mirror of applyMaxValue: requires min < max with a span of at least one step, and raises a
     * current value that falls below the new min.
     */
    private void applyMinValue(int value, boolean force) {
        if (value >= maxValue) {
            throw new IllegalArgumentException("Minimum value has to less than maxium value");
        }

        if (maxValue - value < step) {
            throw new IllegalArgumentException("the minumum value to maximum value is smaller than step");
        }

        if (force || minValue != value) {
            minValue = value;

            if (value > currentValue) {
                currentValue = value;
            }

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 10, 17);
                c.writeInt(value, false);
                c.flush();
            }
        }
    }

    /**
     * Gets minimum value.
     *
     * @return the value
     */
    public int getMinValue() {
        return minValue;
    }

    /**
     * Sets step.
     *
     * @param value the value
     */
    public void setStep(int value) {
        applyStep(value, false);
    }

    /**
     * Accepts steps from 1 up to max - min, then re-snaps currentValue to the nearest step from
     * min. Example: min 0, max 10, step 4, current 7 gives 7 / 4 = 1 with remainder 3, which is at
     * least 2, so the value becomes 8.
     */
    private void applyStep(int value, boolean force) {
        if (value <= 0 || value > maxValue - minValue) {
            throw new IllegalArgumentException(" The slider step is not invalid.(" + value + ").");
        }

        if (step != value || force) {
            step = value;

            int tmp = (currentValue - minValue) / step;
            // The half-step is a float so odd steps split evenly. With step 5 the half is 2.5, so
            // a remainder of 2 rounds down and 3 rounds up.
            if ((currentValue - minValue) % step >= step / 2f) {
                tmp++;
            }
            currentValue = tmp * step + minValue;

            // Rounding up can pass max. Example: min 0, max 10, step 4, current 10 gives 10 / 4 =
            // 2 with remainder 2, rounds up to 12 and is clamped back to 10.
            if (currentValue > maxValue) {
                currentValue = maxValue;
            }

            final Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 10, 18);
                c.writeInt(value, false);
                c.flush();
            }
        }
    }

    /**
     * Gets step.
     *
     * @return the value
     */
    public int getStep() {
        return step;
    }

    /**
     * Sets current value.
     *
     * @param value the value
     */
    public void setCurrentValue(int value) {
        applyCurrentValue(value, false);
    }

    private void applyCurrentValue(int value, boolean force) {
        if (value < minValue || value > maxValue) {
            throw new IllegalArgumentException("value is invalid.");
        }

        // Without force, an unchanged value returns before sending anything. With force, the local
        // value is left as is and the command is always sent.
        if (!force) {
            if (currentValue != value) {
                // Snaps to the step grid the same way applyStep does; e.g. with min 0
                // and step 5, 12 stores 10 and 13 stores 15.
                int tmp = (value - minValue) / step;
                if ((value - minValue) % step >= step / 2f) {
                    tmp++;
                }
                currentValue = tmp * step + minValue;

                // Example: min 0, max 13, step 5, value 13 gives 2 with remainder 3, which rounds
                // up to 15 and is clamped to 13.
                if (currentValue > maxValue) {
                    currentValue = maxValue;
                }
            } else {
                return;
            }
        }

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 10, 19);
            c.writeInt(value, false);
            c.flush();
        }
    }

    /**
     * Gets current value.
     *
     * @return the value
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Requires exactly three images with a non-null middle one. Each image is registered and its
     * id compared with the stored one; command 21 is sent only if some id differs or force is set.
     */
    private void applyTrackImages(Bitmap[] images, boolean force) {
        if (images == null) {
            throw new IllegalArgumentException("Invalid Parameter");
        }

        if (images.length != 3) {
            throw new IllegalArgumentException("Invalid Parameter");
        }

        if (images[1] == null) {
            throw new IllegalArgumentException("The middle image can not be null");
        }

        if (force && images[0] == null && images[1] == null && images[2] == null) {
            return;
        }

        int[] imageIds = new int[3];
        boolean imageAllSame = true;
        for (int i = 0; i < 3; i++) {
            // Ids are narrowed to int here, so both the comparison and the written ids use the int
            // form.
            imageIds[i] = (int) registerBitmap(images[i]);
            if (trackImageIds[i] != imageIds[i]) {
                imageAllSame = false;
            }
        }

        if (imageAllSame && !force) {
            return;
        }

        for (int i = 0; i < 3; i++) {
            trackImageIds[i] = imageIds[i];
            trackImages[i] = images[i];
        }

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 10, 21);
            c.writeBitmaps(imageIds, images, false);
            c.flush();
        }
    }

    /**
     * Same flow as applyTrackImages, but for the progress slots and command 22.
     */
    private void applyProgressImages(Bitmap[] images, boolean force) {
        if (images == null) {
            throw new IllegalArgumentException("Invalid Parameter");
        }

        if (images.length != 3) {
            throw new IllegalArgumentException("Invalid Parameter");
        }

        if (images[1] == null) {
            throw new IllegalArgumentException("The middle image can not be null");
        }

        if (force && images[0] == null && images[1] == null && images[2] == null) {
            return;
        }

        int[] imageIds = new int[3];
        boolean imageAllSame = true;
        for (int i = 0; i < 3; i++) {
            imageIds[i] = (int) registerBitmap(images[i]);
            if (progressImageIds[i] != imageIds[i]) {
                imageAllSame = false;
            }
        }

        if (imageAllSame && !force) {
            return;
        }

        for (int i = 0; i < 3; i++) {
            progressImageIds[i] = imageIds[i];
            progressImages[i] = images[i];
        }

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 10, 22);
            c.writeBitmaps(imageIds, images, false);
            c.flush();
        }
    }

    /**
     * Sets thumbnail image.
     *
     * @param image the image
     */
    public void setThumbImage(Bitmap image) {
        applyThumbImage(image, false);
    }

    /**
     * A null image is rejected from the public setter but skipped silently under force, so
     * resendState with no thumb sends nothing.
     */
    private void applyThumbImage(Bitmap image, boolean force) {
        if (image == null) {
            if (!force) {
                throw new IllegalArgumentException("Invalid Parameter");
            }
            return;
        }

        int id = (int) registerBitmap(image);

        if (force || id != thumbImageId) {
            thumbImageId = id;
            thumbImage = image;

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 10, 23);
                c.writeBitmap(id, image, false);
                c.flush();
            }
        }
    }

    /**
     * Sets thumbnail image.
     *
     * @param resId the image resource ID
     */
    public void setThumbImage(int resId) {
        // Loads the resource through loadBitmap and then follows the same validation and change
        // check as the Bitmap overload.
        setThumbImage(loadBitmap(resId));
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    int handleCommand(int instanceId, int classId, int cmdType, ByteBuffer buf, int startPos) {
        // Returns the buffer position after the bytes it consumed. On a class or instance mismatch
        // it returns startPos unchanged.
        int pos = startPos;

        if (classId != 10) {
            Log.e(LOG_TAG, "Dispatch failed. classId = 10, dispatch classId = " + classId);
            return pos;
        } else if (instanceId != getId()) {
            Log.e(LOG_TAG, "Dispatch failed. instanceId = " + getId() + ", dispatch classId = " + instanceId);
            return pos;
        }

        switch (cmdType) {
            // Expected layout: tag 3, int listener id, tag 1, callback byte, one further byte,
            // then int value. On a wrong tag, only one byte is skipped.
            case 2: {
                /* type tag 3 precedes an int value, type tag 1 a byte value */
                if (Communicator.readType(buf, pos) != 3) {
                    Log.e(LOG_TAG, "Command interpreter error. " + classId + ", " + cmdType);
                    pos++;
                } else {
                    pos += Byte.SIZE / 8;

                    int listenerId = Communicator.readInt(buf, pos);
                    pos += Integer.SIZE / 8;

                    if (Communicator.readType(buf, pos) != 1) {
                        Log.e(LOG_TAG, "Command interpreter error. " + classId + ", " + cmdType);
                        pos++;
                    } else {
                        pos += Byte.SIZE / 8;
                        int callbackId = Communicator.readByte(buf, pos);
                        // Skips the callback byte and the byte that follows it, so pos lands on
                        // the int value.
                        pos += 2;

                        // Under protocol version 1 or lower the id must match the default
                        // listener, and the caller's listener is optional. Newer protocols match
                        // the caller's listener directly.
                        if (getProtocolVersion() <= 1) {
                            if ((defaultChangeListener != null && defaultChangeListener.hashCode() == listenerId)) {
                                if (callbackId == 0) {
                                    // The remote value is stored as sent, without the range check
                                    // or step snapping that the setters apply.
                                    currentValue = Communicator.readInt(buf, pos);
                                    pos += Integer.SIZE / 8;

                                    if (changeListener != null) {
                                        changeListener.onChanged(ScupSlider.this, currentValue);
                                    }
                                } else {
                                    Log.i(LOG_TAG, "Slider value chaned listener : invalid callback id." + callbackId + "/");
                                }
                            }
                        } else {
                            if (changeListener != null && changeListener.hashCode() == listenerId) {
                                if (callbackId == 0) {
                                    currentValue = Communicator.readInt(buf, pos);
                                    pos += Integer.SIZE / 8;

                                    changeListener.onChanged(ScupSlider.this, currentValue);
                                } else {
                                    Log.i(LOG_TAG, "Slider value chaned listener : invalid callback id." + callbackId + "/");
                                }
                            }
                        }
                    }
                }

                break;
            }
            // Silent update: tag 3 followed by an int, stored in currentValue with no listener
            // call.
            case 3: {
                if (Communicator.readType(buf, pos) != 3) {
                    Log.e(LOG_TAG, "Command interpreter error. " + classId + ", " + cmdType);
                    pos++;
                } else {
                    pos += Byte.SIZE / 8;
                    currentValue = Communicator.readInt(buf, pos);
                    pos += Integer.SIZE / 8;
                }
                break;
            }
        }

        // For an unknown cmdType nothing is consumed, so startPos is returned.
        return pos;
    }

    private void setStyle(int value) {
        applyStyle(value, false);
    }

    /**
     * Sends the style as a single byte in command 20, under the same change-or-force rule as the
     * other apply methods.
     */
    private void applyStyle(int value, boolean force) {
        if (force || style != value) {
            style = value;

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 10, 20);
                c.writeByte((byte) value, false);
                c.flush();
            }
        }
    }

    /**
     * Order matters. Max is applied before min, so that min < max holds (min goes first as well
     * when the new max is not above this slider's min), and both before the current value, so
     * that value is checked against the copied range. Step comes last, so it is checked against
     * the final range and re-snaps the current value.
     */
    private void applyState(ScupSlider state, boolean force) {
        // The listener is applied first so its registration reaches the remote side before the
        // property commands.
        if (getProtocolVersion() <= 1) {
            registerDefaultListener();
            changeListener = state.changeListener;
        } else {
            setChangeListener(state.changeListener);
        }

        // If the incoming max is not above this slider's min, applyMaxValue would throw, so min
        // goes first. Example: this slider is 0..100 and the state is -50..-10; since -10 <= 0,
        // min -50 is applied first, then max -10.
        if (state.maxValue <= minValue)
            applyMinValue(state.minValue, force);
        applyMaxValue(state.maxValue, force);

        // When min was already applied above, this call is a no-op without force; with force it
        // sends the min again.
        applyMinValue(state.minValue, force);

        applyCurrentValue(state.currentValue, force);

        // Images are copied only when the middle slot is set, which keeps applyTrackImages and
        // applyProgressImages from throwing on an empty source.
        if (state.trackImages != null && state.trackImages[1] != null) {
            applyTrackImages(state.trackImages, force);
        }

        if (state.progressImages != null && state.progressImages[1] != null) {
            applyProgressImages(state.progressImages, force);
        }

        if (state.thumbImage != null) {
            applyThumbImage(state.thumbImage, force);
        }

        applyStyle(state.style, force);

        applyStep(state.step, force);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    void resendState() {
        // Here state is this slider, so every comparison would find no change; force is what makes
        // each property be sent again.
        super.resendState();
        applyState(this, true);
    }

    private void copyFrom(ScupSlider origin) {
        // The base state is copied before the slider-specific properties are applied.
        super.copyFrom(origin);
        applyState(origin, false);
    }
}
