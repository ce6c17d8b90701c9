package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 17: the revive offer when the campaign's lives run out. The campaign sits behind the
 * purchase, which the test sets. Each test starts and ends on the main menu.
 */
public class ReviveOfferTest {
    @BeforeClass
    public static void toMainMenuWithTheModesBought() throws Exception {
        Driver.start();
        GameMain.mode1Unlocked = true; // before the menu is first shown, which applies the locks
        DCWall.firstLaunch = false;
        Driver.pastTrial(false);
    }

    @Test
    public void twoOffersEachAPurchasePromptAndBackReturnsToTheMenu() throws Exception {
        startCampaign();
        loseTheLastLife();
        // Up and down switch between the two offers
        int shown = selectedOption();
        Driver.press(Driver.DOWN);
        assertEquals(3 - shown, selectedOption());
        Driver.press(Driver.UP);
        assertEquals(shown, selectedOption());
        // Leaves option 1 selected before confirming.
        if (shown == 2) {
            Driver.press(Driver.UP);
        }

        // The first offer: 30 lives (mode 2)
        Driver.press(Driver.LEFT_SOFT);
        // Choosing an offer clears the lost-game pause and opens the purchase prompt in mode 2.
        assertFalse(GameMain.isPausedFlag);
        assertTrue(GameMain.mode2Paused && GameMain.stage == 1);
        assertEquals(2, GameMain.currentMode);
        assertEquals(0, stage());
        assertTrue(((String) Driver.get(GameMain.purchaseDialog, "bodyText")).contains("30\u6761\u751f\u547d"));
        // Its back plays the level again
        Driver.press(Driver.RIGHT_SOFT);
        assertFalse(GameMain.mode2Paused);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);

        // Lost again: back on the offer returns to the menu
        loseTheLastLife();
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
        assertFalse(GameMain.isPausedFlag);
    }

    @Test
    public void theUnlimitedRevivesPromptSendsFailsAndGoesBackToPlay() throws Exception {
        startCampaign();
        loseTheLastLife();
        // Option 2 is the unlimited revives offer, checked through mode 3 below.
        if (selectedOption() == 1) {
            Driver.press(Driver.DOWN);
        }
        Driver.press(Driver.LEFT_SOFT);
        assertTrue(GameMain.showingMenu && GameMain.stage == 1);
        assertEquals(3, GameMain.currentMode);
        assertTrue(((String) Driver.get(GameMain.purchaseDialog, "bodyText")).contains("\u65e0\u9650\u6b21\u590d\u6d3b"));

        // Confirm: sending, then the failure page; nothing is unlocked
        Driver.onUi(() -> {
            Driver.pressNow(Driver.LEFT_SOFT);
            assertEquals(1, stage());
        });
        Driver.waitFor(() -> stage() == 3, 5000);
        assertFalse(GameMain.mode3Unlocked);

        // Back plays the level again
        Driver.press(Driver.RIGHT_SOFT);
        assertFalse(GameMain.showingMenu);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);

        loseTheLastLife();
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
    }

    /** Main menu row 2 (campaign); the first time asks for the hints (answered no). */
    private static void startCampaign() throws Exception {
        Driver.choose(2);
        Driver.waitFor(() -> DCWall.currentState == 3 || DCWall.currentScreen == 19, 10000);
        // Only the first campaign start shows the hints question, screen 19. Right soft answers
        // no.
        if (DCWall.currentState == 1) {
            Driver.press(Driver.RIGHT_SOFT);
        }
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
    }

    /** With one life left, launches and keeps the paddle away to the left until the ball is lost. */
    private static void loseTheLastLife() throws Exception {
        // With one life left, the next lost ball ends the lives and brings up the offer.
        Driver.serially(() -> GameState.lives = 1);
        Driver.press(Driver.FIRE);
        Driver.press(Driver.FIRE);
        // keyPressed without a release keeps left held, so the paddle stays away from the ball.
        Driver.serially(() -> Driver.display().keyPressed(Driver.LEFT));
        // The lost game sets isPausedFlag. Up to 30 s are allowed for the ball to fall.
        Driver.waitFor(() -> GameMain.isPausedFlag, 30000);
        // Released so the held key does not carry over into the offer page.
        Driver.serially(() -> Driver.display().keyReleased(Driver.LEFT));
        Driver.frames(2);
        assertEquals(0, GameState.lives);
    }

    private static int selectedOption() throws Exception {
        // selectedOption is a static field of FeeScreen, read by its name.
        return Driver.getInt(FeeScreen.class, "selectedOption");
    }

    private static int stage() throws Exception {
        return Driver.getInt(GameMain.purchaseDialog, "stage");
    }
}
