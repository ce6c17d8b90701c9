package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 13: the recommended games pages (main menu row 8, action 104). */
public class RecommendedGamesTest {
    @Test
    public void browsesFivePagesScrollsDownloadsAndGoesBack() throws Exception {
        List<String> urls = Driver.watchUrls();
        Driver.toMainMenu(false);
        Driver.choose(8);
        Driver.waitFor(() -> GameMain.showingRecommend && GameMain.stage == 2, 5000);
        Driver.frames(2);
        int first = GameMain.selectedIndex;
        // The first page can be any of the five, so the checks below are worked out from it.
        assertTrue(first >= 1 && first <= 5);
        assertShown(first);

        // Right goes through the five pages and wraps; left goes back and wraps
        for (int i = 1; i <= 5; i++) {
            Driver.press(Driver.RIGHT);
            // Pages wrap from 5 to 1. With first = 4, i = 1 gives (4-1+1)%5+1 = 5 and i = 2 gives
            // 1.
            assertShown((first - 1 + i) % 5 + 1);
        }
        assertEquals(first, GameMain.selectedIndex);
        while (GameMain.selectedIndex != 1) {
            Driver.press(Driver.LEFT);
        }
        // Left from page 1 wraps to page 5.
        Driver.press(Driver.LEFT);
        assertShown(5);

        // A text longer than the page (lengthened until down scrolls it, whatever the font) scrolls down to its end and back up
        final String text = GameMain.description5;
        // Each round appends one more copy of the original text and tries down, at most 20 times,
        // until the offset moves.
        for (int i = 0; i < 20 && scroll() == 0; i++) {
            Driver.serially(() -> GameMain.description5 += text);
            Driver.press(Driver.DOWN);
        }
        int lines = ((byte[]) Driver.get(GameMain.purchaseDialog, "bodyLines"))[0];
        // Stops when down no longer moves the offset, with the count from bodyLines as an upper
        // bound.
        for (int last = -1; last != scroll() && last < lines; ) {
            last = scroll();
            Driver.press(Driver.DOWN);
        }
        int end = scroll();
        assertTrue("scrolled " + end, end > 0 && end < lines);
        // At the end, down keeps the offset and up moves it back by exactly one.
        Driver.press(Driver.DOWN);
        assertEquals(end, scroll());
        Driver.press(Driver.UP);
        assertEquals(end - 1, scroll());
        assertShown(5);

        // Download asks for the page's address; the page stays
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitFor(() -> urls.contains("http://localhost:8080/game5"), 5000);
        assertShown(5);

        // Back returns to the menu, whose soft keys work again (right: exit, which shows the page to leave by)
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForPageClosed();
        assertEquals(2, DCWall.currentScreen);
        assertArrayEquals(new int[] {0, 6}, Driver.softKeys());
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitFor(() -> GameMain.showingRecommend && GameMain.exitAfterRecommend, 5000);
        // Only the download asked for an address. Showing the exit page opens none.
        assertEquals(1, urls.size());
    }

    private static void assertShown(int page) throws Exception {
        Driver.frames(1);
        assertEquals(page, GameMain.selectedIndex);
        // The shown title must equal the static field gameTitle<page>, read by its name.
        assertEquals(Driver.get(GameMain.class, "gameTitle" + page), GameMain.shownTitle);
    }

    private static int scroll() throws Exception {
        return Driver.getInt(GameMain.purchaseDialog, "scrollOffset");
    }
}
