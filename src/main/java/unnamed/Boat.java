package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A yacht: it sails from its heading and its speed, the speed coming from the angle off the wind
 * and the spinnaker (flags bit 0); the helm turns it in proportion to the speed.
 */
public class Boat extends MapObject {

    /** helmAngle when the helm is straight; it turns at most MAX_HELM either way. */
    public static final int STRAIGHT = 180 << 14;
    private static final int MAX_HELM = 40 << 14;
    private static final int LENGTH = 400;
    private static final int FAULT_TIME = 4000;
    private static final String[] FIRST = {"Jo", "Ma", "Lu", "Ka", "Ro", "Ti", "Sa", "Ne", "Pa"};
    private static final String[] LAST = {"rin", "ton", "vel", "dan", "mar", "sen", "lio"};
    private static final int[] point = new int[2];

    public int heading;
    public int helmAngle = STRAIGHT;
    public int flags;
    public int points;
    public Buoy targetBuoy;
    public boolean faulted;
    public boolean hasContact;
    public TextLine infoLabel = new TextLine("");
    public TextLine[] crewNames = new TextLine[5];
    /** World units per second. */
    int speed;
    /** What the boat gets out of the wind, in percent. */
    int skill = 100;
    /** Index of targetBuoy in the course. */
    int leg;
    /** Race time at the finish, -1 while racing. */
    int finishTime = -1;
    private int faultTime;
    private int fracX;
    private int fracY;
    private int wakeTime;
    private int wakeX;
    private int wakeY;
    private final Trail trail = new Trail(20, 3000);
    private final String skipper;
    private Sprite hull;
    private Sprite mainSail;
    private Sprite jib;
    private Sprite spinnaker;
    private Image warning;

    public Boat(int team, int x, int y, int heading) {
        this.x = wakeX = x;
        this.y = wakeY = y;
        this.heading = heading;
        for (int i = 0; i < crewNames.length; i++) {
            crewNames[i] = new TextLine(name(team * 5 + i));
        }
        skipper = name(team * 7 + 60);
    }

    private static String name(int seed) {
        return FIRST[seed % FIRST.length] + LAST[(seed / FIRST.length + seed) % LAST.length];
    }

    /** The angle between the heading and where the wind comes from, 0 to 180 degrees; wind is where it blows to. */
    static int offWind(int heading, int wind) {
        int a = ((heading - wind) >> 14) % 360;
        if (a < 0) {
            a += 360;
        }
        return 180 - (a > 180 ? 360 - a : a);
    }

    /** Speed in percent of the wind's at an angle off the wind: none head to wind. */
    static int polar(int off, boolean spinnaker) {
        int p;
        if (off < 30) {
            p = 0;
        } else if (off < 45) {
            p = (off - 30) * 55 / 15;
        } else if (off < 90) {
            p = 55 + (off - 45) * 15 / 45;
        } else {
            p = 70 - (off - 90) / 9;
        }
        if (spinnaker) {
            p = off >= 100 ? p * 135 / 100 : off < 80 ? p * 60 / 100 : p;
        }
        return p;
    }

    /** True on starboard tack, the wind (blowing to wind) coming over the right side. */
    boolean starboard(int wind) {
        int rel = ((wind - heading) >> 14) % 360;
        return rel < 0 && rel > -180 || rel > 180;
    }

    /** Puts the helm at helm from straight, kept within MAX_HELM either way. */
    void setHelm(int helm) {
        helmAngle = STRAIGHT + Math.max(-MAX_HELM, Math.min(MAX_HELM, helm));
    }

    void fault() {
        faulted = true;
        faultTime = FAULT_TIME;
    }

    /** Moves the boat on by dt milliseconds. */
    void step(int dt, int wind, int windSpeed) {
        heading -= (int) ((long) (helmAngle - STRAIGHT) * (speed + 20) / 150 * dt / 1000);
        heading = (heading % (360 << 14) + (360 << 14)) % (360 << 14);
        int target = polar(offWind(heading, wind), (flags & 1) != 0) * windSpeed / 100 * skill / 100;
        if (faulted) {
            target >>= 1;
            faulted = (faultTime -= dt) > 0;
        }
        int d = (target - speed) * dt / 1500;
        speed += d != 0 ? d : target > speed ? 1 : target < speed ? -1 : 0;
        fracX += AppState.cos(heading) * speed * dt >> 14;
        fracY += AppState.sin(heading) * speed * dt >> 14;
        x += fracX / 1000;
        y += fracY / 1000;
        fracX %= 1000;
        fracY %= 1000;
        trail.age(dt);
        if ((wakeTime += dt) >= 250) {
            trail.add(wakeX, wakeY, x, y);
            wakeX = x;
            wakeY = y;
            wakeTime = 0;
        }
    }

    public int getSpeed() {
        return speed;
    }

    public int getLength() {
        return LENGTH;
    }

    public String getSkipperName() {
        return skipper;
    }

    public void centerCamera(Camera camera) {
        camera.center(x, y);
    }

    /** s holds the sail sprites (main, jib, spinnaker), the hull sprite and the warning image. */
    public void setSprites(Object[] s) {
        Sprite[] sails = (Sprite[]) s[0];
        mainSail = sails[0];
        jib = sails[1];
        spinnaker = sails[2];
        hull = (Sprite) s[1];
        warning = (Image) s[2];
    }

    public void drawWake(Graphics g, Camera camera) {
        RaceView.drawTrail(g, trail, camera, 16777215, 1991860);
    }

    public void drawHull(Graphics g, Camera camera) {
        hull.draw(g, screenX, screenY, heading);
    }

    /** The point at distance d ahead of the boat's anchor, on screen. */
    private void ahead(Camera camera, int d) {
        point[0] = x + (AppState.cos(heading) * d >> 14);
        point[1] = y + (AppState.sin(heading) * d >> 14);
        camera.toScreen(point, point);
    }

    public void drawSails(Graphics g, Camera camera) {
        int wind = AppState.getWindAngle();
        int side = starboard(wind) ? 1 : -1;
        int sheet = offWind(heading, wind) >> 1;
        sheet = (sheet < 8 ? 8 : sheet > 85 ? 85 : sheet) << 14;
        ahead(camera, LENGTH / 3);
        mainSail.draw(g, point[0], point[1], heading + side * sheet);
        ahead(camera, LENGTH * 3 / 4);
        if ((flags & 1) != 0) {
            spinnaker.draw(g, point[0], point[1], heading + side * (sheet >> 2));
        } else {
            jib.draw(g, point[0], point[1], heading + STRAIGHT + side * sheet);
        }
    }

    /** The fault warning blinks over a boat serving its penalty. */
    public void drawEffects(Graphics g) {
        if (faulted && (faultTime / 250 & 1) == 0) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(warning, screenX, screenY - 24, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void drawContact(Graphics g, Boat other, boolean first) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(warning, (screenX + other.screenX) >> 1, (screenY + other.screenY) >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * When the boat is off screen, a dot at the screen's edge shows which way it lies. The boat
     * has been projected with camera earlier in the frame.
     */
    public void drawOffscreenMarker(Graphics g, Camera camera, int w, int h) {
        if (screenX >= 0 && screenX < w && screenY >= 0 && screenY < h) {
            return;
        }
        int ex = screenX < 6 ? 6 : screenX > w - 6 ? w - 6 : screenX;
        int ey = screenY < 6 ? 6 : screenY > h - 6 ? h - 6 : screenY;
        g.setClip(0, 0, w, h);
        g.setColor(16724016);
        g.fillArc(ex - 5, ey - 5, 10, 10, 0, 360);
    }
}
