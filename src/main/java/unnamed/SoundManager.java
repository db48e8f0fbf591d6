package unnamed;

import javax.microedition.media.Manager;

/**
 * Plays a short tune on the phone's tone player while sound is on.
 */
public final class SoundManager implements Runnable {

    // pairs of (MIDI note, duration in milliseconds)
    private static final int[] TUNE = {67, 120, 72, 120, 76, 120, 79, 300};
    private static Thread player;

    public static synchronized void play() {
        if (Game.soundEnabled && player == null) {
            player = new Thread(new SoundManager());
            player.start();
        }
    }

    public static synchronized void stop() {
        player = null;
    }

    public void run() {
        try {
            for (int i = 0; i < TUNE.length && player == Thread.currentThread(); i += 2) {
                Manager.playTone(TUNE[i], TUNE[i + 1], 80);
                Thread.sleep(TUNE[i + 1]);
            }
        } catch (Exception e) {
        }
        synchronized (SoundManager.class) {
            if (player == Thread.currentThread()) {
                player = null;
            }
        }
    }
}
