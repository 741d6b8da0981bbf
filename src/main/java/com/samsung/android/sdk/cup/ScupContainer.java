package com.samsung.android.sdk.cup;

import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Basically have same property with {@link ScupWidgetBase} and add child handling method.
 * When the widget is added to this container, the widget is attached to the container.
 * When the container is destroyed, its children are detached.
 */

public class ScupContainer extends ScupWidgetBase {

    /**
     * The value related to the alignment of the widget is located in the container.
     * WIDGET_ALIGN_HORIZONTAL_CENTER aligns the widgets to the horizontal center.
     */
    public static final int WIDGET_ALIGN_HORIZONTAL_CENTER = 2;

    /**
     * Widget alignment which indicate normal state between horizontal direction and
     * vertical direction.
     */
    public static final int WIDGET_ALIGN_NONE = 0;

    /**
     * The value related to the alignment of the widget is located in the container.
     * WIDGET_ALIGN_VERTICAL_CENTER aligns the widgets to the vertical center.
     */
    public static final int WIDGET_ALIGN_VERTICAL_CENTER = 1;

    private float widgetGap = 0;

    private int widgetAlignment = WIDGET_ALIGN_NONE;

    /**
     * Children in insertion order, without duplicates. Used for lookup, margins, state resend and
     * detach.
     */
    private final LinkedList<ScupWidgetBase> children = new LinkedList<ScupWidgetBase>();

    public ScupContainer(ScupDialog dialog) {
        super(dialog, 20);
        // FILL_DIALOG keeps the container off WRAP_CONTENT, which setWidth rejects.
        setWidth(FILL_DIALOG); // WRAP_CONTENT is not supported.
    }

    public ScupContainer(ScupDialog dialog, ScupContainer parent) {
        super(dialog, parent, 20);
        setWidth(FILL_DIALOG); // WRAP_CONTENT is not supported.
    }

    @Override
    int getClassId() {
        return 20;
    }

    /**
     * The setWidth does not support WRAP_CONTENT.
     */
    @Override
    public void setWidth(int width) {
        // Only WRAP_CONTENT is rejected. MATCH_PARENT and fixed widths pass to the base class.
        if (width == ViewGroup.LayoutParams.WRAP_CONTENT)
            throw new IllegalArgumentException("ScupContainer does not support WRAP_CONTENT width");
        else
            super.setWidth(width);
    }

    /**
     * The setHeight method only accepts the WRAP_CONTENT height.
     */
    @Override
    public void setHeight(int height) {
        // The reverse rule applies to height: anything but WRAP_CONTENT throws.
        if (height != ViewGroup.LayoutParams.WRAP_CONTENT)
            throw new IllegalArgumentException("ScupContainer only supports WRAP_CONTENT height");
        else
            super.setHeight(height);
    }

    void removeChild(ScupWidgetBase widget) {
        // The list entry is removed even when there is no communicator. The peer is told only when
        // there is one.
        children.remove(widget);
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), getId(), 20,
                    17);
            communicator.writeInt(widget.getId(), false);
            communicator.flush();
        }
    }

    void attachChild(ScupWidgetBase widget) {
        // The child is recorded even when there is no communicator. Avoids a duplicate entry when
        // a widget is attached again. The attach command itself is sent every time.
        if (children.indexOf(widget) == -1) { // if not exist, add to list.
            children.add(widget);
        }
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), getId(), 20,
                    16);
            // Class id goes first, then instance id, so the peer knows which widget type to
            // attach.
            communicator.writeInt(widget.getClassId(), true);
            communicator.writeInt(widget.getId(), false);
            communicator.flush();
        }
    }

    /**
     * Sets a value indicating how the child views in this layout should be aligned
     *  using. All the widget in the container have same alignment property.<br>
     *  Default value is {@link #WIDGET_ALIGN_NONE} and possible values are as follows:<br>
     *  {@link #WIDGET_ALIGN_HORIZONTAL_CENTER}, {@link #WIDGET_ALIGN_VERTICAL_CENTER}<br>
     * @param align is one of {@link #WIDGET_ALIGN_NONE},
     * {@link #WIDGET_ALIGN_HORIZONTAL_CENTER}, {@link #WIDGET_ALIGN_VERTICAL_CENTER}.
     */
    public void setWidgetAlignment(int align) {
        applyWidgetAlignment(align, false);
    }

    private void applyWidgetAlignment(int align, boolean forceSet) {
        // Accepted values are 0, 1, 2 and 3. Anything else throws before any state changes.
        if (align != WIDGET_ALIGN_NONE && align != WIDGET_ALIGN_HORIZONTAL_CENTER
                && align != WIDGET_ALIGN_VERTICAL_CENTER && align != 3) {
            throw new IllegalArgumentException("align is invalid.");
        }

        Communicator communicator = getCommunicator();
        if (this.widgetAlignment != align || forceSet) {
            this.widgetAlignment = align;
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 20,
                        18);
                communicator.writeInt(align, false);
                communicator.flush();
            }
        }
    }

    /**
     * Returns the alignment of the child widgets.
     * @return align value
     */
    public int getWidgetAlignment() {
        return this.widgetAlignment;
    }

    /**
     * Sets a value indicating how much space should be left between child views.
     * @param gap is percent in range from 0 to 100.
     */
    public void setWidgetGap(float gap) {
        applyWidgetGap(gap, false);
    }

    void applyWidgetGap(float gapValue, boolean forceSet) {
        // The range is 0 to 100 inclusive. E.g. -1 or 100.5 throws, while 100 is kept.
        if (gapValue < 0) {
            throw new IllegalArgumentException("gap can not be negative.");
        } else if (gapValue > 100) {
            throw new IllegalArgumentException("gap can not be over 100%");
        } else if (this.widgetGap != gapValue || forceSet) {
            this.widgetGap = gapValue;

            Communicator communicator = getCommunicator();
            if (communicator != null) {
                // Below protocol version 2 the gap goes through scaleForButtons under one method id.
                // Newer versions take the percent under another.
                if (getProtocolVersion() < 2) {
                    communicator.beginCommand(getDialogId(), getId(), 20,
                            19);
                    communicator.writeFloat(scaleForButtons(widgetGap), false);
                } else {
                    communicator.beginCommand(getDialogId(), getId(), 20,
                            20);
                    communicator.writeFloat(widgetGap, false);
                }
                communicator.flush();
            }
        }
    }

    /**
     * Returns a value indicating how much space should be left between child views.
     * @return gap value.
     */
    public float getWidgetGap() {
        return this.widgetGap;
    }

    @Override
    void addChild(ScupWidgetBase widget) {
        // Only radio buttons are handled here. Any other checked radio button in this container
        // with the same group id is unchecked, so at most one per group stays checked here. Groups
        // in other containers are not touched.
        if (widget instanceof ScupRadioButton) {
            int groupId = ((ScupRadioButton) widget).getGroupId();
            for (ScupWidgetBase child : children) {
                if (child instanceof ScupRadioButton) {
                    ScupRadioButton radioButton = (ScupRadioButton) child;
                    if (radioButton != widget && radioButton.getGroupId() == groupId) {
                        if (radioButton.isChecked()) {
                            /*
                             * uncheck the other checked button of the same group
                             */
                            radioButton.uncheck();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Children are detached, not destroyed, and the list is emptied, so later lookups and
        // resends skip them.
        super.destroy();
        int i = 0;
        for (i = 0; i < children.size(); i++) {
            ScupWidgetBase widget = children.get(i);
            widget.detach();
        }
        children.clear();
    }

    @Override
    ScupWidgetBase findById(int id) {
        // Depth-first search: this widget first, then each child subtree in list order. The first
        // match wins.
        ScupWidgetBase ret = super.findById(id);
        if (ret != null)
            return ret;
        else {
            int i = 0;
            for (i = 0; i < children.size(); i++) {
                ScupWidgetBase child = children.get(i);
                ret = child.findById(id);
                if (ret != null)
                    break;
            }
        }
        return ret;
    }

    @Override
    void sendMargins() {
        // Children send their margins before this container does.
        for (ScupWidgetBase widget : children) {
            widget.sendMargins();
        }
        super.sendMargins();
    }

    @Override
    int handleCommand(int instanceId, int classId, int methodId, ByteBuffer bb, int offset) {
        // With no matching widget, or a command for the container itself, the offset is returned
        // unchanged.
        ScupWidgetBase widget = findById(instanceId);
        return (widget != null && widget != this)
                ? widget.handleCommand(instanceId, classId, methodId, bb, offset) : offset;
    }

    @Override
    void resendState() {
        // Order is base state, gap, alignment, then each child attached and its state, all forced.
        super.resendState();
        applyWidgetGap(widgetGap, true); /* resend apply */
        applyWidgetAlignment(widgetAlignment, true); /* resend apply */
        for (ScupWidgetBase widget : children) {
            attachChild(widget);
            widget.resendState();
        }
    }
}
