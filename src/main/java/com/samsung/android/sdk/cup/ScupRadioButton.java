package com.samsung.android.sdk.cup;

import java.nio.ByteBuffer;

/**
 * A check button that belongs to a group. When it becomes checked, by the application or by the
 * wearer, the other checked radio buttons of its group are unchecked: those in its container, or
 * those placed directly on the dialog.
 */
public class ScupRadioButton extends ScupCheckButton {

    private final ScupContainer parent;

    private final int groupId;

    public ScupRadioButton(ScupDialog dialog, int groupId) {
        this(dialog, null, groupId);
    }

    public ScupRadioButton(ScupDialog dialog, ScupContainer parent, int groupId) {
        super(dialog, parent);
        this.parent = parent;
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public void setChecked(boolean check) {
        super.setChecked(check);
        if (check)
            uncheckOthers();
    }

    /* package */void uncheck() {
        super.setChecked(false);
    }

    @Override
    int handleCommand(int instanceId, int classId, int methodId, ByteBuffer bb, int position) {
        boolean wasChecked = isChecked();
        int pos = super.handleCommand(instanceId, classId, methodId, bb, position);
        if (!wasChecked && isChecked())
            uncheckOthers();
        return pos;
    }

    private void uncheckOthers() {
        if (parent != null)
            parent.addChild(this);
        else
            addChild(this);
    }
}
