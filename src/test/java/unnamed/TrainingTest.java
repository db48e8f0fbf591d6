/*
 * Plays training courses through the menus. A finished course unlocks the next course and the next
 * difficulty. A course where the boat is kept from moving until the timer runs out ends in Time
 * out and unlocks nothing. A training race holds only the player's boat, and its frames are
 * stepped by hand under the lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainingTest {

    @BeforeClass
    public static void startGame() throws Exception {
        startUp();
    }

    /** Main menu, Play, Training: the course choice. */
    private static void toCourses() throws Exception {
        home();
        assertTrue(keys(101, FIRE, DOWN, FIRE));
    }

    @Test
    public void finishedCourseUnlocksTheNextCourseAndDifficulty() throws Exception {
        toCourses();
        // Only course index 0 is open at first. FIRE on course 2 leaves the state at 101, and on
        // the difficulty screen, 118, FIRE on medium is refused the same way.
        assertEquals(0, get("AppState", "maxUnlockedIndex"));
        press(RIGHT);
        press(FIRE);
        assertEquals("course 2 is locked", 101, state());
        press(LEFT);
        assertTrue(keys(118, FIRE));
        press(RIGHT);
        press(FIRE);
        assertEquals("medium is locked", 118, state());
        press(LEFT);
        assertTrue(keys(105, FIRE));
        assertEquals(1, ((Object[]) call("AppState", "getBoats")).length);
        assertEquals(0, get("AppState", "timerState"));
        // Finishing raises maxUnlockedIndex to 1 and levelLimits[0] to 1. After that, course 2 and
        // medium on course 1 can both be chosen below.
        sail();
        assertEquals(115, state());
        assertEquals("Course complete!", title());
        assertEquals(1, get("AppState", "maxUnlockedIndex"));
        assertEquals(1, ((int[]) get("AppState", "levelLimits"))[0]);
        // Retry sails the course again; then course 2 and medium on course 1 are open
        assertTrue(keys(105, SOFT1));
        assertTrue(keys(100, SOFT1, DOWN, FIRE));
        toCourses();
        press(RIGHT);
        assertTrue(keys(118, FIRE));
        assertEquals(1, get("AppState", "level"));
        assertTrue(keys(101, SOFT2));
        press(LEFT);
        assertTrue(keys(118, FIRE));
        press(RIGHT);
        assertTrue(keys(105, FIRE));
        assertEquals(1, get("AppState", "difficulty"));
        home();
    }

    @Test
    public void timerRunsLowThenTheRaceEndsTimeOut() throws Exception {
        toCourses();
        assertTrue(keys(105, FIRE, FIRE));
        int limit = (Integer) get("AppState", "timeLeft");
        // Each 100 ms tick counts the timerState it leaves. Resetting the heading to head to wind
        // before every tick keeps the boat still, so only the time limit can end the race.
        int[] states = (int[]) locked(() -> {
            int[] seen = new int[3];
            Object me = ((Object[]) call("AppState", "getBoats"))[0];
            for (int t = 0; t < 4000 && state() == 105; t++) {
                set(me, "heading", (Integer) get("AppState", "windAngle") + (180 << 14));   // head to wind: no way on
                call("AppState", "tick", 105, 100);
                seen[(Integer) get("AppState", "timerState")]++;
            }
            return seen;
        });
        assertEquals(115, state());
        assertEquals("Time out", title());
        // half the time in state 0, a quarter in 1, the rest in 2, in frames of a tenth of the limit's unit
        assertEquals(limit / 2, states[0], 1);
        assertEquals(limit / 4, states[1], 1);
        assertTrue(states[2] >= limit / 4);
        // A time out raises nothing: maxUnlockedIndex stays 0.
        assertEquals(0, get("AppState", "maxUnlockedIndex"));
        assertTrue(keys(100, DOWN, FIRE));
    }
}
