package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the text tables, the engine's own screens (loading, language, sound, splash, text
 * page, quit question) and the loop that runs the current state about 15 times a second.
 */
public class Game extends MIDlet implements Runnable {

    public static boolean soundEnabled;
    public static String okLabel;
    public static String exitLabel;
    public static String selectLabel;
    public static String quitLabel;
    public static String backLabel;
    public static String continueLabel;
    public static String skipLabel;
    /** Bit n is set while the key of code n is held. */
    static int held;

    private static final int FRAME_TIME = 66;
    /** The code each keypad digit stands for: 2, 4, 5, 6 and 8 are up, left, fire, right and down. */
    private static final int[] DIGIT_ACTIONS = {0, 1, 13, 3, 15, 10, 16, 7, 14, 9};
    private static Game instance;
    private static RaceView view;
    private static Thread loop;
    private static String[] texts;
    private static int state;
    private static boolean changed;
    private static int frames;
    private static long stateStart;
    private static long lastTime;
    private static MenuModel menu;
    private static String pageTitle;
    private static String caption;
    private static final int[] pending = new int[16];
    private static int pendingCount;

    protected void startApp() {
        if (view != null) {
            resume();
            return;
        }
        instance = this;
        loadTexts(0);
        view = new RaceView();
        Display.getDisplay(this).setCurrent(view);
        setState(0);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        resume();
        while (loop != null) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - lastTime);
            lastTime = now;
            frame(dt > 200 ? 200 : dt);
            view.repaint();
            view.serviceRepaints();
            long wait = FRAME_TIME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the keys pressed since the last one, the state's logic, then its resources. */
    static synchronized void frame(int dt) {
        int[] keys;
        synchronized (pending) {
            keys = new int[pendingCount];
            System.arraycopy(pending, 0, keys, 0, pendingCount);
            pendingCount = 0;
        }
        for (int i = 0; i < keys.length; i++) {
            onKey(keys[i]);
        }
        if (state == 0 && frames > 0) {
            setState(1);
        } else if (state >= 100) {
            AppState.tick(state, dt);
        }
        frames++;
        GameView.trackMemory(dt);
    }

    private static void onKey(int code) {
        if (state >= 100) {
            AppState.onKey(state, code);
        } else if (state == 3) {
            setState(100);
        } else if (state == 20) {
            if (code == 13 || code == 14) {
                AppState.scroll(code == 13 ? -15 : 15);
            } else if (code == 11 || code == 12) {
                setState(117);
            }
        } else if (state == 30) {
            if (code == 11) {
                instance.notifyDestroyed();
                loop = null;
            } else if (code == 12) {
                setState(100);
            }
        } else if (state != 0) {
            if (code == 13 || code == 14) {
                menu.move(code == 13 ? -1 : 1);
            } else if (code == 12) {
                setState(30);
            } else if (code == 10 || code == 11) {
                if (state == 1) {
                    loadTexts(menu.selected);
                } else {
                    soundEnabled = menu.selected == 0;
                }
                setState(state + 1);
            }
        }
    }

    static void setState(int s) {
        state = s;
        changed = true;
        frames = 0;
        stateStart = System.currentTimeMillis();
        menu = AppState.menuFor(s);
    }

    /** Shows a text page (state 20) with its title. */
    static void showPage(String title, String text) {
        pageTitle = title;
        caption = text;
        setState(20);
    }

    public static void loadTexts(int language) {
        try {
            String all = new String(AppState.readResource(language == 0 ? "/en.txt" : "/fr.txt"), "UTF-8");
            Vector lines = new Vector();
            for (int from = 0, to; from < all.length(); from = to + 1) {
                to = all.indexOf('\n', from);
                if (to < 0) {
                    to = all.length();
                }
                lines.addElement(all.substring(from, to));
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            return;
        }
        okLabel = texts[0];
        exitLabel = texts[1];
        backLabel = texts[2];
        selectLabel = texts[3];
        quitLabel = texts[4];
        continueLabel = texts[5];
        skipLabel = texts[6];
        for (int i = 0; i < AppState.stageNames.length; i++) {
            AppState.stageNames[i] = texts[48 + i];
        }
    }

    public static String getText(int id) {
        return texts != null && id >= 0 && id < texts.length ? texts[id] : null;
    }

    public static int getState() {
        return state;
    }

    /** True once after each switch of state. */
    public static boolean stateChanged() {
        boolean c = changed;
        changed = false;
        return c;
    }

    public static MenuModel getMenu() {
        return menu;
    }

    /** The body of the text page. */
    public static String getCaption() {
        return state == 20 ? caption : null;
    }

    public static String getPageTitle() {
        return pageTitle;
    }

    /** The state drawn under the text page's frame; RaceView draws nothing more for 20. */
    public static int getRaceState() {
        return state;
    }

    /** Called on every splash frame: the splash gives way to the main menu after two seconds. */
    public static synchronized void splashDone() {
        if (state == 3 && System.currentTimeMillis() - stateStart > 2000) {
            setState(100);
        }
    }

    /** A digit that comes without a game action (the phone maps none to it) acts as the digit's action. */
    private static int[] withActions(int[] codes) {
        if (codes[0] >= 0 && codes[0] <= 9 && codes[1] == -1) {
            codes[0] = DIGIT_ACTIONS[codes[0]];
        }
        return codes;
    }

    /** Codes from GameView.mapKey, ending at the first -1. */
    public static void keysPressed(int[] codes) {
        codes = withActions(codes);
        synchronized (pending) {
            for (int i = 0; i < codes.length && codes[i] != -1; i++) {
                held |= 1 << codes[i];
                if (pendingCount < pending.length) {
                    pending[pendingCount++] = codes[i];
                }
            }
        }
    }

    public static void keysReleased(int[] codes) {
        codes = withActions(codes);
        for (int i = 0; i < codes.length && codes[i] != -1; i++) {
            held &= ~(1 << codes[i]);
        }
    }

    /** Carries on after a pause or a long load without counting the time away. */
    public static void resume() {
        lastTime = System.currentTimeMillis();
        held = 0;
    }
}
