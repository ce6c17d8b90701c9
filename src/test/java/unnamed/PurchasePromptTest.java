package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: the purchase prompt, reached through the classic trial (the third play without the
 * purchase). The billing stand-in always fails, which must unlock nothing.
 */
public class PurchasePromptTest {
    @Test
    public void offerConfirmFailsRetryShowsTheOfferAgainAndBackReturnsToTheMenu() throws Exception {
        Driver.toMainMenu(false);
        GameMain.saveSlot = 2; // two classic plays done
        Driver.choose(1);
        // Classic is paused at stage 1 while the prompt is up. The play state must not be 3.
        Driver.waitFor(() -> GameMain.mode1Paused && GameMain.stage == 1, 10000);
        FeeScreen fee = GameMain.purchaseDialog;
        assertEquals(0, stage(fee));
        assertTrue(((String) Driver.get(fee, "bodyText")).contains("\u5f00\u542f\u6e38\u620f\u6240\u6709\u6a21\u5f0f"));
        assertTrue(DCWall.currentState != 3);

        // Confirm sends through the billing stand-in: "sending", then the failure page
        Driver.onUi(() -> {
            Driver.pressNow(Driver.LEFT_SOFT);
            assertEquals(1, stage(fee));
        });
        Driver.waitFor(() -> stage(fee) == 3, 5000);
        assertFalse(GameMain.mode1Unlocked);
        // The registration record's first byte stays 0 because a failure saves no purchase.
        assertEquals(0, AppResources.readRecord("BubblePopperDeluxe_reg")[0]);

        // Retry shows the offer again; it fails again
        Driver.press(Driver.LEFT_SOFT);
        // Retry returns straight to the offer (stage 0), so no wait is needed.
        assertEquals(0, stage(fee));
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitFor(() -> stage(fee) == 3, 5000);

        // Back returns to the menu, with its soft keys
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForPageClosed();
        assertEquals(2, DCWall.currentScreen);
        assertFalse(GameMain.mode1Paused);
        assertFalse(GameMain.mode1Unlocked);
        // These are the main menu's own soft keys, restored once the page closes.
        assertArrayEquals(new int[] {0, 6}, Driver.softKeys());
    }

    /**
     * Reads FeeScreen's field by its name, so renaming "stage" breaks these tests.
     */
    private static int stage(FeeScreen fee) throws Exception {
        return Driver.getInt(fee, "stage");
    }
}
