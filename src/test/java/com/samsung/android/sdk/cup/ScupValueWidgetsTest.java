/*
 * Exercises the slider, the date and time pickers, the timer, the graph and the circular progress.
 * Setter calls send commands whose values are read back from gear. Wearer events, built from a
 * sent listener id, update the widget and call listeners that record into heard. Several tests
 * copy a widget with the two-argument constructor and check that its limits carry over, which
 * needs the limits set in an order that keeps each call in range. Refusal tests fix the accepted
 * ranges, including calendar checks on dates.
 */
package com.samsung.android.sdk.cup;

import static com.samsung.android.sdk.cup.Wearer.event;
import static com.samsung.android.sdk.cup.Wearer.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.samsung.android.sdk.cup.ScupServiceStandIn.Values;

import org.junit.Test;

import java.util.Arrays;

/** The slider, the pickers, the timer, the graph and the circular progress. */
public class ScupValueWidgetsTest extends WidgetTestBase {

    /**
     * One-pixel ARGB bitmap of the given color, used where only an image's picture key or the
     * image count matters.
     */
    private static Bitmap pixel(int color) {
        return Bitmap.createBitmap(new int[] { color }, 1, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void aSliderSnapsToItsStepAndHearsTheWearer() throws Exception {
        ScupSlider slider = new ScupSlider(dialog);
        slider.setMaxValue(50);
        slider.setStep(5);
        // Values snap to the step. With a step of 5, 12 (2.4 steps) becomes 10 and 13 (2.6 steps)
        // becomes 15.
        slider.setCurrentValue(12);
        slider.setChangeListener((s, value) -> heard.add("value " + value));

        assertEquals(50, sent(gear, slider, 16).nextInt());
        assertEquals(5, sent(gear, slider, 18).nextInt());
        assertEquals(10, slider.getCurrentValue());
        slider.setCurrentValue(13);
        assertEquals(15, slider.getCurrentValue());

        // A wearer value of 30 reaches the listener and becomes the current value.
        event(gear, slider, 2, sent(gear, slider, 24).nextInt(), (byte) 0, 30);
        assertEquals(Arrays.asList("value 30"), heard);
        assertEquals(30, slider.getCurrentValue());

        slider.setMinValue(20);
        assertEquals(20, new ScupSlider(dialog, slider).getMinValue());
        // The minimum drops to -100 before the maximum drops to -10, so the minimum stays below
        // the maximum at each call; the copy then reports -10.
        slider.setMinValue(-100);
        slider.setMaxValue(-10);
        assertEquals(-10, new ScupSlider(dialog, slider).getMaxValue());
    }

    @Test
    public void aSliderRefusesValuesOutsideItsRange() {
        ScupSlider slider = new ScupSlider(dialog);
        // A fresh slider refuses a maximum of 0, a minimum of 100, steps of 0 or 101, a value of
        // 101 and a null thumb.
        assertThrows(IllegalArgumentException.class, () -> slider.setMaxValue(0));
        assertThrows(IllegalArgumentException.class, () -> slider.setMinValue(100));
        assertThrows(IllegalArgumentException.class, () -> slider.setStep(0));
        assertThrows(IllegalArgumentException.class, () -> slider.setStep(101));
        assertThrows(IllegalArgumentException.class, () -> slider.setCurrentValue(101));
        assertThrows(IllegalArgumentException.class, () -> slider.setThumbImage((Bitmap) null));
    }

    @Test
    public void aDatePickerSendsItsDatesAndHearsTheWearer() throws Exception {
        ScupDatePicker picker = new ScupDatePicker(dialog);
        picker.setMinDate(1, 1, 2000);
        // LAST_DAY turns into the month's length: 31 for December, and 29 for February 2024
        // because 2024 is a leap year.
        picker.setMaxDate(12, ScupDatePicker.LAST_DAY, 2030);
        picker.setCurrentDate(2, ScupDatePicker.LAST_DAY, 2024);
        picker.setDateChangeListener((p, month, day, year) -> heard.add(month + "/" + day + "/" + year));

        // Command 17 carries the month and day as bytes and the year as an int, while command 19
        // carries its year as a short.
        Values date = sent(gear, picker, 17);
        assertEquals(2, date.nextByte());
        assertEquals(29, date.nextByte());
        assertEquals(2024, date.nextInt());
        Values max = sent(gear, picker, 19);
        assertEquals(12, max.nextByte());
        assertEquals(31, max.nextByte());
        assertEquals(2030, max.nextShort());

        // The event's month 3, day 15 and year 2025 reach the listener and become the picker's
        // date.
        event(gear, picker, 2, sent(gear, picker, 21).nextInt(), (byte) 0, (byte) 3, (byte) 15, 2025);
        assertEquals(Arrays.asList("3/15/2025"), heard);
        assertEquals(15, picker.getDay());
        assertEquals(2025, picker.getYear());

        // The maximum is moved first, then the current date, then the minimum, so each new value
        // lies inside the range left by the call before; the copy then reports the minimum.
        picker.setMaxDate(12, 31, 2070);
        picker.setCurrentDate(6, 1, 2065);
        picker.setMinDate(1, 1, 2060);
        assertEquals(2060, new ScupDatePicker(dialog, picker).getMinYear());
    }

    @Test
    public void aDatePickerRefusesDatesThatAreInvalidOrOutOfRange() {
        ScupDatePicker picker = new ScupDatePicker(dialog);
        picker.setMinDate(1, 1, 2000);
        picker.setMaxDate(12, 31, 2030);
        // February 29 is refused in 2023, which is not a leap year, and accepted in 2000, which
        // divides by 400. Month 13 and dates outside 2000 to 2030 are refused.
        assertThrows(IllegalArgumentException.class, () -> picker.setCurrentDate(2, 29, 2023));
        assertThrows(IllegalArgumentException.class, () -> picker.setCurrentDate(13, 1, 2020));
        assertThrows(IllegalArgumentException.class, () -> picker.setCurrentDate(12, 31, 1999));
        assertThrows(IllegalArgumentException.class, () -> picker.setMinDate(1, 1, 2031));
        assertThrows(IllegalArgumentException.class, () -> picker.setMaxDate(12, 31, 1999));
        picker.setCurrentDate(2, 29, 2000);
        assertEquals(29, picker.getDay());
    }

    @Test
    public void aTimePickerSendsItsTimeAndHearsTheWearer() throws Exception {
        ScupTimePicker picker = new ScupTimePicker(dialog);
        picker.setCurrentTime(13, 45, false);
        picker.setTimeChangeListener((p, hour, minute) -> heard.add(hour + ":" + minute));

        Values time = sent(gear, picker, 17);
        assertEquals(13, time.nextByte());
        assertEquals(45, time.nextByte());

        // An event with hour 7 and minute 30 reaches the listener and updates getCurrentHour.
        event(gear, picker, 2, sent(gear, picker, 18).nextInt(), (byte) 0, (byte) 7, (byte) 30);
        assertEquals(Arrays.asList("7:30"), heard);
        assertEquals(7, picker.getCurrentHour());
    }

    @Test
    public void aTimePickerRefusesABadTimeAndKeepsWorking() {
        ScupTimePicker picker = new ScupTimePicker(dialog);
        // Hour 24 and minute 60 are refused, yet a later valid time is still sent, so a refused
        // call leaves the picker usable.
        assertThrows(IllegalArgumentException.class, () -> picker.setCurrentTime(24, 0, false));
        assertThrows(IllegalArgumentException.class, () -> picker.setCurrentTime(1, 60, false));

        picker.setCurrentTime(1, 2, false);
        Values time = sent(gear, picker, 17);
        assertEquals(1, time.nextByte());
        assertEquals(2, time.nextByte());
    }

    @Test
    public void aTimerRunsAndHearsTimeChangesAndExpiry() throws Exception {
        ScupTimer timer = new ScupTimer(dialog, ScupTimer.STYLE_TIMER);
        timer.setTime(1, 30);
        timer.setTextColor(0xffff0000);
        timer.start();
        timer.setTimeListener(new ScupTimer.TimeListener() {
            @Override
            public void onTimeChange(ScupTimer source, int hour, int minute) {
                heard.add(hour + ":" + minute);
            }

            @Override
            public void onTimeExpired(ScupTimer source) {
                heard.add("expired");
            }
        });

        // The time goes out as two ints under command 17 and the color under 18. After start,
        // gear.last finds a record for codes 23 and 19.
        Values time = sent(gear, timer, 17);
        assertEquals(1, time.nextInt());
        assertEquals(30, time.nextInt());
        assertEquals(0xffff0000, sent(gear, timer, 18).nextInt());
        assertTrue(gear.last(dialog.getId(), timer.getId(), 23, 19) != null);

        // Both events use the id from command 22. A first byte of 2 with 0 and 45 calls
        // onTimeChange, and a first byte of 1 calls onTimeExpired.
        int listener = sent(gear, timer, 22).nextInt();
        event(gear, timer, 2, listener, (byte) 2, 0, 45);
        event(gear, timer, 2, listener, (byte) 1);
        assertEquals(Arrays.asList("0:45", "expired"), heard);
    }

    @Test
    public void aTimerRefusesBadValues() {
        assertThrows(IllegalArgumentException.class, () -> new ScupTimer(dialog, 3));
        ScupTimer timer = new ScupTimer(dialog, ScupTimer.STYLE_STOP_WATCH);
        // A stopwatch refuses 100 hours and 60 minutes. It also refuses setButtonImage with type 2
        // and two images, and a three-image array for the start button.
        assertThrows(IllegalArgumentException.class, () -> timer.setTime(100, 0));
        assertThrows(IllegalArgumentException.class, () -> timer.setTime(1, 60));
        assertThrows(IllegalArgumentException.class, () -> timer.setButtonImage(2, new Bitmap[2]));
        assertThrows(IllegalArgumentException.class,
                () -> timer.setButtonImage(ScupTimer.BUTTON_TYPE_START, new Bitmap[3]));
    }

    @Test
    public void aTimersButtonImagesAreSentWithTheirKeys() {
        ScupTimer timer = new ScupTimer(dialog, ScupTimer.STYLE_TIMER);
        Bitmap normal = pixel(0xff00ff00);
        Bitmap pushed = pixel(0xff0000ff);

        timer.setButtonImage(ScupTimer.BUTTON_TYPE_RESET, new Bitmap[] { normal, pushed });

        // Command 25 carries the button type, then the two picture keys in the order given, then a
        // second array of 1, 1.
        Values images = sent(gear, timer, 25);
        assertEquals(ScupTimer.BUTTON_TYPE_RESET, images.nextInt());
        assertArrayEquals(new int[] { Wearer.pictureKey(normal), Wearer.pictureKey(pushed) },
                images.nextIntArray());
        assertArrayEquals(new int[] { 1, 1 }, images.nextIntArray());
    }

    @Test
    public void aGraphSendsItsDataAndTracksItsRange() {
        ScupGraph graph = new ScupGraph(dialog);
        graph.setStyle(ScupGraph.STYLE_BAR);
        graph.addData(1, 10, 0xffffffff, "Mon", "10");
        graph.addData(2, 30, 0xffffffff, "Tue", "30");
        // Replacing item 1's value 10 with 20 moves the tracked minimum to 20, with 30 still the
        // maximum, and the null label goes out as an empty string.
        graph.setData(1, 20, 0xff00ff00, "Mon", null);

        assertEquals(ScupGraph.STYLE_BAR, sent(gear, graph, 16).nextInt());
        Values data = sent(gear, graph, 23);
        assertEquals(1, data.nextInt());
        assertEquals(20, data.nextInt());
        assertEquals(0xff00ff00, data.nextInt());
        assertEquals("Mon", data.nextString());
        assertEquals("", data.nextString());
        assertEquals(20, graph.getYAxisMinRange());
        assertEquals(30, graph.getYAxisMaxRange());

        graph.setYAxisRange(0, 50, 10);
        // An explicit range goes out under command 20 as minimum, maximum and step.
        Values range = sent(gear, graph, 20);
        assertEquals(0, range.nextInt());
        assertEquals(50, range.nextInt());
        assertEquals(10, range.nextInt());

        graph.hideYAxis();
        // The copy carries over the hidden axis and sends byte 0 under command 19.
        assertEquals(0, sent(gear, new ScupGraph(dialog, graph), 19).nextByte());
    }

    @Test
    public void aGraphRefusesBadData() {
        ScupGraph graph = new ScupGraph(dialog);
        graph.addData(1, 20, 0, null, null);
        // Style 2, a repeated id, equal bounds, and a range starting at 25 above the stored 20 are
        // refused. Once the range is 0 to 50, a value of 60 and an unknown id are refused too.
        assertThrows(IllegalArgumentException.class, () -> graph.setStyle(2));
        assertThrows(IllegalArgumentException.class, () -> graph.addData(1, 5, 0, null, null));
        assertThrows(IllegalArgumentException.class, () -> graph.setYAxisRange(5, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> graph.setYAxisRange(25, 50, 5));
        graph.setYAxisRange(0, 50, 10);
        assertThrows(IllegalArgumentException.class, () -> graph.addData(2, 60, 0, null, null));
        assertThrows(IllegalArgumentException.class, () -> graph.getDataValue(9));
    }

    @Test
    public void aCircularProgressPlaysAndNewImagesStopIt() {
        ScupCircularProgress progress = new ScupCircularProgress(dialog);
        progress.setProgressImages(new Bitmap[] { pixel(0xff111111), pixel(0xff222222) });
        progress.play();

        // Two images send a count of 2 under command 34, and play sends byte 1 under 32.
        assertEquals(2, sent(gear, progress, 34).nextInt());
        assertEquals(1, sent(gear, progress, 32).nextByte());
        assertTrue(progress.getState());

        // Setting new images sends the new count and leaves the progress stopped, so getState
        // turns false.
        progress.setProgressImages(new Bitmap[] { pixel(0xff111111) });
        assertEquals(1, sent(gear, progress, 34).nextInt());
        assertFalse(progress.getState());
        assertThrows(IllegalArgumentException.class, () -> progress.setProgressImages((Bitmap[]) null));
    }
}
