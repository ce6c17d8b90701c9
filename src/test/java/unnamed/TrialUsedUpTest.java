package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Job 2, its rule: with the launches used up the trial offers only buy or exit. */
public class TrialUsedUpTest {
    /** DCWall, launched with the launch counter already at the limit (Trial-Launches 10). */
    public static class TenthLaunchDone extends DCWall {
        public TenthLaunchDone() {
            AppResources.writeRecord("pc", new byte[] {10});
        }
    }

    @Test
    public void launchesUsedUpLeaveOnlyBuyOrExit() throws Exception {
        startAfterTenLaunches();
        assertArrayEquals(new byte[] {11}, AppResources.readRecord("pc"));
        TrialScreen trial = AppResources.createTrialScreen();
        Driver.waitFor(() -> Driver.get(trial, "currentForm") != null, 5000);
        MenuScreen over = ((MenuScreen[]) Driver.get(trial, "forms"))[1];
        assertSame(over, Driver.get(trial, "currentForm"));
        String text = ((String[]) Driver.get(over, "rowText"))[1];
        assertTrue(text, text.contains("\u8bd5\u73a9\u6b21\u6570\u5df2\u7528\u5b8c"));
        assertArrayEquals(new int[] {24, 6}, (int[]) Driver.get(AppResources.class, "softKeys"));

        // No other key gets past the form
        Driver.press(Driver.FIRE);
        Driver.press(Driver.DOWN);
        Driver.press('5');
        assertEquals(8, DCWall.currentState);
        assertSame(over, Driver.get(trial, "currentForm"));
        assertFalse(GameMidlet.getInstance().quitting);

        // Exit ends the MIDlet
        final DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            display.keyPressed(Driver.RIGHT_SOFT);
            display.keyReleased(Driver.RIGHT_SOFT);
        });
        long end = System.currentTimeMillis() + 5000;
        while (!GameMidlet.getInstance().quitting && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GameMidlet.getInstance().quitting);
    }

    /** Driver.start() with the MIDlet above: the record is written before the trial reads it. */
    private static void startAfterTenLaunches() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "unnamed.TrialUsedUpTest$TenthLaunchDone", "--propertiesjad", "DCWall.jad"});
        Driver.set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
        Driver.set(Driver.class, "screen", Image.createImage(240, 320).getGraphics());
        Driver.waitFor(() -> DCWall.currentState == 8, 30000);
    }
}
