package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 21: the menus' music (resource 327681) plays through MMAPI while the sound is on and
 * not at all while it is off. AppResources keeps the playing Player in its field "music".
 */
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.toMainMenu(false); // no sound
    }

    @Test
    public void menuMusicPlaysThroughMmapiOnlyWhileTheSoundIsOn() throws Exception {
        Driver.waitForScreen(2);
        // Ten frames give the music time to start if it were going to.
        Driver.frames(10);
        assertNull(music());
        Driver.choose(10); // help: another screen with music
        Driver.waitForScreen(8);
        Driver.frames(10);
        assertNull(music());
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);

        Driver.choose(7);
        Driver.waitForScreen(5);
        Driver.choose(4); // sound on: the settings stay silent but for the sample sound (327680, once)
        Driver.waitFor(() -> AppResources.getSoundLevel() != 0, 5000);
        // At this point "music" may hold the sample sound. It is remembered so the wait below
        // needs a different Player.
        final Player sample = music();
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
        Driver.waitFor(() -> music() != null && music() != sample && music().getState() == Player.STARTED, 5000);
        final Player menuMusic = music();
        assertEquals(new Integer(-1), Driver.get(menuMusic, "iLoopCount")); // looped for ever
        Driver.choose(10); // the music goes on from menu to menu
        Driver.waitForScreen(8);
        Driver.frames(10);
        // The same Player object, so the music was not restarted on the way.
        assertEquals(menuMusic, music());
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
    }

    private static Player music() throws Exception {
        return (Player) Driver.get(AppResources.class, "music");
    }
}
