/*
 * Checks under Robolectric how MySevice starts: the first list dialog the ScupServiceStandIn
 * receives, the toasts shown when Scup.initialize fails, and paging and opening stories through
 * list clicks. Each test first resets the app's static state with Phone.newProcess, then usually
 * starts the service with Phone.start and reads what reached the Gear from the recorded dialogs
 * and texts. The last test checks the Controller's letter buckets that the list and the filter are
 * built on.
 */
package com.braverix.gearfitfunnystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braverix.gearfitfunnystories.control.Controller;
import com.braverix.gearfitfunnystories.model.ModelStory;
import com.braverix.gearfitfunnystories.view.GearActivity;
import com.samsung.android.sdk.cup.Scup;
import com.samsung.android.sdk.cup.ScupServiceStandIn;
import com.samsung.android.sdk.cup.Wearer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start and the story list, and the letter buckets they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoryListTest {

    @Before
    public void setUp() throws Exception {
        // Clears the Controller singleton and the current page, so stories and paging from one
        // test do not leak into the next.
        Phone.newProcess();
    }

    /**
     * from is inclusive and to is exclusive, as in List.subList.
     */
    private static List<String> titles(List<ModelStory> stories, int from, int to) {
        List<String> titles = new ArrayList<String>();
        for (ModelStory story : stories.subList(from, to))
            titles.add(story.getTitle());
        return titles;
    }

    @Test
    public void startShowsTheFirstFifteenTitlesAndTheNextPageRow() throws Exception {
        ScupServiceStandIn gear = Phone.start();

        ArrayList<ModelStory> stories = Controller.getInstance(Phone.app()).getStories();
        // With 20 stories and 15 titles a page there are 2 pages, so the row after the titles
        // reads "Goto page 2/2".
        assertEquals(20, stories.size());
        // Stories are sorted by title, and '3' comes before every letter in char order, so the
        // digit title is first.
        assertEquals("3 Alarm Clocks", stories.get(0).getTitle());
        assertEquals(1, gear.dialogs().size());
        List<String> expected = titles(stories, 0, 15);
        expected.add("Goto page 2/2");
        assertEquals(expected, gear.texts(gear.dialogs().get(0)));
    }

    @Test
    public void startOnAPhoneThatIsNotSamsungOnlyShowsAToast() {
        ScupServiceStandIn gear = ScupServiceStandIn.install(Phone.app());
        ShadowBuild.setManufacturer("Acme");
        Robolectric.setupService(MySevice.class);
        Wearer.idle();

        assertEquals("Your device is not Samsung device.", ShadowToast.getTextOfLatestToast());
        assertTrue(gear.commands().isEmpty());
    }

    @Test
    public void startWithoutTheServiceAsksToInstallIt() {
        // No service is installed here, so the service lookup in Scup.initialize finds nothing and
        // the install toast appears.
        ShadowBuild.setManufacturer("samsung");
        Robolectric.setupService(MySevice.class);

        assertEquals("You should install Gear Fit Service application first.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGotoPageRowsMoveBetweenPages() throws Exception {
        ScupServiceStandIn gear = Phone.start();
        short dialog = gear.dialogs().get(0);
        short list = gear.widgets(dialog, 5).get(0);
        List<ModelStory> stories = Controller.getInstance(Phone.app()).getStories();

        // The page rows are clicked by ids past the last story index: stories.size() + 2 (22 here)
        // goes to the next page and stories.size() + 1 (21) goes back.
        Wearer.clickItem(gear, dialog, list, stories.size() + 2);
        List<String> expected = new ArrayList<String>(Arrays.asList("Goto page 1/2"));
        expected.addAll(titles(stories, 15, 20));
        assertEquals(expected, gear.texts(dialog));

        Wearer.clickItem(gear, dialog, list, stories.size() + 1);
        assertEquals(titles(stories, 0, 15), gear.texts(dialog).subList(0, 15));
    }

    @Test
    public void tappingATitleOpensTheStory() throws Exception {
        ScupServiceStandIn gear = Phone.start();
        short dialog = gear.dialogs().get(0);

        // Item id 1 is the second sorted story, "A Parrot for the Boss", and its text opens with
        // the upper-cased title and a newline.
        Wearer.clickItem(gear, dialog, gear.widgets(dialog, 5).get(0), 1);

        assertEquals(2, gear.dialogs().size());
        List<String> story = gear.texts(gear.dialogs().get(1));
        assertTrue(story.get(0).startsWith("A PARROT FOR THE BOSS\nOur boss brought his parrot"));
    }

    @Test
    public void screenInfoAfterTheListIsCreatedClosesIt() throws Exception {
        ScupServiceStandIn gear = Phone.start();
        short dialog = gear.dialogs().get(0);

        // A dialog command 16 with these values, arriving once the list dialog exists, must close
        // it.
        gear.send(dialog, dialog, 2, 16, 8f, 27f, 16f, 128, 432);
        Wearer.idle();

        assertFalse(gear.dialogs().contains(dialog));
    }

    @Test
    public void aListWithNoStoriesSaysSo() throws Exception {
        ScupServiceStandIn gear = ScupServiceStandIn.install(Phone.app());
        // Builds the list activity directly with an empty list, without MySevice, after
        // initializing the SDK.
        new Scup().initialize(Phone.app());
        new GearActivity(Phone.app(), new ArrayList<ModelStory>());
        Wearer.idle();

        assertEquals(Arrays.asList("No file available."), gear.texts(gear.dialogs().get(0)));
    }

    @Test
    public void storiesAreBucketedByFirstLetterWithTheRestInTheLastBucket() {
        ArrayList<ModelStory>[] buckets = Controller.getInstance(Phone.app()).getListAppLetter();
        Controller controller = Controller.getInstance(Phone.app());

        // Within a bucket titles keep sorted order: "GPS" comes before "Grandma's" because 'P' is
        // lower than 'r'.
        assertEquals(Arrays.asList("A Parrot for the Boss"), titles(buckets[0], 0, buckets[0].size()));
        assertEquals(Arrays.asList("Dentist Appointment", "Diet Starts Monday"),
                titles(buckets[controller.convertCharToIndex('d')], 0, 2));
        assertEquals(Arrays.asList("GPS Knows Best", "Grandma's Smartphone"),
                titles(buckets[6], 0, 2));
        assertTrue(buckets[controller.convertCharToIndex('f')].isEmpty());
        // A title that does not start with a letter lands in index 26.
        assertEquals(Arrays.asList("3 Alarm Clocks"), titles(buckets[26], 0, buckets[26].size()));
    }
}
