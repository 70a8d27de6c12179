package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.BankServer;
import wit.mobileatm.core.TMB;

/** The MIDlet in MicroEmulator's headless mode, with the stand-in server, driven as a user would. */
final class Phone {

    final BankServer server;
    final TMB midlet;
    final MainCanvas2 canvas;

    private Phone(BankServer server, String baseUrl) throws Exception {
        this.server = server;
        File jad = File.createTempFile("tmb", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-Name: TMB\nMIDlet-Vendor: TMB Project\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: TMB, , wit.mobileatm.core.TMB\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nTMB-BaseURL: " + baseUrl + "\n").getBytes(StandardCharsets.UTF_8));
        // A MIDlet that ended itself on the event thread can stay the emulator's current one, whose
        // screen would then be painted instead of the new one's.
        MIDletBridge.clear();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
            jad.getPath(), "wit.mobileatm.core.TMB"});
        midlet = TMB.getInstance();
        canvas = midlet.getTMBScreen();
    }

    /** Starts the stand-in with the INIT state code and status, then the MIDlet against it. */
    static Phone start(String state, int initStatus) throws Exception {
        BankServer server = BankServer.start(0, state, initStatus);
        return new Phone(server, "http://localhost:" + server.port() + "/tmb");
    }

    /** Starts the MIDlet again against the same stand-in, whose accounts and terminals it keeps. */
    Phone reopen() throws Exception {
        stop();
        return new Phone(server, "http://localhost:" + server.port() + "/tmb");
    }

    static Phone start() throws Exception {
        return start("VT", 200);
    }

    /** Starts the MIDlet against a base URL where no stand-in answers. */
    static Phone startAt(String baseUrl) throws Exception {
        return new Phone(null, baseUrl);
    }

    void stop() {
        if (TMB.getInstance() != null) TMB.quit();
    }

    void stopAll() {
        stop();
        if (server != null) server.stop();
    }

    /** Runs an event on the emulator's event thread, after the events queued before it. */
    void onEventThread(Runnable event) {
        Display display;
        try {
            display = Display.getDisplay(midlet);
        } catch (NullPointerException ended) {
            return; // the MIDlet has ended, and its display with it
        }
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                event.run();
            } finally {
                done.countDown();
            }
        });
        long until = System.currentTimeMillis() + 10000;
        try {
            // Once the MIDlet has ended, its events are no longer handled
            while (!done.await(50, TimeUnit.MILLISECONDS) && TMB.getInstance() == midlet)
                assertTrue("event handled", System.currentTimeMillis() < until);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void paint() {
        onEventThread(() -> {
            canvas.forceRepaint = true;
            canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        });
    }

    /** Paints until the condition holds, as the replies are handled on paint. */
    void waitFor(String what, BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ServerRequest held = MainCanvas2.getPendingRequest();
            assertTrue("waited for " + what + "; screen: " + text() + " " + buttons() + "; request: "
                    + (held == null ? "none" : held.action + " " + held.status + " at " + UiTheme.baseUrl), System.currentTimeMillis() < until);
            paint();
            sleep(40);
        }
    }

    /** Waits until no request is held and the screen takes input again. */
    void idle() {
        waitFor("no request", () -> MainCanvas2.getPendingRequest() == null && MainCanvas2.getSplashImage() == null);
        sleep(220);
    }

    /** A key that may fire a command: pressed once input is open again. */
    void key(int keyCode) {
        idle();
        press(keyCode);
    }

    /** A key pressed without waiting for the request held to end. */
    void press(int keyCode) {
        sleep(220);
        onEventThread(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    void key(char key) {
        key((int) key);
    }

    /** Digits typed into the focused field. */
    void type(String digits) {
        idle();
        for (char c : digits.toCharArray()) {
            onEventThread(() -> {
                canvas.keyPressed(c);
                canvas.keyReleased(c);
            });
        }
    }

    void tap(int x, int y) {
        idle();
        onEventThread(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
    }

    void tap(Widget widget) {
        tap(widget.x > widget.width ? widget.x - widget.width / 2 : widget.x + widget.width / 2, widget.y + widget.height / 2);
    }

    /** The text of the input field as set, with its field marks. */
    String text() {
        return canvas.inputField == null ? "" : canvas.inputField.title;
    }

    /** The shown buttons as text=command, in the order of the menu. */
    String buttons() {
        StringBuilder b = new StringBuilder();
        if (canvas.items != null) for (Object o : canvas.items) {
            Widget w = (Widget) o;
            if (w instanceof MenuItem && w.selectable) b.append(((MenuItem) w).text).append('=').append(w.label).append(' ');
        }
        return b.toString().trim();
    }

    /** Sends one command to the stand-in as another client would, and returns its reply. */
    Map<String, String> post(String... lines) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/tmb").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        Map<String, String> reply = new HashMap<>();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) reply.put(line.substring(0, equals), line.substring(equals + 1));
        }
        return reply;
    }

    /** Activates a terminal at a bank through another client of the stand-in. */
    void activate(String code, String bank) throws IOException {
        String sid = post("CMD=INIT").get("SID");
        post("SID=" + sid, "CMD=TR", "TP=ACT", "TC=" + code, "BK=" + bank);
    }

    /** Logs in with an activated terminal and account 1, which leads to the main menu. */
    void login() throws IOException {
        activate("1234", "CGD");
        waitFor("start screen", () -> buttons().contains("=M"));
        type("1234");
        key('#');
        waitFor("account choice", () -> buttons().contains("=b"));
        key('#');
        waitFor("main menu", () -> buttons().contains("=K0"));
    }

    /** From the login or the activation choice to the first page of the bank list, with its icons loaded. */
    void openBankList() {
        waitFor("login or activation choice", () -> buttons().contains("=M") || buttons().contains("=t0"));
        if (buttons().contains("=M")) key('*');
        waitFor("activation choice", () -> buttons().equals("Lista|bancos=t0 Outro|banco=s"));
        key('*');
        waitFor("bank icons", () -> canvas.key9Button.icon != null && MainCanvas2.getPendingRequest() == null);
    }

    /** The last command the stand-in received, as its parameters, once its reply is handled. */
    Map<String, String> last() {
        waitFor("the reply", () -> MainCanvas2.getPendingRequest() == null || TMB.getInstance() == null);
        return server.received.get(server.received.size() - 1);
    }

    Object field(String name) {
        try {
            Field f = MainCanvas2.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the next request that reaches the socket with the raw reply, once the request is
     * read; a null reply leaves the request unanswered until the socket is closed.
     */
    static void answerOnce(ServerSocket server, String reply) {
        new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;) head.append((char) c);
                int length = head.indexOf("Content-Length: ");
                in.readNBytes(Integer.parseInt(head.substring(length + 16, head.indexOf("\r", length))));
                if (reply == null) {
                    in.read();
                    return;
                }
                s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The socket was closed by the test
            }
        }).start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
