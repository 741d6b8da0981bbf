package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * ScupCheckButton supports the CheckBox form. The button can be checked and unchecked.
 *  {@link ScupCheckButton.CheckedChangeListener} notifies an event
 *  when the check button is checked or unchecked. If you skip to use
 *  {@link #setCheckedChangeListener(ScupCheckButton.CheckedChangeListener)}, you can not
 *  get the event.
 */
public class ScupCheckButton extends ScupWidgetBase {

    private static final String TAG = ScupCheckButton.class.getSimpleName();

    /**
     * When check button's value is checked.
     */
    public final static int STATE_CHECKED_NORMAL = 3;

    /**
     * When check button is disabled.
     */
    public final static int STATE_DISABLE = 2;

    /**
     * When check button is checked in disabled state.
     */
    public final static int STATE_CHECKED_DISABLE = 5;

    /**
     * When check button is checked in pushed state.
     */
    public final static int STATE_CHECKED_PUSH = 4;

    /**
     * The number of all state from {@link ScupCheckButton#STATE_NORMAL} to
     * {@link ScupCheckButton#STATE_CHECKED_DISABLE}.
     */
    public final static int STATE_MAX = 6;

    /**
     * When check button is in normal state.
     */
    public final static int STATE_NORMAL = 0;

    /**
     * When check button is pushed.
     */
    public final static int STATE_PUSH = 1;

    /**
     * Check position relative to the text and image area.
     * CHECK_POSITION_LEFT shows the check in the left.
     */
    public static final int CHECK_POSITION_LEFT = 1;

    /**
     * Same as above but is shown in right.
     */
    public static final int CHECK_POSITION_RIGHT = 2;

    /**
     * Same as above but is shown in above.
     */
    public static final int CHECK_POSITION_ABOVE = 3;

    /**
     * Same as above but is shown in below.
     */
    public static final int CHECK_POSITION_BELOW = 4;

    /**
     * Listener callback to notice check events. If
     * CheckedChangeListener is set, event is notified. If check button is clicked,
     * onCheckedChange callback is called with boolean value representing check status.
     */
    public static interface CheckedChangeListener {
        void onCheckedChange(ScupCheckButton checkButton, boolean isChecked);
    }

    /**
     * Placeholder whose hashCode is the listener id up to protocol version 1. Its callback does
     * nothing; events go to checkedListener instead.
     */
    private CheckedChangeListener defaultListener = new CheckedChangeListener() {
        @Override
        public void onCheckedChange(ScupCheckButton checkButton, boolean isChecked) {
        }
    };

    /**
     * The default is the top of the range applyAlignment accepts: 16 to 240 in steps of 16.
     */
    private int alignment = 240;

    private String text = null;

    /**
     * The four per-state arrays hold STATE_MAX entries, indexed by the STATE_* constants from
     * STATE_NORMAL (0) to STATE_CHECKED_DISABLE (5).
     */
    private final int[] textColors;

    private final int[] backgroundColors;

    private final long[] backgroundImageIds;

    private final Bitmap[] backgroundImages;

    /**
     * Must stay within the (0, 70] range that applyTextSize enforces.
     */
    private float textSize = 5.5555f;

    private int checkPosition = 1;

    private boolean enabled = true;

    private boolean checked = false;

    private CheckedChangeListener checkedListener;

    public ScupCheckButton(ScupDialog dialog) {
        this(dialog, (ScupContainer) null);
    }

    public ScupCheckButton(ScupDialog dialog, ScupContainer parent) {
        // 18 is this widget's class id. It matches getClassId, every beginCommand below and the
        // classId check in handleCommand.
        super(dialog, parent, 18);
        textColors = new int[STATE_MAX];
        backgroundColors = new int[STATE_MAX];
        backgroundImageIds = new long[STATE_MAX];
        backgroundImages = new Bitmap[STATE_MAX];
        // Every state starts as white text on black. Image slots stay null until set.
        for (int i = 0; i < STATE_MAX; i++) {
            textColors[i] = Color.WHITE;
            backgroundColors[i] = Color.BLACK;
        }
        // Up to protocol version 1 the listener id is fixed at construction, so the placeholder's
        // id is sent once here. Later versions send the real listener's id from
        // setCheckedChangeListener.
        if (getProtocolVersion() <= 1) {
            sendDefaultListenerId();
        }
    }

    public ScupCheckButton(ScupDialog dialog, ScupCheckButton src) {
        this(dialog);
        copyFrom(src);
    }

    public ScupCheckButton(ScupDialog dialog, ScupContainer parent, ScupCheckButton src) {
        this(dialog, parent);
        copyFrom(src);
    }

    @Override
    public void destroy() {
        // Drops bitmap references and the placeholder. After this, a protocol version 1 check
        // event is logged and ignored because defaultListener is null.
        for (int i = 0; i < backgroundImageIds.length; ++i) {
            backgroundImages[i] = null;
        }
        defaultListener = null;
        super.destroy();
    }

    @Override
    int getClassId() {
        return 18;
    }

    /**
     * Set the text to check button.
     * 
     * @param resId string resource id.
     */
    public void setText(int resId) {
        setText(getString(resId));
    }

    /**
     * Set the text to check button.
     * 
     * @param text string value.
     */
    public void setText(String text) {
        applyText(text, false);
    }

    private void applyText(String text, boolean forceApply) {
        // Sends only on a real change. Null to null is never sent, even when forced. Null to text,
        // or text to null, is always sent. Two texts are sent when they differ or forceApply is
        // set. E.g. "On" then "On" sends once.
        boolean apply = true;
        if (text == null && this.text == null) {
            apply = false;
        } else if (text == null) {
            apply = true;
        } else if (this.text == null) {
            apply = true;
        } else if (forceApply) {
            apply = true;
        } else {
            if (text.compareTo(this.text) == 0) {
                apply = false;
            } else {
                apply = true;
            }
        }

        if (apply) {
            this.text = text;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        18);
                // a null text is sent as an empty string
                communicator.writeString(text != null ? text : "", false);
                communicator.flush();
            }
        }
    }

    /**
     * Get current text in button.
     * @return return the text of button
     */
    public String getText() {
        return this.text;
    }

    /**
     * Set text color. All of button state has same color.
     * 
     * @param color see {@link Color}
     */
    public void setTextColor(int color) {
        // Sends only if some state's color differs. The single value then overwrites all six slots
        // and goes out as one int rather than an array.
        boolean send = false;
        int i = 0;
        for (i = 0; i < STATE_MAX; i++) {
            if (textColors[i] != color) {
                send = true;
                break;
            }
        }

        if (send) {
            for (i = 0; i < STATE_MAX; i++) {
                textColors[i] = color;
            }
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        23);
                communicator.writeInt(color, false);
                communicator.flush();
            }
        }
    }

    /**
     * Set text color.<br>
     * 
     * <pre>
     *   Button states have below order.
     *    {@link #STATE_NORMAL} - {@link #STATE_CHECKED_DISABLE}
     * </pre>
     * 
     * @param color see {@link Color}
     */
    public void setTextColor(int[] color) {
        applyTextColors(color, false);
    }

    private void applyTextColors(int[] color, boolean forceApply) {
        // Exactly six entries, one per state. Null or any other length throws
        // IllegalArgumentException before any state changes.
        if (color != null && color.length == STATE_MAX) {
            boolean apply = false;
            for (int i = 0; i < STATE_MAX; i++) {
                if (textColors[i] != color[i]) {
                    apply = true;
                    break;
                }
            }
            // The whole array is stored and sent even if only one state differs.
            if (forceApply || apply) {
                for (int i = 0; i < STATE_MAX; i++) {
                    textColors[i] = color[i];
                }
                Communicator communicator = getCommunicator();
                if (communicator != null) {
                    communicator.beginCommand(getDialogId(), getId(), 18,
                            19);
                    communicator.writeIntArray(color, false);
                    communicator.flush();
                }
            }
        } else {
            // color array must be 6
            throw new IllegalArgumentException("Array size of color must be 6");
        }
    }

    /**
     * Get current text color.
     * 
     * <pre>
     *   Button states have below order.
     *    {@link #STATE_NORMAL} - {@link #STATE_CHECKED_DISABLE}
     * </pre>
     * 
     * @return return text color.
     */
    public int[] getTextColor() {
        // Returns a copy, so callers cannot change the stored colors.
        return this.textColors.clone();
    }

    /**
     * Set text size about button as percent of button area.
     * 
     * @param size of text.
     */
    public void setTextSize(float size) {
        applyTextSize(size, false);
    }

    private void applyTextSize(float size, boolean forceApply) {
        // Accepts 0 < size <= 70. E.g. 0 or 70.5 throws, while 70 is kept.
        if (size <= 0 || size > 70) {
            throw new IllegalArgumentException(
                    "size should be more than 0 ~ ScupWidgetBase.TEXT_SIZE_MAX value.");
        }

        if (forceApply || this.textSize != size) {
            this.textSize = size;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                /* backward compatibility */
                if (getProtocolVersion() < 2) {
                    // Below protocol version 2 the size goes through scaleFloat under its own
                    // method id. Newer versions take the stored percent as is.
                    communicator.beginCommand(getDialogId(), getId(), 18,
                            20);
                    communicator.writeFloat(scaleFloat(this.textSize), false);
                } else {
                    communicator.beginCommand(getDialogId(), getId(), 18,
                            28);
                    communicator.writeFloat(this.textSize, false);
                }
                communicator.flush();
            }
        }
    }

    /**
     * Get current text size. The unit is percentages
     * on the button size.
     * @return text size value. 0 ~ ScupWidgetBase.TEXT_SIZE_MAX
     */
    public float getTextSize() {
        return this.textSize;
    }

    /**
     * Set background color of each button state.<br>
     * 
     * @param color see {@link Color}
     */
    @Override
    public void setBackgroundColor(int color) {
        // No change check here. The per-state cache is overwritten and the base class is always
        // called.
        for (int i = 0; i < STATE_MAX; i++) {
            backgroundColors[i] = color;
        }
        super.setBackgroundColor(color);
    }

    /**
     * Set background color of each button state. All of button state can have
     * different color.
     * 
     * <pre>
     *  Button states have below order.
     *   {@link #STATE_NORMAL} - {@link #STATE_CHECKED_DISABLE}
     * </pre>
     * 
     * @param color must be 6 length array.
     */
    public void setBackgroundColor(int[] color) {
        applyBackgroundColors(color, false);
    }

    private void applyBackgroundColors(int[] color, boolean forceApply) {
        // Same six-entry rule as text colors, checked before the cache is touched.
        if (color == null || (color != null && color.length != STATE_MAX)) {
            // param is bad
            throw new IllegalArgumentException("Array size of color must be 6");
        }

        boolean apply = false;
        for (int i = 0; i < STATE_MAX; i++) {
            if (backgroundColors[i] != color[i]) {
                apply = true;
                break;
            }
        }
        if (forceApply || apply) {
            System.arraycopy(color, 0, backgroundColors, 0, color.length);
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        16);
                communicator.writeIntArray(color, false);
                communicator.flush();
            }
        }
    }

    /**
     * Set background image of all button state from {@link Bitmap}.
     * 
     * @param bitmap image data
     */
    @Override
    public void setBackgroundImage(Bitmap bitmap) {
        Bitmap[] images = new Bitmap[STATE_MAX];
        for (int i = 0; i < STATE_MAX; i++) {
            images[i] = bitmap;
        }
        applyBackgroundImages(images, false);
    }

    /**
     * Set background image from {@link Bitmap}. All of button state can be set
     * different image.
     * 
     * <pre>
     *  Button states have below order.
     *   {@link #STATE_NORMAL} - {@link #STATE_CHECKED_DISABLE}
     * </pre>
     * 
     * @param bitmap have Bitmap array.
     */
    public void setBackgroundImage(Bitmap[] bitmap) {
        applyBackgroundImages(bitmap, false);
    }

    private void applyBackgroundImages(Bitmap[] bitmap, boolean forceApply) {
        if (bitmap == null || (bitmap != null && bitmap.length != STATE_MAX)) {
            throw new IllegalArgumentException("Array size of bitmap must be 6");
        }

        int[] bitmapIds = new int[STATE_MAX];
        int i = 0;
        boolean apply = true;
        // Every bitmap is registered before comparing, even when nothing will be sent. Ids are
        // narrowed from long to int and compared per state with the stored ids.
        for (i = 0; i < bitmap.length; ++i) {
            bitmapIds[i] = (int) registerBitmap(bitmap[i]);
            if (backgroundImageIds[i] != bitmapIds[i]) {
                apply = false;
            }
        }
        // apply turns false as soon as any state's id differs, so this branch means "changed or
        // forced".
        if (forceApply || apply == false) {
            for (i = 0; i < bitmap.length; ++i) {
                backgroundImageIds[i] = bitmapIds[i];
                backgroundImages[i] = bitmap[i];
            }
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        17);
                // Ids and bitmaps are passed together in state order.
                communicator.writeBitmaps(bitmapIds, bitmap, false);
                communicator.flush();
            }
        }
    }

    /**
     * Set background image of all button state from a resource id.
     * 
     * @param imgResId is resource id.
     */
    @Override
    public void setBackgroundImage(int imgResId) {
        // The same resource is used for all six states.
        int[] imgResIds = new int[STATE_MAX];
        for (int i = 0; i < STATE_MAX; i++) {
            imgResIds[i] = imgResId;
        }
        setBackgroundImage(imgResIds);
    }

    /**
     * Set background image from resource id.
     * 
     * <pre>
     *   All of button state can be set different image.
     * 
     *   Button states have below order.
     *    {@link #STATE_NORMAL} - {@link #STATE_CHECKED_DISABLE}
     * </pre>
     * 
     * @param imgResIds have 6 resource ids.
     */
    public void setBackgroundImage(int[] imgResIds) {
        // Checked before loading, so a wrong length never reaches loadBitmap.
        if (imgResIds == null || (imgResIds != null && imgResIds.length != STATE_MAX)) {
            throw new IllegalArgumentException("Array size of imgResIds must be 6");
        }

        Bitmap[] bitmaps = new Bitmap[STATE_MAX];
        for (int i = 0; i < imgResIds.length; i++) {
            bitmaps[i] = loadBitmap(imgResIds[i]);
        }

        // Goes through the Bitmap[] path, so registering and change detection work as they do for
        // bitmaps.
        setBackgroundImage(bitmaps);
    }

    /**
     * Set the listener to notify button click event. Listener has {@link CheckedChangeListener}.
     * @param listener instance for handling CheckedChangeListener.
     */
    public void setCheckedChangeListener(CheckedChangeListener listener) {
        // The listener is always stored locally. Only protocol version 2 and above tell the peer
        // its id; below that, events are matched against the placeholder id sent at construction.
        if (getProtocolVersion() <= 1) {
            checkedListener = listener;
        } else {
            checkedListener = listener;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        21);
                // The id is the listener's hashCode, and 0 clears it. handleCommand later accepts
                // only events carrying this same hashCode.
                communicator.writeInt(listener != null ? listener.hashCode() : 0, false);
                communicator.flush();
            }
        }
    }

    /**
     * Used up to protocol version 1. It sends 0 once destroy has cleared the placeholder.
     */
    private void sendDefaultListenerId() {
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), getId(), 18,
                    21);
            communicator.writeInt(defaultListener != null ? defaultListener.hashCode() : 0,
                    false);
            communicator.flush();
        }
    }

    /**
     * Set the alignment information.
     * @param alignment multiple of 16 from 16 to 240.
     */
    public void setAlignment(int alignment) {
        applyAlignment(alignment, false);
    }

    private void applyAlignment(int alignment, boolean forceSet) {
        // Valid values are 16, 32, ... 240 (15 values). E.g. 8 or 250 throws.
        if (alignment < 16 || alignment > 240 || (alignment % 16) != 0) {
            throw new IllegalArgumentException("The align is invalid");
        }
        if (this.alignment != alignment || forceSet) {
            this.alignment = alignment;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        24);
                communicator.writeInt(alignment, false);
                communicator.flush();
            }
        }
    }

    /**
     * Get the alignment information.
     * @return the alignment value.
     */
    public int getAlignment() {
        return this.alignment;
    }

    /**
     * Set the check box position which is left, right ,upper and down of button.
     * @param position needs to get from {@link #CHECK_POSITION_LEFT},
     * {@link #CHECK_POSITION_RIGHT}, {@link #CHECK_POSITION_ABOVE} and
     * {@link #CHECK_POSITION_BELOW}.
     */
    public void setCheckPosition(int position) {
        applyCheckPosition(position, false);
    }

    private void applyCheckPosition(int position, boolean forceSet) {
        // Only the four CHECK_POSITION_* values, 1 to 4, are accepted.
        if (position < CHECK_POSITION_LEFT || position > CHECK_POSITION_BELOW) {
            throw new IllegalArgumentException("The position is invalid");
        }
        if (this.checkPosition != position || forceSet) {
            this.checkPosition = position;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18,
                        26);
                communicator.writeInt(position, false);
                communicator.flush();
            }
        }
    }

    /**
     * Get current check box position.
     * @return the check box position at the button.
     */
    public int getCheckPosition() {
        return this.checkPosition;
    }

    /**
     * Set button enabled. button looks activated at the UI and user can 
     * use it. Otherwise, disabled. 
     * 
     * @param enabled enabled or not enabled state.
     */
    public void setEnabled(boolean enabled) {
        applyEnabled(enabled, false);
    }

    private void applyEnabled(boolean enabled, boolean forceSet) {
        if (forceSet || this.enabled != enabled) {
            this.enabled = enabled;
            byte enable = (enabled) ? (byte) 1 : (byte) 0;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 18, 27);
                communicator.writeByte(enable, false);
                communicator.flush();
            }
        }
    }

    /**
     * Return the check button enabled state.
     * @return check of states whether enabled or not.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Set button checked state. If set to true, button state is changed to CHECKED state.
     * @param check true is checked and false is unchecked status.
     */
    public void setChecked(boolean check) {
        // Unlike the other setters there is no change check. The state is sent on every call,
        // including from applyState.
        this.checked = check;
        byte checkState = (check) ? (byte) 1 : (byte) 0;
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), getId(), 18,
                    22);
            communicator.writeByte(checkState, false);
            communicator.flush();
        }
    }

    /**
     * Return the checked of check button.
     * @return checked is true and unchecked is false.
     */
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    int handleCommand(int instanceId, int classId, int methodId, ByteBuffer bb, int position) {
        // pos tracks how far the buffer has been read. The returned value tells the caller where
        // the next command starts.
        int pos = position;
        // Commands for another class or instance are logged and leave pos unchanged.
        if (classId != 18) {
            Log.e(TAG, "Dispatch failed. classId = 18, dispatch classId = "
                    + classId);
        } else if (instanceId != getId()) {
            Log.e(TAG, "Dispatch failed. instanceId = " + getId() + ", dispatch classId = "
                    + instanceId);
        } else {
            switch (methodId) {
                case 2:
                    // Which listener is required depends on protocol version: the placeholder up
                    // to version 1, the registered listener after that. Without it the payload is
                    // left unread.
                    if (getProtocolVersion() <= 1) {
                        if (defaultListener == null) {
                            Log.e(TAG, "Invalid command. CheckButtonlistener is not set.");
                            break;
                        }
                    } else {
                        if (checkedListener == null) {
                            Log.e(TAG, "Invalid command. CheckButtonlistener is not set.");
                            break;
                        }
                    }
                    // listener id (int), action (byte), checked state (byte)
                    if (Communicator.readType(bb, pos) != 3) {
                        // On a wrong tag only the tag byte is skipped, and the remaining fields
                        // are not read.
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + methodId);
                        pos += 1;
                    } else {
                        // Each field is preceded by a one-byte type tag: 3 before the 4-byte int,
                        // 1 before each byte. A full event takes 1+4+1+1+1+1 = 9 bytes.
                        pos += 1;
                        int listenerId = Communicator.readInt(bb, pos);
                        pos += 4;
                        if (Communicator.readType(bb, pos) != 1) {
                            Log.e(TAG, "Command interpreter error. " + classId + ", " + methodId);
                            pos += 1;
                        } else {
                            pos += 1;
                            byte action = Communicator.readByte(bb, pos);
                            pos += 1;
                            if (Communicator.readType(bb, pos) != 1) {
                                Log.e(TAG, "Command interpreter error. " + classId + ", " + methodId);
                                pos += 1;
                            } else {
                                pos += 1;
                                byte isChecked = Communicator.readByte(bb, pos);
                                pos += 1;
                                // Any nonzero byte counts as checked.
                                boolean retChecked = (isChecked != 0) ? true : false;
                                // Up to version 1, only action 0 with the placeholder's id updates
                                // checked and reaches checkedListener. checkedListener may still
                                // be null here, since that version does not require one.
                                if (getProtocolVersion() <= 1) {
                                    if (defaultListener != null
                                            && defaultListener.hashCode() == listenerId
                                            && action == 0) {
                                        checked = retChecked;
                                        if (checkedListener != null) {
                                            checkedListener.onCheckedChange(this, retChecked);
                                        }
                                    } else {
                                        Log.i(TAG,
                                                "Button Click Listener : Id isn't equal. "
                                                        + defaultListener.hashCode() + "/"
                                                        + listenerId);
                                    }
                                } else {
                                    // From version 2 the id must be the registered listener's
                                    // hashCode and the action must be 0. checked is updated before
                                    // the callback, so isChecked already reports the new value
                                    // inside it.
                                    if (checkedListener != null
                                            && checkedListener.hashCode() == listenerId
                                            && action == 0) {
                                        checked = retChecked;
                                        checkedListener.onCheckedChange(this, retChecked);
                                    } else {
                                        Log.i(TAG,
                                                "Button Click Listener : Id isn't equal. "
                                                        + checkedListener.hashCode() + "/"
                                                        + listenerId);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Method 3 syncs checked from the peer without calling the listener.
                case 3:
                    if (Communicator.readType(bb, pos) != 1) {
                        Log.e(TAG, "Command interpreter error. " + classId + ", " + methodId);
                        pos += 1;
                    } else {
                        pos += 1;
                        byte isChecked = Communicator.readByte(bb, pos);
                        pos += 1;
                        boolean retChecked = (isChecked != 0) ? true : false;
                        this.checked = retChecked;
                    }
                    break;
            }
        }
        // Unknown method ids fall through and return position unchanged.
        return pos;
    }

    /**
     * Sends go in this order: enabled, checked, alignment, position, text, text colors, size,
     * background colors, images, then listener. With forceApply false, only fields that differ
     * from this button are sent; checked is sent regardless.
     */
    private void applyState(ScupCheckButton src, boolean forceApply) {
        applyEnabled(src.enabled, forceApply);
        setChecked(src.checked);
        applyAlignment(src.alignment, forceApply);
        applyCheckPosition(src.checkPosition, forceApply);
        applyText(src.text, forceApply);
        applyTextColors(src.textColors, forceApply);
        applyTextSize(src.textSize, forceApply);
        applyBackgroundColors(src.backgroundColors, forceApply);
        applyBackgroundImages(src.backgroundImages, forceApply);

        // Up to version 1 the placeholder id is sent again after 100 ms, and only when src has a
        // listener. new Handler() binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        if (getProtocolVersion() <= 1) {
            if (src.checkedListener != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendDefaultListenerId();
                    }
                }, 100);
            }
        } else {
            // From version 2 the source's listener is adopted and its id sent, or 0 when it has
            // none.
            setCheckedChangeListener(src.checkedListener);
        }
    }

    @Override
    void resendState() {
        // Base state goes first, then every field is forced, so the peer gets the full state even
        // when the cache already matches.
        super.resendState();
        applyState(this, true);
    }

    private void copyFrom(ScupCheckButton src) {
        // Base copy goes first. Then only values that differ from this new button's current ones
        // are sent.
        super.copyFrom(src);
        applyState(src, false);
    }
}
