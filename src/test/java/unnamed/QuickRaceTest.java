/*
 * Drives quick races end to end with the keys a player uses: from the main menu through the team,
 * difficulty and crew screens into the race, then to the result menu and a second race. It also
 * checks the race screen, steering, the wind arrow's colours and the pause menu. Each test gets to
 * the main menu first through home or toRace. Race frames are either run by the game's own loop
 * while keys are held, or stepped by hand inside locked.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuickRaceTest {

    @BeforeClass
    public static void startGame() throws Exception {
        startUp();
    }

    private static Object boat(int i) throws Exception {
        // Boat 0 is the player's.
        return ((Object[]) call("AppState", "getBoats"))[i];
    }

    /** Main menu, Play, Quick race, the second team, Easy, VS, crews, loading: the race. */
    private static void toRace() throws Exception {
        home();
        // Two FIREs reach state 107, where RIGHT selects index 1, the second team. Each later FIRE
        // passes one more screen, through 118, 116 and 106, to the race state 105.
        assertTrue(keys(107, FIRE, FIRE));
        press(RIGHT);
        assertEquals(1, get(call("AppState", "currentMenu"), "selected"));
        assertTrue(keys(118, FIRE));
        assertTrue(keys(116, FIRE));
        assertTrue(keys(106, FIRE));
        assertTrue(keys(105, FIRE));
    }

    private static void assertTurnsToPortWhileHeld(int key) throws Exception {
        int heading = (Integer) get(boat(0), "heading");
        hold(key, true);
        // The key is held for 700 ms so the game loop runs frames with the helm over.
        Thread.sleep(700);
        hold(key, false);
        // The heading difference shifted right by 14 is whole degrees. Java's % keeps the sign, so
        // a turn to port shows as a small negative value. If the heading wrapped past 360, it
        // shows as more than 180.
        int turned = (((Integer) get(boat(0), "heading") - heading) >> 14) % 360;
        assertTrue("turned to port: " + turned, turned < 0 && turned > -180 || turned > 180);
    }

    @Test
    public void quickRaceIsSailedFromMainMenuToRaceOverMenuAndAgain() throws Exception {
        toRace();
        // The team chosen with RIGHT, index 1, is the player's.
        assertEquals(1, ((int[]) get("AppState", "teamIds"))[0]);
        Object me = boat(0);
        assertTurnsToPortWhileHeld(LEFT);
        press(FIRE);
        // FIRE sets bit 0 of the player's boat flags.
        assertEquals(1, (Integer) get(me, "flags") & 1);
        BufferedImage s = screen();
        assertEquals(0x0172ff, s.getRGB(20, 160) & 0xffffff);   // the mini-map, drawn last
        assertEquals(0x102040, s.getRGB(100, 236) & 0xffffff);  // the footer bar
        // Here the race is finished by hand, leaving state 105 for the result menu, 115. The
        // player has won with one point, and three FIREs from that menu lead back into a race.
        sail();
        assertEquals(115, state());
        Object menu = call("AppState", "currentMenu");
        assertEquals("You win!", get(menu, "title"));
        assertArrayEquals(new String[]{"Race again", "Main menu"}, (String[]) get(menu, "items"));
        assertEquals(1, get(boat(0), "points"));
        assertTrue(keys(105, FIRE, FIRE, FIRE));
        sail();
        // DOWN and then FIRE picks Main menu, the second item.
        assertTrue(keys(100, DOWN, FIRE));
    }

    /** Race frames for some seconds at a heading degrees from where the wind blows to; gives the player's speed. */
    private static int sailAt(int degrees, int seconds) throws Exception {
        // The heading is set relative to windAngle, so degrees measures the angle off the wind
        // direction. Twenty 50 ms ticks make one second.
        return (Integer) locked(() -> {
            set(boat(0), "heading", (Integer) get("AppState", "windAngle") + (degrees << 14));
            for (int t = 0; t < seconds * 20; t++) {
                call("AppState", "tick", 105, 50);
            }
            return get(boat(0), "speed");
        });
    }

    /** Pixels of one colour in the wind arrow, drawn around (160, 40). */
    private static int arrowPixels(int rgb) throws Exception {
        BufferedImage s = screen();
        int n = 0;
        // Exact RGB matches are counted over the 60 by 60 box around (160, 40), with alpha masked
        // off.
        for (int x = 130; x < 190; x++) {
            for (int y = 10; y < 70; y++) {
                n += (s.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void windArrowIsGreenWhereTheBoatSailsUpwindAndRedHeadToWindWhereItStops() throws Exception {
        toRace();
        assertTrue(sailAt(135, 2) > 100);   // 45 degrees off the wind, the start line still upwind
        assertTrue(arrowPixels(0x00ff00) > 20);
        assertEquals(0, arrowPixels(0xff0000));
        // At 180 degrees from where the wind blows to, the boat is head to wind, and ten seconds
        // there bring its speed to 0.
        assertEquals(0, sailAt(180, 10));
        assertTrue(arrowPixels(0xff0000) > 20);
        assertEquals(0, arrowPixels(0x00ff00));
    }

    @Test
    public void letterKeysActAsTheKeypadDigitsTheyStandFor() throws Exception {
        home();
        press('b');   // 8: down
        assertTrue(keys(108, 'g'));   // 5: fire
        toRace();
        assertTurnsToPortWhileHeld('f');   // 4: left
    }

    @Test
    public void pauseMenuHoldsTheRaceAndHidingPausesIt() throws Exception {
        toRace();
        // SOFT1 opens the pause menu. raceTime stays unchanged across 300 ms while the menu is
        // open, and FIRE closes it.
        press(SOFT1);
        assertEquals(Boolean.TRUE, get("AppState", "menuOpen"));
        Object time = get("AppState", "raceTime");
        Thread.sleep(300);
        assertEquals(time, get("AppState", "raceTime"));
        press(FIRE);
        assertEquals(Boolean.FALSE, get("AppState", "menuOpen"));
        Object c = canvas();
        // hideNotify, which MIDP calls when the canvas leaves the display, opens the pause menu by
        // itself. After showNotify it is still open, and DOWN then FIRE goes to the main menu,
        // which closes it.
        c.getClass().getMethod("hideNotify").invoke(c);
        assertEquals(Boolean.TRUE, get("AppState", "menuOpen"));
        c.getClass().getMethod("showNotify").invoke(c);
        assertTrue(keys(100, DOWN, FIRE));
        assertFalse((Boolean) get("AppState", "menuOpen"));
    }
}
