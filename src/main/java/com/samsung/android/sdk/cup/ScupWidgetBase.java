/*
 * Holds a widget's layout state (size, margins, background, visibility) and mirrors each change to
 * the remote side as a command. Each change goes through the dialog's communicator: beginCommand
 * with dialog id, widget id, class id and a command number, then tagged values, then flush.
 * Setters skip sending when a value is unchanged, while resendState forces every value out again.
 * The constructor takes a widget id from the dialog and attaches the widget to a container or the
 * dialog; destroy detaches it and clears the dialog, after which most accessors throw
 * IllegalStateException.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ScupWidgetBase {
    /**
     * Vertical alignment uses bits 4 and 5, horizontal alignment bits 6 and 7; setting both bits
     * of a pair means centered, and ALIGN_CENTER sets all four.
     */
    public static final int ALIGN_TOP = 1 << 4;
    public static final int ALIGN_VERTICAL_CENTER = (1 << 4) | (1 << 5);
    public static final int ALIGN_BOTTOM = 1 << 5;
    public static final int ALIGN_LEFT = 1 << 6;
    public static final int ALIGN_HORIZONTAL_CENTER = (1 << 6) | (1 << 7);
    public static final int ALIGN_RIGHT = 1 << 7;
    public static final int ALIGN_CENTER = ALIGN_HORIZONTAL_CENTER | ALIGN_VERTICAL_CENTER;
    public static final int TEXT_SIZE_MAX = 70;

    /**
     * Negative sentinels that setWidth and setHeight accept besides percentages 1 to 100.
     */
    public static final int FILL_DIALOG = -1;
    public static final int WRAP_CONTENT = -2;

    private ScupDialog dialog;
    private ScupContainer container;
    private short widgetId = 0;

    private int width = WRAP_CONTENT;
    private int height = WRAP_CONTENT;
    private float marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;

    /**
     * Opaque black by default; setBackgroundColor sends nothing when given this same value.
     */
    private int backgroundColor = 0xff000000;
    private Bitmap backgroundImage;
    /**
     * False until show runs; resendState uses it to choose between show and hide.
     */
    private boolean visible = false;

    private int classId;

    protected ScupWidgetBase(ScupDialog dialog, ScupContainer container, int classId) {
        // All checks run before any field is set, so a rejected widget takes no id and is attached
        // nowhere.
        if (dialog == null)
            throw new IllegalArgumentException("dialog can not be null");

        if (dialog.isFinished())
            throw new IllegalStateException("dialog is already destroyed");

        if (container != null && dialog != ((ScupWidgetBase) container).dialog)
            throw new IllegalArgumentException("container is not owned by the dialog");

        this.classId = classId;
        // The id is taken from the dialog before attaching, so the container or dialog receives a
        // widget that already has its id.
        this.widgetId = dialog.allocateWidgetId();
        this.dialog = dialog;
        this.container = container;

        // A widget is attached to one parent: its container when one is given, otherwise the
        // dialog.
        if (container != null)
            container.attachChild(this);
        else
            dialog.addWidget(this);
    }

    protected ScupWidgetBase(ScupDialog dialog, int classId) {
        this(dialog, null, classId);
    }

    /**
     * Copies size, margins and background settings from the given widget.</br>
     * This is useful for class that inherited this class.
     * 
     * @param source widget to copy the settings from
     */
    /* package */void copyFrom(ScupWidgetBase source) {
        // Each value goes through its public setter, so only values that differ from this widget's
        // current ones are sent. The background image is registered with the dialog even when it
        // is unchanged.
        if (source == null)
            throw new IllegalArgumentException("source can not be null");

        if (source.dialog == null)
            throw new IllegalStateException("source is already destroyed");

        setWidth(source.width);
        setHeight(source.height);
        setMargin(source.marginLeft, source.marginTop, source.marginRight, source.marginBottom);
        setBackgroundColor(source.backgroundColor);
        setBackgroundImage(source.backgroundImage);
    }

    /**
     * Destroy and free widget referenced it.</br>
     * 
     */
    public void destroy() {
        // A second destroy throws, because dialog is already null.
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        // Removal from the parent happens before the fields are cleared, while the widget still
        // has its id and dialog.
        if (container != null) {
            container.removeChild(this);
        } else {
            dialog.removeWidget(this);
        }

        // Once dialog is null, every accessor that checks it throws IllegalStateException.
        classId = 0;
        dialog = null;
        container = null;
        widgetId = 0;
    }

    /* package */void detach() {
        // Unlike destroy, this only drops the parent references; widgetId and classId stay, and no
        // parent is notified.
        container = null;
        dialog = null;
    }

    /* package */ScupWidgetBase findById(int widgetId) {
        // The base widget matches only its own id and gives null for any other.
        if (widgetId != this.widgetId)
            return null;

        return this;
    }

    /* package */long registerBitmap(Bitmap bitmap) {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        // Returns the id the dialog assigns in its bitmap cache; writeBitmap sends it as the
        // register id.
        return dialog.cacheBitmap(bitmap);
    }

    /**
     * Get the string value from string resource associated with dialog had the
     * widget.
     * 
     * @param id identifier of string resource
     * @return string associated with the id
     */
    /* package */String getString(int id) {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        return dialog.getResourceString(id);
    }

    /* package */short getDialogId() {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        return dialog.getId();
    }

    /* package */Communicator getCommunicator() {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        return dialog.getCommunicator();
    }

    /* package */Bitmap loadBitmap(int id) {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        return dialog.loadBitmap(id);
    }

    /* package */float scaleForButtons(float percent) {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        return dialog.scaleForButtons(percent);
    }

    /* package */float scaleFloat(float value) {
        // Multiplies by a fixed factor and does not use the dialog, so it works even after
        // destroy.
        return 1.2666197F * value;
    }

    /**
     * @brief Get current protocol version
     */
    /* package */int getProtocolVersion() {
        // Returns 0 after destroy instead of throwing, unlike the other dialog accessors.
        return dialog == null ? 0 : dialog.getApiVersion();
    }

    public short getId() {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        return widgetId;
    }

    public void setWidth(int width) {
        // Operator precedence groups this as (not a sentinel and not positive) or above 100.
        // Example: -1, -2 and 1 to 100 pass; 0, -3 and 101 throw.
        if ((width != ScupWidgetBase.FILL_DIALOG && width != ScupWidgetBase.WRAP_CONTENT)
                && (width <= 0) || width > 100)
            throw new IllegalArgumentException("width can not be negative and bigger than 100");

        updateWidth(width, false);
    }

    private void updateWidth(int width, boolean force) {
        // force skips the unchanged check so that resendState can resend the current value.
        if (!force && this.width == width)
            return;

        // Stored before the communicator check, so the value is kept even when nothing is sent.
        this.width = width;

        // Throws for a destroyed widget; setting a destroyed widget to its current width returns
        // early above and does not throw.
        Communicator communicator = getCommunicator();
        if (communicator == null)
            return;

        // Command 1 carries the width as one tagged int, and flush sends it at once.
        communicator.beginCommand(getDialogId(), widgetId, classId, 1);
        communicator.writeInt(width, false);
        communicator.flush();
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        if ((height != ScupWidgetBase.FILL_DIALOG && height != ScupWidgetBase.WRAP_CONTENT)
                && (height <= 0) || height > 100)
            throw new IllegalArgumentException("height can not be negative and bigger than 100");

        updateHeight(height, false);
    }

    private void updateHeight(int height, boolean force) {
        if (!force && this.height == height)
            return;

        this.height = height;

        Communicator communicator = getCommunicator();
        if (communicator == null)
            return;

        // Command 2 sends the height the same way command 1 sends the width.
        communicator.beginCommand(getDialogId(), widgetId, classId, 2);
        communicator.writeInt(height, false);
        communicator.flush();
    }

    public int getHeight() {
        return height;
    }

    public void setMargin(float marginLeft, float marginTop, float marginRight, float marginBottom) {
        updateMargin(marginLeft, marginTop, marginRight, marginBottom, false);
    }

    private void updateMargin(float marginLeft, float marginTop, float marginRight,
            float marginBottom, boolean force) {
        // Validation runs before the unchanged and force checks, so resendState also rejects
        // out-of-range margins.
        if (marginLeft < 0.0F || marginTop < 0.0F || marginRight < 0.0F || marginBottom < 0.0F) {
            throw new IllegalArgumentException("margin value can not be negative");
        }

        if (marginLeft > 100.0F || marginTop > 100.0F || marginRight > 100.0F
                || marginBottom > 100.0F) {
            throw new IllegalArgumentException("margin value can not be greater than 100%");
        }

        if (!force && this.marginLeft == marginLeft && this.marginTop == marginTop
                && this.marginRight == marginRight && this.marginBottom == marginBottom)
            return;

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;

        Communicator communicator = getCommunicator();
        if (communicator == null)
            return;

        // older protocol versions expect scaled margins
        if (dialog.getApiVersion() < 2) {
            // Both branches send four tagged floats in the order left, top, right, bottom; only
            // the command id (7 or 8) and the scaling differ.
            communicator.beginCommand(getDialogId(), getId(), classId, 7);
            communicator.writeFloat(dialog.scaleForButtons(this.marginLeft), true);
            communicator.writeFloat(dialog.scaleForButtons(this.marginTop), true);
            communicator.writeFloat(dialog.scaleForButtons(this.marginRight), true);
            communicator.writeFloat(dialog.scaleForButtons(this.marginBottom), false);
        } else {
            communicator.beginCommand(getDialogId(), getId(), classId, 8);
            communicator.writeFloat(this.marginLeft, true);
            communicator.writeFloat(this.marginTop, true);
            communicator.writeFloat(this.marginRight, true);
            communicator.writeFloat(this.marginBottom, false);
        }
        communicator.flush();
    }

    /* package */void sendMargins() {
        // Sends only when at least one margin is non-zero, and always in the scaled command-7 form
        // whatever the protocol version.
        if (marginLeft != 0 || marginTop != 0 || marginRight != 0 || marginBottom != 0) {
            Communicator communicator = getCommunicator();
            if (communicator == null)
                return;

            communicator.beginCommand(getDialogId(), getId(), classId, 7);
            communicator.writeFloat(dialog.scaleForButtons(this.marginLeft), true);
            communicator.writeFloat(dialog.scaleForButtons(this.marginTop), true);
            communicator.writeFloat(dialog.scaleForButtons(this.marginRight), true);
            communicator.writeFloat(dialog.scaleForButtons(this.marginBottom), false);
            communicator.flush();
        }
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setBackgroundColor(int color) {
        updateBackgroundColor(color, false);
    }

    private void updateBackgroundColor(int color, boolean force) {
        if (!force && backgroundColor == color)
            return;

        backgroundColor = color;

        Communicator communicator = getCommunicator();
        if (communicator == null)
            return;

        // Command 3 carries the color as a single int.
        communicator.beginCommand(getDialogId(), widgetId, classId, 3);
        communicator.writeInt(color, false);
        communicator.flush();
    }

    /* package */void storeBackgroundColor(int color) {
        // Updates the stored color without sending it; the remote side sees it only on a later
        // forced resend.
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundImage(Bitmap bitmap) {
        updateBackgroundImage(bitmap, false);
    }

    private void updateBackgroundImage(Bitmap bitmap, boolean force) {
        // Registration runs before the unchanged check, so the bitmap is cached, and a destroyed
        // widget throws, even when nothing is sent.
        long imageId = registerBitmap(bitmap);

        if (!force && backgroundImage == bitmap)
            return;

        backgroundImage = bitmap;

        Communicator communicator = getCommunicator();
        if (communicator == null)
            return;

        communicator.beginCommand(getDialogId(), widgetId, classId, 4);
        // Command 4 sends register id, width, height and alpha flag as four ints; a null bitmap
        // sends zero size.
        communicator.writeBitmap(imageId, bitmap, false);
        communicator.flush();
    }

    /**
     * Set a background image from a resource id.
     * 
     * @param resourceId resource id of background image
     */
    public void setBackgroundImage(int resourceId) {
        // loadBitmap throws for a destroyed widget; otherwise the loaded bitmap goes through the
        // same path as a bitmap passed in directly.
        setBackgroundImage(loadBitmap(resourceId));
    }

    public void show() {
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            // Commands 5 and 6 carry no values, only the 0xc0 end marker after the header.
            communicator.beginCommand(getDialogId(), widgetId, classId, 5);
            communicator.endCommand();
            communicator.flush();
        }

        // visible changes even when no communicator is available, so a later resendState replays
        // it.
        visible = true;
    }

    public void hide() {
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), widgetId, classId, 6);
            communicator.endCommand();
            communicator.flush();
        }

        visible = false;
    }

    /* package */int getClassId() {
        // The base class has no class id, so any subclass whose class id is requested must
        // override this.
        throw new IllegalStateException("(" + this
                + ") widget is undefined the getClassId() function");
    }

    /* package */void addChild(ScupWidgetBase child) {
        if (dialog == null)
            throw new IllegalStateException("Widget is already destroyed.");

        // Passes the newly added child to the dialog, which handles unchecking the other radios.
        dialog.uncheckOtherRadios(child);
    }

    /* package */void resendState() {
        // Each property is resent with force in this order, then visibility; show and hide both
        // send, so every widget ends with an explicit visibility command.
        updateWidth(width, true);
        updateHeight(height, true);
        updateMargin(marginLeft, marginTop, marginRight, marginBottom, true);
        updateBackgroundColor(backgroundColor, true);
        updateBackgroundImage(backgroundImage, true);

        if (visible)
            show();
        else
            hide();
    }

    /* package */int handleCommand(int widgetId, int widgetClassId, int commandId,
            ByteBuffer data, int offset) {
        // The base widget reads no payload and returns the offset unchanged.
        return offset;
    }
}
