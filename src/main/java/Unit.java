/**
 * A level object, the player, or a menu, splash or HUD figure. Positions are 10-bit fixed point
 * (px << 10), tiles are 12 px, the game runs at 15 ticks a second. Object kinds and their record
 * parameters are described in the level notes; stats[18..20] hold each object's running state.
 */
class Unit {
    static Unit player;
    static Unit altUnit;
    static Unit beaconUnit;
    static Unit helperObject;
    static boolean finished;
    static Unit activeHost;
    static Unit focusTarget;
    static Unit target;
    static Unit activeTarget;
    static Unit leader;
    static Unit flankLeft;
    static Unit flankRight;
    static Unit rearGuard;
    static Unit anchor;
    static byte[][] spriteData = new byte[10][];
    static int[] costs = {2, 3, 4, 5, 6, 10};
    static int[] slots = {1, 0, 0};
    static int level;
    static int score;
    static int countdown2;
    static int kills;
    static int totalKills;
    static int savedKills;
    static int lastKills;
    static int hitPoints;
    static int bonusPoints;
    static int stateTimer;
    static int currentGroup = -1;
    static boolean[] entryFlags;
    static int groupState;
    static int focusX = -1;
    static int focusY = -1;
    static int actionType;
    static int lastIndex;
    static int spawnCount;
    static boolean alarmed;
    static boolean dismissed;
    static int counter;
    static int mode;
    static int areaCount;
    static int specialCount;
    static int deathCount;
    static int delay2;
    static int levelIndex = 255;
    static int mode2 = 255;
    static int defaultSpeed;
    static boolean attackPending;
    static int maxLevel = 8;
    static int speed = 1;
    static int baseY2;
    static int buildCount = -1;
    static int roundCount = -1;
    static boolean busy;
    /** Briefing text ids of the level (null = none). */
    static int[] startY;
    /** Dialog steps of each sequence: {speaker, n, n text ids, ...}. */
    static int[][] counterValues;
    /** Spawn points, x and y pairs in fixed point. */
    static int[] spawnPoints;
    /** Camera point of each sequence, x and y pairs in px (-1 = none). */
    static int[] mapRows;
    static int[][] pathX;
    static int[][] pathY;
    static int[] pathLengths;
    /** Sequences already played. */
    static boolean[] eggData;

    int kind2;
    int kind;
    int typeId;
    int frameIndex;
    int posX;
    int posY;
    int flags;
    int layer;
    int[] stats = new int[21];
    boolean dead;
    boolean active;
    int airFrames;
    byte direction;
    Unit owner;

    Unit() {
    }

    Unit(int kind2, int x, int y, int sprite, int layer) {
        this(kind2, x, y, sprite, layer, 0);
    }

    /** Each frame of a figure is shown for p6 + 1 ticks. */
    Unit(int kind2, int x, int y, int sprite, int layer, int p6) {
        this.kind2 = kind2;
        posX = x;
        posY = y;
        kind = sprite;
        this.layer = layer;
        stats[17] = p6;
        // Objects without a sprite stay hidden but keep a sprite that is always loaded (27), so
        // that sprites[kind] stays valid for markFrameTiles.
        if (sprite < 0) {
            kind = 27;
            flags = 0x100;
        }
        // Record units are numbered in load order (the loader resets areaCount for each pass and
        // counts kind-111 zones in it), so a rebuilt level gives them the same ids.
        airFrames = ++areaCount;
        active = kind2 != 0 && kind2 != 107;
        if (kind2 >= 250 && kind2 <= 252) {
            stats[0] = costs[kind2 - 249];
        }
    }

    void setAnimation(int anim) {
        typeId = anim;
        frameIndex = 0;
    }

    void resetFrame() {
        frameIndex = 0;
    }

    /** One frame further; figures (menus, splash, HUD) stop on their last frame. */
    void animate() {
        Sprite s = GameCanvas.sprites[kind];
        if (s == null || s.frameCounts == null) {
            return;
        }
        if (++frameIndex >= s.frameCounts[typeId]) {
            frameIndex = kind2 >= 190 && kind2 <= 200 ? frameIndex - 1 : 0;
        }
    }

    void refresh() {
        if (active && speed > 0 && kind2 != 107 && this != player) {
            update2();
        }
    }

    int[] getBounds() {
        int[] b = {posX, posY, posX, posY};
        Sprite s = GameCanvas.sprites[kind];
        if (kind2 >= 99 && kind2 <= 120 && kind2 != 114 && kind2 != 117) {
            b[2] += stats[1] << 10;
            b[3] += stats[2] << 10;
        } else if ((kind2 < 98 || kind2 > 120) && s != null && s.cacheKeys != null) {
            int f = s.cacheKeys[typeId][frameIndex % s.frameCounts[typeId]];
            b[0] = (flags & 1) == 0 ? posX - (s.offsetXOf(f) << 10) : posX + ((s.offsetXOf(f) - s.widths[f]) << 10);
            b[1] = (flags & 2) == 0 ? posY + ((6 - s.heightOf(f)) << 10) : posY + ((6 + s.heightOf(f) - s.heights[f]) << 10);
            b[2] = b[0] + (s.widths[f] << 10);
            b[3] = b[1] + (s.heights[f] << 10);
        }
        return b;
    }

    boolean isOnScreen() {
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
        Sprite s = GameCanvas.sprites[kind];
        if (s != null && s.cacheKeys != null) {
            s.drawFrame(ctx.graphics, typeId, frameIndex, (posX - GameCanvas.cameraX) >> 10,
                    ((posY - GameCanvas.cameraY) >> 10) + 6, flags & 3);
        }
    }

    void renderAtPixel(PaintContext ctx) {
        Sprite s = GameCanvas.sprites[kind];
        if (s != null && s.cacheKeys != null) {
            s.drawFrame(ctx.graphics, typeId, frameIndex, posX >> 10, posY >> 10, flags & 3);
        }
    }

    /** Snapshot body: posX, posY, flags/anim/direction, stats[0..20], 24 little-endian ints. */
    int writeTo(byte[] b, int off) {
        if (dead) {
            return 0;
        }
        b[off] = (byte) airFrames;
        b[off + 1] = (byte) (airFrames >> 8);
        b[off + 2] = (byte) kind2;
        b[off + 3] = (byte) (kind2 >> 8);
        for (int i = 0; i < 24; i++) {
            int v = i == 0 ? posX : i == 1 ? posY : i == 2 ? (flags & 0xFFFF) | typeId << 16 | direction << 24 : stats[i - 3];
            for (int j = 0; j < 4; j++) {
                b[off + 4 + 4 * i + j] = (byte) (v >> 8 * j);
            }
        }
        return 100;
    }

    int readRecord(byte[] b, int off) {
        posX = GameCanvas.readInt(b, off);
        posY = GameCanvas.readInt(b, off + 4);
        int v = GameCanvas.readInt(b, off + 8);
        flags = v & 0xFFFF;
        setAnimation((v >> 16) & 0xFF);
        direction = (byte) (v >> 24);
        for (int i = 0; i < 21; i++) {
            stats[i] = GameCanvas.readInt(b, off + 12 + 4 * i);
        }
        dead = false;
        if (kind2 == 122) {
            setPose(stats[18]);
        }
        return 96;
    }

    /** Writes tile type t under the frame, from tile row `row` of the frame down. */
    void markTilesRange(int row, byte t) {
        int[] b = getBounds();
        for (int y = b[1] + row * 12288 + 6144; y < b[3]; y += 12288) {
            for (int x = b[0] + 6144; x < b[2]; x += 12288) {
                GameCanvas.setTileType(GameCanvas.tileIndexAt(x, y), t);
            }
        }
    }

    /** Key (126): its door is the unit with id stats[1], or the nearest door. */
    void seekTarget() {
        owner = stats[1] != 0 ? findById(stats[1]) : null;
        if (owner != null && owner.kind2 != 122) {
            owner = null;
        }
        if (owner == null) {
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Unit u = GameCanvas.actors[i];
                if (u.kind2 == 122 && (owner == null || Math.abs(u.posX - posX) < Math.abs(owner.posX - posX))) {
                    owner = u;
                }
            }
        }
    }

    /** The player takes n damage; health 0 starts the death. */
    void tickCountdown(int n) {
        if (stateTimer > 0 || stats[1] > 0 && n < countdown2) {
            return;
        }
        countdown2 -= n;
        stats[1] = 20;
        stats[5] = 6;
        if (countdown2 <= 0) {
            countdown2 = 0;
            stateTimer = 30;
            activeHost = null;
            setAction(6);
        }
    }

    /** Drops the unit onto the first non-empty tile below its feet. */
    void probeFloor() {
        int y = posY + 6144;
        for (int i = 0; i < 300 && GameCanvas.tileTypeAtPoint(posX, y) == 0; i++) {
            y += 12288;
        }
        posY = ((y >> 10) / 12 * 12 - 6) << 10;
    }

    /** Player action: the animation comes from the sprite's action table (key = action). */
    void setAction(int a) {
        if (a == actionType) {
            return;
        }
        lastIndex = actionType;
        actionType = a;
        spawnCount = (int) GameCanvas.frameTick;
        Sprite s = GameCanvas.sprites[kind];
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
    void setPose(int s) {
        setState(s);
        setAnimation(stats[7] + (s == 1 ? 1 : 0));
        markTilesRange(0, (byte) (s == 1 ? 0 : 1));
    }

    /** Lever: 1 on, 2 off; in play it switches its target (stats[1]). */
    void notifyNeighbor(int s) {
        setState(s);
        setAnimation(s == 1 ? 1 : 0);
        Unit t = GameCanvas.screenState == 101 ? findById(stats[1]) : null;
        if (t != null && t != player) {
            if (t.kind2 == 122) {
                t.setPose(3 - t.stats[18]);
            } else if (t.kind2 == 124) {
                t.playSequence(3 - t.stats[18]);
            } else {
                t.stats[12] ^= 1;
            }
        }
    }

    /** Spikes: 1 up, 2 down. */
    void playSequence(int s) {
        setState(s);
        setAnimation(s == 1 ? 1 : 0);
    }

    /** Block: whole (1) with solid tiles under it. */
    void beginAction(int s) {
        setState(s);
        setAnimation(stats[2]);
        markTilesRange(0, (byte) 1);
    }

    void scanNeighbours(int s) {
        setState(s);
    }

    void startCycle(int s) {
        setState(s);
    }

    void tryMove(int s) {
        setState(s);
        flags = direction == 2 ? flags | 1 : flags & ~1;
    }

    void setState(int s) {
        stats[18] = s;
        stats[19] = 0;
    }

    /** Per-tick behaviour. */
    void update2() {
        if (kind2 >= 190 && kind2 <= 200 || kind2 == 20) {
            if (++stats[19] > stats[17]) {
                stats[19] = 0;
                animate();
            }
            return;
        }
        if ((GameCanvas.frameTick & 1) == 0) {
            animate();
        }
        if (this == player) {
            // Scripted sequence: the camera glides to its point, then each dialog step opens.
            if (currentGroup >= 0) {
                int g = currentGroup;
                speed = 0;
                if (buildCount < 0) {
                    buildCount = 0;
                    roundCount = 15;
                    dismissed = false;
                    eggData[g] = true;
                    groupState = entryFlags[g] ? 3 : 1;
                    focusX = mapRows[2 * g] < 0 ? -1 : Math.max(0, mapRows[2 * g] - GameCanvas.screenWidth / 2) << 10;
                    focusY = mapRows[2 * g] < 0 ? -1 : Math.max(0, mapRows[2 * g + 1] - (GameCanvas.screenHeight - 30) / 2) << 10;
                    setAction(0);
                }
                if (focusX >= 0) {
                    GameCanvas.cameraX += (focusX - GameCanvas.cameraX) / 4;
                    GameCanvas.cameraY += (focusY - GameCanvas.cameraY) / 4;
                }
                int[] v = counterValues[g];
                if (roundCount > 0) {
                    roundCount--;
                } else if (!dismissed && buildCount < v.length) {
                    int[] ids = new int[v[buildCount + 1]];
                    System.arraycopy(v, buildCount + 2, ids, 0, ids.length);
                    GameCanvas.startDialog(ids, v[buildCount], false);
                    buildCount += 2 + ids.length;
                } else {
                    currentGroup = -1;
                    buildCount = -1;
                    groupState = 0;
                    focusX = focusY = -1;
                    speed = 1;
                }
                return;
            }
            if (stats[1] > 0) {
                stats[1]--;
            }
            if (stateTimer > 0) {
                if (--stateTimer == 0) {
                    beginTurn();
                }
                return;
            }
            long held = GameCanvas.keysDown;
            long hit = GameCanvas.keysPressed;
            boolean left = (held & 0x8012L) != 0;
            boolean right = (held & 0x10048L) != 0;
            boolean down = (held & 0x40100L) != 0;
            boolean up = (held & 0x20004L) != 0;
            // Form: key 0 with a full power meter; the second form drains it.
            if (kind == 17 && ++stats[6] % 8 == 0 && --score <= 0) {
                score = 0;
                kind = 0;
            }
            if ((hit & 1) != 0 && (kind == 17 || score >= 80)) {
                kind = 17 - kind;
                GameCanvas.setBlinkTimer(false);
                GameCanvas.weaponIconDirty = true;
                stats[0] = 8;
                setAction(8);
            }
            beaconUnit.flags = kind == 0 && score >= 80 ? beaconUnit.flags & ~0x100 : beaconUnit.flags | 0x100;
            beaconUnit.posX = posX;
            beaconUnit.posY = posY - 55296;
            if (target != null && !target.dead) {
                focusTarget.flags &= ~0x100;
                focusTarget.posX = target.posX;
                focusTarget.posY = target.getBounds()[1] - 8192;
            } else {
                focusTarget.flags |= 0x100;
            }
            // The usable object next to the player, whose key hint is shown.
            activeHost = null;
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Unit u = GameCanvas.actors[i];
                if ((u.kind2 == 31 && u.stats[3] != 1 && u.stats[3] != 3 && u.stats[18] == 0 || u.kind2 == 123 && u.stats[7] == 1)
                        && Math.abs(u.posX - posX) < 24576 && Math.abs(u.posY - posY) < 36864) {
                    activeHost = u;
                }
            }
            if (activeHost != null) {
                Unit h = activeHost;
                int[] hb = h.getBounds();
                altUnit.posX = (hb[0] + hb[2]) >> 1;
                altUnit.posY = hb[1] - 14336;
                if ((hit & (1L << h.stats[3])) != 0 || h.stats[3] == 5 && (hit & 0x4000L) != 0) {
                    hit = 0;
                    stats[0] = 6;
                    setAction(7);
                    if (h.kind2 == 31) {
                        h.stats[18] = 1;
                        h.setAnimation(h.typeId + 1);
                        score = Math.min(80, score + h.stats[6]);
                    } else {
                        h.notifyNeighbor(3 - h.stats[18]);
                        h.stats[7] = h.stats[4] == 1 ? 0 : 1;
                    }
                }
            }
            boolean water = false;
            for (int i = 0; i < GameCanvas.zoneCount; i++) {
                short[] r = GameCanvas.zoneRects[i];
                water |= posX >> 10 >= r[0] && posX >> 10 <= r[2] && posY >> 10 >= r[1] && posY >> 10 <= r[3];
            }
            boolean ladder = GameCanvas.tileTypeAtPoint(posX, posY - 12288) == 5 || GameCanvas.tileTypeAtPoint(posX, posY) == 5;
            if (!ladder) {
                stats[4] = 0;
            } else if (up || down) {
                stats[4] = 1;
            }
            int vx = 0;
            int sp = (kind == 17 ? 4 : 3) << 10;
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
                stats[2] = -(maxLevel + (kind == 17 ? 4 : 2)) << 10;
            }
            // Attack: everything that can be hit in front of the player.
            if ((hit & 0x4020L) != 0 && stats[0] == 0) {
                stats[0] = 6;
                setAction(down && stats[3] == 1 ? 40 : 4);
                int[] a = getBounds();
                a[0] = (flags & 1) == 0 ? posX : posX - 30720;
                a[2] = a[0] + 30720;
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    Unit u = GameCanvas.actors[i];
                    int k = u.kind2;
                    if ((k == 50 || k >= 250 && k <= 253 || k == 125 && u.stats[3] == 1) && !u.dead && u.stats[18] != 9
                            && GameCanvas.rectsOverlap(a, u.getBounds())) {
                        u.stats[k == 50 || k == 253 ? 2 : k == 125 ? 4 : 0] -= kind == 17 ? 2 : 1;
                        u.stats[20] = 3;
                        if (k != 125 && k != 253) {
                            target = u;
                        }
                    }
                }
            }
            if (stats[4] == 1) {
                stats[2] = up ? -2048 : down ? 2048 : 0;
            } else if (water) {
                stats[2] = up ? -2048 : Math.min(2048, stats[2] + 256);
            } else {
                stats[2] = Math.min(10240, stats[2] + 1024);
            }
            if (vx != 0) {
                int ex = posX + vx + (vx > 0 ? 8192 : -8192);
                if (GameCanvas.tileTypeAtPoint(ex, posY) != 1 && GameCanvas.tileTypeAtPoint(ex, posY - 18432) != 1
                        && GameCanvas.tileTypeAtPoint(ex, posY - 36864) != 1) {
                    posX += vx;
                }
            }
            int ny = posY + stats[2];
            stats[3] = 0;
            activeTarget = null;
            if (stats[2] < 0) {
                if (GameCanvas.tileTypeAtPoint(posX, ny - 40960) == 1) {
                    stats[2] = 0;
                } else {
                    posY = ny;
                }
            } else {
                int feet = posY + 6144;
                int top = ((ny + 6144) >> 10) / 12 * 12 << 10;
                int t = GameCanvas.tileTypeAtPoint(posX, ny + 6144);
                if (t == 1 || stats[4] == 0 && (t == 3 || t == 7 || t == 5 && !down) && feet <= top) {
                    posY = top - 6144;
                    stats[2] = 0;
                    stats[3] = 1;
                } else {
                    for (int i = 0; i < GameCanvas.triggerCount; i++) {
                        Unit m = GameCanvas.triggers[i];
                        int[] pb = m.kind2 == 117 && m.owner != null ? m.owner.getBounds() : null;
                        if (pb != null && posX >= pb[0] && posX <= pb[2] && feet <= pb[1] && ny + 6144 >= pb[1]) {
                            ny = pb[1] - 6144;
                            stats[2] = 0;
                            stats[3] = 1;
                            activeTarget = m.owner;
                        }
                    }
                    posY = ny;
                }
            }
            if (stats[5] > 0) {
                stats[5]--;
            }
            int a = stats[3] == 0 ? (stats[4] == 1 ? 9 : stats[2] < 0 ? 2 : 3) : vx != 0 ? 1 : down ? 32 : 0;
            setAction(stats[0] > 0 ? actionType : stats[5] > 0 ? 5 : a);
            return;
        }
        if (player == null) {
            return;
        }
        boolean touch = GameCanvas.rectsOverlap(getBounds(), player.getBounds()) && countdown2 > 0 && stateTimer == 0;
        int g = -1;
        switch (kind2) {
            case 50:
            case 250:
            case 251:
            case 252: {
                int hp = kind2 == 50 ? 2 : 0;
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
                    score = Math.min(80, score + (kind2 == 50 && stats[17] > 0 ? stats[17] : 10));
                    GameCanvas.setBlinkTimer(true);
                    GameCanvas.killPopupActive = true;
                    GameCanvas.killPopupTimer = 20;
                    GameCanvas.killIconFrame = 0;
                    if (this == leader) {
                        g = levelIndex;
                        leader = null;
                    }
                    break;
                }
                if (stats[20] > 0) {
                    stats[20]--;
                    if (typeId != 5) {
                        setAnimation(5);
                    }
                    return;
                }
                int dx = player.posX - posX;
                int ady = Math.abs(player.posY - posY);
                int dmg = 20;
                int vx = 0;
                if (kind2 == 50) {
                    dmg = stats[11] > 0 ? stats[11] : 20;
                    int spd = this == leader ? defaultSpeed << 9 : 1024;
                    int goal = -1;
                    boolean sees = stats[12] > 0 && Math.abs(dx) < stats[12] << 10 && ady < 49152 && countdown2 > 0
                            && player.posX > stats[13] && player.posX < stats[15];
                    if (sees) {
                        goal = player.posX;
                        spd += 1024;
                        if (this == leader && mode2 != 255) {
                            g = mode2;
                            mode2 = 255;
                        }
                    } else if (leader != null && this != leader && (this == flankLeft || this == flankRight || this == rearGuard)) {
                        goal = leader.posX + (this == flankLeft ? -24576 : this == flankRight ? 24576 : (leader.flags & 1) != 0 ? 36864 : -36864);
                    } else if (this == leader && anchor != null && !anchor.dead && Math.abs(anchor.posX - posX) > 98304) {
                        goal = anchor.posX;
                    } else if (this == leader && deathCount < pathLengths.length && pathLengths[deathCount] > 0) {
                        int i = stats[10] % pathLengths[deathCount];
                        goal = pathX[deathCount][i];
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
                        if (GameCanvas.sweepHorizontal(lead, lead, posY - 6144, true) && GameCanvas.sweepHorizontal(lead, lead, posY - 6144, false)) {
                            posX += vx;
                        } else if (goal < 0) {
                            flags ^= 1;
                            stats[19] = stats[7];
                        }
                    }
                } else if (kind2 == 250) {
                    vx = (stats[8] > 0 ? stats[8] : 1) << 10;
                    if ((flags & 1) != 0) {
                        vx = -vx;
                    }
                    if (posX + vx < stats[4] || posX + vx > stats[3]) {
                        flags ^= 1;
                        vx = -vx;
                    }
                    posX += vx;
                    if (Math.abs(dx) < 36864 && player.posY > posY && countdown2 > 0 && GameCanvas.tileTypeAtPoint(posX, posY + 8192) != 1) {
                        posY += 2048;
                    } else if (posY > stats[2]) {
                        posY -= 1024;
                    }
                } else {
                    if (kind2 == 252 && stats[6] > 0) {
                        dmg = stats[6];
                    }
                    flags = dx < 0 ? flags | 1 : flags & ~1;
                    if (kind2 == 252 && player.posX >= stats[4] && player.posX <= stats[3] && ady < 36864 && countdown2 > 0 && Math.abs(dx) > 2048) {
                        vx = (stats[5] > 0 ? stats[5] : 2) << 10;
                        vx = dx < 0 ? -vx : vx;
                        if (posX + vx >= stats[4] && posX + vx <= stats[3]) {
                            posX += vx;
                        }
                    }
                }
                int anim = touch ? 4 : vx != 0 ? 1 : 0;
                if (anim != typeId) {
                    setAnimation(anim);
                }
                int cd = kind2 == 50 ? 0 : 10;
                if (stats[cd] > 0) {
                    stats[cd]--;
                } else if (touch) {
                    player.tickCountdown(dmg);
                    stats[cd] = kind2 == 50 && stats[8] > 0 ? stats[8] : 15;
                }
                break;
            }
            case 11:
                if (touch) {
                    player.tickCountdown(20);
                }
                break;
            case 12:
                if (touch) {
                    dead = true;
                    lastKills++;
                    countdown2 = Math.min(200, countdown2 + 40);
                    GameCanvas.levelScore += 50;
                }
                break;
            case 25:
            case 127:
                if (kind2 == 127) {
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
                    score = Math.min(80, score + (kind2 == 25 ? stats[6] : 10));
                    GameCanvas.setBlinkTimer(true);
                }
                break;
            case 31:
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
                if (stats[2] <= 0) {
                    if (stats[18] == 0) {
                        stats[18] = 1;
                        stats[19] = 8;
                        setAnimation(typeId + 1);
                    } else if (--stats[19] <= 0) {
                        dead = true;
                    }
                }
                break;
            case 108:
            case 201:
                if (touch) {
                    finished = true;
                    helperObject = this;
                    stateTimer = 20;
                    player.setAction(10);
                }
                break;
            case 98:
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
                if (touch || kind2 == 107) {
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
                    alarmed = true;
                }
                break;
            case 106:
                if (touch && ++stats[19] % 15 == 1) {
                    player.tickCountdown(stats[3]);
                }
                break;
            case 109:
                if (touch && GameCanvas.tileTypeAtPoint(player.posX + (stats[3] << 10) + (stats[3] < 0 ? -8192 : 8192), player.posY) != 1) {
                    player.posX += stats[3] << 8;
                }
                break;
            case 115:
                if (touch) {
                    dead = true;
                    focusX = Math.max(0, posX + (stats[1] << 9) - (GameCanvas.screenWidth << 9));
                    focusY = Math.max(0, posY + (stats[2] << 9) - ((GameCanvas.screenHeight - 30) << 9));
                    GameCanvas.holdCamera(stats[3] * 1000);
                }
                break;
            case 118:
                if (touch) {
                    player.tickCountdown(countdown2);
                }
                break;
            case 119:
                if (touch && (GameCanvas.frameTick & 1) == 0) {
                    countdown2 = Math.min(200, countdown2 + 1);
                }
                break;
            case 120:
                if (touch && GameCanvas.gameMode == 5) {
                    dead = true;
                    GameCanvas.addItem((short) stats[4]);
                }
                break;
            case 114:
                if (stats[18] == 0 && player.posX >= posX) {
                    stats[18] = 1;
                    stats[19] = kills;
                    g = stats[2];
                } else if (stats[18] == 1) {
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
                if (owner != null && owner.dead) {
                    owner = null;
                }
                if (owner != null || !touch || stats[16] > 0 && stats[18] >= stats[16]) {
                    break;
                }
                if (stats[15] > 0) {
                    stats[15]--;
                } else if (stats[19] > 0) {
                    stats[19]--;
                } else {
                    int i = 2 * stats[5];
                    boolean sp = spawnPoints != null && i + 1 < spawnPoints.length;
                    int x = sp ? spawnPoints[i] : posX + (stats[1] << 9);
                    int y = sp ? spawnPoints[i + 1] : posY;
                    int r = (stats[8] > 0 ? stats[8] : 4) * 6144;
                    Unit u = new Unit(stats[4] == 0 ? 50 : stats[4], x, y, stats[3], 2);
                    u.setAnimation(stats[10]);
                    u.direction = (byte) (stats[11] + 1);
                    u.stats[3] = u.stats[6] = x + r;
                    u.stats[4] = u.stats[5] = x - r;
                    u.stats[9] = y;
                    u.stats[11] = stats[9];
                    u.stats[12] = 96;
                    if (u.kind2 == 250) {
                        u.stats[2] = y;
                        u.stats[8] = 1;
                    } else {
                        u.probeFloor();
                    }
                    if (u.kind2 == 252) {
                        u.stats[5] = 0;
                        u.stats[6] = stats[9];
                    }
                    u.extendBounds();
                    u.stats[u.kind2 == 50 ? 2 : 0] = u.stats[16] = stats[7] > 0 ? stats[7] : costs[0];
                    GameCanvas.addObject(u);
                    owner = u;
                    stats[18]++;
                    stats[19] = stats[13];
                    if (u.kind2 >= 250 || u.kind2 == 50) {
                        totalKills++;
                    }
                }
                break;
            }
            case 117: {
                if (owner == null) {
                    owner = findById(stats[7]);
                    if (owner == player) {
                        owner = null;
                    }
                    if (owner == null) {
                        break;
                    }
                    if (stats[11] == 0) {
                        stats[11] = 1;
                        stats[9] = owner.posX;
                        stats[10] = owner.posY;
                    }
                }
                int len = Math.max(Math.abs(stats[4]), Math.abs(stats[5]));
                if (stats[6] > 0) {
                    stats[6]--;
                } else if (stats[3] == 1 && stats[12] == 0 || len == 0) {
                    break;
                } else if (stats[19] > 0) {
                    stats[19]--;
                } else {
                    int sp = stats[1] > 0 ? stats[1] : 1;
                    stats[20] += stats[18] == 0 ? sp : -sp;
                    if (stats[20] >= len || stats[20] <= 0) {
                        stats[20] = stats[20] <= 0 ? 0 : len;
                        stats[18] = stats[20] == 0 ? 0 : 1;
                        stats[19] = stats[2];
                    }
                    int nx = stats[9] + ((stats[4] * stats[20] / len) << 10);
                    int ny = stats[10] + ((stats[5] * stats[20] / len) << 10);
                    if (activeTarget == owner) {
                        player.posX += nx - owner.posX;
                        player.posY += ny - owner.posY;
                    }
                    owner.posX = nx;
                    owner.posY = ny;
                }
                break;
            }
            case 121:
                if (stats[6] > 0) {
                    stats[6]--;
                    break;
                }
                stats[19]++;
                if (stats[10] == 1 && stats[18] == 0 || stats[18] == 0 && stats[19] >= stats[7]) {
                    setModeState(1);
                } else if (stats[18] == 1 && stats[10] == 0 && stats[19] >= (stats[4] > 0 ? stats[4] : 15)) {
                    setModeState(0);
                }
                if (touch && stats[18] == 1) {
                    player.tickCountdown(stats[2] > 0 ? stats[2] : 20);
                }
                break;
            case 122:
                if (stats[18] == 2 && stats[3] == 1 && GameCanvas.enemyCount == 0) {
                    setPose(1);
                } else if (stats[18] == 1 && stats[9] > 0 && ++stats[19] >= stats[9] && !touch) {
                    setPose(2);
                }
                break;
            case 124:
                if (stats[5] > 0 && ++stats[19] >= stats[5]) {
                    playSequence(3 - stats[18]);
                }
                if (touch && stats[18] == 1) {
                    player.tickCountdown(stats[2] > 0 ? stats[2] : 20);
                }
                break;
            case 125: {
                boolean broken = stats[20] > 0 && stats[4] <= 0;
                stats[20] = 0;
                int[] b = getBounds();
                if (stats[3] == 0 && player.posX >= b[0] && player.posX <= b[2] && Math.abs(player.posY + 6144 - b[1]) < 2048) {
                    stats[18] = 2;
                }
                if (stats[18] == 2 && stats[5] > 0 && ++stats[19] >= stats[5]) {
                    broken = true;
                }
                if (broken) {
                    dead = true;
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
                    score = Math.min(80, score + stats[2]);
                    if (owner != null) {
                        owner.setPose(1);
                        owner.stats[9] = -500;
                    }
                }
                break;
            default:
                break;
        }
        if (g >= 0 && eggData != null && g < eggData.length && !eggData[g] && currentGroup < 0) {
            currentGroup = g;
            if (kind2 == 98 || kind2 == 102) {
                dead = true;
            }
        }
    }

    static Unit findById(int id) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].airFrames == id) {
                return GameCanvas.actors[i];
            }
        }
        return player;
    }

    /** Reads the level tables after the object records (layout in the level notes). */
    static void loadEntries(boolean apply, int p) {
        if (!apply) {
            specialCount = 0;
            mode2 = 255;
            return;
        }
        byte[] b = GameCanvas.levelBytes;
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
            spawnPoints[i] = (GameCanvas.readLittleEndianShort(b, p) - (i & 1) * 6) << 10;
        }
        n = b[p++] & 255;
        entryFlags = new boolean[n];
        eggData = new boolean[n];
        mapRows = new int[2 * n];
        counterValues = new int[n][];
        for (int i = 0; i < n; i++) {
            entryFlags[i] = (b[p] & 1) != 0;
            mapRows[2 * i] = GameCanvas.readLittleEndianShort(b, p + 1);
            mapRows[2 * i + 1] = GameCanvas.readLittleEndianShort(b, p + 3);
            int steps = b[p + 5] & 255;
            p += 6;
            int len = 0;
            for (int s = 0, q = p; s < steps; s++) {
                len += 2 + (b[q + 2] & 255);
                q += 3 + 2 * (b[q + 2] & 255);
            }
            int[] v = counterValues[i] = new int[len];
            for (int s = 0, k = 0; s < steps; s++) {
                v[k++] = GameCanvas.readLittleEndianShort(b, p);
                int m = v[k++] = b[p + 2] & 255;
                for (p += 3; m > 0; m--, p += 2) {
                    v[k++] = GameCanvas.readLittleEndianShort(b, p);
                }
            }
        }
        n = b[p++] & 255;
        startY = n == 0 ? null : new int[n];
        for (int i = 0; i < n; i++, p += 2) {
            startY[i] = GameCanvas.readLittleEndianShort(b, p);
        }
    }

    /** Letterbox of a cinematic sequence. */
    static void initView(PaintContext ctx) {
        GameCanvas.drawLetterbox(ctx.graphics, 36);
    }

    /** Ends the level: failed when the player has no health left, complete otherwise. */
    static void beginTurn() {
        if (countdown2 <= 0) {
            counter = 1;
            GameCanvas.setState(15, 1, true);
            return;
        }
        GameCanvas.elapsedTicks = GameCanvas.currentTime - GameCanvas.levelStartTime;
        bonusPoints = GameCanvas.levelCounter;
        GameCanvas.advanceLevel();
        GameCanvas.setState(14, 1, true);
    }

    /** Level loaded: full health, empty power meter, the enemies still alive counted. */
    static void resetScores() {
        countdown2 = 200;
        score = 0;
        stateTimer = 0;
        finished = false;
        helperObject = null;
        target = null;
        activeTarget = null;
        dismissed = false;
        speed = 1;
        bonusPoints = 0;
        totalKills = kills + GameCanvas.enemyCount;
    }

    /** Play starts: the briefing, unless restarting from a checkpoint. */
    static void reset2() {
        if (startY != null && GameCanvas.checkpointData == null) {
            GameCanvas.startDialog(startY, 1000, true);
        }
    }
}
