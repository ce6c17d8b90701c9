package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2, its rule: with the launches used up the trial offers only buy or exit. */
public class TrialUsedUpTest {
    /** DCWall, launched with the launch counter already at the limit (Trial-Launches 10). */
    public static class TenthLaunchDone extends DCWall {
        public TenthLaunchDone() {
            // Written in the constructor, before start-up loading reads "pc", so this launch
            // starts with the count at 10.
            AppResources.writeRecord("pc", new byte[] {10});
        }
    }

    @Test
    public void launchesUsedUpLeaveOnlyBuyOrExit() throws Exception {
        Driver.start(TenthLaunchDone.class);
        Driver.keepJvm();
        TrialScreen trial = AppResources.createTrialScreen();
        Driver.waitFor(() -> Driver.get(trial, "currentForm") != null, 5000);
        // forms[1] is the trial-over form, as in TrialTest.
        MenuScreen over = ((MenuScreen[]) Driver.get(trial, "forms"))[1];
        assertSame(over, Driver.get(trial, "currentForm"));
        String text = Driver.rows(over)[1];
        assertTrue(text, text.contains("\u8bd5\u73a9\u6b21\u6570\u5df2\u7528\u5b8c"));
        assertArrayEquals(new int[] {24, 6}, Driver.softKeys());

        // No other key gets past the form
        Driver.press(Driver.FIRE);
        Driver.press(Driver.DOWN);
        Driver.press('5');
        assertEquals(8, DCWall.currentState);
        assertSame(over, Driver.get(trial, "currentForm"));
        assertFalse(GameMidlet.getInstance().quitting);

        // Exit ends the MIDlet
        Driver.pressEnding(Driver.RIGHT_SOFT);
        Driver.poll(() -> GameMidlet.getInstance().quitting, 5000);
    }
}
