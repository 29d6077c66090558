/*
 * Starts the game with a save record already in its store and checks that the stored language,
 * hints, sound and level progress take effect. startWithSavedProgress holds the loader while it
 * writes SAVED to the WRMS store, then releases it and brings the game to the main menu. The tests
 * run in name order on that one game: t1 reads the loaded settings, t2 uses Continue and level
 * select, and t3 starts a new game, which resets the progress the others relied on.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12, 4 and 3 on a start with saved progress: Spanish, hints off, level 3 reached. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedProgressTest extends GameHarness {
    /**
     * As the tests read it, byte 0 is sound, 2 the language, 13 and 14 the progress and 36 the
     * hints; 37 bytes make 36 the last index.
     */
    static final byte[] SAVED = { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static boolean languageAsked;

    /** Holds the loading before its first step until the store holds a save. */
    @BeforeClass
    public static void startWithSavedProgress() throws Exception {
        start(null);
        set("bootStep", Integer.MIN_VALUE / 2);
        RecordStore rs = RecordStore.openRecordStore("WRMS", true);
        rs.addRecord(SAVED, 0, SAVED.length);
        rs.closeRecordStore();
        // Each pass puts bootStep back to 0 and waits 20 ms, until the reading is no longer
        // negative, so loading starts only once the record exists.
        while (i("bootStep") < 0) {
            set("bootStep", 0);
            sleep(20);
        }
        waitUntil("first menu", () -> i("screenState") == 10, 20000);
        // Read before soundOnToMenu goes on, since menu 2 is the language menu that a saved
        // language must skip.
        languageAsked = i("currentState") == 2;
        soundOnToMenu(3);
    }

    @Test
    public void t1Job12ProgressAndSettingsLoadAtStartAndStaySaved() throws Exception {
        assertFalse("no language menu once one is saved", languageAsked);
        assertArrayEquals("the saved language's texts", ((byte[][]) get("entryLabels"))[1], (byte[]) call("expandText", 81));
        assertFalse("hints off", (Boolean) get("hintsEnabled"));
        assertTrue("Continue shown", (row(3)[1] & 0x10000) == 0);
        byte[] r = record();
        assertEquals("the sound choice saved", 1, r[0]);
        assertEquals("the rest kept", 3, r[13]);
        assertEquals(1, r[2]);
        assertEquals(0, r[36]);
    }

    @Test
    public void t2Job04ContinueAndLevelSelectOfferOnlyUnlockedLevels() {
        // Row 1, Continue, opens the saved level, section 3, in campaign mode.
        choose(1);
        waitUntil("saved level", () -> i("screenState") == 20, 10000);
        assertEquals(3, i("currentSection"));
        assertTrue((Boolean) get("campaignMode"));
        closeDialog();
        quitLevel();
        choose(3);
        waitMenu(6);
        assertArrayEquals(new byte[] { 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, (byte[]) get("unlockedLevels"));
        // Row 5 lies past the three unlocked levels, so after 300 ms the menu must still be
        // showing.
        choose(5);
        sleep(300);
        assertEquals("a locked level does not start", 10, i("screenState"));
        choose(2);
        waitUntil("level 2", () -> i("screenState") == 20, 10000);
        assertEquals(1, i("currentSection"));
        assertFalse("outside the campaign", (Boolean) get("campaignMode"));
        closeDialog();
        quitLevel();
    }

    @Test
    public void t3Job03NewGameConfirmsThenStartsTheFirstLevelAfresh() throws Exception {
        // New game first asks in menu 4; choice 2 backs out to the main menu, and choice 1 on the
        // second visit confirms.
        choose(2);
        waitMenu(4);
        choose(2);
        waitMenu(3);
        choose(2);
        waitMenu(4);
        choose(1);
        waitUntil("briefing", () -> i("screenState") == 20, 10000);
        assertEquals(0, i("currentSection"));
        assertEquals("all load steps ran", 76, i("loadStep"));
        assertArrayEquals(new int[] { 106 }, (int[]) get("dialogText"));
        // A new game resets record bytes 13 and 14 to 0.
        assertEquals("progress reset", 0, record()[13]);
        assertEquals(0, record()[14]);
        closeDialog();
        assertEquals(200, unit("health"));
    }
}
