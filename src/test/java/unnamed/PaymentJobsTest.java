/*
 * Drives the MIDlet through Phone, a headless emulator session logged in against a local
 * BankServer, to check the payment menus. Each test presses keys and types digits, compares the
 * input field's text and the shown buttons, and reads the last command the server received through
 * Phone.last(). Key and type calls wait first for any held request to end, and waitFor repaints
 * until a reply is handled, so any assertion that follows a server round trip comes after a
 * waitFor. The phone field is shared with the @After method, which ends the MIDlet and the server
 * even when a test fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Product amounts, services, payments, transfers and purchases. */
public class PaymentJobsTest {

    /**
     * Set by loggedIn, and left null if the start fails, which is why stop checks it.
     */
    private Phone phone;

    @After
    public void stop() {
        // Ends both the MIDlet and its server, so the next test starts a fresh emulator against a
        // server on a newly chosen port.
        if (phone != null) phone.stopAll();
    }

    /**
     * The state code passed to the server decides what key 1 opens from the main menu: plan
     * amounts under VT, a purchase amount under PP.
     */
    private void loggedIn(String state) throws Exception {
        phone = Phone.start(state, 200);
        phone.login();
    }

    @Test
    public void productAmountsComeFromThePlanAndOtherAmountsStayWithinItsBounds() throws Exception {
        loggedIn("VT");
        phone.key('1');
        // Product amounts arrive with a server reply, so the buttons are polled until the first
        // amount shows rather than read at once.
        phone.waitFor("amounts", () -> phone.buttons().startsWith("5,00€=e0500F"));
        assertEquals("5,00€=e0500F 10,00€=e1000F 15,00€=e1500F 20,00€=e2000F 25,00€=e2500F 50,00€=e5000F Voltar=2 Outro|valor=gF",
                phone.buttons());
        // Key 3 picks the second amount, 10,00 EUR, as the confirmation text shows.
        phone.key('3');
        assertEquals("Carregar 10,00 EUR a partir da conta 1?", phone.text());
        assertEquals("Voltar=F OK=i", phone.buttons());
        phone.key('#');
        phone.waitFor("top-up", () -> phone.text().endsWith("Saldo: 2.490,00 EUR."));
        // The charge command splits the amount into euros in IA and cents in DA, so 10,00 is sent
        // as IA=10 and DA=00.
        Map<String, String> charge = phone.last();
        assertEquals("CHG", charge.get("TP"));
        assertEquals("10", charge.get("IA"));
        assertEquals("00", charge.get("DA"));

        // These three keys leave the result screen and lead to the field for another amount,
        // entered in cents.
        phone.key('*');
        phone.key('1');
        phone.key('#');
        assertEquals("Introduza o montante em cêntimos:{}", phone.text());
        // 499 cents is 4,99 EUR, one cent below the 5,00 minimum, so the field asks again and
        // keeps its prompt open.
        phone.type("499");
        phone.key('#');
        assertEquals("O montante mínimo é 5,00 EUR:{}", phone.text());
        // 30001 cents is 300,01 EUR, one cent above the 300,00 maximum.
        phone.type("30001");
        phone.key('#');
        assertEquals("O montante máximo é 300,00 EUR:{}", phone.text());
        // Within the bounds, 1234 cents is shown as 12,34 EUR.
        phone.type("1234");
        phone.key('#');
        assertEquals("Carregar 12,34 EUR a partir da conta 1?", phone.text());
        assertEquals("Voltar=g OK=i", phone.buttons());
    }

    @Test
    public void servicesTakeAnInvoiceThenAnAmountOfItsPlan() throws Exception {
        loggedIn("VT");
        // Keys 7 then 1 open the first service, which asks for a nine-digit invoice number.
        phone.key('7');
        phone.key('1');
        assertEquals("Serviço Rede Verde VT: introduza o número da fatura (9 dígitos):{}", phone.text());
        // An empty entry, an eight-digit number and a nine-digit number that no service issues are
        // each refused with their own prompt.
        phone.key('#');
        assertEquals("Indique o número da fatura:{}", phone.text());
        phone.type("92123456");
        phone.key('#');
        assertEquals("O número da fatura tem 9 dígitos:{}", phone.text());
        phone.type("981234567");
        phone.key('#');
        assertEquals("Nenhum serviço emite esta fatura:{}", phone.text());
        // A nine-digit invoice of this service is sent to the server as MN, and the reply brings
        // the amounts of its plan.
        phone.type("921234567");
        phone.key('#');
        phone.waitFor("amounts of the invoice's plan", () -> phone.buttons().startsWith("10,00€=e1000p"));
        assertEquals("921234567", phone.last().get("MN"));
        assertEquals("10,00€=e1000p 20,00€=e2000p 30,00€=e3000p Voltar=G2 Outro|valor=gp", phone.buttons());
        // Key 3 again picks the second amount, here 20,00 EUR.
        phone.key('3');
        assertEquals("Pagar 20,00 EUR da conta 1 ao serviço YN, fatura 921234567?", phone.text());
        phone.key('#');
        phone.waitFor("payment", () -> phone.text().startsWith("Pagamento da fatura 921234567 do serviço YN: 20,00 EUR"));
        assertEquals("CHO", phone.last().get("TP"));
        // After payment the screen offers the menu and SMS; '#' takes SMS, which repeats the
        // receipt text.
        assertEquals("Menu=4 SMS=h", phone.buttons());
        phone.key('#');
        phone.waitFor("sms", () -> phone.text().startsWith("Enviado por SMS: Pagamento da fatura 921234567 do serviço YN: 20,00 EUR"));
    }

    @Test
    public void paymentsCheckEntityReferenceAndAmountBeforeConfirming() throws Exception {
        loggedIn("VT");
        // Key 3 opens a form with three fields, each with its own field mark, for entity,
        // reference and amount.
        phone.key('3');
        assertEquals("Pagamento de serviços|Entidade:{}|Referência:{}|Montante (cêntimos):{}", phone.text());
        phone.type("1234");
        // Key code -2 moves focus to the next field, so the three values land in entity, reference
        // and amount in that order.
        phone.key(-2);
        phone.type("123456789");
        phone.key(-2);
        phone.type("2500");
        // A four-digit entity is refused on confirm, but the values already typed stay in their
        // fields.
        phone.key('#');
        assertTrue(phone.text().startsWith("A entidade tem 5 dígitos.|"));
        assertEquals("typed values are kept", "[1234, 123456789, 2500]", phone.canvas.inputField.getValues().toString());
        // Two presses of -1 move focus back from the amount to the entity, where one more digit
        // makes 12345.
        phone.key(-1);
        phone.key(-1);
        phone.type("5");
        phone.key('#');
        // 2500 cents is shown as 25,00 EUR, and the reference is grouped in threes for display but
        // sent ungrouped as RF.
        assertEquals("Pagar 25,00 EUR da conta 1 à entidade 12345, referência 123 456 789?", phone.text());
        phone.key('#');
        phone.waitFor("payment", () -> phone.text().startsWith("Pagamento à entidade 12345, referência 123456789: 25,00 EUR"));
        Map<String, String> payment = phone.last();
        assertEquals("SP", payment.get("TP"));
        assertEquals("12345", payment.get("ET"));
        assertEquals("123456789", payment.get("RF"));
    }

    @Test
    public void transfersTakeADestinationNotTheOriginAndAnAmount() throws Exception {
        loggedIn("VT");
        // Keys 9 then 1 open a transfer by account number, which must lie between 1 and 5.
        phone.key('9');
        phone.key('1');
        assertEquals("Conta de destino (1 a 5):{}", phone.text());
        // An empty entry, the origin account 1 and the out-of-range 6 are each refused before 2 is
        // accepted.
        phone.key('#');
        assertEquals("Não escolheu a conta. Escolha de 1 a 5:{}", phone.text());
        phone.type("1");
        phone.key('#');
        assertEquals("A conta de destino é a de origem. Escolha outra:{}", phone.text());
        phone.type("6");
        phone.key('#');
        assertEquals("A conta tem de ser de 1 a 5:{}", phone.text());
        phone.type("2");
        phone.key('#');
        assertEquals("Montante a transferir, em cêntimos:{}", phone.text());
        // Zero cents is refused, while 1000 cents becomes 10,00 EUR.
        phone.type("0");
        phone.key('#');
        assertEquals("O montante tem de ser maior que 0:{}", phone.text());
        phone.type("1000");
        phone.key('#');
        assertEquals("Transferir 10,00 EUR da conta 1 para a conta 2?", phone.text());
        phone.key('#');
        phone.waitFor("transfer", () -> phone.text().startsWith("Transferência para a conta 2: 10,00 EUR"));
        assertEquals("2", phone.last().get("DACC"));

        // The right soft key leaves the result screen before the transfer menu is opened again.
        phone.key(MainCanvas2.softRightKeyCode);
        phone.key('9');
        phone.key('1');
        // Moving down once and selecting takes the other way to choose a destination, which asks
        // the server for a beneficiary list with SO=TX.
        phone.key(-2);
        phone.key(MainCanvas2.selectKeyCode);
        phone.waitFor("list", () -> phone.text().startsWith("Escolha o beneficiário:"));
        assertEquals("TX", phone.last().get("SO"));
        // Moving down once more and selecting picks the beneficiary whose account, as the
        // confirmation shows, is 3.
        phone.key(-2);
        phone.key(MainCanvas2.selectKeyCode);
        assertEquals("Montante a transferir, em cêntimos:{}", phone.text());
        phone.type("500");
        phone.key('#');
        assertEquals("Transferir 5,00 EUR da conta 1 para a conta 3?", phone.text());
    }

    @Test
    public void purchaseShowsTheServersEntityAndReferenceBeforeItIsMade() throws Exception {
        // Under state PP, key 1 opens a purchase amount field instead of the plan amounts.
        loggedIn("PP");
        phone.key('1');
        assertEquals("Montante da compra, em cêntimos:{}", phone.text());
        phone.type("0");
        phone.key('#');
        assertEquals("O montante da compra tem de ser maior que 0:{}", phone.text());
        // 1500 cents is sent at once as a PD command with 15 in IA, before the user confirms
        // anything.
        phone.type("1500");
        phone.key('#');
        Map<String, String> details = phone.last();
        assertEquals("PD", details.get("TP"));
        assertEquals("15", details.get("IA"));
        // The entity and reference come from the server's reply and are read from the canvas's
        // private fields once they are set.
        phone.waitFor("details", () -> phone.field("entityCode") != null);
        String entity = (String) phone.field("entityCode"), reference = (String) phone.field("referenceNumber");
        // The reference is split after its third and sixth digits for display, so 123456789 would
        // show as 123 456 789.
        assertEquals("Compra de 15,00 EUR na conta 1.|Entidade " + entity + "|Referência " + reference.substring(0, 3) + " "
                + reference.substring(3, 6) + " " + reference.substring(6) + "|Confirma?", phone.text());
        assertEquals("Voltar=Q OK=i", phone.buttons());
        phone.key('#');
        phone.waitFor("purchase", () -> phone.text().startsWith("Compra na entidade " + entity + ": 15,00 EUR"));
        // The confirmed purchase is sent as VP, carrying the same reference the server gave.
        assertEquals(reference, phone.last().get("RF"));
        assertEquals("VP", phone.last().get("TP"));
    }
}
