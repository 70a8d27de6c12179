/*
 * Covers the start and end of the MIDlet against a local BankServer. It checks the device fields
 * sent with INIT, the screens chosen by INIT status 200, 201 and 401, the error shown when no
 * server answers, update and exit, and the startApp and destroyApp lifecycle calls. Each test
 * keeps its Phone in the shared field, so @After stops the MIDlet and the server. Tests without a
 * server use deadUrl, and the lifecycle test uses a socket that accepts the connection but never
 * replies, so that a request stays open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Timer;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import wit.mobileatm.core.TMB;

/** Start, update, exit, and pause, resume and end. */
public class StartJobsTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stopAll();
    }

    /**
     * Binds a free port only to learn its number, then closes it, so nothing listens there when
     * the MIDlet connects.
     */
    static String deadUrl() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return "http://localhost:" + free.getLocalPort() + "/tmb";
        }
    }

    @Test
    public void startSendsTheDeviceAndShowsTheTerminalCodeScreenWithTheServersLabels() throws Exception {
        phone = Phone.start();
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        assertEquals("Ativar=B OK=M", phone.buttons());
        assertEquals("Introduza o código do terminal e prima OK, ou Ativar para ativar um terminal.{}", phone.text());
        assertEquals("Sair", phone.canvas.leftSoftLabel);
        // INIT is the first command received, and it reports the descriptor's version and vendor
        // along with display and key properties.
        Map<String, String> init = phone.server.received.get(0);
        assertEquals("INIT", init.get("CMD"));
        assertEquals("1.0.0", init.get("VR"));
        assertEquals("TMB Project", init.get("VD"));
        assertTrue(init.get("Display"), init.get("Display").endsWith("alpha levels"));
        assertEquals("-6", init.get("Key_LSK"));
    }

    @Test
    public void initStatus201OffersToContinueOrUpdate() throws Exception {
        phone = Phone.start("VT", 201);
        phone.waitFor("update offer", () -> phone.buttons().contains("=5"));
        assertEquals("Seguir=1 Nova|versão=5", phone.buttons());
        assertTrue(phone.text().startsWith("Há uma nova versão"));
        // Status 201 offers to continue or to update; '*' continues to the usual start screen.
        phone.key('*');
        phone.waitFor("start screen", () -> phone.buttons().equals("Ativar=B OK=M"));
    }

    @Test
    public void initStatus401OffersOnlyUpdateOrExit() throws Exception {
        // Status 401 drops the continue choice and leaves only exit and update.
        phone = Phone.start("VT", 401);
        phone.waitFor("update or exit", () -> phone.buttons().contains("=5"));
        assertEquals("Sair=0 Nova|versão=5", phone.buttons());
        assertTrue(phone.text().startsWith("Esta versão da aplicação já não é aceite"));
    }

    @Test
    public void withoutServerTheErrorOffersOnlyExit() throws Exception {
        phone = Phone.startAt(deadUrl());
        phone.waitFor("error", () -> phone.text().startsWith("Foi impossível contactar o servidor"));
        assertEquals("Sair=0", phone.buttons());
        // No right soft label is set, so exit is the only way on.
        assertNull(phone.canvas.rightSoftLabel);
    }

    @Test
    public void updateSendsUpdThenQuitAndTheMidletEnds() throws Exception {
        phone = Phone.start("VT", 201);
        phone.waitFor("update offer", () -> phone.buttons().contains("=5"));
        // '#' takes the update; the MIDlet sends UPD, then QUIT, and ends, so UPD is the
        // second-to-last command received.
        phone.key('#');
        phone.waitFor("the end", () -> TMB.getInstance() == null);
        int n = phone.server.received.size();
        assertEquals("UPD", phone.server.received.get(n - 2).get("CMD"));
        assertEquals("QUIT", phone.last().get("CMD"));
    }

    @Test
    public void exitEndsTheSessionThenTheMidlet() throws Exception {
        phone = Phone.start();
        phone.waitFor("start screen", () -> phone.buttons().contains("=M"));
        // The session id from INIT is read before exit, to check that QUIT carries it.
        String sid = ResourceReleaser.getInstance().sessionId;
        phone.key(MainCanvas2.softLeftKeyCode);
        phone.waitFor("the end", () -> TMB.getInstance() == null);
        assertEquals("QUIT", phone.last().get("CMD"));
        assertEquals(sid, phone.last().get("SID"));
    }

    @Test
    public void exitWithoutSessionEndsAtOnce() throws Exception {
        phone = Phone.startAt(deadUrl());
        phone.waitFor("error", () -> phone.buttons().equals("Sair=0"));
        phone.key(MainCanvas2.softLeftKeyCode);
        // With no session there is no QUIT to wait for, so the MIDlet is already gone once the key
        // has been handled.
        assertNull(TMB.getInstance());
    }

    @Test
    public void resumeRepaintsInFullAndDestroyReleasesTheOpenRequest() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            phone = Phone.startAt("http://localhost:" + silent.getLocalPort() + "/tmb");
            // The INIT request connects here and is accepted but never answered, which keeps a
            // request pending.
            silent.setSoTimeout(5000);
            java.net.Socket held = silent.accept();
            boolean[] repaintAll = new boolean[1];
            // Calling startApp again, as on resume, must set forceRepaint; the flag is cleared
            // first so that only startApp can set it.
            phone.onEventThread(() -> {
                phone.canvas.forceRepaint = false;
                phone.midlet.startApp();
                repaintAll[0] = phone.canvas.forceRepaint;
            });
            assertTrue(repaintAll[0]);

            ServerRequest open = MainCanvas2.getPendingRequest();
            Timer timer = phone.midlet.getTmbTimer();
            // destroyApp must close the held connection, so reading the accepted socket ends at
            // end of stream rather than timing out after five seconds. The request is left not
            // completed, and the MIDlet's timer is replaced.
            phone.onEventThread(() -> phone.midlet.destroyApp(true));
            held.setSoTimeout(5000);
            held.getInputStream().readAllBytes();
            assertFalse(open.completed);
            assertNotSame("the cancelled timer is dropped", timer, phone.midlet.getTmbTimer());
        }
    }
}
