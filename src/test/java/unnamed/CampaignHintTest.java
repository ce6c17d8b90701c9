package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19 in the campaign: a hint that comes up as the ball is served still closes with the left soft key. */
public class CampaignHintTest {
    @Test
    public void aHintShownAsTheBallIsServedClosesWithTheLeftSoftKey() throws Exception {
        Driver.start();
        // The purchase must be set before the menu is reached, so the campaign row is open.
        GameMain.mode1Unlocked = true; // bought: the campaign row is open
        Driver.pastTrial(false);
        Driver.choose(2);
        Driver.waitForPlay();
        Driver.toServe();

        // hints off and on again in the pause menu: the campaign's hint is due again
        Driver.pause();
        // The first choice turns hints off and the second turns them on again, which makes the
        // campaign's hint due again. Value 1 is on.
        Driver.choose(7);
        Driver.choose(7);
        assertEquals(1, Driver.screen(4).getValue(7));
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3 && Driver.countdown() > 0, 10000);

        // fire skips the countdown, fire again serves: the hint comes up in the serve's frame
        Driver.serially(() -> {
            Driver.display().keyPressed(Driver.FIRE);
            Driver.display().keyReleased(Driver.FIRE);
            Driver.display().keyPressed(Driver.FIRE); // held
        });
        Driver.waitFor(Driver::popup, 5000);
        Driver.serially(() -> Driver.display().keyReleased(Driver.FIRE));
        assertEquals(AppResources.getString(3), Driver.popupText());
        // 16 means the ball was served and is flying.
        assertEquals(16, GameState.balls[0][1]);
        Driver.press(Driver.LEFT_SOFT);
        assertFalse(Driver.popup());
        assertEquals(3, DCWall.currentState);
        Driver.frames(10);
        // After the popup closes, the game keeps running rather than staying stuck under it.
        assertTrue(GameState.state == 4 || GameState.state == 7);
    }
}
