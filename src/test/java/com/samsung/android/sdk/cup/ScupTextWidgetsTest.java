/*
 * Checks the label, check button, radio button, switch and text clock. Each test calls setters,
 * reads back the commands each widget sent into gear, and delivers events whose effects the
 * listeners record in heard. Type 2 events carry a listener id that the tests read back from the
 * widget's command 20 or 21, so listeners and widgets exist before events fire. Other tests cover
 * refused arguments, repeat values that send nothing, destroy, and radio groups scoped to the
 * dialog or to a container.
 */
package com.samsung.android.sdk.cup;

import static com.samsung.android.sdk.cup.Wearer.event;
import static com.samsung.android.sdk.cup.Wearer.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The label, the buttons, the switch and the clock, through the stand-in. */
public class ScupTextWidgetsTest extends WidgetTestBase {

    @Test
    public void aLabelShowsItsTextAndHearsATap() throws Exception {
        // Text size goes out under command 17, alignment under 18, and single-line mode off as
        // byte 0 under 19.
        ScupLabel label = new ScupLabel(dialog);
        label.setText("Hello");
        label.setTextSize(7f);
        label.setAlignment(32);
        label.setSingleLineModeEnabled(false);
        label.show();
        label.setTapListener((l, x, y) -> heard.add("tap " + x + "," + y));

        assertEquals(Arrays.asList("Hello"), gear.texts(dialog.getId()));
        assertEquals(7f, sent(gear, label, 17).nextFloat(), 0f);
        assertEquals(32, sent(gear, label, 18).nextInt());
        assertEquals(0, sent(gear, label, 19).nextByte());
        // Setting the same text and size again sends no new command, so the count of commands does
        // not change.
        int before = gear.commands().size();
        label.setText("Hello");
        label.setTextSize(7f);
        assertEquals(before, gear.commands().size());

        event(gear, label, 2, sent(gear, label, 20).nextInt(), 1f, 2f);
        // A tap carrying an id the label never sent is ignored, so only the first tap reaches the
        // listener.
        event(gear, label, 2, 12345, 3f, 4f);
        assertEquals(Arrays.asList("tap 1.0,2.0"), heard);
    }

    @Test
    public void aLabelRefusesBadValues() {
        ScupLabel label = new ScupLabel(dialog);
        assertThrows(IllegalArgumentException.class, () -> label.setText(null));
        assertThrows(IllegalArgumentException.class, () -> label.setTextSize(0f));
        assertThrows(IllegalArgumentException.class, () -> label.setTextSize(70.5f));
        // Alignment 32 is accepted above, while 8 and 250 are refused.
        assertThrows(IllegalArgumentException.class, () -> label.setAlignment(8));
        assertThrows(IllegalArgumentException.class, () -> label.setAlignment(250));
    }

    @Test
    public void aWidgetsSizeAndMarginsAreCheckedAndADestroyedWidgetIsGone() {
        ScupLabel label = new ScupLabel(dialog);
        // Width 0, height 101, a negative margin and a margin of 100.5 are refused. A valid margin
        // is kept with bottom as its fourth value.
        assertThrows(IllegalArgumentException.class, () -> label.setWidth(0));
        assertThrows(IllegalArgumentException.class, () -> label.setHeight(101));
        assertThrows(IllegalArgumentException.class, () -> label.setMargin(-1f, 0f, 0f, 0f));
        assertThrows(IllegalArgumentException.class, () -> label.setMargin(0f, 0f, 0f, 100.5f));
        label.setMargin(1f, 2f, 3f, 4f);
        assertEquals(4f, label.getMarginBottom(), 0f);

        // The id must be read before destroy, because getId then throws IllegalStateException. The
        // dialog records command 39 carrying that id as a short.
        short id = label.getId();
        label.destroy();
        assertEquals(id, gear.last(dialog.getId(), dialog.getId(), 2, 39).values().nextShort());
        assertThrows(IllegalStateException.class, label::getId);
    }

    @Test
    public void aCheckButtonSendsItsStateAndHearsTheWearer() throws Exception {
        ScupCheckButton check = new ScupCheckButton(dialog);
        check.setText("Wifi");
        check.setChecked(true);
        check.setCheckedChangeListener((b, checked) -> heard.add("checked " + checked));

        assertEquals("Wifi", sent(gear, check, 18).nextString());
        assertEquals(1, sent(gear, check, 22).nextByte());

        // An event on the id from command 21 calls the listener and also updates isChecked.
        event(gear, check, 2, sent(gear, check, 21).nextInt(), (byte) 0, (byte) 0);
        assertEquals(Arrays.asList("checked false"), heard);
        assertFalse(check.isChecked());

        // An event of type 3 sets the state without calling the listener, so heard keeps one
        // entry.
        event(gear, check, 3, (byte) 1);
        assertTrue(check.isChecked());
        assertEquals(1, heard.size());
    }

    @Test
    public void onAnOlderServiceACheckButtonHearsTheWearerThroughItsFirstListenerId() throws Exception {
        gear.queries.put("VERSIONCODE", "1");
        dialog = Wearer.dialog();
        // With VERSIONCODE 1, setting a listener leaves command 21 with the id sent at
        // construction, and events on that first id reach the new listener.
        ScupCheckButton check = new ScupCheckButton(dialog);
        int firstId = sent(gear, check, 21).nextInt();
        check.setCheckedChangeListener((b, checked) -> heard.add("checked " + checked));

        assertEquals(firstId, sent(gear, check, 21).nextInt());
        event(gear, check, 2, firstId, (byte) 0, (byte) 1);
        assertEquals(Arrays.asList("checked true"), heard);
    }

    @Test
    public void aCheckButtonRefusesBadValues() {
        ScupCheckButton check = new ScupCheckButton(dialog);
        assertThrows(IllegalArgumentException.class, () -> check.setTextSize(0f));
        assertThrows(IllegalArgumentException.class, () -> check.setAlignment(20));
        assertThrows(IllegalArgumentException.class, () -> check.setCheckPosition(5));
        assertThrows(IllegalArgumentException.class, () -> check.setTextColor(new int[5]));
        assertThrows(IllegalArgumentException.class, () -> check.setBackgroundColor((int[]) null));
    }

    @Test
    public void checkingARadioOnTheDialogUnchecksTheOthersOfItsGroup() throws Exception {
        // Group 1 radios on the dialog are checked one at a time. The group 2 radio stays checked,
        // and the cleared first radio sends byte 0 under command 22.
        ScupRadioButton first = new ScupRadioButton(dialog, 1);
        ScupRadioButton second = new ScupRadioButton(dialog, 1);
        ScupRadioButton otherGroup = new ScupRadioButton(dialog, 2);
        first.setChecked(true);
        otherGroup.setChecked(true);

        second.setChecked(true);
        assertFalse(first.isChecked());
        assertEquals(0, sent(gear, first, 22).nextByte());
        assertTrue(otherGroup.isChecked());

        first.setCheckedChangeListener((b, checked) -> heard.add("first " + checked));
        // A wearer event that checks the first radio also clears the second one and sends that
        // change.
        event(gear, first, 2, sent(gear, first, 21).nextInt(), (byte) 0, (byte) 1);
        assertEquals(Arrays.asList("first true"), heard);
        assertFalse(second.isChecked());
        assertEquals(0, sent(gear, second, 22).nextByte());
    }

    @Test
    public void checkingARadioInAContainerUnchecksOnlyItsGroupThere() {
        ScupContainer box = new ScupContainer(dialog);
        // Group 1 inside the box and group 1 on the dialog are kept apart, so checking insideToo
        // clears only inside.
        ScupRadioButton inside = new ScupRadioButton(dialog, box, 1);
        ScupRadioButton insideToo = new ScupRadioButton(dialog, box, 1);
        ScupRadioButton outside = new ScupRadioButton(dialog, 1);
        inside.setChecked(true);
        outside.setChecked(true);

        insideToo.setChecked(true);

        assertFalse(inside.isChecked());
        assertTrue(outside.isChecked());
        assertEquals(1, inside.getGroupId());
    }

    @Test
    public void aSwitchSendsItsStateAndHearsTheWearer() throws Exception {
        // turnOn sends byte 1 under command 22. Switch events work as the check button's do: type
        // 2 with the command 21 id calls the listener, and type 3 sets the state.
        ScupSwitch power = new ScupSwitch(dialog);
        power.setText("Power");
        power.turnOn();
        power.setStateChangedListener((w, on) -> heard.add("on " + on));

        assertEquals("Power", sent(gear, power, 18).nextString());
        assertEquals(1, sent(gear, power, 22).nextByte());
        assertTrue(power.isTurnOn());

        event(gear, power, 2, sent(gear, power, 21).nextInt(), (byte) 0, (byte) 0);
        assertEquals(Arrays.asList("on false"), heard);
        assertFalse(power.isTurnOn());

        event(gear, power, 3, (byte) 1);
        assertTrue(power.isTurnOn());
    }

    @Test
    public void aSwitchRefusesBadValues() {
        ScupSwitch power = new ScupSwitch(dialog);
        assertThrows(IllegalArgumentException.class, () -> power.setTextSize(0f));
        // Alignment 0x100, a two-entry color array and a null image array are refused.
        assertThrows(IllegalArgumentException.class, () -> power.setAlignment(0x100));
        assertThrows(IllegalArgumentException.class, () -> power.setTextColor(new int[2]));
        assertThrows(IllegalArgumentException.class, () -> power.setBackgroundImage((int[]) null));
    }

    @Test
    public void aTextClockSendsItsColorAndHourMode() {
        // 24-hour mode goes out as byte 1 under command 16, and the color as an int under 17.
        ScupTextClock clock = new ScupTextClock(dialog);
        clock.set24HourModeEnabled(true);
        clock.setTextColor(0xff00ff00);

        assertEquals(1, sent(gear, clock, 16).nextByte());
        assertEquals(0xff00ff00, sent(gear, clock, 17).nextInt());
        assertTrue(clock.is24HourModeEnabled());
    }
}
