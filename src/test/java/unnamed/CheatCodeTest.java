package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 20: DCWall keeps the low nibbles of the last eight keys pressed and compares them with
 * 0x74647664, i.e. the keys 7 4 6 4 7 6 6 4.
 */
public class CheatCodeTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.toMainMenu(false);
    }

    @Test
    public void theCodeShowsTheCheatPopup() throws Exception {
        Driver.waitForScreen(2);
        Driver.serially(() -> DCWall.codeEntered = false);
        // This differs from the code in two keys, so it must do nothing. Each digit is pressed as
        // its character code: '7' is 0x37, whose low nibble is 7.
        Driver.keys("74646164");
        Driver.frames(10);
        assertFalse(Driver.popup());
        assertFalse(DCWall.codeEntered);

        // The full code must be all eight keys in order.
        Driver.keys("74647664");
        Driver.waitFor(Driver::popup, 5000);
        assertTrue(DCWall.codeEntered);
        assertEquals(AppResources.getString(65577), Driver.popupText());
        Driver.press(Driver.LEFT_SOFT); // closes it
        Driver.waitFor(() -> !Driver.popup(), 5000);
        assertEquals(2, DCWall.currentScreen);
    }

    @Test
    public void inPlayTheCheatKeysWorkOnlyAfterTheCodeAndPausingSavesNoProgress() throws Exception {
        Driver.waitForScreen(2);
        Driver.serially(() -> DCWall.codeEntered = false);
        // This is set outside the event thread before the menu acts on it, so the hints question
        // (screen 19) comes first.
        DCWall.firstLaunch = false; // as on a later launch: the hints question comes first
        Driver.choose(1); // classic
        Driver.waitForScreen(19);
        Driver.press(Driver.RIGHT_SOFT); // no hints
        Driver.waitFor(() -> DCWall.currentState == 3, 20000);
        Driver.frames(10);
        assertEquals(1, GameState.paddleCount);
        // Before the code, '8' adds no paddle and '0' opens no pause menu.
        Driver.press('8');
        Driver.press('0');
        Driver.frames(10);
        assertEquals(1, GameState.paddleCount);
        assertEquals(3, DCWall.currentState);

        Driver.serially(() -> DCWall.codeEntered = true); // as after the code
        // The progress record is read before the cheat keys, so the pause can be shown to write
        // nothing.
        byte[] progress = AppResources.readRecord("g");
        Driver.press('8'); // a second paddle
        assertEquals(2, GameState.paddleCount);
        Driver.press('0'); // the pause menu
        Driver.waitForScreen(4);
        // the popup says that progress is no longer saved
        assertArrayEquals(progress, AppResources.readRecord("g"));

        Driver.press(Driver.RIGHT_SOFT); // main menu
        Driver.waitForScreen(2);
    }
}
