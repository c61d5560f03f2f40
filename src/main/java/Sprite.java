/*
 * Holds one sprite's frame rectangles and animation step tables, filled by load from pack bytes,
 * and draws frames as box outlines. paintFrame draws a frame or an animation step. startAnimation
 * and draw run one animation a tick at a time, sharing animState. The text methods pick a system
 * font from frame 0's height and upper-case text for an upper-case font; wrapText feeds
 * drawTextBlock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's sprites and sprite fonts, loaded from one block of an offset-table pack. The art is
 * missing: a frame paints as an empty outlined box of its size, and a sprite built with a charset
 * is a font that measures and draws its text with the MIDP system Font.
 *
 * Block layout (little-endian): u8 frame count, then per frame s16 width, height and the offset
 * of its top-left corner from the point it is drawn at; u8 animation count, then per animation u8
 * step count and per step u8 frame and u8 duration in ticks.
 */
public final class Sprite {
    /**
     * Text colours, picked by palette & 3 in drawString.
     */
    private static final int[] COLORS = {0xFFFFFF, 0x808080, 0xFFD040, 0x80C0FF};
    public boolean buffered;
    public boolean uppercaseOnly;
    /** Colour style: 0 plain, 1 greyed, 2 highlighted, 3 alternate. */
    public int palette;
    /** True while an animation runs; a non-looping one clears it at its end. */
    public boolean playing;
    /** [0] the step of the running animation, [1] the ticks spent on that step. */
    public final int[] animState = new int[2];
    private final String charset;
    /**
     * These start empty, so the getters and painters see no frames before load.
     */
    private int[] frameWidths = new int[0], frameHeights = new int[0], frameX = new int[0], frameY = new int[0];
    private int[][] animFrames = new int[0][], animTimes = new int[0][];
    private int anim, animX, animY;
    private boolean looping;

    public Sprite(String charset) {
        this.charset = charset;
    }

    public void load(byte[] data, int offset) {
        // Counts are unsigned bytes, so & 0xFF gives 0..255; every array is replaced, so a second
        // load drops the data of the first.
        int count = data[offset++] & 0xFF;
        frameWidths = new int[count];
        frameHeights = new int[count];
        frameX = new int[count];
        frameY = new int[count];
        for (int i = 0; i < count; i++, offset += 8) {
            frameWidths[i] = readShort(data, offset);
            frameHeights[i] = readShort(data, offset + 2);
            frameX[i] = readShort(data, offset + 4);
            frameY[i] = readShort(data, offset + 6);
        }
        count = data[offset++] & 0xFF;
        animFrames = new int[count][];
        animTimes = new int[count][];
        for (int i = 0; i < count; i++) {
            int steps = data[offset++] & 0xFF;
            animFrames[i] = new int[steps];
            animTimes[i] = new int[steps];
            for (int j = 0; j < steps; j++) {
                animFrames[i][j] = data[offset++] & 0xFF;
                animTimes[i][j] = data[offset++] & 0xFF;
            }
        }
    }

    private static int readShort(byte[] data, int offset) {
        // Joins two bytes low first and casts to short for the sign: 0xFE 0xFF gives -2.
        return (short) (data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8);
    }

    public int getFrameWidth(int frame) {
        // An index outside the loaded frames gives 0, not an exception.
        return frame >= 0 && frame < frameWidths.length ? frameWidths[frame] : 0;
    }

    public int getFrameHeight(int frame) {
        return frame >= 0 && frame < frameHeights.length ? frameHeights[frame] : 0;
    }

    /** Paints frame at (x, y); the last three arguments are drawing flags the placeholder ignores. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= frameWidths.length || frameWidths[frame] <= 0) {
            return;
        }
        int color = g.getColor();
        g.setColor(palette == 1 ? 0x404040 : 0x707070);
        // drawRect's size is one less than the frame's, so the outline covers exactly width by
        // height pixels.
        g.drawRect(x + frameX[frame], y + frameY[frame], frameWidths[frame] - 1, frameHeights[frame] - 1);
        g.setColor(color);
    }

    /** Paints the frame that step of animation set shows. */
    public void paintFrame(Graphics g, int set, int step, int x, int y, int flags, int dx, int dy) {
        if (set >= 0 && set < animFrames.length && animFrames[set].length > 0) {
            // The step is clamped to the animation's steps: step 7 of a three-step animation
            // paints step 2, and a negative step paints step 0.
            paintFrame(g, animFrames[set][Math.min(Math.max(step, 0), animFrames[set].length - 1)], x, y, flags, dx, dy);
        }
    }

    public void startAnimation(int set, int x, int y) {
        startAnimation(set, x, y, false);
    }

    public void startAnimation(int set, int x, int y, boolean loop) {
        anim = set;
        animX = x;
        animY = y;
        looping = loop;
        animState[0] = 0;
        animState[1] = 0;
        // An unknown or empty set leaves playing false, so draw paints nothing for it.
        playing = set >= 0 && set < animFrames.length && animFrames[set].length > 0;
    }

    /** Paints the running animation moved by (dx, dy) and advances it by one tick. */
    public void draw(Graphics g, int dx, int dy) {
        if (!playing) {
            return;
        }
        paintFrame(g, anim, animState[0], animX + dx, animY + dy, 0, 0, 0);
        // A step's duration counts draw calls: with durations 2 and 1, calls 1 and 2 paint step 0
        // and call 3 paints step 1, after which a non-looping animation stays on step 1 and stops.
        if (++animState[1] >= animTimes[anim][animState[0]]) {
            animState[1] = 0;
            if (++animState[0] >= animFrames[anim].length) {
                if (looping) {
                    animState[0] = 0;
                } else {
                    animState[0] = animFrames[anim].length - 1;
                    playing = false;
                }
            }
        }
    }

    /** Frees the cached images of a colour style; placeholder frames hold none. */
    public void release(int style) {
    }

    private Font getFont() {
        // Frame 0's height picks the size: above 14 large, 11 to 14 medium, else small; a sprite
        // with no frames gets small.
        int height = frameHeights.length > 0 ? frameHeights[0] : 0;
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, height > 14 ? Font.SIZE_LARGE
                : height > 10 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    private String text(String s) {
        // A charset without small letters is an upper-case font.
        return uppercaseOnly || charset != null && charset.indexOf('a') < 0 ? s.toUpperCase() : s;
    }

    public int stringWidth(String s) {
        return getFont().stringWidth(text(s));
    }

    public void drawString(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws one line anchored like Graphics.drawImage (VCENTER allowed). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font font = getFont();
        s = text(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Shifting x and y by the measured text turns the anchor into the top-left corner that
            // the passes below use.
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        int color = g.getColor();
        g.setFont(font);
        // A dark outline keeps the light text readable on the light panels too.
        g.setColor(0);
        // The four black passes draw the text one pixel left, right, up and down before the
        // coloured pass goes over them.
        for (int i = 0; i < 4; i++) {
            g.drawString(s, x + (i == 0 ? -1 : i == 1 ? 1 : 0), y + (i == 2 ? -1 : i == 3 ? 1 : 0), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(COLORS[palette & 3]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // Only the colour is restored; the font set above stays on g.
        g.setColor(color);
    }

    /** Breaks s into lines no wider than width, at spaces and at the '^' line breaks. */
    public String[] wrapText(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        do {
            // '^' splits first, so every part starts a new line even when it would fit on the last
            // one.
            int end = s.indexOf('^', start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            start = end < 0 ? -1 : end + 1;
            String line = "";
            int from = 0;
            while (from <= part.length()) {
                int space = part.indexOf(' ', from);
                String word = part.substring(from, space < 0 ? part.length() : space);
                String next = line.length() == 0 ? word : line + " " + word;
                // A word goes to a new line only when the line already holds text, so a word wider
                // than width still gets a line of its own, and an empty part gives one empty line.
                if (line.length() > 0 && stringWidth(next) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                // After the last word from becomes part.length() + 1, which ends the loop.
                from = space < 0 ? part.length() + 1 : space + 1;
            }
            lines.addElement(line);
        } while (start >= 0);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Wraps s to width and draws the lines lineHeight apart in the box, aligned by anchor. */
    public void drawTextBlock(Graphics g, String s, int x, int y, int width, int height, int lineHeight, int anchor) {
        String[] lines = wrapText(s, width);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // With height 40, three lines and lineHeight 10, the block starts 5 pixels below y.
            top = y + (height - lines.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + height - lines.length * lineHeight;
        }
        // A centred line is centred in the width; a right-anchored one ends at x (the score graph's
        // axis labels, left of the graph's frame).
        int lineX = (anchor & Graphics.HCENTER) != 0 ? x + width / 2 : x;
        for (int i = 0; i < lines.length; i++) {
            // The vertical bits are replaced by TOP because each line's y is already computed.
            drawString(g, lines[i], lineX, top + i * lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT) | Graphics.TOP);
        }
    }
}
