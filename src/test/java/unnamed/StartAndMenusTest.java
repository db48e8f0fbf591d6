/*
 * Checks the menus from start-up onward: the states start-up passes through, sound and language in
 * the options, scrolling the help page, and the quit question. startUp's record of states is kept
 * from the one start-up before the tests. Each later test begins at the main menu through home.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartAndMenusTest {

    private static String startStates;

    @BeforeClass
    public static void startGame() throws Exception {
        startStates = startUp();
    }

    @Test
    public void startUpGoesFromLanguageAndSoundThroughSplashToMainMenu() throws Exception {
        // language menu (1), sound question (2, the down key stays there), splash (3), main menu
        assertEquals("1,2,2,3,100", startStates);
        assertEquals(Boolean.FALSE, get("Game", "soundEnabled"));
        assertEquals("Main menu", title());
    }

    @Test
    public void optionsToggleSoundAndSwitchLanguage() throws Exception {
        home();
        // DOWN and FIRE open the options, state 108, where FIRE on the first item turns sound on
        // and relabels the item. Text 11 is the main menu's title, so reading it shows which
        // language is loaded after each walk through screen 103.
        assertTrue(keys(108, DOWN, FIRE));
        press(FIRE);
        assertEquals(Boolean.TRUE, get("Game", "soundEnabled"));
        assertEquals("Sound: on", ((String[]) get(call("Game", "getMenu"), "items"))[0]);
        press(FIRE);
        assertTrue(keys(103, DOWN, FIRE));
        assertTrue(keys(108, DOWN, FIRE));
        assertEquals("Menu principal", call("Game", "getText", 11));
        assertTrue(keys(103, DOWN, SOFT1));
        assertTrue(keys(108, FIRE));
        assertEquals("Main menu", call("Game", "getText", 11));
        assertTrue(keys(100, SOFT2));
    }

    @Test
    public void helpPageScrollsWithinItsText() throws Exception {
        home();
        assertTrue(keys(20, DOWN, DOWN, FIRE, DOWN, FIRE));
        assertEquals("Rules", call("Game", "getPageTitle"));
        // The help page is painted once before its scroll flags are read.
        screen();
        assertTrue((Boolean) get("AppState", "canScrollDown"));
        assertFalse((Boolean) get("AppState", "canScrollUp"));
        press(DOWN);
        // One DOWN scrolls by 15, or to scrollMax if the text is shorter. Thirty more presses
        // reach the end.
        assertEquals(Math.min(15, (Integer) get("AppState", "scrollMax")), get("AppState", "scrollOffset"));
        for (int i = 0; i < 30; i++) {
            press(DOWN);
        }
        assertFalse((Boolean) get("AppState", "canScrollDown"));
        assertTrue((Boolean) get("AppState", "canScrollUp"));
        assertTrue(keys(117, SOFT2));
    }

    @Test
    public void quitAsksFirstAndBackReturnsToMainMenu() throws Exception {
        home();
        assertTrue(keys(30, SOFT2));
        assertTrue(keys(100, SOFT2));
    }
}
