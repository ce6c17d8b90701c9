package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 5: time mode behind the purchase, its difficulty menu, the clock, and its results. */
public class TimeModeTest {
    @Test
    public void lockedModesDoNothingThenTimeModeRunsItsClockDownToItsResults() throws Exception {
        Driver.toMainMenu(false);
        // without the purchase, campaign, time and floors rows do nothing
        for (int row = 2; row <= 4; row++) {
            Driver.choose(row);
            Driver.frames(10);
            assertEquals(1, DCWall.currentState);
            assertEquals(2, DCWall.currentScreen);
            assertEquals(-1, DCWall.gameMode);
        }

        // bought: the rows open once the menu is shown again
        GameMain.mode1Unlocked = true;
        Driver.choose(7);
        Driver.waitForScreen(5);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
        Driver.choose(3);
        Driver.waitForScreen(20);
        assertEquals(3, DCWall.gameMode);

        // difficulty menu: no "continue" row, the harder rows locked until rewarded
        MenuScreen menu = Driver.screen(20);
        assertEquals(-1, ((int[]) Driver.get(menu, "rowKind"))[0]);
        assertEquals(AppResources.getString(200), rowText(menu, 1));
        Driver.choose(2);
        Driver.frames(10);
        assertEquals(20, DCWall.currentScreen);
        assertEquals(1, DCWall.currentState);
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(1, DCWall.difficulty);
        assertEquals(2, GameState.gameType);
        toServe();

        // the clock runs once the ball is served
        int time = GameState.timeLeft;
        Driver.frames(20);
        assertEquals(time, GameState.timeLeft);
        hold(Driver.FIRE, 100);
        Driver.waitFor(() -> GameState.timeLeft < time - 2 || DCWall.currentState != 3, 10000);

        // out of time: results with the seconds played, entered in the time table
        Driver.serially(() -> GameState.timeLeft = 1);
        Driver.waitForScreen(23);
        int seconds = ((Integer) Driver.get(DCWall.class, "timeMillis")).intValue() / 1000;
        assertTrue(seconds > 0);
        assertEquals(AppResources.getString(65588), Driver.get(Driver.screen(23), "header"));
        assertEquals(AppResources.formatString(AppResources.getString(65589), new String[] {"" + seconds}),
            rowText(Driver.screen(23), 0));
        assertEquals(seconds, ((HighScores) Driver.get(DCWall.class, "scoreBoard")).getScores(3, 1)[0]);

        // gauge, then the retry page; its left soft key plays again
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(24);
        closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(25);
        assertEquals(AppResources.getString(193), Driver.get(Driver.screen(25), "header"));
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertTrue(((Integer) Driver.get(DCWall.class, "timeMillis")).intValue() < 2000); // the clock starts over
        assertTrue(GameState.timeLeft > 300);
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

    private static String rowText(MenuScreen menu, int row) throws Exception {
        return ((String[]) Driver.get(menu, "rowText"))[row];
    }
}
