package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MenuScreen's rules: the cursor moves over selectable rows only, a locked row does nothing, a
 * choice row fires with its new value, a command comes out once, a rebuild starts clean. A menu
 * of the test's own, keyed through the MIDlet's key mapping in its event thread.
 */
public class MenuScreenTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Driver.start();
    }

    @Test
    public void theCursorSkipsEmptyAndTextRowsLandsOnLockedOnesButTheseDoNothing() throws Exception {
        Driver.onUi(() -> {
            MenuScreen menu = menu();
            assertEquals(2, Driver.cursor(menu)); // the first row that can fire
            // From row 2 the cursor visits 4, 6, wraps to 2, then 4: text and empty rows are
            // skipped, the locked row 4 is not.
            int[] down = {4, 6, 2, 4};
            for (int i = 0; i < down.length; i++) {
                key(menu, DOWN);
                assertEquals(down[i], Driver.cursor(menu));
            }
            assertEquals(4, MenuScreen.cursorIndex);
            key(menu, FIRE); // locked
            assertNull(menu.update(40));
            key(menu, UP);
            key(menu, UP);
            assertEquals(6, Driver.cursor(menu)); // wraps upwards
            // While row 6 is locked, RIGHT and FIRE leave its value at 0 and send no event.
            menu.setLocked(6, 1);
            key(menu, RIGHT);
            key(menu, FIRE);
            assertEquals(0, menu.getValue(6));
            assertNull(menu.update(40));
            menu.setLocked(6, 0);
            // DOWN from the last row wraps to row 2, whose option fires {1, 101}; the second
            // update is null because an event comes out once.
            key(menu, DOWN);
            key(menu, FIRE);
            assertArrayEquals(new int[] {1, 101}, menu.update(40));
            assertNull(menu.update(40));
            // shown anew, the cursor starts on the first row that is not locked
            menu.setLocked(2, 1);
            menu.reset();
            // Rows 2 and 4 are both locked now, so the first row the cursor can start on is 6.
            assertEquals(6, Driver.cursor(menu));
            // a page without selectable rows: keys neither move nor fire
            MenuScreen page = new MenuScreen();
            page.setStyle(1, 2, 0);
            page.addText(0, 1, "a", null, -1);
            page.addText(1, 1, "b", null, -1);
            page.setSize(240, 320);
            page.reset();
            key(page, DOWN);
            key(page, FIRE);
            // With no selectable row the cursor stays at -1.
            assertEquals(-1, Driver.cursor(page));
            assertNull(page.update(40));
        });
    }

    @Test
    public void aChoiceFiresWithItsNewValueAndACommandComesOutOnce() throws Exception {
        Driver.onUi(() -> {
            MenuScreen menu = menu();
            key(menu, UP); // onto the choice, the last row
            assertEquals(6, Driver.cursor(menu));
            key(menu, RIGHT);
            assertEquals(1, menu.getValue(6));
            // Every change of value sends the choice's event, {1, 103}.
            assertArrayEquals(new int[] {1, 103}, menu.update(40));
            key(menu, LEFT);
            key(menu, LEFT);
            assertEquals(2, menu.getValue(6)); // left from the first value wraps to the last
            assertArrayEquals(new int[] {1, 103}, menu.update(40));
            key(menu, FIRE);
            assertEquals(0, menu.getValue(6)); // fire steps on, past the last back to the first
            assertArrayEquals(new int[] {1, 103}, menu.update(40));
            assertNull(menu.update(40));

            // Action 3 sends a soft key's command as {0, command}; action 1, a release, adds no
            // event.
            menu.handleKey(7, 3); // the right soft key's command
            menu.handleKey(RIGHT, 1); // a release is no event
            assertArrayEquals(new int[] {0, 7}, menu.update(40));
            assertNull(menu.update(40));
        });
    }

    @Test
    public void aRebuiltScreenStartsWithoutTheOldRowsValuesEventsAndSoftKeys() throws Exception {
        Driver.onUi(() -> {
            MenuScreen menu = menu();
            // setSoftKey(2, 0) and setSoftKey(7, 1) give the soft keys 2 and 7.
            assertArrayEquals(new int[] {2, 7}, Driver.softKeys());
            key(menu, UP);
            key(menu, RIGHT);
            menu.handleKey(5, 3);
            // setStyle starts the rebuild: the pending command, the values and the header are
            // dropped.
            menu.setStyle(0, 3, 0);
            assertNull(menu.update(40)); // the old screen's event is gone
            assertEquals(0, menu.getValue(6));
            assertNull(Driver.get(menu, "header"));
            menu.addOption(1, 0, "new", null, 201);
            menu.setSize(240, 320);
            menu.reset();
            assertArrayEquals(new int[] {-1, -1}, Driver.softKeys());
            // Row 1 is the only row, so DOWN leaves the cursor where it is.
            assertEquals(1, Driver.cursor(menu));
            key(menu, DOWN);
            assertEquals(1, Driver.cursor(menu));
            key(menu, FIRE);
            assertArrayEquals(new int[] {1, 201}, menu.update(40));
        });
    }

    // ---------------------------------------------------------------- helpers

    /** Rows: 0 text, 1 empty, 2 option, 3 text, 4 locked option, 5 empty, 6 choice of three, 7 empty. */
    private static MenuScreen menu() {
        MenuScreen menu = new MenuScreen();
        menu.setStyle(0, 8, 0);
        menu.setHeader("Menu", null);
        menu.addText(0, 1, "text", null, -1);
        menu.addOption(2, 0, "A", null, 101);
        menu.addText(3, 1, "more text", null, -1);
        menu.addOption(4, 0, "B", null, 102);
        menu.setLocked(4, 1);
        menu.addChoice(6, "C", null, new String[] {"x", "y", "z"}, null, 103);
        menu.setSoftKey(2, 0);
        menu.setSoftKey(7, 1);
        menu.setSize(240, 320);
        menu.reset();
        return menu;
    }

    private static void key(MenuScreen menu, int keyCode) {
        // Press (action 0), then release (action 1).
        menu.handleKey(keyCode, 0);
        menu.handleKey(keyCode, 1);
    }
}
