package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The platform layer's rules the jobs rest on: records, texts and soft-key commands. */
public class AppResourcesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Driver.toMainMenu(false);
    }

    @Test
    public void recordsReadBackWhatWasLastWrittenAndNullWhereNoneWas() {
        // A record never written reads as null, and it still does after other records are written.
        assertNull(AppResources.readRecord("never-written"));
        AppResources.writeRecord("t", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, AppResources.readRecord("t"));
        // a second write replaces the record, with only the given length
        AppResources.writeRecord("t", new byte[] {9, 8, 7, 6}, 2);
        // A length of 2 stores only the first two bytes, and the longer array replaces the shorter
        // record.
        assertArrayEquals(new byte[] {9, 8}, AppResources.readRecord("t"));
        assertNull(AppResources.readRecord("never-written"));
    }

    @Test
    public void textsByIdAndFormatting() {
        // The bank is in the high 16 bits and the entry in the low 16: 1 << 16 | 90 = 65626, and
        // 65627 is entry 91 of bank 1.
        assertEquals("\u8fd9\u662f\u6e38\u620f\u7684\u8bd5\u73a9\u7248\u3002", AppResources.getString(1 << 16 | 90));
        assertEquals("\u8fd8\u53ef\u542f\u52a8{0}\u6b21\uff08\u542b\u672c\u6b21\uff09\u3002", AppResources.getString(65627));
        assertEquals("\u7b49\u7ea7", AppResources.getString(4 | 1 << 16));
        assertNull(AppResources.getString(1 << 16 | 9999));
        assertNull(AppResources.getString(7 << 16 | 1)); // no such bank
        // Negative ids give null, whatever their bank bits.
        assertNull(AppResources.getString(-1));
        assertNull(AppResources.getString(-65536));

        // {n} becomes args[n]. A placeholder with no argument, a non-digit inside the braces, or
        // no closing brace is left as it stands.
        assertEquals("a1b2c3d4", AppResources.formatString("a{0}b{1}c{2}d{3}", new String[] {"1", "2", "3", "4"}));
        assertEquals("{1}x{1}", AppResources.formatString("{1}{0}{1}", new String[] {"x"}));
        assertEquals("{4}{a}{0", AppResources.formatString("{4}{a}{0", new String[] {"x", "y", "z", "w", "v"}));
    }

    @Test
    public void aSoftKeyReachesTheMidletAsItsSidesCommand() throws Exception {
        Driver.choose(10); // help: left "select", right "back"
        Driver.waitForScreen(8);
        Driver.choose(0);
        Driver.waitForScreen(9); // a help page: "back" on the right only
        // -1 is no command: the help page has nothing on its left soft key.
        assertArrayEquals(new int[] {-1, 5}, Driver.softKeys());
        // A soft key with no command is ignored, so screen 9 stays.
        Driver.press(Driver.LEFT_SOFT);
        Driver.frames(3);
        assertEquals(9, DCWall.currentScreen);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(8);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.LEFT_SOFT); // "select" opens the row under the cursor
        Driver.waitForScreen(10);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(8);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForScreen(2);
    }
}
