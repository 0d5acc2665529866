import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless host (memory RMS), once per test JVM. */
public final class GameHost {
    private static boolean started;

    /** Starts the MIDlet and waits for the sound prompt. */
    public static synchronized void start() {
        // Runs once per JVM, and later tests reuse the running MIDlet.
        if (started) {
            return;
        }
        started = true;
        // The emulator runs on its own thread so this method can return and poll.
        new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"})).start();
        waitFor(() -> MainGameCanvas.screenState == 21 && GameMidlet.screen.isShown());
    }

    /** Starts the MIDlet, answers the sound prompt (sound off) and waits for the main menu. */
    public static synchronized void boot() {
        start();
        if (MainGameCanvas.screenState == 21) {
            // The sound prompt is answered with key -7, which the class comment says leaves sound
            // off.
            key(-7);
        } else if (MainGameCanvas.screenState != 4 || !GameMidlet.screen.isShown()) {
            // Pauses the world before switching screens from wherever a previous test left off.
            pause();
            GameMidlet.screen.showMainMenu();
        }
        waitFor(() -> MainGameCanvas.screenState == 4);
    }

    // Stops the game thread's updates and paints of the world for a while
    private static void pause() {
        // Screen states other than 6 and 22 stop enemy updates. The 50 ms sleep lets a running
        // frame finish.
        MainGameCanvas.screenState = 0;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void key(int keyCode) {
        // Press and release run on the test thread, so the effect is visible as soon as this
        // returns.
        GameMidlet.screen.keyPressed(keyCode);
        GameMidlet.screen.keyReleased(keyCode);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts a fresh game on the level, as a new game does, and plays it (screenState 6). */
    public static void playLevel(int level) {
        boot();
        pause(); // no update or paint of the old world while the new one is built
        MainGameCanvas.gameWorld = new LevelManager();
        MainGameCanvas.gameWorld.levelIndex = level;
        MainGameCanvas.gameWorld.player.lives = 3;
        MainGameCanvas.gameWorld.player.health = 20;
        // Levels 0..3 start with energy -1.
        MainGameCanvas.gameWorld.player.energy = level > 3 ? 10 : -1;
        GameMidlet.screen.resumeAt(false, -1);
        // Set last, once the new world is complete.
        MainGameCanvas.screenState = 6;
    }
}
