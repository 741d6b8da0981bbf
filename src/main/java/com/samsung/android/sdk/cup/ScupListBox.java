package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A list widget. Each item has a primary text, an optional secondary text,
 * an optional icon and an optional item button. Items are identified by
 * non-negative integer ids.
 */
public class ScupListBox extends ScupWidgetBase {

	/**
	 * Interface definition for button item listener. Listener will be called when
	 * button item state is changed.
	 */
	public interface ItemButtonStateChangeListener {
		/**
		 * State Change callback method of item button listener. This is called when
		 * user change a item button state.
		 * @param listBox The ListBox widget instance for which button item state is changed.
		 * @param itemId Item Id for which button item state is changed.
		 * @param buttonType The type of item button showed in ListBox widget.
		 *        <code>ITEM_BUTTON_CHECK(1)</code>, or <code>ITEM_BUTTON_RADIO(2)</code>, <code>ITEM_BUTTON_TEXT(4)</code>,
         *        <code>ITEM_BUTTON_USER(6)</code>.
		 * @param selected Whether the button of item is selected(true) or not(false as default).
		 */
		void onStateChange(ScupListBox listBox, int itemId, int buttonType, boolean selected);
	}

	/**
	 * Interface definition for item click listener. Listener will be called when an
	 * item of a ListBox widget be clicked by touch.
	 */
	public interface ItemClickListener {
		/**
		 * Item Click callback method of item click listener. This is called when
		 * user clicks a item.
		 * @param listBox The ListBox widget instance for which the item is clicked.
		 * @param itemId Item Id for which clicked.
		 * @param buttonType The type of item button showed in ListBox widget.
		 *        <code>ITEM_BUTTON_CHECK(1)</code>, or <code>ITEM_BUTTON_RADIO(2)</code>, <code>ITEM_BUTTON_TEXT(4)</code>,
         *        <code>ITEM_BUTTON_USER(6)</code>.
		 * @param selected Whether the button of item is selected(true) or not(false as default).
		 */
		void onClick(ScupListBox listBox, int itemId, int buttonType, boolean selected);
	}

	/** Item's sub-button none type. */
	public static final int ITEM_BUTTON_NONE = 0;

	/** Item's sub-button check type. */
	public static final int ITEM_BUTTON_CHECK = 1;

	/** Item's sub-button radio type. */
	public static final int ITEM_BUTTON_RADIO = 2;

	/** Item's sub-button more type. */
	public static final int ITEM_BUTTON_MORE = 3;

	/** Item's sub-button text type. */
	public static final int ITEM_BUTTON_TEXT = 4;

	/** Item's sub-button slide type. */
	public static final int ITEM_BUTTON_SLIDE = 5;

	/** Item's sub-button User type. */
	public static final int ITEM_BUTTON_USER = 6;

	/** Item's sub-button Type MAX value. reserved. */
	public static final int ITEM_BUTTON_MAX = 7;

	/** Item's state of normal type. */
	public static final int ITEM_STATE_NORMAL = 0;

	/** Item's state of push type. */
	public static final int ITEM_STATE_PUSH = 1;
	
	/** Item's state MAX value. reserved. */
	public static final int ITEM_STATE_MAX = 2;

	/** Item's button state of normal type. */
	public static final int ITEM_BUTTON_STATE_NORMAL = 0;

	/** Item's button state of push type. */
	public static final int ITEM_BUTTON_STATE_PUSH = 1;

	/** Item's button state of disable type. */
	public static final int ITEM_BUTTON_STATE_DISABLE = 2;

	/** Item's button state of select normal type. */
	public static final int ITEM_BUTTON_STATE_SELECT_NORMAL = 3;

	/** Item's button state of select push type. */
	public static final int ITEM_BUTTON_STATE_SELECT_PUSH = 4;

	/** Item's button state of select disable type. */
	public static final int ITEM_BUTTON_STATE_SELECT_DISABLE = 5;
	
	/** Item's button state MAX value. reserved. */
	public static final int ITEM_BUTTON_STATE_MAX = 6;

	/** Item MAX value. reserved. */
	public static final int ITEM_MAX = 128;

	private ItemClickListener itemClickListener = null;

	private ItemButtonStateChangeListener buttonStateChangeListener = null;
	/**
	 * Registered remotely under protocol version 1 or lower in place of the user's listener. Its
	 * own callback does nothing, and matching events are forwarded in handleCommand.
	 */
	private ItemButtonStateChangeListener defaultButtonStateChangeListener = new ItemButtonStateChangeListener() {
		@Override
		public void onStateChange(ScupListBox listBox, int itemId, int buttonType, boolean selected) {
		}
	};

	/**
	 * Per-item state keyed by the non-negative item id. The iteration order is by id, not by
	 * display position.
	 */
	private final SparseArray<ItemState> items = new SparseArray<ItemState>();

	private float itemMainTextSize = 9.8688f;
	private float itemSubTextSize = 5.9210f;
	private final long backgroundBitmapIds[] = new long[ITEM_STATE_MAX];
	private final Bitmap backgroundBitmaps[] = new Bitmap[ITEM_STATE_MAX];
	/**
	 * Six-slot image arrays per item id, created on the first setItemButtonImage for that id.
	 */
	private final HashMap<Integer, Bitmap[]> buttonImages = new HashMap<Integer, Bitmap[]>();
	/**
	 * Holds only items that have been given an icon. A value may be null.
	 */
	private final HashMap<Integer, Bitmap> itemIcons = new HashMap<Integer, Bitmap>();
	/**
	 * Last offset reported by the remote side. It is sent back when state is replayed.
	 */
	private float scrollOffset = 0;
	private int itemMainTextColor = Color.WHITE;
	private int itemSubTextColor = Color.GRAY;
	private final int[] buttonBackgroundColors = new int[ITEM_STATE_MAX];
	private final int[] buttonTextColors;

	/**
	 * Local record of one item, used to answer getters and to replay the item into a copy or a
	 * resend.
	 */
	private static class ItemState {
		int sortIndex = -1;
		int defaultTextColor = Color.GRAY;
		boolean enabled = true;
		int buttonType = ITEM_BUTTON_NONE;
		String mainText = null;
		String subText = null;
		String buttonText = null;
		boolean selected = false;
		int buttonGroup = -1;
		boolean buttonEnabled = true;
	}

	/**
	 * Creates a new ScupListBox instance over the container if possible.
	 * @param dialog The dialog where the ScupListBox over the container is added.
	 * @param container The parent of the ScupListBox to be created.
	 */
	public ScupListBox(ScupDialog dialog, ScupContainer container) {
		super(dialog, container, 5); //ListBox class id
		buttonBackgroundColors[0] = Color.BLACK;
		// Index 0 is the normal state and index 1 the pressed state, as in
		// setItemBackgroundColor(int[]).
		buttonBackgroundColors[1] = -12698823;
		buttonTextColors = new int[ITEM_BUTTON_STATE_MAX];
		for (int i = 0; i < ITEM_BUTTON_STATE_MAX; i++) {
			buttonTextColors[i] = Color.WHITE;
		}
		// Under older protocols the default listener is registered once at creation.
		// setItemButtonStateChangeListener then only stores the user's listener locally.
		if (getProtocolVersion() <= 1) {
            sendDefaultListenerState();
        }
		// The field initialisers hold different sizes, so these calls see a change and send the
		// sizes to the remote side.
		setItemMainTextSize(8.7212f);
		setItemSubTextSize(8.2894f);
		super.storeBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Creates a new ScupListBox instance not over the container.
	 * @param dialog The dialog where the ScupListBox is added.
	 */
	public ScupListBox(ScupDialog dialog) {
		this(dialog, (ScupContainer) null);
	}

	/**
	 * Creates a new ScupListBox instance not over the container with other ScupListBox.
	 * @param dialog The dialog where the ScupListBox is added.
	 * @param source The ScupListBox to be copied into current instance.
	 */
	public ScupListBox(ScupDialog dialog, ScupListBox source) {
		this(dialog);
		copyFrom(source);
	}

	/**
	 * Creates a new ScupListBox instance over the container with other ScupListBox.
	 * @param dialog The dialog where the ScupListBox is added.
	 * @param container The parent of the ScupListBox to be created.
	 * @param source The ScupListBox to be copied into current instance.
	 */
	public ScupListBox(ScupDialog dialog, ScupContainer container, ScupListBox source) {
		this(dialog, container);
		copyFrom(source);
	}

	/**
	 * Frees the listBox from the container and removes  from the dialog.
	 */
	@Override
	public void destroy() {
		for (int i = 0; i < backgroundBitmapIds.length; i++) {
			backgroundBitmaps[i] = null;
		}
		// After this, state events under protocol version 1 or lower no longer match the default
		// listener in handleCommand, so none are forwarded.
		defaultButtonStateChangeListener = null;
		super.destroy();
	}

	/**
	 * Same class id that the constructor passes to the base class.
	 */
	@Override
	int getClassId() {
		return 5;
	}

	/**
	 * Adds an item to ListBox. The item will be appended to the end.
	 * The item is accessed by an integer ID
	 * and it can be used for several other API methods with the param: itemId.
	 * As default, item's button type is {@link ScupListBox#ITEM_BUTTON_NONE}
     * and item's button text is not set.
     * @param itemId Unique id of the item to be added. It should be non-negative
     * and be unique.
     * @param mainText Primary text to be displayed in the item. Must not be null.
     * @throws IllegalArgumentException If itemId is negative, there is same itemId,
     * mainText is null, or total item count exceeds {@link ScupListBox#ITEM_MAX}
     */
	public void addItem(int itemId, String mainText) {
		addItemInternal(itemId, mainText, false);
	}

	/**
	 * force is used when replaying state. It skips the ITEM_MAX and duplicate checks and reuses an
	 * existing entry, but the add command is still sent.
	 */
	private void addItemInternal(int itemId, String mainText, boolean force) {
		// The check runs before the add, so a list holds at most ITEM_MAX (128) items. The 129th
		// add throws.
		if (items.size() >= ITEM_MAX && force == false) {
			throw new IllegalArgumentException("total item count can not be over than " + ITEM_MAX);
		}
		if (mainText == null) {
			throw new IllegalArgumentException("mainText can not be null");
		}
		if (itemId < 0) {
			throw new IllegalArgumentException("id can not be negative");
		}
		if (force == false) {
			if (items.get(itemId) != null) {
				throw new IllegalArgumentException("The Duplicated item ID");
			}
		}
		ItemState state = items.get(itemId);
		if (force == false && state != null)
			return;

		if (state == null) {
			state = new ItemState();
			state.mainText = mainText;
			items.put(itemId, state);
		}

		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 16);
			com.writeInt(itemId, true);
			com.writeString(mainText, false);
			com.flush();
		}
	}

	/**
	 * Inserts an item to ListBox at the specified position.
     * The item is accessed by an integer ID and it can be used for
     * several other API methods with param:itemId. As default,
     * item's button type is ITEM_BUTTON_NONE and item's button text
     * is not set.
     * @param index Position  to be inserted. It should be nonnegative.
     * @param id Unique id of the item to be added. It should be non-negative
     * and be unique.
     * @param mainText Primary text to be displayed in the item. Must not be null.
     * @throws IllegalArgumentException If id is negative, there is same id,
     * mainText is null, total item count exceeds {@link ScupListBox#ITEM_MAX},
     * or index is negative.
     * @throws IndexOutOfBoundsException If index is over listbox size.
     */
	public void insertItem(int index, int id, String mainText) {
		if (items.size() >= ITEM_MAX) {
			throw new IllegalArgumentException("total item count can not be over than " + ITEM_MAX);
		}
		if (index < 0) {
			throw new IllegalArgumentException("index can not be negative");
		}
		// index may equal the item count, which appends. With 3 items, 0 to 3 are accepted and 4
		// throws.
		if (index > items.size()) {
			throw new IndexOutOfBoundsException("index can not be over than number of total item.");
		}
		if (id < 0) {
			throw new IllegalArgumentException("id can not be negative");
		}
		if (mainText == null) {
			throw new IllegalArgumentException("mainText can not be null");
		}
		if (items.get(id) != null) {
			throw new IllegalArgumentException("The Duplicated item ID");
		}
		// Items are keyed by id. The insertion index is sent to the remote side only and is not
		// kept here.
		ItemState state = items.get(id);
		if (state != null)
			return;

		state = new ItemState();
		state.mainText = mainText;
		items.put(id, state);

		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 17);
			com.writeInt(index, true);
			com.writeInt(id, true);
			com.writeString(mainText, false);
			com.flush();
		}
	}

	/**
	 * Set the icon of the item.
	 * @param itemId Unique id of the item that is the target of icon setting.
     * @param bitmap Bitmap representing item's icon.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public void setItemIcon(int itemId, Bitmap bitmap) {
		setItemIconInternal(itemId, bitmap, false);
	}

	private void setItemIconInternal(int itemId, Bitmap bitmap, boolean force) {
		Bitmap old_bitmap = null;
		if (items.get(itemId) == null) {
			throw new IllegalArgumentException("Invalid item ID");
		}
		// A null placeholder is stored for a new item, so the first call compares against null.
		// Passing null for an item without an icon sends nothing unless forced.
		if (itemIcons.containsKey(itemId)) {
			old_bitmap = itemIcons.get(itemId);
		} else {
			itemIcons.put(itemId, null);
		}

		// The bitmap is registered on every call, even when nothing is sent.
		long itemIconBitmapId = registerBitmap(bitmap);
		// Icons are compared by reference, not by content.
		if (old_bitmap != bitmap || force) {
			itemIcons.put(itemId, bitmap);
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 18);
				com.writeInt(itemId, true);
				com.writeBitmap(itemIconBitmapId, bitmap, false);
				com.flush();
			}
		}
	}

	/**
	 * Set the Icon of the item by using the resource identifier of bitmap drawable.
	 * @param itemId Unique id of the item that is the target of icon setting.
     * @param resId The resource identifier of bitmap drawable of the item.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public void setItemIcon(int itemId, int resId) {
		setItemIcon(itemId, loadBitmap(resId));
	}

	/**
	 * Sets the primary text of the item by using the resource identifier.
	 * @param itemId Unique id of the item that is the target of text setting.
     * @param resId The resource identifier of items primary text.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public void setItemMainText(int itemId, int resId) {
		setItemMainText(itemId, getString(resId));
	}

	/**
	 * Sets the primary text of the item.
	 * @param itemId Unique id of the item that is the target of text setting.
     * @param mainText item's primary text to be set. Must not be null
     * @throws IllegalArgumentException If there is no item for itemId or mainText is null.
	 */
	public void setItemMainText(int itemId, String mainText) {
		setItemMainTextInternal(itemId, mainText, false);
	}

	private void setItemMainTextInternal(int itemId, String mainText,
			boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		if (mainText == null) {
			throw new IllegalArgumentException("mainText can not be null");
		}
		// Sends only when the text differs from the stored one, or when forced.
		if (state.mainText == null || (state.mainText != null && 
				(force || state.mainText.compareTo(mainText) != 0))) {
			state.mainText = mainText;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 19);
				com.writeInt(itemId, true);
				com.writeString(mainText, false);
				com.flush();
			}
		}
	}

	/**
	 * Gets item's primary text.
	 * @param itemId Id of the item to be returned.
     * @return item's primary text.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public String getItemMainText(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.mainText;
	}

	/**
	 * Sets a color of primary text.
	 * @param color A color of primary text of the items. The default value is{@link Color#WHITE }.
	 */
	public void setItemMainTextColor(int color) {
		setItemMainTextColorInternal(color, false);
	}

	private void setItemMainTextColorInternal(int color, boolean force) {
		if (this.itemMainTextColor != color || force) {
			this.itemMainTextColor = color;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 21);
				com.writeInt(color, false);
				com.flush();
			}
		}
	}

	/**
	 * Returns a color of primary text.
	 * @return A color of primary text of the all items.
	 */
	public int getItemMainTextColor() {
		return itemMainTextColor;
	}

	/**
	* Set sub-text of the item by using the resource identifier.
	* @param itemId Unique id of the item that is the target of text setting.
    * @param resId The resource identifier of items sub-text.
    * @throws IllegalArgumentException If there is no item for itemId.
	*/
	public void setItemSubText(int itemId, int resId) {
		setItemSubText(itemId, getString(resId));
	}

	/**
	* Sets the item's secondary text to be displayed in the item.
		* @param itemId Unique id of the item that is the target of text setting.
	   * @param subText item's secondary text to be set. Must not be null
	   * @throws IllegalArgumentException If there is no item for itemId or subText is null.
	*/
	public void setItemSubText(int itemId, String subText) {
		setItemSubTextInternal(itemId, subText, false);
	}

	private void setItemSubTextInternal(int itemId, String subText,
			boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		if (subText == null) {
			throw new IllegalArgumentException("subText can not be null");
		}
		// Sends only when the text differs from the stored one, or when forced.
		if (state.subText == null || (state.subText != null && 
				(force || state.subText.compareTo(subText) != 0))) {
			state.subText = subText;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 22);
				com.writeInt(itemId, true);
				com.writeString(subText, false);
				com.flush();
			}
		}
	}

	/**
	 * Gets item's secondary text.
	 * @param itemId Id of the item to be returned.
     * @return item's secondary text.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public String getItemSubText(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.subText;
	}

	/**
	 * Set a color of secondary text.
	 * @param color A color of secondary text. The default value is {@link Color#GRAY}.
	 */
	public void setItemSubTextColor(int color) {
		setItemSubTextColorInternal(color, false);
	}

	private void setItemSubTextColorInternal(int color, boolean force) {
		if (this.itemSubTextColor != color || force) {
			this.itemSubTextColor = color;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 24);
				com.writeInt(color, false);
				com.flush();
			}
		}
	}

	/**
	 * Returns a color of secondary text.
	 * @return A color of secondary text.
	 */
	public int getItemSubTextColor() {
		return itemSubTextColor;
	}

	/**
	 * Set whether an item is enabled so that the item reacts to user input or not.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param enabled Pass true to be enabled(default value is true), false to be disabled.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public void setItemEnabled(int itemId, boolean enabled) {
		setItemEnabledInternal(itemId, enabled, false);
	}

	private void setItemEnabledInternal(int itemId, boolean enabled,
			boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		// Unchanged values send nothing unless forced.
		if (!force && state.enabled == enabled) {
			return;
		}
		state.enabled = enabled;
		Communicator com = getCommunicator();
		if (com != null) {
			byte flag = (byte) (enabled ? 1 : 0);
			com.beginCommand(getDialogId(), getId(), 5, 25);
			com.writeInt(itemId, true);
			com.writeByte(flag, false);
			com.flush();
		}
	}

	/**
	 * Returns <code>true</code> if this item is enabled, <code>false</code> otherwise.
	 * The default value of the enabled property is <code>true</code>.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @return yes if this item is enabled, no otherwise.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public boolean isItemEnabled(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.enabled;
	}

	/**
	 * Sets the type of the item button. The default is <code>ITEM_BUTTON_NONE(0)</code>.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param buttonType type to be set. It should be one of the ITEM_BUTTON_* values
     * @throws IllegalArgumentException If there is no item for itemId or type is not one of the
     * ITEM_BUTTON_* values.
	 */
	public void setItemButtonType(int itemId, int buttonType) {
		setItemButtonTypeInternal(itemId, buttonType, false);
	}

	private void setItemButtonTypeInternal(int itemId, int buttonType,
			boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		// Accepts 0 to 6. ITEM_BUTTON_MAX (7) is rejected.
		if (buttonType < 0 || buttonType >= ITEM_BUTTON_MAX)
			throw new IllegalArgumentException("type is invalid");

		if (force || state.buttonType != buttonType) {
			state.buttonType = buttonType;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 26);
				com.writeInt(itemId, true);
				com.writeByte((byte) buttonType, false);
				com.flush();
			}
		}
	}

	/**
	 * Gets the type of the item button.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @return the type of the item button.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public int getItemButtonType(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.buttonType;
	}

	/**
	 * Sets the item button text by using the resource identifier.
	 * By this method, the button type will set to the <code>ITEM_BUTTON_TEXT(4)</code> automatically.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param resId The resource identifier of the button text of the item.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public void setItemButtonText(int itemId, int resId) {
		setItemButtonText(itemId, getString(resId));
	}

	/**
	 * Sets the item button text. The button type will set to the
	 * <code>ITEM_BUTTON_TEXT(4)</code> automatically.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param text item button's text to be set.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public void setItemButtonText(int itemId, String text) {
		setItemButtonTextInternal(itemId, text, false);
	}

	private void setItemButtonTextInternal(int itemId, String text, boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		// Clearing text that was never set is a no-op and leaves the button type alone.
		if (text == null && state.buttonText == null) {
			return;
		}
		// Uses the public setter without force, so a type change is sent only when the type
		// differs.
		setItemButtonType(itemId, ITEM_BUTTON_TEXT);
		if (state.buttonText == null || (state.buttonText != null && 
				(force || !state.buttonText.equals(text)))) {
			state.buttonText = text;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 27);
				com.writeInt(itemId, true);
				com.writeString(text != null ? text : "", false);
				com.flush();
			}
		}
	}

	/**
	 * Gets the item button text.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @return the item button text.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public String getItemButtonText(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.buttonText;
	}

	/**
	 * Sets the color of the text of the item button by using a color value.<p>
	 * The color is used for all button states. Default of all item button
	 * colors are Color.WHITE.
	 * @param color A color of item button's text to be set.
	 */
	public void setItemButtonTextColor(int color) {
		// The same color is used for all six button states.
		int[] colors = { color, color, color, color, color, color };
		setItemButtonTextColorInternal(colors, false);
	}

	/**
	 * Sets the colors of the text of the item button, one for each of the six
	 * button states. Default of all item button colors are {@link Color#WHITE }.
	 * @param colors The six colors of item button's text to be set.
	 * @throws IllegalArgumentException If colors is null or its size is not 6.
	 */
	public void setItemButtonTextColor(int[] colors) {
		setItemButtonTextColorInternal(colors, false);
	}

	/**
	 * Exactly six colors, one per ITEM_BUTTON_STATE_* value from NORMAL (0) to SELECT_DISABLE (5).
	 * The values are copied into this list's own array, and they are sent only if one differs or
	 * force is set.
	 */
	private void setItemButtonTextColorInternal(int[] colors, boolean force) {
		if (colors == null
				|| (colors != null && colors.length != ITEM_BUTTON_STATE_MAX)) {
			throw new IllegalArgumentException("Array size of color must be 6");
		}
		boolean same = true;
		for (int i = 0; i < ITEM_BUTTON_STATE_MAX; i++) {
			if (buttonTextColors[i] != colors[i])
				same = false;
			buttonTextColors[i] = colors[i];
		}
		if (same == false || force == true) {
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 30);
				com.writeIntArray(colors, false);
				com.flush();
			}
		}
	}

	/**
	 * Returns the array of colors of item button's text.
	 * @return the array of colors of item button's text.
	 */
	public int[] getItemButtonTextColor() {
		// Returns the stored array itself. Writing into it changes the stored colors without
		// sending them.
		return buttonTextColors;
	}

	/**
	 * Sets whether item button is selected or not. Selecting a button deselects
	 * the other buttons of the same button group.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param selected item button will have selected look
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public void setItemButtonSelected(int itemId, boolean selected) {
		setItemButtonSelectedInternal(itemId, selected, false);
	}

	private void setItemButtonSelectedInternal(int itemId, boolean selected,
			boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		// The selection is sent even when unchanged. When selecting, other items in the same group
		// (not -1) are cleared locally only. No command is sent for them.
		state.selected = selected;
		// force skips group clearing, so replayed states are kept exactly as recorded.
		if (!force && state.buttonGroup != -1) {
			if (selected) {
				for (int i = 0; i < items.size(); i++) {
					ItemState s = items.valueAt(i);
					if (s != null && s != state
							&& s.buttonGroup == state.buttonGroup) {
						s.selected = false;
					}
				}
			}
		}
		Communicator com = getCommunicator();
		if (com != null) {
			byte flag = (byte) (selected ? 1 : 0);
			com.beginCommand(getDialogId(), getId(), 5, 31);
			com.writeInt(itemId, true);
			com.writeByte(flag, false);
			com.flush();
		}
	}

	/**
	 * Returns <code>true</code> if this item button is selected, <code>false</code> otherwise.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @return yes item button will have selected look, no otherwise.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public boolean isItemButtonSelected(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.selected;
	}

	/**
	 * Sets whether an item button is enabled to react to user input or not.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param enabled item button will be enabled, false to be disabled.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public void setItemButtonEnabled(int itemId, boolean enabled) {
		setItemButtonEnabledInternal(itemId, enabled, false);
	}

	private void setItemButtonEnabledInternal(int itemId, boolean enabled,
			boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}

		if (state.buttonEnabled != enabled || force) {
			state.buttonEnabled = enabled;

			Communicator com = getCommunicator();
			if (com != null) {
				byte flag = (byte) (enabled ? 1 : 0);
				com.beginCommand(getDialogId(), getId(), 5, 47);
				com.writeInt(itemId, true);
				com.writeByte(flag, false);
				com.flush();
			}
		}
	}

	/**
	 * Returns <code>true</code> if this item button is enabled, <code>false</code> otherwise.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @return yes item button will have enabled look, no otherwise.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public boolean isItemButtonEnabled(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.buttonEnabled;
	}

	/**
	 * Sets the item button group of the item.<p>
	 * Default group of all Items is <code>-1</code>.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @param group The button group to be set.
     * @throws IllegalArgumentException If there is no item for itemId.
	 */
	public void setItemButtonGroup(int itemId, int group) {
		setItemButtonGroupInternal(itemId, group, false);
	}

	private void setItemButtonGroupInternal(int itemId, int group, boolean force) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		if (state.buttonGroup != group || force) {
			state.buttonGroup = group;
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 32);
				com.writeInt(itemId, true);
				com.writeInt(group, false);
				com.flush();
			}
		}
	}

	/**
	 * Gets the item button group of the item.
	 * @param itemId Unique id of the item, it should be non-negative.
     * @return item button group.
     * @throws IllegalArgumentException If there is no item for itemId
	 */
	public int getItemButtonGroup(int itemId) {
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		return state.buttonGroup;
	}

	/**
	 * Sets the images of the item button by using Bitmap.
	 * Six images are set according to the states of button.
	 * Identify the item by using an item identifier.
	 * The type of the item button is set to {@link ScupListBox#ITEM_BUTTON_USER} automatically.
	 * @param itemId Unique id of the item, it should be non-negative.
	 * @param bitmap The array of bitmap of item button.
	 * @throws IllegalArgumentException If there is no item for itemId or the array size is not 6.
	 */
	public void setItemButtonImage(int itemId, Bitmap bitmap[]) {
		setItemButtonImageInternal(itemId, bitmap, false);
	}

	private void setItemButtonImageInternal(int itemId, Bitmap[] bitmap,
			boolean force) {
		if (bitmap == null
				|| (bitmap != null && bitmap.length != ITEM_BUTTON_STATE_MAX)) {
			throw new IllegalArgumentException("Array size of bitmap must be 6");
		}
		ItemState state = items.get(itemId);
		if (state == null) {
			throw new IllegalArgumentException("Invalid item id");
		}
		// The type becomes ITEM_BUTTON_USER on every call, before the images are compared.
		setItemButtonType(itemId, ITEM_BUTTON_USER);

		// This list keeps its own six-slot array per item. The caller's array is copied into it
		// element by element, not stored.
		Bitmap[] oldBitmap = buttonImages.get(itemId);
		if (oldBitmap == null) {
			oldBitmap = new Bitmap[ITEM_BUTTON_STATE_MAX];
			for (int i = 0; i < ITEM_BUTTON_STATE_MAX; i++) {
				oldBitmap[i] = null;
			}
			buttonImages.put(itemId, oldBitmap);
		}

		final int n = bitmap.length;
		int[] ids = new int[n];
		boolean same = true;
		for (int i = 0; i < n; i++) {
			ids[i] = (int) registerBitmap(bitmap[i]);
			// Images are compared by content with sameAs. An empty slot always counts as a change.
			if (oldBitmap[i] == null) {
				same = false;
			} else if (oldBitmap[i] != null) {
				if (!oldBitmap[i].sameAs(bitmap[i])) {
					same = false;
				}
			}
		}
		if (same == false || force == true) {
			for (int i = 0; i < n; i++) {
				oldBitmap[i] = bitmap[i];
			}
			buttonImages.put(itemId, oldBitmap);

			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 33);
				com.writeInt(itemId, true);
				com.writeBitmaps(ids, bitmap, false);
				com.flush();
			}
		}
	}

    /**
     * Set an image of {@link ScupListBox#ITEM_BUTTON_USER} as a drawable resource of button images.
     * Six images should be set according to button state. Each image is for one state.
     * Identify an item button by an item identifier which you already set.
     * </br></br>
     * The button state of an item button consists of 2 main states and each of them has three sub-states:
     * the released state, the pushed state, and the disabled state.
     *
     * @param itemId Unique id of the item, it should be non-negative.
     * @param resId An array of six drawable resource of button images.
     * @throws IllegalArgumentException If there is no item for itemId or the array size is not 6.
     */
	public void setItemButtonImage(int itemId, int[] resId) {
		// The array is checked before any bitmap is loaded, so a wrong size loads nothing.
		if (resId == null
				|| (resId != null && resId.length != ITEM_BUTTON_STATE_MAX)) {
			throw new IllegalArgumentException("Array size of bitmap must be 6");
		}
		final int n = resId.length;
		Bitmap[] bitmap = new Bitmap[n];
		for (int i = 0; i < n; i++) {
			bitmap[i] = loadBitmap(resId[i]);
		}
		setItemButtonImage(itemId, bitmap);
	}

    /**
     * Sets the background image by using a bitmap.
     *
     * @param bitmap A background image to be shown.
     */
	public void setItemBackgroundImage(Bitmap bitmap) {
		setItemBackgroundImageInternal(bitmap, false);
	}

	private void setItemBackgroundImageInternal(Bitmap bitmap, boolean force) {
		// One bitmap serves both the normal and the pressed state.
		Bitmap images[] = { bitmap, bitmap };
		setItemBackgroundImagesInternal(images, force);
	}

    /**
     * Sets the background images of the item.
     *
     * @param bitmap image of item list to be set. The array of the size must
     * be 2. First bitmap will be for normal state. Second is for pressed state.
     * @throws IllegalArgumentException If bitmap is null or its size is not 2.
     */
	public void setItemBackgroundImage(Bitmap[] bitmap) {
		setItemBackgroundImagesInternal(bitmap, false);
	}

	private void setItemBackgroundImagesInternal(Bitmap[] bitmap, boolean force) {
		if (bitmap == null
				|| (bitmap != null && bitmap.length != ITEM_STATE_MAX)) {
			throw new IllegalArgumentException("Array size of bitmap must be 2");
		}
		int ids[] = new int[bitmap.length];
		boolean isEqual = true;
		// Background images are compared by their registered ids, not by the bitmaps themselves.
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (int) registerBitmap(bitmap[i]);
			if (backgroundBitmapIds[i] != ids[i]) {
				isEqual = false;
			}
		}

		if (force || !isEqual) {
			for (int i = 0; i < ids.length; i++) {
				backgroundBitmapIds[i] = ids[i];
				backgroundBitmaps[i] = bitmap[i];
			}
			Communicator com = getCommunicator();
			if (com != null) {
				com.beginCommand(getDialogId(), getId(), 5, 36);
				com.writeBitmaps(ids, bitmap, false);
				com.flush();
			}
		}
	}

    /**
     * Set an image of item's background as a drawable resource which is converted to {@link Bitmap} object.
     *
     * @param resId The resource identifier of drawable background.
     */
	public void setItemBackgroundImage(int resId) {
		setItemBackgroundImage(loadBitmap(resId));
	}

    /**
     * Set images of item's background as drawable resources which are converted to {@link Bitmap} object.
     * From the array, First picture will be for normal state. Second image is for pressed state.
     *
     * @param resId The resource identifiers of drawable background. The array of the size must be 2.
     * @throws IllegalArgumentException If resId is null or its size is not 2.
     */
	public void setItemBackgroundImage(int[] resId) {
		// The array is checked before any bitmap is loaded.
		if (resId == null
				|| (resId != null && resId.length != ITEM_STATE_MAX)) {
			throw new IllegalArgumentException("Array size of bitmap must be 2");
		}
		Bitmap[] bitmap = new Bitmap[resId.length];
		for (int i = 0; i < bitmap.length; i++) {
			bitmap[i] = loadBitmap(resId[i]);
		}
		setItemBackgroundImage(bitmap);
	}

    /**
     * Set a color of item's background for both normal and pressed state.
     *
     * @param color A color of item's background to be set.
     */
	public void setItemBackgroundColor(int color) {
		// Sets both states and always sends, with no change check.
		buttonBackgroundColors[1] = buttonBackgroundColors[0] = color;
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 38);
			com.writeInt(color, false);
			com.flush();
		}
	}

    /**
     * Set a color of item's background as an integer array.
     * First color is for normal state. Second is for pressed state.
     *
     * @param color A color of item's background to be set. The array of the size must
     * be 2. First number will be for normal state. Second is for pressed state.
     * @throws IllegalArgumentException If color is null or its size is not 2.
     */
	public void setItemBackgroundColor(int[] color) {
		// Always sends. Index 0 is the normal state and index 1 the pressed state.
		if (color == null
				|| (color != null && color.length != ITEM_STATE_MAX)) {
			throw new IllegalArgumentException("Array size of color must be 2");
		}

		buttonBackgroundColors[0] = color[0];
		buttonBackgroundColors[1] = color[1];
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 39);
			com.writeIntArray(color, false);
			com.flush();
		}
	}

    /**
     * Set an click listener to ListBox which has listeners of item clicking.
     *
     * @param listener An listener object that is notified when an item is clicked.
     */
	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 40);
			// The hash identifies the listener in incoming click events, and 0 means none. Events
			// are matched against it in handleCommand.
			com.writeInt((listener != null) ? listener.hashCode() : 0, false);
			com.flush();
		}
	}

    /**
     * Registers a listener to receive events when the state of an item button changes.
     *
     * @param listener The listener that will run.
     */
	public void setItemButtonStateChangeListener(ItemButtonStateChangeListener listener) {
		// Both branches store the listener, but only protocol version 2 and later register its
		// hash remotely. A null listener sends 0.
		if (getProtocolVersion() <= 1) {
            buttonStateChangeListener = listener;
        } else {
            buttonStateChangeListener = listener;

            Communicator com = getCommunicator();
            if (com != null) {
                com.beginCommand(getDialogId(), getId(), 5, 48);
                com.writeInt((buttonStateChangeListener != null) ? buttonStateChangeListener.hashCode() : 0, false);
                com.flush();
            }
        }
	}

	// Older protocols always register the default listener; events are forwarded to the user's listener.
	private void sendDefaultListenerState() {
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 48);
			com.writeInt((defaultButtonStateChangeListener != null) ? defaultButtonStateChangeListener.hashCode() : 0, false);
			com.flush();
		}
	}

    /**
     * Removes an item of which id equals to itemId from ListBox.
     *
     * @param itemId Unique id of the item, it should be non-negative.
     * @throws IllegalArgumentException if there is no item for itemId
     */
	public void removeItem(int itemId) {
		// An unknown id throws before anything is removed. The icon and button images of the item
		// are dropped together with it.
		if (items.get(itemId) == null) {
			throw new IllegalArgumentException("Invalid item ID");
		}
		items.remove(itemId);
		itemIcons.remove(itemId);
		buttonImages.remove(itemId);
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 42);
			com.writeInt(itemId, false);
			com.flush();
		}
	}

    /**
     * Removes all items from ListBox. After the method will have no item in it.
     */
	public void removeItemAll() {
		items.clear();
		itemIcons.clear();
		buttonImages.clear();
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 43);
			// This command carries no arguments. endCommand is called in place of a final write.
			com.endCommand();
			com.flush();
		}
	}

    /**
     * Sets the size of the primary text of the ListBox items.
     *
     * @param size A size of primary text of the ListBox items to be set.
     * @throws IllegalArgumentException If size is less or equal to 0 or
     * bigger than 70
     */
	public void setItemMainTextSize(float size) {
		setItemMainTextSizeInternal(size, false);
	}

	private void setItemMainTextSizeInternal(float size, boolean force) {
		// Valid sizes are above 0 and up to 70 inclusive. For example, 70 is accepted, while 0 and
		// 70.01 throw.
		if (size <= 0.0f || size > 70.0f) {
			throw new IllegalArgumentException("size should be more than 0"
					+ " ~ ScupWidgetBase.TEXT_SIZE_MAX value.");
		}

		if (force || itemMainTextSize != size) {
			itemMainTextSize = size;
			Communicator com = getCommunicator();
			if (com != null) {
				// Protocols below 2 take the size as an int produced by scaleFloat under a
				// different command. Later protocols take the raw float.
				if (getProtocolVersion() < 2) {
                    com.beginCommand(getDialogId(), getId(), 5, 45);
                    com.writeInt((int) scaleFloat(itemMainTextSize), false);
                } else {
                    com.beginCommand(getDialogId(), getId(), 5, 49);
                    com.writeFloat(itemMainTextSize, false);
                }
				com.flush();
			}
		}
	}

    /**
     * Get a size of primary text of items on ListBox.
     *
     * @return A size of primary text of the ListBox items.
     */
	public float getItemMainTextSize() {
		return itemMainTextSize;
	}

    /**
     * Sets the size of the secondary text of the ListBox items.
     *
     * @param size A size of secondary text of the ListBox items to be set.
     * @throws IllegalArgumentException If size is less or equal to 0 or
     * bigger than 70
     */
	public void setItemSubTextSize(float size) {
		setItemSubTextSizeInternal(size, false);
	}

	private void setItemSubTextSizeInternal(float size, boolean force) {
		if (size <= 0.0f || size > 70.0f) {
			throw new IllegalArgumentException("size should be more than 0"
					+ " ~ ScupWidgetBase.TEXT_SIZE_MAX value.");
		}

		if (force || itemSubTextSize != size) {
			itemSubTextSize = size;
			Communicator com = getCommunicator();
			if (com != null) {
				if (getProtocolVersion() < 2) {
                    com.beginCommand(getDialogId(), getId(), 5, 46);
                    com.writeInt((int) scaleFloat(itemSubTextSize), false);
                } else {
                    com.beginCommand(getDialogId(), getId(), 5, 50);
                    com.writeFloat(itemSubTextSize, false);
                }
				com.flush();
			}
		}
	}

    /**
     * Get a size of secondary text of items on ListBox.
     *
     * @return A size of secondary text of the ListBox items.
     */
	public float getItemSubTextSize() {
		return itemSubTextSize;
	}

	private void sendScrollOffset(float offset) {
		Communicator com = getCommunicator();
		if (com != null) {
			com.beginCommand(getDialogId(), getId(), 5, 51);
			com.writeFloat(offset, true);
			com.flush();
		}
	}

	/**
	 * Decodes one command addressed to this list and returns the offset just past what it read.
	 * Each value is preceded by a one-byte type tag: 3 for int, 1 for byte/bool, 5 for float.
	 */
	@Override
	int handleCommand(int controlId, int classId, final int funcId, final ByteBuffer byteBuffer, int offset) {
		int type;
		// Commands for other controls are left unread, so the caller gets the same offset back.
		if (controlId != getId())
			return offset;

		switch (classId) {
		case 5: // ScupListBox
			switch (funcId) {
			// Consumes 7 bytes: an int tag and 4-byte id, then a bool tag and 1-byte value. This
			// updates the stored selection only and notifies no listener. An unknown id is
			// ignored.
			case 3: // item button selection changed
				type = Communicator.readType(byteBuffer, offset++); // int
				if (type != 3) {
					// On a tag mismatch the remaining fields are not read. The returned offset
					// then points just after the mismatched tag.
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				int itemId = Communicator.readInt(byteBuffer, offset);
				offset += 4;

				type = Communicator.readType(byteBuffer, offset++); // bool
				if (type != 1) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				byte selectedFlag = Communicator.readByte(byteBuffer, offset++);

				boolean isSelected = (selectedFlag != 0) ? true : false;
				ItemState item = items.get(itemId);
				if (item != null) {
					item.selected = isSelected;
				}
				break;

			case 4: // scroll offset
				type = Communicator.readType(byteBuffer, offset++); // float
				if (type != 5) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				scrollOffset = Communicator.readFloat(byteBuffer, offset);
				offset += 4;
				break;

			// Both events share one layout of 19 bytes. That is: tag + int listener hash (5), tag
			// + byte kind (2), tag + int item id (5), tag + int button type (5), and tag + bool
			// selected (2).
			case 48: // item button state change
			case 41: // item click
				type = Communicator.readType(byteBuffer, offset++); // int
				if (type != 3) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				int listenerId = Communicator.readInt(byteBuffer, offset);
				offset += 4;

				type = Communicator.readType(byteBuffer, offset++); // byte
				if (type != 1) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				byte kind = Communicator.readByte(byteBuffer, offset++);

				type = Communicator.readType(byteBuffer, offset++); // int
				if (type != 3) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				int itemIndex = Communicator.readInt(byteBuffer, offset);
				offset += 4;

				type = Communicator.readType(byteBuffer, offset++); // int
				if (type != 3) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				int buttonType = Communicator.readInt(byteBuffer, offset);
				offset += 4;

				type = Communicator.readType(byteBuffer, offset++); // bool
				if (type != 1) {
					Log.e("CUP", "Command interpreter error. " + classId + ", " + funcId);
					break;
				}
				byte checkedFlag = Communicator.readByte(byteBuffer, offset++);

				boolean isCheck = (checkedFlag == 0) ? false : true;
				// A click is delivered only if it carries the hash of the listener currently set
				// and the kind byte is 0. Events tagged for a listener that has since been
				// replaced are dropped.
				if (funcId == 41) {
					if (itemClickListener != null
							&& itemClickListener.hashCode() == listenerId
							&& kind == 0) {
						itemClickListener.onClick(this, itemIndex, buttonType, isCheck);
					}
				} else {
					// The stored selection is updated before the listener check, so it follows the
					// remote side even when no listener is called.
					ItemState itemState = items.get(itemIndex);
					if (itemState != null) {
						itemState.selected = isCheck;
					}

                    // Old protocols tag events with the default listener's hash, and they are
                    // forwarded to the user's listener. Newer ones tag them with the user
                    // listener's own hash. In both cases only kind 1 is delivered.
                    if (getProtocolVersion() <= 1) {
                        if (defaultButtonStateChangeListener != null
                                && defaultButtonStateChangeListener.hashCode() == listenerId) {
                            if (kind == 1) {
                                if (buttonStateChangeListener != null) {
                                    buttonStateChangeListener.onStateChange(this, itemIndex, buttonType, isCheck);
                                }
                            }
                        }
                    } else {
                        if (buttonStateChangeListener != null && buttonStateChangeListener.hashCode() == listenerId) {
                            if (kind == 1) {
                                buttonStateChangeListener.onStateChange(this, itemIndex, buttonType, isCheck);
                            }
                        }
                    }
				}
				break;

			default:
				Log.e("CUP", "Command interpreter error.(func id is invalid) "
						+ classId + ", " + funcId);
				break;
			}
			break;

		default:
			Log.e("CUP", "Dispatch failed. classId = 5, dispatch classId = "
					+ classId);
			break;
		}
		return offset;
	}

	/**
	 * Replays a source list's state through the internal setters. With force false (copyFrom) a
	 * command is sent only where a value differs from this list's current value. With force true
	 * (resendState, where source is this list) every recorded value is sent again. The order of
	 * the calls matters, as noted at each step below.
	 */
	private void copyState(ScupListBox source, boolean force) {
		setItemMainTextColorInternal(source.itemMainTextColor, force);
		setItemSubTextColorInternal(source.itemSubTextColor, force);
		setItemBackgroundImagesInternal(source.backgroundBitmaps, force);
		setItemMainTextSizeInternal(source.itemMainTextSize, force);
		setItemSubTextSizeInternal(source.itemSubTextSize, force);
		setItemBackgroundColor(source.buttonBackgroundColors);
		setItemClickListener(source.itemClickListener);
		
		// Under protocol version 1 or lower, only the default listener is registered remotely. The
		// user's state-change listener is never sent.
		if (getProtocolVersion() <= 1) {
            sendDefaultListenerState();
        } else {
            setItemButtonStateChangeListener(source.buttonStateChangeListener);
        }
		
		for (int i = 0; i < source.items.size(); i++) {
			ItemState s = source.items.valueAt(i);
			int key = source.items.keyAt(i);
			if (s != null) {
				addItemInternal(key, s.mainText, force);
				if (s.subText != null) {
				    setItemSubTextInternal(key, s.subText, force);
				}
				// Enabled is the default for a new item, so only disabled items need a command.
				if (!s.enabled) {
					setItemEnabledInternal(key, s.enabled, force);
				}
				if (s.buttonText != null) {
					setItemButtonTextInternal(key, s.buttonText, force);
				}
				// Must come after the button text. setItemButtonTextInternal always switches the
				// type to ITEM_BUTTON_TEXT, and this call puts back the type the source actually
				// had.
				setItemButtonTypeInternal(key, s.buttonType, force);
			}
		}
		// Icons come after the items, because setItemIconInternal throws for an unknown id. Icons
		// are always forced, so each one is sent even when this list already holds the same
		// bitmap, as it does when resending its own state.
		for (int key : source.itemIcons.keySet()) {
			setItemIconInternal(key, source.itemIcons.get(key), true);
		}
		for (int i = 0; i < source.items.size(); i++) {
			ItemState s = source.items.valueAt(i);
			int key = source.items.keyAt(i);
			if (s != null) {
				// Selection is copied before button groups on purpose. The new items still have
				// group -1 at this point, so selecting one cannot deselect its peers, and each
				// item keeps the source's selected flag.
				if (s.selected) {
				    setItemButtonSelectedInternal(key, s.selected, force);
				}
				if (!s.buttonEnabled) {
				    setItemButtonEnabledInternal(key, s.buttonEnabled, force);
				}
				if (s.buttonText != null) {
				    setItemButtonTextInternal(key, s.buttonText, force);
				}
				setItemButtonTypeInternal(key, s.buttonType, force);
				// -1 is the default group, so only items with a group are sent.
				if (s.buttonGroup != -1) {
				    setItemButtonGroupInternal(key, s.buttonGroup, force);
				}
			}
		}
		// Runs after the type loop. setItemButtonImageInternal switches the type to
		// ITEM_BUTTON_USER for every item that has images, so each item's type is set again.
		for (int key : source.buttonImages.keySet()) {
			int type = source.items.get(key).buttonType;
			setItemButtonImageInternal(key, source.buttonImages.get(key), force);
			setItemButtonTypeInternal(key, type, force);
		}
		setItemButtonTextColorInternal(source.buttonTextColors, force);
		// Sends this list's own last reported offset, not the source's.
		sendScrollOffset(scrollOffset);
	}

	/**
	 * Copying from itself with force true resends every stored value. addItemInternal then reuses
	 * the existing entries instead of rejecting them as duplicates or over ITEM_MAX.
	 */
	@Override void resendState() {
		super.resendState();
		copyState(this, true);
	}

	private void copyFrom(ScupListBox source) {
		super.copyFrom(source);
		// The base state is copied first, then the list-specific state without force, so only
		// values that differ from the new list's defaults are sent.
		copyState(source, false);
	}
}
