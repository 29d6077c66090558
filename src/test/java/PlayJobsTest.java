/*
 * Plays one campaign from a new game through level 0 and into level 1, one method after another on
 * the same game. The methods must run in name order. t1 reaches level 0's checkpoint, t3 retries
 * from it, t4 walks to the exit and loads level 1, the later methods work inside level 1, and t7
 * returns to the main menu. newGame builds the shared game once, while defeat and musicPlaying
 * serve several methods. t6Job13 sorts before t6bJob11 because the capital J comes before the
 * lower-case b.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 8 to 11, 13 and 14 in one campaign: level 0 played through, then the start of level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest extends GameHarness {

    @BeforeClass
    public static void newGame() {
        // Row 2 of the main menu is New game; closeDialog dismisses the level briefing so that
        // play begins.
        startToMainMenu(null);
        choose(2);
        closeDialog();
    }

    static boolean musicPlaying(int track) {
        Player p = (Player) get("player");
        // A track counts as playing only if it is the current one and its player is started, so a
        // paused player reads as silence.
        return i("currentTrack") == track && p != null && p.getState() == Player.STARTED;
    }

    /** Through the pause menu: the player loses all health, and play resumes into the failure menu. */
    static void defeat() {
        key(RSOFT);
        waitMenu(12);
        // Taking 200 damage empties the full health that t1 checks, and resuming with row 1 lets
        // the game fall into the failure menu 15.
        player().takeDamage(200);
        choose(1);
        waitMenu(15);
    }

    @Test
    public void t1Job08PlayWalksJumpsFightsPicksUpAndReachesTheCheckpoint() {
        assertEquals(200, unit("health"));
        assertEquals("one walker to defeat", 1, unit("totalKills"));
        Unit walker = ((Unit[]) get("enemies"))[0];
        int y = player().posY;
        key(UP);
        // A jump lowers posY, so up is the smaller value.
        assertTrue("jumps", player().posY < y);
        // The test treats stats[3] == 1 as standing on the ground.
        waitUntil("lands", () -> player().stats[3] == 1, 3000);
        walkRight("the health pickup", () -> unit("pickupsTaken") == 1, 20000);
        assertTrue("the camera follows", i("cameraX") > 0);
        // Positions are stored shifted left by 10, so this compares the walker with x 324, that is
        // 331776.
        assertTrue("the walker patrols", walker.posX != 324 << 10);
        walkRight("the checkpoint", () -> get("checkpointData") != null, 30000);
        assertEquals("the walker died of two hits", 1, unit("kills"));
        assertTrue(walker.dead);
        assertEquals("power for the kill", 10, unit("power"));
        assertEquals(0, i("enemyCount"));
        assertEquals("the checkpoint keeps the score", i("levelScore"), i("checkpointScore"));
        assertEquals("HUD health bar drawn", unit("health"), i("shownHealth"));
        // A single call must set a 15-tick hold, whatever argument is passed.
        GameCanvas.holdCamera(1000);
        assertEquals("a camera zone holds the camera for 15 ticks", 15, i("cameraHoldTimer"));
        waitUntil("the hold ends", () -> i("cameraHoldTimer") == 0, 5000);
        GameCanvas.holdCamera(1000);
        assertTrue("a later camera zone holds it again", i("cameraHoldTimer") > 0);
    }

    @Test
    public void t2Job09PauseMenuResumesAndReachesOptionsHelpAndQuit() {
        key(RSOFT);
        waitMenu(12);
        // currentTime is read while paused; options, help and the quit question (menu 17, declined
        // with row 2) must not advance it.
        long t = i("currentTime");
        choose(3);
        waitMenu(7);
        key(RSOFT);
        waitMenu(12);
        choose(4);
        waitMenu(13);
        key(RSOFT);
        waitMenu(12);
        choose(5);
        waitMenu(17);
        choose(2);
        waitMenu(12);
        assertEquals("the level waits", t, i("currentTime"));
        choose(1);
        waitUntil("play again", () -> i("screenState") == 101 && i("currentTime") > t, 3000);
    }

    @Test
    public void t3Job11LevelFailedRetriesFromTheCheckpoint() {
        int x = player().posX;
        defeat();
        waitUntil("level failed music", () -> musicPlaying(0x8007), 3000);
        // A negative counter marks the end of the pause before the failure menu accepts input.
        waitUntil("input after the failure pause", () -> unit("counter") < 0, 5000);
        choose(1);
        waitUntil("play from the checkpoint", () -> i("screenState") == 101, 10000);
        // The player must respawn within 48 << 10 = 49152 of the x recorded after t1 reached the
        // checkpoint.
        assertTrue("back at the checkpoint", Math.abs(player().posX - x) < 48 << 10);
        assertEquals(200, unit("health"));
        assertEquals(1, i("retryCount"));
        assertEquals("kills kept", 1, unit("kills"));
    }

    @Test
    public void t4Job10LevelCompleteShowsStatsSavesAndLoadsTheNextLevel() throws Exception {
        // screenState 10 means the exit was reached and a menu is showing; menu 14 holds the level
        // statistics.
        walkRight("the exit", () -> i("screenState") == 10, 30000);
        waitMenu(14);
        waitUntil("level complete music", () -> musicPlaying(0x8006), 3000);
        assertTrue(i("elapsedTicks") > 0);
        assertEquals("items found", 1, unit("pickupsTaken"));
        // Finishing level 0 sets record bytes 13 and 14 to 1.
        assertEquals("progress saved", 1, record()[13]);
        assertEquals(1, record()[14]);
        // The left soft key moves on to level 1, which opens with its briefing, text 107.
        key(LSOFT);
        waitUntil("level 1", () -> i("screenState") == 20, 10000);
        assertEquals(1, i("currentSection"));
        assertArrayEquals("its briefing", new int[] { 107 }, (int[]) get("dialogText"));
        closeDialog();
    }

    @Test
    public void t5Job08SequencePlaysTheSpeakersDialogsOnce() {
        walkRight("the villager's talk", () -> i("screenState") == 20, 20000);
        assertEquals(0, unit("currentGroup"));
        assertFalse("a speaker's balloon, not narration", (Boolean) get("narrationMode"));
        // The dialog's speaker id must resolve to a unit of kind 51, the villager.
        assertEquals(51, Unit.findById(i("dialogSpeakerId")).objectKind);
        waitUntil("page shown", () -> i("briefingPhase") == 1, 3000);
        // The right soft key on a shown page skips the remaining pages, and a negative
        // currentGroup marks the sequence as ended.
        key(RSOFT);
        waitUntil("the right soft key skips the rest", () -> i("screenState") == 101 && unit("currentGroup") < 0, 5000);
        // sequencePlayed is a static field of Unit; its entry 0 stays set, so the talk does not
        // play again.
        assertTrue("played once", ((boolean[]) get(Unit.class, "sequencePlayed"))[0]);
    }

    @Test
    public void t6Job13MusicPlaysTheLevelTrackAndStopsWithSoundOff() {
        waitUntil("level 1 music", () -> musicPlaying(0x8001), 3000);
        key(STAR);
        assertFalse((Boolean) get("allowLoop"));
        waitUntil("silence", () -> !musicPlaying(0x8001), 3000);
        // After another 300 ms the track must still be silent, so it does not restart by itself.
        sleep(300);
        assertFalse("stays off", musicPlaying(0x8001));
        key(STAR);
        waitUntil("level music again", () -> musicPlaying(0x8001), 3000);
    }

    @Test
    public void t6bJob11RetryBeforeTheLevelsCheckpointCountsKillsFromZero() {
        // Level 1 has no checkpoint yet, so the retry restarts the level from its briefing, which
        // closeDialog dismisses.
        assertNull("before level 1's checkpoint", get("checkpointData"));
        defeat();
        waitUntil("input after the failure pause", () -> unit("counter") < 0, 5000);
        choose(1);
        closeDialog();
        assertEquals("no kill of level 0 comes back", 0, unit("kills"));
    }

    @Test
    public void t7Job14SystemPauseWaitsForKey5AndExitToMenuStopsTheLevel() {
        canvas.hideNotify();
        // hideNotify must set bit 2 of runState.
        assertEquals(2, i("runState") & 2);
        long t = i("currentTime");
        // RIGHT must not resume play during the system pause; only key 5, sent straight to the
        // canvas, does.
        key(RIGHT);
        sleep(300);
        assertEquals("exitPending", t, i("currentTime"));
        canvas.keyPressed(K5);
        canvas.keyReleased(K5);
        waitUntil("resumed", () -> i("currentTime") > t, 5000);
        waitUntil("music resumed", () -> musicPlaying(0x8001), 3000);
        quitLevel();
        waitUntil("menu music", () -> musicPlaying(0x8000), 3000);
        // Leaving the level brings back the menu music and drops the tile map.
        assertNull("level unloaded", get("tileMap"));
    }
}
