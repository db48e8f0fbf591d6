package unnamed;

/**
 * A view of the world: its centre, its size in pixels and its scale. World +x is drawn up and
 * +y to the right, as the compass headings go.
 */
public class Camera {

    public int width;
    public int height;
    private int centerX;
    private int centerY;
    // pixels per world unit, 16 fractional bits
    private int scale = 1 << 16;

    public Camera(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** zoom[0] / width (as zoom[1] / height) is the scale in 1/64 pixel a world unit. */
    public void setZoom(int[] zoom) {
        scale = (zoom[0] << 10) / width;
    }

    public void center(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /** World (x, y) pairs of src to screen pairs in dst; src and dst may be the same array. */
    public void toScreen(int[] src, int[] dst) {
        for (int i = 0; i + 1 < src.length; i += 2) {
            int x = src[i] - centerX;
            dst[i] = (width >> 1) + (int) ((long) (src[i + 1] - centerY) * scale >> 16);
            dst[i + 1] = (height >> 1) - (int) ((long) x * scale >> 16);
        }
    }

    public void toWorld(int[] src, int[] dst) {
        for (int i = 0; i + 1 < src.length; i += 2) {
            int sx = src[i] - (width >> 1);
            dst[i] = centerX - (int) (((long) (src[i + 1] - (height >> 1)) << 16) / scale);
            dst[i + 1] = centerY + (int) (((long) sx << 16) / scale);
        }
    }

    /** Lengths (not positions) from world units to pixels. */
    public void scaleToScreen(int[] src, int[] dst) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = (int) ((long) src[i] * scale >> 16);
        }
    }
}
