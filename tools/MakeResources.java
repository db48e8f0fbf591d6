// Makes the game's resources into src/main/resources: the packs P0-P3.bin in the layout
// RaceView.loadPack reads, the loose images, the fonts and the cosine and training-course tables.
// Art is plain one-colour placeholders at the sizes and frame layouts the drawing code clips;
// fonts are real glyphs drawn with the machine's sans-serif font.
// Run from the project root: java tools/MakeResources.java
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

public class MakeResources {
    static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "àâäçéèêëîïñôöùûüÿœÀÂÄÇÉÈÊËÎÏÑÔÖÙÛÜŒ«»°";
    static final Path OUT = Paths.get("src/main/resources");

    static byte[] png(RenderedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A plain one-colour image (argb; alpha 0 gives a transparent one). */
    static byte[] plain(int w, int h, int argb) throws IOException {
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) i.setRGB(x, y, argb);
        return png(i);
    }

    /** Glyph strip and metrics (.b2f: height byte, count short, then char short, x short, width byte each). */
    static byte[][] font(int size, boolean bold, int rgb, boolean indexed) throws IOException {
        Font f = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = tmp.createGraphics().getFontMetrics(f);
        int pad = indexed ? 1 : 0, h = fm.getAscent() + fm.getDescent() + 2 * pad, w = 0;
        for (char c : CHARS.toCharArray()) w += fm.charWidth(c) + 2 * pad;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(mb);
        m.writeByte(h);
        m.writeShort(CHARS.length());
        int x = 0;
        for (char c : CHARS.toCharArray()) {
            int cw = fm.charWidth(c) + 2 * pad;
            if (indexed) {   // dark outline drawn into the glyph cell
                g.setColor(Color.BLACK);
                for (int d = 0; d < 9; d++) g.drawString(String.valueOf(c), x + pad + d % 3 - 1, pad + fm.getAscent() + d / 3 - 1);
            }
            g.setColor(new Color(rgb));
            g.drawString(String.valueOf(c), x + pad, pad + fm.getAscent());
            m.writeChar(c);
            m.writeShort(x);
            m.writeByte(cw);
            x += cw;
        }
        if (!indexed) return new byte[][] { png(img), mb.toByteArray() };
        // Indexed copy: 0 transparent, 1 glyph colour, 2 outline, so the palette can be patched.
        IndexColorModel cm = new IndexColorModel(2, 3, new byte[] { 0, (byte) (rgb >> 16), 0 },
                new byte[] { 0, (byte) (rgb >> 8), 0 }, new byte[] { 0, (byte) rgb, 0 }, 0);
        BufferedImage ix = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) {
                int p = img.getRGB(xx, yy);
                ix.getRaster().setSample(xx, yy, 0, (p >>> 24) == 0 ? 0 : (p & 0xffffff) == (rgb & 0xffffff) ? 1 : 2);
            }
        return new byte[][] { png(ix), mb.toByteArray() };
    }

    /** Cosine of each whole degree, 14 fractional bits, as shorts. */
    static byte[] cosTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 360; i++) d.writeShort((int) Math.round(Math.cos(Math.toRadians(i)) * 16384));
        return b.toByteArray();
    }

    /** Training courses: count, then per course a time limit in tenths of a second, a mark count and (type, x, y) per mark. */
    static byte[] missions() throws IOException {
        int[][] courses = {
            { 900, 0, 3000, 0 },
            { 1100, 0, 3600, 800, 1, 1600, -1200 },
            { 1300, 0, 4200, -600, 2, 1800, 1400, 3, 3400, 2000 },
            { 1300, 0, 4400, 0, 1, 2000, -1800, 2, 1200, 1800 },
            { 1600, 0, 4800, 1000, 3, 2600, -1600, 0, 5200, -2400, 1, 1400, 600 },
            { 1800, 0, 5200, 0, 2, 2200, 2200, 1, 4600, -2000, 3, 1600, -1000 },
        };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(courses.length);
        for (int[] c : courses) {
            d.writeShort(c[0]);
            d.writeByte((c.length - 1) / 3);
            for (int i = 1; i < c.length; i += 3) { d.writeByte(c[i]); d.writeShort(c[i + 1]); d.writeShort(c[i + 2]); }
        }
        return b.toByteArray();
    }

    /** Pack: "B2P\n", largest image buffer, counts, the 16-byte header shared by every PNG, then entries. */
    static void pack(int n, byte[][] images, byte[][] data) throws IOException {
        int max = 16;
        for (byte[] i : images) if (i != null) max = Math.max(max, i.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] { 66, 50, 80, 10 });
        d.writeShort(max);
        d.writeByte(images.length);
        d.writeByte(data.length);
        d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R' });
        for (byte[] i : images) {   // type 2: stored without the shared header
            d.writeByte(2);
            d.writeShort(i == null ? 0 : i.length - 16);
            if (i != null) d.write(i, 16, i.length - 16);
        }
        for (byte[] i : data) {
            d.writeByte(0);
            d.writeShort(i == null ? 0 : i.length);
            if (i != null) d.write(i);
        }
        Files.write(OUT.resolve("P" + n + ".bin"), b.toByteArray());
    }

    public static void main(String[] a) throws IOException {
        Files.createDirectories(OUT);
        // Sizes that fit the crews (team names below the backdrop's white band) and the final ranking
        // between the title and the soft keys; the menu font fits the stage status band, which is the small
        // font's height.
        byte[][] small = font(9, false, 0xffffff, false), menu = font(9, true, 0x102050, false),
                soft = font(8, true, 0xffffff, false), big = font(14, true, 0x102050, false),
                inGame = font(7, true, 0xa0d8ff, true), boat = font(10, true, 0x102050, false);
        pack(0, new byte[][] { plain(128, 16, 0xfff0e060), small[0] },
                new byte[][] { cosTable(), missions(), null, small[1] });
        pack(1, new byte[][] { plain(320, 150, 0xff3a8dd1), plain(200, 36, 0xff1e4e8c), plain(24, 12, 0xfff08f1d),
                plain(30, 200, 0xffd0d0d0), plain(16, 16, 0xff1e4e8c), menu[0], soft[0], big[0] },
                new byte[][] { menu[1], soft[1], big[1] });
        pack(2, new byte[][] { plain(10, 10, 0xffff8000), plain(96, 12, 0xffffe000), plain(36, 15, 0xff404040),
                plain(14, 14, 0xffff2020), plain(82, 41, 0xff8b5a2b), plain(8, 8, 0xffffe000), plain(6, 26, 0xfff0f0f0),
                plain(5, 30, 0xffffffff), plain(3, 3, 0xffff8000), plain(5, 5, 0xffffff00), plain(6, 6, 0xffffe000),
                plain(120, 19, 0xff1e4e8c), plain(10, 10, 0xffffff00), plain(10, 10, 0xffff4040),
                plain(320, 20, 0xff102040), plain(16, 16, 0xffffd000) },
                new byte[][] { null, inGame[1], inGame[0], null, null, null });
        pack(3, new byte[][] { plain(12, 6, 0xff0a3060), null, null, null, null, null, null,
                plain(64, 64, 0x00ffffff), plain(64, 64, 0xff1e64b4) }, new byte[0][]);
        Files.write(OUT.resolve("splash1.png"), plain(200, 60, 0xff1e4e8c));
        Files.write(OUT.resolve("splash2.png"), plain(90, 30, 0xfff08f1d));
        Files.write(OUT.resolve("boatFont.png"), boat[0]);
        Files.write(OUT.resolve("boatFont.b2f"), boat[1]);
        for (int i = 0; i < 8; i++) Files.write(OUT.resolve("hull" + i + ".png"), plain(14, 36, 0xfff8f8f8));
        for (int i = 0; i < 12; i++) Files.write(OUT.resolve("spi" + i + ".png"), plain(34, 24, 0xffe04040));
    }
}
