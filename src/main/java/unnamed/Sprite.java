package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn turned to a heading about its anchor. The image points up at heading 0; each
 * turned frame, in steps of 10 degrees, is made once and kept in a cache shared by all sprites.
 */
public class Sprite {

    private static final Hashtable cache = new Hashtable();
    private static int count;
    private final Image image;
    private final int id;
    private int anchorX;
    private int anchorY;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    public Sprite(Image image) {
        this.image = image;
        id = count++;
    }

    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    /** The screen area the sprite is drawn in. */
    public void setBounds(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public static void clearCache() {
        cache.clear();
    }

    /** Draws the image turned to heading (degrees << 14), with its anchor at (x, y). */
    public void draw(Graphics g, int x, int y, int heading) {
        int step = (((heading >> 14) + 5) % 360 + 360) % 360 / 10;
        Integer key = new Integer((id << 6) | step);
        Image frame = (Image) cache.get(key);
        if (frame == null) {
            frame = turn(step * 10 << 14);
            cache.put(key, frame);
        }
        int r = frame.getWidth() >> 1;
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(frame, x - r, y - r, Graphics.TOP | Graphics.LEFT);
    }

    /** A square frame centred on the anchor holding the image turned clockwise by angle. */
    private Image turn(int angle) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int dx = Math.max(anchorX, w - anchorX);
        int dy = Math.max(anchorY, h - anchorY);
        int r = AppState.sqrt(dx * dx + dy * dy) + 1;
        int size = 2 * r + 1;
        int[] dst = new int[size * size];
        int c = AppState.cos(angle);
        int s = AppState.sin(angle);
        for (int py = -r, i = 0; py <= r; py++) {
            for (int px = -r; px <= r; px++, i++) {
                int sx = anchorX + ((px * c + py * s + 8192) >> 14);
                int sy = anchorY + ((py * c - px * s + 8192) >> 14);
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    dst[i] = src[sy * w + sx];
                }
            }
        }
        return Image.createRGBImage(dst, size, size, true);
    }
}
