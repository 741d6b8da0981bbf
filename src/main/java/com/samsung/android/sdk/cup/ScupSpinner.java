package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;

/**
 * This class implements the Scup Spinner.
 */
public class ScupSpinner extends ScupWidgetBase {
    /**
     * Normal state.
     */
    public static final int STATE_NORMAL = 0;
    /**
     * Focused state.
     */
    public static final int STATE_FOCUS = 1;
    /**
     * Maximum count of state.
     */
    public static final int STATE_MAX = 2;

    /**
     * Vertical spinner style.
     */
    public static final int STYLE_VERTICAL = 1;
    /**
     * horizontal spinner style.
     */
    public static final int STYLE_HORIZONTAL = 2;

    /**
     * Maximum number of the items in a spinner.
     */
    public static final int ITEM_MAX = 128;

    /**
     * The Interface Click listener.
     */
    public interface ClickListener {
        /**
         * Called when the spinner is clicked.
         *
         * @param sender the sender
         * @param itemId the item id
         */
        void onClick(ScupSpinner sender, int itemId);
    }

    private ClickListener clickListener;

    /**
     * The interface Change listener.
     */
    public interface ChangeListener {
        /**
         * Called when the current item is changed.
         *
         * @param sender the sender
         * @param itemId the item id
         */
        void onChanged(ScupSpinner sender, int itemId);
    }

    private ChangeListener changeListener;
    /**
     * Does nothing itself. On protocol 1 and below its hashCode is the change listener id
     * registered with the device, and matching events are passed on to changeListener.
     */
    private ChangeListener defaultChangeListener = new ChangeListener() {
        @Override
        public void onChanged(ScupSpinner sender, int itemId) {
        }
    };

    private static final String LOG_TAG = ScupSpinner.class.getSimpleName();

    /**
     * Keyed by item id. SparseArray keeps keys in ascending order, so keyAt(0) is the smallest id.
     */
    private final SparseArray<Item> items;
    private boolean circulationEnabled;
    private final int[] textColor;
    private int style;
    private float textSize;

    /**
     * Holds -1 while there are no items.
     */
    private int currentItemId;

    /* unused */
    private float reservedFloat1;
    private float reservedFloat2;
    private float reservedFloat3;
    private float reservedFloat4;

    /**
     * Creates a spinner.
     *
     * @param dialog the dialog
     * @param parent the parent
     * @param style  the style
     */
    public ScupSpinner(ScupDialog dialog, ScupContainer parent, int style) {
        // Class id 6 must match getClassId and the classId checked in handleCommand.
        super(dialog, parent, 6);

        items = new SparseArray<Item>();
        circulationEnabled = true;
        textSize = 5.5555f;

        // Index 0 is the color for STATE_NORMAL and index 1 the color for STATE_FOCUS.
        textColor = new int[]{0xffffffff, 0xff000000};

        currentItemId = -1;

        reservedFloat1 = reservedFloat2 = reservedFloat3 = reservedFloat4 = 0;

        // Checked after the base constructor has run, so the base part is destroyed before the
        // exception leaves the constructor.
        if (style != STYLE_VERTICAL && style != STYLE_HORIZONTAL) {
            super.destroy();
            throw new IllegalArgumentException(" The spinner style is invalid.");
        }

        // setStyle always sends, so the device receives the style at creation.
        setStyle(style);

        super.storeBackgroundColor(0x0);

        /* Default function */
        if (getProtocolVersion() <= 1) {
            // On protocol 1 and below the device is bound to the default listener at creation, so
            // item changes arrive before any setChangeListener call.
            registerDefaultListener();
        }
    }

    /**
     * Creates a spinner.
     *
     * @param dialog the dialog
     * @param style  the style
     */
    public ScupSpinner(ScupDialog dialog, int style) {
        this(dialog, null, style);
    }

    /**
     * Creates a spinner.
     *
     * @param dialog the dialog
     * @param origin the origin
     */
    public ScupSpinner(ScupDialog dialog, ScupSpinner origin) {
        // STYLE_HORIZONTAL only gets past the style check; copyFrom then applies the origin's
        // style.
        this(dialog, STYLE_HORIZONTAL);
        copyFrom(origin);
    }

    /**
     * Creates a spinner.
     *
     * @param dialog the dialog
     * @param parent the parent
     * @param origin the origin
     */
    public ScupSpinner(ScupDialog dialog, ScupContainer parent, ScupSpinner origin) {
        this(dialog, parent, STYLE_HORIZONTAL);
        copyFrom(origin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // After this, the protocol 1 branch in handleCommand matches no change listener id.
        defaultChangeListener = null;

        super.destroy();
    }

    @Override
    int getClassId() {
        return 6;
    }

    /**
     * Gets current item id.
     *
     * @return the current item id (return value: -1 if there is no such item)
     */
    public int getCurrentItemId() {
        return currentItemId;
    }

    /**
     * Adds a text item.
     *
     * @param itemId     the item id
     * @param textResId  the string resource ID
     */
    public void addTextItem(int itemId, int textResId) {
        addTextItem(itemId, getString(textResId));
    }

    /**
     * Adds a text item.
     *
     * @param itemId the item id
     * @param text   the string
     */
    public void addTextItem(int itemId, String text) {
        applyTextItem(itemId, text, false);
    }

    /**
     * Adds a text item, or when forced replaces the text of an existing one. Unless forced, at
     * most ITEM_MAX items are allowed and a duplicate id throws. The text must be non-null and the
     * id non-negative in every case.
     */
    private void applyTextItem(int itemId, String text, boolean force) {
        if (items.size() >= ITEM_MAX && !force) {
            throw new IllegalArgumentException("total item count can not be over than " +
                    ITEM_MAX);
        }

        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }

        if (itemId < 0) {
            throw new IllegalArgumentException("id can not be negative");
        }

        if (!force && items.get(itemId) != null) {
            throw new IllegalArgumentException("The Duplicated item ID");
        }

        Item item = items.get(itemId);
        if (force || item == null) {
            if (item == null) {
                item = new Item();
                items.put(itemId, item);

                // A new text item makes the smallest id current, not the added one; e.g. adding 5
                // then 2 leaves 2 current.
                currentItemId = items.keyAt(0);
            }

            item.text = text;
        } else {
            return;
        }

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 16);
            c.writeInt(itemId, true);
            c.writeString(text, false);
            c.flush();
        }
    }

    /**
     * Adds an image item.
     *
     * @param itemId     the item id
     * @param imageResId the image resource id
     */
    public void addImageItem(int itemId, int imageResId) {
        addImageItem(itemId, loadBitmap(imageResId));
    }

    /**
     * Adds an image item.
     *
     * @param itemId the item id
     * @param image  the image
     */
    public void addImageItem(int itemId, Bitmap image) {
        applyImageItem(itemId, image, false);
    }

    /**
     * Same checks as applyTextItem. A forced call re-registers and resends the image of an
     * existing item.
     */
    private void applyImageItem(int itemId, Bitmap image, boolean force) {
        if (items.size() >= ITEM_MAX && !force) {
            throw new IllegalArgumentException("total item count can not be over than " +
                    ITEM_MAX);
        }

        if (image == null) {
            throw new IllegalArgumentException("Image is null");
        }

        if (itemId < 0) {
            throw new IllegalArgumentException("id can not be negative");
        }

        if (!force && items.get(itemId) != null) {
            throw new IllegalArgumentException("The Duplicated item ID");
        }

        Item item = items.get(itemId);
        if (force || item == null) {
            if (item == null) {
                item = new Item();
                items.put(itemId, item);

                // Unlike a text item, an image item becomes current only when none was current.
                if (currentItemId == -1) {
                    currentItemId = itemId;
                }
            }

            long id = registerBitmap(image);
            item.image = image;

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 6, 20);
                c.writeInt(itemId, true);
                c.writeBitmap(id, image, false);
                c.flush();
            }
        }
    }

    /**
     * Removes an item.
     *
     * @param itemId the item id
     */
    public void removeItem(int itemId) {
        // An unknown id throws.
        final Item item = items.get(itemId);
        if (item == null) {
            throw new IllegalArgumentException("Invalid item Id");
        }

        if (item != null) {
            items.remove(itemId);

            // The current item moves to the smallest remaining id, or to -1 when empty, even if a
            // different item was removed.
            if (items.size() == 0) {
                currentItemId = -1;
            } else {
                currentItemId = items.keyAt(0);
            }
        }

        final Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 17);
            c.writeInt(itemId, false);
            c.flush();
        }
    }

    /**
     * Removes all items.
     */
    public void removeItemAll() {
        items.clear();

        final Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 18);
            // Command without arguments.
            c.endCommand();
            c.flush();
        }

        currentItemId = -1;
    }

    /**
     * Sets whether the spinner will wrap to the first item when reaching the last item, and vice versa.
     *
     * @param enable true circulation mode on, false circulation mode off
     */
    public void setCirculationEnabled(boolean enable) {
        applyCirculation(enable, false);
    }

    /**
     * Sent as a byte, 1 for on and 0 for off.
     */
    private void applyCirculation(boolean enable, boolean force) {
        if (circulationEnabled != enable || force) {
            circulationEnabled = enable;

            final Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 6, 19);
                c.writeByte((byte)(enable ? 1 : 0), false);
                c.flush();
            }
        }
    }

    /**
     * Returns whether the spinner is in circulation mode.
     *
     * @return true, if the spinner is in circulation mode
     */
    public boolean isCirculationEnabled() {
        return circulationEnabled;
    }

    /**
     * Sets text color.
     * Color configuration for each state (0=Normal, 1=Focused).
     *
     * @param textColor the text color
     */
    public void setTextColor(int[] textColor) {
        applyTextColor(textColor, false);
    }

    /**
     * Requires exactly STATE_MAX colors. They are copied into the spinner's own array, whose
     * length never changes.
     */
    private void applyTextColor(int[] textColor, boolean force) {
        if (textColor == null || textColor.length != STATE_MAX) {
            throw new IllegalArgumentException("Invalid input parameter");
        }

        if (!force && this.textColor[0] == textColor[0] && this.textColor[1] == textColor[1]) {
            return;
        }

        for (int i = 0; i < STATE_MAX; i++) {
            this.textColor[i] = textColor[i];
        }

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 21);
            c.writeIntArray(textColor, false);
            c.flush();
        }
    }

    /**
     * Gets text color.
     *
     * @return the text color
     */
    public int[] getTextColor() {
        // Returns the stored array itself; writing into it changes the stored colors without
        // sending a command.
        return textColor;
    }

    /**
     * Sets click listener.
     * Listener callback is called whenever the spinner is clicked.
     *
     * @param listener the listener
     */
    public void setClickListener(ClickListener listener) {
        // Unlike the change listener, this is registered with the device on every protocol
        // version. Its hashCode, or 0 for none, is the id handleCommand matches.
        clickListener = listener;

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 22);
            c.writeInt(listener != null ? listener.hashCode() : 0, false);
            c.flush();
        }
    }

    /**
     * Sets change listener.
     * Listener callback is called whenever the current item is changed.
     *
     * @param listener the listener
     */
    public void setChangeListener(ChangeListener listener) {
        // On protocol 1 and below the listener is only stored, and events arrive through the
        // default listener's id.
        if (getProtocolVersion() <= 1) {
            changeListener = listener;
        } else {
            changeListener = listener;

            Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 6, 26);
                c.writeInt(listener != null ? listener.hashCode() : 0, false);
                c.flush();
            }
        }
    }

    /**
     * Binds the device's change event to the default listener's id; used on protocol 1 and below.
     */
    private void registerDefaultListener() {
        final Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 26);
            c.writeInt(defaultChangeListener != null ? defaultChangeListener.hashCode() : 0, false);
            c.flush();
        }
    }

    /**
     * Set text size
     *
     * @param size the size
     */
    public void setTextSize(float size) {
        applyTextSize(size, false);
    }

    /**
     * The size must be above 0 and at most 70. Before protocol 2 it is sent as a scaled int with
     * command 23; from protocol 2 on, as a float with command 30.
     */
    private void applyTextSize(float size, boolean force) {
        if (size <= 0f || size > 70.0f) {
            throw new IllegalArgumentException("size should be more than 0 ~ ScupWidgetBase.TEXT_SIZE_MAX value.");
        }

        // Exact float comparison: only the identical value is skipped.
        if (!force && (textSize == size)) {
            return;
        }

        textSize = size;

        Communicator c = getCommunicator();
        if (c != null) {

            if (getProtocolVersion() < 2) {
                c.beginCommand(getDialogId(), getId(), 6, 23);
                c.writeInt((int) scaleFloat(textSize), false);
            } else {
                c.beginCommand(getDialogId(), getId(), 6, 30);
                c.writeFloat(textSize, false);
            }

            c.flush();
        }
    }

    /**
     * Get text size
     *
     * @return the size
     */
    public float getTextSize() {
        return textSize;
    }

    /**
     * Set current item
     *
     * @param itemId the item ID
     */
    public void setCurrentItem(int itemId) {
        applyCurrentItem(itemId, false);
    }

    /**
     * Sets the current item, whose id must exist. The command is sent even when the id is
     * unchanged.
     */
    private void applyCurrentItem(int itemId, boolean force) {
        final Item item = items.get(itemId);
        if (item == null) {
            throw new IllegalArgumentException("Invalid itemId");
        }

        if (force || currentItemId != itemId) {
            currentItemId = itemId;
        }

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 29);
            c.writeInt(itemId, false);
            c.flush();
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    int handleCommand(int instanceId, int classId, int cmdType, ByteBuffer buf, int startPos) {
        int pos = startPos;

        if (classId != 6) {
            Log.e(LOG_TAG, "Dispatch failed. classId = 6, dispatch classId = " + classId);
            return pos;
        } else if (instanceId != getId()) {
            Log.e(LOG_TAG, "Dispatch failed. instanceId = " + getId() + ", dispatch classId = " + instanceId);
            return pos;
        }

        switch (cmdType) {
            // Event layout: type byte 3, int listener id, type byte 1, byte callback id, then the
            // int item id.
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
                        // Skips the callback byte and the byte that precedes the item id int; that
                        // byte is not checked.
                        pos += 2;

                        // The click listener is checked first, so if both listeners share a
                        // hashCode the event goes to it.
                        if (clickListener != null && clickListener.hashCode() == listenerId) {
                            if (callbackId == 0) {
                                int itemId = Communicator.readInt(buf, pos);
                                pos += Integer.SIZE / 8;

                                clickListener.onClick(ScupSpinner.this, itemId);
                            }
                        } else if ((getProtocolVersion() <= 1 && defaultChangeListener != null && defaultChangeListener.hashCode() == listenerId) ||
                                (getProtocolVersion() > 1 && changeListener != null && changeListener.hashCode() == listenerId)) {
                            if (callbackId == 0) {
                                // Taken from the device as is; the id need not be in items.
                                currentItemId = Communicator.readInt(buf, pos);
                                pos += Integer.SIZE / 8;

                                if (changeListener != null) {
                                    changeListener.onChanged(ScupSpinner.this, currentItemId);
                                }
                            }
                        } else {
                            // Nothing after the callback id is consumed on this path.
                            Log.w(LOG_TAG, "Cannot found the listener id");
                        }
                    }
                }
                break;
            }
            // Current item update without a callback: type byte 3, then the int item id.
            case 3: {
                if (Communicator.readType(buf, pos) != 3) {
                    Log.e(LOG_TAG, "Command interpreter error. " + classId + ", " + cmdType);
                    pos++;
                } else {
                    pos += Byte.SIZE / 8;
                    currentItemId = Communicator.readInt(buf, pos);
                    pos += Integer.SIZE / 8;

                }
                break;
            }
        }

        return pos;
    }

    /**
     * No validation here; the style is checked only in the constructor. The style is always sent.
     */
    private void setStyle(int style) {
        this.style = style;

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 6, 25);
            c.writeByte((byte) style, false);
            c.flush();
        }
    }

    private void applyState(ScupSpinner spinner, boolean force) {
        // Style first, then items in ascending id order.
        setStyle(spinner.style);

        for (int i = 0; i < spinner.items.size(); ++i) {
            final int key = spinner.items.keyAt(i);
            final Item item = spinner.items.valueAt(i);

            if (item != null) {
                if (item.text != null) {
                    // Items are always applied forced, so the ITEM_MAX and duplicate checks are
                    // skipped and existing items are overwritten. An item with text is sent as
                    // text even if it also holds an image.
                    applyTextItem(key, item.text, true);
                } else {
                    applyImageItem(key, item.image, true);
                }
            }
        }

        // The remaining settings are forced too, so they are sent even when equal to this
        // spinner's.
        applyTextColor(spinner.textColor, true);
        setClickListener(spinner.clickListener);
        if (getProtocolVersion() <= 1) {
            registerDefaultListener();
            changeListener = spinner.changeListener;
        } else {
            setChangeListener(spinner.changeListener);
        }

        applyTextSize(spinner.textSize, true);

        applyCirculation(spinner.circulationEnabled, true);

        // Adding the items moved the current item to the smallest id. The origin's current item is
        // restored last, and only when that id exists here.
        if (items.get(spinner.currentItemId) != null) {
            applyCurrentItem(spinner.currentItemId, true);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    void resendState() {
        super.resendState();
        // Base state goes first, then every item and setting is resent.
        applyState(this, true);
    }

    private void copyFrom(ScupSpinner origin) {
        super.copyFrom(origin);
        // Items and settings are still sent forced, because applyState passes true to each of its
        // steps.
        applyState(origin, false);
    }

    /**
     * addTextItem and addImageItem each create an item with only one of text or image set.
     */
    private static class Item {
        String text;
        Bitmap image;

        public Item() {
            text = null;
            image = null;
        }
    }
}
