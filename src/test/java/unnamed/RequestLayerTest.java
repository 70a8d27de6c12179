/*
 * Checks the statuses ServerRequest gives for failed or cut-short replies by pointing
 * UiTheme.baseUrl at a local socket that answers once with a raw HTTP reply. A second test checks
 * that base URLs in several forms are reduced to one form. The first test starts the MIDlet
 * against an unused port only so that the request layer exists, then builds and sends requests by
 * hand. It restores baseUrl afterwards, since that value is static and shared with later code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import standin.BankServer;

/** The request layer: its own statuses 600 to 603, and the base URL taken from the descriptor. */
public class RequestLayerTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.stopAll();
    }

    private ServerRequest send(ServerSocket server, String reply, int timeout) {
        // The base URL is held as a leading slash followed by host, port and path with no scheme,
        // the form the second test asserts.
        UiTheme.baseUrl = "/localhost:" + server.getLocalPort() + "/tmb";
        Phone.answerOnce(server, reply);
        ServerRequest request = ResourceReleaser.getInstance().createRequest(timeout);
        request.action = "C";
        request.params.put("CMD", "TR");
        request.send();
        // Polls for up to five seconds; a request still incomplete after that is returned as it
        // is, for the assertion to catch.
        long until = System.currentTimeMillis() + 5000;
        while (!request.completed && System.currentTimeMillis() < until) Phone.sleep(20);
        return request;
    }

    @Test
    public void failuresGetTheLayersOwnStatuses() throws Exception {
        phone = Phone.startAt(StartJobsTest.deadUrl());
        phone.waitFor("no server", () -> phone.buttons().equals("Sair=0"));
        String baseUrl = UiTheme.baseUrl;
        try (ServerSocket server = new ServerSocket(0)) {
            // The header promises 100 bytes but only six arrive, so the read ends short and gives
            // 602, naming 6 of 100.
            ServerRequest request = send(server, "HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nMSG=ol", 50);
            assertEquals("602", request.status);
            assertTrue(request.errorCode, request.errorCode.contains("6 of 100"));
            // No reply within the 5 ms timeout gives 603.
            assertEquals("603", send(server, null, 5).status);
            // A Content-Length that is not a number gives 600.
            assertEquals("600", send(server, "HTTP/1.0 200 OK\r\nContent-Length: x\r\n\r\n", 50).status);
            // Without a Content-Length the body is read to its end and parsed as name=value lines,
            // UTF-8 included.
            request = send(server, "HTTP/1.0 200 OK\r\n\r\nMSG=olá\nST=VT\n", 50);
            assertEquals("200", request.status);
            assertEquals("olá", request.params.get("MSG"));
            assertEquals("VT", request.params.get("ST"));
        } finally {
            UiTheme.baseUrl = baseUrl;
        }
        try (ServerSocket closed = new ServerSocket(0)) {
            // Closing the socket before sending leaves the port refusing connections, which gives
            // 601.
            closed.close();
            ServerRequest request = send(closed, null, 50);
            assertEquals("601", request.status);
            assertTrue(request.errorCode, request.errorCode.contains("Connection refused"));
        } finally {
            UiTheme.baseUrl = baseUrl;
        }
    }

    @Test
    public void baseUrlFromTheDescriptorIsNormalised() throws Exception {
        BankServer server = BankServer.start(0, "VT", 200);
        try {
            String host = "localhost:" + server.port();
            // A trailing slash, a scheme-less double-slash prefix, and an https scheme with a
            // doubled trailing slash must all reduce to the same form.
            for (String url : new String[] {host + "/tmb/", "//" + host + "/tmb", "https://" + host + "/tmb//"}) {
                phone = Phone.startAt(url);
                phone.waitFor("start screen from " + url, () -> phone.buttons().contains("=M"));
                assertEquals("/" + host + "/tmb", UiTheme.baseUrl);
                phone.stop();
            }
        } finally {
            server.stop();
        }
    }
}
