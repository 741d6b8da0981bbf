package com.samsung.android.sdk.cup;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * The class for supporting TimePicker on the accessory.
 * 
 */
public class ScupTimePicker extends ScupWidgetBase {
	/**
	 * Tag for the parse-error logs in handleCommand; the dispatch errors log under "CUIP" instead.
	 */
	private static final String tagName = ScupTimePicker.class.getSimpleName();

	/**
	 * Under protocol version 1 this is only kept locally and never registered with the accessory,
	 * yet it still receives the time callbacks.
	 */
	private TimeChangeListener timeListener = null;
	/**
	 * Under protocol version 1 this object's hashCode is the id registered with the accessory, and
	 * incoming events are matched against it rather than timeListener.
	 */
	private TimeChangeListener defaultListener = new TimeChangeListener() {
		@Override
		public void onChanged(ScupTimePicker view, int hourOfDay, int minute) {
			// use this listener for protocol version 1 compatibility 
		}
	};
	
	private int currentHour = 0;
	private int currentMinute = 0;
	private boolean changeNotify = false;
	
	private float touchStartX = 0;
	private float touchStartY = 0;
	private float lastTouchX = 0;
	private float lastTouchY = 0;
	
	/**
	 * The interface to listen to a change the time of a picker.
	 *
	 */
	@SuppressWarnings("unused")
	public interface TimeChangeListener {
		/**
		 * This method is called when the time changes.
		 * @param view	The picker making the change.
		 * @param hourOfDay	The current hour.
		 * @param minute	The current minute.
		 */
		public void onChanged(ScupTimePicker view, int hourOfDay, int minute);
	}
	
	/**
	 * The constructor of ScupTimePicker
	 * @param dialog	The parent dialog that contains this control
	 * @param view	The parent container that contains this control
	 */
	public ScupTimePicker(ScupDialog dialog, ScupContainer view) {
		super(dialog, view, 14);
		
		// Version 1 registers the internal listener once, at construction.
		if (getProtocolVersion() <= 1) {
			syncListener();
		}
	}
	
	/**
	 * The constructor of ScupTimePicker
	 * @param dialog The parent dialog that contains this control
	 */
	public ScupTimePicker(ScupDialog dialog) {
		this(dialog, (ScupContainer) null);
	}
	
	/**
	 * The copy constructor of ScupTimePicker
	 * @param dialog The parent dialog that contains this control
	 * @param other The copy target
	 */	
	public ScupTimePicker(ScupDialog dialog, ScupTimePicker other) {
		this(dialog);
		copyFrom(other);
	}
	/**
	 * The copy constructor of ScupTimePicker
	 * @param dialog The parent dialog that contains this control
	 * @param view The parent view that contains this control
	 * @param other The copy target
	 */
	public ScupTimePicker(ScupDialog dialog, ScupContainer view, ScupTimePicker other) {
		this(dialog, view);
		copyFrom(other);
	}
	
	/**
	 * Destroys the control and release all of the resources related to the control.
	 */	
	@Override
	public void destroy() {
		// Nulled before the base teardown. After this, version-1 events match no id, and
		// syncListener would send 0.
		defaultListener = null;
		super.destroy();
	}
	
	@Override
	int getClassId() {
		return 14;
	}
	
	/**
	 * Sets the current time of the time picker.
	 * @param hourOfDay The current hour.
	 * @param minute The current minute.
	 * @param changeNotify The flag that is sent to the accessory along with the time.
	 */
	public void setCurrentTime(int hourOfDay, int minute, boolean changeNotify) {
		setTime(hourOfDay, minute, changeNotify, false);
	}
	
	/**
	 * Hours must be 0..23 and minutes 0..59; otherwise this throws and nothing changes. A command
	 * goes out only when hour, minute or the flag differs, or when forceInvoke is set. The flag is
	 * stored in changeNotify.
	 */
	private void setTime(int hourOfDay, int minute, boolean changeNotify,
			boolean forceInvoke) {
		if (hourOfDay < 0 || hourOfDay >= 24 || minute < 0 || minute >= 60) {
			throw new IllegalArgumentException(" The time data is invalid.");
		}
		
		if (currentHour != hourOfDay || currentMinute != minute || this.changeNotify != changeNotify || forceInvoke) {
			currentHour = hourOfDay;
			currentMinute = minute;
			this.changeNotify = changeNotify;
			
			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), 14, 17);
				remote.writeByte((byte)hourOfDay, true);
				remote.writeByte((byte)minute, true);
				remote.writeByte((byte) (changeNotify ? 1 : 0), false);
				remote.flush();
			}
		}
	}
	
	/**
	 * Gets the current hour of the time picker.
	 */
	public int getCurrentHour() {
		return currentHour;
	}

	/**
	 * Gets the current minute of the time picker.
	 */
	public int getCurrentMinute() {
		return currentMinute;
	}
	
	/**
	 * Sets the callback that indicates the time is changed.
	 * @param listener	The callback that is called when the time is changed.
	 */
	@SuppressWarnings("deprecation")
	public void setTimeChangeListener(TimeChangeListener listener) {
		if (getProtocolVersion() <= 1) {
			// Version 1 keeps the internal listener registered on the accessory.
			timeListener = listener;
		} else {
			timeListener = listener;

			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), 14, 18);
				// Sends 0 when the listener is null.
				remote.writeInt(listener != null ? listener.hashCode() : 0, false);
				remote.flush();
			}
		}
	}
	
	/**
	 * Registers defaultListener's hash, or 0 once destroy has nulled it.
	 */
	private void syncListener(){
			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), 14, 18);
				remote.writeInt(defaultListener != null ? defaultListener.hashCode() : 0, false);
				remote.flush();
			}
	}

	@Override
	int handleCommand(int controlId, int classId, int msgId, ByteBuffer readBuf, int offset) {
		if (classId != 14) {
			Log.e("CUIP", "Dispatch failed. classId = 14, dispatch classId = " + classId);
			return offset;
		}

		if (controlId != getId()) {
			Log.e("CUIP", "Dispatch failed. instanceId = " +
					getId() + ", dispatch classId = "+ controlId);
			return offset;
		}
		
		// Each field is a one-byte type tag and then its value; type 1 marks a one-byte value. On
		// a wrong tag only the tag is skipped and reading stops. The returned offset tells the
		// caller where reading ended.
		switch (msgId) {
		case 2:
			// The byte before the listener id is skipped without checking its tag.
			offset++;
			int listenerID = Communicator.readInt(readBuf, offset);
			offset += 4;
			
			if (Communicator.readType(readBuf, offset) != 1) {
				Log.e("CUIP", "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			// Listener type 0 carries the changed time
			boolean listenerCheck = Communicator.readByte(readBuf, offset) == 0;
			offset++;
			
			// Which id must match depends on the protocol version, but the callback always goes to
			// timeListener.
			if( getProtocolVersion() <= 1){
				if( ! (defaultListener != null && defaultListener.hashCode() == listenerID)) {
					Log.w("CUIP", "Cannot found the listener id");
					break;
				}
			} else {
				if( ! (timeListener != null && timeListener.hashCode() == listenerID)) {
					Log.w("CUIP", "Cannot found the listener id");
					break;
				}
			}
			
			if(listenerCheck){
				if (Communicator.readType(readBuf, offset) != 1) {
					Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
					offset++;
					break;
				}
				offset++;
				currentHour = Communicator.readByte(readBuf, offset);
				offset++;
				
				if (Communicator.readType(readBuf, offset) != 1) {
					Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
					offset++;
					break;
				}
				offset++;
				currentMinute = Communicator.readByte(readBuf, offset);
				offset++;
				
				if (timeListener != null) {
					timeListener.onChanged(this, currentHour, currentMinute);
				}
			}else{
				Log.w("CUIP", "Cannot found the listener type");

			}
			break;
		case 3:
			if (Communicator.readType(readBuf, offset) != 1) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			// Adopts the accessory's time without calling the listener.
			currentHour = Communicator.readByte(readBuf, offset);
			offset++;
			
			if (Communicator.readType(readBuf, offset) != 1) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			currentMinute = Communicator.readByte(readBuf, offset);
			offset++;
			break;
		}

		return offset;
	}

	/**
	 * Copies all the member variables from other instance.
	 * @param other The copy target.
	 * @param forceInvoke Does not care whether changed from the existing value.
	 */	
	private void copyFrom(ScupTimePicker other, boolean forceInvoke) {
		// other.changeNotify is passed as the flag, so the copy keeps it.
		setTime(other.currentHour, other.currentMinute, other.changeNotify, forceInvoke);
		
		if (getProtocolVersion() <= 1) {
			syncListener();
		} else {
			setTimeChangeListener(other.timeListener);
		}
	}
	
	@Override
	void resendState() {
		super.resendState();
		// Copying from itself with forceInvoke re-sends the unchanged time and then re-registers
		// the listener.
		copyFrom(this, true);
	}

	/**
	 * Copies all the member variables from other instance.
	 * @param other The copy target.
	 */
	private void copyFrom(ScupTimePicker other) {
		// Base fields are copied before the time and listener commands go out.
		super.copyFrom(other);
		copyFrom(other, false);
	}
}
