package bouncy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, in the test's own class loader, and sends it
 * the phone's keys. Surefire starts a new JVM for each test class, so each class starts the game
 * as a phone does.
 */
final class Phone {
    /** key codes as the phone sends them */
    static final int SELECT = -6, BACK = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';

    /** BouncyMIDlet's screens */
    static final int TITLE = 1, MENU = 2, HELP = 3, SCORES = 4, SETTINGS = 5, GAME_OVER = 6,
            NAME_ENTRY = 7, LEVEL_START = 8, CONFIRM_CLEAR = 9, MODE_PLAY = 10, MODE_SCORES = 11;

    private Phone() {
    }

    static SoundCanvas canvas() {
        return (SoundCanvas) BouncyMIDlet.canvas;
    }

    /** Starts the MIDlet on record stores kept in files, which outlive the start as a phone's do. */
    static void start() {
        // --usesystemclassloader makes the MIDlet's statics the same ones the tests read and set
        // as BouncyMIDlet fields.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "bouncy.BouncyMIDlet"});
    }

    /** Starts the MIDlet on empty record stores and goes through the intro and title to the menu. */
    static void toMenu() {
        // Run first, so no kept game, scores or settings from an earlier start carry over.
        deleteStores();
        start();
        waitFor(() -> screen() == TITLE, "the title");
        press(SELECT);
        assertScreen(MENU);
        painted();
    }

    /** Asks for a paint and waits until the current screen has had its first one. */
    static void painted() {
        canvas().repaint();
        // freshScreen is cleared only by a paint, so this fails on a screen that never draws.
        waitFor(() -> !BouncyMIDlet.freshScreen, "the screen's first paint");
    }

    static void deleteStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Depth-first because File.delete does not remove a non-empty directory; listFiles returns
     * null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Presses and releases a key. */
    static void press(int keyCode) {
        // Each half waits for the event thread, so the release never overtakes the press.
        down(keyCode);
        up(keyCode);
    }

    /** Key events reach the canvas through MicroEmulator's event thread, as the phone's keys do. */
    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    static void up(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    /** Waits until the event thread has handled every event sent before. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues behind the key events sent before it; the 10 s limit turns a hung
        // event thread into a failure instead of a hang.
        Display.getDisplay(midlet()).callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                fail("the event thread is stuck");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    static int screen() {
        // The cast requires screen to be an int field; gameMode and scoreMode come back as Byte.
        return (Integer) get("screen");
    }

    static void assertScreen(int expected) {
        assertEquals(expected, screen());
    }

    static String selected() {
        return (String) get("selectedItem");
    }

    static BouncyMIDlet midlet() {
        return (BouncyMIDlet) get("instance");
    }

    /** Starts a new game in the given mode (0 survival, 1 time attack) on seeded random numbers. */
    static void newGame(int mode) {
        // Seed 7 makes the spawned balls and items the same on every run.
        BouncyMIDlet.random.setSeed(7);
        press(SELECT);
        assertScreen(MODE_PLAY);
        // The mode menu opens on the mode used last; with two modes, one DOWN switches.
        if (((Byte) get("gameMode")) != mode) {
            press(DOWN);
        }
        press(SELECT);
        assertScreen(LEVEL_START);
        press(SELECT);
    }

    /** Stops the game thread so that the test steps the game with tick(). */
    static void hold() {
        // The pause lets a tick already under way finish before the test steps the game.
        BouncyMIDlet.stopThreads();
        pause(200);
    }

    /** Puts an item of the given kind on Bouncy and steps the game once; returns what is left falling. */
    static Sprite touch(int kind) {
        // Type 2 is the falling-item type here; balls are built with type 1.
        Sprite item = new Sprite(2, kind);
        item.xPos = BouncyMIDlet.player.xPos;
        item.yPos = BouncyMIDlet.player.yPos;
        BouncyMIDlet.special = item;
        ticks(1);
        return BouncyMIDlet.special;
    }

    /** Puts ball A on Bouncy, both at rest in the air, and steps the game once. */
    static void hitByBall() {
        Sprite player = BouncyMIDlet.player, ball = BouncyMIDlet.ballA;
        // All speeds are zero so the tick's movement cannot separate the two before the hit check.
        player.xSpeed = player.ySpeed = ball.ySpeed = ball.xSpeed = 0;
        // setYPos takes pixels, while xPos is in 1/64 pixel (60 px is 3840), so copying xPos puts
        // both at the same x.
        player.setYPos(60);
        ball.setYPos(60);
        ball.xPos = player.xPos;
        ticks(1);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            midlet().tick();
        }
    }

    static Object get(String name) {
        try {
            // Static fields only: an instance field with a null object throws
            // NullPointerException, which the catch does not handle.
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = BouncyMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 20 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
