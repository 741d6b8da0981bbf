/*
 * Drives MySevice through the ScupServiceStandIn to check reading a story page by page, the
 * text-size button and its pictures, the tap that toggles the back key and the size button, and
 * the letter picker in both screen orientations. Each test starts the app with start or
 * openPicker, which fill the gear and stories fields. Helpers then read values back from the
 * recorded commands: page texts, a list box's sub text, a label's text size and item ids. Picture
 * checks compare Wearer.pictureKey of a decoded drawable with the key the dialog sent.
 */
package com.braverix.gearfitfunnystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braverix.gearfitfunnystories.control.Controller;
import com.braverix.gearfitfunnystories.model.ModelStory;
import com.samsung.android.sdk.cup.ScupServiceStandIn;
import com.samsung.android.sdk.cup.ScupServiceStandIn.Command;
import com.samsung.android.sdk.cup.ScupServiceStandIn.Values;
import com.samsung.android.sdk.cup.Wearer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reading a story and filtering by letter, from MySevice through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoryReadAndFilterTest {
    /** All, then the letters that have stories (a is 3, z is 28), then other (29). */
    private static final List<Integer> PICKER_ITEMS = Arrays.asList(0, 3, 4, 5, 6, 7, 9, 10, 12, 14,
            15, 18, 21, 22, 25, 27, 28, 29);

    /**
     * Set by start, which every test calls first through start, openPicker or directly.
     */
    private ScupServiceStandIn gear;
    /**
     * The sorted stories held by the Controller; list item ids are indexes into it.
     */
    private List<ModelStory> stories;

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
    }

    private void start(boolean vertical) {
        gear = Phone.start(vertical);
        stories = Controller.getInstance(Phone.app()).getStories();
    }

    /** Starts the app and opens the letter picker with the list's action button. */
    private short openPicker(boolean vertical) throws Exception {
        start(vertical);
        // The action button on the list dialog opens the picker as a second dialog, at index 1.
        Wearer.pressActionButton(gear, gear.dialogs().get(0));
        return gear.dialogs().get(1);
    }

    /** Taps the story's title in the list, paging on first when it is on the second page. */
    private short openStory(String title) throws Exception {
        short list = gear.dialogs().get(0);
        short listBox = gear.widgets(list, 5).get(0);
        // A linear search by title; a title not in the list runs off the end and throws.
        int index = 0;
        while (!stories.get(index).getTitle().equals(title))
            index++;
        // Titles from index 15 on are on page 2, so the next-page row (item stories.size() + 2) is
        // clicked first. The item id stays the absolute index on both pages.
        if (index >= 15)
            Wearer.clickItem(gear, list, listBox, stories.size() + 2);
        Wearer.clickItem(gear, list, listBox, index);
        return gear.dialogs().get(1);
    }

    private String content(String title) {
        for (ModelStory story : stories)
            if (story.getTitle().equals(title))
                return title.toUpperCase() + "\n" + story.getContent();
        throw new AssertionError(title);
    }

    private String subText(short dialog, short listBox) {
        // Reads the last class 5 command 22 on that list box, skips its leading int and returns
        // the string after it, which holds the "Current page" line.
        Values values = gear.last(dialog, listBox, 5, 22).values();
        values.nextInt();
        return values.nextString();
    }

    private static int key(int resId, int size) {
        Bitmap bitmap = BitmapFactory.decodeResource(Phone.app().getResources(), resId);
        // A positive size scales to a square of that side, matching the scaled letter pictures (55
        // here); 0 keeps the drawable as it is.
        if (size > 0)
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return Wearer.pictureKey(bitmap);
    }

    private float textSize(short story) {
        // Class 4 command 17 is the label's setTextSize command, so its last float is the size now
        // in force.
        return gear.last(story, gear.widgets(story, 4).get(0), 4, 17).values().nextFloat();
    }

    private List<Integer> itemIds(short dialog, short widget, int classId) {
        List<Integer> ids = new ArrayList<Integer>();
        // Collects, in send order, the first int of every command 16 on the given widget and
        // class.
        for (Command c : gear.commands())
            if (c.dialogId == dialog && c.widgetId == widget && c.classId == classId && c.commandId == 16)
                ids.add(c.values().nextInt());
        return ids;
    }

    @Test
    public void aStoryIsReadAThousandCharactersAPage() throws Exception {
        start(false);
        short story = openStory("The Long Queue");
        short previous = gear.widgets(story, 5).get(0);
        short next = gear.widgets(story, 5).get(1);
        String text = content("The Long Queue");

        // Pages hold 1000 characters: this story has 3 pages, at 0 to 1000, 1000 to 2000 and 2000
        // to the end. The first page has only a next row, the middle one has both rows and the
        // last has only a previous row.
        assertEquals(Arrays.asList(text.substring(0, 1000), "Next page..."), gear.texts(story));
        assertEquals("Current page: 1/3", subText(story, next));

        Wearer.clickItem(gear, story, next, 1);
        assertEquals(Arrays.asList("Previous page...", text.substring(1000, 2000), "Next page..."),
                gear.texts(story));
        assertEquals("Current page: 2/3", subText(story, previous));

        Wearer.clickItem(gear, story, next, 1);
        assertEquals(Arrays.asList("Previous page...", text.substring(2000)), gear.texts(story));
        assertEquals("Current page: 3/3", subText(story, previous));

        Wearer.clickItem(gear, story, previous, 1);
        assertEquals(text.substring(1000, 2000), gear.texts(story).get(1));
        assertEquals("Current page: 2/3", subText(story, next));
    }

    @Test
    public void aStoryShorterThanAPageHasNoPageRows() throws Exception {
        start(false);
        short story = openStory("Dentist Appointment");

        // A story shorter than 1000 characters is a single row with no page rows.
        assertEquals(Arrays.asList(content("Dentist Appointment")), gear.texts(story));
    }

    @Test
    public void theActionButtonCyclesTheTextSizeAndItsPicture() throws Exception {
        start(false);
        short story = openStory("Zoo Trip");
        // The sizes cycle 5, 6, 4 and then back to 5, each with its own picture sent as dialog
        // command 22.
        assertEquals(5f, textSize(story), 0f);
        assertEquals(key(R.drawable.normal, 0), Wearer.pictureKeySent(gear, story, 22));

        Wearer.pressActionButton(gear, story);
        assertEquals(6f, textSize(story), 0f);
        assertEquals(key(R.drawable.large, 0), Wearer.pictureKeySent(gear, story, 22));

        Wearer.pressActionButton(gear, story);
        assertEquals(4f, textSize(story), 0f);
        assertEquals(key(R.drawable.small, 0), Wearer.pictureKeySent(gear, story, 22));

        Wearer.pressActionButton(gear, story);
        assertEquals(5f, textSize(story), 0f);
        assertEquals(key(R.drawable.normal, 0), Wearer.pictureKeySent(gear, story, 22));
    }

    @Test
    public void onAVerticalScreenTheSizePicturesAreTheTallOnes() throws Exception {
        start(true);
        short story = openStory("Zoo Trip");
        assertEquals(key(R.drawable.normalv, 0), Wearer.pictureKeySent(gear, story, 22));

        Wearer.pressActionButton(gear, story);
        assertEquals(key(R.drawable.largev, 0), Wearer.pictureKeySent(gear, story, 22));
    }

    @Test
    public void aTapOnTheTextTurnsTheBackKeyAndTheSizeButtonOffAndOn() throws Exception {
        start(false);
        short story = openStory("Zoo Trip");
        short label = gear.widgets(story, 4).get(0);

        // The tap carries the label's current tap listener id, taken from its command 20, so the
        // label passes it on. The first tap sends back-enabled byte 0 and action listener id 0,
        // and the second restores both, so the size button works again.
        gear.send(story, label, 4, 2, Wearer.listener(gear, story, label, 4, 20), 10f, 20f);
        Wearer.idle();
        assertEquals(0, gear.last(story, story, 2, 49).values().nextByte());
        assertEquals(0, Wearer.listener(gear, story, story, 2, 25));

        gear.send(story, label, 4, 2, Wearer.listener(gear, story, label, 4, 20), 10f, 20f);
        Wearer.idle();
        assertEquals(1, gear.last(story, story, 2, 49).values().nextByte());
        assertNotEquals(0, Wearer.listener(gear, story, story, 2, 25));
        Wearer.pressActionButton(gear, story);
        assertEquals(6f, textSize(story), 0f);
    }

    @Test
    public void pickingALetterOnTheThumbnailStripListsJustThatLettersStories() throws Exception {
        short picker = openPicker(false);
        short list = gear.dialogs().get(0);
        short strip = gear.widgets(picker, 7).get(0);
        assertEquals(PICKER_ITEMS, itemIds(picker, strip, 7));

        // Item 6 in PICKER_ITEMS is the letter d (a is 3). Picking it closes both the picker and
        // the old list and leaves one new list with only the d stories.
        gear.send(picker, strip, 7, 2, Wearer.listener(gear, picker, strip, 7, 21), (byte) 0, 6);
        Wearer.idle();

        assertEquals(1, gear.dialogs().size());
        short letter = gear.dialogs().get(0);
        assertNotEquals(list, letter);
        assertEquals(Arrays.asList("Dentist Appointment", "Diet Starts Monday"), gear.texts(letter));
        assertEquals(key(R.drawable.d, 55), Wearer.pictureKeySent(gear, letter, 22));
    }

    @Test
    public void onAVerticalScreenThePickerIsAListAndAllBringsEveryStoryBack() throws Exception {
        short picker = openPicker(true);
        short letters = gear.widgets(picker, 5).get(0);
        assertEquals(PICKER_ITEMS, itemIds(picker, letters, 5));

        // Item 29 is the "other" bucket, holding the one title that starts with a digit.
        Wearer.clickItem(gear, picker, letters, 29);
        short other = gear.dialogs().get(0);
        assertEquals(Arrays.asList("3 Alarm Clocks"), gear.texts(other));
        assertEquals(key(R.drawable.other, 55), Wearer.pictureKeySent(gear, other, 22));

        Wearer.pressActionButton(gear, other);
        picker = gear.dialogs().get(1);
        // Item 0 is All. Picking it leaves a single list of 15 titles plus the goto-page row, 16
        // rows in total.
        Wearer.clickItem(gear, picker, gear.widgets(picker, 5).get(0), 0);
        short all = gear.dialogs().get(0);
        assertEquals(Arrays.asList(all), gear.dialogs());
        assertEquals(16, gear.texts(all).size());
        assertEquals(key(R.drawable.all, 55), Wearer.pictureKeySent(gear, all, 22));
    }

    @Test
    public void pickingTheFilterInForceOnlyClosesThePicker() throws Exception {
        short picker = openPicker(true);
        short list = gear.dialogs().get(0);

        // All is already in force, so picking it again keeps the same list dialog and only the
        // picker goes away.
        Wearer.clickItem(gear, picker, gear.widgets(picker, 5).get(0), 0);

        assertEquals(Arrays.asList(list), gear.dialogs());
    }
}
