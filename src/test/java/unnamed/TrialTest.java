package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 2: the trial's launch counter, its forms, the play-time limit and the menu's trial entry. */
public class TrialTest {
    private static final String URL_MESSAGE = "following URL: ";

    @Test
    public void countsTheLaunchShowsItsFormsAndEndsPlayWhenThePlayTimeIsUp() throws Exception {
        List<String> urls = watchUrls();
        Driver.start();
        keepJvmWhenTheMidletEnds();

        // The launch is counted in "pc" and the first form tells the launches left
        assertArrayEquals(new byte[] {1}, AppResources.readRecord("pc"));
        TrialScreen trial = AppResources.createTrialScreen();
        Driver.waitFor(() -> Driver.get(trial, "currentForm") != null, 5000);
        assertSame(form(trial, 0), Driver.get(trial, "currentForm"));
        assertTrue(text(form(trial, 0)), text(form(trial, 0)).contains("\u8fd8\u53ef\u542f\u52a810\u6b21"));
        assertArrayEquals(new int[] {1, -1}, softKeys());
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(1);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitFor(() -> DCWall.currentState == 2, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitFor(() -> DCWall.currentState == 10, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitForScreen(2);

        // The menu's trial entry (row 0) opens the buy form; back returns to the menu
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 8 && Driver.get(trial, "currentForm") != null, 5000);
        assertSame(form(trial, 2), Driver.get(trial, "currentForm"));
        assertArrayEquals(new int[] {24, 5}, softKeys());
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);

        // Time spent outside play is not play time
        assertEquals(0, ((Integer) Driver.get(trial, "elapsedMs")).intValue());

        // Play time past the limit ends the game with the trial-over form: buy or exit
        Driver.set(trial, "timeoutMs", Integer.valueOf(1500));
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
        Driver.waitFor(() -> DCWall.currentState == 8 && Driver.get(trial, "currentForm") != null, 15000);
        assertSame(form(trial, 1), Driver.get(trial, "currentForm"));
        assertTrue(text(form(trial, 1)), text(form(trial, 1)).contains("\u8bd5\u73a9\u65f6\u95f4\u5df2\u5230"));
        assertArrayEquals(new int[] {24, 6}, softKeys());
        pressEndingKey(Driver.LEFT_SOFT);
        poll(() -> urls.contains("http://localhost:8080/buy") && GameMidlet.getInstance().quitting);
    }

    /** Headless MicroEmulator ends the JVM when the MIDlet ends; the test's JVM must live on. */
    private static void keepJvmWhenTheMidletEnds() throws Exception {
        Driver.set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
    }

    /** Presses a key that ends the MIDlet: no frames are waited for, as none may come. */
    private static void pressEndingKey(final int keyCode) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
        });
    }

    /** Waits for a condition without painting frames (the MIDlet may be gone). */
    private static void poll(Driver.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + DCWall.currentState + ", screen " + DCWall.currentScreen);
            }
            Thread.sleep(20);
        }
    }

    /** The addresses the MIDlet asks the device to open (MicroEmulator headless reports them as messages). */
    private static List<String> watchUrls() {
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener((level, title, text, t) -> {
            if (text != null && text.indexOf(URL_MESSAGE) >= 0) {
                urls.add(text.substring(text.indexOf(URL_MESSAGE) + URL_MESSAGE.length()));
            }
        });
        return urls;
    }

    private static int[] softKeys() throws Exception {
        return ((int[]) Driver.get(AppResources.class, "softKeys")).clone();
    }

    private static MenuScreen form(TrialScreen trial, int n) throws Exception {
        return ((MenuScreen[]) Driver.get(trial, "forms"))[n];
    }

    private static String text(MenuScreen form) throws Exception {
        StringBuffer all = new StringBuffer();
        String[] rows = (String[]) Driver.get(form, "rowText");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                all.append(rows[i]).append('|');
            }
        }
        return all.toString();
    }
}
