/*
 * Drives one running game through its first-start menus with simulated keys, reading its state
 * through the harness's named-field lookups. The methods run in name order on the same game. job01
 * starts it and brings it to the main menu (menu 3). Every later method begins at that menu and
 * returns to it, except job07, which ends the game. Menus are named by the number given to
 * waitMenu, and saved settings are read by index from the stored record.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2, 5, 6, 7 and 14 (exit) on a first start with no JAD properties; one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameHarness {

    @Test
    public void job01StartLoadsAsksSoundShowsSplashTitleAndMainMenu() {
        // A null argument starts with no JAD properties, so the first start offers the language
        // menu (menu 2) before anything else.
        start(null);
        waitUntil("loading screen", () -> i("screenState") == 2, 5000);
        waitMenu(2);
        assertEquals("both languages offered at first start", 2, i("focusCount"));
        // Key 5 takes the focused language; the sound question then shows as menu 1, where DOWN
        // and key 5 pick its second row.
        key(K5);
        waitMenu(1);
        key(DOWN);
        key(K5);
        waitUntil("splash", () -> i("screenState") == 40, 5000);
        waitUntil("logo", () -> i("screenState") == 41, 10000);
        waitUntil("title", () -> i("screenState") == 50, 10000);
        // This press comes before frame 45 and must leave the title in place; only the press after
        // the wait opens the main menu.
        key(K5);
        assertEquals("the title ignores keys for its first 45 frames", 50, i("screenState"));
        waitUntil("title ready", () -> i("frameTicks") > 45, 10000);
        key(K5);
        waitMenu(3);
        assertEquals("focus on New game", 2, i("focusIndex"));
        // The test treats bit 0x10000 of a row entry as the hidden mark; entry 1 of menu 3 is
        // Continue.
        assertTrue("Continue hidden with no save", (row(3)[1] & 0x10000) != 0);
        assertEquals("menu music", 0x8000, i("currentTrack"));
    }

    @Test
    public void job02LanguageFromOptionsSwitchesEveryTextAndIsSaved() throws Exception {
        // Text 22 is read before the switch, so its change proves the texts were reloaded and its
        // return proves the first pack came back.
        String english = text(22);
        choose(4);
        waitMenu(7);
        choose(6);
        waitMenu(2);
        assertEquals("back key offered from options", 83, row(2)[row(2).length - 1]);
        choose(2);
        waitMenu(7);
        assertNotEquals(english, text(22));
        // Text 81 expanded after the switch must equal the second pack's entry label, byte for
        // byte.
        assertArrayEquals("the second pack's OK", ((byte[][]) get("entryLabels"))[1], (byte[]) call("expandText", 81));
        // Record byte 2 holds the language index: 1 after choosing the second pack, 0 after the
        // first.
        assertEquals("language saved", 1, record()[2]);
        choose(6);
        waitMenu(2);
        choose(1);
        waitMenu(7);
        assertEquals(english, text(22));
        assertEquals(0, record()[2]);
        key(RSOFT);
        waitMenu(3);
    }

    @Test
    public void job05OptionsToggleSoundAndHintsAndSaveThem() throws Exception {
        choose(4);
        waitMenu(7);
        assertEquals("focus on the sound row", 2, i("focusIndex"));
        // LEFT turns sound off; allowLoop, row 7 entry 2 and record byte 0 change at once, but the
        // music stops later, so only that is awaited; 400 is the MMAPI Player.STARTED state.
        key(LEFT);
        assertFalse((Boolean) get("allowLoop"));
        assertEquals("shows Sound off", 99, row(7)[2]);
        assertEquals(0, record()[0]);
        waitUntil("music stopped", () -> get("player") == null
                || ((javax.microedition.media.Player) get("player")).getState() != 400, 3000);
        key(RIGHT);
        assertTrue((Boolean) get("allowLoop"));
        assertEquals(1, record()[1]);
        waitUntil("menu music again", () -> get("player") != null
                && ((javax.microedition.media.Player) get("player")).getState() == 400, 3000);
        // DOWN moves the focus from 2 to 4, so the sound row and the hints row are two indices
        // apart.
        key(DOWN);
        assertEquals(4, i("focusIndex"));
        key(RIGHT);
        assertFalse((Boolean) get("hintsEnabled"));
        assertEquals("shows Hints off", 8, row(7)[4]);
        assertEquals(0, record()[36]);
        key(LEFT);
        assertTrue((Boolean) get("hintsEnabled"));
        assertEquals(1, record()[36]);
        key(RSOFT);
        waitMenu(3);
    }

    @Test
    public void job06HelpPagesOpenScrollAndGoBack() {
        choose(5);
        waitMenu(13);
        // Visible rows: (320 - 75 - 45) / 14 = 200 / 14 = 14 in integer division, so a page of 20
        // lines gives a maximum scroll of 6.
        int rows = (320 - (55 + 14 + 6) - (15 + 30)) / 14;
        boolean scrolled = false;
        for (int r = 1; r <= 7; r++) {
            choose(r);
            // Topic r opens help page 21 + r, so topics 1 to 7 cover pages 22 to 28.
            waitMenu(21 + r);
            assertTrue("page " + (21 + r) + " has text", i("listLength") > 0);
            int max = i("listLength") - rows;
            if (max > 0) {
                assertTrue("scroll bar on a long page", (Boolean) get("scrollBarVisible"));
                // The loop is capped at 40 presses so that a scroll that stops short fails the
                // next assertion instead of hanging.
                for (int n = 0; n < 40 && i("listScroll") < max; n++) {
                    key(DOWN);
                }
                assertEquals("scrolls to the last page", max, i("listScroll"));
                // One more DOWN at the maximum must leave the scroll unchanged.
                key(DOWN);
                assertEquals("and no further", max, i("listScroll"));
                for (int n = 0; n < 40 && i("listScroll") > 0; n++) {
                    key(UP);
                }
                assertEquals(0, i("listScroll"));
                scrolled = true;
            }
            key(RSOFT);
            waitMenu(13);
            assertEquals("focus kept on the topic", r, i("focusIndex"));
        }
        assertTrue("at least one page is longer than the screen", scrolled);
        key(RSOFT);
        waitMenu(3);
        assertEquals("focus back on Help", 5, i("focusIndex"));
    }

    @Test
    public void job07ExitAsksThenStopsLoopAndMusic() {
        // Entry 6 of the main menu is More games, which stays hidden without a MIDlet-Info-URL.
        assertTrue("more games hidden with no MIDlet-Info-URL", (row(3)[6] & 0x10000) != 0);
        choose(7);
        waitMenu(10);
        // Choice 2 declines the exit and returns to the main menu; the second visit confirms with
        // choice 1.
        choose(2);
        waitMenu(3);
        choose(7);
        waitMenu(10);
        choose(1);
        // runState 0 means the game loop has stopped; the player is then released and the track
        // reset to -1.
        waitUntil("loop stopped", () -> i("runState") == 0, 5000);
        assertNull("music closed", get("player"));
        assertEquals(-1, i("currentTrack"));
    }
}
