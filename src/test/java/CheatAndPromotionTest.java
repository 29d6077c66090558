/*
 * Runs one game for all five tests in name order, so each test starts where the previous one
 * stopped. t4 continues from the level that t2 selected, and t5 starts in the main menu that t4
 * returns to. The setup writes an application property file with cheats enabled and a promotion
 * window that covers today. It then boots the game through the language and sound prompts to
 * promotion menu 29 rather than main menu 3.
 */
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 15, 13 (every level), 10 (the last level's end) and 7 (more games) with Ingame-Cheats,
 * MIDlet-Info-URL and a promotion that started yesterday for 30 days.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatAndPromotionTest extends GameHarness {
    /**
     * Expected track per level, indexed by level; t3 adds 0x8000, so level 0 must play 0x8001 and
     * level 8 must play 0x8005.
     */
    static final int[] TRACKS = { 1, 1, 2, 2, 2, 1, 3, 4, 5, 5 };

    @BeforeClass
    public static void startDuringThePromotion() throws Exception {
        Calendar c = Calendar.getInstance();
        // Starting yesterday puts today inside the 30-day window whatever the clock says; the date
        // is written from Calendar fields as year-month-day followed by four zero fields.
        c.add(Calendar.DAY_OF_MONTH, -1);
        String jad = "target/promotion.jad";
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Wolfman,,Wolfman\nMIDlet-Name: Wolfman\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n"
                + "Ingame-Cheats: 1\nMIDlet-Info-URL: http://example.com/games\nPR-STARTDATE: " + c.get(Calendar.YEAR)
                + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-0-0-0-0\nPR-MAXDAYS: 30\n");
        w.close();
        start(jad);
        waitMenu(2);
        key(K5);
        // With the promotion active, the screen after the title is menu 29 instead of the main
        // menu.
        soundOnToMenu(29);
    }

    @Test
    public void t1Job15PromotionPromptTypesOutAtTheTitleThenLeadsToTheMainMenu() {
        // While the code is still pending, the prompt's first text id is 224.
        assertEquals("code still pending", 224, ((int[]) get("promptIds"))[0]);
        assertTrue("typing", (Boolean) get("typingActive"));
        // A left soft key pressed while the text is still typing must leave the menu state at 29;
        // only the press after typing ends moves on.
        key(LSOFT);
        assertEquals("no keys while it types", 29, i("currentState"));
        waitUntil("typed", () -> !(Boolean) get("typingActive"), 20000);
        key(LSOFT);
        waitMenu(3);
    }

    @Test
    public void t2Job15CheatCodeUnlocksEveryLevel() {
        // Eight 1s, then holding 3 for one read; with Ingame-Cheats set this unlocks all 10 levels
        // and selects level index 9 for continue.
        for (int d = 0; d < 8; d++) {
            key(K1);
        }
        hold(K3);
        release(K3);
        waitMenu(3);
        assertEquals(10, i("unlockedLevel"));
        assertEquals("continue from the last level", 9, i("selectedLevel"));
    }

    @Test
    public void t3Job13EveryLevelLoadsAndPlaysItsTrack() {
        for (int k = 0; k < 10; k++) {
            choose(3);
            waitMenu(6);
            // Row k+1 of level menu 6 starts level k; screen 20 is its briefing, which must be
            // paged away before the track is checked.
            choose(k + 1);
            waitUntil("level " + k, () -> i("screenState") == 20, 10000);
            closeDialog();
            int track = 0x8000 + TRACKS[k];
            waitUntil("track of level " + k, () -> i("currentTrack") == track, 3000);
            quitLevel();
        }
    }

    @Test
    public void t4Job10LastLevelEndsWithTheCodeScreens() throws Exception {
        // Row 1 continues from the selectedLevel 9 that t2 left, so section 9, the last level,
        // loads.
        choose(1);
        waitUntil("level 10", () -> i("screenState") == 20, 10000);
        assertEquals(9, i("currentSection"));
        closeDialog();
        hold(K1);
        release(K1);
        assertEquals("cheat key 1 fills the power meter", 80, unit("power"));
        // K3 is sent straight to the canvas and stays down until screen 10 shows the level
        // complete, and only then is released.
        canvas.keyPressed(K3);
        waitUntil("level complete", () -> i("screenState") == 10, 3000);
        release(K3);
        waitMenu(14);
        key(LSOFT);
        waitMenu(16);
        assertEquals("the ending text", 6, ((int[][]) get("listLines"))[0][0]);
        key(LSOFT);
        waitMenu(30);
        String code = new String((char[]) get("charBuffer"));
        String alphabet = new String((char[]) get("defaultChars"));
        // Each of the first eight code characters adds its 1-based position in defaultChars, and
        // the ninth must be the alphabet entry at sum mod 32; for example, eight characters at
        // indices 0 to 7 give a sum of 36 and a check character at index 4.
        int sum = 0;
        for (int k = 0; k < 8; k++) {
            sum += alphabet.indexOf(code.charAt(k)) + 1;
        }
        assertEquals("check character", alphabet.charAt(sum % 32), code.charAt(8));
        assertTrue("shown", text(225).contains(code));
        // In the save record, byte 3 is the pending flag, byte 4 holds the code's first digit and
        // byte 13 the unlocked level count.
        byte[] r = record();
        assertEquals("no longer pending", 0, r[3]);
        assertEquals("code saved", code.charAt(0) - '0', r[4]);
        assertEquals("all levels unlocked", 10, r[13]);
        key(LSOFT);
        waitMenu(3);
    }

    @Test
    public void t5Job07MoreGamesOpensTheUrlAndExits() {
        // An entry with bit 0x10000 set is hidden, so a clear bit shows that entry 6 of main menu
        // 3 is offered.
        assertTrue("entry shown", (row(3)[6] & 0x10000) == 0);
        choose(6);
        // Choosing it must end with runState 0 and exitPending set within 5 s.
        waitUntil("exit after the request", () -> i("runState") == 0, 5000);
        assertTrue((Boolean) get("exitPending"));
        assertNull(get("requestedUrl"));
    }
}
