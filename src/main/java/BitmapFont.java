/*
 * Draws text from a single strip image in which the glyphs sit side by side, using a resource of
 * glyph start columns to find each one. load reads the offsets from name.props, derives the widths
 * and then loads name.png. drawString and charWidth both map char code c to glyph c - 1 and refuse
 * to work until a load has succeeded. load can be called again to reload, and it clears the old
 * state first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private String name;
    private int charCount;
    /**
     * Start column of each glyph in the strip.
     */
    private int[] charOff;
    /**
     * Width of each glyph, derived from the gap to the next offset.
     */
    private byte[] charW;
    private Image image;
    public int height;
    private boolean isLoaded;

    public BitmapFont(String name) {
        this.name = name;
        load();
    }

    /**
     * Reads the low byte first; returns -1 if either byte is missing.
     */
    private int readUnsignedShort(InputStream is) throws IOException {
        int b0 = is.read();
        int b1 = is.read();
        if (b0 < 0 || b1 < 0) {
            return -1;
        }
        return (b1 * 256) + b0;
    }

    public final void load() {
        if (this.isLoaded) {
            unload();
        }
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer(this.name).append(".props").toString());
            // The props file starts with the glyph count, followed by one start column per glyph.
            this.charCount = readUnsignedShort(in);
            this.charOff = new int[this.charCount];
            this.charW = new byte[this.charCount];
            for (int i = 0; i < this.charCount; i++) {
                this.charOff[i] = readUnsignedShort(in);
                // Each width is the gap to the next start, e.g. offsets 0, 5, 11 give widths 5 and
                // 6; the last width waits for the image.
                if (i > 0) {
                    this.charW[i - 1] = (byte) (this.charOff[i] - this.charOff[i - 1]);
                }
            }
            in.close();
            this.image = Image.createImage(new StringBuffer(this.name).append(".png").toString());
            this.height = this.image.getHeight();
            // The last glyph runs to the image's right edge, e.g. image width 20 minus offset 11
            // gives 9.
            this.charW[this.charCount - 1] = (byte) (this.image.getWidth() - this.charOff[this.charCount - 1]);
            this.isLoaded = true;
            System.out.println("Font loaded");
        } catch (Exception e) {
            System.out.println("Exception when loading font!");
            unload();
        }
    }

    /**
     * Each glyph is drawn by narrowing the caller's clip to its cell and shifting the whole strip
     * left by its offset. Invalid chars are skipped without advancing. The caller's clip is restored
     * at the end.
     */
    public final void drawString(Graphics g, int x, int y, String s) {
        if (!this.isLoaded) {
            g.drawString("Font isn't loaded!", 0, 0, 0);
            System.out.println("Can't draw string: Font isn't loaded");
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int txtX = x;
        for (int i = 0; i < s.length(); i++) {
            // Char code 1 is glyph 0, e.g. code 65 draws glyph 64.
            int ix = s.charAt(i) - 1;
            if (ix < 0 || ix >= this.charCount) {
                System.out.println(new StringBuffer("Char ").append(i).append("(").append(ix).append(") in string ").append(s).append(" is invalid").toString());
            } else {
                int charWidth = this.charW[ix];
                int charOff = this.charOff[ix];
                // clipRect intersects with the current clip, so the caller's clip is restored
                // first; otherwise each glyph would narrow the previous glyph's cell.
                g.setClip(cx, cy, cw, ch);
                g.clipRect(txtX, y, charWidth, this.height);
                // Shifting the strip left by the offset puts the glyph's first column at txtX.
                g.drawImage(this.image, txtX - charOff, y, Graphics.TOP | Graphics.LEFT);
                txtX += charWidth;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Sums charWidth over the string; invalid chars and an unloaded font add 0, which matches
     * drawString skipping invalid chars without advancing.
     */
    public final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public final int charWidth(char ch) {
        if (!this.isLoaded) {
            System.out.println("Can't get char width: Font isn't loaded");
            return 0;
        }
        // char is unsigned, so code 0 wraps to 65535 and is rejected by the upper bound.
        char ch2 = (char) (ch - 1);
        if (ch2 < 0 || ch2 >= this.charCount) {
            System.out.println(new StringBuffer("Char code ").append((int) ch2).append(" is invalid").toString());
            return 0;
        }
        return this.charW[ch2];
    }

    private void unload() {
        if (!this.isLoaded) {
            return;
        }
        this.isLoaded = false;
        this.image = null;
        this.charOff = null;
        this.charW = null;
        this.height = 0;
    }
}
