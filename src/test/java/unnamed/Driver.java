package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs DCWall in MicroEmulator's headless mode inside the test JVM (one MIDlet a test class:
 * Surefire forks a JVM a class) and plays it as a player would: the screen is painted through
 * the display, keys are pressed on it.
 */
final class Driver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Graphics screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the trial's first form, the end of loading. */
    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "unnamed.DCWall", "--propertiesjad", "DCWall.jad"});
        screen = Image.createImage(240, 320).getGraphics();
        waitFor(() -> DCWall.currentState == 8, 30000);
    }

    /** Starts the MIDlet and goes on, answering the trial form and the sound question, to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        press(LEFT_SOFT);
        waitFor(() -> DCWall.currentState == 1 && DCWall.currentScreen == 1, 5000);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> DCWall.currentState == 2, 5000);
        press(FIRE);
        waitFor(() -> DCWall.currentState == 10, 5000);
        press(FIRE);
        waitForScreen(2);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    /** Runs r in the MIDlet's event thread, between two frames, and waits for it. */
    static void serially(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    /** Paints one frame of the current screen. */
    static void frame() throws InterruptedException {
        serially(() -> display().paint(screen));
        Thread.sleep(5);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(final int keyCode) throws Exception {
        serially(() -> display().keyPressed(keyCode));
        serially(() -> display().keyReleased(keyCode));
        frames(6);
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            frame();
            Thread.sleep(10);
        }
    }

    static void waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + DCWall.currentState + ", screen " + DCWall.currentScreen);
            }
            frame();
        }
    }

    static void waitForScreen(final int n) throws Exception {
        waitFor(() -> DCWall.currentState == 1 && DCWall.currentScreen == n, 10000);
    }

    /** Moves the cursor of the current menu onto row `row` (by key presses) and fires it. */
    static void choose(int row) throws Exception {
        MenuScreen menu = screen(DCWall.currentScreen);
        for (int i = 0; i < 20 && cursor(menu) != row; i++) {
            press(DOWN);
        }
        if (cursor(menu) != row) {
            throw new AssertionError("row " + row + " can't be reached");
        }
        press(FIRE);
    }

    static MenuScreen screen(int n) throws Exception {
        return ((MenuScreen[]) get(DCWall.class, "screens"))[n];
    }

    static int cursor(MenuScreen menu) throws Exception {
        return ((Integer) get(menu, "cursor")).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }
}
