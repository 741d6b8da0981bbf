/*
 * Box of bitmap thumbnails, each with a caller-chosen non-negative id, shown on the remote side as
 * class id 7 through the Communicator. The item list, focused item id, focus border colour and
 * click listener are kept locally so applyState can replay them. It runs unforced into a new box
 * for the copy constructors and forced into this box from resendState. The value meaning no focus
 * depends on the protocol version: 0 up to version 1 and -1 after it. Removals and click events
 * move the focus, and handleCommand turns command 2 click events into onClick calls when they
 * carry the listener's hashCode.
 */
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * ThumbnailList Box 위젯 클래스입니다.
 */
public class ScupThumbnailListBox extends ScupWidgetBase {

    private static final String TAG = ScupThumbnailListBox.class.getSimpleName();
    
    /** 최대 thumbnail item 개수 */
    public static final int ITEM_MAX = 128;
    /**
     * Its hashCode identifies the listener to the remote side, and click events carrying another
     * value are ignored.
     */
    private ClickListener clickListener = null;
    private int focusBorderColor = Color.TRANSPARENT;
    /**
     * Id of the focused item, or the protocol's no-focus value: 0 under protocol version 1 or
     * lower, -1 from version 2 on.
     */
    private int focusItem = 0;
    /**
     * Items in insertion order, replayed by applyState. addItem keeps the list at ITEM_MAX entries
     * or fewer.
     */
    private final ArrayList<Item> items = new ArrayList<Item>();
    
    
    public ScupThumbnailListBox(ScupDialog dialog, ScupContainer parent) {
        super(dialog, parent, 7);
        
        super.storeBackgroundColor(Color.TRANSPARENT);
        
        /* protocol version 2 이상에서만 focus 없음(-1) 사용 */
        if(getProtocolVersion() <= 1) {
            // Older protocols get the focus border colour forced out at construction and start
            // focused on item 0. Newer ones start with -1 and send nothing here.
            updateFocusBorderColor(focusBorderColor, true);
            this.focusItem = 0;
        } else {
            this.focusItem = -1;
        }
    }

    
    public ScupThumbnailListBox(ScupDialog dialog) {
        this(dialog, (ScupContainer)null);
    }
    
    /**
     * Builds an empty box, then adds the other box's items, listener, focus and border colour
     * unforced.
     */
    public ScupThumbnailListBox(ScupDialog dialog, ScupThumbnailListBox box) {
        this(dialog);
        copyFrom(box);
    }

    public ScupThumbnailListBox(ScupDialog dialog, ScupContainer parent,
            ScupThumbnailListBox box) {
    	this(dialog, parent);
    	copyFrom(box);
    }
    @Override
    public void destroy() {
        super.destroy();
    }
    
    
    @Override
    int getClassId() {
        return 7;
    }
    
    /**
     * thumbnail Item 을 추가합니다.
     * 
     * @param itemId thumbnail item id.
     * @param resId thumbnail bitmap resource.
     *              
     * @see #addItem(int, Bitmap)
     */
    public void addItem(int itemId, int resId) {
        addItem(itemId, loadBitmap(resId));
    }
    
    /**
     * thumbnail Item 을 추가합니다.
     * 
     * 아이템 ID는 integer 이고 0부터 시작합니다.그리고 아이템 ID는 서로 다른 값을 가지고 있어 야 합니다.
     * 
     * @param itemId thumbnail item id.
     * @param bitmap thumbnail bitmap.
     *              
     * @see #addItem(int, int)
     */
    
    public void addItem(int itemId, Bitmap bitmap) {
        addItemInternal(itemId, bitmap, false);
    }
    
    /**
     * A 129th item, a null bitmap or a negative id throws IllegalArgumentException, and a
     * duplicate id throws unless forceMode is set. In forceMode the cap and duplicate checks are
     * passed over: a known id is not added again, but its bitmap is still registered and sent.
     * Each send is command 16, with the item id followed by the bitmap and its registered id.
     */
    private void addItemInternal(int itemId, Bitmap bitmap, boolean forceMode)  {
        if (this.items.size() >= ITEM_MAX && !forceMode) {
            throw new IllegalArgumentException(
                    "total item count can not be over than " + ITEM_MAX);
        }
        
        if (bitmap == null) {
            throw new IllegalArgumentException(
                    "The bitmap image is null.");            
        }
        
        if (itemId < 0) {
            throw new IllegalArgumentException(
                    "id can not be negative");            
        }
        
        boolean isSame = false;
        
        for (int i = 0; i < this.items.size(); i++) {
            Item item = this.items.get(i);
            if(item != null) {
                if (itemId == item.itemId) {
                    isSame = true;
                    break;
                }
            }
        }
        
        if (!forceMode && isSame) {
            throw new IllegalArgumentException("The Duplicated item ID");
        }
        
        if (!forceMode && isSame) {
            return;
        }
        
        if (!isSame) {
            Item item = new Item();
            item.itemId = itemId;
            item.bitmap = bitmap;
            this.items.add(item);
        }

        long id = registerBitmap(bitmap);      
        final Communicator c = getCommunicator();
        
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 
                    7, 16);
            c.writeInt( itemId, true );
            c.writeBitmap(id, bitmap, false);
            c.flush();
        }
    }
    
    /**
     * thumbnail item을 삭제합니다.
     * 
     * @param itemId 삭제할 item id.
     * 
     */
    public void removeItem(int itemId) {
        // Finds the list position of the id. An unknown id throws after this search, before
        // anything is sent.
        boolean found = false;
    	int itemIndex = -1;
        for (int i = 0; i < this.items.size(); i++) {    	
            Item item = this.items.get(i);
            if(item != null) {
                if (itemId == item.itemId) {
                	itemIndex = i;
                    found = true;
                    break;
                }
            }
        }      
    	
        if(found == true) {
        	// When the focused item is removed, focus moves to the item after it. If it was last
        	// in the list, focus wraps to the first item, and if it was the only item, focus
        	// becomes the protocol's no-focus value. For example, with ids 4, 7, 9 and focus on 9,
        	// removing 9 moves focus to 4. The new focus is kept locally; only command 18 with the
        	// removed id is sent.
        	if(itemId == this.focusItem)
        	{
                if(itemIndex == this.items.size() - 1) {
                    if(this.items.size() == 1) {
                        if(getProtocolVersion() <= 1) {
                            this.focusItem = 0;
                        } else {
                            this.focusItem = -1;
                        }
                    } else {
                        this.focusItem = this.items.get(0).itemId;
                    }
                }
                else {
                    this.focusItem = this.items.get(itemIndex+1).itemId;
                }
        	}
        	this.items.remove(itemIndex);
        }
        else
        {
            throw new IllegalArgumentException("id is invalid");  
        }
        
        final Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 
                    7, 18);
            c.writeInt(itemId, false);
            c.flush();
        }
    }
    
    /**
     * 모든 thumbnail item을 삭제합니다.
     */
    public void removeItemAll() {
        // Clears the list and resets focus to the protocol's no-focus value, then sends command 19
        // with no arguments, closed with endCommand.
        this.items.clear();
        
        /* protocol version 2 이상에서만 focus 없음(-1) 사용 */
        if(getProtocolVersion() <= 1) {
            this.focusItem = 0;
        } else {
            this.focusItem = -1;
        }
    	
        final Communicator c = getCommunicator();
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 
                    7, 19);
            c.endCommand();
            c.flush();
        }
    }

    /** 
     * Thumbnail click listener interface.
     * 
     * @see setClickListener
     */
    public static interface ClickListener {
        /**
         * Thumbnail 클릭시, listener 가 동작합니다.
         * 
         * @param parent thumbnail item 중 선택된 list 를 포함하는 itemlist.
         * @param itemIdx 선택된 thumbnail 의 item id.
         */
        public void onClick(ScupThumbnailListBox parent, int itemIdx);
    }
    
    /**
     * ThumbnailListBox item 클릭 이벤트 리스너를 설정합니다. 
     * 
     * @param listener
     *            item listener.
     * @see ClickListener
     */
    public void setClickListener(ClickListener listener) {
        // Sends command 21 with the listener's hashCode, or 0 for null, on every call.
        this.clickListener = listener;
        
        Communicator c = getCommunicator();

        if (c != null) {
            c.beginCommand(getDialogId(), getId(),
                    7,
                    21);
            if (listener != null) {
                c.writeInt(listener.hashCode(), false);
            } else {
                c.writeInt(0, false);  
            }
            c.flush();
        }
    }    
    
    /**
     * 하이라이트 된 thumbnail iiem을 설정합니다.
     * 
     * @param itemId 하이라이트된 thumbnail item id.
     */
    public void setFocusItem(int itemId) {
        updateFocusItem(itemId, false);
    }
    
    /**
     * The id must be in the list even in forceMode, otherwise IllegalArgumentException is thrown.
     * A known id that already has focus is resent only when forced; otherwise it becomes the focus
     * and is sent as command 22.
     */
    private void updateFocusItem(int itemId, boolean forceMode) {
        boolean found = false;
        for (int i = 0; i < this.items.size(); i++) {    	
            Item item = this.items.get(i);
            if(item != null) {
                if (itemId == item.itemId) {
                	found = true;
                }
            }
        }        
    	
        if(found == true) {
            if (!forceMode && itemId == getFocusItem()) {
                return;
            }
            
            this.focusItem = itemId;
            
            final Communicator c = getCommunicator();
            if (c != null) {
                c.beginCommand(getDialogId(), getId(), 
                        7, 22);
                c.writeInt(itemId, false);      
                c.flush();
            }
        }
        else
        {
            throw new IllegalArgumentException("id is invalid");  
        }
    }    

    /**
     * 현재 하이라이트 되어 있는 thumbnail item을 나타냅니다.
     * 
     * @return 현재 하이라이트 되어 있는 thumnail item id를 반환합니다.
     */
    public int getFocusItem() {
        return this.focusItem;
    }
    
    /**
     * 하이라이트 테두리의 색상을 설정합니다.
     * 
     * @param color
     *            하이라이트 테두리의 색상.
     */
    public void setFocusBorderColor(int color){
        updateFocusBorderColor(color, false);
    }
    
    /**
     * Sends the colour through command 23 when it changes or when forced; the constructor forces
     * it on older protocols.
     */
    private void updateFocusBorderColor(int color, boolean forceMode) {
        if (this.focusBorderColor == color && !forceMode) {
            return;
        }
        
        this.focusBorderColor = color;
        
        final Communicator c = getCommunicator();    
        if (c != null) {
            c.beginCommand(getDialogId(), getId(), 
                    7, 23);
            c.writeInt(color, false);
            c.flush();
        }
    }
    
    /**
     * 하이라이트 테두리의 색상을 반환합니다.
     * 
     * @return 하이라이트 테두리의 색상.
     */
    public int getFocusBorderColor() {
        return this.focusBorderColor;
    }


    /**
     * Returns the offset past the data consumed. Wrong class or instance ids are logged and the
     * offset comes back unchanged. Otherwise the leading type byte is skipped before the command
     * body is read.
     */
    @Override
    int handleCommand(int dispatchRefId,
            int dispatchClassId, int cmd, ByteBuffer bb, int offset) {
        
        if (dispatchClassId != 7) {
            Log.e(TAG, "Dispatch failed. classId = 7, dispatch classId = "
                    + dispatchClassId);
        } else if (dispatchRefId != getId()) {
            Log.e(TAG, "Dispatch failed. instanceId = "
                    + getId() + ", dispatch classId = "
                    + dispatchRefId);
        } else {
            int type;
            offset++;

            switch (cmd) {
                // Click event layout after the skipped type byte: a four-byte listener id, type
                // marker 1, an error byte, another type byte, then the clicked item id as four
                // bytes. For example, from offset 20 the listener id spans 21 to 24, the marker is
                // at 25, the error at 26 and the item id at 28 to 31, and 32 is returned.
                case 2:
                    int intValue = Communicator.readInt(bb, offset);
                    offset += 4;

                    type = Communicator.readType(bb, offset);
                    if (type == 1) {
                        offset++;
                        byte errorCode = Communicator.readByte(bb, offset);
                        offset += 2; /* skip error code and the following type byte */

                        // Only a matching listener with error code 0 reads the item id, stores it
                        // as the new focus and calls onClick. With no listener or a different
                        // hashCode, the item id is left unread.
                        if (clickListener != null
                                && clickListener.hashCode() == intValue) {
                            if (errorCode == 0) {
                                this.focusItem = Communicator.readInt(bb, offset);
                                offset += 4;
                                
                                clickListener.onClick(this, this.focusItem);
                            } else {
                                Log.i(TAG,
                                		"Thumb Listener : Id isn't equal. "
                                                + clickListener.hashCode() + "/"
                                                + intValue);
                            }
                        }
                    } else {
                        Log.e(TAG, "Command interpreter error. "
                                + dispatchClassId +  ", " + cmd);
                        offset++;
                    }
                    break;    
                default:
                    break;
            }
        }
        
        return offset;
    }
    
    /**
     * Items are added first so the focus id exists when updateFocusItem looks for it. Called with
     * this box from resendState, every item is already known, so forceMode resends each one
     * without growing the list. Called from copyFrom on a new box, each item is added as a new
     * one.
     */
    private void applyState(ScupThumbnailListBox box, boolean forceMode) {
        Item item;
        for (int i = 0; i < box.items.size(); i++) {
            item = box.items.get(i);
            if (item != null) {
                addItemInternal(item.itemId, item.bitmap, forceMode);
            }
        }

        setClickListener(box.clickListener);
        
        // The no-focus value is skipped because it is not an item id, and updateFocusItem would
        // throw for it.
        int nullId = getProtocolVersion() <= 1 ? 0 : -1;
        if (box.focusItem != nullId) { 
            updateFocusItem(box.focusItem , forceMode);    
        }
        
        updateFocusBorderColor(box.focusBorderColor, forceMode);
    }
    
    @Override
    void resendState() {
        super.resendState();
        applyState(this, true);
    }
    
    private void copyFrom(ScupThumbnailListBox box) {
        super.copyFrom(box);
        applyState(box, false);
    }
    
    /**
     * Pairs a caller-chosen thumbnail id with its bitmap so the box can send it again on replay.
     */
    private static class Item {
        int itemId;
        Bitmap bitmap;
    }
}
