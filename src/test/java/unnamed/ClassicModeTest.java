package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 3: classic mode, from the main menu through play and game over to the retry menu, and its trial. */
public class ClassicModeTest {
    @Test
    public void classicPlaysBreaksBricksEndsInResultsAndRetryThenTheThirdPlayOpensThePurchasePrompt() throws Exception {
        Driver.toMainMenu(false);
        // A fresh start is a first launch. The first classic play clears the flag.
        assertTrue(DCWall.firstLaunch);
        Driver.choose(1);
        // the very first launch plays at once, with hints on: no hints question
        Driver.waitForPlay();
        assertEquals(1, DCWall.gameMode);
        assertFalse(DCWall.firstLaunch);
        // saveSlot counts the classic plays: 1 now, 2 after the retry, and 3 on the third, which
        // opens the purchase prompt.
        assertEquals(1, GameMain.saveSlot);

        // the floors scroll from the top floor down to the first before the serve
        int top = GameState.floorCount - 1;
        assertTrue(top > 0);
        // An array, so the lambda can record the highest floor seen while the floors scroll.
        final int[] highest = {0};
        Driver.waitFor(() -> {
            highest[0] = Math.max(highest[0], GameState.currentFloor);
            return GameState.state == 4 || Driver.popup();
        }, 20000);
        assertEquals(top, highest[0]);
        assertEquals(0, GameState.currentFloor);
        Driver.toServe();
        assertEquals(0, GameState.score);
        int ink = scoreInk();
        assertTrue(ink > 0); // the HUD shows the score "0"

        // left / right move the paddle, fire launches the ball
        int x = GameState.paddles[0][4];
        Driver.hold(Driver.RIGHT, 300);
        assertTrue(GameState.paddles[0][4] > x);
        x = GameState.paddles[0][4];
        Driver.hold(Driver.LEFT, 300);
        assertTrue(GameState.paddles[0][4] < x);
        // 18 is a ball waiting on the paddle, and 16 is a ball in flight.
        assertEquals(18, GameState.balls[0][1]); // on the paddle
        Driver.hold(Driver.FIRE, 100);
        assertEquals(16, GameState.balls[0][1]); // flying

        // bricks break, the score rises and items drop
        final boolean[] dropped = {false};
        Driver.waitFor(() -> {
            // An item counts as dropped if either of the first two item slots is in use.
            dropped[0] |= GameState.items[0][1] != 0 || GameState.items[1][1] != 0;
            Driver.play(true);
            return GameState.score > 0 && GameState.getExperience() > 0 && dropped[0];
        }, 60000);
        assertTrue(scoreInk() > ink); // more digits

        // lives: losing the last ball ends the game (an achievement waits to be shown)
        Driver.serially(() -> {
            // With one life, losing the ball ends the game. 100 extra lives meets achievement 11's
            // threshold, so the achievement page (29) and the first reward page (32) follow.
            GameState.lives = 1;
            GameState.extraLivesCollected = 100;
        });
        Driver.playToResults();
        assertTrue(GameState.gameOver);
        assertEquals(0, GameState.lives);
        String header = (String) Driver.get(Driver.screen(23), "header");
        // The results header is one of two texts, depending on how the game ended.
        assertTrue(header.equals(AppResources.getString(65546)) || header.equals(AppResources.getString(65547)));

        // results -> experience gauge -> new achievement -> reward -> retry menu
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(24);
        Driver.closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(29);
        Driver.closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(32);
        assertEquals(AppResources.getString(65583), Driver.rows(Driver.screen(32))[0]);
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(25);
        assertEquals(AppResources.getString(212), Driver.rows(Driver.screen(25))[0]);

        // retry: a new game with full lives and no score
        Driver.choose(0);
        // State 1 is loading, so this waits until the new game has loaded.
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state > 1, 10000);
        assertFalse(GameState.gameOver);
        assertEquals(5, GameState.lives);
        assertEquals(0, GameState.score);
        assertEquals(2, GameMain.saveSlot);

        // the pause command, then back to the main menu
        Driver.toServe();
        Driver.quitPlay();

        // the first time after the first launch asks about hints; the third play is past the trial
        Driver.choose(1);
        Driver.waitForScreen(19);
        // The purchase prompt must not be up before this third play starts.
        assertFalse(GameMain.mode1Paused);
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitFor(() -> GameMain.mode1Paused, 10000);
        assertEquals(3, GameMain.saveSlot);
        assertEquals(1, GameMain.stage);
        assertEquals(3, Driver.feePage());
    }

    /** The white pixels of the HUD's score, at the top left of the play field, in a frame painted now. */
    private static int scoreInk() throws Exception {
        // The image is the device's 240 x 320, so the HUD falls where it does on screen.
        final Image image = Image.createImage(240, 320);
        Driver.serially(() -> Driver.display().paint(image.getGraphics()));
        // The score sits 22 pixels above the play field, but never above y = 2. An 80 x 14 window
        // holds its digits.
        int y = Math.max(2, Driver.getInt(GameRenderer.class, "fieldY") - 22);
        int[] rgb = new int[80 * 14];
        image.getRGB(rgb, 0, 80, GameState.screenLeft, y, 80, 14);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off so only the colour decides what counts as white.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }
}
