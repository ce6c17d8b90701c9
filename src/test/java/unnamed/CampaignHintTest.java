package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 19 in the campaign: a hint that comes up as the ball is served still closes with the left soft key. */
public class CampaignHintTest {
    @Test
    public void aHintShownAsTheBallIsServedClosesWithTheLeftSoftKey() throws Exception {
        Driver.start();
        GameMain.mode1Unlocked = true; // bought: the campaign row is open
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(1);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitFor(() -> DCWall.currentState == 2, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitFor(() -> DCWall.currentState == 10, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitForScreen(2);
        Driver.choose(2);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        toServe();

        // hints off and on again in the pause menu: the campaign's hint is due again
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        Driver.choose(7);
        Driver.choose(7);
        assertEquals(1, Driver.screen(4).getValue(7));
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3 && countdown() > 0, 10000);

        // fire skips the countdown, fire again serves: the hint comes up in the serve's frame
        Driver.serially(() -> {
            display().keyPressed(Driver.FIRE);
            display().keyReleased(Driver.FIRE);
            display().keyPressed(Driver.FIRE); // held
        });
        Driver.waitFor(() -> popup(), 5000);
        Driver.serially(() -> display().keyReleased(Driver.FIRE));
        assertEquals(AppResources.getString(3), ((String[]) Driver.get(Driver.get(DCWall.class, "popupMenu"), "rowText"))[0]);
        assertEquals(16, GameState.balls[0][1]);
        Driver.press(Driver.LEFT_SOFT);
        assertFalse(popup());
        assertEquals(3, DCWall.currentState);
        Driver.frames(10);
        assertTrue(GameState.state == 4 || GameState.state == 7);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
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
}
