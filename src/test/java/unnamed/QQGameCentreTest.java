package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Job 14: the QQ game centre entry (main menu row 9, action 105). */
public class QQGameCentreTest {
    @Test
    public void opensTheQQGameCentreAddress() throws Exception {
        List<String> urls = Driver.watchUrls();
        Driver.toMainMenu(false);
        Driver.keepJvm();
        MenuScreen menu = Driver.screen(2);
        // The cursor's starting row is not assumed. Down is pressed until row 9 is reached.
        while (Driver.cursor(menu) != 9) {
            Driver.press(Driver.DOWN);
        }
        // The entry ends the MIDlet after the request: fire without waiting for frames
        Driver.pressEnding(Driver.FIRE);
        // poll rather than waitFor, because no frames come once the MIDlet has ended.
        Driver.poll(() -> !urls.isEmpty(), 5000);
        assertEquals("[http://localhost:8080/qqgame]", urls.toString());
    }
}
