// Stand-in for the in-game promotion ("more games") module, an ad service that is not rebuilt; no network, no URLs.

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game calls init once while loading, start when it enters its state 15 screen, then
 * processKey and paint once a frame until processKey returns true. Keys arrive as the game's
 * engine codes (GameCanvas.mapEngineKey): 25 for fire or the left soft key, 26 for the right
 * soft key; 0 means no key this frame. Either 25 or 26 leaves the screen.
 */
public class Engine {

    /** The promotion service's mode; 0: no offers, so the game never asks for a URL. */
    public static int mode = 0;

    /** A link to open with platformRequest; always null here. */
    public static String pendingUrl = null;

    /** True once init has run. */
    public static boolean promoAvailable = false;

    private static String title = "";

    public static void init(Object midlet) {
        promoAvailable = true;
    }

    public static void start(String screenTitle, int arg) {
        title = (screenTitle == null) ? "" : screenTitle;
        mode = 0;
        pendingUrl = null;
    }

    public static boolean processKey(int key) {
        return (key == 25) || (key == 26);
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.drawString(title, 120, 120, Graphics.TOP | Graphics.HCENTER);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.drawString("No offers here.", 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press fire or a soft key to go back", 120, 290, Graphics.TOP | Graphics.HCENTER);
    }
}
