package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16, its rule: a paid result (reported by the test only) unlocks the modes and thanks the player. */
public class PurchasePaidTest {
    @Test
    public void aPaidResultUnlocksTheModesAndShowsTheThanksPage() throws Exception {
        Driver.toMainMenu(false);
        // With two classic plays recorded, starting classic stops at the purchase prompt.
        GameMain.saveSlot = 2;
        Driver.choose(1);
        // Waits on both the mode 1 pause and stage 1, so the dialog is not read before the prompt
        // is up.
        Driver.waitFor(() -> GameMain.mode1Paused && GameMain.stage == 1, 10000);
        final FeeScreen fee = GameMain.purchaseDialog;
        // Result 1 is the paid result. The dialog must move to stage 2, the thanks page.
        Driver.serially(() -> fee.onSmsResult(1));
        assertEquals(2, Driver.getInt(fee, "stage"));
        assertTrue(((String) Driver.get(fee, "messageText")).contains("\u5f00\u542f\u8be5\u6e38\u620f\u6240\u6709\u6a21\u5f0f"));
        assertTrue(GameMain.mode1Unlocked);

        // Continue: the classic game the prompt stopped starts
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
        assertTrue(!GameMain.mode1Paused);
    }
}
