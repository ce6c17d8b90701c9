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
        GameMain.mode1Unlocked = true; // bought: the campaign row is open
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(1);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitFor(() -> DCWall.currentState == 2, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitFor(() -> DCWall.currentState == 10, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitForScreen(2);

        // the first launch starts level 1 at once, six lives
        Driver.choose(2);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(2, DCWall.gameMode);
        assertEquals(0, DCWall.currentLevel);
        assertEquals(6, GameState.lives);
        assertEquals(0, GameState.floorType);
        int[] level1 = bricksOfFloor0();
        assertTrue(level1.length > 0 && GameState.floors[0][2] > 0);
        toServe();

        // a cleared level adds 1000 and loads the next one from the level file
        int score = GameState.score;
        Driver.serially(() -> GameState.state = 8);
        Driver.waitFor(() -> DCWall.currentLevel == 1 && DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(1, GameState.levelsCleared);
        assertEquals(score + 1000, GameState.score);
        assertFalse(java.util.Arrays.equals(level1, bricksOfFloor0()));

        // pause, main menu (no confirmation in the campaign)
        toMenu();

        // the first time after the first launch asks about hints, then starts anew
        Driver.choose(2);
        Driver.waitForScreen(19);
        Driver.press(Driver.RIGHT_SOFT); // no hints
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(0, DCWall.currentLevel);
        assertFalse(((Boolean) Driver.get(DCWall.class, "hintsEnabled")).booleanValue());
        toMenu();

        // later: continue or start anew (28); continuing plays the saved level, the last a snake floor
        Driver.serially(() -> DCWall.currentLevel = 60); // as if 60 levels were cleared
        Driver.choose(2);
        Driver.waitForScreen(28);
        MenuScreen menu = Driver.screen(28);
        assertEquals(AppResources.formatString(AppResources.getString(210), new String[] {"0"}), rowText(menu, 0));
        assertEquals(AppResources.getString(65554), rowText(menu, 1));
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(60, DCWall.currentLevel);
        assertEquals(1, GameState.floorType); // snake
        assertEquals(1, GameState.floors[0][0]);
        toServe();

        // clearing level 61 ends the campaign: results, gauge, achievements, rewards, then the end page
        Driver.serially(() -> GameState.state = 8);
        Driver.waitForScreen(23);
        assertEquals(61, DCWall.currentLevel);
        Vector seen = new Vector();
        for (int i = 0; i < 20 && DCWall.currentScreen != 27; i++) {
            closeHints();
            seen.addElement(new Integer(DCWall.currentScreen));
            Driver.press(Driver.LEFT_SOFT);
            Driver.frames(5);
        }
        Driver.waitForScreen(27);
        assertTrue(seen.contains(new Integer(24)) && seen.contains(new Integer(29)) && seen.contains(new Integer(32)));
        assertEquals(AppResources.getString(65552), Driver.get(Driver.screen(27), "header"));
        assertEquals(0, DCWall.currentLevel);
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(2);
    }

    private static int[] bricksOfFloor0() {
        int[] out = new int[GameState.floors[0][1]];
        System.arraycopy(GameState.bricks, GameState.floors[0][7], out, 0, out.length);
        return out;
    }

    private static void toMenu() throws Exception {
        closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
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
