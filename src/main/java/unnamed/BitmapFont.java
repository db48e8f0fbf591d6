package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyph images. Its metrics (.b2f) are a height byte, a short count,
 * then per glyph its char (short), its x in the strip (short) and its width (byte).
 */
public class BitmapFont {

    public int height;
    private final Image image;
    private Image outline;
    private final char[] chars;
    private final int[] xs;
    private final int[] widths;

    public BitmapFont(Image image, byte[] metrics) {
        this.image = image;
        height = metrics[0] & 0xff;
        int n = ((metrics[1] & 0xff) << 8) | (metrics[2] & 0xff);
        chars = new char[n];
        xs = new int[n];
        widths = new int[n];
        for (int i = 0, p = 3; i < n; i++, p += 5) {
            chars[i] = (char) (((metrics[p] & 0xff) << 8) | (metrics[p + 1] & 0xff));
            xs[i] = ((metrics[p + 2] & 0xff) << 8) | (metrics[p + 3] & 0xff);
            widths[i] = metrics[p + 4] & 0xff;
        }
    }

    public BitmapFont(String png, String metrics) {
        this(AppState.loadImage(png), AppState.readResource(metrics));
    }

    /** The glyph of c, or -1 when the font has none (drawn as a space). */
    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int charWidth(char c) {
        int i = indexOf(c);
        return widths[i < 0 ? 0 : i];
    }

    public int substringWidth(String s, int offset, int length) {
        int w = 0;
        for (int i = offset; i < offset + length; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        draw(g, s, x, y, anchor, image, true);
    }

    public void drawChars(Graphics g, char[] c, int x, int y, int anchor) {
        draw(g, new String(c), x, y, anchor, image, true);
    }

    /**
     * Draws the text with a one-pixel black outline, made once from the glyphs' shapes. Unlike
     * drawString, it keeps within the clip the caller has set.
     */
    public void drawStringOutlined(Graphics g, String s, int x, int y, int anchor) {
        if (outline == null) {
            int w = image.getWidth();
            int[] rgb = new int[w * height];
            image.getRGB(rgb, 0, w, 0, 0, w, height);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (rgb[i] >>> 24) != 0 ? 0xff000000 : 0;
            }
            outline = Image.createRGBImage(rgb, w, height, true);
        }
        for (int d = 0; d < 4; d++) {
            draw(g, s, x + (d == 0 ? -1 : d == 1 ? 1 : 0), y + (d == 2 ? -1 : d == 3 ? 1 : 0), anchor, outline, false);
        }
        draw(g, s, x, y, anchor, image, false);
    }

    /** With ownClip, each glyph is clipped to its own cell alone, whatever clip the caller left. */
    private void draw(Graphics g, String s, int x, int y, int anchor, Image img, boolean ownClip) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        for (int i = 0; i < s.length(); i++) {
            int c = indexOf(s.charAt(i));
            if (c < 0) {
                c = 0;
            }
            if (widths[c] > 0) {
                if (ownClip) {
                    g.setClip(x, y, widths[c], height);
                }
                g.drawRegion(img, xs[c], 0, widths[c], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += widths[c];
        }
    }
}
