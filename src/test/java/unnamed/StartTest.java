package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLogosTheSoundQuestionSplashAndTitleThenTheMainMenu() throws Exception {
        Driver.start();
        // the logo splashes ran (their flags are cleared at their end) before the trial's form
        assertFalse(GameMain.qqLogoPending || GameMain.coolLogoPending);
        // Left soft leaves the trial's first form.
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(1);
        Driver.press(Driver.RIGHT_SOFT); // no sound
        Driver.waitFor(() -> DCWall.currentState == 2, 5000);
        // "No" to the sound question leaves the sound level at 0.
        assertEquals(0, AppResources.getSoundLevel());
        Driver.waitFor(() -> DCWall.currentState == 10, 5000);
        Driver.waitForScreen(2);
    }
}
