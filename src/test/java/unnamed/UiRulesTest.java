/*
 * Checks the rules of the screen parts on one running phone that every test shares. It covers the
 * key codes the canvas settles on and sends in its first request, and how UiTheme.loadStrings
 * turns a table of numbered strings into labels and service entries. It also covers how linked
 * MenuItem widgets pass focus and test points against their box, how selection shortens a
 * MenuItem, and how InputField handles keys and the pointer across its fields and choices.
 * acceptsKey is expected to return false when the field uses a key itself. It returns true when
 * the key is left to something else: moving focus out, firing a command or handing focus to the
 * default button.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the screen parts: key codes, loaded strings, widgets, menu items and the input field. */
public class UiRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
    }

    @AfterClass
    public static void stop() {
        phone.stopAll();
    }

    @Test
    public void keyCodesAreDetectedFromTheDevicesKeyNames() {
        // These are the codes the canvas holds after start: -5 for select, -6 and -7 for the soft
        // keys, 0 where no key was found, and -8 for clear, kept because no clear key is named.
        assertEquals(-5, MainCanvas2.selectKeyCode);
        assertEquals(-6, MainCanvas2.softLeftKeyCode);
        assertEquals(-7, MainCanvas2.softRightKeyCode);
        assertEquals("no clear key named: the default", -8, MainCanvas2.clearKeyCode);
        assertEquals(0, MainCanvas2.motoUpKeyCode);
        // The first request recorded by the server carries the detected codes as Key_ parameters,
        // and K-6 maps the code -6 back to the name "SOFT1".
        Map<String, String> init = phone.server.received.get(0);
        assertEquals("-5", init.get("Key_SELECT"));
        assertEquals("-7", init.get("Key_RSK"));
        assertEquals("0", init.get("Key_MOTODOWN"));
        assertEquals("SOFT1", init.get("K-6"));
    }

    @Test
    public void loadStringsKeepsOnlyPlansThatPassEveryCheck() {
        Hashtable<String, String> ht = new Hashtable<>();
        ht.put("5", "cinco");
        ht.put("138", "Espere");
        // Plan slot i uses keys 400 + 100·i + k, where k from 0 to 5 gives code, name, button
        // text, minimum, maximum and first option. Null cells are left out of the table, so slot 1
        // lacks key 502, slot 3 lacks 704, and slot 4 (keys from 800) has no key at all.
        String[][] plans = {
            {"VT", "Verde", "Verde", "700", "9000", "1000"},
            {"YN", "Azul", null, "700", "9000", "1000"},
            {"P3", "Água", "Água", "700", "9000", "10"},
            {"P4", "", "Luz", "x", null, "1000"}};
        for (int i = 0; i < plans.length; i++)
            for (int k = 0; k < 6; k++)
                if (plans[i][k] != null) ht.put(String.valueOf(400 + 100 * i + k), plans[i][k]);
        // waitMessage is static and loadStrings sets it from entry 138, so it is saved here and
        // restored in finally.
        String wait = UiTheme.waitMessage;
        UiTheme theme = UiTheme.getInstance();
        try {
            theme.loadStrings(ht);
            // Entry 0 is absent from the table yet is expected as an empty string, while absent
            // entry 6 stays null.
            assertEquals("", theme.labels[0]);
            assertEquals("cinco", theme.labels[5]);
            assertNull(theme.labels[6]);
            assertEquals("Espere", UiTheme.waitMessage);
            ServiceEntry verde = theme.services[0];
            assertEquals("Verde", verde.label);
            assertEquals(700, verde.minAmount);
            assertEquals(9000, verde.maxAmount);
            // Only key 405 holds an option for this slot, so option1 is "1000" and option2 is
            // null.
            assertEquals("1000", verde.option1);
            assertNull(verde.option2);
            assertNull("no button text", theme.services[1]);
            // Slot 2 is dropped because its option "10" has only two digits.
            assertNull("no amount of 3 digits or more", theme.services[2]);
            // Slot 3 is kept despite its empty name. Its minimum "x", which is no number, and its
            // missing maximum give the bounds 500 and 30000.
            assertEquals("empty name, default bounds", 500, theme.services[3].minAmount);
            assertEquals(30000, theme.services[3].maxAmount);
            assertNull(theme.services[4]);
        } finally {
            UiTheme.waitMessage = wait;
        }
    }

    @Test
    public void widgetsMoveFocusToTheNextSelectableOneAndContainTheirBox() {
        MenuItem a = new MenuItem(0, 10, (short) 80, (short) 30, "a", '1');
        MenuItem b = new MenuItem(0, 50, (short) 80, (short) 30, "b", '4');
        MenuItem c = new MenuItem(176, 90, (short) 80, (short) 30, "c", '9');
        // Only two links are set, a down to b and c up to b, yet moves go from a to c and back.
        // Only a and c are selectable, so b is passed over.
        a.setLower(b);
        c.setUpper(b);
        a.selectable = c.selectable = true;
        a.setFocused(true);
        assertTrue(a.moveDown());
        assertTrue("b is skipped", c.focused);
        assertFalse(a.focused);
        assertFalse("the chain ends", c.moveDown());
        // a is no longer focused, so moveDown answers true because a selectable widget lies below,
        // and focus stays on c.
        assertTrue("an unfocused widget reports the move without making it", a.moveDown());
        assertTrue(c.focused);
        assertTrue(c.moveUp());
        assertTrue(a.focused);

        // a's box runs from x 0 to 80 and from y 10 to 40, edges included, so 80,40 is inside and
        // 81 is not.
        assertTrue(a.contains(0, 10) && a.contains(80, 40));
        assertFalse(a.contains(81, 10));
        // c sits at x 176 with width 80, and its box is expected to run leftward to 176 - 80 = 96,
        // so 96 is inside and 95 is not.
        assertTrue("x past the width is the right edge", c.contains(96, 90) && c.contains(176, 120));
        assertFalse(c.contains(95, 90));
    }

    @Test
    public void menuItemSelectionShortensItAndDeselectionRestoresIt() {
        MenuItem item = new MenuItem(0, 10, (short) 80, (short) 30, "a", '1');
        // Selecting with 5 returns the 5 taken from the height, and 30 becomes 25.
        assertEquals(5, item.applySelection(true, (byte) 5));
        assertEquals(25, item.height);
        assertEquals("same state, no change", 0, item.applySelection(true, (byte) 9));
        // Deselecting returns and restores the 5 from the earlier selection, ignoring the 0 passed
        // now; a later selection with 0 shortens by nothing and returns 0.
        assertEquals(5, item.applySelection(false, (byte) 0));
        assertEquals(30, item.height);
        assertEquals(0, item.applySelection(true, (byte) 0));
    }

    @Test
    public void inputFieldTakesDigitsAndMovesBetweenFieldsAndChoicesWithAValue() {
        InputField field = new InputField((short) 2, (short) 20, (short) 170, (short) 120);
        MenuItem ok = new MenuItem(176, 150, (short) 80, (short) 30, "OK", '#');
        ok.selectable = true;
        field.defaultButton = ok;
        field.setFocused(true);
        // Each brace group after the pipe is one entry, four in all: the {} fields at 0 and 3 and
        // the {#...} choices at 1 and 2. setValue gives choice 1 the value "1" and leaves choice 2
        // without one.
        field.setTitle("Texto|{}{#um}{#dois}{}");
        field.setValue(1, "1");
        // Both digits go to the focused first field, which ends up holding "4" alone, as the
        // values checked at the end show.
        assertTrue("a digit key is taken", !field.acceptsKey('4') && !field.acceptsKey('2'));
        assertFalse(field.acceptsKey(MainCanvas2.clearKeyCode));
        assertTrue("up at the first field lets the focus leave", field.acceptsKey(-1));
        assertFalse(field.acceptsKey(-2));
        assertEquals("1", field.getText());
        assertTrue("select on a choice fires the field's command", field.acceptsKey(MainCanvas2.selectKeyCode));
        // Down from choice 1 passes over choice 2, which has no value, to the last field, whose
        // text is empty.
        assertFalse("the choice without a value is skipped", field.acceptsKey(-2));
        assertEquals("", field.getText());
        assertTrue("down at the last one lets the focus leave", field.acceptsKey(-2));
        assertTrue(field.acceptsKey(MainCanvas2.selectKeyCode));
        assertTrue("select in a field goes to the default button", ok.focused && !field.focused);
        assertEquals("[4, 1, , ]", field.getValues().toString());

        // The pixel row two rows below the field top: the top margin plus two steps of plain font
        // height and margin. The choice holding "1" is expected to sit there.
        int row = field.y + UiTheme.getInstance().getMargin() + 2 * (UiTheme.getInstance().getPlainFont().getHeight() + UiTheme.getInstance().getMargin());
        field.acceptsPointer((short) 20, (short) row);
        assertEquals("the pointer focuses the choice under it", "1", field.getText());
        // A null message leaves the title as it was set.
        field.setMessage(null, false);
        assertEquals("Texto|{}{#um}{#dois}{}", field.title);
        // Setting a message empties the values.
        field.setMessage("Feito", false);
        assertEquals("[]", field.getValues().toString());
    }
}
