package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: time mode behind the purchase, its difficulty menu, the clock, and its results. */
public class TimeModeTest {
    @Test
    public void boughtTimeModeRunsItsClockDownToItsResults() throws Exception {
        Driver.toMainMenu(false);
        // bought: the locked rows open once the menu is shown again
        GameMain.mode1Unlocked = true;
        // Opening and leaving the settings shows the main menu again, which applies the unlock.
        Driver.choose(7);
        Driver.waitForScreen(5);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
        Driver.choose(3);
        Driver.waitForScreen(20);
        assertEquals(3, DCWall.gameMode);

        // difficulty menu: no "continue" row
        MenuScreen menu = Driver.screen(20);
        assertEquals(-1, ((int[]) Driver.get(menu, "rowKind"))[0]);
        assertEquals(AppResources.getString(200), Driver.rows(menu)[1]);
        Driver.choose(1);
        Driver.waitForPlay();
        assertEquals(1, DCWall.difficulty);
        assertEquals(2, GameState.gameType);
        Driver.toServe();

        // the clock runs once the ball is served
        int time = GameState.timeLeft;
        // Twenty frames without serving leave the clock unchanged.
        Driver.frames(20);
        assertEquals(time, GameState.timeLeft);
        Driver.hold(Driver.FIRE, 100);
        // (a hint that comes up stops the game, and a lost ball back on the paddle the clock:
        // Driver.play closes the one and serves the other)
        Driver.waitFor(() -> {
            Driver.play(true);
            // Done once the clock has dropped by more than 2, or play has left state 3.
            return GameState.timeLeft < time - 2 || DCWall.currentState != 3;
        }, 10000);

        // out of time: results with the seconds played, entered in the time table
        Driver.serially(() -> GameState.timeLeft = 1);
        Driver.playToResults();
        // Integer division truncates: a timeMillis of 12345 gives 12 seconds.
        int seconds = Driver.getInt(DCWall.class, "timeMillis") / 1000;
        assertTrue(seconds > 0);
        assertEquals(AppResources.getString(65588), Driver.get(Driver.screen(23), "header"));
        assertEquals(AppResources.formatString(AppResources.getString(65589), new String[] {"" + seconds}),
            Driver.rows(Driver.screen(23))[0]);
        // Table 3 holds the time results. Its first entry must be these seconds.
        assertEquals(seconds, Driver.scores().getScores(3, 1)[0]);

        // gauge, then the retry page; its left soft key plays again
        Driver.toRetry();
        assertEquals(AppResources.getString(193), Driver.get(Driver.screen(25), "header"));
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForPlay();
        // A timeMillis below 2000 and a full timeLeft show that the clock started over instead of
        // carrying on.
        assertTrue(Driver.getInt(DCWall.class, "timeMillis") < 2000); // the clock starts over
        assertTrue(GameState.timeLeft > 300);
    }
}
