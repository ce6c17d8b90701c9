package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 3: classic mode, from the main menu through play and game over to the retry menu, and its trial. */
public class ClassicModeTest {
    @Test
    public void classicPlaysBreaksBricksEndsInResultsAndRetryThenTheThirdPlayOpensThePurchasePrompt() throws Exception {
        Driver.toMainMenu(false);
        assertTrue(DCWall.firstLaunch);
        Driver.choose(1);
        // the very first launch plays at once, with hints on: no hints question
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(1, DCWall.gameMode);
        assertFalse(DCWall.firstLaunch);
        assertEquals(1, GameMain.saveSlot);

        // the floors scroll from the top floor down to the first before the serve
        int top = GameState.floorCount - 1;
        assertTrue(top > 0);
        final int[] highest = {0};
        Driver.waitFor(() -> {
            highest[0] = Math.max(highest[0], GameState.currentFloor);
            return GameState.state == 4 || popup();
        }, 20000);
        assertEquals(top, highest[0]);
        assertEquals(0, GameState.currentFloor);
        toServe();
        assertEquals(0, GameState.score);
        int ink = scoreInk();
        assertTrue(ink > 0); // the HUD shows the score "0"

        // left / right move the paddle, fire launches the ball
        int x = GameState.paddles[0][4];
        hold(Driver.RIGHT, 300);
        assertTrue(GameState.paddles[0][4] > x);
        x = GameState.paddles[0][4];
        hold(Driver.LEFT, 300);
        assertTrue(GameState.paddles[0][4] < x);
        assertEquals(18, GameState.balls[0][1]); // on the paddle
        hold(Driver.FIRE, 100);
        assertEquals(16, GameState.balls[0][1]); // flying

        // bricks break, the score rises and items drop
        final boolean[] dropped = {false};
        Driver.waitFor(() -> {
            dropped[0] |= GameState.items[0][1] != 0 || GameState.items[1][1] != 0;
            play(true);
            return GameState.score > 0 && GameState.getExperience() > 0 && dropped[0];
        }, 60000);
        assertTrue(scoreInk() > ink); // more digits

        // lives: losing the last ball ends the game (an achievement waits to be shown)
        Driver.serially(() -> {
            GameState.lives = 1;
            GameState.extraLivesCollected = 100;
        });
        Driver.waitFor(() -> {
            play(false);
            return DCWall.currentState != 3;
        }, 60000);
        Driver.waitForScreen(23);
        assertTrue(GameState.gameOver);
        assertEquals(0, GameState.lives);
        String header = (String) Driver.get(Driver.screen(23), "header");
        assertTrue(header.equals(AppResources.getString(65546)) || header.equals(AppResources.getString(65547)));

        // results -> experience gauge -> new achievement -> reward -> retry menu
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(24);
        closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(29);
        closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(32);
        assertEquals(AppResources.getString(65583), rowText(Driver.screen(32), 0));
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(25);
        assertEquals(AppResources.getString(212), rowText(Driver.screen(25), 0));

        // retry: a new game with full lives and no score
        Driver.choose(0);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state > 1, 10000);
        assertFalse(GameState.gameOver);
        assertEquals(5, GameState.lives);
        assertEquals(0, GameState.score);
        assertEquals(2, GameMain.saveSlot);

        // the pause command, then back to the main menu
        toServe();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(4);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);

        // the first time after the first launch asks about hints; the third play is past the trial
        Driver.choose(1);
        Driver.waitForScreen(19);
        assertFalse(GameMain.mode1Paused);
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitFor(() -> GameMain.mode1Paused, 10000);
        assertEquals(3, GameMain.saveSlot);
        assertEquals(1, GameMain.stage);
        assertEquals(3, feePage());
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

    private static int countdown() throws Exception {
        return ((Integer) Driver.get(DCWall.class, "countdownMs")).intValue();
    }

    /** One move of a player: serves, then keeps the paddle under the ball (or away from it). */
    private static void play(boolean catchBall) throws Exception {
        closeHints();
        if (DCWall.currentState != 3 || GameState.state != 4) {
            Driver.frame();
        } else if (GameState.balls[0][1] == 18 || GameState.balls[0][1] == 17) {
            hold(Driver.FIRE, 100);
        } else {
            int ball = GameState.balls[0][4];
            int centre = GameState.paddles[0][4] + GameState.paddles[0][14] / 2;
            if (catchBall) {
                if (Math.abs(ball - centre) > 200) {
                    hold(ball < centre ? Driver.LEFT : Driver.RIGHT, 60);
                } else {
                    Driver.frame();
                }
            } else {
                hold(ball < GameState.gridWidth * 270 / 2 ? Driver.RIGHT : Driver.LEFT, 100);
            }
        }
    }

    /** The white pixels of the HUD's score, at the top left of the play field, in a frame painted now. */
    private static int scoreInk() throws Exception {
        final Image image = Image.createImage(240, 320);
        Driver.serially(() -> display().paint(image.getGraphics()));
        int y = Math.max(2, ((Integer) Driver.get(GameRenderer.class, "fieldY")).intValue() - 22);
        int[] rgb = new int[80 * 14];
        image.getRGB(rgb, 0, 80, GameState.screenLeft, y, 80, 14);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    private static String rowText(MenuScreen menu, int row) throws Exception {
        return ((String[]) Driver.get(menu, "rowText"))[row];
    }

    private static int feePage() throws Exception {
        java.lang.reflect.Method m = DCWall.class.getDeclaredMethod("feePage");
        m.setAccessible(true);
        return ((Integer) m.invoke(null)).intValue();
    }
}
