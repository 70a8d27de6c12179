/*
 * Checks where error replies lead: an expired session back to login, a refused activation back to
 * the bank list, and a bare 400 or 500 status to its message with the status line as details. Each
 * test makes its own Phone, ended by stop().
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** The server's error statuses and where each leads. */
public class ErrorJobsTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stopAll();
    }

    @Test
    public void expiredSessionGoesBackToLogin() throws Exception {
        phone = Phone.start();
        phone.login();
        // Ends the session from outside by posting QUIT with the MIDlet's own SID, so its next
        // command is refused as expired.
        phone.post("CMD=QUIT", "SID=" + ResourceReleaser.getInstance().sessionId);
        phone.key('4');
        phone.waitFor("403", () -> phone.text().startsWith("A sua sessão no telemultibanco expirou."));
        assertEquals("Voltar=1", phone.buttons());
        phone.key('*');
        phone.waitFor("login", () -> phone.buttons().equals("Ativar=B OK=M"));
        phone.type("1234");
        phone.key('#');
        phone.waitFor("main menu", () -> phone.buttons().contains("=K0"));
    }

    @Test
    public void refusedActivationGoesBackToTheBankList() throws Exception {
        phone = Phone.start();
        phone.activate("1234", "BES");
        phone.openBankList();
        phone.key('3');
        phone.type("1234");
        phone.key('#');
        phone.type("1234");
        phone.key('#');
        phone.waitFor("541", () -> phone.text().equals("O terminal 1234 já está ativado no banco BES."));
        assertEquals("Ativar=t0", phone.buttons());
        phone.key('*');
        phone.waitFor("bank list", () -> phone.buttons().startsWith("BCP=uBCP"));
    }

    @Test
    public void statuses400And500ShowTheirMessageWithDetails() throws Exception {
        // Each case answers once with an empty body; the status line after HTTP/1.0 reaches the
        // message after Detalhes, and only Sair is offered.
        String[][] cases = {
            {"400 Bad Request", "O servidor está em manutenção. Por favor volte a tentar mais tarde. Detalhes: 400 Bad Request"},
            {"500 Internal Server Error", "Ocorreu um erro de processamento no servidor. Por favor volte a tentar mais tarde. Detalhes: 500 Internal Server Error"}};
        for (String[] c : cases) {
            try (ServerSocket server = new ServerSocket(0)) {
                Phone.answerOnce(server, "HTTP/1.0 " + c[0] + "\r\nContent-Length: 0\r\n\r\n");
                // startAt points the MIDlet at the one-shot socket server, so its first request
                // gets the error status.
                phone = Phone.startAt("http://localhost:" + server.getLocalPort() + "/tmb");
                phone.waitFor(c[0], () -> phone.text().equals(c[1]));
                assertEquals("Sair=0", phone.buttons());
                phone.stop();
            }
        }
    }
}
