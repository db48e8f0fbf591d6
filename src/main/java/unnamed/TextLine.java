package unnamed;

/**
 * A label that changes during a race, with the number it shows and its characters in a fixed
 * number of cells, made once for each text set.
 */
public class TextLine {

    public int value;
    private String text;
    private char[] chars;

    public TextLine(String text) {
        this.text = text;
    }

    public void set(String text, int value) {
        this.text = text;
        this.value = value;
        chars = null;
    }

    /** The text in n cells, cut or padded with spaces. */
    public char[] getChars(int n) {
        if (chars == null || chars.length != n) {
            chars = new char[n];
            for (int i = 0; i < n; i++) {
                chars[i] = i < text.length() ? text.charAt(i) : ' ';
            }
        }
        return chars;
    }

    public int getWidth(BitmapFont font) {
        return font.stringWidth(text);
    }
}
