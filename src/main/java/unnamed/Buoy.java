package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A mark of the course: types 0 to 3 are course marks, 7 and 8 the ends of the start and finish
 * line. The two marks of a gate or line point at each other through pairedBuoy.
 */
public class Buoy extends MapObject {

    /** A single mark is reached within this distance, in world units. */
    public static final int RADIUS = 600;
    private static final int[] size = new int[1];
    public int type;
    public Buoy pairedBuoy;
    private Image image;
    private Image mini;
    private Image miniFocus;
    private Image arrow;
    private Image arrow2;
    private Image shadow;

    public Buoy(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public void setSprites(Object[] s) {
        image = (Image) s[0];
        mini = (Image) s[1];
        miniFocus = (Image) s[2];
        arrow = (Image) s[3];
        arrow2 = (Image) s[4];
        shadow = (Image) s[5];
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(image, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawShadow(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(shadow, screenX + 3, screenY + 4, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Marks this buoy as the one to reach: on the map a ring; on screen the zone it is reached in
     * (when shadow is set) and an arrow over it (when arrows is set).
     */
    public void drawTarget(Graphics g, Camera camera, boolean onMap, boolean shadow, boolean arrows) {
        g.setColor(16776960);
        if (onMap) {
            if (shadow) {
                g.setClip(9, 151, 54, 54);
                g.drawArc(9 + screenX - 4, 151 + screenY - 4, 8, 8, 0, 360);
            }
            return;
        }
        g.setClip(0, 0, 320, 240);
        if (shadow && pairedBuoy == null) {
            size[0] = RADIUS;
            camera.scaleToScreen(size, size);
            g.drawArc(screenX - size[0], screenY - size[0], 2 * size[0], 2 * size[0], 0, 360);
        }
        if (arrows) {
            g.drawImage(type == 3 || type == 8 ? arrow2 : arrow, screenX, screenY - 8, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Brackets the mark to sail to next in training. */
    public void drawFocus(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(16776960);
        g.drawRect(screenX - 10, screenY - 10, 20, 20);
    }

    public void drawOnMap(Graphics g, boolean focused) {
        g.setClip(9, 151, 54, 54);
        g.drawImage(focused ? miniFocus : mini, 9 + screenX, 151 + screenY, Graphics.HCENTER | Graphics.VCENTER);
    }
}
