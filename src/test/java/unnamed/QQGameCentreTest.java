package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 14: the QQ game centre entry (main menu row 9, action 105). */
public class QQGameCentreTest {
    private static final String URL_MESSAGE = "following URL: ";

    @Test
    public void opensTheQQGameCentreAddress() throws Exception {
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener((level, title, text, t) -> {
            if (text != null && text.indexOf(URL_MESSAGE) >= 0) {
                urls.add(text.substring(text.indexOf(URL_MESSAGE) + URL_MESSAGE.length()));
            }
        });
        Driver.toMainMenu(false);
        // Headless MicroEmulator ends the JVM when the MIDlet ends; the test's JVM must live on
        Driver.set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
        MenuScreen menu = Driver.screen(2);
        while (Driver.cursor(menu) != 9) {
            Driver.press(Driver.DOWN);
        }
        // The entry ends the MIDlet after the request: fire without waiting for frames
        final DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
        Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
            display.keyPressed(Driver.FIRE);
            display.keyReleased(Driver.FIRE);
        });
        long end = System.currentTimeMillis() + 5000;
        while (urls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("[http://localhost:8080/qqgame]", urls.toString());
    }
}
