package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 (statistics), 11 (help) and 12 (about): the text pages of the main menu, with the trial on. */
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.toMainMenu(false);
    }

    @Test
    public void statisticsShowTheFiguresAndBrowseAchievementsAndRanks() throws Exception {
        Driver.waitForScreen(2);
        Driver.serially(() -> {
            GameState.itemsCollected = 7;
            GameState.normalBricks = 450; // experience 450: the third rank (400 to 600)
        });
        // 3723000 ms is 3600000 + 120000 + 3000, so the page shows 1 hour, 2 minutes and 3
        // seconds.
        Driver.set(DCWall.class, "playTimeMs", new Integer(3723000));
        // The achievements page starts at the first achievement.
        Driver.set(DCWall.class, "achievementCursor", new Integer(0));
        open(5, 14);

        open(0, 15);
        assertEquals("游戏时间：1小时2分3秒", row(15, 0));
        assertEquals("拾取道具：7", row(15, 1));
        back(14);

        open(1, 16);
        // The achievement's name is read from screen 31's header; its row 0 is on screen 16.
        expect(text(89), () -> header(31));
        assertEquals(text(90) + " (20 " + text(65579) + ")", row(16, 0));
        Driver.press(Driver.RIGHT);
        expect(text(91), () -> header(31));
        Driver.press(Driver.LEFT);
        expect(text(89), () -> header(31));
        back(14);

        open(2, 17);
        expect(text(72), () -> header(17));
        Driver.press(Driver.RIGHT);
        expect(text(73), () -> header(17));
        Driver.press(Driver.LEFT);
        Driver.press(Driver.LEFT);
        expect(text(71), () -> header(17));
        back(14);
        back(2);
    }

    @Test
    public void achievementsRanksAndItemsWrapRoundAtBothEnds() throws Exception {
        Driver.waitForScreen(2);
        // With no bricks broken the ranks page starts at the first rank, text 70.
        Driver.serially(() -> GameState.normalBricks = 0);
        Driver.set(DCWall.class, "achievementCursor", new Integer(0));
        // The items page starts at the first item, so text 19 shows first.
        Driver.set(DCWall.class, "selectedIndex", new Integer(0));
        open(5, 14);

        open(1, 16);
        expect(text(89), () -> header(31));
        Driver.press(Driver.LEFT); // before the first: the last of the 50
        expect(text(187), () -> header(31));
        Driver.press(Driver.RIGHT);
        expect(text(89), () -> header(31));
        back(14);

        open(2, 17);
        expect(text(70), () -> header(17));
        Driver.press(Driver.LEFT); // the last rank browsed is 84; the top one (85) only shows once reached
        expect(text(84), () -> header(17));
        Driver.press(Driver.RIGHT);
        expect(text(70), () -> header(17));
        back(14);
        back(2);

        open(10, 8);
        open(2, 11);
        expect(text(19), () -> row(11, 0));
        Driver.press(Driver.LEFT);
        expect(text(39), () -> row(11, 0));
        Driver.press(Driver.RIGHT);
        expect(text(19), () -> row(11, 0));
        back(8);
        back(2);
    }

    @Test
    public void helpPagesAndItemsBrowsedSkippingTheDisabledOnes() throws Exception {
        Driver.waitForScreen(2);
        // Set again because the previous test may have left the items page on a later item.
        Driver.set(DCWall.class, "selectedIndex", new Integer(0));
        open(10, 8);

        open(0, 9);
        assertEquals(text(224), header(9));
        assertEquals(text(225), row(9, 0));
        back(8);

        open(1, 10);
        assertEquals(text(229), row(10, 0));
        back(8);

        open(2, 11);
        expect(text(19), () -> row(11, 0));
        Driver.press(Driver.RIGHT);
        expect(text(21), () -> row(11, 0));
        Driver.press(Driver.RIGHT); // item 2 is disabled and has no text: skipped
        expect(text(50), () -> row(11, 0));
        Driver.press(Driver.LEFT);
        expect(text(21), () -> row(11, 0));
        Driver.press(Driver.LEFT);
        expect(text(19), () -> row(11, 0));
        back(8);

        open(3, 12);
        assertEquals(text(65536), row(12, 0));
        back(8);

        open(4, 33);
        assertEquals(text(227), row(33, 0));
        back(8);
        back(2);
    }

    @Test
    public void aboutShowsTheTrialVersionText() throws Exception {
        Driver.waitForScreen(2);
        open(11, 13);
        assertEquals(text(65541), header(13));
        // the shipped descriptor keeps the trial on: the text that ends in "当前为试玩版..."
        assertEquals(text(65543), row(13, 0));
        back(2);
    }

    @Test
    public void settingsInTheTrialOfferNoResetProgress() throws Exception {
        Driver.waitForScreen(2);
        open(7, 5);
        assertEquals(-1, ((int[]) Driver.get(Driver.screen(5), "rowKind"))[8]); // row 8 (18) only in the full version
        back(2);
    }

    private static void open(int row, int screen) throws Exception {
        // Choosing a row must bring up the given screen within the wait, or the test fails there.
        Driver.choose(row);
        Driver.waitForScreen(screen);
    }

    private static void back(int screen) throws Exception {
        // The right soft key goes back one screen.
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(screen);
    }

    private static String text(int id) {
        return AppResources.getString(id);
    }

    private static String header(int screen) throws Exception {
        return (String) Driver.get(Driver.screen(screen), "header");
    }

    private static String row(int screen, int row) throws Exception {
        return Driver.rows(Driver.screen(screen))[row];
    }

    /** Waits for got to show want, then compares them (for a readable failure). */
    private static void expect(final String want, final Callable<String> got) throws Exception {
        try {
            Driver.waitFor(() -> want.equals(got.call()), 5000);
        } catch (AssertionError e) {
            assertEquals(want, got.call());
        }
    }
}
