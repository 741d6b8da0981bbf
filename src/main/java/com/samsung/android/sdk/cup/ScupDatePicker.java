/*
 * Keeps a month/day/year date plus a minimum and maximum date for a date widget. Every change is
 * checked against the calendar rules and the bounds, then sent to the device as a command through
 * the Communicator from getCommunicator; nothing is sent when that is null. Incoming commands
 * reach handleCommand, which parses tagged values from a ByteBuffer, stores the date and notifies
 * the DateChangeListener. On protocol version 1 or lower the device gets the id of a private no-op
 * listener, and incoming callbacks are matched against that id. copyState replays all state for
 * both copy constructors and for resendState.
 */
package com.samsung.android.sdk.cup;

import android.util.Log;

import java.nio.ByteBuffer;

public class ScupDatePicker extends ScupWidgetBase {

    
    /**
     * Passed as the day to any of the three date setters, it stands for the last day of that
     * month, resolved by daysInMonth; for example month 2 gives 29 in 2024 and 28 in 2023.
     */
    public static final int LAST_DAY = -1;
    

    private static final String logTag = ScupDatePicker.class.getSimpleName();

    /**
     * On protocol version 1 or lower the no-op listener's id is sent at once, so date change
     * callbacks are tied to it before any listener is set.
     */
    public ScupDatePicker(ScupDialog dialog, ScupContainer container) {
        // This class id must match getClassId() and the case 12 dispatch in handleCommand.
        super(dialog, container, 12);

        if (getProtocolVersion() <= 1) {
            notifyDefaultListener();
        }
    }

    public ScupDatePicker(ScupDialog dialog) {
        this(dialog, (ScupContainer) null);
    }

    /**
     * Copies the other picker's bounds, date and listener into a new picker with no container; see
     * copyState.
     */
    public ScupDatePicker(ScupDialog dialog, ScupDatePicker datepicker) {
        this(dialog);
        copyFrom(datepicker);
    }

    public ScupDatePicker(ScupDialog dialog, ScupContainer container, ScupDatePicker datepicker) {
        this(dialog, container);
        copyFrom(datepicker);
    }

    @Override
    public void destroy() {
        // Once the no-op listener is gone, callbacks on protocol version 1 or lower can no longer
        // match its id in handleCommand, and notifyDefaultListener sends 0 instead of its hash.
        noOpListener = null;
        super.destroy();
    }

    @Override
    int getClassId() {
        return 12;
    }
    
    public interface DateChangeListener {
        void onChanged(ScupDatePicker datePicker, int month, int day, int year);
    }
    
    private int minMonth = 1, minDay = 1, minYear = 1950;
    private int maxMonth = 12, maxDay = 31, maxYear = 2050;
    /**
     * Null until set; handleCommand calls it only when it is not null.
     */
    private DateChangeListener dateChangeListener = null;
    
    /**
     * Its hashCode is the listener id sent on protocol version 1 or lower; the instance only
     * supplies a stable id, since incoming changes are handed to dateChangeListener.
     */
    private DateChangeListener noOpListener = new DateChangeListener() {
        public void onChanged(ScupDatePicker datePicker, int month, int day, int year) { }
    };

    public void setCurrentDate(int month, int day, int year) {
        applyDate(month, day, year, false);
    }

    /**
     * Checks run in order: LAST_DAY is resolved, the date must exist in the calendar, then it must
     * lie within the stored min and max, both inclusive. Each failure throws
     * IllegalArgumentException before any field changes. Command 17 goes out only when the date
     * differs from the stored one or isResending is true.
     */
    private void applyDate(int month, int day, int year, boolean isResending) {

        if ( day == LAST_DAY ) {
            day = daysInMonth(month, year);
        }
        
        if ( !isValidDate(month, day, year) ) {
            throw new IllegalArgumentException(" The date is invalid.");   
        }
        
        if ( isAfterMax(month, day, year) || isBeforeMin(month, day, year) ) {
            throw new IllegalArgumentException(" The date should be in the valid date range.");   
        }
       
        if (isResending || this.day != day || this.month != month || this.year != year) {
            
            // The fields are bytes, which holds day 1 to 31 and month 1 to 12 once validation has
            // passed.
            this.day = (byte) day;
            this.month = (byte) month;
            this.year = year;
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                // Month and day are written as bytes and the year as an int; the flag is true for
                // every value except the last one of the command.
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 17);

                communicator.writeByte((byte) month, true); //byte
                communicator.writeByte((byte) day, true); //byte
                communicator.writeInt(year, false); //int
                
                communicator.flush();
            }
        }
    }

    public int getYear() {
        return year;
    }
    public int getMonth() {
        return month;
    }
    public int getDay() {
        return day;
    }
    
    /**
     * LAST_DAY is resolved with the new minimum's own month and year, so month 4 gives day 30.
     */
    public void setMinDate(int month, int day, int year) {

        if ( day == LAST_DAY ) {
            day = daysInMonth(month, year);
        }
        applyMinDate(month, day, year, false);
    }

    /**
     * The new minimum is checked against the calendar and the stored maximum only; the current
     * date is not compared with it. Command 18 writes the year as a short, whereas command 17
     * writes it as an int.
     */
    private void applyMinDate(int month, int day, int year, boolean isResending) {

        if ( !isValidDate(month, day, year) ) {
            throw new IllegalArgumentException(" The date is invalid.");   
        }
        
        if ( isAfterMax(month, day, year) ) {
            throw new IllegalArgumentException(" The date can not be higher than maximum date.");   
        }
        
        if (isResending || this.minMonth != month || this.minDay != day || this.minYear != year) {
            
            this.minMonth = month;
            this.minDay = day;
            this.minYear = year;
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 18);

                communicator.writeByte((byte) month, true); //byte
                communicator.writeByte((byte) day, true); //byte
                communicator.writeShort((short) year, false); //short
                
                communicator.flush();
            }
        }
    } 
    
    public int getMinMonth() {
        return minMonth;
    }
    public int getMinDay() {
        return minDay;
    }
    public int getMinYear() {
        return minYear;
    }

    public void setMaxDate(int month, int day, int year) {
        
        if ( day == LAST_DAY ) {
            day = daysInMonth(month, year);
        }    
        
        applyMaxDate(month, day, year, false);
    }

    /**
     * Mirrors applyMinDate: the new maximum is checked against the stored minimum only and sent as
     * command 19, with the year as a short.
     */
    private void applyMaxDate(int month, int day, int year, boolean isResending) {

        if ( !isValidDate(month, day, year) ) {
            throw new IllegalArgumentException(" The date is invalid.");   
        }
        
        if ( isBeforeMin(month, day, year) ) {
            throw new IllegalArgumentException(" The date can not be lower than minimum date.");   
        }
        
        if (isResending || this.maxMonth != month || this.maxDay != day || this.maxYear != year) {
            
            this.maxMonth = month;
            this.maxDay = day;
            this.maxYear = year;
            
            final Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 19);

                communicator.writeByte((byte) month, true); //byte
                communicator.writeByte((byte) day, true); //byte
                communicator.writeShort((short) year, false); //short
                
                communicator.flush();
            }
        }
    }

    public int getMaxMonth() {
        return maxMonth;
    }
    public int getMaxDay() {
        return maxDay;
    }
    public int getMaxYear() {
        return maxYear;
    }

    /**
     * Both branches store the listener. Only on protocol version above 1 is command 21 sent,
     * carrying the listener's hashCode, or 0 when the listener is null.
     */
    public void setDateChangeListener(DateChangeListener listener) {
        if (getProtocolVersion() <= 1) {
            this.dateChangeListener = listener;
        } else {
            this.dateChangeListener = listener;
            
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), getClassId(), 21);

                int id = 0;
                if (listener != null) {
                    id = listener.hashCode();
                }
                communicator.writeInt(id, false); //int
                communicator.flush();
            }
        }
    }

    /**
     * Sends command 21 with the no-op listener's hashCode, or 0 once destroy has cleared it.
     */
    private void notifyDefaultListener() {
        Communicator communicator = getCommunicator();
        if (communicator != null) {
            communicator.beginCommand(getDialogId(), getId(), getClassId(), 21);

            int id = 0;
            if (noOpListener != null) {
                id = noOpListener.hashCode();
            }
            communicator.writeInt(id, false); //int
            communicator.flush();
        }
    }    
    
    /**
     * Returns the buffer index just past what was consumed. Each value is preceded by a one-byte
     * type tag: 3 before a 4-byte int and 1 before a single byte. On a tag mismatch it logs and
     * returns the index just past that tag without reading the value.
     */
    @Override
    int handleCommand(int instanceId, int classId, int signature,
            ByteBuffer buffer, int index) {
        switch (classId) {
        case 12:
            if (instanceId != getId()) {
                Log.e(logTag, "Dispatch failed. instanceId = " + getId() + ", dispatch classId = " + instanceId);
                break;
            }
            switch (signature) {                   
                // date changed callback: listener id, listener type, month, day, year
                case 2:
                    if (Communicator.readType(buffer, index) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                        return index + 1;
                    }
                    final int cbId = Communicator.readInt(buffer, index + 1);

                    if (Communicator.readType(buffer, index + 5) != 1) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                        return index + 6;
                    } 
                    final int type = Communicator.readByte(buffer, index + 6);

                    // Seven bytes are consumed: a tag and an int for the listener id, then a tag
                    // and a byte for the listener type.
                    index += 7;
                    // Because && binds tighter than ||, there are two cases. On protocol version 1
                    // or lower the id must equal the no-op listener's hash; above 1 it must equal
                    // the user listener's hash. With no match the date bytes stay unread and the
                    // returned index stops after the listener header.
                    if (getProtocolVersion() <= 1 && noOpListener != null && noOpListener.hashCode() == cbId ||
                        getProtocolVersion() > 1 && dateChangeListener != null && dateChangeListener.hashCode() == cbId) {

                        if (type == 0) {
                            if (Communicator.readType(buffer, index) != 1) {
                                Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                                return index + 1;
                            } 
                            final int month = Communicator.readByte(buffer, index + 1);

                            if (Communicator.readType(buffer, index + 2) != 1) {
                                Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                                return index + 3;
                            }
                            final int day = Communicator.readByte(buffer, index + 3);

                            if (Communicator.readType(buffer, index + 4) != 3) {
                                Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                                return index + 5;
                            }
                            final int year = Communicator.readInt(buffer, index + 5);
                            // Nine bytes are consumed: a tag and a byte each for month and day,
                            // then a tag and a 4-byte int for the year.
                            index += 9;
                            
                            // The device's date is stored without any range check and before the
                            // listener runs, so the getters already return the new date inside
                            // onChanged.
                            this.month = (byte) month;
                            this.day = (byte) day;
                            this.year = year;
                            
                            if (dateChangeListener != null) {
                                dateChangeListener.onChanged(this, month, day, year);
                            }
                        } else {
                            Log.w(logTag, "Cannot found the listener type");
                        }
                    } else {
                        Log.w(logTag, "Cannot found the listener id");
                    }
                    
                    break;

                // date set on the device side: month, day, year
                case 3:
                    // The device's date is written straight into the fields, with no validation
                    // and no listener call.
                    if (Communicator.readType(buffer, index) != 1) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                        return index + 1;
                    } 
                    month = Communicator.readByte(buffer, index + 1);

                    if (Communicator.readType(buffer, index + 2) != 1) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                        return index + 3;
                    }
                    day = Communicator.readByte(buffer, index + 3);

                    if (Communicator.readType(buffer, index + 4) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + signature);
                        return index + 5;
                    }
                    year = Communicator.readInt(buffer, index + 5);
                    index += 9;
                    break;
                    
                default:
                    break;
            }
            break;
            
        default:
            Log.e(logTag, "Dispatch failed. classId = 12, dispatch classId = " + classId);
            break;
        }
        return index;
    }

    /**
     * A month outside 1 to 12 is rejected before daysInMonth is used, because daysInMonth returns
     * 31 for any such month.
     */
    private boolean isValidDate(int month, int day, int year) {
        if (month < 1 || month > 12) {
            return false;
        }
        if (day < 1 || day > daysInMonth(month, year) ) {
            return false;
        }
        return true;
    }

    private int daysInMonth(int month, int year) {
        if (month == 2) {
            return isLeapYear(year) ? 29 : 28; 
        } else if (month == 4 || month == 6 || month == 9 || month == 11) {
            return 30;
        }
        
        return 31;
    }

    /**
     * Gregorian rule: 2000 is a leap year because it divides by 400, 1900 is not because it
     * divides by 100, and 2024 is because it divides by 4.
     */
    private boolean isLeapYear(int year) {
        if (year % 400 == 0) {
            return true;
        }
        if (year % 100 == 0) {
            return false;
        }
        if (year % 4 == 0) {
            return true;
        }

        return false;
    }

    /**
     * Compares year, then month, then day. With max 12/31/2050, the date 1/1/2051 is after it on
     * the year alone, while 12/31/2050 itself is not, so the bound is inclusive.
     */
    private boolean isAfterMax(int month, int day, int year) {
        return (maxYear < year) || 
               (maxYear == year && maxMonth < month) ||
               (maxYear == year && maxMonth == month && maxDay < day); 
    }

    /**
     * The same comparison against the minimum, also inclusive; with min 1/1/1950, the date
     * 12/31/1949 is before it.
     */
    private boolean isBeforeMin(int month, int day, int year) {
        return (minYear > year) || 
               (minYear == year && minMonth > month) ||
               (minYear == year && minMonth == month && minDay > day);
    }
    
    
    /**
     * The order matters: min, then max, then the date. Each apply checks against the bounds
     * already stored, and the date is checked last against the copied bounds. A minimum after
     * this widget's maximum needs the maximum applied first. Passing true sends every value even
     * when it equals this widget's defaults.
     */
    private void copyState(ScupDatePicker datePicker, boolean isResending) {
        // For example, copying a source with min 1/1/2060 into a picker whose max is still
        // 12/31/2050 would fail applyMinDate without this step.
        if (isAfterMax(datePicker.minMonth, datePicker.minDay, datePicker.minYear))
            applyMaxDate(datePicker.maxMonth, datePicker.maxDay, datePicker.maxYear, true);
        applyMinDate(datePicker.minMonth, datePicker.minDay, datePicker.minYear, true);
        applyMaxDate(datePicker.maxMonth, datePicker.maxDay, datePicker.maxYear, true);
        applyDate(datePicker.month, datePicker.day, datePicker.year, true);
        
        // On protocol version 1 or lower the no-op id is sent again and the listener reference is
        // copied without a command; above 1, setDateChangeListener sends the copied listener's
        // hash.
        if (getProtocolVersion() <= 1) {
            notifyDefaultListener();
            dateChangeListener = datePicker.dateChangeListener;
        } else {
            setDateChangeListener(datePicker.dateChangeListener);
        }
        
    }

    @Override
    void resendState() {
        // Base state goes first, then the picker replays its own fields through copyState with
        // itself as the source.
        super.resendState();
        copyState(this, true);
    }

    /**
     * The default date 12/31/2013 lies inside the default bounds 1/1/1950 to 12/31/2050, so the
     * first copyState or resend passes the range checks.
     */
    private byte day = 31; //1 ~ 31 (for 28, 29, 30, 31 days month)
    private byte month = 12; //1 ~ 12
    private int year = 2013; // 1 ~ ...
    private float unusedFloat1 = 0.0f;
    private float unusedFloat2 = 0.0f;
    private float unusedFloat3 = 0.0f;
    private float unusedFloat4 = 0.0f;

    
    private void copyFrom(ScupDatePicker datePicker) {
        // Base class state is copied before the picker's own state.
        super.copyFrom(datePicker);
        copyState(datePicker, false);
    }
    
}
