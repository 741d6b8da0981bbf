/*
 * Drives the list box, thumbnail strip, spinner and container through their public setters, then
 * reads back from gear the commands each widget sent. It also feeds events to the widgets and
 * checks what their listeners add to heard, in order. sent(gear, widget, n) returns the values of
 * a command with code n sent for that widget. Most event(...) calls carry an id read back from
 * such a sent command, so a test sets up the widget and its listeners before it fires events at
 * them. The refusal tests check which exception each bad argument raises.
 */
package com.samsung.android.sdk.cup;

import static com.samsung.android.sdk.cup.Wearer.event;
import static com.samsung.android.sdk.cup.Wearer.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.samsung.android.sdk.cup.ScupServiceStandIn.Values;

import org.junit.Test;

import java.util.Arrays;

/** The list box, the thumbnail strip, the spinner and the container. */
public class ScupListWidgetsTest extends WidgetTestBase {
    /**
     * One-pixel bitmap used as an icon; the icon commands are matched against its
     * Wearer.pictureKey, not against the bitmap itself.
     */
    private final Bitmap icon = Bitmap.createBitmap(new int[] { 0xff336699 }, 1, 1, Bitmap.Config.ARGB_8888);

    @Test
    public void aListBoxShowsItsItemsAndHearsClicksAndButtonChanges() throws Exception {
        ScupListBox list = new ScupListBox(dialog);
        list.addItem(1, "One");
        list.addItem(2, "Two");
        list.setItemMainText(2, "Second");
        list.setItemSubText(1, "first");
        list.setItemIcon(1, icon);
        list.setItemButtonType(2, ScupListBox.ITEM_BUTTON_CHECK);
        list.show();
        list.setItemClickListener((l, item, type, selected) -> heard.add("click " + item));
        list.setItemButtonStateChangeListener((l, item, type, selected) -> heard.add(
                "button " + item + " " + type + " " + selected));

        // Main texts are shown in item order, and item 2 already shows the text that replaced its
        // original one.
        assertEquals(Arrays.asList("One", "Second"), gear.texts(dialog.getId()));
        // Command 22 carries the item id followed by the sub text.
        Values subText = sent(gear, list, 22);
        assertEquals(1, subText.nextInt());
        assertEquals("first", subText.nextString());
        // Command 18 carries the item id followed by the picture key of the icon.
        Values iconSent = sent(gear, list, 18);
        assertEquals(1, iconSent.nextInt());
        assertEquals(Wearer.pictureKey(icon), iconSent.nextInt());
        // Command 26 carries the item id and then the button type as a byte.
        Values buttonType = sent(gear, list, 26);
        assertEquals(2, buttonType.nextInt());
        assertEquals(ScupListBox.ITEM_BUTTON_CHECK, buttonType.nextByte());

        // The id read from command 40 goes back with event type 41, and the click listener
        // receives item 1.
        event(gear, list, 41, sent(gear, list, 40).nextInt(), (byte) 0, 1, 0, (byte) 0);
        // Event 48 reuses the id from the list's own command 48 and reports item 2, type 1 and a
        // selected flag of 1. The list also records that selection, as isItemButtonSelected(2)
        // shows below.
        event(gear, list, 48, sent(gear, list, 48).nextInt(), (byte) 1, 2, 1, (byte) 1);
        assertEquals(Arrays.asList("click 1", "button 2 1 true"), heard);
        assertTrue(list.isItemButtonSelected(2));
        assertEquals("first", list.getItemSubText(1));

        list.setItemButtonText(2, "OK");
        // A null button text is accepted and goes out as an empty string, overwriting the earlier
        // OK.
        list.setItemButtonText(2, null);
        Values buttonText = sent(gear, list, 27);
        assertEquals(2, buttonText.nextInt());
        assertEquals("", buttonText.nextString());

        // Removing item 1 drops its text from what the dialog shows.
        list.removeItem(1);
        assertEquals(Arrays.asList("Second"), gear.texts(dialog.getId()));
    }

    @Test
    public void selectingAnItemButtonDeselectsTheOthersOfItsGroup() {
        // Items 1 and 2 share button group 5 and item 3 is in none, so selecting 2 clears 1 but
        // leaves 3 selected.
        ScupListBox list = new ScupListBox(dialog);
        list.addItem(1, "One");
        list.addItem(2, "Two");
        list.addItem(3, "Three");
        list.setItemButtonGroup(1, 5);
        list.setItemButtonGroup(2, 5);
        list.setItemButtonSelected(1, true);
        list.setItemButtonSelected(3, true);

        list.setItemButtonSelected(2, true);

        assertFalse(list.isItemButtonSelected(1));
        assertTrue(list.isItemButtonSelected(3));
    }

    @Test
    public void aListBoxRefusesBadItems() {
        ScupListBox list = new ScupListBox(dialog);
        list.addItem(1, "One");
        // A duplicate id, a negative id and null text are refused on add.
        assertThrows(IllegalArgumentException.class, () -> list.addItem(1, "Again"));
        assertThrows(IllegalArgumentException.class, () -> list.addItem(-1, "Negative"));
        assertThrows(IllegalArgumentException.class, () -> list.addItem(2, null));
        // Setters address items by id, so an id that was never added is refused.
        assertThrows(IllegalArgumentException.class, () -> list.setItemMainText(9, "Missing"));
        assertThrows(IllegalArgumentException.class, () -> list.setItemButtonType(1, 7));
        assertThrows(IllegalArgumentException.class, () -> list.setItemMainTextSize(0f));
        assertThrows(IllegalArgumentException.class, () -> list.setItemButtonImage(1, new Bitmap[5]));
        // On a one-item list these insert arguments raise IndexOutOfBoundsException rather than
        // IllegalArgumentException.
        assertThrows(IndexOutOfBoundsException.class, () -> list.insertItem(3, 4, "Far"));
        // Item 1 already exists, so ids 2 through ITEM_MAX fill the list to ITEM_MAX items, and
        // the next add is refused even though its id is new.
        for (int i = 2; i <= ScupListBox.ITEM_MAX; i++)
            list.addItem(i, "Item");
        assertThrows(IllegalArgumentException.class, () -> list.addItem(500, "Too many"));
    }

    @Test
    public void anOlderServiceGetsListTextSizesAsScaledInts() {
        gear.queries.put("VERSIONCODE", "1");
        // The dialog is rebuilt after VERSIONCODE is set to 1, so the list below is created under
        // that setting.
        dialog = Wearer.dialog();
        ScupListBox list = new ScupListBox(dialog);

        list.setItemMainTextSize(10f);

        // A size of 10f goes out as the int 12 under command 45, and no command 49 is recorded for
        // the list.
        assertEquals(12, sent(gear, list, 45).nextInt());
        assertNull(gear.last(dialog.getId(), list.getId(), 5, 49));
    }

    @Test
    public void aThumbnailStripFocusesAndHearsClicks() throws Exception {
        ScupThumbnailListBox strip = new ScupThumbnailListBox(dialog);
        strip.addItem(4, icon);
        strip.addItem(7, icon);
        // Focusing item 7 sends its id under command 22; command 16 carries the id of the item
        // added last and its bitmap key.
        strip.setFocusItem(7);
        strip.setClickListener((s, item) -> heard.add("click " + item));

        Values item = sent(gear, strip, 16);
        assertEquals(7, item.nextInt());
        assertEquals(Wearer.pictureKey(icon), item.nextInt());
        assertEquals(7, sent(gear, strip, 22).nextInt());

        // A click on item 4 reaches the listener and also moves the focus from 7 to 4.
        event(gear, strip, 2, sent(gear, strip, 21).nextInt(), (byte) 0, 4);
        assertEquals(Arrays.asList("click 4"), heard);
        assertEquals(4, strip.getFocusItem());
    }

    @Test
    public void removingTheFocusedLastThumbnailFocusesTheFirst() {
        ScupThumbnailListBox strip = new ScupThumbnailListBox(dialog);
        strip.addItem(5, icon);
        strip.addItem(7, icon);
        strip.addItem(9, icon);
        strip.setFocusItem(9);

        // Item 9 is last and focused, so focus moves to the first item, 5, rather than to its
        // neighbour 7. Command 18 carries the removed id.
        strip.removeItem(9);

        assertEquals(5, strip.getFocusItem());
        assertEquals(9, sent(gear, strip, 18).nextInt());
    }

    @Test
    public void aThumbnailStripRefusesBadItems() {
        ScupThumbnailListBox strip = new ScupThumbnailListBox(dialog);
        strip.addItem(4, icon);
        // A repeated id, a null bitmap and a negative id are refused on add, and focusing or
        // removing an absent id is refused too.
        assertThrows(IllegalArgumentException.class, () -> strip.addItem(4, icon));
        assertThrows(IllegalArgumentException.class, () -> strip.addItem(5, (Bitmap) null));
        assertThrows(IllegalArgumentException.class, () -> strip.addItem(-1, icon));
        assertThrows(IllegalArgumentException.class, () -> strip.setFocusItem(99));
        assertThrows(IllegalArgumentException.class, () -> strip.removeItem(99));
    }

    @Test
    public void aSpinnerSendsItsItemsAndHearsClicksAndChanges() throws Exception {
        ScupSpinner spinner = new ScupSpinner(dialog, ScupSpinner.STYLE_VERTICAL);
        spinner.addTextItem(5, "five");
        spinner.addTextItem(2, "two");
        // Item 2 is current after both adds even though 5 was added first; setCurrentItem(5) then
        // sends 5 under command 29.
        assertEquals(2, spinner.getCurrentItemId());
        spinner.setCurrentItem(5);
        spinner.setClickListener((s, item) -> heard.add("click " + item));
        spinner.setChangeListener((s, item) -> heard.add("change " + item));

        // Command 25 carries the style as a byte, and command 16 the id and text of the last added
        // item.
        assertEquals(ScupSpinner.STYLE_VERTICAL, sent(gear, spinner, 25).nextByte());
        Values item = sent(gear, spinner, 16);
        assertEquals(2, item.nextInt());
        assertEquals("two", item.nextString());
        assertEquals(5, sent(gear, spinner, 29).nextInt());

        // The ids from commands 22 and 26 route events to the click listener and the change
        // listener in that order, after which item 2 is current.
        event(gear, spinner, 2, sent(gear, spinner, 22).nextInt(), (byte) 0, 2);
        event(gear, spinner, 2, sent(gear, spinner, 26).nextInt(), (byte) 0, 2);
        assertEquals(Arrays.asList("click 2", "change 2"), heard);
        assertEquals(2, spinner.getCurrentItemId());

        // Removing the current item 2 makes 5, the only item left, current.
        spinner.removeItem(2);
        assertEquals(5, spinner.getCurrentItemId());
    }

    @Test
    public void onAnOlderServiceASpinnersCopyHearsChangesThroughItsOriginsListener() throws Exception {
        gear.queries.put("VERSIONCODE", "1");
        dialog = Wearer.dialog();
        ScupSpinner spinner = new ScupSpinner(dialog, ScupSpinner.STYLE_VERTICAL);
        spinner.addTextItem(1, "one");
        spinner.addTextItem(2, "two");
        spinner.setChangeListener((s, item) -> heard.add("change " + item));
        // With VERSIONCODE 1, a spinner built from another one passes a change event on its own
        // command 26 id to the origin's listener.
        ScupSpinner copy = new ScupSpinner(dialog, spinner);

        event(gear, copy, 2, sent(gear, copy, 26).nextInt(), (byte) 0, 2);
        assertEquals(Arrays.asList("change 2"), heard);
    }

    @Test
    public void aSpinnerRefusesBadValues() {
        // Style 3 is refused by the constructor; text size 71 and a three-entry color array are
        // refused by the setters.
        assertThrows(IllegalArgumentException.class, () -> new ScupSpinner(dialog, 3));
        ScupSpinner spinner = new ScupSpinner(dialog, ScupSpinner.STYLE_HORIZONTAL);
        spinner.addTextItem(1, "one");
        assertThrows(IllegalArgumentException.class, () -> spinner.addTextItem(1, "again"));
        assertThrows(IllegalArgumentException.class, () -> spinner.addTextItem(2, (String) null));
        assertThrows(IllegalArgumentException.class, () -> spinner.addImageItem(3, (Bitmap) null));
        assertThrows(IllegalArgumentException.class, () -> spinner.setCurrentItem(9));
        assertThrows(IllegalArgumentException.class, () -> spinner.setTextSize(71f));
        assertThrows(IllegalArgumentException.class, () -> spinner.setTextColor(new int[3]));
    }

    @Test
    public void aContainerHoldsItsChildrenAndPassesThemTheirEvents() throws Exception {
        ScupContainer box = new ScupContainer(dialog);
        box.setWidgetAlignment(ScupContainer.WIDGET_ALIGN_HORIZONTAL_CENTER);
        box.setWidgetGap(5f);
        ScupCheckButton child = new ScupCheckButton(dialog, box);
        child.setCheckedChangeListener((b, checked) -> heard.add("child " + checked));

        // The box is listed among the dialog's widgets under 20. The check button built with the
        // box as parent is absent from the dialog's list under 18; instead, box command 16 names
        // that same 18 and the child's id.
        assertEquals(Arrays.asList(box.getId()), gear.widgets(dialog.getId(), 20));
        assertTrue(gear.widgets(dialog.getId(), 18).isEmpty());
        Values attached = sent(gear, box, 16);
        assertEquals(18, attached.nextInt());
        assertEquals(child.getId(), attached.nextInt());
        // Horizontal-center alignment goes out as 2, and the gap as the float 5.
        assertEquals(2, sent(gear, box, 18).nextInt());
        assertEquals(5f, sent(gear, box, 20).nextFloat(), 0f);

        // The child's own event reaches its listener; the event on the box with id 0 adds nothing
        // to heard.
        event(gear, child, 2, sent(gear, child, 21).nextInt(), (byte) 0, (byte) 1);
        event(gear, box, 2, 0);
        assertEquals(Arrays.asList("child true"), heard);

        // The id is read before destroy. Destroying the child makes the box send command 17 with
        // that id.
        short id = child.getId();
        child.destroy();
        assertEquals(id, sent(gear, box, 17).nextInt());
    }

    @Test
    public void aContainerRefusesBadValues() {
        ScupContainer box = new ScupContainer(dialog);
        // A container refuses a WRAP_CONTENT width and a FILL_DIALOG height, as well as alignment
        // 4 and a gap of 100.5.
        assertThrows(IllegalArgumentException.class, () -> box.setWidth(ScupWidgetBase.WRAP_CONTENT));
        assertThrows(IllegalArgumentException.class, () -> box.setHeight(ScupWidgetBase.FILL_DIALOG));
        assertThrows(IllegalArgumentException.class, () -> box.setWidgetAlignment(4));
        assertThrows(IllegalArgumentException.class, () -> box.setWidgetGap(100.5f));
    }
}
