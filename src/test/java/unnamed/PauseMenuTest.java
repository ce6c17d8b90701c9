package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 7: the pause menu in play: sound, hints, resume, and main menu (confirmed in time and floors modes). */
public class PauseMenuTest {
    @Test
    public void pauseMenuChangesSettingsResumesTheSameGameAndLeavesWithConfirmationInTimedModes() throws Exception {
        Driver.toMainMenu(false);
        assertEquals(0, AppResources.getSoundLevel());
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        toServe();
        hold(Driver.RIGHT, 200);
        final int x = GameState.paddles[0][4];
        final int lives = GameState.lives;

        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        MenuScreen menu = Driver.screen(4);
        assertEquals(AppResources.getString(216), rowText(menu, 0));
        assertEquals(0, menu.getValue(4)); // sound off
        assertEquals(1, menu.getValue(7)); // hints on

        // sound on, hints off
        Driver.choose(4);
        assertEquals(1, menu.getValue(4));
        assertTrue(AppResources.getSoundLevel() != 0);
        Driver.choose(7);
        assertEquals(0, menu.getValue(7));
        assertFalse(((Boolean) Driver.get(DCWall.class, "hintsEnabled")).booleanValue());

        // resume: the settings are saved, the same game goes on after a countdown
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3, 10000);
        assertTrue(countdown() > 0);
        assertEquals(4, GameState.state);
        assertEquals(x, GameState.paddles[0][4]);
        assertEquals(lives, GameState.lives);
        assertEquals(18, GameState.balls[0][1]);
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(AppResources.readRecord("s")));
        assertTrue(options.readInt() != 0);
        assertEquals(0, options.readByte());
        toServe();

        // main menu from classic play: no confirmation
        GameMain.mode1Unlocked = true; // bought: time mode for the confirmation below
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);

        // in time mode the main menu command asks first (35): "no" goes back to the pause menu, "yes" leaves
        Driver.choose(3);
        Driver.waitForScreen(20);
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        toServe();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(35);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(4);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(35);
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(2);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    /** Holds a key down for ms milliseconds of frames. */
    private static void hold(final int key, long ms) throws Exception {
        Driver.serially(() -> display().keyPressed(key));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Driver.frame();
        }
        Driver.serially(() -> display().keyReleased(key));
        Driver.frames(2);
    }

    private static boolean popup() throws Exception {
        return ((Boolean) Driver.get(DCWall.class, "popupVisible")).booleanValue();
    }

    private static void closeHints() throws Exception {
        for (int i = 0; i < 10 && popup(); i++) {
            Driver.press(Driver.LEFT_SOFT);
        }
    }

    private static int countdown() throws Exception {
        return ((Integer) Driver.get(DCWall.class, "countdownMs")).intValue();
    }

    /** Closes hints, skips the countdown and the intro, until the ball waits on the paddle (for a few frames running). */
    private static void toServe() throws Exception {
        final int[] calm = {0};
        Driver.waitFor(() -> {
            closeHints();
            if (countdown() > 0 || GameState.state == 12) {
                Driver.press(Driver.FIRE); // skips the countdown or the floors' scroll
            }
            boolean ready = DCWall.currentState == 3 && GameState.state == 4 && !popup() && countdown() <= 0
                && GameState.balls[0][1] == 18;
            calm[0] = ready ? calm[0] + 1 : 0;
            return calm[0] > 5;
        }, 20000);
    }

    private static String rowText(MenuScreen menu, int row) throws Exception {
        return ((String[]) Driver.get(menu, "rowText"))[row];
    }
}
