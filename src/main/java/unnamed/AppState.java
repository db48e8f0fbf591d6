/*
 * Runs the game's state machine and its race as static state, with no instances. A key goes
 * through onKey to choose or back, and these call Game.setState with a numeric state; menuFor
 * builds each state's menu. Picking a race calls setupRace, and then tick runs six loading frames
 * before calling race once a frame. A finished race goes through finishRace to state 115, where
 * cupContinue moves a cup on through a round robin and three best-of-three stages. Angles use 14
 * fractional bits, and cos, sin, bearing and wrap all assume this; the PNG helpers recolour an
 * image's palette before it is decoded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The game's states: their menus, the race (boats, marks, wind and cameras), training and the cup,
 * and the fixed-point maths and loading helpers the drawing code uses. Angles are degrees << 14.
 */
public class AppState {

    public static final String[] teamNames = {"France", "Italia", "España", "Sverige", "Suisse", "Deutschland",
        "South Africa", "China", "USA", "Europa", "Britain", "New Zealand"};
    private static final String[] LANGUAGES = {"9,English", "4,Français"};
    /** The opponent's share of the wind by difficulty, in percent. */
    private static final int[] SKILLS = {86, 95, 103};
    /** Training time limits by difficulty, in percent of the course's own. */
    private static final int[] TIME_SHARES = {130, 100, 80};
    /** World units a metre. */
    private static final int METRE = 40;

    public static int gameMode;
    public static int level;
    public static int difficulty;
    public static int maxUnlockedIndex;
    /** For each training course, the highest difficulty that is open. */
    public static int[] levelLimits;
    public static boolean allTeamsUnlocked;
    public static boolean menuOpen;

    public static int stage;
    public static int wins;
    public static int losses;
    public static int playerTeam;
    public static int playerRank;
    public static int[] teamIds = new int[2];
    /**
     * The three other teams shown when the player goes out of the cup, filled by out().
     */
    public static int[] ranking = new int[3];
    public static String[] stageNames = new String[4];

    public static int scrollOffset;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    /**
     * Negative when the text is shorter than its view; scroll then pins the offset at 0.
     */
    private static int scrollMax;

    public static int timerState;
    /** Training time left, in tenths of a second. */
    public static int timeLeft;
    public static int timerFormat = 1;

    private static final Random random = new Random();
    private static final Camera camera = new Camera(320, 240);
    private static final Camera mapCamera = new Camera(54, 54);
    private static final TextLine distanceLabel = new TextLine("");
    private static final TextLine timerLabel = new TextLine("");
    private static Boat[] boats;
    private static Buoy[] buoys;
    /** The marks in the order they are sailed; a line or a gate by one of its two marks. */
    private static Buoy[] course;
    private static MenuModel popup;
    /** Where the wind blows to. */
    private static int windAngle;
    private static int windSpeed = 320;
    private static int raceTime;
    /**
     * -1 while the race is running, then the raceTime at which it ended; race waits 2500 more
     * before finishRace.
     */
    private static int endTime;
    private static int timeLimit;
    private static Boat winner;
    private static boolean won;
    private static int loadingStep;
    /**
     * The player's and the opponent's points in the current best-of-three; setupRace loads them
     * into the boats and finishRace saves them back.
     */
    private static final int[] matchPoints = new int[2];
    /**
     * Round-robin wins per team, random 0..7 for the other teams and set to the player's wins by
     * rank().
     */
    private static final int[] scores = new int[12];
    /**
     * The eight round-robin challengers in the order they are raced.
     */
    private static int[] opponents;
    /** Cup teams in round-robin order, best first. */
    private static int[] standings;
    /**
     * Set by extractPalette to the offset of the PLTE data, for a later applyPalette.
     */
    private static int paletteAt;

    // ---- menus and keys

    static MenuModel currentMenu() {
        // While the race's pause popup is open, keys go to it instead of the state's own menu.
        return menuOpen ? popup : Game.getMenu();
    }

    private static MenuModel menu(int title, int first, int count) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = Game.getText(first + i);
        }
        return new MenuModel(Game.getText(title), items);
    }

    /** The menu of a state, or null for a state without one. */
    static MenuModel menuFor(int state) {
        MenuModel m;
        switch (state) {
            case 1:
                return new MenuModel(Game.getText(7), LANGUAGES);
            case 103:
                m = new MenuModel(Game.getText(7), new String[]{LANGUAGES[0], LANGUAGES[1], "", Game.getText(2)});
                // Item 2 is an empty separator between the languages and the back item.
                m.itemTypes[2] = 8;
                return m;
            case 2:
                return menu(8, 9, 2);
            case 100:
                return menu(11, 12, 3);
            case 102:
                return menu(12, 15, 3);
            case 108:
                m = new MenuModel(Game.getText(13), new String[]{Game.getText(Game.soundEnabled ? 18 : 19), Game.getText(7)});
                // Item 0 is the sound toggle; choose rewrites its text in place when it changes.
                m.itemTypes[0] = 2;
                return m;
            case 117:
                return menu(14, 20, 2);
            case 118:
                return menu(26, 27, 3);
            case 107:
                return new MenuModel(Game.getText(24), teamNames);
            case 101:
                // The first byte of the training data is the number of courses, so the course menu
                // has one item per course.
                int n = RaceView.getData(1)[0];
                // Allocated once only, so the unlocked difficulties survive later visits to this
                // menu.
                if (levelLimits == null) {
                    levelLimits = new int[n];
                }
                String[] items = new String[n];
                for (int i = 0; i < n; i++) {
                    items[i] = Game.getText(25) + (i + 1);
                }
                return new MenuModel(Game.getText(16), items);
            case 115:
                // The title depends on both the mode and whether the player won; a cup result
                // offers a single continue item, other modes a race-again item and a menu item.
                int title = gameMode == 1 ? (won ? 41 : 38) : (won ? 32 : 33);
                return new MenuModel(Game.getText(title), gameMode == 2 ? new String[]{Game.getText(5)}
                        : new String[]{Game.getText(gameMode == 1 ? 35 : 34), Game.getText(11)});
            default:
                return null;
        }
    }

    /** A key in a game state: menus move with up/down, selectors with left/right. */
    static void onKey(int state, int code) {
        MenuModel m = currentMenu();
        // These three states are side-to-side selectors, so codes 15/16 move them, while 13/14
        // move vertical menus.
        boolean selector = state == 101 || state == 107 || state == 118;
        // In the running race, without the popup, code 11 opens the popup at its first item and
        // code 10 toggles bit 1 of the player's boat flags; every other key is ignored.
        if (state == 105 && !menuOpen) {
            if (code == 11) {
                menuOpen = true;
                popup.selected = 0;
            } else if (code == 10) {
                boats[0].flags ^= 1;
            }
        } else if (m != null && (code == 13 || code == 14) && !selector) {
            m.move(code == 13 ? -1 : 1);
        } else if (m != null && (code == 15 || code == 16) && selector) {
            m.move(code == 15 ? -1 : 1);
        } else if (code == 10 || code == 11) {
            // A state without a menu gets selection 0, so a plain confirm moves screens such as
            // 110 or 116 on.
            choose(state, m == null ? 0 : m.selected);
        } else if (code == 12) {
            back(state);
        }
    }

    private static void choose(int state, int sel) {
        switch (state) {
            case 100:
                Game.setState(sel == 0 ? 102 : sel == 1 ? 108 : 117);
                break;
            case 102:
                gameMode = sel;
                Game.setState(sel == 1 ? 101 : 107);
                break;
            case 103:
                if (sel < 2) {
                    Game.loadTexts(sel);
                }
                Game.setState(108);
                break;
            case 108:
                if (sel == 0) {
                    Game.soundEnabled = !Game.soundEnabled;
                    Game.getMenu().items[0] = Game.getText(Game.soundEnabled ? 18 : 19);
                } else {
                    Game.setState(103);
                }
                break;
            case 117:
                Game.showPage(Game.getText(20 + sel), Game.getText(22 + sel));
                break;
            case 107:
                // Team 11 is the last team and can be picked only after a cup has been won.
                if (sel < 11 || allTeamsUnlocked) {
                    playerTeam = teamIds[0] = sel;
                    Game.setState(118);
                }
                break;
            case 101:
                if (sel <= maxUnlockedIndex) {
                    level = sel;
                    Game.setState(118);
                }
                break;
            case 118:
                // In training a difficulty can be picked only up to the one unlocked for that
                // course.
                if (gameMode != 1 || sel <= levelLimits[level]) {
                    difficulty = sel;
                    if (gameMode == 2) {
                        startCup();
                        Game.setState(110);
                    } else {
                        raceAgain();
                    }
                }
                break;
            case 110:
                Game.setState(111);
                break;
            case 111:
                Game.setState(109);
                break;
            case 109:
                setupRace();
                Game.setState(116);
                break;
            case 116:
                Game.setState(106);
                break;
            case 106:
                Game.setState(104);
                break;
            case 112:
                Game.setState(113);
                break;
            case 113:
            case 114:
                Game.setState(100);
                break;
            case 115:
                if (gameMode == 2) {
                    cupContinue();
                } else if (sel == 0) {
                    raceAgain();
                } else {
                    Game.setState(100);
                }
                break;
            case 105:
                menuOpen = false;
                // Popup item 0 resumes the race, item 1 leaves it for the main menu.
                if (sel == 1) {
                    Game.setState(100);
                }
                break;
            default:
                break;
        }
    }

    private static void back(int state) {
        switch (state) {
            case 100:
                Game.setState(30);
                break;
            case 102:
            case 108:
            case 117:
            case 109:
                Game.setState(100);
                break;
            case 103:
                Game.setState(108);
                break;
            case 101:
            case 107:
                Game.setState(102);
                break;
            case 118:
                Game.setState(gameMode == 1 ? 101 : 107);
                break;
            case 110:
                Game.setState(109);
                break;
            case 105:
                menuOpen = false;
                break;
            default:
                break;
        }
    }

    /** A quick race against another random team, or the training course again. */
    private static void raceAgain() {
        if (gameMode == 0) {
            // Draws from teams 0..10 until the draw differs from the player's, so team 11 is never
            // a quick-race opponent; with 11 candidates the loop ends.
            do {
                teamIds[1] = random.nextInt(11);
            } while (teamIds[1] == playerTeam);
        }
        setupRace();
        // Training goes straight to loading (104), while a quick race shows the screens from 116
        // first.
        Game.setState(gameMode == 1 ? 104 : 116);
    }

    /** The logic of a game state's frame. */
    static void tick(int state, int dt) {
        if (state == 104) {
            // Loading takes six frames, one step each, which loadingProgress turns into 0..100
            // percent.
            if (loadingStep >= 6) {
                Game.setState(105);
                SoundManager.play();
            } else {
                loadingStep++;
            }
        } else if (state == 105 && !menuOpen) {
            race(dt);
        }
    }

    public static void onHide() {
        if (Game.getState() == 105) {
            // Hiding the app during a race opens the pause popup, so the race does not run on
            // unseen.
            menuOpen = true;
        }
    }

    // ---- text page scrolling

    /** A text of scrollHeight pixels in a view of viewHeight; keepOffset keeps the place read. */
    public static void initScroll(int scrollHeight, int viewHeight, boolean keepOffset) {
        // For example a 300-pixel text in a 200-pixel view can scroll 100 pixels.
        scrollMax = scrollHeight - viewHeight;
        if (!keepOffset) {
            scrollOffset = 0;
        }
        scroll(0);
    }

    static void scroll(int d) {
        scrollOffset += d;
        // The upper clamp runs before the lower one, so with a negative scrollMax the offset ends
        // at 0 and neither arrow shows.
        if (scrollOffset > scrollMax) {
            scrollOffset = scrollMax;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        canScrollUp = scrollOffset > 0;
        canScrollDown = scrollOffset < scrollMax;
    }

    public static boolean isFullScreenText() {
        return Game.getState() == 105;
    }

    // ---- the race

    /** A course point: u up the wind (towards where it comes from), v across it. */
    private static Buoy mark(int type, int u, int v) {
        // Negating the wind vector makes +u point to where the wind comes from; (u, v) is then
        // turned by that angle into world x and y.
        int c = -cos(windAngle);
        int s = -sin(windAngle);
        return new Buoy(type, (u * c - v * s) >> 14, (u * s + v * c) >> 14);
    }

    private static void pair(Buoy a, Buoy b) {
        a.pairedBuoy = b;
        b.pairedBuoy = a;
    }

    /** Sets up boats, marks, wind and cameras for the chosen race. */
    static void setupRace() {
        // Wind direction is random within -15..15 whole degrees.
        windAngle = (random.nextInt(31) - 15) << 14;
        raceTime = 0;
        endTime = -1;
        winner = null;
        won = false;
        menuOpen = false;
        loadingStep = 0;
        // The start and the finish are the two ends of one line across the wind at u = 0, 1600
        // units long; pairing them makes reach test for a crossing.
        Buoy start = mark(7, 0, -800);
        Buoy end = mark(8, 0, 800);
        pair(start, end);
        if (gameMode == 1) {
            try {
                // Course data: a course count byte, then per course a time short, a mark count
                // byte and, per mark, a type byte and u and v shorts.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(RaceView.getData(1)));
                in.readByte();
                for (int i = 0; i < level; i++) {
                    // Skipping a course means its 2-byte time, then its count times 5 bytes of
                    // marks.
                    in.skipBytes(2);
                    in.skipBytes(5 * in.readByte());
                }
                timeLimit = in.readShort() * TIME_SHARES[difficulty] / 100;
                // Slots 0 and 1 are for the start and finish ends, set below; the course also
                // starts and ends at the start line.
                buoys = new Buoy[2 + in.readByte()];
                course = new Buoy[buoys.length];
                for (int i = 2; i < buoys.length; i++) {
                    // Marks fill course[1..count], so course reads start, the marks in file order,
                    // start.
                    buoys[i] = course[i - 1] = mark(in.readByte(), in.readShort(), in.readShort());
                }
            } catch (Exception e) {
            }
            timeLeft = timeLimit;
            timerState = 0;
            Buoy p = mark(0, -700, 0);
            boats = new Boat[]{new Boat(teamIds[0], p.x, p.y, windAngle + (130 << 14))};
        } else {
            Buoy windward = mark(0, 3600, 0);
            Buoy gateA = mark(2, 600, -500);
            Buoy gateB = mark(3, 600, 500);
            pair(gateA, gateB);
            buoys = new Buoy[]{null, null, windward, gateA, gateB};
            // The windward mark is sailed twice, and the gate is passed between its two marks;
            // each boat's leg counter tells the two windward rounds apart.
            course = new Buoy[]{start, windward, gateA, windward, start};
            // The two boats start downwind of the line, 600 units each side of its middle, on
            // opposite tacks at 130 degrees from the wind.
            Buoy p = mark(0, -900, -600);
            Buoy o = mark(0, -900, 600);
            boats = new Boat[]{new Boat(teamIds[0], p.x, p.y, windAngle + (130 << 14)),
                new Boat(teamIds[1], o.x, o.y, windAngle - (130 << 14))};
            boats[1].skill = SKILLS[difficulty];
            // From the cup's stage 1 on, races form a best-of-three, so the boats begin with the
            // points carried from the earlier races.
            boolean match = gameMode == 2 && stage > 0;
            for (int i = 0; i < 2; i++) {
                boats[i].points = match ? matchPoints[i] : 0;
            }
        }
        // This has to come before the map loop below, which reads every slot of buoys.
        buoys[0] = course[0] = course[course.length - 1] = start;
        buoys[1] = end;
        for (int i = 0; i < boats.length; i++) {
            boats[i].targetBuoy = start;
            boats[i].speed = 100;
        }
        // The map shows the whole course, with a margin.
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (int i = 0; i < buoys.length; i++) {
            minX = Math.min(minX, buoys[i].x);
            maxX = Math.max(maxX, buoys[i].x);
            minY = Math.min(minY, buoys[i].y);
            maxY = Math.max(maxY, buoys[i].y);
        }
        mapCamera.center((minX + maxX) >> 1, (minY + maxY) >> 1);
        int span = Math.max(maxX - minX, maxY - minY) + 3200;
        // The zoom fits the span into 54 pixels; for a span of 7200 it gives ((54 << 16) / 7200 *
        // 54) >> 10 = 491 * 54 >> 10 = 25.
        int z = ((54 << 16) / span * 54) >> 10;
        mapCamera.setZoom(new int[]{z, z});
        popup = menu(0, 30, 2);
        labels();
    }

    private static void race(int dt) {
        raceTime += dt;
        Boat p = boats[0];
        int helm = p.helmAngle - Boat.STRAIGHT;
        // The helm turns 60 degrees per 1000 units of dt; with dt = 50 that is 983 * 50 = 49150,
        // about 3 degrees a frame.
        int rate = (60 << 14) / 1000 * dt;
        if ((Game.held & 1 << 15) != 0) {
            helm += rate;
        } else if ((Game.held & 1 << 16) != 0) {
            helm -= rate;
        } else {
            // With neither turn bit held the helm returns to straight at twice the turning rate
            // and snaps to 0 in the last step.
            helm = helm > 2 * rate ? helm - 2 * rate : helm < -2 * rate ? helm + 2 * rate : 0;
        }
        p.setHelm(helm);
        if (boats.length > 1) {
            // The opponent's helm is set before any boat moves, so both boats step with this
            // frame's steering.
            sailAlone(boats[1]);
        }
        for (int i = 0; i < boats.length; i++) {
            Boat b = boats[i];
            // The position before the step is kept because reach tests whether the path from there
            // to the new position crosses a line or gate.
            int ox = b.x;
            int oy = b.y;
            b.step(dt, windAngle, windSpeed);
            // A finished boat has no target mark left, so reach is not called for it.
            if (b.finishTime < 0) {
                reach(b, ox, oy);
            }
        }
        if (boats.length > 1) {
            Boat o = boats[1];
            // Boats touch when closer than three quarters of the player boat's length.
            boolean touch = distance(p.x - o.x, p.y - o.y) < p.getLength() * 3 / 4;
            // A fault is given only on the frame contact begins; hasContact stays true while the
            // boats overlap, so one touch costs one fault.
            if (touch && !p.hasContact) {
                giveWay(p, o).fault();
            }
            p.hasContact = o.hasContact = touch;
        }
        if (gameMode == 1) {
            // raceTime / 100 turns raceTime into the tenths that timeLeft counts in; the timer
            // stage goes to 1 at half the limit and to 2 at a quarter.
            timeLeft = Math.max(0, timeLimit - raceTime / 100);
            timerState = timeLeft > timeLimit / 2 ? 0 : timeLeft > timeLimit / 4 ? 1 : 2;
        }
        labels();
        p.centerCamera(camera);
        if (endTime < 0) {
            // Training ends when the player finishes or time runs out; a match ends only when the
            // opponent finishes, since the player may already be done.
            boolean over = gameMode == 1 ? p.finishTime >= 0 || timeLeft == 0 : boats[1].finishTime >= 0;
            // won is refreshed every frame until the end, so it holds the result at the moment the
            // race ended.
            won = winner == p;
            if (over) {
                endTime = raceTime;
            }
        } else if (raceTime - endTime > 2500) {
            finishRace();
        }
    }

    /** The opponent steers for its next mark, on the nearer tack when the mark lies in the no-go zone. */
    private static void sailAlone(Boat b) {
        int want = b.heading;
        Buoy t = b.targetBuoy;
        if (t != null) {
            int[] at = target(t);
            want = bearing(at[0] - b.x, at[1] - b.y);
            // from is the direction the wind comes from; a target within 48 degrees of it cannot
            // be sailed straight.
            int from = windAngle + (180 << 14);
            int rel = wrap(want - from) >> 14;
            if (rel > -48 && rel < 48) {
                // The boat then sails 48 degrees off the wind on the tack it is on, as it cannot
                // head straight into the wind.
                want = from - (b.starboard(windAngle) ? 48 << 14 : -48 << 14);
            }
            int off = Boat.offWind(b.heading, windAngle);
            // Bit 1 of flags, the bit the player toggles with code 10, is set when the boat is 110
            // degrees or more off the wind and cleared otherwise.
            b.flags = off >= 110 ? b.flags | 1 : b.flags & ~1;
        }
        int err = wrap(want - b.heading);
        // With heading 10 degrees and want 40 degrees, err is 30 degrees and the helm is set to
        // -30 degrees, turning towards the wanted course.
        b.setHelm(-err);
    }

    /** Where a boat aims for a mark: the mark, or the middle of a line or gate. */
    private static int[] target(Buoy t) {
        int[] at = t.getPosition();
        if (t.pairedBuoy != null) {
            at[0] = (at[0] + t.pairedBuoy.x) >> 1;
            at[1] = (at[1] + t.pairedBuoy.y) >> 1;
        }
        return at;
    }

    /** A single mark is reached within its radius, a line or a gate by sailing between its marks. */
    static void reach(Boat b, int fromX, int fromY) {
        Buoy t = b.targetBuoy;
        Buoy q = t.pairedBuoy;
        boolean reached = q != null ? crosses(fromX, fromY, b.x, b.y, t.x, t.y, q.x, q.y)
                : distance(b.x - t.x, b.y - t.y) < Buoy.RADIUS;
        if (!reached) {
            return;
        }
        // Reaching the last entry of course finishes the boat; until then the next entry becomes
        // its target.
        if (++b.leg < course.length) {
            b.targetBuoy = course[b.leg];
            return;
        }
        b.targetBuoy = null;
        b.finishTime = raceTime;
        // Only the first boat to finish wins and takes a point; a later finisher only gets its
        // finishTime.
        if (winner == null) {
            winner = b;
            b.points++;
        }
    }

    private static boolean crosses(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        // The segments cross when each one's ends lie on opposite sides of the other; an end
        // exactly on a line counts with the points to its right.
        return side(cx, cy, dx, dy, ax, ay) != side(cx, cy, dx, dy, bx, by)
                && side(ax, ay, bx, by, cx, cy) != side(ax, ay, bx, by, dx, dy);
    }

    private static boolean side(int ax, int ay, int bx, int by, int px, int py) {
        // The cross product is worked in long so that products of world coordinates cannot
        // overflow int.
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax) > 0;
    }

    /** Port gives way to starboard; on the same tack the windward boat gives way. */
    static Boat giveWay(Boat a, Boat b) {
        boolean sa = a.starboard(windAngle);
        if (sa != b.starboard(windAngle)) {
            // On different tacks the boat not on starboard is returned, as it must give way.
            return sa ? b : a;
        }
        // Each position is projected on the direction the wind blows to; the smaller projection is
        // further upwind, so that boat is the windward one.
        long wa = (long) a.x * cos(windAngle) + (long) a.y * sin(windAngle);
        long wb = (long) b.x * cos(windAngle) + (long) b.y * sin(windAngle);
        return wa < wb ? a : b;
    }

    /** Distance still to sail, in world units. */
    private static int toGo(Boat b) {
        if (b.targetBuoy == null) {
            return 0;
        }
        int[] at = target(b.targetBuoy);
        int d = distance(at[0] - b.x, at[1] - b.y);
        // Adds every remaining leg, from the middle of one mark, line or gate to the next, after
        // the distance to the current target.
        for (int i = b.leg + 1; i < course.length; i++) {
            int[] from = target(course[i - 1]);
            int[] to = target(course[i]);
            d += distance(to[0] - from[0], to[1] - from[1]);
        }
        return d;
    }

    private static void labels() {
        Boat p = boats[0];
        int legs = course.length - 1;
        // The shown leg is clamped into 1..legs, so before the first mark it reads 1 and after
        // finishing it reads the last leg.
        int leg = p.leg < 1 ? 1 : p.leg > legs ? legs : p.leg;
        p.infoLabel.set(new StringBuffer().append(Game.getText(42)).append(leg).append('/').append(legs).toString(), leg);
        // In a match the label is the opponent's distance left minus the player's, positive when
        // the player leads.
        int d = (gameMode == 1 ? toGo(p) : toGo(boats[1]) - toGo(p)) / METRE;
        distanceLabel.set(new StringBuffer().append(d).append(" m").toString(), d);
        // timeLeft 1234 tenths gives minute digit 1234 / 600 = 2 and seconds 123 % 60 = 3, so the
        // label reads "2:03" and two spaces.
        char[] c = {(char) ('0' + timeLeft / 600 % 10), ':', '0', '0', ' ', ' '};
        formatNumber(2, timeLeft / 10 % 60, c);
        timerLabel.set(new String(c), timeLeft);
    }

    private static void finishRace() {
        SoundManager.play();
        if (gameMode == 1 && won) {
            // Winning at the highest open difficulty opens the next one, up to 2; winning an
            // easier one changes nothing.
            if (levelLimits[level] <= difficulty && difficulty < 2) {
                levelLimits[level] = difficulty + 1;
            }
            // A training win also opens the next course, if there is one.
            if (maxUnlockedIndex <= level && level + 1 < levelLimits.length) {
                maxUnlockedIndex = level + 1;
            }
        } else if (gameMode == 2) {
            if (won) {
                wins++;
            } else {
                losses++;
            }
            matchPoints[0] = boats[0].points;
            matchPoints[1] = boats[1].points;
        }
        Game.setState(115);
    }

    // ---- the cup

    private static void startCup() {
        stage = 0;
        wins = 0;
        losses = 0;
        matchPoints[0] = matchPoints[1] = 0;
        for (int i = 0; i < scores.length; i++) {
            // Random round-robin wins, 0..7, for the teams the player does not race.
            scores[i] = random.nextInt(8);
        }
        // Eight different challengers, in random order.
        int[] pool = new int[11];
        int n = 0;
        // The pool holds teams 0..10 without the player's team, so team 11 is never a round-robin
        // challenger.
        for (int t = 0; t < 11; t++) {
            if (t != playerTeam) {
                pool[n++] = t;
            }
        }
        opponents = new int[8];
        for (int i = 0; i < 8; i++) {
            // A partial shuffle: each step swaps a random remaining team into slot i, so the eight
            // picks differ.
            int k = i + random.nextInt(n - i);
            opponents[i] = pool[k];
            pool[k] = pool[i];
        }
        teamIds[1] = opponents[0];
    }

    /** Orders the round robin's teams, the player before those with as many wins. */
    private static void rank() {
        scores[playerTeam] = wins;
        // When the player is team 11, standings needs a slot for each of the twelve teams.
        standings = new int[playerTeam == 11 ? 12 : 11];
        int n = 0;
        standings[n++] = playerTeam;
        for (int t = 0; t < 11; t++) {
            if (t != playerTeam) {
                standings[n++] = t;
            }
        }
        for (int i = 1; i < n; i++) {
            // An insertion sort, best first; it moves a team up only on strictly more wins, so the
            // player, placed first, stays ahead of any team with as many.
            for (int j = i; j > 0 && scores[standings[j]] > scores[standings[j - 1]]; j--) {
                int t = standings[j];
                standings[j] = standings[j - 1];
                standings[j - 1] = t;
            }
        }
        for (int i = 0; i < n; i++) {
            if (standings[i] == playerTeam) {
                playerRank = i + 1;
            }
        }
    }

    /** The i-th best team of the round robin other than the player. */
    private static int other(int i) {
        for (int k = 0; k < standings.length; k++) {
            // Counts down i over the non-player teams in order, so other(0) is the best of them; 0
            // comes back when there are too few.
            if (standings[k] != playerTeam && i-- == 0) {
                return standings[k];
            }
        }
        return 0;
    }

    /** After a cup race: the next race, the next stage, out of the cup or the cup won. */
    private static void cupContinue() {
        int next = 109;
        // The round robin has eight races, and the opponent for each comes from opponents in
        // order.
        if (stage == 0 && wins + losses < 8) {
            teamIds[1] = opponents[wins + losses];
        } else if (stage == 0) {
            rank();
            // The four best of the round robin go on to stage 1.
            next = playerRank > 4 ? out() : 111;
        } else if (matchPoints[1] >= 2) {
            next = out();
        } else if (matchPoints[0] >= 2 && stage == 3) {
            allTeamsUnlocked = true;
            next = 114;
        } else if (matchPoints[0] >= 2) {
            next = 111;
        }
        if (next == 111) {
            stage++;
            // The final (stage 3) is against team 11 unless the player is team 11; otherwise stage
            // 1 meets other(2) and stage 2 meets other(1).
            teamIds[1] = stage == 3 && playerTeam != 11 ? 11 : other(3 - stage);
            matchPoints[0] = matchPoints[1] = 0;
            wins = losses = 0;
        }
        Game.setState(next);
    }

    /** Out of the cup: the final ranking, the player 3rd when out in stage 2, 2nd in stage 3. */
    private static int out() {
        // Out in stage 0 or 1, the rank set by rank() stands.
        if (stage >= 2) {
            playerRank = 5 - stage;
        }
        int n = 0;
        if (stage == 2) {
            // Out in stage 2, the team that beat the player is listed first, then the two best
            // others.
            ranking[n++] = teamIds[1];
        }
        for (int i = 0; n < 3; i++) {
            int t = other(i);
            if (stage != 2 || t != teamIds[1]) {
                ranking[n++] = t;
            }
        }
        return 112;
    }

    // ---- what RaceView reads

    public static Boat[] getBoats() {
        return boats;
    }

    public static Buoy[] getBuoys() {
        return buoys;
    }

    public static Camera getCamera() {
        return camera;
    }

    public static Camera getMapCamera() {
        return mapCamera;
    }

    public static Boat getTrackedBoat() {
        return boats[1];
    }

    public static MenuModel getPopupMenu() {
        return popup;
    }

    /** Where the wind blows to. */
    public static int getWindAngle() {
        return windAngle;
    }

    /** Points to where the wind blows to, 14 fractional bits. */
    public static int[] getWindVector() {
        return new int[]{cos(windAngle), sin(windAngle)};
    }

    public static int getWindSpeed() {
        return windSpeed;
    }

    /** World units a second to knots with 10 fractional bits. */
    public static int toKnots(int speed) {
        // 5120 is 5 << 10, so a speed of 103 gives 5 knots with 10 fractional bits.
        return speed * 5120 / 103;
    }

    public static TextLine getDistanceLabel() {
        return distanceLabel;
    }

    public static TextLine getTimerLabel() {
        return timerLabel;
    }

    /** The score shows for the first seconds of a race and after the finish. */
    public static boolean isScoreVisible() {
        return raceTime < 4000 || winner != null;
    }

    /** The player has finished and the opponent sails on. */
    public static boolean isWaiting() {
        return boats.length > 1 && boats[0].finishTime >= 0 && boats[1].finishTime < 0;
    }

    public static int getLoadingStep() {
        return loadingStep;
    }

    public static int loadingProgress() {
        // Step 3 of 6 gives 50.
        return loadingStep * 100 / 6;
    }

    /** Before a long load: the turned sprite frames are let go. */
    public static void startHeavyLoad() {
        Sprite.clearCache();
        System.gc();
    }

    /** After a long load, its time does not count as game time. */
    public static void endHeavyLoad() {
        Game.resume();
    }

    // ---- fixed-point maths

    /** Cosine with 14 fractional bits, from the pack's table of whole degrees. */
    public static int cos(int angle) {
        byte[] t = RaceView.getData(0);
        // The double modulo keeps the degree in 0..359 for negative angles, because the arithmetic
        // shift floors.
        int d = ((angle >> 14) % 360 + 360) % 360;
        int c0 = (t[2 * d] << 8) | (t[2 * d + 1] & 0xff);
        // The degree after 359 is 0, so the table is read in a circle.
        d = (d + 1) % 360;
        int c1 = (t[2 * d] << 8) | (t[2 * d + 1] & 0xff);
        // The low 14 bits are the fraction of a degree and blend the two table entries linearly;
        // (10 << 14) + 8192 gives the value halfway between degrees 10 and 11.
        return c0 + ((c1 - c0) * (angle & 0x3fff) >> 14);
    }

    public static int sin(int angle) {
        return cos(angle - (90 << 14));
    }

    /** Turns (x, y) pairs (y up) pointing along +x so that they point along the compass heading angle. */
    public static void rotate(int angle, int[] src, int[] dst) {
        int c = cos(angle);
        int s = sin(angle);
        for (int i = 0; i + 1 < src.length; i += 2) {
            int x = src[i];
            int y = src[i + 1];
            // The sine and cosine of the heading are applied to each pair, so a heading of 0 sends
            // (x, y) to (-y, x).
            dst[i] = (x * s - y * c) >> 14;
            dst[i + 1] = (x * c + y * s) >> 14;
        }
    }

    /** An angle folded into -180..180 degrees. */
    private static int wrap(int angle) {
        // Adding 540 degrees makes the remainder positive; 350 degrees gives 170 - 180 = -10, and
        // -190 degrees gives 350 - 180 = 170.
        return ((angle % (360 << 14)) + (540 << 14)) % (360 << 14) - (180 << 14);
    }

    /** The compass heading, to the degree, from the origin to (dx, dy). */
    static int bearing(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // Tries every whole degree and keeps the one whose direction has the largest dot product
        // with (dx, dy); for (0, 0) all are 0 and 0 is returned.
        for (int a = 0; a < 360; a++) {
            long d = (long) dx * cos(a << 14) + (long) dy * sin(a << 14);
            if (d > bestDot) {
                bestDot = d;
                best = a;
            }
        }
        return best << 14;
    }

    public static int sqrt(int v) {
        int r = v;
        // Newton steps from v down to the floor of the root: for 10 they go 10, 5, 3 and stop at
        // 3; 0 and 1 return themselves.
        for (int next = (r + 1) >> 1; next < r; next = (r + v / r) >> 1) {
            r = next;
        }
        return r;
    }

    private static int distance(int dx, int dy) {
        return sqrt(dx * dx + dy * dy);
    }

    /** Two digits of value at dest[pos]. */
    public static void formatNumber(int pos, int value, char[] dest) {
        // The tens digit is taken modulo 10, so only the last two digits of larger values are
        // written.
        dest[pos] = (char) ('0' + value / 10 % 10);
        dest[pos + 1] = (char) ('0' + value % 10);
    }

    // ---- loading

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readResource(String name) {
        try {
            InputStream in = AppState.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            // read gives -1 at the end of the stream; a missing resource makes in null, and that
            // failure, like any other, returns null.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The colours of a PNG's PLTE chunk; paletteOffset() then tells where they lie. */
    public static byte[] extractPalette(byte[] png) {
        // Chunks begin after the 8-byte PNG signature; each has a 4-byte big-endian length, a
        // 4-byte type, its data and a 4-byte CRC, hence the 12 + len step.
        for (int p = 8; p + 8 <= png.length; ) {
            int len = ((png[p] & 0xff) << 24) | ((png[p + 1] & 0xff) << 16) | ((png[p + 2] & 0xff) << 8) | (png[p + 3] & 0xff);
            if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E') {
                paletteAt = p + 8;
                byte[] palette = new byte[len];
                System.arraycopy(png, paletteAt, palette, 0, len);
                return palette;
            }
            p += 12 + len;
        }
        // An image without a PLTE chunk gives an empty palette and leaves paletteAt as it was.
        return new byte[0];
    }

    public static int paletteOffset() {
        return paletteAt;
    }

    /** Each colour to its grey level, darkened by the brightness of tint. */
    public static void tintPalette(byte[] palette, byte[] dst, int tint) {
        // A brighter tint gives a smaller shade: white gives 0 and so all black, black gives 255
        // and so plain grey levels.
        int shade = 255 - grey((tint >> 16) & 0xff, (tint >> 8) & 0xff, tint & 0xff);
        for (int i = 0; i + 2 < palette.length; i += 3) {
            byte v = (byte) (grey(palette[i] & 0xff, palette[i + 1] & 0xff, palette[i + 2] & 0xff) * shade / 255);
            dst[i] = dst[i + 1] = dst[i + 2] = v;
        }
    }

    private static int grey(int r, int g, int b) {
        // The weights 77, 150 and 29 add up to 256, so white stays 255 after the shift.
        return (r * 77 + g * 150 + b * 29) >> 8;
    }

    /** Writes the colours into the PNG's PLTE chunk at offset and mends the chunk's CRC. */
    public static void applyPalette(byte[] png, byte[] palette, int offset) {
        System.arraycopy(palette, 0, png, offset, palette.length);
        int crc = 0xffffffff;
        // PNG's CRC-32 covers the chunk type and its data, so it starts 4 bytes before offset.
        for (int i = offset - 4; i < offset + palette.length; i++) {
            crc ^= png[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
            }
        }
        crc = ~crc;
        // The CRC is stored big-endian right after the data, so the palette must be exactly as
        // long as the chunk's data.
        int p = offset + palette.length;
        png[p] = (byte) (crc >>> 24);
        png[p + 1] = (byte) (crc >>> 16);
        png[p + 2] = (byte) (crc >>> 8);
        png[p + 3] = (byte) crc;
    }
}
