/*
 * Drives a logged-in MIDlet through Phone to check the login and account choice, menu navigation
 * by digits, arrows, select, soft keys and the pointer, queries and their SMS step, confirmed
 * requests, card accounts, the beneficiary list, the help pages and the timed advert. The expected
 * menus are compared as buttons() strings, label=command with | where a label breaks. Each test
 * starts its own Phone and stop() ends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Login, the menus, account queries and operations, help and adverts. */
public class MenuJobsTest {

    /**
     * Buttons of the main menu; waits compare whole strings, so a changed label or command fails
     * every test that reaches this menu.
     */
    private static final String MAIN_MENU = "Carga=F Pagar=O Saldo=C Tipo|conta=A Pagar|faturas=4 Menu=3 Cartão|contas=E Ajuda=K0";
    /**
     * Buttons of the transactions menu, reached by key 9 from the main menu.
     */
    private static final String TRANSACTIONS = "Trans-|ferir=P Lista=L Pedir|crédito=I NIB=N Tipo|cartão=D DVT=J Menu=2 Ajuda=K1";

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stopAll();
    }

    /**
     * Starts a Phone and logs in, leaving the main menu shown with account 1.
     */
    private void loggedIn() throws Exception {
        phone = Phone.start();
        phone.login();
    }

    @Test
    public void loginChecksTheCodeThenTheAccountAndRemembersIt() throws Exception {
        phone = Phone.start();
        phone.activate("1234", "CGD");
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        phone.key('#');
        // Code checks happen on the phone before any request; only a 4-digit code reaches the
        // server.
        assertEquals("Introduza o código do terminal:{}", phone.text());
        phone.type("123");
        phone.key('#');
        assertEquals("O código tem de ter 4 dígitos:{}", phone.text());
        phone.type("9999");
        phone.key('#');
        phone.waitFor("refusal", () -> phone.text().startsWith("O terminal 9999 não está ativado"));
        assertEquals("Voltar=1", phone.buttons());

        phone.key('*');
        phone.type("1234");
        phone.key('#');
        assertEquals("SES", phone.last().get("CMD"));
        // The account prompt follows the SES command sent for the accepted code.
        assertEquals("Escolha a conta a usar (1 a 5):{}", phone.text());
        assertEquals("Voltar=1 OK=b", phone.buttons());
        // The account field comes filled with 1.
        assertEquals("1", phone.canvas.inputField.getValues().elementAt(0));
        // clearKeyCode drops the last character of the focused field, as InputField.acceptsKey
        // does, leaving the account empty.
        phone.key(MainCanvas2.clearKeyCode);
        phone.key('#');
        assertEquals("Não escolheu a conta. Escolha de 1 a 5:{}", phone.text());
        phone.type("7");
        phone.key('#');
        assertEquals("A conta tem de ser de 1 a 5:{}", phone.text());
        phone.type("2");
        phone.key('#');
        phone.waitFor("main menu", () -> phone.buttons().equals(MAIN_MENU));
        Map<String, String> choice = phone.last();
        // The choice is reported with TP=CA, ACC=2 and UP=T, and PUB=0 as no advert shows at
        // login.
        assertEquals("CA", choice.get("TP"));
        assertEquals("2", choice.get("ACC"));
        assertEquals("T", choice.get("UP"));
        assertEquals("no advert at login", "0", choice.get("PUB"));

        // A reopened MIDlet remembers the account: the code alone leads to the main menu, with
        // accountNumber already 2.
        phone = phone.reopen();
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        phone.type("1234");
        phone.key('#');
        phone.waitFor("main menu at once", () -> phone.buttons().equals(MAIN_MENU));
        assertEquals("2", phone.field("accountNumber"));
    }

    @Test
    public void menusAnswerKeysArrowsSelectSoftKeysAndThePointer() throws Exception {
        loggedIn();
        // The first menu button has focus when the menu appears.
        assertTrue(phone.canvas.key1Button.focused);
        assertEquals("Sair", phone.canvas.leftSoftLabel);
        assertNull(phone.canvas.rightSoftLabel);
        phone.key('9');
        phone.waitFor("transactions", () -> phone.buttons().equals(TRANSACTIONS));
        assertEquals("Menu", phone.canvas.rightSoftLabel);
        phone.key(MainCanvas2.softRightKeyCode);
        phone.waitFor("main menu", () -> phone.buttons().equals(MAIN_MENU));
        phone.key('7');
        phone.waitFor("services", () -> phone.buttons().equals("Rede|Verde=G1 Rede|Azul=G2 Água=G3 Luz=G4 Gás=G5 TV|Cabo=G6 Menu=2 Ajuda=K2"));
        phone.idle();
        long start = System.currentTimeMillis();
        phone.press('*');
        // press returns only after the menu's slide-out has run, so at least 520 ms must have
        // passed.
        assertTrue("the menu slides out in three frames first", System.currentTimeMillis() - start >= 300 + 220);
        phone.waitFor("main menu", () -> phone.buttons().equals(MAIN_MENU));

        // Negative key codes act as arrows here, as the asserts show: -2 down, -4 right, -1 up, -3
        // left.
        phone.key(-2);
        phone.key(-4);
        assertTrue("down then right reaches key 6", phone.canvas.key6Button.focused);
        phone.key(-1);
        phone.key(-3);
        assertTrue("up then left comes back to key 1", phone.canvas.key1Button.focused);
        phone.key(-2);
        // Down from key 1 then select opens the balance query.
        phone.key(MainCanvas2.selectKeyCode);
        phone.waitFor("balance", () -> phone.text().startsWith("Saldo da conta 1"));

        // Tapping a button acts like its key: * back to the menu, 9 to transactions.
        phone.tap(phone.canvas.keyStarButton);
        phone.waitFor("main menu", () -> phone.buttons().equals(MAIN_MENU));
        phone.tap(phone.canvas.key9Button);
        phone.waitFor("transactions", () -> phone.buttons().equals(TRANSACTIONS));
    }

    @Test
    public void queriesShowTheServersMessageAndSmsGoesBackToTheirMenu() throws Exception {
        loggedIn();
        phone.key('4');
        phone.waitFor("balance", () -> phone.text().equals("Saldo da conta 1: 2.500,00 EUR."));
        // A query offers SMS on #, which sends the same message and leaves only the way back to
        // the menu it came from.
        assertEquals("Menu=2 SMS=h", phone.buttons());
        phone.key('#');
        phone.waitFor("sms", () -> phone.text().equals("Enviado por SMS: Saldo da conta 1: 2.500,00 EUR."));
        assertEquals("Menu=2", phone.buttons());
        phone.key('*');
        phone.key('6');
        phone.waitFor("account type", () -> phone.text().equals("A conta 1 é uma Conta à ordem."));

        phone.key('*');
        phone.key('9');
        phone.key('7');
        phone.waitFor("card type", () -> phone.text().equals("Cartão da conta 1: Cartão de débito."));
        assertEquals("Menu=3 SMS=h", phone.buttons());
        phone.key('*');
        phone.key('6');
        phone.waitFor("nib", () -> phone.text().startsWith("NIB da conta 1: 0099 0000"));
        phone.key('#');
        phone.waitFor("sms", () -> phone.text().startsWith("Enviado por SMS: NIB"));
        assertEquals("back to transactions", "Menu=3", phone.buttons());
    }

    @Test
    public void creditAndDvtAreConfirmedBeforeTheRequest() throws Exception {
        loggedIn();
        phone.key('9');
        phone.key('4');
        // Credit and DVT ask first; only OK sends the request, reported as TP=CR or TP=DVT.
        assertEquals("Pedir crédito na conta 1?", phone.text());
        assertEquals("Voltar=3 OK=i", phone.buttons());
        phone.key('#');
        phone.waitFor("credit", () -> phone.text().equals("Crédito disponível na conta 1: 1.000,00 EUR."));
        assertEquals("CR", phone.last().get("TP"));

        phone.key('*');
        phone.key('9');
        assertEquals("Pedir o DVT da conta?", phone.text());
        phone.key('#');
        phone.waitFor("dvt", () -> phone.text().equals("Conta 1: sem movimentos."));
        assertEquals("DVT", phone.last().get("TP"));
        // The DVT reply screen offers no buttons.
        assertEquals("", phone.buttons());
    }

    @Test
    public void cardAccountsAreChosenByNumberOrFromTheList() throws Exception {
        loggedIn();
        phone.key('*');
        phone.waitFor("card menu", () -> phone.buttons().equals("Conta|cartão=d Conta|ligada=c Voltar=2 Ajuda=K"));
        phone.key('1');
        // The card account prompt also offers Lista, the beneficiary list, besides typing a
        // number.
        assertEquals("Conta do cartão: escolha a conta (1 a 5):{}", phone.text());
        assertEquals("Lista=l Voltar=E OK=b", phone.buttons());
        phone.key(MainCanvas2.clearKeyCode);
        phone.type("3");
        phone.key('#');
        phone.waitFor("main menu", () -> phone.buttons().equals(MAIN_MENU));
        assertEquals("3", phone.last().get("ACC"));
        // A typed card account is reported as ACC=3 without UP, and accountNumber follows once the
        // reply is handled.
        assertNull(phone.last().get("UP"));
        phone.waitFor("card account", () -> "3".equals(phone.field("accountNumber")));

        phone.key('*');
        phone.key('3');
        phone.tap(phone.canvas.key9Button);
        // The list shows choices as {#...} lines and is requested with SO=CA.
        phone.waitFor("list", () -> phone.text().startsWith("Escolha o beneficiário:{#1/"));
        assertEquals("CA", phone.last().get("SO"));
        // getText gives the value of the focused choice, here 2.
        assertEquals("2", phone.canvas.inputField.getText());
        phone.key('#');
        phone.waitFor("sms of the list", () -> phone.text().startsWith("Enviado por SMS: Beneficiários:"));
        phone.key('*');
        // Back from the list's SMS the list is shown again without a new request.
        phone.waitFor("list from memory", () -> phone.text().startsWith("Escolha o beneficiário:"));
        // Down moves focus to the next selectable choice and select picks it, sent as ACC=3 with
        // UP=T.
        phone.key(-2);
        phone.key(MainCanvas2.selectKeyCode);
        phone.waitFor("main menu", () -> phone.buttons().equals(MAIN_MENU));
        assertEquals("3", phone.last().get("ACC"));
        assertEquals("T", phone.last().get("UP"));
    }

    @Test
    public void beneficiaryListShowsTheServersMessage() throws Exception {
        loggedIn();
        phone.key('9');
        phone.key('3');
        phone.waitFor("list", () -> phone.text().startsWith("Beneficiários:|1: Ana Silva|2: Rui Costa"));
        // Asked from transactions, the list carries no SO and is a plain message with SMS.
        assertNull(phone.last().get("SO"));
        assertEquals("Menu=3 SMS=h", phone.buttons());
    }

    @Test
    public void helpShowsThePagesOfEachMenu() throws Exception {
        loggedIn();
        phone.key('#');
        // # on the main menu opens the help choice; a second # opens page 0, reported as HS=0.
        phone.waitFor("help choice", () -> phone.buttons().equals("Ajuda=n Ajuda|menu=o"));
        phone.key('#');
        phone.waitFor("page 0", () -> "0".equals(phone.last().get("HS")));
        assertEquals("Menu principal: carregamentos, pagamentos, saldo, tipo de conta e serviços.", phone.text());
        phone.key('*');
        phone.key('*');
        phone.waitFor("page 3", () -> "3".equals(phone.last().get("HS")));
        assertEquals("Use as teclas numéricas, as setas ou o ponteiro para escolher as opções.", phone.text());

        // The right soft key returns to the main menu, from which each menu's help is opened by #
        // twice.
        phone.key(MainCanvas2.softRightKeyCode);
        phone.key('9');
        phone.key('#');
        phone.key('#');
        phone.waitFor("page 1", () -> "1".equals(phone.last().get("HS")));
        phone.key(MainCanvas2.softRightKeyCode);
        phone.key('7');
        phone.key('#');
        phone.key('#');
        phone.waitFor("page 2", () -> "2".equals(phone.last().get("HS")));
        assertEquals("Serviços: escolha o serviço e introduza o número da fatura.", phone.text());
        phone.key(MainCanvas2.softRightKeyCode);
        phone.key('*');
        phone.key('#');
        phone.waitFor("page 4", () -> "4".equals(phone.last().get("HS")));
        assertEquals("Escolha a conta do cartão ou a conta associada às operações.", phone.text());
    }

    @Test
    public void advertIsShownForItsTimeWhileInputWaits() throws Exception {
        loggedIn();
        phone.key('*');
        phone.key('1');
        phone.key('#');
        // After the card account choice an advert shows, and the request carried ACC=1.
        phone.waitFor("advert", () -> MainCanvas2.getSplashImage() != null);
        assertEquals("1", phone.server.received.get(phone.server.received.size() - 1).get("ACC"));
        // More than a second of the advert remains, so the key below arrives while it shows.
        assertTrue(MainCanvas2.getSplashUntil() - System.currentTimeMillis() > 1000);
        // Key 4 would open the balance query; while the advert shows it is refused and the main
        // menu stays.
        phone.onEventThread(() -> phone.canvas.keyPressed('4'));
        phone.paint();
        assertEquals("input is refused", MAIN_MENU, phone.buttons());
        phone.waitFor("advert over", () -> MainCanvas2.getSplashImage() == null);
        // Once the advert ends no status message is left and the main menu is unchanged.
        assertNull(phone.canvas.statusMessage);
        assertEquals(MAIN_MENU, phone.buttons());
    }
}
