package unnamed;

/**
 * Something with a place on the course, and where the last camera that projected it drew it.
 */
public class MapObject {

    private static final int[] point = new int[2];
    public boolean enabled = true;
    public boolean onScreen;
    protected int x;
    protected int y;
    protected int screenX;
    protected int screenY;

    /** A copy of the world position: callers may change it. */
    public int[] getPosition() {
        return new int[]{x, y};
    }

    public void project(Camera camera) {
        point[0] = x;
        point[1] = y;
        camera.toScreen(point, point);
        screenX = point[0];
        screenY = point[1];
        onScreen = screenX > -32 && screenX < camera.width + 32 && screenY > -32 && screenY < camera.height + 32;
    }
}
