package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the high scores (main menu action 103, state 5) and HighScores' insertion rule. */
public class HighScoresTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.toMainMenu(false);
    }

    @Test
    public void highScoresListTheTablesThenShowOneTablesBest() throws Exception {
        Driver.waitForScreen(2);
        final HighScores board = Driver.scores();
        // The score goes in before the menu is chosen, so the table page built afterwards already
        // holds the 42.
        Driver.serially(() -> board.insertScore(3, new int[] {42}, null)); // a time-mode round of 42 s
        Driver.choose(6);
        Driver.waitFor(() -> DCWall.currentState == 5 && shown() != null, 5000);
        final MenuScreen tables = shown();
        // every table but the campaign's (1) is listed
        assertEquals(text(65556), Driver.rows(tables)[0]);
        assertNull(Driver.rows(tables)[1]);
        assertEquals(text(65559), Driver.rows(tables)[3]);

        // At most five presses, so a cursor that never reaches row 3 fails the assert below
        // instead of looping forever.
        for (int i = 0; i < 5 && Driver.cursor(tables) != 3; i++) {
            Driver.press(Driver.DOWN);
        }
        assertEquals(3, Driver.cursor(tables));
        Driver.press(Driver.FIRE);
        Driver.waitFor(() -> shown() != tables, 5000);
        assertEquals(text(65559), Driver.get(shown(), "header"));
        assertEquals("1. 42 ", Driver.rows(shown())[0]);

        Driver.press(Driver.RIGHT_SOFT); // back to the list
        Driver.waitFor(() -> shown() == tables, 5000);
        Driver.press(Driver.RIGHT_SOFT); // back to the main menu
        Driver.waitForScreen(2);
    }

    @Test
    public void aHigherScoreReplacesTheBestALowerOneDoesNot() throws Exception {
        final HighScores board = Driver.scores();
        // The test works from whatever best table 4 already holds, so earlier tests or saved
        // scores don't change its outcome.
        final int best = board.getScores(4, 1)[0];
        Driver.serially(() -> board.insertScore(4, new int[] {best + 10}, null));
        assertEquals(best + 10, board.getScores(4, 1)[0]);
        // best + 5 beats the old best but not best + 10, so the top entry must stay best + 10.
        Driver.serially(() -> board.insertScore(4, new int[] {best + 5}, null));
        assertEquals(best + 10, board.getScores(4, 1)[0]);
    }

    private static MenuScreen shown() throws Exception {
        return (MenuScreen) Driver.get(Driver.scores(), "currentMenu");
    }

    private static String text(int id) {
        return AppResources.getString(id);
    }
}
