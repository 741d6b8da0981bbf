/*
 * Two-state switch widget that keeps its state locally and mirrors each change to the remote side
 * as a command for class id 21 through the Communicator. The local state is its text, alignment,
 * text size, enable flag, on/off state, and six per-state text colours, background colours and
 * background images. Most setters go through private update helpers that skip unchanged values
 * unless forceMode is set, and resendState calls them all forced to replay the whole state.
 * Incoming data arrives in handleCommand: command 2 delivers a state change to the listener
 * identified by its hashCode, and command 3 only updates the stored on/off state.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Switch widget 클래스 입니다.
 */
public class ScupSwitch extends ScupWidgetBase {
    /**
     * Indices into the six-element per-state arrays below. 0 to 2 are the off state when normal,
     * pressed and disabled, and 3 to 5 are the same for on. STATE_MAX is the array length that
     * every array setter requires.
     */
    public static final int STATE_OFF_NORMAL = 0;
    public static final int STATE_OFF_PUSH = 1;
    public static final int STATE_OFF_DISABLE = 2;
    
    public static final int STATE_ON_NORMAL = 3;
    public static final int STATE_ON_PUSH = 4;
    public static final int STATE_ON_DISABLE = 5;
    
    public static final int STATE_MAX = 6;
    
    /** state changed listener */
    public static interface StateChangedListener {
        /**
         * Switch button 의 on/off 상태가 변할 때 불려지게 됩니다.
         * @param widget 해당 button.
         * @param isChecked 현재의 on/off 상태를 나타냅니다.
         */
        public void onStateChangedListener(ScupSwitch widget, boolean isChecked);
    }
    
    /**
     * Its hashCode is sent to the remote side as an id, and state change events are only delivered
     * when they carry the same value.
     */
    private StateChangedListener listener;
    private String text;
    /**
     * Per-state arrays indexed by the STATE_ constants. They hold the last values sent, so
     * unchanged calls can be skipped and resendState can replay them.
     */
    private final int[] textColors = new int[STATE_MAX];
    private final int[] backgroundColors = new int[STATE_MAX];
    /**
     * Ids that registerBitmap returned for backgroundImages, kept to detect whether a new image
     * set differs from the current one.
     */
    private final long[] backgroundImageIds = new long[STATE_MAX];
    private final Bitmap[] backgroundImages = new Bitmap[STATE_MAX];
    /**
     * The default value 0xF0 is the upper end of the range that updateAlignment accepts (0x10 to
     * 0xF0). This matters because resendState passes it back through that check.
     */
    private int alignment=0x000000F0;
    /**
     * Must stay inside the range updateTextSize accepts (above 0, at most 70), because resendState
     * pushes this value through that check.
     */
    private float textSize = 5.5555f;
    private boolean enabled = true;
    /**
     * Local on/off state, changed by turnOn and turnOff and by incoming commands 2 and 3.
     */
    private boolean turnedOn = false;    
    
    /**
     * The class id 21 given here must match getClassId, every command below, and the dispatch
     * check in handleCommand. Nothing is sent from the constructor; all six states start as white
     * text on black.
     */
    public ScupSwitch(ScupDialog dialog, ScupContainer parent) {
        super(dialog, parent, 21);

        text = null;

        for (int i = 0; i < STATE_MAX; i++) {
            textColors[i] = Color.WHITE;
            backgroundColors[i] = Color.BLACK;
        }
    }

    public ScupSwitch(ScupDialog dialog) {
        this(dialog, null);
    }
    
    @Override
    public void destroy() {
        // Drops the bitmap references before the base class is destroyed; backgroundImageIds keep
        // their values.
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = null;
        }

        super.destroy();
    }
    
    @Override
    int getClassId() {
        return 21;
    }
    
    /**
     * Sends command 18 with the text; forceMode resends it even when unchanged. A null text is
     * stored as null but sent as an empty string. A null call while the text is already null sends
     * nothing even when forced, so resendState sends no text that was never set.
     */
    private void updateText(String text, boolean forceMode) {
        if (text == null && this.text == null) {
            return;
        }

        if (text == null) {
            this.text = text;
            Communicator c = getCommunicator();

            if (c != null) {
                c.beginCommand(getDialogId(), 
                        getId(), 
                        21, 
                        18);
                c.writeString("", false);
                c.flush();
            }
            
        } else {
            if (this.text != null && !forceMode && text.equals(this.text)) {
                return;
            }

            this.text = text;
            Communicator c = getCommunicator();

            if (c != null) {
                c.beginCommand(getDialogId(), 
                        getId(), 
                        21, 
                        18);
                c.writeString(text, false);
                c.flush();
            }
        }
    }

    /**
     * Switch의 text를 설정합니다.
     * 
     * @param text
     *            설정할 text.
     */
    public void setText(String text) {
        updateText(text, false);
    }
    
    /**
     * Button 의 text 를 설정합니다.
     * 
     * @param textResId
     *            설정할 text 의 resource ID.
     */
    public void setText(int textResId) {
        setText(getString(textResId));
    }

    /**
     * 현재 설정되어있는 text 를 반환합니다.
     * 
     * @return 현재 설정되어있는 text.
     */
    public String getText() {
        return this.text;
    }

    /**
     * On/off 시의 버튼의 전경색을 변경합니다.
     * 
     * @param color
     *            전경색.
     */
    public void setTextColor(int color) {
        // The flag becomes true as soon as any state's colour differs from the new one; if all six
        // already match, nothing is stored or sent. Otherwise every state gets the colour, and
        // command 23 carries it as one int, unlike the array overload, which sends all six through
        // command 19.
        boolean equals = false;
        
        for (int i = 0; i < STATE_MAX; i++) {
            if (textColors[i] != color) {
                equals = true;
                break;
            }
        }
        
        if (!equals) {
            return;
        }
        
        for (int i = 0; i < STATE_MAX; i++) {
            this.textColors[i] = color;
        }
        
        Communicator c = getCommunicator();
        
        if (c != null) {
            c.beginCommand(getDialogId(), 
                    getId(), 
                    21, 
                    23);
            c.writeInt(color, false);
            c.flush();
        }
    }

    /**
     * Exactly STATE_MAX colours are required, otherwise IllegalArgumentException is thrown. Values
     * are copied element by element, so the caller's array is not kept. With forceMode set,
     * identical colours are still sent, which resendState relies on when it passes the field
     * itself.
     */
    private void updateTextColors(int[] textColors, boolean forceMode) {
        if (textColors == null || textColors.length != STATE_MAX) {
            throw new IllegalArgumentException(
                    "Array size of imgResIds must be " + STATE_MAX);
        }

        boolean equals = false;

        for (int i = 0; i < STATE_MAX; i++) {
            if (this.textColors[i] != textColors[i]) {
                equals = true;
                break;
            }
        }

        if (!equals && !forceMode) {
            return;
        }

        for (int i = 0; i < STATE_MAX; i++) {
            this.textColors[i] = textColors[i];
        }
        
        Communicator c = getCommunicator();

        if (c != null) {
            c.beginCommand(getDialogId(), 
                    getId(), 
                    21, 
                    19);
            c.writeIntArray(textColors, false);
            c.flush();
        }
    }

    /**
     * On/off 시의 버튼의 전경색을 변경합니다.
     * 
     * @param textColors
     *            전경색.
     */
    public void setTextColor(int[] textColors) {
        updateTextColors(textColors, false);
    }
    
    /**
     * On/off 시의 버튼의 전경색을 반환합니다.
     * 
     * @return 전경색.
     */
    public int[] getTextColor() {
        // Returns a copy so a caller cannot alter the stored colours without a command being sent.
        return textColors.clone();
    }
    
    /**
     * Sizes above 0 up to 70 inclusive are accepted, so 0, -1 or 70.5 throw. A changed or forced
     * size is sent as a float through command 28.
     */
    private void updateTextSize(final float size, boolean forceMode) {
        if (size <= 0 || size > 70) {
            throw new IllegalArgumentException(
                "size should be 0.1 ~ 70value.");
        }
        
        if (forceMode || this.textSize != size) {   
            this.textSize = size;
            
            final Communicator c = getCommunicator();        
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 
                        21, 28);
                c.writeFloat(this.textSize, false);
                c.flush();
            }            
        }        
    }  
    
    /**
     * Text의 사이즈를 설정합니다.
     * 
     * @param textSize
     *            Text의 사이즈.
     */
    public void setTextSize(float textSize) {        
        updateTextSize(textSize, false);
    }  
    
    /**
     * Text의 사이즈를 반환합니다.
     * 
     * @return Text의 사이즈.
     */
    public float getTextSize() {
        return this.textSize;
    }

    /**
     * On/off 시의 버튼의 배경색을 변경합니다.
     * 
     * @param color
     *            배경색.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Fills the per-state array so that a later resendState sends this colour for all six
        // states through command 16, then passes the single colour on to the base class.
        for (int i = 0; i < STATE_MAX; i++) {
            this.backgroundColors[i] = color;
        }
        
        super.setBackgroundColor(color);
    }

    /**
     * Same length rule and change check as updateTextColors. The colours are copied into the
     * field, and the field rather than the argument is sent through command 16.
     */
    private void updateBackgroundColors(int[] backgroundColors, boolean forceMode) {
        if (backgroundColors == null || backgroundColors.length != STATE_MAX) {
            throw new IllegalArgumentException(
                    "Array size of imgResIds must be " + STATE_MAX);
        }

        boolean equals = false;

        for (int i = 0; i < STATE_MAX; i++) {
            if (this.backgroundColors[i] != backgroundColors[i]) {
                equals = true;
                break;
            }
        }

        if (!forceMode && !equals) {
            return;
        }

        System.arraycopy(backgroundColors, 0, this.backgroundColors, 0, backgroundColors.length);
        
        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), 
                    getId(), 
                    21, 
                    16);
            c.writeIntArray(this.backgroundColors, false);
            c.flush();
        }
    }
    
    /**
     * On/off 시의 버튼의 배경색을 변경합니다.
     * 
     * @param backgroundColors
     *            배경색.
     */
    public void setBackgroundColor(int[] backgroundColors) {
        updateBackgroundColors(backgroundColors, false);
    }

    
    /**
     * Every bitmap is registered first, and its id, cast to int, is compared with the stored id.
     * If all six match and forceMode is off, nothing is stored or sent. Otherwise the ids and
     * bitmaps are stored and command 17 sends the ids together with the bitmaps.
     */
    private void updateBackgroundImages(Bitmap[] backgroundImages, boolean forceMode) {
        if (backgroundImages == null || backgroundImages.length != STATE_MAX) {
            throw new IllegalArgumentException(
                    "Array size of imgResIds must be " + STATE_MAX);
        }
        
        boolean same = true;
        int[] imageId = new int[STATE_MAX];
        
        for (int i = 0; i < imageId.length; i++) {
            imageId[i] = (int) registerBitmap(backgroundImages[i]);

            if (this.backgroundImageIds[i] != imageId[i]) {
                same = false;
            }
        }
        
        if (!forceMode && same) {
            return;
        }
        
        for (int i = 0; i < backgroundImages.length; i++) {
            this.backgroundImageIds[i] = imageId[i];
            this.backgroundImages[i] = backgroundImages[i];
        }
        
        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), 
                    getId(), 
                    21, 
                    17);
            c.writeBitmaps(imageId, backgroundImages, false);
            c.flush();
        }
    }

    /**
     * On/off 시의 버튼의 배경이미지를 변경합니다.
     * 
     * @param backgroundImages
     *            배경이미지들.
     */
    public void setBackgroundImage(Bitmap[] backgroundImages) {
        updateBackgroundImages(backgroundImages, false);
    }
    
    /**
     * On/off 시의 버튼의 배경이미지를 변경합니다.
     * 
     * @param backgroundImageResId
     *            배경이미지 ID들.
     */
    public void setBackgroundImage(int[] backgroundImageResId) {
        // The length is checked before loading, so no bitmap is loaded for a wrongly sized array.
        // Each id is loaded with loadBitmap, and the result goes through the Bitmap array
        // overload.
        if (backgroundImageResId == null || backgroundImageResId.length != STATE_MAX) {
            throw new IllegalArgumentException(
                    "Array size of imgResIds must be " + STATE_MAX);
        }

        Bitmap[] backgroundImages = new Bitmap[STATE_MAX];
        
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = loadBitmap(backgroundImageResId[i]);
        }
        
        setBackgroundImage(backgroundImages);
    }

    /**
     * On/off 시의 버튼의 배경이미지를 변경합니다.
     * 
     * @param backgroundImage
     *            배경이미지.
     */
    @Override
    public void setBackgroundImage(Bitmap backgroundImage) {
        // Uses the same bitmap for all six states, so the switch looks the same on, off, pressed
        // and disabled.
        Bitmap[] bitmaps = new Bitmap[STATE_MAX];
        for(int i = 0 ; i < STATE_MAX ; i++) {
            bitmaps[i] = backgroundImage;
        }
        updateBackgroundImages(bitmaps, false);
    }

    /**
     * on/off 시의 버튼의 배경이미지를 변경합니다.
     * 
     * @param backgroundImageResId
     *            배경이미지 ID.
     */
    @Override
    public void setBackgroundImage(int backgroundImageResId) {
    	// Builds a six-element array of the same resource id so the array overload's length check
    	// passes and the id is loaded once per state.
    	int[] backgroundImages = new int[STATE_MAX];

        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = backgroundImageResId;
        }
        setBackgroundImage(backgroundImages); 
    }

    /**
     * On/off 버튼 이벤트 리스너를 설정합니다.
     * 
     * @param listener
     *            버튼 리스너.
     */
    public void setStateChangedListener(StateChangedListener listener) {
        // Sends command 21 with the listener's hashCode, or 0 for null, so the remote side can tag
        // its events. This is sent on every call, even for the listener already set.
        this.listener = listener;

        Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(),
                getId(), 21,
                21);
            c.writeInt(listener != null ? listener.hashCode() : 0, false);
            c.flush();
        }
    }

      /**
       * Only values from 0x10 to 0xF0 inclusive are accepted, so for example 0x08 or 0x100 throw
       * IllegalArgumentException. A changed or forced value is sent as an int through command 24.
       */
      private void updateAlignment(int alignment, boolean forceMode) {
        if(alignment < 0x10 || alignment > 0xF0) {
            throw new IllegalArgumentException("The align is invalid");
        } 
        
        if (forceMode || this.alignment != alignment) {
            this.alignment = alignment;
            
            final Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 
                        21, 24);
                c.writeInt(alignment, false);
                c.flush();
            }
        }        
    }  

    /**
     * Text의 정렬 상태를 설정합니다.
     * 
     * @param alignment
     *            Text의 정렬 상태.
     *            
     */
    public void setAlignment(int alignment) {
        updateAlignment(alignment, false);
    }
    
    /**
     * Text의 정렬 상태를 반환합니다.
     * 
     * @return Text의 정렬 상태.
     *            
     */
    public int getAlignment() {
        return this.alignment;
    }
    
    /**
     * Sends command 27 with one byte, 1 for enabled and 0 for disabled, when the flag changes or
     * when forced.
     */
    private void updateEnabled(boolean enabled, boolean forceMode) {
        if (enabled != this.enabled || forceMode) {
            this.enabled = enabled;
            byte value = (byte)(( enabled ? 1:0));
            final Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(),
                        21, 27);
                c.writeByte(value, false);
                c.flush();
            }
        }
        
    }
    
    /**
     * Switch 버튼을 활성화합니다.
     * @param enabled
     *         활성화하려면 {@code true}.
     */
    public void setEnabled(boolean enabled) {
        updateEnabled(enabled, false);		
	}
    
    /**
     * Switch 버튼의 활성화 상태를 반환합니다.
     * @return Switch버튼이 활성화되어있으면 {@code true}, 아니면 {@code false}가 반환됩니다.  
     */
	public boolean isEnabled() {
        return this.enabled;
	}
	
    /**
     * Unlike the other update helpers this one has no change check. turnOn or turnOff therefore
     * always sends command 22 with 1 or 0, even when the switch is already in that state.
     */
    private void updateTurnedOn(boolean checked) {
	    this.turnedOn = checked;
	    
	    byte turnedOnValue = (byte)(( this.turnedOn ? 1:0));
	    Communicator c = getCommunicator();
	    if(c != null) {
	        c.beginCommand(getDialogId(), getId(), 
	                21, 22);
	        c.writeByte(turnedOnValue, false);
	        c.flush();
	    }
	}
	    
	/**
	 * Switch 버튼을 On상태로 만듭니다.
	 */
	public void turnOn() {
	    updateTurnedOn(true);
	}
	
	/**
	 * Switch 버튼을 Off상태로 만듭니다.
	 */
	public void turnOff() {
	    updateTurnedOn(false);
	}
	
	/**
	 * Switch 버튼이 On상태이면 true, Off 상태면 false를 반환합니다.
	 */
	public boolean isTurnOn() {
	    return this.turnedOn;
	}   


    /**
     * Parses one incoming command starting at offset and returns the offset past what it consumed,
     * so the caller can go on reading. Messages for another class id or another instance id are
     * only logged, and the offset comes back unchanged. Commands other than 2 and 3 consume
     * nothing.
     */
    @Override
    int handleCommand(int dispatchId,
                         int dispatchClassId, int cmd, ByteBuffer bb, int offset) {
        if (dispatchClassId != 21) {
            Log.e("ScupSwitch Button", "Dispatch failed. classId = 21, dispatch classId = "
                    + dispatchClassId);
        } else if (dispatchId != getId()) {
            Log.e("ScupSwitch Button", "Dispatch failed. instanceId = "
                    + getId() + ", dispatch classId = "
                    + dispatchId);
        } else {
            int type = 0;

            switch (cmd) {
                // Expected layout: type marker 3 and a four-byte listener id, then type marker 1
                // and an error byte, then type marker 1 and the on/off byte. For example, starting
                // at offset 10 the id sits at 11 to 14, the error at 16 and the flag at 18, and 19
                // is returned. With no listener set, nothing is read.
                case 2:
                    if (listener != null) {
                        type = Communicator.readType(bb, offset);
                        if (type == 3) {
                            offset++;
                            int intValue = Communicator.readInt(bb, offset);
                            offset += 4;

                            type = Communicator.readType(bb, offset);
                            if (type == 1) {
                                offset++;
                                byte errorCode = Communicator.readByte(bb,
                                        offset);
                                offset++;
                                
                                // Stops when the message ends right after the error byte, so the
                                // flag read does not run past the buffer's capacity.
                                if (offset >= bb.capacity()) {
                                    Log.e("qnv96"
                                            , "Command interpreter error. "
                                                    + dispatchClassId
                                                    + ", "
                                                    + cmd
                                                    +", offset = "
                                                    +offset
                                                    +", bytebuffer = "
                                                    +bb.capacity());
                                    
                                    offset++;
                                    break;
                                }
                                
                                type = Communicator.readType(bb, offset);
                                if (type == 1) {
                                    offset++;
                                    boolean checked = false;
                                    // The flag byte is read with readType, and any nonzero value
                                    // counts as on.
                                    if (Communicator.readType(bb, offset) != 0) {
                                        checked = true;
                                    }
                                    offset++;
                                    
                                    // The event is applied only when it carries the current
                                    // listener's hashCode and error code 0. Otherwise the stored
                                    // state stays unchanged and only a log line is written, so an
                                    // event tagged for an earlier listener does not reach the new
                                    // one.
                                    if ((listener.hashCode() == intValue)
                                            && (errorCode == 0)) {
                                        this.turnedOn = checked;
                                        listener.onStateChangedListener(
                                                this, checked);
                                    } else {
                                        Log.i("ScupSwitch Button",
                                                "Button Click Listener : Id isn't equal. "
                                                        + listener.hashCode()
                                                        + "/" + intValue);
                                    }
                                } else {
                                    Log.e("ScupSwitch Button",
                                            "Command interpreter error. "
                                                    + dispatchClassId + ", "
                                                    + cmd);
                                    offset++;
                                }
                            } else {
                                Log.e("ScupSwitch Button",
                                        "Command interpreter error. "
                                                + dispatchClassId + ", " + cmd);
                                offset++;
                            }
                        } else {
                            Log.e("ScupSwitch Button",
                                    "Command interpreter error. "
                                            + dispatchClassId + ", " + cmd);
                            offset++;
                        }
                    } else {
                        Log.e("ScupSwitch Button", "Invalid command. "
                                + "Buttonlistener is not set.");
                    }
                    break;
                    
                // Plain state update without a listener call. A type marker 1 followed by a flag
                // byte replaces turnedOn, with nonzero meaning on; any other marker is logged and
                // one byte is skipped.
                case 3:
                    type = Communicator.readType(bb, offset);
                    if (type == 1) {
                        offset++;
                        boolean checked = false;
                        
                        if (Communicator.readType(bb, offset) != 0) {
                            checked = true;
                        }
                        offset++;
                        
                        this.turnedOn = checked;
                        
                    } else {
                        Log.e("ScupSwitch Button",
                                "Command interpreter error. "
                                        + dispatchClassId + ", " + cmd);
                        offset++;
                    }
                    break;
                default:
                    break;
            }
        }

        return offset;
    }
    
    @Override
    void resendState() {
        // After calling the base class's resendState, this replays every property with forceMode
        // set, including re-registering the stored background bitmaps. The on/off state is sent
        // before the listener id, which goes last.
        super.resendState();
        
		updateAlignment(this.alignment, true);
		updateText(this.text, true);
		updateTextColors(this.textColors, true);
		updateTextSize(this.textSize, true);
		updateBackgroundColors(this.backgroundColors, true);
		updateBackgroundImages(this.backgroundImages, true);
		updateEnabled(this.enabled, true);
		updateTurnedOn(this.turnedOn);
		setStateChangedListener(this.listener);
    }
}
