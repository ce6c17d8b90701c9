package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 6: floors mode behind the purchase, its difficulty menu, lives, and its results. */
public class FloorsModeTest {
    @Test
    public void floorsModeEndsWithTheLastLifeInResultsWithTheFloorReached() throws Exception {
        Driver.start();
        GameMain.mode1Unlocked = true; // bought: the floors row is open
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(1);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitFor(() -> DCWall.currentState == 2, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitFor(() -> DCWall.currentState == 10, 5000);
        Driver.press(Driver.FIRE);
        Driver.waitForScreen(2);

        Driver.choose(4);
        Driver.waitForScreen(20);
        assertEquals(4, DCWall.gameMode);
        Driver.choose(1);
        Driver.waitFor(() -> DCWall.currentState == 3 && GameState.state != 1, 10000);
        assertEquals(3, GameState.gameType);
        assertEquals(5, GameState.lives);
        toServe();

        // a lost ball costs a life; the last one ends the game
        Driver.waitFor(() -> {
            play();
            return GameState.lives < 5;
        }, 60000);
        Driver.serially(() -> GameState.lives = 1);
        Driver.waitFor(() -> {
            play();
            return DCWall.currentState != 3;
        }, 60000);
        Driver.waitForScreen(23);
        int floor = DCWall.bonusBase + GameState.currentFloor + 1;
        assertTrue(floor >= 1);
        assertEquals(AppResources.getString(65590), Driver.get(Driver.screen(23), "header"));
        assertEquals(AppResources.formatString(AppResources.getString(65591), new String[] {"" + floor}),
            rowText(Driver.screen(23), 0));
        assertEquals(floor, ((HighScores) Driver.get(DCWall.class, "scoreBoard")).getScores(4, 1)[0]);

        // gauge, then the retry page; its right soft key goes back to the main menu
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(24);
        closeHints();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForScreen(25);
        assertEquals(AppResources.getString(194), Driver.get(Driver.screen(25), "header"));
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
    }

    /** One move of a player who serves, then keeps the paddle away from the ball. */
    private static void play() throws Exception {
        closeHints();
        if (DCWall.currentState != 3 || GameState.state != 4) {
            Driver.frame();
        } else if (GameState.balls[0][1] == 18 || GameState.balls[0][1] == 17) {
            hold(Driver.FIRE, 100);
        } else {
            hold(GameState.balls[0][4] < GameState.gridWidth * 270 / 2 ? Driver.RIGHT : Driver.LEFT, 100);
        }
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
