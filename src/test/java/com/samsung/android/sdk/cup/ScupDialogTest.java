/*
 * Exercises ScupDialog against the service that Wearer.install sets up. Probe records lifecycle
 * calls and resource shortages, sent reads the last command the dialog sent about itself, send
 * plays a service command and idles so handlers run, and count tallies commands by class and id.
 * Tests cover the lifecycle and state replay, setter commands and range checks, older-service
 * scaling, listener ids, toast and vibration, screen capture, and images sent as RGB 565 in chunks
 * when the service asks for their key.
 */
package com.samsung.android.sdk.cup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.samsung.android.sdk.cup.ScupServiceStandIn.Command;
import com.samsung.android.sdk.cup.ScupServiceStandIn.Values;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dialog, toast and vibrate, capture and images, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScupDialogTest {
    private ScupServiceStandIn gear;

    /** A dialog as an app writes one, noting what reaches it. */
    static class Probe extends ScupDialog {
        final List<String> events = new ArrayList<String>();
        /**
         * Set to the bitmap passed to onResourceShortage, so a test can check it is the same
         * object.
         */
        Bitmap shortOf;

        Probe(Context context) {
            super(context);
        }

        @Override
        protected void onCreate() {
            super.onCreate();
            events.add("create");
        }

        @Override
        protected void onPause() {
            events.add("pause");
        }

        @Override
        protected void onResume() {
            events.add("resume");
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            events.add("destroy");
        }

        @Override
        protected void onResourceShortage(Bitmap bitmap) {
            shortOf = bitmap;
        }
    }

    @Before
    public void setUp() throws Exception {
        gear = Wearer.install();
    }

    private Probe created() {
        Probe dialog = new Probe(RuntimeEnvironment.getApplication());
        // Lets the service create the dialog, so its id is in gear.dialogs when this returns.
        Wearer.idle();
        return dialog;
    }

    private Values sent(Probe dialog, int commandId) {
        // Class 2 commands addressed to the dialog itself, with the dialog's id in both the dialog
        // and widget slots.
        return gear.last(dialog.getId(), dialog.getId(), 2, commandId).values();
    }

    private void send(Probe dialog, int commandId, Object... values) throws Exception {
        gear.send(dialog.getId(), dialog.getId(), 2, commandId, values);
        Wearer.idle();
    }

    /**
     * Counts over every widget of the dialog and over the whole recorded history, so a value sent
     * twice counts twice.
     */
    private int count(Probe dialog, int classId, int commandId) {
        int n = 0;
        for (Command c : gear.commands())
            if (c.dialogId == dialog.getId() && c.classId == classId && c.commandId == commandId)
                n++;
        return n;
    }

    @Test
    public void aDialogIsCreatedByTheServiceAndFollowsItsLifecycle() throws Exception {
        Probe dialog = created();
        assertEquals(Arrays.asList(dialog.getId()), gear.dialogs());
        ScupLabel label = new ScupLabel(dialog);
        label.setText("kept");
        dialog.setTitle("Title");
        ScupContainer box = new ScupContainer(dialog);
        new ScupSwitch(dialog, box);
        ScupSlider slider = new ScupSlider(dialog, box);
        slider.setMaxValue(80);
        slider.setMinValue(20);
        slider.setStep(10);
        new ScupGraph(dialog).setYAxisRange(-10, 40, 10);
        dialog.setTitleButton(Bitmap.createBitmap(new int[] { 0xff336699 }, 1, 1,
                Bitmap.Config.ARGB_8888));
        dialog.setLcdStateChangedListener((d, on) -> { });

        // Commands 7, 8 and 9 from the service call onCreate, onPause and onResume in that order.
        send(dialog, 7);
        send(dialog, 8);
        send(dialog, 9);
        assertEquals(Arrays.asList("create", "pause", "resume"), dialog.events);
        assertEquals("Title", sent(dialog, 19).nextString());
        assertEquals(6, count(dialog, 2, 32));
        // The label text was sent once at setText and once more after command 7, which is why the
        // counts below include such repeated sends.
        assertEquals("kept", gear.last(dialog.getId(), label.getId(), 4, 16).values().nextString());
        assertEquals(2, count(dialog, 4, 16));
        assertEquals(4, count(dialog, 20, 16));
        assertEquals(2, count(dialog, 10, 17));
        assertEquals(2, count(dialog, 11, 20));
        assertEquals(1, count(dialog, 2, 3));
        assertEquals(2, count(dialog, 2, 21));
        assertEquals(2, count(dialog, 2, 42));

        // Command 6 destroys the dialog. It was the only one, so the service connection is let go.
        send(dialog, 6);
        assertEquals("destroy", dialog.events.get(3));
        assertFalse(gear.isConnected());
    }

    @Test
    public void dialogsMadeBeforeTheServiceAnswersAreAllRegisteredAndAllReleaseIt() {
        Probe first = new Probe(RuntimeEnvironment.getApplication());
        Probe second = new Probe(RuntimeEnvironment.getApplication());
        // Both dialogs are made before the service answers, and both are still registered, in the
        // order they were made.
        Wearer.idle();
        assertEquals(Arrays.asList(first.getId(), second.getId()), gear.dialogs());

        first.finish();
        second.finish();
        Wearer.idle();
        assertFalse(gear.isConnected());
    }

    @Test
    public void eachSetterSendsItsCommand() {
        Probe dialog = created();
        dialog.setTitle("Hello");
        dialog.setBackgroundColor(0xff112233);
        dialog.setTitleTextColor(0xff445566);
        dialog.setTitleBackgroundColor(0xff778899);
        dialog.setTitleTextSize(6f);
        dialog.setTitleBorderColor(0xffaabbcc);
        dialog.setTitleBorderWidth(1.5f);
        dialog.setTitleBorderStyle(ScupDialog.TITLE_BORDER_NONE);
        dialog.setWidgetGap(10f);
        dialog.setWidgetAlignment(3);
        dialog.setBackEnabled(false);
        dialog.setTitleTransparencyEnabled(true);

        assertEquals("Hello", sent(dialog, 18).nextString());
        assertEquals(0xff112233, sent(dialog, 16).nextInt());
        assertEquals(0xff445566, sent(dialog, 20).nextInt());
        assertEquals(0xff778899, sent(dialog, 35).nextInt());
        assertEquals(6f, sent(dialog, 61).nextFloat(), 0f);
        assertEquals(0xffaabbcc, sent(dialog, 50).nextInt());
        assertEquals(1.5f, sent(dialog, 63).nextFloat(), 0f);
        assertEquals(0, sent(dialog, 52).nextInt());
        assertEquals(10f, sent(dialog, 62).nextFloat(), 0f);
        assertEquals(3, sent(dialog, 53).nextInt());
        assertEquals(0, sent(dialog, 49).nextByte());
        assertEquals(1, sent(dialog, 33).nextByte());

        // Repeating an unchanged title and widget gap sends no commands.
        int before = gear.commands().size();
        dialog.setTitle("Hello");
        dialog.setWidgetGap(10f);
        assertEquals(before, gear.commands().size());
    }

    @Test
    public void anOlderServiceGetsScaledSizesUnderItsOwnCommands() {
        // An older version code makes the dialog scale sizes and send them under commands 34 and
        // 38 instead of 61 and 62. For example, 6 becomes about 7.5997 and 10 becomes about
        // 10.5845, with a small tolerance for float rounding.
        gear.queries.put("VERSIONCODE", "1");
        Probe dialog = created();
        dialog.setTitleTextSize(6f);
        dialog.setWidgetGap(10f);

        assertEquals(6f * 1.2666197f, sent(dialog, 34).nextFloat(), 0f);
        assertEquals(10f * 1.0584484f, sent(dialog, 38).nextFloat(), 0.0001f);
        assertNull(gear.last(dialog.getId(), dialog.getId(), 2, 61));
    }

    @Test
    public void theServicesEventsReachTheirListeners() throws Exception {
        Probe dialog = created();
        final List<String> heard = new ArrayList<String>();
        dialog.setActionButtonClickListener(d -> heard.add("action"));
        dialog.setTitleButtonClickListener(d -> heard.add("title"));
        dialog.setBackPressedListener(d -> heard.add("back"));
        dialog.setLcdStateChangedListener((d, on) -> heard.add("lcd " + on));
        dialog.setUpdateCompleteListener((d, tag) -> heard.add("updated " + tag));
        dialog.setGestureListener(new ScupDialog.GestureListener() {
            @Override
            public void onSingleTap(ScupDialog d, float x, float y) {
                heard.add("tap " + x + "," + y);
            }

            @Override
            public void onDoubleTap(ScupDialog d, float x, float y) {
                heard.add("double " + x + "," + y);
            }
        });

        // Each event is sent back with the id the listener was registered under (read from its own
        // command), then a byte. The gesture event uses byte 1 for a single tap and 2 for a double
        // tap, followed by x and y.
        send(dialog, 2, sent(dialog, 25).nextInt(), (byte) 0);
        send(dialog, 10, sent(dialog, 26).nextInt(), (byte) 0);
        send(dialog, 3, sent(dialog, 41).nextInt(), (byte) 0);
        send(dialog, 20, sent(dialog, 42).nextInt(), (byte) 1);
        send(dialog, 17, sent(dialog, 60).nextInt(), (byte) 0, "done");
        send(dialog, 4, sent(dialog, 48).nextInt(), (byte) 1, 1f, 2f);
        send(dialog, 4, sent(dialog, 48).nextInt(), (byte) 2, 3f, 4f);

        assertEquals(Arrays.asList("action", "title", "back", "lcd true", "updated done", "tap 1.0,2.0",
                "double 3.0,4.0"), heard);
        // A back listener is set, so the back event reaches it and the dialog is not finished.
        assertFalse(dialog.events.contains("destroy"));
    }

    @Test
    public void anEventForAReplacedListenerIsDropped() throws Exception {
        Probe dialog = created();
        final List<String> heard = new ArrayList<String>();
        dialog.setActionButtonClickListener(d -> heard.add("old"));
        int oldId = sent(dialog, 25).nextInt();
        dialog.setActionButtonClickListener(d -> heard.add("new"));

        // The old id no longer matches the current listener, so the event is dropped and nothing
        // is heard.
        send(dialog, 2, oldId, (byte) 0);
        assertTrue(heard.isEmpty());
        send(dialog, 2, sent(dialog, 25).nextInt(), (byte) 0);
        assertEquals(Arrays.asList("new"), heard);
    }

    @Test
    public void backWithoutAListenerFinishesTheDialog() throws Exception {
        Probe dialog = created();
        short id = dialog.getId();

        // With no back listener, a back event carrying id 0 finishes the dialog and removes it
        // from the service.
        send(dialog, 3, 0, (byte) 0);

        assertTrue(dialog.events.contains("destroy"));
        assertFalse(gear.dialogs().contains(id));
    }

    @Test
    public void outOfRangeSettingsAreRefused() {
        Probe dialog = created();
        assertThrows(IllegalArgumentException.class, () -> dialog.setTitleTextSize(0f));
        assertThrows(IllegalArgumentException.class, () -> dialog.setTitleTextSize(12.6f));
        assertThrows(IllegalArgumentException.class, () -> dialog.setWidgetGap(-1f));
        assertThrows(IllegalArgumentException.class, () -> dialog.setWidgetGap(100.5f));
        assertThrows(IllegalArgumentException.class, () -> dialog.setTitleBorderStyle(5));
        assertThrows(IllegalArgumentException.class, () -> dialog.setTitleBorderWidth(51f));
        assertThrows(IllegalArgumentException.class, () -> dialog.setWidgetAlignment(4));
        // TITLE_TEXT_SIZE_MAX itself is accepted; only values above it are refused.
        dialog.setTitleTextSize(ScupDialog.TITLE_TEXT_SIZE_MAX);
        assertEquals(ScupDialog.TITLE_TEXT_SIZE_MAX, dialog.getTitleTextSize(), 0f);
    }

    @Test
    public void onlyTheTopDialogMayResume() {
        Probe lower = created();
        Probe top = created();

        // resume on a dialog that is not on top throws, while the top one sends command 59.
        assertThrows(IllegalArgumentException.class, lower::resume);
        top.resume();
        assertTrue(gear.last(top.getId(), top.getId(), 2, 59) != null);
    }

    @Test
    public void toastAndVibrationReachTheService() {
        Probe dialog = created();
        dialog.showToast("Hi there", ScupDialog.TOAST_DURATION_LONG);
        dialog.vibrate(ScupDialog.VIBRATION_TYPE_MID);

        Values toast = sent(dialog, 30);
        assertEquals("Hi there", toast.nextString());
        // TOAST_DURATION_LONG goes out as byte 1 after the text, and VIBRATION_TYPE_MID as byte 8.
        assertEquals(1, toast.nextByte());
        assertEquals(8, sent(dialog, 58).nextByte());

        assertThrows(IllegalArgumentException.class, () -> dialog.showToast("x", 2));
        assertThrows(IllegalArgumentException.class,
                () -> dialog.showToast(null, ScupDialog.TOAST_DURATION_SHORT));
        assertThrows(IllegalArgumentException.class, () -> dialog.vibrate(6));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCaptureArrivesOnceAsABitmapOfTheScreen() throws Exception {
        Probe dialog = created();
        final List<Bitmap> captures = new ArrayList<Bitmap>();

        dialog.requestCapture((d, bitmap) -> captures.add(bitmap));
        Wearer.idle();
        // The capture is delivered only after the service sends a frame, and the listener is
        // called exactly once with a 432 by 128 bitmap.
        gear.sendFrame(dialog.getId());
        Wearer.idle();

        assertEquals(1, captures.size());
        assertEquals(432, captures.get(0).getWidth());
        assertEquals(128, captures.get(0).getHeight());
        assertThrows(IllegalArgumentException.class, () -> dialog.requestCapture(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCaptureChunkThatDoesNotFitStartsTheAssemblyOver() throws Exception {
        Probe dialog = created();
        final List<Bitmap> captures = new ArrayList<Bitmap>();

        // 77952 + 32640 is 110592, which is 432 * 128 * 2, the byte size of a full screen at two
        // bytes a pixel. A later chunk at offset 0 with only 100 bytes follows it, and the later
        // request still yields exactly one capture.
        send(dialog, 13, 77952, 32640, new byte[32640]);
        send(dialog, 13, 0, 100, new byte[100]);
        dialog.requestCapture((d, bitmap) -> captures.add(bitmap));
        Wearer.idle();

        assertEquals(1, captures.size());
    }

    /** The image bytes the app sends for a key that the service asks for. */
    private byte[] fetch(Probe dialog, int key) throws Exception {
        int from = gear.commands().size();
        send(dialog, 11, key);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (Command c : gear.commands().subList(from, gear.commands().size())) {
            if (c.classId == 2 && c.commandId == 37) {
                Values v = c.values();
                assertEquals(key, v.nextInt());
                // The length int must equal the bytes that follow the two leading typed ints, at 5
                // bytes each, hence the 10.
                assertEquals(v.nextInt(), c.values().rest().length - 10);
                image.write(v.rest());
            }
        }
        return image.toByteArray();
    }

    @Test
    public void anImageIsSentAsRgb565WhenTheServiceAsksForItsKey() throws Exception {
        Probe dialog = created();
        Bitmap image = Bitmap.createBitmap(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff },
                2, 2, Bitmap.Config.ARGB_8888);
        dialog.setActionButton(image);
        Values button = sent(dialog, 22);
        int key = button.nextInt();
        // Command 22 carries the picture key and then 2.
        assertEquals(2, button.nextInt());
        assertEquals(Wearer.pictureKey(image), key);

        byte[] data = fetch(dialog, key);

        Values header = sent(dialog, 36);
        assertEquals(key, header.nextInt());
        // The header gives the key, a byte, then width 2, height 2, 4 bytes a row (2 pixels at 2
        // bytes) and 8 bytes in total.
        header.nextByte();
        assertEquals(2, header.nextInt());
        assertEquals(2, header.nextInt());
        assertEquals(4, header.nextInt());
        assertEquals(8, header.nextInt());
        // Each pixel is a little-endian RGB 565 short: red gives 0xf800, stored as 00 f8; green
        // gives 0x07e0, stored as e0 07; blue gives 0x001f, stored as 1f 00; and white gives ff
        // ff.
        assertArrayEquals(new byte[] { 0x00, (byte) 0xf8, (byte) 0xe0, 0x07, 0x1f, 0x00, (byte) 0xff,
                (byte) 0xff }, data);
        // A second request for the same key gets no image bytes.
        assertEquals(0, fetch(dialog, key).length);
    }

    @Test
    public void aLargeImageArrivesInChunks() throws Exception {
        Probe dialog = created();
        int[] pixels = new int[200 * 100];
        Arrays.fill(pixels, 0xff0000ff);
        dialog.setBackgroundImage(Bitmap.createBitmap(pixels, 200, 100, Bitmap.Config.ARGB_8888));

        byte[] data = fetch(dialog, sent(dialog, 17).nextInt());

        assertEquals(2, count(dialog, 2, 37));
        // 200 * 100 pixels at 2 bytes each is 40000 bytes, sent in two command 37 chunks.
        assertEquals(40000, data.length);
        // Byte 39998 is the low byte of the last pixel, and blue's 0x001f puts 0x1f there.
        assertEquals(0x1f, data[39998]);
    }

    @Test
    public void aResourceShortageReportsTheCachedBitmapWhateverTheKeysSign() throws Exception {
        Probe dialog = created();
        Bitmap negative = null;
        Bitmap positive = null;
        // Tries colors upward from opaque black until one 1-pixel bitmap has a negative key and
        // another a non-negative key.
        for (int color = 0xff000000; negative == null || positive == null; color++) {
            Bitmap b = Bitmap.createBitmap(new int[] { color }, 1, 1, Bitmap.Config.ARGB_8888);
            if (Wearer.pictureKey(b) < 0)
                negative = b;
            else
                positive = b;
        }

        dialog.setBackgroundImage(negative);
        // Command 22 from the service with an image's key must hand the dialog the same cached
        // Bitmap object, whichever the sign of the key.
        send(dialog, 22, Wearer.pictureKey(negative));
        assertSame(negative, dialog.shortOf);

        dialog.setActionButton(positive);
        send(dialog, 22, Wearer.pictureKey(positive));
        assertSame(positive, dialog.shortOf);
    }
}
