/*
 * Text clock widget with class id 15 that keeps its text colour and its 24-hour flag locally and
 * sends each change through the Communicator: colour as command 17 and hour mode as command 16.
 * Both setters go through update helpers that skip unchanged values unless forceMode is set.
 * applyState feeds those helpers from another clock, unforced for the copy constructors and forced
 * with this clock itself in resendState.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Color;

/**
 * Text Clock 위젯 클래스입니다.
 */
public class ScupTextClock extends ScupWidgetBase {
    
    private boolean is24Hour = false;
    private int textColor = Color.WHITE;
    
    
    public ScupTextClock(ScupDialog dialog, ScupContainer parent) {
        super(dialog, parent, 15);
    }
    
    
    public ScupTextClock(ScupDialog dialog) {
        this(dialog, (ScupContainer)null);
    }
    
    /**
     * Applies the other clock's state after this one is built. Only values that differ from the
     * defaults of white text and 12-hour mode are sent, because the copy runs unforced.
     */
    public ScupTextClock(ScupDialog dialog, ScupTextClock clock) {
        this(dialog);
        copyFrom(clock);
    }
    
    public ScupTextClock(ScupDialog dialog, ScupContainer parent,
                            ScupTextClock clock) {
        this(dialog, parent);
        copyFrom(clock);
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }
    

    @Override
    int getClassId() {
        return 15;
    }
    
    /**
     * widget의 텍스트 색상을 변경합니다. 
     * @param color 텍스트 색상.
     */
    public void setTextColor(int color) {
        updateTextColor(color, false);
    }
    
    /**
     * Sends the colour as an int. Skipping equal values means a copy does not send the default
     * white again.
     */
    private void updateTextColor(int color, boolean forceMode) {
        if (this.textColor == color && !forceMode) {
            return;
        }
        
        this.textColor = color;
        
        final Communicator c = getCommunicator(); 
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 
                    15, 17);
            c.writeInt(color, false);
            c.flush();
        }
    }
    
    /**
     * widget의 텍스트 색상을 반환합니다.
     * 
     * @return widget의 텍스트색상을 반환합니다. 
     */
    public int getTextColor() {
        return this.textColor;
    }
    
    /**
     * 24시간제로 시계를 표시할 지를 설정합니다. 
     * 
     * @param enabled 24시간제 설정. 
     */
    public void set24HourModeEnabled( boolean enabled ) {
        update24HourMode(enabled ,false);
    }
    
    private void update24HourMode( boolean enabled, boolean forceMode ) {
        if (this.is24Hour == enabled && !forceMode) {
            return;
        }
        
        this.is24Hour = enabled;
        
        final Communicator c = getCommunicator();
        if (c != null) {
            // The mode goes out as a single byte, 1 for 24-hour and 0 otherwise.
            byte bool = (byte) (enabled ? 1 : 0);
            c.beginCommand(getDialogId(), getId(), 
                    15, 16);
            c.writeByte(bool, false);
            c.flush();
        }   
    }
    
    /**
     * 현재 24시간제의 사용여부를 반환합니다. 
     * 
     * @return 24시간제 사용여부. 
     */
    public boolean is24HourModeEnabled() {
        return this.is24Hour;
    }
    
    private void applyState(ScupTextClock clock, boolean forceMode) {
        updateTextColor(clock.textColor, forceMode);
        update24HourMode(clock.is24Hour, forceMode);
    }
    
    @Override
    void resendState() {
        super.resendState();
        applyState(this, true);
    }
    
    private void copyFrom(ScupTextClock clock) {
        super.copyFrom(clock);
        applyState(clock, false);
    }
}
