/*
 * Carries the Graphics of the frame being painted to the drawing code; beginFrame must run before
 * setBounds, which clips that Graphics.
 */
import javax.microedition.lcdui.Graphics;

/** Paint target handed to the units: the canvas Graphics of the current frame. */
class PaintContext {
    Graphics graphics;

    PaintContext() {
    }

    void beginFrame(Graphics g) {
        graphics = g;
    }

    void setBounds(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
}
