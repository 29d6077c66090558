/*
 * Decodes frames, animations and key/value groups from a block of packed little-endian shorts,
 * then draws single frames from the image in sheet, placed by an anchor point and optionally
 * flipped. parseData must run and sheet must be set before any lookup or drawing. Animations and
 * groups refer to frame ids, which index the per-frame arrays. clear drops every table, so
 * parseData must run again before the next use.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet: frames (sheet rect and anchor offset, optional points), animations (lists of frame
 * ids) and key/value groups, read from an "s" data entry; the image is in sheet.
 */
class Sprite {
    short[][] animFrames;
    short[] frameCounts;
    short[][] pointX;
    short[][] pointY;
    int groupCount;
    short[][] frameKeys;
    short[][] frameValues;
    int variant;
    GlyphRenderer sheet;
    /** Frame widths, as the button drawing reads them. */
    short[] frameWidths;
    short[] widths;
    short[] heights;
    /** Per frame: sheet x, sheet y, and the top-left corner's offset from the anchor. */
    private short[] sheetX;
    private short[] sheetY;
    private short[] left;
    private short[] top;

    Sprite() {
    }

    /** Reads the data entry: every value is a little-endian short. */
    void parseData(byte[] data, int off) {
        // Two bytes make one short; an odd trailing byte is left out.
        short[] s = new short[(data.length - off) >> 1];
        for (int i = 0; i < s.length; i++) {
            // The low byte is masked and the high byte kept signed, so bytes 0xFE, 0xFF give -2
            // and negative offsets come through.
            s[i] = (short) (data[off + 2 * i] & 0xFF | data[off + 2 * i + 1] << 8);
        }
        // p walks s in order: the frame count, then for each frame sheet x, sheet y, width,
        // height, left, top and a point count followed by that many x, y pairs.
        int p = 0;
        int count = s[p++];
        widths = new short[count];
        heights = new short[count];
        sheetX = new short[count];
        sheetY = new short[count];
        left = new short[count];
        top = new short[count];
        pointX = new short[count][];
        pointY = new short[count][];
        for (int f = 0; f < count; f++) {
            sheetX[f] = s[p++];
            sheetY[f] = s[p++];
            widths[f] = s[p++];
            heights[f] = s[p++];
            left[f] = s[p++];
            top[f] = s[p++];
            int points = s[p++];
            // Frames without points keep null point arrays.
            if (points > 0) {
                pointX[f] = new short[points];
                pointY[f] = new short[points];
                for (int i = 0; i < points; i++) {
                    pointX[f][i] = s[p++];
                    pointY[f][i] = s[p++];
                }
            }
        }
        // frameWidths is the same array as widths, not a copy.
        frameWidths = widths;
        // Animations follow: a frame count, then that many frame ids.
        count = s[p++];
        animFrames = new short[count][];
        frameCounts = new short[count];
        for (int a = 0; a < count; a++) {
            frameCounts[a] = s[p++];
            animFrames[a] = new short[frameCounts[a]];
            for (int i = 0; i < frameCounts[a]; i++) {
                animFrames[a][i] = s[p++];
            }
        }
        // Groups close the stream: each is a pair count and that many key, value pairs; an empty
        // group leaves both of its arrays null.
        groupCount = s[p++];
        frameKeys = new short[groupCount][];
        frameValues = new short[groupCount][];
        for (int g = 0; g < groupCount; g++) {
            int n = s[p++];
            if (n > 0) {
                frameKeys[g] = new short[n];
                frameValues[g] = new short[n];
                for (int i = 0; i < n; i++) {
                    frameKeys[g][i] = s[p++];
                    frameValues[g][i] = s[p++];
                }
            }
        }
    }

    void clear() {
        animFrames = null;
        frameCounts = null;
        pointX = null;
        pointY = null;
        groupCount = 0;
        frameKeys = null;
        frameValues = null;
        frameWidths = null;
        widths = null;
        heights = null;
        sheetX = null;
        sheetY = null;
        left = null;
        top = null;
    }

    /** First frame id of an animation. */
    int frameFor(int anim) {
        return animFrames[anim][0];
    }

    /** Distance from the frame's top edge down to the anchor. */
    int heightOf(int frameId) {
        // top holds the corner's offset from the anchor, so a top of -20 gives 20.
        return -top[frameId];
    }

    /** Distance from the frame's left edge to the anchor. */
    int offsetXOf(int frameId) {
        return -left[frameId];
    }

    int getFrameWidth(int anim, int frame) {
        return widths[animFrames[anim][frame]];
    }

    int getFrameHeight(int anim) {
        return heights[animFrames[anim][0]];
    }

    /** Draws frame number frame (wrapping) of an animation at the anchor x, y. */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform) {
        // The modulo wraps frame, so frame 5 of a 3-frame animation draws its frame 2.
        paintFrame(g, animFrames[anim][frame % frameCounts[anim]], x, y, transform);
    }

    /** Draws a frame at the anchor x, y; transform bit 0 mirrors horizontally, bit 1 vertically. */
    void paintFrame(Graphics g, int frameId, int x, int y, int transform) {
        int w = widths[frameId];
        int h = heights[frameId];
        // Unflipped, the corner is the anchor plus the stored offset.
        int dx = x + left[frameId];
        int dy = y + top[frameId];
        int trans = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if ((transform & 1) != 0) {
            // Mirroring reflects the frame about the anchor: with left -4 and width 16 at x 100,
            // the corner moves from 96 to 88, so the anchor ends up 4 px from the right edge.
            dx = x - left[frameId] - w;
            trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if ((transform & 2) != 0) {
            dy = y - top[frameId] - h;
            // Both bits together make a half turn, ROT180; the vertical flip alone is
            // MIRROR_ROT180, a mirror plus a half turn.
            trans = trans == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                    ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                    : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(sheet.image, sheetX[frameId], sheetY[frameId], w, h, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
