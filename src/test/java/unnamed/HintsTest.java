package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19: hints in play show once each while on, hold the game until closed, and show again after the setting changes. */
public class HintsTest {
    @Test
    public void aHintShowsOnceWhileHintsAreOnAndAgainAfterTheSettingChanges() throws Exception {
        Driver.toMainMenu(false);
        Driver.choose(1); // the first launch turns hints on
        // The floors' scroll (state 12) can come first, so FIRE is pressed on each poll until play
        // (state 3) shows a popup.
        Driver.waitFor(() -> {
            if (GameState.state == 12) {
                Driver.press(Driver.FIRE); // skips the floors' scroll
            }
            return DCWall.currentState == 3 && Driver.popup();
        }, 30000);
        // classic mode's hint
        assertEquals(AppResources.getString(4), Driver.popupText());
        assertTrue(hintShown(2));

        // the game stands still under the hint; the left soft key closes it, not the pause menu
        int x = GameState.paddles[0][4];
        Driver.hold(Driver.RIGHT, 300);
        assertEquals(x, GameState.paddles[0][4]);
        assertTrue(Driver.popup());
        Driver.press(Driver.LEFT_SOFT);
        assertFalse(Driver.popup());
        assertEquals(3, DCWall.currentState);

        // once: it doesn't come back
        Driver.toServe();
        Driver.frames(30);
        assertFalse(Driver.popup());

        // hints off: changing the setting clears the shown marks, but nothing shows while off
        setHints(0);
        assertFalse(hintShown(2));
        Driver.toServe();
        Driver.frames(30);
        assertFalse(Driver.popup());

        // hints on again: the hint shows again
        setHints(1);
        // With hints back on, the marks cleared earlier let the same hint show without another
        // serve.
        Driver.waitFor(Driver::popup, 10000);
        assertEquals(AppResources.getString(4), Driver.popupText());
    }

    /** Pauses, sets the pause menu's hints row, resumes. */
    private static void setHints(int value) throws Exception {
        Driver.pause();
        Driver.choose(7);
        // Choosing row 7 must leave it at value; the callers pass 0 while hints are on and 1 while
        // they are off.
        assertEquals(value, Driver.screen(4).getValue(7));
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
    }

    private static boolean hintShown(int n) throws Exception {
        return ((boolean[]) Driver.get(DCWall.class, "hintShown"))[n];
    }
}
