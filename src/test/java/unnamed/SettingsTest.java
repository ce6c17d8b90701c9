package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the settings (main menu row 7, screen 5). Reset progress (row 8) is only offered
 * in the full version, so this MIDlet runs with the trial turned off.
 */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
        // the full version: the trial is switched off while its first form is up
        Driver.set(Driver.get(DCWall.class, "trialScreen"), "enabled", Boolean.FALSE);
        Driver.waitForScreen(1);
        // Answers yes to sound, which the first test's check that sound starts on relies on.
        Driver.pastSound(true);
    }

    @Test
    public void soundAndHintsChoicesTakeEffectAndAreSavedInS() throws Exception {
        Driver.waitForScreen(2);
        Driver.choose(7);
        Driver.waitForScreen(5);
        MenuScreen settings = Driver.screen(5);
        assertEquals(1, settings.getValue(4)); // sound on, as answered at the start
        Driver.choose(4); // action 106
        // Waited for, since the change may only apply on a later frame.
        Driver.waitFor(() -> AppResources.getSoundLevel() == 0, 5000);
        assertEquals(0, settings.getValue(4));

        final boolean hints = Driver.hintsEnabled();
        // Both tests share the MIDlet started in start(), and JUnit runs them in no fixed order,
        // so the hints setting is read rather than assumed.
        assertEquals(hints ? 1 : 0, settings.getValue(7));
        Driver.choose(7); // action 111
        Driver.waitFor(() -> Driver.hintsEnabled() != hints, 5000);

        Driver.press(Driver.RIGHT_SOFT); // leaving saves the options
        Driver.waitForScreen(2);
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(AppResources.readRecord("s")));
        // Sound was turned off above, so the int level is 0 and the byte is the flipped hints
        // flag.
        assertEquals(0, s.readInt());
        assertEquals(hints ? 0 : 1, s.readByte());
    }

    @Test
    public void resetProgressAsksThenClearsStatisticsAndAchievementsAndSavesThem() throws Exception {
        Driver.waitForScreen(2);
        final int[] achievementState = (int[]) Driver.get(DCWall.class, "achievementState");
        Driver.serially(() -> {
            GameState.itemsCollected = 9;
            GameState.normalBricks = 120;
            achievementState[0] = 2;
            // Saves the nonzero values to "g", so the "no" answer can be checked against the
            // record as well as memory.
            DCWall.saveGame();
        });
        Driver.choose(7);
        Driver.waitForScreen(5);
        Driver.choose(8);
        Driver.waitForScreen(18);
        Driver.press(Driver.RIGHT_SOFT); // no: nothing changes
        Driver.waitForScreen(5);
        assertEquals(9, GameState.itemsCollected);
        assertEquals(2, achievementState[0]);
        // The first int of "g" is the items collected, 9 here.
        assertEquals(9, new DataInputStream(new ByteArrayInputStream(AppResources.readRecord("g"))).readInt());

        Driver.choose(8);
        Driver.waitForScreen(18);
        Driver.press(Driver.LEFT_SOFT); // yes
        Driver.waitForScreen(5);
        assertEquals(0, GameState.itemsCollected);
        assertEquals(0, GameState.getExperience());
        for (int i = 0; i < achievementState.length; i++) {
            assertEquals(0, achievementState[i]);
        }
        // record "g": the statistics first (items, bricks...), the 50 achievements and 5 rewards last
        byte[] g = AppResources.readRecord("g");
        assertNotNull(g);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(g));
        // The first two ints are items and bricks, both cleared.
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        // The 50 achievement bytes sit just before the last 5 reward bytes. For a 200-byte record,
        // i runs from 145 to 194.
        for (int i = g.length - 55; i < g.length - 5; i++) {
            assertEquals(0, g[i]);
        }
        // Returns to the main menu, where the other test expects to start.
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
    }
}
