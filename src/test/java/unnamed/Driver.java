package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs DCWall in MicroEmulator's headless mode inside the test JVM (one MIDlet a test class:
 * Surefire forks a JVM a class) and plays it as a player would: the screen is painted through
 * the display, keys are pressed on it.
 */
final class Driver {
    /**
     * Negative codes are the soft and navigation keys as the emulator passes them to the canvas.
     * Digit keys are pressed as their character codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * An off-screen target that frames are painted onto.
     */
    private static Graphics screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Body {
        void run() throws Exception;
    }

    /** Starts the MIDlet and waits for the trial's first form, the end of loading. */
    static void start() throws Exception {
        start(DCWall.class);
    }

    /** start() with another MIDlet class (a DCWall of the test's own). */
    static void start(Class<?> midlet) throws Exception {
        // The system class loader makes DCWall's static fields the same ones the tests read and
        // write. 240 x 320 matches the images the tests paint.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            midlet.getName(), "--propertiesjad", "DCWall.jad"});
        screen = Image.createImage(240, 320).getGraphics();
        // State 8 is the trial's first form, reached only when loading has finished.
        waitFor(() -> DCWall.currentState == 8, 30000);
    }

    /** Starts the MIDlet and goes on, answering the trial form and the sound question, to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        pastTrial(sound);
    }

    /** From the trial's first form on to the main menu. */
    static void pastTrial(boolean sound) throws Exception {
        press(LEFT_SOFT);
        waitFor(() -> DCWall.currentState == 1 && DCWall.currentScreen == 1, 5000);
        pastSound(sound);
    }

    /** From the sound question (screen 1) on, through the splash and the title, to the main menu. */
    static void pastSound(boolean sound) throws Exception {
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> DCWall.currentState == 2, 5000);
        press(FIRE);
        waitFor(() -> DCWall.currentState == 10, 5000);
        press(FIRE);
        waitForScreen(2);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    /** Runs r in the MIDlet's event thread, between two frames, and waits for it. */
    static void serially(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // countDown sits in finally, so a throwing r still releases the waiting thread. What r
        // throws stays on the event thread; onUi passes it on.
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
        // The press and the release each wait for the event thread, so the game sees them as two
        // separate events.
        serially(() -> display().keyPressed(keyCode));
        serially(() -> display().keyReleased(keyCode));
        frames(6);
    }

    /**
     * Presses a key and paints the frame that takes it, in one turn of the MIDlet's event thread
     * (inside onUi): what another thread answers later can't come between the key and what follows.
     */
    static void pressNow(int keyCode) {
        // This calls the game directly with no callSerially, so it is only right inside onUi, on
        // the event thread.
        GameMidlet.getInstance().handleInput(keyCode, 0);
        display().paint(screen);
    }

    /** Presses a key that may end the MIDlet: no frames are waited for, as none may come. */
    static void pressEnding(final int keyCode) {
        // The display is fetched before the MIDlet can end. The key events are queued without
        // waiting, since they may never be run.
        final DisplayAccess display = display();
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
        });
    }

    /** Holds a key down for ms milliseconds of frames. */
    static void hold(final int key, long ms) throws Exception {
        serially(() -> display().keyPressed(key));
        // The hold is measured in wall-clock time, so the number of frames depends on how fast
        // they paint.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            frame();
        }
        serially(() -> display().keyReleased(key));
        frames(2);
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
            // A condition that holds at once paints no frame at all. The timeout reports state and
            // screen to show where play stopped.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + DCWall.currentState + ", screen " + DCWall.currentScreen);
            }
            frame();
        }
    }

    static void waitForScreen(final int n) throws Exception {
        // A screen number counts only in menu state 1.
        waitFor(() -> DCWall.currentState == 1 && DCWall.currentScreen == n, 10000);
    }

    /** Waits for a purchase page to close and the screen under it (current all along) to be opened again. */
    static void waitForPageClosed() throws Exception {
        // -1 means no screen is waiting to be reopened.
        waitFor(() -> feePage() == 0 && getInt(DCWall.class, "requestedScreen") == -1, 5000);
    }

    /** Waits for a condition without painting frames (the MIDlet may be gone). */
    static void poll(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + DCWall.currentState + ", screen " + DCWall.currentScreen);
            }
            Thread.sleep(20);
        }
    }

    /** Runs body in the MIDlet's event thread, between frames, and passes on what it throws. */
    static void onUi(final Body body) throws Exception {
        // Carries what body throws out of the event thread to the calling thread.
        final Throwable[] thrown = new Throwable[1];
        serially(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        }
        if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** Headless MicroEmulator ends the JVM when the MIDlet ends; the test's JVM must live on. */
    static void keepJvm() throws Exception {
        set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
    }

    /** The addresses the MIDlet asks the device to open (MicroEmulator headless reports them as messages). */
    static List<String> watchUrls() {
        final String prefix = "following URL: ";
        // Synchronized, since messages may arrive on another thread while the test reads the list.
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener((level, title, text, t) -> {
            if (text != null && text.indexOf(prefix) >= 0) {
                urls.add(text.substring(text.indexOf(prefix) + prefix.length()));
            }
        });
        return urls;
    }

    /** Waits for a game in play (past its loading step). */
    static void waitForPlay() throws Exception {
        // State 1 is a game still loading.
        waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
    }

    static boolean popup() throws Exception {
        return ((Boolean) get(DCWall.class, "popupVisible")).booleanValue();
    }

    static String popupText() throws Exception {
        return rows(get(DCWall.class, "popupMenu"))[0];
    }

    static void closeHints() throws Exception {
        // At most 10 presses, so a popup that keeps coming back cannot loop forever.
        for (int i = 0; i < 10 && popup(); i++) {
            press(LEFT_SOFT);
        }
    }

    static int countdown() throws Exception {
        return getInt(DCWall.class, "countdownMs");
    }

    static boolean hintsEnabled() throws Exception {
        return ((Boolean) get(DCWall.class, "hintsEnabled")).booleanValue();
    }

    /** The soft keys' commands now published (left, right), a copy. */
    static int[] softKeys() throws Exception {
        // A copy, so a later change by the MIDlet does not alter what the caller holds.
        return ((int[]) get(AppResources.class, "softKeys")).clone();
    }

    static HighScores scores() throws Exception {
        return (HighScores) get(DCWall.class, "scoreBoard");
    }

    static int feePage() throws Exception {
        return ((Integer) call(DCWall.class, "feePage")).intValue();
    }

    /** Closes hints, skips the countdown and the intro, until the ball waits on the paddle (for a few frames running). */
    static void toServe() throws Exception {
        // Ready must hold more than 5 checks running, because a hint or countdown can start just
        // after the ball lands on the paddle.
        final int[] calm = {0};
        waitFor(() -> {
            closeHints();
            // State 12 is the floors' scroll, which FIRE skips like the countdown.
            if (countdown() > 0 || GameState.state == 12) {
                press(FIRE); // skips the countdown or the floors' scroll
            }
            boolean ready = DCWall.currentState == 3 && GameState.state == 4 && !popup() && countdown() <= 0
                && GameState.balls[0][1] == 18;
            calm[0] = ready ? calm[0] + 1 : 0;
            return calm[0] > 5;
        }, 20000);
    }

    /** One move of a player: serves, then keeps the paddle under the ball (or away from it). */
    static void play(boolean catchBall) throws Exception {
        closeHints();
        if (DCWall.currentState != 3 || GameState.state != 4) {
            frame();
        } else if (GameState.balls[0][1] == 18 || GameState.balls[0][1] == 17) {
            hold(FIRE, 100);
        } else {
            int ball = GameState.balls[0][4];
            // The paddle's position plus half of paddles[0][14] is the point the ball is steered
            // against.
            int centre = GameState.paddles[0][4] + GameState.paddles[0][14] / 2;
            if (catchBall) {
                // A gap of 200 or less counts as under the ball, so the paddle does not jitter.
                if (Math.abs(ball - centre) > 200) {
                    hold(ball < centre ? LEFT : RIGHT, 60);
                } else {
                    frame();
                }
            } else {
                // gridWidth * 270 / 2 is taken as the middle of the field, and the paddle moves to
                // the half the ball is not in.
                hold(ball < GameState.gridWidth * 270 / 2 ? RIGHT : LEFT, 100);
            }
        }
    }

    /** Plays, keeping the paddle away from the ball, until the game ends in its results (screen 23). */
    static void playToResults() throws Exception {
        waitFor(() -> {
            play(false);
            return DCWall.currentState != 3;
        }, 60000);
        waitForScreen(23);
    }

    /** From the results (23) by the experience gauge (24) to the retry page (25). */
    static void toRetry() throws Exception {
        press(LEFT_SOFT);
        waitForScreen(24);
        closeHints();
        press(LEFT_SOFT);
        waitForScreen(25);
    }

    /** Pauses the game in play: the pause menu (screen 4). */
    static void pause() throws Exception {
        press(LEFT_SOFT);
        waitForScreen(4);
    }

    /** From play to the main menu by the pause menu, where no confirmation is asked. */
    static void quitPlay() throws Exception {
        closeHints();
        pause();
        press(RIGHT_SOFT);
        waitForScreen(2);
    }

    /** Moves the cursor of the current menu onto row `row` (by key presses) and fires it. */
    static void choose(int row) throws Exception {
        // The menu object is fetched once, and its cursor field is read again after each press.
        MenuScreen menu = screen(DCWall.currentScreen);
        // At most 20 DOWN presses. A row the cursor never lands on fails loudly instead of firing
        // the wrong row.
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
        return getInt(menu, "cursor");
    }

    /** A menu's rows' texts. */
    static String[] rows(Object menu) throws Exception {
        return (String[]) get(menu, "rowText");
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    /** Calls a private static method of c by its name and number of arguments. */
    static Object call(Class<?> c, String name, Object... args) throws Exception {
        // The first method matching the name and argument count is used. int arguments arrive
        // boxed and invoke unboxes them.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class as owner means a static field, read with no instance.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, never its superclasses.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
