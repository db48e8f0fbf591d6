/*
 * Checks the game's engine helpers by reflection on the classes the emulated device loaded:
 * key-code mapping, text wrapping, pack loading with its trig values, font metrics, scroll
 * clamping and PNG palette patching. The game is brought to its main menu once before any test, so
 * every call works on the live static state of GameView, RaceView and AppState. Calls that load
 * packs or move the scroll run inside locked, between two frames of the game loop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on: keys, text wrapping, packs, fonts, scrolling and palettes. */
public class EngineRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        startUp();
    }

    /**
     * GameView.mapKey is private, so it is made accessible and called on the live canvas with a
     * fresh three-slot buffer. Only the first two slots come back, the game code and the value
     * after it.
     */
    private static int[] mapKey(int code) throws Exception {
        Object c = canvas();
        Method m = type("GameView").getDeclaredMethod("mapKey", int.class, int[].class);
        m.setAccessible(true);
        int[] u = (int[]) m.invoke(c, code, new int[3]);
        return new int[]{u[0], u[1]};
    }

    @Test
    public void keysMapToGameCodesEndingAtMinusOne() throws Exception {
        // Each device key gives one game code followed by -1. The -8 is a raw key code with no
        // Phone constant.
        assertArrayEquals(new int[]{11, -1}, mapKey(SOFT1));
        assertArrayEquals(new int[]{12, -1}, mapKey(SOFT2));
        assertArrayEquals(new int[]{17, -1}, mapKey(-8));
        assertArrayEquals(new int[]{13, -1}, mapKey(UP));
        assertArrayEquals(new int[]{10, -1}, mapKey(FIRE));
        // letters stand for the keypad
        assertEquals(5, mapKey('5')[0]);
        // 'g' gives the same code as the digit '5'. For these two only the first slot is compared.
        assertEquals(5, mapKey('g')[0]);
        assertArrayEquals(new int[]{18, -1}, mapKey('u'));
    }

    @Test
    public void textWrapsWithinWidthAndAtNewlines() throws Exception {
        Object font = get("GameView", "defaultFont");
        Method width = font.getClass().getMethod("substringWidth", String.class, int.class, int.class);
        String text = "one two three four five six seven eight nine ten";
        short[] wrap = new short[20];
        // wrapText fills wrap with line boundaries as indices into the text and returns how many
        // it wrote. At 80 pixels the ten words need more than three of them.
        int n = (Integer) call("GameView", "wrapText", text, font, wrap, 80);
        assertTrue(n > 3);
        // Each line runs from one boundary to the next. A line that begins on the space it was
        // broken at is measured from the character after that space, and its width must not pass
        // 80.
        for (int i = 0; i + 1 < n; i++) {
            int from = text.charAt(wrap[i]) == ' ' ? wrap[i] + 1 : wrap[i];
            assertTrue((Integer) width.invoke(font, text, from, wrap[i + 1] - from) <= 80);
        }
        n = (Integer) call("GameView", "wrapText", "a\nb", font, wrap, 280);
        // Two lines give a count of 3, so the count includes a closing boundary. wrap[1] = 2 is
        // the index just past the newline.
        assertEquals(3, n);
        assertEquals(2, wrap[1]);
        // too small an array is reported by a count past its length
        assertTrue((Integer) call("GameView", "wrapText", text, font, new short[2], 80) > 2);
        // so is a newline whose overflowing line takes the last free slot
        assertTrue((Integer) call("GameView", "wrapText", "ab\nc", font, new short[2], 1) > 2);
    }

    @Test
    public void packsFillTheirSlotsInOrder() throws Exception {
        // Loading pack 3 under the lock puts its images at fixed indices of RaceView.images, 26
        // through 34 here.
        locked(() -> call("RaceView", "loadPack", (byte) 3));
        Object[] images = (Object[]) get("RaceView", "images");
        // pack 3: buoyShadow, six empty cloud entries, foam, sea
        assertNotNull(images[26]);
        assertNull(images[27]);
        assertNotNull(images[34]);
        // pack 0's arrows strip holds 8 frames of 16 pixels; pack 1's flags 10 rows of 20
        assertEquals(128, images[0].getClass().getMethod("getWidth").invoke(images[0]));
        assertEquals(200, images[5].getClass().getMethod("getHeight").invoke(images[5]));
        // Data entry 0 is a 720-byte table. AppState's cos and sin use 14 fraction bits, so 16384
        // stands for 1.0 and angles are degrees shifted left by 14. For example, cos(90 << 14) is
        // 0 and sin(270 << 14) is -16384.
        byte[] cos = (byte[]) call("RaceView", "getData", 0);
        assertEquals(720, cos.length);
        assertEquals(16384, call("AppState", "cos", 0));
        assertEquals(0, call("AppState", "cos", 90 << 14));
        assertEquals(-16384, call("AppState", "sin", 270 << 14));
    }

    @Test
    public void fontMetricsAddUpAndUnknownCharsTakeASpace() throws Exception {
        Object font = get("GameView", "defaultFont");
        Method cw = font.getClass().getMethod("charWidth", char.class);
        Method sw = font.getClass().getMethod("stringWidth", String.class);
        // 'a' and 'W' differ in width, so the font is proportional. "aW" measures exactly their
        // sum, so no spacing is added between characters.
        int a = (Integer) cw.invoke(font, 'a');
        int w = (Integer) cw.invoke(font, 'W');
        assertTrue(a > 0 && w > a);
        assertEquals(a + w, sw.invoke(font, "aW"));
        // A CJK ideograph the font lacks is measured as wide as a space.
        assertEquals(cw.invoke(font, ' '), cw.invoke(font, '\u4e00'));
        assertTrue((Integer) get(font, "height") >= 12);
    }

    @Test
    public void scrollingStaysWithinTheText() throws Exception {
        locked(() -> {
            // With 300 of text in a view of 100, the offset range is 0 to 200. A scroll of -15
            // clamps to 0 and one of 1000 clamps to 200, and each end clears its can-scroll flag.
            // Text of 50, shorter than the view, leaves the offset at 0.
            call("AppState", "initScroll", 300, 100, false);
            call("AppState", "scroll", -15);
            assertEquals(0, get("AppState", "scrollOffset"));
            assertEquals(Boolean.FALSE, get("AppState", "canScrollUp"));
            call("AppState", "scroll", 1000);
            assertEquals(200, get("AppState", "scrollOffset"));
            assertEquals(Boolean.FALSE, get("AppState", "canScrollDown"));
            call("AppState", "initScroll", 50, 100, false);
            assertEquals(0, get("AppState", "scrollOffset"));
            return null;
        });
    }

    @Test
    public void paletteIsPatchedWithAValidCrc() throws Exception {
        locked(() -> call("RaceView", "loadPack", (byte) 2));
        // Data entry 9 of pack 2 is cloned, so patching it leaves the pack's own bytes untouched.
        byte[] png = ((byte[]) call("RaceView", "getData", 9)).clone();
        // The palette has 9 bytes, three RGB entries.
        byte[] palette = (byte[]) call("AppState", "extractPalette", png);
        assertEquals(9, palette.length);
        byte[] grey = new byte[9];
        // Tinting with 0 fills grey with a grey palette, so the second entry's red and green bytes
        // match.
        call("AppState", "tintPalette", palette, grey, 0);
        assertEquals(grey[3], grey[4]);
        int at = (Integer) call("AppState", "paletteOffset");
        call("AppState", "applyPalette", png, grey, at);
        // A PNG chunk's CRC-32 covers its 4-byte type and its data: here the type just before at
        // and the 9 palette bytes. The CRC is stored big-endian right after the data, at at + 9.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(png, at - 4, 13);
        long stored = ((png[at + 9] & 0xffL) << 24) | ((png[at + 10] & 0xff) << 16) | ((png[at + 11] & 0xff) << 8) | (png[at + 12] & 0xff);
        assertEquals(crc.getValue(), stored);
    }
}
