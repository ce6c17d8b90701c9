package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: floors mode behind the purchase, its difficulty menu, lives, and its results. */
public class FloorsModeTest {
    @Test
    public void floorsModeEndsWithTheLastLifeInResultsWithTheFloorReached() throws Exception {
        Driver.start();
        GameMain.mode1Unlocked = true; // bought: the floors row is open
        Driver.pastTrial(false);
        Driver.choose(4);
        Driver.waitForScreen(20);
        // Row 4 leads to screen 20, the difficulty menu, with game mode 4, floors.
        assertEquals(4, DCWall.gameMode);
        Driver.choose(1);
        Driver.waitForPlay();
        // A floors game is game type 3 and starts with five lives.
        assertEquals(3, GameState.gameType);
        assertEquals(5, GameState.lives);
        Driver.toServe();

        // a lost ball costs a life; the last one ends the game
        Driver.waitFor(() -> {
            Driver.play(false);
            return GameState.lives < 5;
        }, 60000);
        // Set on the event thread, so the next lost ball ends the game without losing four more.
        Driver.serially(() -> GameState.lives = 1);
        Driver.playToResults();
        // Floors are shown from 1: floorBase 0 and current floor 2 gives floor 3.
        int floor = DCWall.floorBase + GameState.currentFloor + 1;
        assertTrue(floor >= 1);
        assertEquals(AppResources.getString(65590), Driver.get(Driver.screen(23), "header"));
        assertEquals(AppResources.formatString(AppResources.getString(65591), new String[] {"" + floor}),
            Driver.rows(Driver.screen(23))[0]);
        // The results store the floor reached as the first score for mode 4 at the chosen
        // difficulty.
        assertEquals(floor, Driver.scores().getScores(4, 1)[0]);

        // gauge, then the retry page; its right soft key goes back to the main menu
        Driver.toRetry();
        assertEquals(AppResources.getString(194), Driver.get(Driver.screen(25), "header"));
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
    }
}
