/*
 * Checks the race rules by calling Boat and AppState code directly rather than through keys: the
 * speed polar, helm turning, rounding marks and gates, who gives way on contact, and the finish.
 * Boats are either built fresh with the Boat constructor or taken from a quick race set up as the
 * menus set one up. In that race the wind is turned to blow to 0 degrees, so the positions and
 * headings below are simple to place. Every angle the game stores is degrees shifted left by 14.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the race: speed from the wind, spinnaker, helm, marks, contact and the finish. */
public class RaceRulesTest {

    /**
     * The helm test sets helmAngle 20 degrees past this value and expects the boat to turn.
     */
    private static final int STRAIGHT = 180 << 14;

    @BeforeClass
    public static void startGame() throws Exception {
        startUp();
    }

    private static Object boat(int x, int y, int heading) throws Exception {
        // The heading is given in degrees and shifted into the game's form. The first constructor
        // argument is 0 for every boat here.
        return type("Boat").getConstructor(int.class, int.class, int.class, int.class).newInstance(0, x, y, heading << 14);
    }

    private static int polar(int off, boolean spinnaker) throws Exception {
        // The speed at off degrees from the wind, with or without the spinnaker.
        return (Integer) call("Boat", "polar", off, spinnaker);
    }

    /** Moves a boat on as a race frame does, in a wind blowing to 0 degrees. */
    private static void step(Object b, int dt) throws Exception {
        java.lang.reflect.Method m = b.getClass().getDeclaredMethod("step", int.class, int.class, int.class);
        m.setAccessible(true);
        // Boat.step is private. It gets dt in milliseconds, with 0 and 320 after it, and the wind
        // is taken as blowing to 0.
        m.invoke(b, dt, 0, 320);
    }

    /** A quick race set up as the menus do, the wind blowing to 0 degrees (from 180). */
    private static Object[] race() throws Exception {
        return (Object[]) locked(() -> {
            set("AppState", "gameMode", 0);
            // windAngle is set to 0 only once setupRace has built the course and the boats.
            call("AppState", "setupRace");
            set("AppState", "windAngle", 0);
            return call("AppState", "getBoats");
        });
    }

    private static void moveTo(Object b, int x, int y) throws Exception {
        set(b, "x", x);
        set(b, "y", y);
    }

    @Test
    public void noSpeedInTheNoGoZoneAndTheSpinnakerHelpsOnlyDownwind() throws Exception {
        // Within the first 30 degrees off the wind there is no speed at all. A beam reach at 90
        // beats 45, and the spinnaker adds speed at 150 but costs speed at 50.
        for (int off = 0; off < 30; off++) {
            assertEquals(0, polar(off, false));
            assertEquals(0, polar(off, true));
        }
        assertTrue(polar(90, false) > polar(45, false));
        assertTrue(polar(150, true) > polar(150, false));
        assertTrue(polar(50, true) < polar(50, false));
    }

    @Test
    public void helmTurnsTheBoatInProportionToSpeed() throws Exception {
        race();
        Object fast = boat(0, 0, 90);
        Object slow = boat(0, 0, 90);
        set(fast, "speed", 200);
        set(slow, "speed", 20);
        set(fast, "helmAngle", STRAIGHT + (20 << 14));
        set(slow, "helmAngle", STRAIGHT + (20 << 14));
        // Both boats head 90 with the same helm and differ only in speed, 200 against 20. One 100
        // ms step must turn the slow boat to a lower heading, and turn the fast boat more than
        // four times as far.
        step(fast, 100);
        step(slow, 100);
        int turnFast = (90 << 14) - (Integer) get(fast, "heading");
        int turnSlow = (90 << 14) - (Integer) get(slow, "heading");
        assertTrue(turnSlow > 0);
        assertTrue(turnFast > 4 * turnSlow);
    }

    @Test
    public void marksAreRoundedInOrderAndGatesByPassingBetweenThem() throws Exception {
        Object[] boats = race();
        Object b = boats[0];
        Object[] course = (Object[]) get("AppState", "course");
        set(b, "leg", 1);
        set(b, "targetBuoy", course[1]);
        int[] mark = (int[]) course[1].getClass().getMethod("getPosition").invoke(course[1]);
        // 1000 to the left of the mark the boat has not rounded it, so the leg stays 1. At an
        // offset of (-300, +200) it has, and the target becomes course[2].
        moveTo(b, mark[0] - 1000, mark[1]);
        call("AppState", "reach", b, 0, 0);
        assertEquals(1, get(b, "leg"));
        moveTo(b, mark[0] - 300, mark[1] + 200);
        call("AppState", "reach", b, 0, 0);
        assertSame(course[2], get(b, "targetBuoy"));
        // the gate: passing outside it counts for nothing, passing between its marks does
        int[] a = (int[]) course[2].getClass().getMethod("getPosition").invoke(course[2]);
        Object pair = get(course[2], "pairedBuoy");
        int[] c = (int[]) pair.getClass().getMethod("getPosition").invoke(pair);
        // far mirrors a's y about c's, so a crossing at that y passes c on the side away from a,
        // outside the gate. It leaves the leg at 2. A crossing at the midpoint between the marks
        // makes the leg 3 and aims at course[3].
        int far = 2 * c[1] - a[1];
        moveTo(b, c[0] - 200, far);
        call("AppState", "reach", b, c[0] + 200, far);
        assertEquals(2, get(b, "leg"));
        moveTo(b, a[0] - 200, (a[1] + c[1]) / 2);
        call("AppState", "reach", b, a[0] + 200, (a[1] + c[1]) / 2);
        assertEquals(3, get(b, "leg"));
        assertSame(course[3], get(b, "targetBuoy"));
    }

    @Test
    public void contactFaultsTheGiveWayBoat() throws Exception {
        race();
        Object port = boat(0, 0, 225);
        Object starboard = boat(0, 300, 135);
        // The boats named port and starboard are on opposite tacks, and giveWay names port
        // whichever order they are passed in. On one heading, the boat at x = -200 gives way to
        // the one at 0.
        assertSame(port, call("AppState", "giveWay", port, starboard));
        assertSame(port, call("AppState", "giveWay", starboard, port));
        Object windward = boat(-200, 0, 135);
        Object leeward = boat(0, 0, 135);
        assertSame(windward, call("AppState", "giveWay", leeward, windward));
        Object[] boats = race();
        // The race boats are placed on those headings, 150 apart, and one 50 ms tick is run. The
        // contact is flagged and only boats[0], on 225, is faulted.
        locked(() -> {
            set(boats[0], "heading", 225 << 14);
            set(boats[1], "heading", 135 << 14);
            moveTo(boats[0], 1000, 1000);
            moveTo(boats[1], 1000, 1150);
            call("AppState", "tick", 105, 50);
            return null;
        });
        assertTrue((Boolean) get(boats[0], "faulted"));
        assertFalse((Boolean) get(boats[1], "faulted"));
        assertTrue((Boolean) get(boats[0], "hasContact"));
    }

    @Test
    public void firstBoatOverTheFinishWinsAndThePlayerWaitsForTheOther() throws Exception {
        Object[] boats = race();
        Object[] course = (Object[]) get("AppState", "course");
        // Both boats are put on the last leg, aiming at course[4].
        for (Object b : boats) {
            set(b, "leg", 4);
            set(b, "targetBuoy", course[4]);
        }
        moveTo(boats[0], -300, 0);
        // A move from -300 to -500 stays short of the finish, so finishTime keeps -1. A move from
        // 300 to -300 crosses it, which records a time and gives the point.
        call("AppState", "reach", boats[0], -500, 0);
        assertEquals(-1, get(boats[0], "finishTime"));
        moveTo(boats[0], 300, 0);
        call("AppState", "reach", boats[0], -300, 0);
        assertNotEquals(-1, get(boats[0], "finishTime"));
        assertEquals(1, get(boats[0], "points"));
        // The game waits while the player is in and the other boat is not. The second boat's
        // crossing earns no point and ends the wait.
        assertEquals(Boolean.TRUE, call("AppState", "isWaiting"));
        moveTo(boats[1], 300, 200);
        call("AppState", "reach", boats[1], -300, 200);
        assertEquals(0, get(boats[1], "points"));
        assertEquals(Boolean.FALSE, call("AppState", "isWaiting"));
    }
}
