/**
 * A level object, the player, or a menu, splash or HUD figure. Positions are 10-bit fixed point
 * (px << 10), tiles are 12 px, the game runs at 15 ticks a second. stats[18..20] hold each
 * object's running state.
 */
class Unit {
    /**
     * The player unit; update branches compare against it, and findById falls back to it.
     */
    static Unit player;
    static Unit useHint;
    /**
     * The beacon and target marker are repositioned by the player's update each tick and hidden
     * through flags bit 8.
     */
    static Unit beaconUnit;
    static Unit exitUnit;
    static boolean finished;
    static Unit usableUnit;
    static Unit targetMarker;
    static Unit target;
    /**
     * Unit of the mover the player stands on; the player's update clears and sets it each tick,
     * and the mover then carries him by its own delta.
     */
    static Unit ridingPlatform;
    /**
     * Leader and escorts; kind-50 movement reads them to choose a goal.
     */
    static Unit leader;
    static Unit flankLeft;
    static Unit flankRight;
    static Unit rearGuard;
    static Unit anchor;
    static byte[][] keyLabels = new byte[10][];
    /**
     * Start health by kind: kinds 250 to 252 take entries 1 to 3 (3, 4, 5), and spawners default
     * to entry 0.
     */
    static int[] typeHealth = {2, 3, 4, 5, 6, 10};
    static int[] slots = {1, 0, 0};
    static int level;
    /**
     * Player meters are static: power runs 0 to 80 and health 0 to 200, as the caps in update keep
     * them.
     */
    static int power;
    static int health;
    static int kills;
    static int totalKills;
    static int savedKills;
    static int pickupsTaken;
    static int pickupTotal;
    static int bonusPoints;
    /**
     * Player countdown: 30 ticks on death and 20 on reaching an exit. While it runs the player
     * takes no input and no damage, and at zero endLevel runs.
     */
    static int stateTimer;
    /**
     * Index of the running scripted sequence, -1 when none; while it is set, the player's update
     * plays the sequence instead of reading input.
     */
    static int currentGroup = -1;
    static boolean[] sequenceLetterbox;
    static int groupState;
    /**
     * Camera targets in fixed point, -1 when no scripted focus is set.
     */
    static int focusX = -1;
    static int focusY = -1;
    static int actionType;
    static int lastAction;
    static int actionTick;
    static boolean goalReached;
    static boolean dismissed;
    static int counter;
    static int mode;
    static int lastUnitId;
    static int specialCount;
    static int leaderPath;
    static int leaderHealth;
    /**
     * Sequences played when the leader dies or first sees the player; 255 means none.
     */
    static int leaderDeathSequence = 255;
    static int leaderSightSequence = 255;
    static int defaultSpeed;
    static boolean attackPending;
    static int jumpSpeed = 8;
    /**
     * At 0, refresh updates no other unit; a sequence sets it to 0 and back to 1 when it ends.
     */
    static int speed = 1;
    static int baseY2;
    /**
     * Offset of the next dialog step in sequenceSteps; -1 until the running sequence starts.
     */
    static int stepIndex = -1;
    static int sequenceDelay = -1;
    static boolean busy;
    /** Briefing text ids of the level (null = none). */
    static int[] briefingIds;
    /** Dialog steps of each sequence: {speaker, n, n text ids, ...}. */
    static int[][] sequenceSteps;
    /** Spawn points, x and y pairs in fixed point. */
    static int[] spawnPoints;
    /** Camera point of each sequence, x and y pairs in px (-1 = none). */
    static int[] sequenceFocus;
    /**
     * Leader patrol paths in fixed point; only x is followed.
     */
    static int[][] pathX;
    static int[][] pathY;
    static int[] pathLengths;
    /** Sequences already played. */
    static boolean[] sequencePlayed;

    /**
     * objectKind chooses the behaviour branch in update and the shape rule in getBounds.
     */
    int objectKind;
    int spriteIndex;
    int animation;
    int frameIndex;
    int posX;
    int posY;
    /**
     * Bit 0 mirrors, bit 1 flips vertically, bit 8 hides.
     */
    int flags;
    int layer;
    /**
     * Meaning depends on objectKind. For the player: 0 input lock, 1 invulnerable ticks, 2
     * vertical speed, 3 on ground, 4 on ladder, 5 hurt ticks, 6 form drain count. Other kinds keep
     * their state in 18, through setState, and its tick count in 19.
     */
    int[] stats = new int[21];
    boolean dead;
    boolean active;
    int unitId;
    /**
     * Direction 2 faces left: extendBounds and setStateAndFacing set the mirror bit for it.
     */
    byte direction;
    Unit linkedUnit;

    Unit() {
    }

    Unit(int objectKind, int x, int y, int sprite, int layer) {
        this(objectKind, x, y, sprite, layer, 0);
    }

    /** Each frame of a figure is shown for frameDelay + 1 ticks. */
    Unit(int objectKind, int x, int y, int sprite, int layer, int frameDelay) {
        this.objectKind = objectKind;
        posX = x;
        posY = y;
        spriteIndex = sprite;
        this.layer = layer;
        stats[17] = frameDelay;
        // Objects without a sprite stay hidden but keep a sprite that is always loaded (27), so
        // that sprites[spriteIndex] stays valid for markFrameTiles.
        if (sprite < 0) {
            spriteIndex = 27;
            flags = 0x100;
        }
        // Record units are numbered in load order (the loader resets lastUnitId for each pass and
        // counts kind-111 zones in it), so a rebuilt level gives them the same ids.
        unitId = ++lastUnitId;
        // Kinds 0 and 107 start inactive, so refresh never updates them.
        active = objectKind != 0 && objectKind != 107;
        if (objectKind >= 250 && objectKind <= 252) {
            // Kinds 250, 251 and 252 start with 3, 4 and 5 health in stats[0].
            stats[0] = typeHealth[objectKind - 249];
        }
    }

    void setAnimation(int anim) {
        animation = anim;
        frameIndex = 0;
    }

    void resetFrame() {
        frameIndex = 0;
    }

    /** One frame further; figures (menus, splash, HUD) stop on their last frame. */
    void animate() {
        Sprite s = GameCanvas.sprites[spriteIndex];
        if (s == null || s.frameCounts == null) {
            return;
        }
        // Wraps to frame 0, except for figures of kinds 190 to 200, which hold: with 4 frames,
        // index 4 falls back to 3.
        if (++frameIndex >= s.frameCounts[animation]) {
            frameIndex = objectKind >= 190 && objectKind <= 200 ? frameIndex - 1 : 0;
        }
    }

    void refresh() {
        // The player is never updated through here, and no other unit is while speed is 0 during a
        // sequence.
        if (active && speed > 0 && objectKind != 107 && this != player) {
            update();
        }
    }

    /**
     * Returns {left, top, right, bottom} in fixed point.
     */
    int[] getBounds() {
        int[] b = {posX, posY, posX, posY};
        Sprite s = GameCanvas.sprites[spriteIndex];
        // Zone kinds take their size in px from stats[1] and stats[2], with the position as the
        // top-left corner.
        if (objectKind >= 99 && objectKind <= 120 && objectKind != 114 && objectKind != 117) {
            b[2] += stats[1] << 10;
            b[3] += stats[2] << 10;
        } else if ((objectKind < 98 || objectKind > 120) && s != null && s.animFrames != null) {
            int f = s.animFrames[animation][frameIndex % s.frameCounts[animation]];
            // Edges follow paintFrame's flip rule. Offset 4 and width 16 at x 100 px give 96 to
            // 112 unmirrored and 88 to 104 mirrored.
            b[0] = (flags & 1) == 0 ? posX - (s.offsetXOf(f) << 10) : posX + ((s.offsetXOf(f) - s.widths[f]) << 10);
            // Uses the same 6 px drop that render adds: with heightOf 20 and height 24, the box
            // spans posY - 14 to posY + 10 px.
            b[1] = (flags & 2) == 0 ? posY + ((6 - s.heightOf(f)) << 10) : posY + ((6 + s.heightOf(f) - s.heights[f]) << 10);
            b[2] = b[0] + (s.widths[f] << 10);
            b[3] = b[1] + (s.heights[f] << 10);
        }
        return b;
    }

    boolean isOnScreen() {
        // Tests overlap with the camera rectangle, the screen size in px shifted into fixed point.
        return GameCanvas.rectsOverlap(getBounds(), new int[] {GameCanvas.cameraX, GameCanvas.cameraY,
                GameCanvas.cameraX + (GameCanvas.screenWidth << 10), GameCanvas.cameraY + (GameCanvas.screenHeight << 10)});
    }

    void draw(PaintContext ctx) {
        // The player blinks while hits cannot hurt him.
        if ((flags & 0x100) == 0 && (this != player || (stats[1] & 2) == 0)) {
            render(ctx);
        }
    }

    void render(PaintContext ctx) {
        Sprite s = GameCanvas.sprites[spriteIndex];
        if (s != null && s.animFrames != null) {
            // World to screen: the camera is subtracted, the result shifted to px, and the same 6
            // px that getBounds uses is added; flags bits 0 and 1 become the flip.
            s.drawFrame(ctx.graphics, animation, frameIndex, (posX - GameCanvas.cameraX) >> 10,
                    ((posY - GameCanvas.cameraY) >> 10) + 6, flags & 3);
        }
    }

    void renderAtPixel(PaintContext ctx) {
        Sprite s = GameCanvas.sprites[spriteIndex];
        if (s != null && s.animFrames != null) {
            // The position is taken as screen px, with no camera and no 6 px drop.
            s.drawFrame(ctx.graphics, animation, frameIndex, posX >> 10, posY >> 10, flags & 3);
        }
    }

    /** Snapshot body: posX, posY, flags/anim/direction, stats[0..20], 24 little-endian ints. */
    int writeTo(byte[] b, int off) {
        // Returns the bytes written: 0 for a dead unit, otherwise 4 header bytes (id and kind, 16
        // bits each, low byte first) plus 96.
        if (dead) {
            return 0;
        }
        b[off] = (byte) unitId;
        b[off + 1] = (byte) (unitId >> 8);
        b[off + 2] = (byte) objectKind;
        b[off + 3] = (byte) (objectKind >> 8);
        for (int i = 0; i < 24; i++) {
            // The third int packs the low 16 bits of flags, the animation in bits 16 to 23 and
            // direction in the top byte; ints 3 to 23 are stats[0] to stats[20].
            int v = i == 0 ? posX : i == 1 ? posY : i == 2 ? (flags & 0xFFFF) | animation << 16 | direction << 24 : stats[i - 3];
            for (int j = 0; j < 4; j++) {
                // Byte j takes bits 8j to 8j+7, low byte first.
                b[off + 4 + 4 * i + j] = (byte) (v >> 8 * j);
            }
        }
        return 100;
    }

    int readRecord(byte[] b, int off) {
        // Reads the 96-byte body only: off must point past the 4-byte id and kind header that
        // writeTo puts first. Returns the 96 bytes consumed.
        posX = GameCanvas.readInt(b, off);
        posY = GameCanvas.readInt(b, off + 4);
        int v = GameCanvas.readInt(b, off + 8);
        flags = v & 0xFFFF;
        // setAnimation also rewinds frameIndex to 0, so the frame position is not restored.
        setAnimation((v >> 16) & 0xFF);
        direction = (byte) (v >> 24);
        for (int i = 0; i < 21; i++) {
            stats[i] = GameCanvas.readInt(b, off + 12 + 4 * i);
        }
        // A restored record is alive again, even if the unit died after the snapshot.
        dead = false;
        if (objectKind == 122) {
            // Doors reapply their state so the tiles under them again match open or closed; this
            // also zeroes stats[19].
            setDoorState(stats[18]);
        }
        return 96;
    }

    /** Writes tile type t under the frame, from tile row `row` of the frame down. */
    void markTilesRange(int row, byte t) {
        int[] b = getBounds();
        // Samples the centre of each 12 px tile (12288 is 12 px, 6144 is 6 px). A 24 by 36 px
        // frame from row 0 marks 2 by 3 tiles, and row 9 starts 108 px down.
        for (int y = b[1] + row * 12288 + 6144; y < b[3]; y += 12288) {
            for (int x = b[0] + 6144; x < b[2]; x += 12288) {
                GameCanvas.setTileType(GameCanvas.tileIndexAt(x, y), t);
            }
        }
    }

    /** Key (126): its door is the unit with id stats[1], or the nearest door. */
    void seekTarget() {
        // findById returns player when no id matches, and the kind check below then rejects that.
        linkedUnit = stats[1] != 0 ? findById(stats[1]) : null;
        if (linkedUnit != null && linkedUnit.objectKind != 122) {
            linkedUnit = null;
        }
        if (linkedUnit == null) {
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Unit u = GameCanvas.actors[i];
                // Nearest by horizontal distance only; on a tie the earlier actor stays.
                if (u.objectKind == 122 && (linkedUnit == null || Math.abs(u.posX - posX) < Math.abs(linkedUnit.posX - posX))) {
                    linkedUnit = u;
                }
            }
        }
    }

    /** The player takes n damage; health 0 starts the death. */
    void takeDamage(int n) {
        // No damage while stateTimer runs (dying or exiting). While invulnerable, only a hit of at
        // least the remaining health lands: at 30 health a hit of 20 is ignored and a hit of 30
        // kills.
        if (stateTimer > 0 || stats[1] > 0 && n < health) {
            return;
        }
        health -= n;
        // Every hit gives 20 ticks of invulnerability and 6 ticks of the hurt action.
        stats[1] = 20;
        stats[5] = 6;
        if (health <= 0) {
            health = 0;
            // Death waits 30 ticks before endLevel reports the failure.
            stateTimer = 30;
            usableUnit = null;
            setAction(6);
        }
    }

    /** Drops the unit onto the first non-empty tile below its feet. */
    void probeFloor() {
        // Starts at the feet, 6 px below posY, and steps down one 12 px tile at a time for at most
        // 300 tiles.
        int y = posY + 6144;
        for (int i = 0; i < 300 && GameCanvas.tileTypeAtPoint(posX, y) == 0; i++) {
            y += 12288;
        }
        // Puts the feet on top of the tile found: at posY 30 px, with the first solid tile at 48
        // px, the unit ends at 42 px.
        posY = ((y >> 10) / 12 * 12 - 6) << 10;
    }

    /** Player action: the animation comes from the sprite's action table (key = action). */
    void setAction(int a) {
        // Repeating the current action keeps its animation running instead of restarting it.
        if (a == actionType) {
            return;
        }
        lastAction = actionType;
        actionType = a;
        actionTick = (int) GameCanvas.frameTick;
        Sprite s = GameCanvas.sprites[spriteIndex];
        // The default animation is the action's low 5 bits, so action 40 gives 8. A matching key
        // in group 0 overrides it, and the last match wins.
        int anim = a & 31;
        for (int i = 0; s != null && s.groupCount > 0 && s.frameKeys[0] != null && i < s.frameKeys[0].length; i++) {
            if (s.frameKeys[0][i] == a) {
                anim = s.frameValues[0][i];
            }
        }
        setAnimation(anim);
    }

    /** Walker: chases up to 48 px past its patrol span. */
    void extendBounds() {
        // Orders stats[5] and stats[6] as the low and high patrol x, then widens them by 48 px
        // into the chase window stats[13] to stats[15] that update checks.
        if (stats[6] < stats[5]) {
            int t = stats[5];
            stats[5] = stats[6];
            stats[6] = t;
        }
        stats[13] = stats[5] - 49152;
        stats[15] = stats[6] + 49152;
        flags = direction == 2 ? flags | 1 : flags & ~1;
    }

    boolean isEscorting() {
        return stats[14] == 1;
    }

    void snapXLeft() {
        // Snaps down to the left edge of the 12 px tile column; snapXRight gives the next edge and
        // snapYMid the middle of the row.
        posX = (posX >> 10) / 12 * 12 << 10;
    }

    void snapXRight() {
        posX = ((posX >> 10) / 12 * 12 + 12) << 10;
    }

    void snapYTop() {
        posY = (posY >> 10) / 12 * 12 << 10;
    }

    void snapYMid() {
        posY = ((posY >> 10) / 12 * 12 + 6) << 10;
    }

    void setMode(int s) {
        setState(s);
    }

    void setStage(int s) {
        setState(s);
    }

    void setModeState(int s) {
        setState(s);
        setAnimation(s);
    }

    /** Door: 1 open (anim stats[7]+1, empty tiles), 2 closed (anim stats[7], solid tiles). */
    void setDoorState(int s) {
        // The closed animation is stats[7]. Tile type 0 is empty and type 1 is what movement
        // treats as solid.
        setState(s);
        setAnimation(stats[7] + (s == 1 ? 1 : 0));
        markTilesRange(0, (byte) (s == 1 ? 0 : 1));
    }

    /** Lever: 1 on, 2 off; in play it switches its target (stats[1]). */
    void setLeverState(int s) {
        setState(s);
        setAnimation(s == 1 ? 1 : 0);
        // Targets switch only while screenState is 101; otherwise only the lever itself changes.
        // The player, which findById returns when no id matches, is skipped.
        Unit t = GameCanvas.screenState == 101 ? findById(stats[1]) : null;
        if (t != null && t != player) {
            if (t.objectKind == 122) {
                // 3 - s swaps states 1 and 2.
                t.setDoorState(3 - t.stats[18]);
            } else if (t.objectKind == 124) {
                t.setSpikeState(3 - t.stats[18]);
            } else {
                // Other targets toggle bit 0 of stats[12], which a kind-117 mover with stats[3] 1
                // needs set before it runs.
                t.stats[12] ^= 1;
            }
        }
    }

    /** Spikes: 1 up, 2 down. */
    void setSpikeState(int s) {
        setState(s);
        setAnimation(s == 1 ? 1 : 0);
    }

    /** Block: whole (1) with solid tiles under it. */
    void setBlockState(int s) {
        setState(s);
        setAnimation(stats[2]);
        markTilesRange(0, (byte) 1);
    }

    void setKeyState(int s) {
        setState(s);
    }

    void startCycle(int s) {
        setState(s);
    }

    void setStateAndFacing(int s) {
        setState(s);
        flags = direction == 2 ? flags | 1 : flags & ~1;
    }

    void setState(int s) {
        stats[18] = s;
        // Every state change restarts the tick count in stats[19].
        stats[19] = 0;
    }

    /** Per-tick behaviour. */
    void update() {
        // Figures only animate, one frame every stats[17] + 1 ticks: with 2, stats[19] passes 2 on
        // the third tick.
        if (objectKind >= 190 && objectKind <= 200 || objectKind == 20) {
            if (++stats[19] > stats[17]) {
                stats[19] = 0;
                animate();
            }
            return;
        }
        // Every other unit steps its animation on even ticks.
        if ((GameCanvas.frameTick & 1) == 0) {
            animate();
        }
        if (this == player) {
            // Scripted sequence: the camera glides to its point, then each dialog step opens.
            if (currentGroup >= 0) {
                int g = currentGroup;
                speed = 0;
                // On the first tick of a sequence: a 15-tick pause, the sequence marked as played
                // so it cannot start again, and groupState 3 when letterboxed, 1 otherwise.
                if (stepIndex < 0) {
                    stepIndex = 0;
                    sequenceDelay = 15;
                    dismissed = false;
                    sequencePlayed[g] = true;
                    groupState = sequenceLetterbox[g] ? 3 : 1;
                    // Centres the focus point horizontally, and vertically within the screen
                    // height less 30 px, clamped at 0. Point (200, 100) on a 176 by 208 screen
                    // aims at (112, 11) px.
                    focusX = sequenceFocus[2 * g] < 0 ? -1 : Math.max(0, sequenceFocus[2 * g] - GameCanvas.screenWidth / 2) << 10;
                    focusY = sequenceFocus[2 * g] < 0 ? -1 : Math.max(0, sequenceFocus[2 * g + 1] - (GameCanvas.screenHeight - 30) / 2) << 10;
                    setAction(0);
                }
                if (focusX >= 0) {
                    // The camera closes a quarter of the remaining gap each tick.
                    GameCanvas.cameraX += (focusX - GameCanvas.cameraX) / 4;
                    GameCanvas.cameraY += (focusY - GameCanvas.cameraY) / 4;
                }
                int[] v = sequenceSteps[g];
                if (sequenceDelay > 0) {
                    sequenceDelay--;
                } else if (!dismissed && stepIndex < v.length) {
                    int[] ids = new int[v[stepIndex + 1]];
                    System.arraycopy(v, stepIndex + 2, ids, 0, ids.length);
                    GameCanvas.startDialog(ids, v[stepIndex], false);
                    stepIndex += 2 + ids.length;
                } else {
                    // Out of steps or dismissed: control returns and the other units run again.
                    currentGroup = -1;
                    stepIndex = -1;
                    groupState = 0;
                    focusX = focusY = -1;
                    speed = 1;
                }
                return;
            }
            // Invulnerability ticks down even while stateTimer holds the player.
            if (stats[1] > 0) {
                stats[1]--;
            }
            if (stateTimer > 0) {
                if (--stateTimer == 0) {
                    endLevel();
                }
                return;
            }
            // keysDown holds the held keys and keysPressed the new presses; each direction accepts
            // any bit of its mask.
            long held = GameCanvas.keysDown;
            long hit = GameCanvas.keysPressed;
            boolean left = (held & 0x8012L) != 0;
            boolean right = (held & 0x10048L) != 0;
            boolean down = (held & 0x40100L) != 0;
            boolean up = (held & 0x20004L) != 0;
            // Form: key 0 with a full power meter; the second form drains it.
            if (spriteIndex == 17 && ++stats[6] % 8 == 0 && --power <= 0) {
                power = 0;
                spriteIndex = 0;
            }
            // 17 - spriteIndex swaps sprites 0 and 17. Entering needs a full meter and leaving
            // does not; stats[0] locks input for 8 ticks.
            if ((hit & 1) != 0 && (spriteIndex == 17 || power >= 80)) {
                spriteIndex = 17 - spriteIndex;
                GameCanvas.setBlinkTimer(false);
                GameCanvas.weaponIconDirty = true;
                stats[0] = 8;
                setAction(8);
            }
            // The beacon shows only when the form can be entered, 54 px above the player.
            beaconUnit.flags = spriteIndex == 0 && power >= 80 ? beaconUnit.flags & ~0x100 : beaconUnit.flags | 0x100;
            beaconUnit.posX = posX;
            beaconUnit.posY = posY - 55296;
            // The marker floats 8 px above the last enemy hit while it lives.
            if (target != null && !target.dead) {
                targetMarker.flags &= ~0x100;
                targetMarker.posX = target.posX;
                targetMarker.posY = target.getBounds()[1] - 8192;
            } else {
                targetMarker.flags |= 0x100;
            }
            // The usable object next to the player, whose key hint is shown.
            usableUnit = null;
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Unit u = GameCanvas.actors[i];
                // Candidates are unused kind-31 objects whose stats[3] is not 1 or 3, and kind-123
                // objects with stats[7] 1, within 24 px across and 36 px up or down. The last in
                // actor order wins.
                if ((u.objectKind == 31 && u.stats[3] != 1 && u.stats[3] != 3 && u.stats[18] == 0 || u.objectKind == 123 && u.stats[7] == 1)
                        && Math.abs(u.posX - posX) < 24576 && Math.abs(u.posY - posY) < 36864) {
                    usableUnit = u;
                }
            }
            if (usableUnit != null) {
                Unit h = usableUnit;
                int[] hb = h.getBounds();
                // The hint sits centred 14 px above the object's top.
                useHint.posX = (hb[0] + hb[2]) >> 1;
                useHint.posY = hb[1] - 14336;
                // The object's stats[3] names the key bit that uses it; 5 also accepts the 0x4000
                // bit. hit is cleared so the same press cannot also jump or attack.
                if ((hit & (1L << h.stats[3])) != 0 || h.stats[3] == 5 && (hit & 0x4000L) != 0) {
                    hit = 0;
                    stats[0] = 6;
                    setAction(7);
                    if (h.objectKind == 31) {
                        h.stats[18] = 1;
                        h.setAnimation(h.animation + 1);
                        // A kind-31 object is used up: it moves to its next animation and adds
                        // stats[6] to power, capped at 80.
                        power = Math.min(80, power + h.stats[6]);
                    } else {
                        h.setLeverState(3 - h.stats[18]);
                        // A lever with stats[4] 1 sets stats[7] to 0, which drops it from the
                        // usable test above, so it works only once.
                        h.stats[7] = h.stats[4] == 1 ? 0 : 1;
                    }
                }
            }
            boolean water = false;
            for (int i = 0; i < GameCanvas.zoneCount; i++) {
                short[] r = GameCanvas.zoneRects[i];
                // Water zones are px rectangles with their edges included.
                water |= posX >> 10 >= r[0] && posX >> 10 <= r[2] && posY >> 10 >= r[1] && posY >> 10 <= r[3];
            }
            // Tile type 5 at the body or 12 px above counts as a ladder. stats[4] is set by
            // pressing up or down on one and cleared on leaving it.
            boolean ladder = GameCanvas.tileTypeAtPoint(posX, posY - 12288) == 5 || GameCanvas.tileTypeAtPoint(posX, posY) == 5;
            if (!ladder) {
                stats[4] = 0;
            } else if (up || down) {
                stats[4] = 1;
            }
            int vx = 0;
            // Speed is 3 px a tick, 4 in form 17. There is no walking while stats[0] locks input
            // or while crouching on the ground.
            int sp = (spriteIndex == 17 ? 4 : 3) << 10;
            if (stats[0] > 0) {
                stats[0]--;
            } else if (!(down && stats[3] == 1)) {
                if (left) {
                    vx = -sp;
                    flags |= 1;
                } else if (right) {
                    vx = sp;
                    flags &= ~1;
                }
            }
            if ((hit & 0x2000EL) != 0 && (stats[3] == 1 || water) && stats[4] == 0) {
                // Jumps only from the ground or in water, never on a ladder: -(8 + 2) = -10 px a
                // tick by default, -12 in form 17.
                stats[2] = -(jumpSpeed + (spriteIndex == 17 ? 4 : 2)) << 10;
            }
            // Attack: everything that can be hit in front of the player.
            if ((hit & 0x4020L) != 0 && stats[0] == 0) {
                stats[0] = 6;
                // Action 40 for an attack made crouched on the ground.
                setAction(down && stats[3] == 1 ? 40 : 4);
                int[] a = getBounds();
                a[0] = (flags & 1) == 0 ? posX : posX - 30720;
                a[2] = a[0] + 30720;
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    Unit u = GameCanvas.actors[i];
                    int k = u.objectKind;
                    // Hittable: kinds 50 and 250 to 253, and breakable kind 125 with stats[3] 1,
                    // unless already dying (state 9).
                    if ((k == 50 || k >= 250 && k <= 253 || k == 125 && u.stats[3] == 1) && !u.dead && u.stats[18] != 9
                            && GameCanvas.rectsOverlap(a, u.getBounds())) {
                        // Health sits in stats[2] for kinds 50 and 253, in stats[4] for 125 and in
                        // stats[0] otherwise. Each hit takes 1, or 2 in form 17, and stats[20]
                        // makes the unit flinch for 3 ticks.
                        u.stats[k == 50 || k == 253 ? 2 : k == 125 ? 4 : 0] -= spriteIndex == 17 ? 2 : 1;
                        u.stats[20] = 3;
                        if (k != 125 && k != 253) {
                            // Kinds 125 and 253 never become the marked target.
                            target = u;
                        }
                    }
                }
            }
            if (stats[4] == 1) {
                // Vertical speed in fixed point per tick: on a ladder ±2 px; in water rise 2 px or
                // sink, gaining 0.25 px up to 2; in air gain 1 px up to 10.
                stats[2] = up ? -2048 : down ? 2048 : 0;
            } else if (water) {
                stats[2] = up ? -2048 : Math.min(2048, stats[2] + 256);
            } else {
                stats[2] = Math.min(10240, stats[2] + 1024);
            }
            if (vx != 0) {
                // Probes 8 px beyond the new x at the feet, 18 px up and 36 px up; any solid tile
                // cancels the step.
                int ex = posX + vx + (vx > 0 ? 8192 : -8192);
                if (GameCanvas.tileTypeAtPoint(ex, posY) != 1 && GameCanvas.tileTypeAtPoint(ex, posY - 18432) != 1
                        && GameCanvas.tileTypeAtPoint(ex, posY - 36864) != 1) {
                    posX += vx;
                }
            }
            int ny = posY + stats[2];
            stats[3] = 0;
            ridingPlatform = null;
            // Rising: a solid tile 40 px above the new y stops the jump without moving the player.
            if (stats[2] < 0) {
                if (GameCanvas.tileTypeAtPoint(posX, ny - 40960) == 1) {
                    stats[2] = 0;
                } else {
                    posY = ny;
                }
            } else {
                int feet = posY + 6144;
                // top is the upper edge of the tile row that the new feet reach.
                int top = ((ny + 6144) >> 10) / 12 * 12 << 10;
                int t = GameCanvas.tileTypeAtPoint(posX, ny + 6144);
                // Solid tiles always land the player. Types 3 and 7, and ladder tiles (5) unless
                // down is held, land him only off a ladder and only if the feet were at or above
                // that edge, so they can be passed from below. Feet at 106 px falling 10 px reach
                // 116, edge 108: posY becomes 102.
                if (t == 1 || stats[4] == 0 && (t == 3 || t == 7 || t == 5 && !down) && feet <= top) {
                    posY = top - 6144;
                    stats[2] = 0;
                    stats[3] = 1;
                } else {
                    // Lands on a mover's unit when x is inside its box and the feet cross its top
                    // this tick; ridingPlatform then lets the mover carry the player.
                    for (int i = 0; i < GameCanvas.triggerCount; i++) {
                        Unit m = GameCanvas.triggers[i];
                        int[] pb = m.objectKind == 117 && m.linkedUnit != null ? m.linkedUnit.getBounds() : null;
                        if (pb != null && posX >= pb[0] && posX <= pb[2] && feet <= pb[1] && ny + 6144 >= pb[1]) {
                            ny = pb[1] - 6144;
                            stats[2] = 0;
                            stats[3] = 1;
                            ridingPlatform = m.linkedUnit;
                        }
                    }
                    posY = ny;
                }
            }
            if (stats[5] > 0) {
                stats[5]--;
            }
            // Airborne: ladder 9, rising 2, falling 3. Grounded: walk 1, crouch 32, idle 0. A
            // locked action keeps running, and the hurt action 5 comes before the others.
            int a = stats[3] == 0 ? (stats[4] == 1 ? 9 : stats[2] < 0 ? 2 : 3) : vx != 0 ? 1 : down ? 32 : 0;
            setAction(stats[0] > 0 ? actionType : stats[5] > 0 ? 5 : a);
            return;
        }
        // Other units run only once a player exists.
        if (player == null) {
            return;
        }
        // Touch counts only while the player lives and no stateTimer runs, so exits and hazards
        // trigger once per countdown.
        boolean touch = GameCanvas.rectsOverlap(getBounds(), player.getBounds()) && health > 0 && stateTimer == 0;
        // g holds a sequence to start; it is checked after the switch.
        int g = -1;
        switch (objectKind) {
            case 50:
            case 250:
            case 251:
            case 252: {
                int hp = objectKind == 50 ? 2 : 0;
                // State 9 is dying: stats[19] counts 10 ticks down to removal.
                if (stats[18] == 9) {
                    if (--stats[19] <= 0) {
                        dead = true;
                    }
                    return;
                }
                if (stats[hp] <= 0) {
                    stats[18] = 9;
                    stats[19] = 10;
                    setAnimation(6);
                    kills++;
                    GameCanvas.levelScore += 100;
                    // Kill reward: a kind-50 enemy gives stats[17] power when that is set; every
                    // other case gives 10, capped at 80.
                    power = Math.min(80, power + (objectKind == 50 && stats[17] > 0 ? stats[17] : 10));
                    GameCanvas.setBlinkTimer(true);
                    GameCanvas.killPopupActive = true;
                    GameCanvas.killPopupTimer = 20;
                    GameCanvas.killIconFrame = 0;
                    // A dead leader plays leaderDeathSequence and stops leading.
                    if (this == leader) {
                        g = leaderDeathSequence;
                        leader = null;
                    }
                    break;
                }
                // After a hit the enemy flinches for stats[20] ticks in animation 5, without
                // moving or hurting.
                if (stats[20] > 0) {
                    stats[20]--;
                    if (animation != 5) {
                        setAnimation(5);
                    }
                    return;
                }
                int dx = player.posX - posX;
                int ady = Math.abs(player.posY - posY);
                int dmg = 20;
                int vx = 0;
                if (objectKind == 50) {
                    // Contact damage is stats[11], default 20. Speed is 1 px a tick, or
                    // defaultSpeed / 2 px for the leader.
                    dmg = stats[11] > 0 ? stats[11] : 20;
                    int spd = this == leader ? defaultSpeed << 9 : 1024;
                    int goal = -1;
                    // Sees the player within stats[12] px across and 48 px up or down, while the
                    // player lives and stands inside the chase window from extendBounds; chasing
                    // adds 1 px a tick.
                    boolean sees = stats[12] > 0 && Math.abs(dx) < stats[12] << 10 && ady < 49152 && health > 0
                            && player.posX > stats[13] && player.posX < stats[15];
                    if (sees) {
                        goal = player.posX;
                        spd += 1024;
                        // leaderSightSequence plays once and is then cleared to 255.
                        if (this == leader && leaderSightSequence != 255) {
                            g = leaderSightSequence;
                            leaderSightSequence = 255;
                        }
                    } else if (leader != null && this != leader && (this == flankLeft || this == flankRight || this == rearGuard)) {
                        // Flanks hold 24 px left or right of the leader; the rear guard keeps 36
                        // px behind him by his facing.
                        goal = leader.posX + (this == flankLeft ? -24576 : this == flankRight ? 24576 : (leader.flags & 1) != 0 ? 36864 : -36864);
                    } else if (this == leader && anchor != null && !anchor.dead && Math.abs(anchor.posX - posX) > 98304) {
                        goal = anchor.posX;
                    } else if (this == leader && leaderPath < pathLengths.length && pathLengths[leaderPath] > 0) {
                        // Path points wrap by modulo; the next point is taken once the leader is
                        // within 4 px of the current x.
                        int i = stats[10] % pathLengths[leaderPath];
                        goal = pathX[leaderPath][i];
                        if (Math.abs(goal - posX) <= 4096) {
                            stats[10] = i + 1;
                        }
                    }
                    if (goal >= 0) {
                        if (Math.abs(goal - posX) > 4096) {
                            vx = goal > posX ? spd : -spd;
                        }
                    } else if (stats[19] > 0) {
                        stats[19]--;
                    } else {
                        vx = (flags & 1) != 0 ? -spd : spd;
                        if (vx < 0 ? posX + vx < stats[5] : posX + vx > stats[6]) {
                            flags ^= 1;
                            vx = 0;
                            stats[19] = stats[7];
                        }
                    }
                    if (vx != 0) {
                        flags = vx < 0 ? flags | 1 : flags & ~1;
                        int lead = posX + vx + (vx > 0 ? 10240 : -10240);
                        // Both sweepHorizontal checks at a point 10 px ahead must pass. A blocked
                        // patrol turns and pauses; a blocked chase just waits.
                        if (GameCanvas.sweepHorizontal(lead, lead, posY - 6144, true) && GameCanvas.sweepHorizontal(lead, lead, posY - 6144, false)) {
                            posX += vx;
                        } else if (goal < 0) {
                            flags ^= 1;
                            stats[19] = stats[7];
                        }
                    }
                } else if (objectKind == 250) {
                    // Flyer: moves stats[8] px a tick, at least 1, turning at stats[4] on the left
                    // and stats[3] on the right.
                    vx = (stats[8] > 0 ? stats[8] : 1) << 10;
                    if ((flags & 1) != 0) {
                        vx = -vx;
                    }
                    if (posX + vx < stats[4] || posX + vx > stats[3]) {
                        flags ^= 1;
                        vx = -vx;
                    }
                    posX += vx;
                    // Dives 2 px a tick at a living player below it and within 36 px across,
                    // unless a solid tile is 8 px below; otherwise climbs 1 px a tick back to
                    // stats[2].
                    if (Math.abs(dx) < 36864 && player.posY > posY && health > 0 && GameCanvas.tileTypeAtPoint(posX, posY + 8192) != 1) {
                        posY += 2048;
                    } else if (posY > stats[2]) {
                        posY -= 1024;
                    }
                } else {
                    if (objectKind == 252 && stats[6] > 0) {
                        dmg = stats[6];
                    }
                    // Kinds 251 and 252 face the player; kind 252 takes its damage from stats[6].
                    flags = dx < 0 ? flags | 1 : flags & ~1;
                    // Kind 252 chases inside stats[4] to stats[3] while the player is there,
                    // within 36 px vertically and more than 2 px away, at stats[5] px (default 2),
                    // never leaving that range.
                    if (objectKind == 252 && player.posX >= stats[4] && player.posX <= stats[3] && ady < 36864 && health > 0 && Math.abs(dx) > 2048) {
                        vx = (stats[5] > 0 ? stats[5] : 2) << 10;
                        vx = dx < 0 ? -vx : vx;
                        if (posX + vx >= stats[4] && posX + vx <= stats[3]) {
                            posX += vx;
                        }
                    }
                }
                // Animation 4 while touching, 1 while moving, 0 when idle. It is set only on a
                // change, so frames keep advancing.
                int anim = touch ? 4 : vx != 0 ? 1 : 0;
                if (anim != animation) {
                    setAnimation(anim);
                }
                // Contact cooldown is stats[0] for kind 50 and stats[10] for the others. After a
                // hit it waits stats[8] ticks (kind 50, when set) or 15.
                int cd = objectKind == 50 ? 0 : 10;
                if (stats[cd] > 0) {
                    stats[cd]--;
                } else if (touch) {
                    player.takeDamage(dmg);
                    stats[cd] = objectKind == 50 && stats[8] > 0 ? stats[8] : 15;
                }
                break;
            }
            case 11:
                // Hurts 20 on every touching tick; takeDamage's invulnerability spaces the hits.
                if (touch) {
                    player.takeDamage(20);
                }
                break;
            case 12:
                if (touch) {
                    dead = true;
                    pickupsTaken++;
                    // Health pickup: +40, capped at 200, plus 50 score.
                    health = Math.min(200, health + 40);
                    GameCanvas.levelScore += 50;
                }
                break;
            case 25:
            case 127:
                // Kind 127 bobs half a px a tick between stats[2] and 36 px below it.
                if (objectKind == 127) {
                    if (stats[18] == 0) {
                        stats[18] = 1;
                    }
                    posY += stats[18] << 9;
                    if (posY < stats[2] || posY > stats[2] + 36864) {
                        stats[18] = -stats[18];
                    }
                }
                if (touch) {
                    dead = true;
                    // Power from stats[6] for kind 25 and 10 for kind 127, capped at 80.
                    power = Math.min(80, power + (objectKind == 25 ? stats[6] : 10));
                    GameCanvas.setBlinkTimer(true);
                }
                break;
            case 31:
                // Only type-3 specials are taken by touch. Each adds 100 to levelCounter, shown as
                // levelCounter / specialCount: 200 over 4 gives 50.
                if (touch && stats[3] == 3) {
                    dead = true;
                    GameCanvas.levelCounter += 100;
                    GameCanvas.bonusTextActive = true;
                    GameCanvas.bonusX = posX;
                    GameCanvas.bonusY = posY - 20480;
                    GameCanvas.bonusPercent = GameCanvas.levelCounter / Math.max(1, specialCount);
                    GameCanvas.bonusFrames = 20;
                }
                break;
            case 51:
                flags = player.posX < posX ? flags | 1 : flags & ~1;
                break;
            case 253:
                // Kind 253 breaks once its stats[2] health is gone: it moves to the next animation
                // and is removed 8 ticks later.
                if (stats[2] <= 0) {
                    if (stats[18] == 0) {
                        stats[18] = 1;
                        stats[19] = 8;
                        setAnimation(animation + 1);
                    } else if (--stats[19] <= 0) {
                        dead = true;
                    }
                }
                break;
            case 108:
            case 201:
                if (touch) {
                    // Exit: 20 ticks of action 10, then endLevel completes the level, since touch
                    // already needs health above 0.
                    finished = true;
                    exitUnit = this;
                    stateTimer = 20;
                    player.setAction(10);
                }
                break;
            case 98:
                // Kind 98 starts sequence stats[1] when the player is within max(1, stats[2])
                // tiles across.
                if (Math.abs(player.posX - posX) <= Math.max(1, stats[2]) * 12288) {
                    g = stats[1];
                }
                break;
            case 102:
                if (touch) {
                    g = stats[3];
                }
                break;
            case 99:
            case 107:
                // Checkpoint; kind 107 needs no touch. Stores serializeActors() as checkpointData
                // along with the kills, score and counter, and in gameMode 5 also backs up the
                // slots.
                if (touch || objectKind == 107) {
                    dead = true;
                    GameCanvas.checkpointData = GameCanvas.serializeActors();
                    savedKills = kills;
                    GameCanvas.checkpointScore = GameCanvas.levelScore;
                    GameCanvas.checkpointCounter = GameCanvas.levelCounter;
                    if (GameCanvas.gameMode == 5) {
                        GameCanvas.backupSlots();
                    }
                }
                break;
            case 100:
                if (player.posX >= posX) {
                    goalReached = true;
                }
                break;
            case 106:
                // Hurts stats[3] on the first touching tick and then every 15th, as the count
                // reaches 1, 16, 31.
                if (touch && ++stats[19] % 15 == 1) {
                    player.takeDamage(stats[3]);
                }
                break;
            case 109:
                // Pushes the player stats[3] / 4 px a tick (8 gives 2 px) while the tile stats[3]
                // px plus 8 px ahead is not solid.
                if (touch && GameCanvas.tileTypeAtPoint(player.posX + (stats[3] << 10) + (stats[3] < 0 ? -8192 : 8192), player.posY) != 1) {
                    player.posX += stats[3] << 8;
                }
                break;
            case 115:
                if (touch) {
                    dead = true;
                    // Aims the camera so the centre of the stats[1] by stats[2] px zone sits
                    // mid-screen, using the height less 30 px and clamping at 0.
                    focusX = Math.max(0, posX + (stats[1] << 9) - (GameCanvas.screenWidth << 9));
                    focusY = Math.max(0, posY + (stats[2] << 9) - ((GameCanvas.screenHeight - 30) << 9));
                    GameCanvas.holdCamera(stats[3] * 1000);
                }
                break;
            case 118:
                if (touch) {
                    // Damage equal to health always lands, even during invulnerability.
                    player.takeDamage(health);
                }
                break;
            case 119:
                if (touch && (GameCanvas.frameTick & 1) == 0) {
                    // Heals 1 on every even tick, up to 200.
                    health = Math.min(200, health + 1);
                }
                break;
            case 120:
                if (touch && GameCanvas.gameMode == 5) {
                    dead = true;
                    GameCanvas.addItem((short) stats[4]);
                }
                break;
            case 114:
                // Arena: crossing its x records the kill count and starts sequence stats[2].
                if (stats[18] == 0 && player.posX >= posX) {
                    stats[18] = 1;
                    stats[19] = kills;
                    g = stats[2];
                } else if (stats[18] == 1) {
                    // While active, the view is held to stats[3] to stats[4] px and the timer
                    // frozen until stats[1] more kills are made, or, with stats[1] 0, until no
                    // enemy is left in that span.
                    GameCanvas.boundedView = true;
                    GameCanvas.timerFrozen = true;
                    GameCanvas.viewMinX = stats[3];
                    GameCanvas.viewMaxX = stats[4];
                    boolean done = stats[1] > 0 && kills - stats[19] >= stats[1];
                    if (stats[1] == 0) {
                        done = true;
                        for (int i = 0; i < GameCanvas.enemyCount; i++) {
                            int x = GameCanvas.enemies[i].posX >> 10;
                            if (x >= stats[3] && x <= stats[4]) {
                                done = false;
                            }
                        }
                    }
                    if (done) {
                        GameCanvas.boundedView = false;
                        GameCanvas.timerFrozen = false;
                        dead = true;
                    }
                }
                break;
            case 116: {
                // One spawn lives at a time. Spawning happens only while the spawner is touched
                // and stops after stats[16] spawns; 0 means no limit.
                if (linkedUnit != null && linkedUnit.dead) {
                    linkedUnit = null;
                }
                if (linkedUnit != null || !touch || stats[16] > 0 && stats[18] >= stats[16]) {
                    break;
                }
                // stats[15] ticks pass before the first spawn and stats[13] between later ones.
                if (stats[15] > 0) {
                    stats[15]--;
                } else if (stats[19] > 0) {
                    stats[19]--;
                } else {
                    // Uses spawn point stats[5] when it exists, otherwise an offset of stats[1] /
                    // 2 px.
                    int i = 2 * stats[5];
                    boolean sp = spawnPoints != null && i + 1 < spawnPoints.length;
                    int x = sp ? spawnPoints[i] : posX + (stats[1] << 9);
                    int y = sp ? spawnPoints[i + 1] : posY;
                    // The patrol radius is stats[8] half-tiles of 6 px; the default 4 gives 24 px.
                    int r = (stats[8] > 0 ? stats[8] : 4) * 6144;
                    // Kind stats[4] (default 50), sprite stats[3], layer 2. Both the patrol and
                    // the flyer limits get x ± r, and sight is 96 px.
                    Unit u = new Unit(stats[4] == 0 ? 50 : stats[4], x, y, stats[3], 2);
                    u.setAnimation(stats[10]);
                    u.direction = (byte) (stats[11] + 1);
                    u.stats[3] = u.stats[6] = x + r;
                    u.stats[4] = u.stats[5] = x - r;
                    u.stats[9] = y;
                    u.stats[11] = stats[9];
                    u.stats[12] = 96;
                    // Flyers keep the spawn height as home and move 1 px a tick; other kinds drop
                    // to the floor.
                    if (u.objectKind == 250) {
                        u.stats[2] = y;
                        u.stats[8] = 1;
                    } else {
                        u.probeFloor();
                    }
                    if (u.objectKind == 252) {
                        // For kind 252, stats[5] 0 gives the default chase speed and stats[6] =
                        // stats[9] becomes its damage.
                        u.stats[5] = 0;
                        u.stats[6] = stats[9];
                    }
                    u.extendBounds();
                    // Health is stats[7], default typeHealth[0] (2), stored in the kind's health
                    // slot and in stats[16].
                    u.stats[u.objectKind == 50 ? 2 : 0] = u.stats[16] = stats[7] > 0 ? stats[7] : typeHealth[0];
                    GameCanvas.addObject(u);
                    linkedUnit = u;
                    stats[18]++;
                    stats[19] = stats[13];
                    if (u.objectKind >= 250 || u.objectKind == 50) {
                        // Counting into totalKills keeps the level total in step with spawned
                        // enemies.
                        totalKills++;
                    }
                }
                break;
            }
            case 117: {
                // Binds the unit with id stats[7] on first need, rejecting the player fallback,
                // and records its start position once, with stats[11] as the flag.
                if (linkedUnit == null) {
                    linkedUnit = findById(stats[7]);
                    if (linkedUnit == player) {
                        linkedUnit = null;
                    }
                    if (linkedUnit == null) {
                        break;
                    }
                    if (stats[11] == 0) {
                        stats[11] = 1;
                        stats[9] = linkedUnit.posX;
                        stats[10] = linkedUnit.posY;
                    }
                }
                // The path is the vector (stats[4], stats[5]) px; progress in stats[20] runs from
                // 0 to the larger component.
                int len = Math.max(Math.abs(stats[4]), Math.abs(stats[5]));
                if (stats[6] > 0) {
                    stats[6]--;
                } else if (stats[3] == 1 && stats[12] == 0 || len == 0) {
                    break;
                } else if (stats[19] > 0) {
                    stats[19]--;
                } else {
                    int sp = stats[1] > 0 ? stats[1] : 1;
                    // Advances stats[1] (default 1) steps a tick, reversing at either end and
                    // pausing stats[2] ticks there.
                    stats[20] += stats[18] == 0 ? sp : -sp;
                    if (stats[20] >= len || stats[20] <= 0) {
                        stats[20] = stats[20] <= 0 ? 0 : len;
                        stats[18] = stats[20] == 0 ? 0 : 1;
                        stats[19] = stats[2];
                    }
                    // Interpolates linearly: for vector (48, 0), progress 10 of 48 puts the unit
                    // 10 px right of its start.
                    int nx = stats[9] + ((stats[4] * stats[20] / len) << 10);
                    int ny = stats[10] + ((stats[5] * stats[20] / len) << 10);
                    // A player standing on the unit is moved by the same delta.
                    if (ridingPlatform == linkedUnit) {
                        player.posX += nx - linkedUnit.posX;
                        player.posY += ny - linkedUnit.posY;
                    }
                    linkedUnit.posX = nx;
                    linkedUnit.posY = ny;
                }
                break;
            }
            case 121:
                // stats[6] delays the first cycle.
                if (stats[6] > 0) {
                    stats[6]--;
                    break;
                }
                stats[19]++;
                // Turns on after stats[7] ticks off, or at once when stats[10] is 1. Turns off
                // after stats[4] ticks (default 15) unless stats[10] is 1. The animation follows
                // the state.
                if (stats[10] == 1 && stats[18] == 0 || stats[18] == 0 && stats[19] >= stats[7]) {
                    setModeState(1);
                } else if (stats[18] == 1 && stats[10] == 0 && stats[19] >= (stats[4] > 0 ? stats[4] : 15)) {
                    setModeState(0);
                }
                if (touch && stats[18] == 1) {
                    player.takeDamage(stats[2] > 0 ? stats[2] : 20);
                }
                break;
            case 122:
                // A closed door with stats[3] 1 opens once no enemies are left. An open door with
                // stats[9] above 0 closes after stats[9] ticks while the player is not touching
                // it.
                if (stats[18] == 2 && stats[3] == 1 && GameCanvas.enemyCount == 0) {
                    setDoorState(1);
                } else if (stats[18] == 1 && stats[9] > 0 && ++stats[19] >= stats[9] && !touch) {
                    setDoorState(2);
                }
                break;
            case 124:
                // Spikes toggle every stats[5] ticks when that is set, and hurt only while up.
                if (stats[5] > 0 && ++stats[19] >= stats[5]) {
                    setSpikeState(3 - stats[18]);
                }
                if (touch && stats[18] == 1) {
                    player.takeDamage(stats[2] > 0 ? stats[2] : 20);
                }
                break;
            case 125: {
                // Broken when hit this tick with its stats[4] health gone; the hit flag is cleared
                // every tick.
                boolean broken = stats[20] > 0 && stats[4] <= 0;
                stats[20] = 0;
                int[] b = getBounds();
                // Crumbling kind (stats[3] 0): the player's feet within 2 px of its top start a
                // stats[5]-tick countdown.
                if (stats[3] == 0 && player.posX >= b[0] && player.posX <= b[2] && Math.abs(player.posY + 6144 - b[1]) < 2048) {
                    stats[18] = 2;
                }
                if (stats[18] == 2 && stats[5] > 0 && ++stats[19] >= stats[5]) {
                    broken = true;
                }
                if (broken) {
                    dead = true;
                    // Variant 8 leaves type 7 on its top row and clears row 9; the others clear
                    // every tile under the block.
                    if (stats[2] == 8) {
                        markTilesRange(0, (byte) 7);
                        markTilesRange(9, (byte) 0);
                    } else {
                        markTilesRange(0, (byte) 0);
                    }
                }
                break;
            }
            case 126:
                if (touch) {
                    dead = true;
                    // Key: adds stats[2] power and opens its door for good, because stats[9] at
                    // -500 never starts the close timer.
                    power = Math.min(80, power + stats[2]);
                    if (linkedUnit != null) {
                        linkedUnit.setDoorState(1);
                        linkedUnit.stats[9] = -500;
                    }
                }
                break;
            default:
                break;
        }
        // A sequence starts only when it is valid, unplayed and no other is running. Trigger kinds
        // 98 and 102 are removed only then, so they keep retrying.
        if (g >= 0 && sequencePlayed != null && g < sequencePlayed.length && !sequencePlayed[g] && currentGroup < 0) {
            currentGroup = g;
            if (objectKind == 98 || objectKind == 102) {
                dead = true;
            }
        }
    }

    /**
     * Returns player when no actor has the id, so callers compare the result against player.
     */
    static Unit findById(int id) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].unitId == id) {
                return GameCanvas.actors[i];
            }
        }
        return player;
    }

    /** Reads the level tables after the object records. */
    static void loadEntries(boolean apply, int p) {
        // Without apply, only specialCount and leaderSightSequence reset; the tables keep their
        // last values.
        if (!apply) {
            specialCount = 0;
            leaderSightSequence = 255;
            return;
        }
        byte[] b = GameCanvas.levelBytes;
        // Paths: a count byte, then for each path a point count and x, y shorts in px, stored in
        // fixed point.
        int n = b[p++] & 255;
        pathLengths = new int[n];
        pathX = new int[n][];
        pathY = new int[n][];
        for (int i = 0; i < n; i++) {
            int m = b[p++] & 255;
            pathLengths[i] = m;
            pathX[i] = new int[m];
            pathY[i] = new int[m];
            for (int j = 0; j < m; j++, p += 4) {
                pathX[i][j] = GameCanvas.readLittleEndianShort(b, p) << 10;
                pathY[i][j] = GameCanvas.readLittleEndianShort(b, p + 2) << 10;
            }
        }
        n = b[p++] & 255;
        spawnPoints = new int[2 * n];
        for (int i = 0; i < 2 * n; i++, p += 2) {
            // (i & 1) is 1 for y values, which are raised 6 px.
            spawnPoints[i] = (GameCanvas.readLittleEndianShort(b, p) - (i & 1) * 6) << 10;
        }
        // Sequences: a flag byte (bit 0 letterbox), focus x and y, a step count, then steps of
        // speaker, n and n ids.
        n = b[p++] & 255;
        sequenceLetterbox = new boolean[n];
        sequencePlayed = new boolean[n];
        sequenceFocus = new int[2 * n];
        sequenceSteps = new int[n][];
        for (int i = 0; i < n; i++) {
            sequenceLetterbox[i] = (b[p] & 1) != 0;
            sequenceFocus[2 * i] = GameCanvas.readLittleEndianShort(b, p + 1);
            sequenceFocus[2 * i + 1] = GameCanvas.readLittleEndianShort(b, p + 3);
            int steps = b[p + 5] & 255;
            p += 6;
            int len = 0;
            // A first pass sizes the array: a step with n ids takes 3 + 2n bytes and 2 + n ints,
            // so n = 2 is 7 bytes and 4 ints.
            for (int s = 0, q = p; s < steps; s++) {
                len += 2 + (b[q + 2] & 255);
                q += 3 + 2 * (b[q + 2] & 255);
            }
            int[] v = sequenceSteps[i] = new int[len];
            for (int s = 0, k = 0; s < steps; s++) {
                v[k++] = GameCanvas.readLittleEndianShort(b, p);
                int m = v[k++] = b[p + 2] & 255;
                for (p += 3; m > 0; m--, p += 2) {
                    v[k++] = GameCanvas.readLittleEndianShort(b, p);
                }
            }
        }
        n = b[p++] & 255;
        // With no briefing ids, briefingIds is left null and startBriefing skips it.
        briefingIds = n == 0 ? null : new int[n];
        for (int i = 0; i < n; i++, p += 2) {
            briefingIds[i] = GameCanvas.readLittleEndianShort(b, p);
        }
    }

    /** Letterbox of a cinematic sequence. */
    static void drawSequenceLetterbox(PaintContext ctx) {
        GameCanvas.drawLetterbox(ctx.graphics, 36);
    }

    /** Ends the level: failed when the player has no health left, complete otherwise. */
    static void endLevel() {
        if (health <= 0) {
            // Failure sets counter to 1 and moves to state 15.
            counter = 1;
            GameCanvas.setState(15, 1, true);
            return;
        }
        // Success records the elapsed time and takes levelCounter as the bonus before advancing to
        // state 14.
        GameCanvas.elapsedTicks = GameCanvas.currentTime - GameCanvas.levelStartTime;
        bonusPoints = GameCanvas.levelCounter;
        GameCanvas.advanceLevel();
        GameCanvas.setState(14, 1, true);
    }

    /** Level loaded: full health, empty power meter, the enemies still alive counted. */
    static void resetScores() {
        health = 200;
        power = 0;
        stateTimer = 0;
        finished = false;
        exitUnit = null;
        target = null;
        ridingPlatform = null;
        dismissed = false;
        speed = 1;
        bonusPoints = 0;
        // totalKills starts from the kills so far plus the enemies placed in the level.
        totalKills = kills + GameCanvas.enemyCount;
    }

    /** Play starts: the briefing, unless restarting from a checkpoint. */
    static void startBriefing() {
        if (briefingIds != null && GameCanvas.checkpointData == null) {
            GameCanvas.startDialog(briefingIds, 1000, true);
        }
    }
}
