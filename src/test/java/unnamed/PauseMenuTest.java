package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 7: the pause menu in play: sound, hints, resume, and main menu (confirmed in time and floors modes). */
public class PauseMenuTest {
    @Test
    public void pauseMenuChangesSettingsResumesTheSameGameAndLeavesWithConfirmationInTimedModes() throws Exception {
        Driver.toMainMenu(false);
        assertEquals(0, AppResources.getSoundLevel());
        Driver.choose(1);
        Driver.waitForPlay();
        Driver.toServe();
        // Holding right moves the paddle off its start, so the position check after resuming shows
        // the game was kept rather than restarted.
        Driver.hold(Driver.RIGHT, 200);
        final int x = GameState.paddles[0][4];
        final int lives = GameState.lives;

        Driver.pause();
        MenuScreen menu = Driver.screen(4);
        assertEquals(AppResources.getString(216), Driver.rows(menu)[0]);
        assertEquals(0, menu.getValue(4)); // sound off
        assertEquals(1, menu.getValue(7)); // hints on

        // sound on, hints off
        Driver.choose(4);
        assertEquals(1, menu.getValue(4));
        assertTrue(AppResources.getSoundLevel() != 0);
        Driver.choose(7);
        assertEquals(0, menu.getValue(7));
        assertFalse(Driver.hintsEnabled());

        // resume: the settings are saved, the same game goes on after a countdown
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
        // A countdown still running right after play state 3 shows that resuming goes through a
        // countdown rather than straight into play.
        assertTrue(Driver.countdown() > 0);
        assertEquals(4, GameState.state);
        assertEquals(x, GameState.paddles[0][4]);
        assertEquals(lives, GameState.lives);
        assertEquals(18, GameState.balls[0][1]);
        // Resume saves record "s" as an int sound level followed by a byte hints flag, read here
        // in that order.
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(AppResources.readRecord("s")));
        assertTrue(options.readInt() != 0);
        assertEquals(0, options.readByte());
        Driver.toServe();

        // main menu from classic play: no confirmation
        GameMain.mode1Unlocked = true; // bought: time mode for the confirmation below
        Driver.quitPlay();

        // in time mode the main menu command asks first (35): "no" goes back to the pause menu, "yes" leaves
        Driver.choose(3);
        Driver.waitForScreen(20);
        Driver.choose(1);
        Driver.waitForPlay();
        Driver.toServe();
        Driver.pause();
        // In time mode the right soft key on the pause menu is the main menu command, which opens
        // confirmation screen 35.
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(35);
        // Right soft on the confirmation is "no", back to pause menu 4.
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(4);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(35);
        // Left soft is "yes", and it leaves for main menu 2.
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(2);
    }
}
