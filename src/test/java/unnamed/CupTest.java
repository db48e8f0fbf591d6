/*
 * Drives the game through a phone harness in cup mode, reading and setting AppState and RaceView
 * fields by name instead of going through their methods. The first number of each keys call is a
 * state code of the kind state() returns, and each call is asserted true. The race helper sets the
 * player's boat skill before sailing, 100 to win and 40 to lose. The tests cover a cup won through
 * every stage, a round robin lost, where stage names and rows are drawn, and the ranking reached
 * on elimination.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class CupTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the class, so every test shares one running game; each cup test starts
        // again through toCup.
        startUp();
    }

    /** Main menu, Play, Cup, the first team, Easy: the cup's introduction. */
    private static void toCup() throws Exception {
        home();
        assertTrue(keys(107, FIRE, DOWN, DOWN, FIRE));
        assertTrue(keys(118, FIRE));
        assertTrue(keys(110, FIRE));
    }

    /** From the stage status: race (VS, crews, loading), sailed with the player's boat at skill, then Continue. */
    private static boolean race(int skill, boolean win) throws Exception {
        assertTrue(keys(105, SOFT1, FIRE, FIRE));
        set(((Object[]) call("AppState", "getBoats"))[0], "skill", skill);
        sail();
        assertEquals(115, state());
        assertEquals(win ? "You win!" : "You lose", title());
        press(FIRE);
        return true;
    }

    private static int intValue(String field) throws Exception {
        return (Integer) get("AppState", field);
    }

    @Test
    public void wonCupGoesThroughEveryStageAndOpensTeam11() throws Exception {
        toCup();
        assertTrue(keys(111, FIRE));
        assertTrue(keys(109, FIRE));
        // Counts each opponent met, read from teamIds[1] before the race; twelve slots cover team
        // ids 0 to 11.
        int[] met = new int[12];
        for (int i = 0; i < 8; i++) {
            met[((int[]) get("AppState", "teamIds"))[1]]++;
            race(100, true);
        }
        assertEquals(8, ((int[]) get("AppState", "scores"))[intValue("playerTeam")]);
        // Team 0, the first team picked in toCup, and team 11, still locked, are never opponents,
        // and no team is met twice.
        assertEquals(0, met[0] + met[11]);
        for (int t = 0; t < 12; t++) {
            assertTrue(met[t] <= 1);
        }
        // Each of the three knockout stages takes two won races: after the first one the state is
        // back at 109 with one match point and one win.
        for (int stage = 1; stage <= 3; stage++) {
            assertEquals(111, state());
            assertEquals(stage, intValue("stage"));
            assertEquals(0, intValue("wins") + intValue("losses"));
            assertTrue(keys(109, FIRE));
            race(100, true);
            assertEquals(109, state());
            assertEquals(1, ((int[]) get("AppState", "matchPoints"))[0]);
            assertEquals(1, intValue("wins"));
            assertEquals(0, intValue("losses"));
            race(100, true);
        }
        // The last opponent is team 11, and winning it leads to state 114 with every team
        // unlocked.
        assertEquals(11, ((int[]) get("AppState", "teamIds"))[1]);
        assertEquals(114, state());
        assertEquals(Boolean.TRUE, get("AppState", "allTeamsUnlocked"));
        assertTrue(keys(100, FIRE));
        assertTrue(keys(107, FIRE, FIRE));
        // Eleven RIGHT presses from team 0 reach team 11, which the next check confirms as the
        // player's team.
        for (int i = 0; i < 11; i++) {
            press(RIGHT);
        }
        assertTrue(keys(118, FIRE));
        assertEquals(11, intValue("playerTeam"));
    }

    @Test
    public void lostRoundRobinEndsOnTheRanking() throws Exception {
        toCup();
        assertTrue(keys(109, SOFT2));
        for (int i = 0; i < 8; i++) {
            // wins plus losses counts the races played, so 8 - i races remain before race i.
            assertEquals(8 - i, 8 - intValue("wins") - intValue("losses"));
            race(40, false);
        }
        assertEquals(112, state());
        // A rank beyond fourth means the player does not go through.
        assertTrue(intValue("playerRank") > 4);
        assertTrue(keys(113, FIRE));
        int[] ranking = (int[]) get("AppState", "ranking");
        // The top three teams of the ranking are neither the player's team 0 nor team 11.
        for (int i = 0; i < 3; i++) {
            assertNotEquals(0, ranking[i]);
            assertNotEquals(11, ranking[i]);
        }
        assertTrue(keys(100, FIRE));
    }

    /**
     * The screen before and after other teams are put in: what changes, and the crews' and the
     * result's row colours, lie between RaceView's topY and bottomY (right of the soft key).
     */
    private static void assertRowsBetweenTitleAndSoftKeys() throws Exception {
        BufferedImage before = screen();
        int[] teams = (int[]) get("AppState", "teamIds");
        int[] ranking = (int[]) get("AppState", "ranking");
        // New team ids force the rows to be drawn again, so any change shows up in the second
        // screenshot.
        teams[0] = ranking[0] = 6;
        teams[1] = ranking[1] = 10;
        BufferedImage s = screen();
        int top = (Integer) get("RaceView", "topY");
        int bottom = (Integer) get("RaceView", "bottomY");
        for (int y = 0; y < 240; y++) {
            // The inner loop only runs outside topY to bottomY, so every pixel checked must be
            // unchanged and must not be one of the four row colours.
            for (int x = 60; x < 320 && (y < top || y >= bottom); x++) {
                int c = s.getRGB(x, y) & 0xffffff;
                assertFalse(x + "," + y, c != (before.getRGB(x, y) & 0xffffff) || c == 0xfaba12 || c == 0xb1b59c || c == 0xe95e35 || c == 0xf0911d);
            }
        }
    }

    /** On the stage status, each stage's name (in the title's dark blue) lies inside its red band. */
    private static void assertStageNamesInsideTheirBand() throws Exception {
        for (int stage = 3; stage >= 0; stage--) {
            set("AppState", "stage", stage);
            BufferedImage s = screen();
            int inBand = 0;
            for (int y = (Integer) get("RaceView", "topY"); y < 240; y++) {
                for (int x = 0; x < 320; x++) {
                    if ((s.getRGB(x, y) & 0xffffff) == 0x102050) {
                        // Each title-blue pixel must lie on a row whose left-edge pixel is the
                        // band's red.
                        assertEquals(stage + ": " + x + "," + y, 0xd34d22, s.getRGB(0, y) & 0xffffff);
                        inBand++;
                    }
                }
            }
            assertTrue(inBand > 0);
        }
    }

    @Test
    public void stageNameCrewsAndRankingFitTheirPlaces() throws Exception {
        toCup();
        assertTrue(keys(109, SOFT2));
        assertStageNamesInsideTheirBand();
        assertTrue(keys(106, SOFT1, FIRE));
        assertRowsBetweenTitleAndSoftKeys();
        set("AppState", "losses", 7);   // the last race of the round robin
        assertTrue(keys(105, FIRE));
        set(((Object[]) call("AppState", "getBoats"))[0], "skill", 40);
        // At skill 40 the last round robin race is lost, which ends on the ranking, state 113.
        sail();
        assertTrue(keys(113, FIRE, FIRE));
        assertRowsBetweenTitleAndSoftKeys();
    }

    @Test
    public void rankingPlacesThePlayerByTheStageLost() throws Exception {
        locked(() -> {
            set("AppState", "playerTeam", 0);
            call("AppState", "startCup");
            int[] scores = (int[]) get("AppState", "scores");
            for (int t = 0; t < 12; t++) {
                // Teams 1 to 4 get 7 wins each, and every other team gets 2.
                scores[t] = t >= 1 && t <= 4 ? 7 : 2;
            }
            // four teams with 7 wins: the player, tying on 7, goes before them; on 5 it is fifth, out
            set("AppState", "wins", 7);
            call("AppState", "rank");
            assertEquals(1, get("AppState", "playerRank"));
            set("AppState", "wins", 5);
            call("AppState", "rank");
            assertEquals(5, get("AppState", "playerRank"));
            int[] teamIds = (int[]) get("AppState", "teamIds");
            // With team 6 as the opponent, a loss at stage 2 ranks the player third behind team 6,
            // and a loss at stage 3 ranks the player second.
            teamIds[1] = 6;
            set("AppState", "stage", 2);
            call("AppState", "out");
            assertEquals(3, get("AppState", "playerRank"));
            assertEquals(6, ((int[]) get("AppState", "ranking"))[0]);
            set("AppState", "stage", 3);
            call("AppState", "out");
            assertEquals(2, get("AppState", "playerRank"));
            return null;
        });
    }
}
