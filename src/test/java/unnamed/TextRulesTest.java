/*
 * Checks the text rules on one running phone that every test shares. It covers how
 * TextFormatter.wrapText shortens words until pipe-separated text fits a width, and how
 * LineBreaker cuts text into lines of whole words. It also covers how the canvas fills $(...) tags
 * in templates and matches invoice numbers against the prefixes in label 133. The setup starts the
 * phone once and reads the item font only after the start screen shows, and every width given to
 * the code under test is measured with that same font, so the expected strings do not depend on
 * the exact font the theme supplies. Private canvas methods are reached by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the texts: wrapping and abbreviation, line breaking, templates and invoice prefixes. */
public class TextRulesTest {

    private static Phone phone;
    /**
     * Set once in start and shared by every test; every width built with width() depends on it.
     */
    private static Font font;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        // Waits for the "=M" button so the tests run against the start screen and the font below
        // is read only after it appears.
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        font = UiTheme.getInstance().getItemFont((short) 0);
    }

    @AfterClass
    public static void stop() {
        phone.stopAll();
    }

    /**
     * Measures with the theme's item font and narrows to short, the width type that the wrapping
     * and line-breaking calls take.
     */
    private static short width(String text) {
        return (short) font.stringWidth(text);
    }

    @Test
    public void wrapTextKeepsPipesAndAbbreviatesTheWidestWordsUntilALineFits() {
        assertEquals("Saldo|Conta", TextFormatter.wrapText("Saldo|Conta", (short) 500, font));
        assertEquals("a line exactly as wide fits", "Saldo", TextFormatter.wrapText("Saldo", width("Saldo"), font));
        // A width of 1 lets no line fit, so shortening goes on until nothing more can be
        // shortened, and the trailing space of "Saldo " is gone from the result "Sld.".
        assertEquals("a trailing space is no word to shorten", "Sld.", TextFormatter.wrapText("Saldo ", (short) 1, font));
        // Both pipe-separated parts are shortened: "Saldo" down to the given width of "Sald.", and
        // "Conf." to "Cnf.".
        assertEquals("Cnf.|Sald.", TextFormatter.wrapText("Conf.|Saldo", width("Sald."), font));
        assertEquals("the table applies again to its own result", "Crg.", TextFormatter.wrapText("Carreg.", (short) 1, font));
        // One pixel short of the full width, only "Pagamento", the widest word, is shortened,
        // once, to "Pagament.", and "Saldo" stays whole.
        assertEquals("Pagament. Saldo", TextFormatter.wrapText("Pagamento Saldo", (short) (width("Pagamento Saldo") - 1), font));
        // With nothing fitting, the space after the abbreviated "Cnt." is dropped as well, while
        // the space after "x" stays, as the expected text shows.
        assertEquals("spaces after abbreviations go when nothing else fits", "Cnt.x Srv.",
                TextFormatter.wrapText("Cont. x Serv.", (short) 1, font));
    }

    @Test
    public void lineBreakerFillsALineWithWholeWords() {
        LineBreaker breaker = new LineBreaker();
        breaker.font = font;
        breaker.text = "um dois tres";
        // The arguments are the maximum width, the start index and the end index of the block. The
        // width of "um dois tr" leaves no room for "tres", so the line stops after "dois", lineEnd
        // 7 is the index just past it, and lineWidth is the width of the returned text.
        assertEquals("um dois", breaker.nextLine(width("um dois tr"), (short) 0, (short) 12));
        assertEquals(7, breaker.lineEnd);
        assertEquals(width("um dois"), breaker.lineWidth);
        // Restarting at lineEnd 7, the space at index 7 is skipped before the next word.
        assertEquals("leading spaces are skipped", "tres", breaker.nextLine(width("um dois tr"), (short) 7, (short) 12));
        // A width of 2 holds no word, yet the first word comes back whole rather than as an empty
        // line.
        assertEquals("a first word wider than the line is kept whole", "um", breaker.nextLine((short) 2, (short) 0, (short) 12));
        // The end index 5 is exclusive, so the line is "um do" even though the width would allow
        // the whole text and the cut falls inside a word.
        assertEquals("the block end limits the line", "um do", breaker.nextLine((short) 500, (short) 0, (short) 5));
        breaker.text = "um  ";
        // Indexes 2 and 3 of "um  " are both spaces, so nothing is left once they are skipped.
        assertEquals("spaces alone give an empty line", "", breaker.nextLine((short) 500, (short) 2, (short) 4));
    }

    private static String fill(String template, String amount, String account, String code, String msi, String destination,
            String entity, String reference) throws Exception {
        // The lookup needs the exact eight String parameter types. setAccessible lets invoke call
        // the method even if it is not public. The call runs on the running phone's canvas with
        // the arguments in the order template, amount, account, code, msi, destination, entity,
        // reference.
        Method fill = MainCanvas2.class.getDeclaredMethod("fillTemplate", String.class, String.class, String.class,
                String.class, String.class, String.class, String.class, String.class);
        fill.setAccessible(true);
        return (String) fill.invoke(phone.canvas, template, amount, account, code, msi, destination, entity, reference);
    }

    @Test
    public void templatesFormatAmountsAndReferencesAndKeepTagsWithoutValue() throws Exception {
        // The amount "1234567" is in cents: 12345 units grouped with a dot, then 67 after a comma.
        // The reference "123456789" is split into groups of three.
        assertEquals("Pagar 12.345,67 da 2 ref 123 456 789.", fill("Pagar $(AMT) da $(ACC) ref $(REF).", "1234567", "2", null, null, null, null, "123456789"));
        assertEquals("0,05", fill("$(AMT)", "5", null, null, null, null, null, null));
        // The first template ends in a space, so the joined result reads "0,12 123,45": "0012"
        // loses its leading zeros and gives 0 units and 12 cents, and "12345" gives 123,45.
        assertEquals("leading zeros go", "0,12 123,45", fill("$(AMT) ", "0012", null, null, null, null, null, null)
                + fill("$(AMT)", "12345", null, null, null, null, null, null));
        // $(DAC) takes the destination "3", $(STP) the code "VT", $(MSI) "9" and $(ENT) "12345".
        // $(ACC) has a null account and $(XYZ) is no known tag, so both stay as written.
        assertEquals("$(ACC) para 3, VT 9, 12345 $(XYZ)", fill("$(ACC) para $(DAC), $(STP) $(MSI), $(ENT) $(XYZ)", null, null, "VT", "9", "3", "12345", null));
    }

    @Test
    public void invoicePrefixesComeFromLabel133() throws Exception {
        Method matches = MainCanvas2.class.getDeclaredMethod("matchesAnyPrefix", String.class);
        matches.setAccessible(true);
        String[] labels = UiTheme.getInstance().labels;
        // labels is the theme's shared array, so the old entry 133 is kept and put back in
        // finally, whatever the assertions do, for the other tests on the same phone.
        String prefixes = labels[133];
        try {
            // Prefixes are separated by pipes, and "931111111" starts with neither "91" nor "930".
            labels[133] = "91|930";
            assertTrue((Boolean) matches.invoke(phone.canvas, "911111111"));
            assertTrue("the last prefix counts too", (Boolean) matches.invoke(phone.canvas, "930111111"));
            assertFalse((Boolean) matches.invoke(phone.canvas, "931111111"));
            // With no entry 133, every number is accepted.
            labels[133] = null;
            assertTrue("no prefixes, no rule", (Boolean) matches.invoke(phone.canvas, "000000000"));
        } finally {
            labels[133] = prefixes;
        }
    }
}
