package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 2: the trial's launch counter, its forms, the play-time limit and the menu's trial entry. */
public class TrialTest {
    @Test
    public void countsTheLaunchShowsItsFormsAndEndsPlayWhenThePlayTimeIsUp() throws Exception {
        List<String> urls = Driver.watchUrls();
        Driver.start();
        Driver.keepJvm();

        // The launch is counted in "pc" and the first form tells the launches left
        assertArrayEquals(new byte[] {1}, AppResources.readRecord("pc"));
        TrialScreen trial = AppResources.createTrialScreen();
        Driver.waitFor(() -> Driver.get(trial, "currentForm") != null, 5000);
        assertSame(form(trial, 0), Driver.get(trial, "currentForm"));
        assertTrue(text(form(trial, 0)), text(form(trial, 0)).contains("\u8fd8\u53ef\u542f\u52a810\u6b21"));
        assertArrayEquals(new int[] {1, -1}, Driver.softKeys());
        Driver.pastTrial(false);

        // The menu's trial entry (row 0) opens the buy form; back returns to the menu
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 8 && Driver.get(trial, "currentForm") != null, 5000);
        assertSame(form(trial, 2), Driver.get(trial, "currentForm"));
        assertArrayEquals(new int[] {24, 5}, Driver.softKeys());
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);

        // Time spent outside play is not play time
        assertEquals(0, Driver.getInt(trial, "elapsedMs"));

        // Play time that runs out under a purchase page (classic's floor-2 prompt) ends the game,
        // as the page closes, with the trial-over form: buy or exit
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
        // A best distance of 2 brings up classic's floor-2 purchase page.
        Driver.serially(() -> DCWall.bestDistance = 2);
        Driver.waitFor(() -> Driver.feePage() == 3, 5000);
        // Sets the limit one second past the time already played, in one UI turn so elapsedMs
        // cannot move between the read and the write.
        Driver.onUi(() -> Driver.set(trial, "timeoutMs", Integer.valueOf(Driver.getInt(trial, "elapsedMs") + 1000)));
        Driver.waitFor(() -> !((Boolean) Driver.get(trial, "timing")).booleanValue(), 15000);
        // The page is still up after the limit runs out. The game ends only when the page closes.
        assertEquals(3, Driver.feePage());
        Driver.press(Driver.RIGHT_SOFT); // the prompt's back, to the main menu
        Driver.waitFor(() -> DCWall.currentState == 8 && Driver.get(trial, "currentForm") != null, 15000);
        assertSame(form(trial, 1), Driver.get(trial, "currentForm"));
        assertTrue(text(form(trial, 1)), text(form(trial, 1)).contains("\u8bd5\u73a9\u65f6\u95f4\u5df2\u5230"));
        assertArrayEquals(new int[] {24, 6}, Driver.softKeys());
        // pressEnding, since buying ends the MIDlet.
        Driver.pressEnding(Driver.LEFT_SOFT);
        // Buy both asks for the buy address and quits.
        Driver.poll(() -> urls.contains("http://localhost:8080/buy") && GameMidlet.getInstance().quitting, 5000);
    }

    private static MenuScreen form(TrialScreen trial, int n) throws Exception {
        return ((MenuScreen[]) Driver.get(trial, "forms"))[n];
    }

    /**
     * Joins the non-null rows with '|', for contains checks and failure messages.
     */
    private static String text(MenuScreen form) throws Exception {
        StringBuffer all = new StringBuffer();
        String[] rows = Driver.rows(form);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                all.append(rows[i]).append('|');
            }
        }
        return all.toString();
    }
}
