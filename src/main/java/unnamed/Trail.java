package unnamed;

/**
 * A boat's wake: segments from starts to ends, three ints a point (x, y and an unused third),
 * each with an age in milliseconds that counts down from lifetime.
 */
public class Trail {

    public boolean hidden;
    public int[] starts;
    public int[] ends;
    public int[] ages;
    public int lifetime;
    private int next;

    public Trail(int segments, int lifetime) {
        starts = new int[3 * segments];
        ends = new int[3 * segments];
        ages = new int[segments];
        this.lifetime = lifetime;
    }

    /** Adds a fresh segment in place of the oldest one. */
    public void add(int fromX, int fromY, int toX, int toY) {
        int i = 3 * next;
        starts[i] = fromX;
        starts[i + 1] = fromY;
        ends[i] = toX;
        ends[i + 1] = toY;
        ages[next] = lifetime;
        next = (next + 1) % ages.length;
    }

    public void age(int dt) {
        for (int i = 0; i < ages.length; i++) {
            ages[i] -= dt;
        }
    }
}
