/*
 * Starts the game once per MIDlet instance: the first startApp builds the canvas, shows it and
 * runs it on its own thread, and later calls only show it again. Pause and destroy go to
 * GameCanvas's static controls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and runs its loop. */
public class Wolfman extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // A resume after pauseApp reuses the canvas, so no second game thread is started.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GameCanvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }
}
