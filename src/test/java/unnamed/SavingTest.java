package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 18: options "s", progress "g", scores "hs", launches "pc" and purchases
 * "BubblePopperDeluxe_reg" come back after a restart.
 *
 * <p>One JVM runs one MIDlet and its record store lives in memory, so the restart is the
 * game's own start-up loading run again in the running MIDlet: the values in memory are
 * cleared, the cached trial screen and score table dropped, and DCWall is put back on its
 * first loading step. Loading then reads the registration, the options, the progress, the
 * scores and the launch counter from the records as it does on a real start.</p>
 */
public class SavingTest {
    @Test
    public void savedRecordsComeBackAfterARestart() throws Exception {
        Driver.toMainMenu(false);

        // Options: hints turned off in the settings, saved on leaving them
        Driver.choose(7);
        Driver.waitForScreen(5);
        assertEquals(1, Driver.screen(5).getValue(7));
        Driver.choose(7);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
        // Record "s" starts with a 4-byte int sound level, so byte 4 is the hints flag.
        assertEquals(0, AppResources.readRecord("s")[4]); // after the sound level: hints off

        // Progress and a purchase, saved by a paid result (reported by the test)
        GameState.normalBricks = 123;
        DCWall.bestDistance = 45;
        ((int[]) Driver.get(DCWall.class, "achievementState"))[3] = 2;
        // Mode 1 is current, so the paid result unlocks mode 1 and saves the purchase.
        GameMain.currentMode = 1;
        Driver.serially(() -> GameMain.purchaseDialog.onSmsResult(1));
        assertTrue(GameMain.mode1Unlocked);

        // A score, saved by the score table
        final HighScores scores = Driver.scores();
        // A score of 4321 goes in table 2, to be read back as its first entry after the restart.
        Driver.serially(() -> scores.insertScore(2, new int[] {4321}, null));

        // Restart: clear what is in memory and load again
        Driver.serially(() -> {
            // The whole reset runs in one serial step, so no frame sees the state half cleared.
            try {
                // Hints are forced back on, so finding them off later proves they were loaded from
                // "s".
                Driver.set(DCWall.class, "hintsEnabled", Boolean.TRUE);
                GameState.normalBricks = 0;
                DCWall.bestDistance = 0;
                ((int[]) Driver.get(DCWall.class, "achievementState"))[3] = 0;
                GameMain.mode1Unlocked = false;
                // The cached trial screen and score board are dropped, so loading builds them
                // again from the records.
                Driver.set(AppResources.class, "trialScreen", null);
                Driver.set(DCWall.class, "scoreBoard", null);
                Driver.set(DCWall.class, "phase", Integer.valueOf(0));
                ((int[]) Driver.get(DCWall.class, "stateFlags"))[1] = 0;
                // With phase 0 and state 0 the loading steps run from the start. They end on the
                // trial's form, state 8.
                DCWall.currentState = 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Driver.waitFor(() -> DCWall.currentState == 8, 30000);

        // Launches: the second launch is counted and shown
        assertArrayEquals(new byte[] {2}, AppResources.readRecord("pc"));
        final TrialScreen trial = AppResources.createTrialScreen();
        Driver.waitFor(() -> Driver.get(trial, "currentForm") != null, 5000);
        String form = Driver.rows(Driver.get(trial, "currentForm"))[1];
        assertTrue(form, form.contains("\u8fd8\u53ef\u542f\u52a89\u6b21"));
        Driver.pastTrial(false);

        // Options, progress, scores and the purchase are back
        assertFalse(Driver.hintsEnabled());
        assertEquals(0, Driver.screen(5).getValue(7));
        assertEquals(123, GameState.normalBricks);
        assertEquals(45, DCWall.bestDistance);
        assertEquals(2, ((int[]) Driver.get(DCWall.class, "achievementState"))[3]);
        assertEquals(4321, Driver.scores().getScores(2, 1)[0]);
        assertTrue(GameMain.mode1Unlocked);
        // The loaded purchase unlocks main menu row 2 again.
        assertFalse(((boolean[]) Driver.get(Driver.screen(2), "rowLocked"))[2]);
    }
}
