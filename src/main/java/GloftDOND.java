/*
 * Entry point that keeps static handles to the MIDlet and to its single game canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It publishes itself before GameCanvas is first touched
 * (GameCanvas reads the MIDlet-Version property in its static initialiser), then creates the
 * one GameCanvas, which runs its own thread, and shows it.
 */
public class GloftDOND extends MIDlet {

    public static GloftDOND instance, midlet;

    public static GameCanvas canvas;

    public GloftDOND() {
        instance = this;
        midlet = this;
    }

    public void startApp() {
        // The null check makes a restart after pauseApp show the existing canvas instead of
        // building a second one.
        if (canvas == null)
            canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
