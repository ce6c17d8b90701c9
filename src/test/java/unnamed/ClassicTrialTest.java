package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3's trial: reaching floor 2 in classic mode without the purchase opens the purchase prompt. */
public class ClassicTrialTest {
    @Test
    public void floorTwoOpensThePurchasePromptOnlyWithoutThePurchase() throws Exception {
        Driver.toMainMenu(false);
        // With the purchase, reaching floor 2 must not open the prompt.
        GameMain.mode1Unlocked = true; // bought: the trial's floor limit is lifted
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state == 12, 10000);
        // bestDistance 2 stands for floor 2 being reached.
        Driver.serially(() -> DCWall.bestDistance = 2);
        Driver.frames(20);
        assertEquals(0, Driver.feePage());
        assertFalse(GameMain.mode1Paused);
        assertTrue(GameState.state == 12 || GameState.state == 3 || GameState.state == 4);

        // The purchase is removed while already past floor 2. The prompt must then come up without
        // another floor being reached.
        Driver.serially(() -> GameMain.mode1Unlocked = false);
        Driver.waitFor(() -> GameMain.mode1Paused, 5000);
        assertEquals(1, GameMain.stage);
        assertEquals(3, Driver.feePage());
        Driver.frames(10);
        // the game stands still under the prompt; the pause menu is what comes back after it
        assertEquals(3, DCWall.currentState);
        // requestedScreen 4 is the pause menu, which is reopened once the prompt closes.
        assertEquals(4, Driver.getInt(DCWall.class, "requestedScreen"));
    }
}
