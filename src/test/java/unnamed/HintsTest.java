package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 19: hints in play show once each while on, hold the game until closed, and show again after the setting changes. */
public class HintsTest {
    @Test
    public void aHintShowsOnceWhileHintsAreOnAndAgainAfterTheSettingChanges() throws Exception {
        Driver.toMainMenu(false);
        Driver.choose(1); // the first launch turns hints on
        Driver.waitFor(() -> {
            if (GameState.state == 12) {
                Driver.press(Driver.FIRE); // skips the floors' scroll
            }
            return DCWall.currentState == 3 && popup();
        }, 30000);
        // classic mode's hint
        assertEquals(AppResources.getString(4), hintText());
        assertTrue(hintShown(2));

        // the game stands still under the hint; the left soft key closes it, not the pause menu
        int x = GameState.paddles[0][4];
        hold(Driver.RIGHT, 300);
        assertEquals(x, GameState.paddles[0][4]);
        assertTrue(popup());
        Driver.press(Driver.LEFT_SOFT);
        assertFalse(popup());
        assertEquals(3, DCWall.currentState);

        // once: it doesn't come back
        toServe();
        Driver.frames(30);
        assertFalse(popup());

        // hints off: changing the setting clears the shown marks, but nothing shows while off
        setHints(0);
        assertFalse(hintShown(2));
        toServe();
        Driver.frames(30);
        assertFalse(popup());

        // hints on again: the hint shows again
        setHints(1);
        Driver.waitFor(() -> popup(), 10000);
        assertEquals(AppResources.getString(4), hintText());
    }

    /** Pauses, sets the pause menu's hints row, resumes. */
    private static void setHints(int value) throws Exception {
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        Driver.choose(7);
        assertEquals(value, Driver.screen(4).getValue(7));
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
    }

    private static String hintText() throws Exception {
        return ((String[]) Driver.get(Driver.get(DCWall.class, "popupMenu"), "rowText"))[0];
    }

    private static boolean hintShown(int n) throws Exception {
        return ((boolean[]) Driver.get(DCWall.class, "hintShown"))[n];
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    /** Holds a key down for ms milliseconds of frames. */
    private static void hold(final int key, long ms) throws Exception {
        Driver.serially(() -> display().keyPressed(key));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Driver.frame();
        }
        Driver.serially(() -> display().keyReleased(key));
        Driver.frames(2);
    }

    private static boolean popup() throws Exception {
        return ((Boolean) Driver.get(DCWall.class, "popupVisible")).booleanValue();
    }

    private static void closeHints() throws Exception {
        for (int i = 0; i < 10 && popup(); i++) {
            Driver.press(Driver.LEFT_SOFT);
        }
    }

    private static int countdown() throws Exception {
        return ((Integer) Driver.get(DCWall.class, "countdownMs")).intValue();
    }

    /** Closes hints, skips the countdown and the intro, until the ball waits on the paddle (for a few frames running). */
    private static void toServe() throws Exception {
        final int[] calm = {0};
        Driver.waitFor(() -> {
            closeHints();
            if (countdown() > 0 || GameState.state == 12) {
                Driver.press(Driver.FIRE); // skips the countdown or the floors' scroll
            }
            boolean ready = DCWall.currentState == 3 && GameState.state == 4 && !popup() && countdown() <= 0
                && GameState.balls[0][1] == 18;
            calm[0] = ready ? calm[0] + 1 : 0;
            return calm[0] > 5;
        }, 20000);
    }
}
