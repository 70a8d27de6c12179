/*
 * Drives the MIDlet through Phone, pressing keys and reading the canvas's text and buttons, to
 * check activation from the paged bank list, activation by phone call, a bank picked while its
 * icons still load, the instruction slideshow and the activation help. Each test starts its own
 * Phone and stop() ends it. Requests just sent are checked through phone.last(), read by key such
 * as TP, BK and CN.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

import standin.BankServer;

import wit.mobileatm.core.TMB;

/** Activation through a bank or by phone, the instruction slideshow and its help. */
public class ActivationJobsTest {

    /**
     * Each test assigns its own Phone; it stays null if Phone.start throws, which stop() allows
     * for.
     */
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stopAll();
    }

    /**
     * Opens the bank list, picks the bank on key 3, enters the code and its repeat, then waits for
     * the reply, whose text starts with Terminal.
     */
    private void activateAtCgd(String code) {
        phone.openBankList();
        phone.key('3');
        phone.type(code);
        phone.key('#');
        phone.type(code);
        phone.key('#');
        phone.waitFor("activation reply", () -> phone.text().startsWith("Terminal"));
    }

    @Test
    public void activationThroughABankListPageSendsTheTypedCodeTwice() throws Exception {
        phone = Phone.start();
        phone.openBankList();
        // buttons() gives each button as label=command, with | where a label breaks; the first
        // page lists six banks, Voltar and Mais, whose t1 leads to page 1.
        assertEquals("BCP=uBCP CGD=uCGD BES=uBES BPI=uBPI BTA=uBTA BSP=uBSP Voltar=B- Mais=t1", phone.buttons());
        assertEquals("Escolha o seu banco", phone.field("overlayText"));
        assertTrue(phone.canvas.key1Button.icon.getWidth() > 6);
        // # pages forward and * back: pages 1, 2 and 3, whose Voltar and Sair differ from the
        // first page's, then back to page 2, where key 4 picks CCAML.
        phone.key('#');
        phone.waitFor("page 1", () -> phone.buttons().startsWith("MPG=uMPG"));
        phone.key('#');
        phone.key('#');
        phone.waitFor("page 3", () -> phone.buttons().equals("BBR=uBBR BNP=uBNP AB7=uAB7 Voltar=t2 Sair=B-"));
        phone.key('*');
        phone.waitFor("page 2", () -> phone.buttons().startsWith("CCAMF=uCCAMF CAMTV=uCAMTV CCAML=uCCAML"));
        phone.key('4');
        phone.waitFor("code prompt", () -> phone.buttons().equals("Ajuda=n OK=v"));

        // The code is checked before any request is sent: empty, then shorter than 4 digits, then
        // a repeat that differs; each refusal replaces the prompt and keeps its {} field.
        phone.key('#');
        assertEquals("O código está vazio. Introduza o código:{}", phone.text());
        phone.type("12");
        phone.key('#');
        assertEquals("O código tem de ter 4 dígitos:{}", phone.text());
        phone.type("4321");
        phone.key('#');
        assertEquals("Introduza de novo o código do terminal:{}", phone.text());
        // Voltar on the repeat prompt leads back to the CCAML code prompt.
        assertEquals("Voltar=uCCAML- OK=i", phone.buttons());
        phone.type("4322");
        phone.key('#');
        assertEquals("Os códigos são diferentes. Introduza-o de novo:{}", phone.text());
        phone.type("4321");
        phone.key('#');
        phone.waitFor("activation reply", () -> phone.text().equals("Terminal 4321 ativado no banco CCAML."));
        assertEquals("Ajuda=n Repetir=x", phone.buttons());
        assertEquals("ACT", phone.last().get("TP"));
    }

    @Test
    public void activationByPhonePlacesTheCallAndAsksBeforeClosing() throws Exception {
        phone = Phone.start();
        List<String> calls = new ArrayList<>();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Puts a proxy in place of the emulator: platformRequest URLs are recorded and reported as
        // handled, so no call is placed, and every other method goes to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) return method.invoke(emulator, args);
                    calls.add((String) args[0]);
                    return true;
                }));

        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        // From the start screen, * then # leads to the page for another bank, which reports
        // BK=OTHER with TC=-.
        phone.key('*');
        phone.key('#');
        phone.waitFor("another bank", () -> phone.text().startsWith("Para ativar com outro banco"));
        assertEquals("OTHER", phone.last().get("BK"));
        assertEquals("-", phone.last().get("TC"));
        phone.key('*');
        phone.openBankList();
        // BCP on key 1 offers a call to 1501 instead of a code prompt.
        phone.key('1');
        phone.waitFor("BCP line", () -> phone.buttons().equals("Ajuda=n Ligar|1501=tel:1501"));
        assertEquals("BCP", phone.last().get("BK"));

        // Ligar reports TP=ATC with CN=1501; ServerRequest passes a tel: action to platformRequest
        // only after a 2xx reply, so the recorded call shows the report was acknowledged before
        // the alert asked to close.
        phone.key('#');
        phone.waitFor("the alert", () -> Display.getDisplay(phone.midlet).getCurrent() instanceof Alert);
        assertEquals("ATC", phone.last().get("TP"));
        assertEquals("1501", phone.last().get("CN"));
        assertEquals(List.of("tel:1501"), calls);
        Alert alert = (Alert) Display.getDisplay(phone.midlet).getCurrent();
        assertEquals("Para fazer a chamada a aplicação tem de fechar. Fechar agora?", alert.getString());

        // Declining the alert sends a cancel report, CN=1501|Cancel, and returns to the canvas;
        // waiting for no pending request lets that report finish first.
        phone.onEventThread(() -> phone.canvas.commandAction((Command) phone.field("noCommand"), alert));
        phone.waitFor("cancel report", () -> MainCanvas2.getPendingRequest() == null);
        assertEquals("1501|Cancel", phone.last().get("CN"));
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());

        phone.key('#');
        phone.waitFor("the alert again", () -> Display.getDisplay(phone.midlet).getCurrent() instanceof Alert);
        // Accepting the second alert ends the MIDlet after a QUIT command, which the null TMB
        // instance shows.
        phone.onEventThread(() -> phone.canvas.commandAction((Command) phone.field("simCommand"), alert));
        phone.waitFor("the end", () -> TMB.getInstance() == null);
        assertEquals("QUIT", phone.last().get("CMD"));
    }

    @Test
    public void aBankPickedWhileTheIconsLoadIsActivated() throws Exception {
        phone = Phone.start();
        // Reaches the server's private HttpServer by reflection and adds a /tmb/res handler that
        // never replies, so each icon request hangs.
        Field http = BankServer.class.getDeclaredField("http");
        http.setAccessible(true);
        // The icon requests are left unanswered
        ((HttpServer) http.get(phone.server)).createContext("/tmb/res", exchange -> {});
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        phone.key('*');
        phone.key('*');
        phone.waitFor("an icon loading", () -> MainCanvas2.getPendingRequest() != null
                && MainCanvas2.getPendingRequest().action.startsWith("/res?id=B"));
        // Picking BCP while an icon request hangs must still lead to the BCP call line.
        phone.press('1');
        phone.waitFor("BCP line", () -> phone.buttons().equals("Ajuda=n Ligar|1501=tel:1501"));
        assertEquals("ACT", phone.last().get("TP"));
        assertEquals("BCP", phone.last().get("BK"));
    }

    @Test
    public void slideshowShowsPagesUntilOneFailsAndIsOfferedTwice() throws Exception {
        phone = Phone.start();
        activateAtCgd("4321");
        phone.key('#');
        phone.waitFor("first page", () -> phone.field("overlayImage") != null);
        assertEquals("Voltar=w", phone.buttons());
        // While the first page shows, the request for page 2 is already pending.
        assertTrue(MainCanvas2.getPendingRequest().action.startsWith("/res?id=S&p=2&"));
        // A failed page request ends the slideshow: the image page is back to 0 while the canvas
        // still waits for an image.
        phone.waitFor("the pages to end", () -> MainCanvas2.getImagePage(phone.canvas) == 0);
        assertTrue(MainCanvas2.isWaitingForImage(phone.canvas));

        // Back on the reply screen Repetir is still offered; after the second showing only Ajuda
        // remains.
        phone.key('*');
        assertEquals("Ajuda=n Repetir=x", phone.buttons());
        phone.key('#');
        phone.waitFor("first page", () -> phone.field("overlayImage") != null);
        phone.press('*');
        phone.waitFor("back", () -> phone.buttons().startsWith("Ajuda=n"));
        assertEquals("retry no longer offered", "Ajuda=n", phone.buttons());
    }

    @Test
    public void activationHelpShowsPagesFiveAndSix() throws Exception {
        phone = Phone.start();
        phone.openBankList();
        phone.key('3');
        phone.key('*');
        // Key 3 then * opens the help choice for the CGD code prompt; 7 and 9 then open pages 5
        // and 6.
        phone.waitFor("help choice", () -> phone.buttons().equals("Sobre|ativar=y Código=z Voltar=uCGD-"));
        phone.key('7');
        phone.waitFor("page 5", () -> "5".equals(phone.last().get("HS")));
        assertEquals("A ativação liga este terminal à sua conta no banco escolhido.", phone.text());
        phone.key('*');
        phone.key('9');
        phone.waitFor("page 6", () -> "6".equals(phone.last().get("HS")));
        assertEquals("O código do terminal tem 4 dígitos e é dado pelo seu banco.", phone.text());
    }
}
