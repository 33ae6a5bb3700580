package UnderWorld;

import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameScreen;

/**
 * Starts the MIDlet once in MicroEmulator's headless runner, holds the game's own loop and steps
 * frames the way Game.run() makes them, with keys sent through the canvas.
 */
public class Harness {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, PAUSE = -6;
    static Game game;
    static GameScreen canvas;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "UnderWorld.Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        for (int i = 0; game.stateStep < 50; i++) {
            assertTrue("the game's own loop runs frames", i < 10000);
            Thread.sleep(1);
        }
        hold();
    }

    /** Pauses the loop and waits until its thread sleeps in run(), so that no frame runs there. */
    static void hold() throws InterruptedException {
        game.paused = true;
        while (true) {
            StackTraceElement[] stack = game.gameThread.getStackTrace();
            if (!game.gameThread.isAlive()
                    || stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run")) {
                return;
            }
            Thread.sleep(1);
        }
    }

    static void frame() {
        game.updateInput();
        game.updateState();
        canvas.firstPaint = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Holds a key for the given frames, then releases it for one. */
    static void press(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frame();
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key, 1);
        }
    }

    /** Steps frames until the game reaches the state, failing after the limit. */
    static void until(int stateStep, int limit) {
        for (int i = 0; game.stateStep != stateStep; i++) {
            if (i == limit) {
                throw new AssertionError("state " + game.stateStep + " after " + limit + " frames, not " + stateStep);
            }
            frame();
        }
    }

    /** Leaves any level as quitting does and opens the main menu of a new session. */
    static void mainMenu() {
        game.endGame();
        game.introDone = true;
        game.stateStep = 70;
        frames(2);
    }

    /** Chooses the first main-menu item (continue, or new game on level 0) and plays the level. */
    static void play(int level) {
        game.selectedLevel = level;
        game.spawnTimer = 0;
        mainMenu();
        press(FIRE);
        until(102, 10);
        while (game.playerState != 0) {
            frame();
        }
    }

    /** Puts the player standing at a point, facing right. */
    static void standAt(int x, int y) {
        game.playerX = x;
        game.playerY = y;
        game.facing = 1;
        game.stateStand();
        frames(12);
    }

    static byte[] savedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("uw.cfg", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
