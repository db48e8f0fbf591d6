package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the game running in MicroEmulator's headless device, with its own MIDlet class
 * loader as on a phone. The game's classes are reached by name through that loader; keys go to
 * the canvas as the device sends them.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static MIDlet midlet;

    /** Starts the game once per test run and waits for its main menu. */
    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[]{"--resizableDevice", "320", "240", "unnamed.Game"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    /**
     * Starts the game and takes it from the language menu to the main menu with the keys a player
     * presses: English, no sound, a key on the splash. Returns the states passed on the way.
     */
    static String startUp() throws Exception {
        start();
        StringBuffer seen = new StringBuffer().append(waitFor(1, 10000) ? 1 : state());
        for (int key : new int[]{FIRE, DOWN, FIRE, FIRE}) {
            press(key);
            seen.append(',').append(state());
        }
        return seen.toString();
    }

    /** Back to the main menu, as the pause menu's Quit race does. */
    static void home() throws Exception {
        locked(() -> call("Game", "setState", 100));
        Thread.sleep(200);
    }

    /** Presses keys in turn, then waits for state s. */
    static boolean keys(int s, int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
        return waitFor(s, 3000);
    }

    /** Sails the race to its end through the race model, the player's boat steered as the game steers the opponent's. */
    static void sail() throws Exception {
        locked(() -> {
            Object[] boats = (Object[]) call("AppState", "getBoats");
            for (int t = 0; t < 12000 && state() == 105; t++) {
                call("AppState", "sailAlone", boats[0]);
                call("AppState", "tick", 105, 50);
            }
            return null;
        });
    }

    static Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    static Object get(String type, String field) throws Exception {
        return field(type(type), field).get(null);
    }

    static Object get(Object o, String field) throws Exception {
        return field(o.getClass(), field).get(o);
    }

    static void set(String type, String field, Object value) throws Exception {
        field(type(type), field).set(null, value);
    }

    static void set(Object o, String field, Object value) throws Exception {
        field(o.getClass(), field).set(o, value);
    }

    private static Field field(Class c, String name) throws Exception {
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a static method of the game by name (the first of that name and argument count). */
    static Object call(String type, String method, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int state() throws Exception {
        return (Integer) call("Game", "getState");
    }

    /** Runs code between two frames of the game's loop. */
    static Object locked(java.util.concurrent.Callable<Object> code) throws Exception {
        synchronized (type("Game")) {
            return code.call();
        }
    }

    /** The game's canvas (the display may show it a moment after the game has started). */
    static Object canvas() throws Exception {
        return get("Game", "view");
    }

    /** Presses and releases a key, waits for the frame that takes it, then lets the game run a few frames. */
    static void press(int keyCode) throws Exception {
        Object c = canvas();
        c.getClass().getMethod("keyPressed", int.class).invoke(c, keyCode);
        c.getClass().getMethod("keyReleased", int.class).invoke(c, keyCode);
        until(() -> (Integer) locked(() -> get("Game", "pendingCount")) == 0, 3000);
        Thread.sleep(250);
    }

    static void hold(int keyCode, boolean down) throws Exception {
        Object c = canvas();
        c.getClass().getMethod(down ? "keyPressed" : "keyReleased", int.class).invoke(c, keyCode);
    }

    /** Waits until the game is in state s, for at most ms milliseconds. */
    static boolean waitFor(int s, long ms) throws Exception {
        return until(() -> state() == s, ms);
    }

    /** Waits until done holds, for at most ms milliseconds; tells whether it holds. */
    private static boolean until(java.util.concurrent.Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return done.call();
    }

    /** The title of the menu shown now. */
    static String title() throws Exception {
        return (String) get(call("AppState", "currentMenu"), "title");
    }

    /** What the screen shows now. */
    static BufferedImage screen() throws Exception {
        final Image img = Image.createImage(320, 240);
        final Object c = canvas();
        locked(() -> c.getClass().getMethod("paint", Graphics.class).invoke(c, img.getGraphics()));
        return (BufferedImage) img.getClass().getMethod("getImage").invoke(img);
    }
}
