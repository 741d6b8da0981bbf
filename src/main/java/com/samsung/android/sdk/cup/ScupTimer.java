package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;

/**
* Represents the timer class to use in the accessory.
* The Timer runs in timer mode and stop watch mode and 
* has the start button and the reset button.
*
*/
public class ScupTimer extends ScupWidgetBase {
	/**
	* Timer style values to set in timer mode.
	*/	
	public static final int STYLE_TIMER = 1;
	/**
	* Timer style values to set in stop watch mode.
	*/	
	public static final int STYLE_STOP_WATCH = 2;	

	/**
	* Button type value that indicates the start button.
	*/	
	public static final int BUTTON_TYPE_START = 0;
	/**
	* Button type value that indicates the reset button.
	*/	
	public static final int BUTTON_TYPE_RESET = 1;
	/**
	* Supported button count.
	*/	
	public static final int BUTTON_TYPE_MAX = 2;		// # of button type	
	
	/**
	* Button image state value that indicates normal state.
	*/	
	public static final int BUTTON_STATE_NORMAL = 0;
	/**
	* Button image state value that indicates push state.
	*/	
	public static final int BUTTON_STATE_PUSH = 1;
	/**
	* Supported button state count.
	*/	
	public static final int BUTTON_STATE_MAX = 2;		// # of button state	

	/**
	* The tag name for logging.
	*/	
	private static final String tagName = ScupTimer.class.getSimpleName();

	/**
	* The widget class ID.
	*/		
	private static int classId = 23;

	/**
	* Timer type.
	*/		
	private int style;
	/**
	* Text color.
	*/		
	private int textColor;
	/**
	* The set hour value of the timer.
	*/		
	private int hour;
	/**
	* The set minute value of the timer.
	*/		
	private int minute;
	/**
	* The running hour value of the timer.
	*/		
	private int displayHour;
	/**
	* The running minute value of the timer.
	*/		
	private int displayMinute;
	/**
	* The execution status of the current timer.
	*/		
	private int runState;				// Timer run state : initialized, running or stop
	/**
	* Flag that indicates button enabled.
	*/		
	private boolean buttonEnabled;
	/**
	* Registered image IDs of the buttons.
	*/		
	private final long imageIds[][] = new long[BUTTON_TYPE_MAX][BUTTON_STATE_MAX];		
	/**
	* Button Bitmap instance.
	*/		
	private final Bitmap images[][] = new Bitmap[BUTTON_TYPE_MAX][BUTTON_STATE_MAX];	
	/**
	* TimeListener instance.
	*/		
	private TimeListener listener;
	
	/**
	 * Define listener with updated time.
	 *
	 */
	public interface TimeListener {
		/**
		 * Calls when changed the time. 
		 * @param source Diaplays the control object for changed time.
		 * @param hour Displays the changed hour. (0~99)
		 * @param minute	Displays the changed minute. (0~59)
		 */
		public void onTimeChange(ScupTimer source, int hour, int minute);
		/**
		 * Called when the accessory reports expiry. By then the displayed time has been reset for
		 * the style and runState is 3.
		 */
		public void onTimeExpired(ScupTimer source);
	}
	
	
	/**
	 * This method is the constructor for Timer.
	 * @param dialog	The dialog to include Timer.
	 * @param style		The style constants. (STYLE_TIMER or STYLE_STOP_WATCH)
	 * @param view		The view to include Timer. Can be null.
	 * @see ScupContainer
	 */
	public ScupTimer(ScupDialog dialog, int style, ScupContainer view) {
		super(dialog, view, classId);

		// The style starts as STYLE_TIMER, so initStyle sends a style command only when
		// STYLE_STOP_WATCH is requested.
		this.style =STYLE_TIMER;
		this.textColor = Color.WHITE;
		hour = 0;
		minute = 0;
		displayHour = 0;
		displayMinute = 0;
		runState =0;
		buttonEnabled = true;
		
		// An invalid style destroys the base control before throwing.
		if(style == STYLE_TIMER || style == STYLE_STOP_WATCH){

		}else{
			super.destroy();
			throw new IllegalArgumentException(" The timer style is invalid.");
		}
		
		initStyle(style);

		for (int i = 0; i < BUTTON_TYPE_MAX; i++) {
			for (int j = 0; j < BUTTON_STATE_MAX; j++) {
				imageIds[i][j] = 0;
				images[i][j] = null;
			}
		}
	}
	
	/**
	 * This method is the constructor for Timer.
	 * @param dialog	The dialog to include Timer.
	 * @param style		The style constants. (STYLE_TIMER or STYLE_STOP_WATCH)
	 * @see ScupContainer
	 */
	public ScupTimer(ScupDialog dialog, int style) {
		this(dialog, style, null);
	}
	
	/**
	 * Initialize the timer style.
	 */
	private void initStyle(int style) {			
		applyStyle(style, false);		
	}
	
	/**
	 * Set or update the type of the style.
	 * @param style	The style constants. (STYLE_TIMER or STYLE_STOP_WATCH)
	 */	
	private void applyStyle(int style, boolean forceInvoke) {
		// Any value but the two style constants throws before anything is stored. The style is
		// sent only when it changes or forceInvoke is set.
		if (style != STYLE_TIMER && style != STYLE_STOP_WATCH)
			throw new IllegalArgumentException("Style is invalid");

		if (this.style != style || forceInvoke) {
			this.style = style;

			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), classId, 16);
				remote.writeInt(style, false);
				remote.flush();
			}
		}
	}


	/**
	 * Set the color of Timer text.
	 * @param textColor	The color of Timer text.
	 * @see Color
	 */
	public void setTextColor(int textColor) {
		applyTextColor(textColor, false);
	}

	/**
	 * Set or update the color of Timer text.
	 * @param textColor	The color of text.
	 */
	private void applyTextColor(int textColor, boolean forceInvoke) {
		// The color is sent only when it differs from the stored one or forceInvoke is set.
		if (this.textColor != textColor || forceInvoke) {
			this.textColor = textColor;

			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), classId, 18);
				remote.writeInt(textColor, false);
				remote.flush();
			}
		}
	}

	/**
	 * Get the color of Timer text.
	 */
	public int getTextColor() {
		return textColor;
	}
	
	/**
	 * Set the time of Timer. This method stop running if Timer is running.
	 * @param hour The hour of Timer for changed time. (0~99)
	 * @param minute	The minute of Timer for changed time. (0~59)
	 */	
	public void setTime(int hour, int minute) {
		// stop runs first, so the stop command goes out even if applyTime then rejects the
		// arguments.
		stop();
		applyTime(hour, minute, false);
		
		// The shown time follows the style. setTime(1, 30) shows 1:30 as a timer and 0:00 as a
		// stop watch.
		if (style == STYLE_TIMER) {
			displayHour = this.hour;
			displayMinute = this.minute;			
		} else if(style == STYLE_STOP_WATCH) {
			displayHour = 0;
			displayMinute = 0;
		}
	}
	
	/**
	 * Set the time of Timer.
	 * @param hour The hour of Timer for changed time. (0~99)
	 * @param minute	The minute of Timer for changed time. (0~59)
	 */
	private void applyTime(int hour, int minute, boolean forceInvoke) {
		// Accepts hour 0..99 and minute 0..59, for example 99:59 at most.
		if (hour < 0 || minute < 0)
			throw new IllegalArgumentException("Minute or second parameter is less than zero.");
		if (hour > 99 || minute > 59)
			throw new IllegalArgumentException("Minute parameter is larger than 99 or second parameter is larger than 59.");

		if (this.hour != hour || this.minute != minute || forceInvoke) {
			this.hour = hour;
			this.minute = minute;

			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), classId, 17);
				remote.writeInt(hour, true);
				remote.writeInt(minute, false);
				remote.flush();
			}
		}
	}

	/**
	 * Set the enable status of Timer button.
	 * @param enabled	Can be set to true when the control button usage is enabled.
	 */		
	public void setButtonEnabled(boolean enabled) {
		applyButtonEnabled(enabled, false);
	}

	/**
	 * Set or update the enable status of Timer button.
	 * @param enabled	The enable status (true / false)
	 */
	private void applyButtonEnabled(boolean enabled, boolean forceInvoke) {
		// Sent as one byte: 1 for enabled, 0 for disabled.
		if(buttonEnabled != enabled || forceInvoke) {
			this.buttonEnabled = enabled;

			Communicator remote = getCommunicator();
			if (remote != null) {
				remote.beginCommand(getDialogId(), getId(), classId, 24);
				remote.writeByte((byte) (enabled ? 1 : 0), false);
				remote.flush();
			}
		}
	}

	/**
	 * Get the enable status of Timer button.
	 */	
	public boolean isButtonEnabled() {
		return buttonEnabled;
	}
	
	/**
	 * Set the image of Timer button.
	 *
	 * @param type		button type : BUTTON_TYPE_START or BUTTON TYPE_RESET
	 * @param images	Bitmaps of image that you want to set. Size of array must be BUTTON_STATE_MAX
	 * @see Bitmap
	 */	
	public void setButtonImage(int type, Bitmap[] images) {
		applyButtonImages(type, images, false);
	}
	
	/**
	 * Set or update the image of Timer control.
	 *
	 * @param type		button type : BUTTON_TYPE_START or BUTTON TYPE_RESET
	 * @param images	Bitmaps of image that you want to set. Size of array must be BUTTON_STATE_MAX
	 */
	private void applyButtonImages(int type, Bitmap[] images, boolean forceInvoke) {
		if (type < 0 || type >= BUTTON_TYPE_MAX)
			throw new IllegalArgumentException("type is invalid");

		// Exactly BUTTON_STATE_MAX bitmaps, one per button state, indexed by the BUTTON_STATE_
		// constants.
		if (images == null || (images != null && images.length != BUTTON_STATE_MAX))
			throw new IllegalArgumentException("Array size of images must be " + BUTTON_STATE_MAX);

		// Register CUP Bitmap
		int[] imageIds = new int[BUTTON_STATE_MAX];
		// Every bitmap is registered before the comparison, so registration happens even when the
		// ids match and nothing is sent.
		boolean isSame = true;
		for (int i = 0; i < images.length; i++) {
			// The registered id is narrowed to int here and compared against the stored long.
			imageIds[i] = (int) registerBitmap(images[i]);
			if (this.imageIds[type][i] != imageIds[i]) isSame = false;
		}
		
		if (!forceInvoke && isSame) return;
		
		for (int i = 0; i < images.length; i++) {
			this.imageIds[type][i] = imageIds[i];
			this.images[type][i] = images[i];
		}
		
		// Send command
		Communicator remote = getCommunicator();
		if (remote != null) {
			remote.beginCommand(getDialogId(), getId(), classId, 25);
			remote.writeInt(type, false);
			remote.writeBitmaps(imageIds, images, false);
			remote.flush();
		}
	}

	/**
	 * Loads each resource id as a bitmap, then applies them like the Bitmap overload. The same
	 * BUTTON_STATE_MAX length rule applies.
	 */
	public void setButtonImage(int type, int[] imgResIds) {
		if (imgResIds == null
				|| (imgResIds != null && imgResIds.length != BUTTON_STATE_MAX))
			throw new IllegalArgumentException(
					"Array size of imgResIds must be " + BUTTON_STATE_MAX);

		Bitmap[] images = new Bitmap[imgResIds.length];

		for (int i = 0; i < imgResIds.length; i++) {
			images[i] = loadBitmap(imgResIds[i]);
		}

		setButtonImage(type, images);
	}
	
	/**
	 * Starts Timer control.
	 */			
	public void start() {
		// runState is 0 after reset, 1 or 2 via start and stop, and 3 after expiry. start moves 1
		// to 2 and any other state to 1; the start command is sent either way.
		if (runState == 1) {
			runState = 2;
		} else {
			runState = 1;
		}
		
		Communicator remote = getCommunicator();
		if (remote != null) {
			remote.beginCommand(getDialogId(), getId(), classId, 19);
			remote.endCommand();
			remote.flush();
		}
	}

	/**
	 * Stops Timer control.
	 */	
	public void stop() {
		// Only state 1 becomes 2, but the stop command is sent in every state.
		if (runState == 1) {
			runState = 2;
		}

		Communicator remote = getCommunicator();
		if (remote != null) {
			remote.beginCommand(getDialogId(), getId(), classId, 20);
			remote.endCommand();
			remote.flush();
		}
	}
	
	/**
	 * Reset Timer control.
	 */	
	public void reset() {
		// Reset always returns to state 0 and to the style's initial display time.
		runState = 0;
		if(style == STYLE_TIMER) {
			displayHour = this.hour;
			displayMinute = this.minute;
		} else if(style == STYLE_STOP_WATCH) {
			displayHour = 0;
			displayMinute = 0;
		}
		
		Communicator remote = getCommunicator();
		if (remote != null) {
			remote.beginCommand(getDialogId(), getId(), classId, 21);
			remote.endCommand();
			remote.flush();
		}
	}
	
	/**
	 * Set or Update time listener. If listener is null, old listener is removed.
	 * @param listener	time listener.
	 * @see ScupTimer.TimeListener
	 */
	public void setTimeListener(TimeListener listener) {
		this.listener = listener;

		Communicator remote = getCommunicator();
		if (remote != null) {
			remote.beginCommand(getDialogId(), getId(), classId, 22);
			// The listener's hashCode is the id the accessory echoes back; 0 is sent for null.
			remote.writeInt(listener != null ? listener.hashCode() : 0, false);
			remote.flush();
		}
	}
	
	/**
	 * Pushes the running display time and runState. It is used only by resendState, after the
	 * configuration.
	 */
	private void sendState(){
		Communicator remote = getCommunicator();
		if (remote != null) {
			remote.beginCommand(getDialogId(), getId(), classId, 23);
			remote.writeInt(displayHour, true);
			remote.writeInt(displayMinute, true);
			remote.writeInt(runState, false);
			remote.flush();
		}
		
	}
	
	/**
	 * Command handler that is received from UI to App.
	 */
	@Override
	int handleCommand(int controlId, int classId, int msgId, ByteBuffer readBuf, int offset) {
		// The parameter shadows the static field, so the static one is named explicitly.
		if (classId != ScupTimer.classId) {
			Log.e(tagName, "Dispatch failed. classId = " +
					ScupTimer.classId + ", dispatch classId = "+ classId);
			return offset;
		}

		if (controlId != getId()) {
			Log.e(tagName, "Dispatch failed. instanceId = " +
					getId() + ", dispatch classId = "+ controlId);
			return offset;
		}
		
		switch (msgId) {
		case 2:
			// Without a listener the message is dropped and the offset is not advanced.
			if(listener == null) {
				Log.e(tagName, "Invalid command. Time listener is not set.");
				break;
			}
			// Type 3 marks a four-byte int and type 1 a one-byte value. A wrong tag skips only the
			// tag byte and stops reading.
			if (Communicator.readType(readBuf, offset) != 3) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			int listenerID = Communicator.readInt(readBuf, offset);
			offset += 4;

			if (Communicator.readType(readBuf, offset) != 1) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			byte listenerCheck = Communicator.readByte(readBuf, offset);
			offset++;
		
			int expire = 1;
			// Flag 1 means expiry. The display returns to the style's start value before the
			// callback.
			if(listener.hashCode() == listenerID && listenerCheck == expire) {
				if(style == STYLE_TIMER) {
					displayHour = this.hour;
					displayMinute = this.minute;
				} else if(style == STYLE_STOP_WATCH) {
					displayHour = 0;
					displayMinute = 0;
				}
				runState = 3;
				listener.onTimeExpired(this);
			}else {
				expire = 2;				
				// Flag 2 means a time change followed by two int fields. Any other flag, or a
				// foreign id, only logs and leaves those fields unread.
				if(listener.hashCode() == listenerID && listenerCheck == expire) {
					if (Communicator.readType(readBuf, offset) != 3) {
						Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
						offset++;
						break;
					}
					offset++;
					int changedHour = Communicator.readInt(readBuf, offset);
					offset += 4;
	
					if (Communicator.readType(readBuf, offset) != 3) {
						Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
						offset++;
						break;
					}
					offset++;
					int changedMinute = Communicator.readInt(readBuf, offset);
					offset += 4;
			
					displayHour = changedHour;
					displayMinute =  changedMinute;
					listener.onTimeChange(this, changedHour, changedMinute);
				} else {
					Log.i(tagName, "Timer - onTime listener : Id isn't equal. " + listener.hashCode() + "/" + listenerID);
				}
			}
			break;
		case 3:
			if (Communicator.readType(readBuf, offset) != 3) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			// The accessory's state is taken as sent; state 0 also resets the display for the
			// style.
			runState = Communicator.readInt(readBuf, offset);
			offset += 4;
			
			if(runState == 0){
				if(style == STYLE_TIMER) {
					displayHour = this.hour;
					displayMinute = this.minute;
				} else if(style == STYLE_STOP_WATCH) {
					displayHour = 0;
					displayMinute = 0;
				}			
			}
			break;
		case 4:
			if (Communicator.readType(readBuf, offset) != 3) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			// Syncs the displayed time without calling the listener.
			displayHour = Communicator.readInt(readBuf, offset);
			offset += 4;
			
			if (Communicator.readType(readBuf, offset) != 3) {
				Log.e(tagName, "Command interpreter error. " + classId + ", " + msgId);
				offset++;
				break;
			}
			offset++;
			displayMinute = Communicator.readInt(readBuf, offset);
			offset += 4;
			Log.d(tagName, "onSync " + displayHour + " : " + displayMinute);
			break;
		}

		return offset;
	}

	@Override
	void resendState() {
		// The base state goes first, then the configuration, the listener and finally the run
		// state. Each step is forced so the unchanged values are re-sent.
		super.resendState();
		applyStyle(style, true);
		applyTextColor(textColor, true);
		applyTime(hour, minute, true);
		applyButtonEnabled(buttonEnabled, true);
		for (int i = 0; i < BUTTON_TYPE_MAX; i++) {
			applyButtonImages(i, images[i], true);
		}
		setTimeListener(listener);
		sendState();
	}
	
	@Override
	int getClassId() {
		return classId;
	}
	
	/**
	 * Releases all of resources that are attached with this object.
	 */		
	@Override
	public void destroy() {
		// Only the bitmap references are released; the registered image ids stay in imageIds.
		for (int i = 0; i < BUTTON_TYPE_MAX; i++) {
			for (int j = 0; j < BUTTON_STATE_MAX; j++) {
				images[i][j] = null;
			}
		}
		super.destroy();
	}
}
