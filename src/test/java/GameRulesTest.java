/*
 * Every test acts on one game left idling in main menu 3 and calls its statics directly. Tests
 * that overwrite shared state (tile map, object lists, save fields, level data) put plain values
 * back before they end, so later tests and the idling game stay consistent. Name order fixes the
 * sequence, and the zz test goes last because it deletes the save record and latches the save
 * failure. The helpers build expected data independently: entry reads bucket files raw, width and
 * lineEnds measure text, and loadCraftedLevel writes a level byte by byte for the loader and
 * checkpoint tests.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, checked on a game idling in its main menu: resource buckets, text
 * encoding, templates and wrapping, the save record, object lists, tiles, menu history, the cheat
 * code, the level loader and the checkpoint; the failed save comes last, as it stops the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest extends GameHarness {

    @BeforeClass
    public static void toMainMenu() {
        startToMainMenu(null);
    }

    /**
     * Reads the whole class-path resource; read returns -1 at the end, which the > 0 condition
     * stops on.
     */
    static byte[] file(String name) throws Exception {
        InputStream in = GameRulesTest.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Entry j of a bucket file of n entries: n little-endian sizes, then the entries. */
    static byte[] entry(String name, int n, int j) throws Exception {
        byte[] f = file(name);
        // Entries begin right after the 4n-byte size header; for n = 3 and j = 2, the entry starts
        // at 12 + size0 + size1.
        int off = 4 * n;
        for (int k = 0; k <= j; k++) {
            // The top byte needs no mask, because shifting it by 24 drops any sign extension.
            int size = f[4 * k] & 0xFF | (f[4 * k + 1] & 0xFF) << 8 | (f[4 * k + 2] & 0xFF) << 16 | f[4 * k + 3] << 24;
            if (k == j) {
                return Arrays.copyOfRange(f, off, off + size);
            }
            off += size;
        }
        throw new AssertionError();
    }

    static byte[] load(int id) {
        return (byte[]) call("loadResource", id);
    }

    @Test
    public void resourceBucketsSkipForwardReopenBackwardAndFailToNull() throws Exception {
        // Files named fn<k> with the table {0, 3}; the three loads check a forward skip, a
        // backward reopen and an in-place next read against the raw bytes.
        call("setResourceTable", "fn", new int[] { 0, 3 });
        assertArrayEquals("skips to a later entry", entry("fn0", 3, 2), load(2));
        assertArrayEquals("reopens for an earlier one", entry("fn0", 3, 0), load(0));
        assertArrayEquals("reads the next in place", entry("fn0", 3, 1), load(1));
        call("setResourceTable", "s", get("spriteOffsets"));
        // With the sprite offsets, ids come in pairs per file: id 4 is entry 0 of s2, id 5 is
        // entry 1 of s2 and id 6 is entry 0 of s3.
        assertArrayEquals("id 2k+1 is s<k> entry 1", entry("s2", 2, 1), load(5));
        assertArrayEquals(entry("s2", 2, 0), load(4));
        assertArrayEquals("another bucket opens its file", entry("s3", 2, 0), load(6));
        assertNull("id past the last bucket", load(80));
        call("setResourceTable", "x", new int[] { 0, 1 });
        // A table naming a file that is absent yields null instead of an exception.
        assertNull("missing file", load(0));
        call("releaseStream");
    }

    @Test
    public void textEncodingMapsTheCharTableAndNewlineAndRefusesUnknownChars() {
        char[] table = (char[]) get("charTable");
        assertEquals("index 0 is the space, the only break", ' ', table[0]);
        // For "Año 5\nÑ", byte 1 must be ñ's index in charTable and byte 5 the newline, which
        // encodes as -2 rather than a table index.
        byte[] b = (byte[]) call("encodeText", "Año 5\nÑ");
        assertEquals('ñ', table[b[1] & 0xFF]);
        assertEquals("newline", -2, b[5]);
        assertEquals("Año 5\nÑ", call("decodeText", b));
        assertNull("one unknown char makes the text null", call("encodeText", "a\u20ac"));
    }

    @Test
    public void templatesExpandPartsAndRebuildWhenAPartChanges() {
        // Text 46 embeds string part 0, so its expansion follows each setString.
        call("setString", 0, "9.9");
        assertTrue(text(46).contains("9.9"));
        call("setString", 0, "2.5");
        assertTrue("a changed part rebuilds the expansion", text(46).contains("2.5") && !text(46).contains("9.9"));
        call("setString", 0, "\u20ac");
        assertFalse("an unencodable part falls back to its default", text(46).contains("2.5"));
        // loadVersionInfo fills the parts the cached templates use; afterwards, no expansion of a
        // cached key may still hold a -1 byte.
        call("loadVersionInfo");
        short[] templates = (short[]) get("cacheKeys");
        for (int k = 0; k < i("cacheCount"); k++) {
            for (byte b : (byte[]) call("expandText", (int) templates[k])) {
                assertTrue("template " + templates[k] + " fully expanded", b != -1);
            }
        }
    }

    /**
     * Sums each glyph's width less one and adds one; for example, "aaa" measures 3 × (w − 1) + 1,
     * where w is the width of a.
     */
    static int width(String s) {
        byte[] w = (byte[]) get("charWidths");
        int sum = 0;
        for (byte b : (byte[]) call("encodeText", s)) {
            sum += w[b & 0xFF] - 1;
        }
        return sum + 1;
    }

    static int[] lineEnds(String s, int maxWidth) {
        call("resetFontState");
        short[] lines = (short[]) call("wrapLines", call("encodeText", s), maxWidth);
        // wrapLines returns three leading values and then two per line; this takes the first of
        // each pair, the index of the line's last byte.
        int[] ends = new int[(lines.length - 3) / 2];
        for (int k = 0; k < ends.length; k++) {
            ends[k] = lines[3 + 2 * k];
        }
        return ends;
    }

    @Test
    public void wrapLinesBreaksAtSpacesAndNewlinesAndCutsLongWords() {
        // Line ends include the break: "aaa aaa" ends on the space at 7, "aaa" ends on the newline
        // at 11, and the last "a" ends at 12. With room for three and a half a's, "aaaaaaaa" is
        // cut into lines of 3, 3 and 2 bytes, ending at 2, 5 and 7.
        assertArrayEquals(new int[] { 7, 11, 12 }, lineEnds("aaa aaa aaa\na", width("aaa aaa")));
        assertArrayEquals(new int[] { 2, 5, 7 }, lineEnds("aaaaaaaa", width("aaa") + width("a") / 2));
    }

    @Test
    public void saveRecordLayoutRoundTripsThroughLoadState() throws Exception {
        set("selectedEntry", 1);
        set("codePending", false);
        set("charBuffer", "123456789".toCharArray());
        set("unlockedLevel", 7);
        set("selectedLevel", 6);
        set(Unit.class, "level", 5);
        set("deathCount", 300);
        set("levelCounter", -2);
        set("retryCount", 70000);
        set("bonusTotal", 12);
        set("hintsEnabled", false);
        // Every field saveState writes gets a distinct value first, so each one can be found by
        // position in the record.
        call("saveState");
        byte[] r = record();
        // Digits 1 to 9 sit at bytes 4 to 12, 7, 6 and 5 at 13 to 15, and then little-endian ints:
        // 300 as 44, 1, 0, 0; −2 as four bytes; 70000 (0x11170) as 0x70, 0x11, 1, 0; bonusTotal 12
        // appears at byte 32, making 37 bytes in all.
        assertArrayEquals(new byte[] { 1, 1, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 7, 6, 5, 44, 1, 0, 0, -2, -1, -1, -1,
                0x70, 0x11, 1, 0, 0, 0, 0, 0, 12, 0, 0, 0, 0 }, r);
        set("selectedEntry", 0);
        set("charBuffer", "000000000".toCharArray());
        set("unlockedLevel", 0);
        set("levelCounter", 0);
        set("hintsEnabled", true);
        // The fields are cleared first, so only loadState can bring the saved values back.
        call("loadState");
        assertEquals(1, i("selectedEntry"));
        assertEquals("123456789", new String((char[]) get("charBuffer")));
        assertEquals(7, i("unlockedLevel"));
        // The saved levelCounter comes back as checkpointCounter.
        assertEquals(-2, i("checkpointCounter"));
        assertEquals(70000, i("retryCount"));
        assertFalse((Boolean) get("hintsEnabled"));
        set("selectedEntry", 0);
        set("unlockedLevel", 0);
        set("selectedLevel", 0);
        set("hintsEnabled", true);
        // Rewrites the record with the cleared values, so later tests read unlockedLevel 0 and the
        // failed-save test finds record 1 to delete.
        call("saveState");
    }

    @Test
    public void tileLookupsSettersAndSweeps() {
        set("mapColumns", (short) 4);
        set("mapRows", (short) 3);
        set("tileMap", new byte[12]);
        // On the 4 × 3 map, tile 9 has type 1 and tile 6 has type 3, held in the top three
        // attribute bits; every other tile is type 0.
        byte[] attr = new byte[12];
        attr[9] = 0x20;
        attr[6] = 0x60;
        set("tileAttributes", attr);
        int px = 1024;
        // Tiles are 12 px and positions are in 10-bit fixed point, so x 13 px is column 1, y 25 px
        // is row 2, and the index is 2 × 4 + 1 = 9; probes past the left, right, top and bottom
        // edges return -100.
        assertEquals("column 1, row 2", 9, call("tileIndexAt", 13 * px, 25 * px));
        for (int[] off : new int[][] { { -1, 0 }, { 48, 0 }, { 0, -13 }, { 0, 36 } }) {
            assertEquals("off the map", -100, call("tileIndexAt", off[0] * px, off[1] * px));
        }
        assertEquals((byte) 1, call("tileTypeAt", 9));
        assertEquals((byte) 3, call("tileTypeAt", 6));
        assertEquals("off-map reads solid", (byte) 1, call("tileTypeAt", -100));
        // Index 12 lies past the 12 tiles and reads solid, like -100.
        assertEquals((byte) 1, call("tileTypeAt", 12));
        assertEquals(true, call("setTileType", 0, (byte) 5));
        // 5 << 5 gives 0xA0, with bit 0 set as well; writing type 0 clears the byte back to 0.
        assertEquals("type in bits 5-7 plus bit 0", (byte) 0xA1, attr[0]);
        call("setTileType", 0, (byte) 0);
        assertEquals(0, attr[0]);
        assertEquals(false, call("setTileType", -100, (byte) 1));
        assertEquals(1, call("tileTypeAtPoint", 13 * px, 25 * px));
        assertEquals(0, call("tileTypeAtPoint", 0, 0));
        set("boundedView", true);
        set("viewMinX", 12);
        set("viewMaxX", 35);
        assertEquals("outside the bounded view reads solid", (byte) 1, call("tileTypeAt", 0));
        assertEquals(1, call("tileTypeAtPoint", 40 * px, 0));
        set("boundedView", false);
        // Sweeping x from 0 to 47 px at y 13 crosses only tile 6, of type 3, which passes; at y
        // 25, tile 9, of type 1, stops it.
        assertEquals("a one-way platform does not block", true, call("sweepHorizontal", 0, 47 * px, 13 * px, true));
        assertEquals("a solid tile blocks", false, call("sweepHorizontal", 0, 47 * px, 25 * px, true));
        assertEquals("ground under every sample", true, call("sweepHorizontal", 24 * px, 12 * px, 13 * px, false));
        assertEquals("a gap below fails", false, call("sweepHorizontal", 0, 24 * px, 13 * px, false));
        // Both boxes have corners at 10 and still count as overlapping, so the bounds are
        // inclusive; moving the second box to 11 separates them.
        assertEquals("touching rects overlap", true,
                call("rectsOverlap", new int[] { 0, 0, 10, 10 }, new int[] { 10, 10, 20, 20 }));
        assertEquals(false, call("rectsOverlap", new int[] { 0, 0, 10, 10 }, new int[] { 11, 0, 20, 20 }));
        set("tileMap", null);
        set("tileAttributes", null);
        set("mapColumns", (short) 0);
        set("mapRows", (short) 0);
    }

    @Test
    public void menuNavigationWrapsSkipsHiddenRowsAndKeepsItsHistory() {
        waitMenu(3);
        // From focus 2, up wraps to 7 because the rows in between are hidden, and down returns to
        // 2.
        while (i("focusIndex") != 2) {
            key(DOWN);
        }
        key(UP);
        assertEquals("wraps to Exit past hidden rows", 7, i("focusIndex"));
        key(DOWN);
        assertEquals(2, i("focusIndex"));
        choose(4);
        waitMenu(7);
        // Options open on row 2 and move two rows per key, so up wraps to 6, where 5 opens
        // language menu 2; each right soft key goes back one menu and restores its earlier focus,
        // ending on row 4 of main menu 3.
        key(UP);
        assertEquals("options move in steps of two", 6, i("focusIndex"));
        key(K5);
        waitMenu(2);
        key(RSOFT);
        waitMenu(7);
        assertEquals("options always open on the sound row", 2, i("focusIndex"));
        key(RSOFT);
        waitMenu(3);
        assertEquals(4, i("focusIndex"));
        // History holds three slots, newest first: pushing 3, 7, 2, 13 drops the 3. Popping leaves
        // the oldest slot in place, so it repeats once the newer ones are gone.
        int[] stack = { -1, -1, -1 };
        for (int s : new int[] { 3, 7, 2, 13 }) {
            call("pushValue", s, stack);
        }
        assertArrayEquals("three deep, the oldest falls off", new int[] { 13, 2, 7 }, stack);
        int[] pops = new int[5];
        for (int k = 0; k < 5; k++) {
            pops[k] = (Integer) call("popValue", stack);
        }
        assertArrayEquals("the oldest repeats", new int[] { 13, 2, 7, 7, 7 }, pops);
        // A -1 in the top slot pops as main menu 3.
        assertEquals("an empty slot means the main menu", 3, call("popValue", new int[] { -1, 0, 0 }));
    }

    @Test
    public void cheatCodeTakesTheLastEightDigitsAndNeedsIngameCheats() {
        // The 3 in the middle leaves no match; four more 1s make the last eight digits all 1s,
        // which sets cheat flag 1. Without the Ingame-Cheats property, holding 3 afterwards
        // changes nothing.
        for (int d : new int[] { K1, K1, K1, K1, K3, K1, K1, K1, K1 }) {
            key(d);
        }
        assertEquals("a wrong digit breaks the code", 0, i("cheatFlags"));
        for (int d = 0; d < 4; d++) {
            key(K1);
        }
        assertEquals("the last eight digits count", 1, i("cheatFlags"));
        hold(K3);
        sleep(300);
        release(K3);
        assertEquals("no effect without Ingame-Cheats", 0, i("unlockedLevel"));
        for (int d = 0; d < 8; d++) {
            key(K2);
        }
        assertEquals("22222222 clears the flags", 0, i("cheatFlags"));
    }

    static Unit u(int objectKind, int layer) {
        Unit e = new Unit();
        e.objectKind = objectKind;
        e.layer = layer;
        return e;
    }

    static Unit[] actors() {
        return Arrays.copyOf((Unit[]) get("actors"), i("actorCount"));
    }

    @Test
    public void addObjectKeepsLayerOrderAndKindListsWithinTheirCaps() {
        // Each row gives a list field, its capacity and its count field; all lists are replaced by
        // empty arrays, so the test sees only its own units.
        Object[][] lists = { { "actors", 400, "actorCount" }, { "enemies", 50, "enemyCount" },
                { "pickups", 50, "pickupCount" }, { "triggers", 100, "triggerCount" }, { "deferredObjects", 64, "deferredCount" } };
        for (Object[] l : lists) {
            set((String) l[0], new Unit[(Integer) l[1]]);
            set((String) l[2], 0);
        }
        int bombsAdded = unit("pickupTotal");
        // Kinds 50, 12 and 116 also go into enemies, pickups and triggers, and the bomb adds one
        // to pickupTotal; kind 128 goes only into actors.
        Unit walker = u(50, 3), bomb = u(12, 1), prop = u(128, 3), zone = u(116, 2);
        for (Unit e : new Unit[] { walker, bomb, prop, zone }) {
            assertEquals(true, call("addObject", e));
        }
        // Actors are ordered by ascending layer; prop joins layer 3 after walker, yet it goes
        // ahead of it.
        assertArrayEquals("by layer, a newcomer ahead of its layer", new Unit[] { bomb, zone, prop, walker }, actors());
        assertEquals(walker, ((Unit[]) get("enemies"))[0]);
        assertEquals(bomb, ((Unit[]) get("pickups"))[0]);
        assertEquals(bombsAdded + 1, unit("pickupTotal"));
        assertEquals(zone, ((Unit[]) get("triggers"))[0]);
        assertEquals(true, call("removeObject", zone));
        assertEquals(true, call("removeObject", walker));
        assertArrayEquals(new Unit[] { bomb, prop }, actors());
        assertEquals(0, i("triggerCount") + i("enemyCount"));
        assertEquals("not in the list", false, call("removeObject", walker));
        assertEquals("kind 22 is dropped", false, call("addObject", u(22, 0)));
        set("enemyCount", 50);
        assertEquals("a full kind list still takes the unit", true, call("addObject", walker));
        assertEquals(3, i("actorCount"));
        set("updatingActors", true);
        // While updatingActors is set, an added unit is queued in deferredObjects instead of
        // entering actors at once.
        assertEquals(true, call("addObject", zone));
        assertEquals("queued during an update", 1, i("deferredCount"));
        set("updatingActors", false);
        set("actorCount", 400);
        assertEquals("400 actors at most", false, call("addObject", zone));
        set("actorCount", 0);
    }

    /** A level of every record tail: kind, x, y, sprite slot (head bytes for kinds outside 98..120), tail. */
    static final int[][] RECORDS = { { 0, 36, 252, 0, 0, 0 },
            { 50, 100, 252, 7, 5, 4, 1, 2, 10, 60, 0, 10, 0, 255, 3, 0, 255, 2, 1 },
            { 50, 150, 252, 9, 6, 4, 1, 2, 10, 60, 0, 10, 0, 255, 3, 0, 255, 1, 0, 1, 0, 1, 0, 1, 0, 1 },
            { 25, 200, 252, 15, 20 }, { 31, 220, 252, 29, 0, 3, 7 }, { 51, 240, 252, 16, 1 }, { 98, 250, 252, 0, 0, 2, 0 },
            { 99, 260, 160, 0, 24, 96 }, { 102, 290, 160, 0, 24, 96, 0 }, { 109, 320, 160, 0, 24, 96, 0xFD },
            { 111, 340, 160, 0, 30, 40 }, { 114, 360, 252, 0, 2, 1, 0x2C, 1, 0x90, 1 },
            { 116, 380, 160, 0, 24, 96, 32, 0, 50, 0, 0, 1, 0, 2, 0, 3, 4, 15, 0, 0, 1, 0, 1, 3 },
            { 117, 400, 240, 0, 1, 10, 0, 0, 0, 0, 0, 0xAC, 0xFF, 0, 0, 0 }, { 120, 420, 200, 0, 12, 24, 5 },
            { 121, 440, 252, 42, 10, 1, 15, 0, 0, 20 }, { 122, 460, 258, 14, 0, 0, 0, 0, 0 },
            { 123, 480, 252, 20, 0, 17, 0, 5, 1 }, { 124, 500, 252, 23, 1, 20, 0, 2, 0 }, { 125, 520, 252, 21, 1, 0, 0, 2 },
            { 126, 540, 252, 34, 17, 10, 0 }, { 127, 560, 216, 33 }, { 203, 0, 0, 0, 0, 0 }, { 250, 600, 190, 11, 6, 0, 1 },
            { 252, 640, 252, 10, 5, 2, 20 }, { 128, 660, 252, 4 }, { 12, 680, 252, 12 }, { 201, 700, 252, 22 } };

    /** Loads RECORDS, then tables with no paths, spawns or sequences and briefing 106, on a 40x27 map. */
    static void loadCraftedLevel() {
        // Six zero header bytes come first, then the record count as one byte (28).
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[6], 0, 6);
        b.write(RECORDS.length);
        for (int[] r : RECORDS) {
            // x and y each take two little-endian bytes. Kinds 98 to 120 write only kind, x and y
            // (5 bytes); other kinds add 0, the sprite slot, 0 and 2 (9 bytes). Every value from
            // index 4 onward is written as the tail.
            int[] head = { r[0], r[1], r[1] >> 8, r[2], r[2] >> 8, 0, r[3], 0, 2 };
            for (int k = 0; k < (r[0] >= 98 && r[0] <= 120 ? 5 : 9); k++) {
                b.write(head[k]);
            }
            for (int k = 4; k < r.length; k++) {
                b.write(r[k]);
            }
        }
        // After the records come three empty tables and a one-entry table holding 106 as the bytes
        // 106, 0.
        b.write(new byte[] { 0, 0, 0, 1, 106, 0 }, 0, 6);
        byte[] attr = new byte[40 * 27];
        // Rows 21 to 26 get attribute 0x21, type 1 plus bit 0; with 12 px tiles, row 21 starts at
        // y 252, where most records stand.
        Arrays.fill(attr, 21 * 40, attr.length, (byte) 0x21);
        set("mapColumns", (short) 40);
        set("mapRows", (short) 27);
        set("tileMap", new byte[attr.length]);
        set("tileAttributes", attr);
        set("maxCameraX", 240 << 10);
        set("maxCameraY", 34 << 10);
        set("currentSection", 0);
        set("checkpointData", null);
        set("levelBytes", b.toByteArray());
        call("resetLevel");
    }

    /** The last unit of a kind in the actors (a spawner's copy goes ahead of it). */
    static Unit find(int objectKind) {
        Unit found = null;
        for (Unit e : actors()) {
            // The match keeps being overwritten, so the last one in actor order wins.
            found = e.objectKind == objectKind ? e : found;
        }
        return found;
    }

    @Test
    public void levelLoaderPassesReadEveryTailAlike() {
        loadCraftedLevel();
        boolean[] flagged = (boolean[]) get("spriteNeeded");
        // The list is kept sorted because binarySearch needs it; each listed slot must be flagged
        // and have a sprite loaded, and every other one of the 48 slots must be unflagged.
        int[] slots = { 0, 3, 4, 7, 9, 10, 11, 12, 14, 15, 16, 20, 21, 22, 23, 27, 29, 33, 34, 36, 42, 43 };
        for (int q = 0; q < 48; q++) {
            assertEquals("sprite slot " + q + " flagged", Arrays.binarySearch(slots, q) >= 0, flagged[q]);
            assertTrue("and loaded", !flagged[q] || ((Sprite[]) get("sprites"))[q] != null);
        }
        assertEquals("26 record units, a spawner copy and the focus mark", 28, i("actorCount"));
        assertEquals(4, i("enemyCount"));
        Unit leader = (Unit) get(Unit.class, "leader");
        // The first kind-50 record, at x 100, becomes the leader.
        assertEquals(100 << 10, leader.posX);
        assertEquals("leader hit points", 3, leader.stats[2]);
        assertEquals(2, unit("leaderSightSequence"));
        assertEquals("the 18-byte spawner tail", 3, find(116).stats[16]);
        // Tail byte 0xFD reads back signed as −3, and the kind-117 bytes 0xAC, 0xFF read back as
        // the little-endian value −84.
        assertEquals(-3, find(109).stats[3]);
        assertEquals(396, find(114).stats[4]);
        assertEquals(-84, find(117).stats[5]);
        // The kind-250 record at x 600 stores x + 72 in fixed point.
        assertEquals((600 + 72) << 10, find(250).stats[3]);
        // The kind-111 record at x 340 with tail 30, 40 gives the first zone, whose x runs from
        // 340 to 340 + 30.
        assertArrayEquals(new short[] { 340, 154, 370, 194 }, ((short[][]) get("zoneRects"))[0]);
        assertEquals("timed level", 1, i("gameMode"));
        assertEquals(1800, i("timeLeft"));
        assertArrayEquals("the tables after the records", new int[] { 106 }, (int[]) get(Unit.class, "briefingIds"));
        call("unloadLevel");
    }

    @Test
    public void checkpointSnapshotRestoresUnitsAndDropsTheGoneOnes() {
        loadCraftedLevel();
        // Before the snapshot, the pickup of kind 25 is removed and the kind-51 unit moves from
        // 240 to 245 px, so both changes must survive resetLevel.
        call("removeObject", find(25));
        Unit npc = find(51);
        npc.posX += 5 << 10;
        int count = i("actorCount");
        set("checkpointData", call("serializeActors"));
        call("resetLevel");
        assertEquals(count, i("actorCount"));
        assertNull("a taken pickup stays gone", find(25));
        assertEquals("units come back where they were", 245 << 10, find(51).posX);
        call("unloadLevel");
        set("checkpointData", null);
    }

    @Test
    public void zzFailedSaveShowsTheErrorScreenAndStopsSaving() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WRMS", false);
        rs.deleteRecord(1);
        rs.closeRecordStore();
        choose(4);
        waitMenu(7);
        // Left in the options menu triggers a save, which fails on the missing record.
        key(LEFT);
        assertTrue("save failure latched", (Boolean) get("saveFailed"));
        waitUntil("error screen", () -> i("quitPhase") == 2, 3000);
        // One paint onto an off-screen 240 × 320 image runs the error screen's drawing before the
        // checks.
        canvas.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        assertNull("no more reads", call("loadSavedStream"));
        call("saveState");
        assertEquals("no more writes", 0, RecordStore.openRecordStore("WRMS", false).getNumRecords());
        // The left soft key dismisses the error screen, and quitPhase returns to 0.
        canvas.keyPressed(LSOFT);
        waitUntil("continue", () -> i("quitPhase") == 0, 3000);
        canvas.keyReleased(LSOFT);
    }
}
