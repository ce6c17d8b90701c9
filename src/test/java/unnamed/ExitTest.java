package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 15: the main menu's right soft key (command 6) opens the recommended-games page with
 * GameMain.exitAfterRecommend set; that page's right soft key ("退出") ends the MIDlet (notifyDestroyed).
 */
public class ExitTest {
    @Test
    public void rightSoftKeyOfTheMainMenuLeadsToTheExitPageWhoseRightSoftKeyEndsTheMidlet() throws Exception {
        Driver.toMainMenu(false);
        // Kept before the exit so the checks after it still refer to this MIDlet.
        final MIDlet midlet = GameMidlet.getInstance();
        Driver.press(Driver.RIGHT_SOFT);
        assertTrue(GameMain.exitAfterRecommend && GameMain.showingRecommend && GameMain.stage == 2); // the page, with exit on the right

        // Driver.press would wait for frames of a MIDlet that is gone: only the key goes in here
        final CountDownLatch done = new CountDownLatch(1);
        // The key goes in on the MIDlet's event thread; the latch shows it was handled within 5
        // seconds.
        Display.getDisplay(midlet).callSerially(() -> {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Driver.RIGHT_SOFT);
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Once notifyDestroyed has run, the bridge holds no context for this MIDlet; waits up to
        // 10 seconds.
        Driver.poll(() -> MIDletBridge.getMIDletContext(midlet) == null, 10000);
        // The emulator no longer runs this MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
