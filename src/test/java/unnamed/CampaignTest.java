package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 4: the campaign (behind the purchase), its levels, the continue / new menu and the campaign's end. */
public class CampaignTest {
    @Test
    public void campaignLoadsLevelsFromTheFileContinuesAtItsLevelAndEndsAfterTheSnakeLevel() throws Exception {
        Driver.start();
        // This must be set before the main menu is reached, or the campaign row is locked.
        GameMain.mode1Unlocked = true; // bought: the campaign row is open
        Driver.pastTrial(false);

        // the first launch starts level 1 at once, six lives
        Driver.choose(2);
        Driver.waitForPlay();
        assertEquals(2, DCWall.gameMode);
        assertEquals(0, DCWall.currentLevel);
        assertEquals(6, GameState.lives);
        assertEquals(0, GameState.floorType);
        int[] level1 = bricksOfFloor0();
        assertTrue(level1.length > 0 && GameState.floors[0][2] > 0);
        Driver.toServe();

        // a cleared level adds 1000 and loads the next one from the level file
        int score = GameState.score;
        // Setting state 8 in the event thread counts as clearing the level.
        Driver.serially(() -> GameState.state = 8);
        // State 1 is loading, so this waits until level 1 has been loaded and play has begun.
        Driver.waitFor(() -> DCWall.currentLevel == 1 && DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(1, GameState.levelsCleared);
        assertEquals(score + 1000, GameState.score);
        // The next level comes from the level file, so its bricks must differ from level 1's.
        assertFalse(java.util.Arrays.equals(level1, bricksOfFloor0()));

        // pause, main menu (no confirmation in the campaign)
        Driver.quitPlay();

        // the first time after the first launch asks about hints, then starts anew
        Driver.choose(2);
        Driver.waitForScreen(19);
        Driver.press(Driver.RIGHT_SOFT); // no hints
        Driver.waitForPlay();
        assertEquals(0, DCWall.currentLevel);
        assertFalse(Driver.hintsEnabled());
        Driver.quitPlay();

        // later: continue or start anew (28); continuing plays the saved level, the last a snake floor
        Driver.serially(() -> DCWall.currentLevel = 60); // as if 60 levels were cleared
        Driver.choose(2);
        Driver.waitForScreen(28);
        MenuScreen menu = Driver.screen(28);
        assertEquals(AppResources.formatString(AppResources.getString(210), new String[] {"0"}), Driver.rows(menu)[0]);
        assertEquals(AppResources.getString(65554), Driver.rows(menu)[1]);
        Driver.choose(0);
        Driver.waitForPlay();
        assertEquals(60, DCWall.currentLevel);
        assertEquals(1, GameState.floorType); // snake
        assertEquals(1, GameState.floors[0][0]);
        Driver.toServe();

        // clearing level 61 ends the campaign: results, gauge, achievements, rewards, then the end page
        Driver.serially(() -> GameState.state = 8);
        Driver.waitForScreen(23);
        assertEquals(61, DCWall.currentLevel);
        Vector seen = new Vector();
        // At most 20 pages are pressed through, with any hints closed on each. The order may vary,
        // so only the pages seen are checked.
        for (int i = 0; i < 20 && DCWall.currentScreen != 27; i++) {
            Driver.closeHints();
            seen.addElement(new Integer(DCWall.currentScreen));
            Driver.press(Driver.LEFT_SOFT);
            Driver.frames(5);
        }
        Driver.waitForScreen(27);
        assertTrue(seen.contains(new Integer(24)) && seen.contains(new Integer(29)) && seen.contains(new Integer(32)));
        assertEquals(AppResources.getString(65552), Driver.get(Driver.screen(27), "header"));
        // The campaign starts again from level 0 after its end.
        assertEquals(0, DCWall.currentLevel);
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(2);
    }

    /**
     * floors[0][1] is the floor's brick count, and floors[0][7] is where its bricks start in the
     * shared bricks array.
     */
    private static int[] bricksOfFloor0() {
        int[] out = new int[GameState.floors[0][1]];
        System.arraycopy(GameState.bricks, GameState.floors[0][7], out, 0, out.length);
        return out;
    }
}
