package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

import wit.mobileatm.core.TMB;

/**
 * One request to the bank server, run on its own thread. A command sends its params, and SID
 * once the session has one, as KEY=VALUE lines in UTF-8 to the base URL, and the reply's lines
 * replace params. An action that starts with '/' is a path under the base URL, fetched with GET,
 * and its reply is kept in body. HTTP/1.0 is spoken over a socket connection: the emulator's
 * HttpConnection hands over no body for a status of 400 or more, and such replies carry MSG and,
 * for 401, the labels.
 */
public final class ServerRequest
      implements Runnable {

  public Hashtable params = new Hashtable();
  public String action = null;
  public String status = null;
  public byte[] body = null;
  public volatile boolean completed = false;
  public String errorCode = null;

  /**
   * Time allowed for the reply, in tenths of a second.
   */
  private final int timeout;

  /**
   * Thread of the latest send(); a thread that is no longer the latest drops its result.
   */
  private Thread worker = null;
  private StreamConnection connection = null;

  ServerRequest(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Starts the request afresh on its own thread and returns at once. A watchdog ends it with
   * status 603 when no reply is complete within the time allowed.
   */
  public void send() {
    final Thread thread = new Thread(this);
    synchronized (this) {
      close();
      completed = false;
      status = null;
      body = null;
      errorCode = null;
      worker = thread;
    }
    thread.start();
    new Thread() {
      public void run() {
        try {Thread.sleep(timeout * 100L);}
        catch (InterruptedException exc) {} // Do nothing
        finish(thread, "603", "Timeout " + (timeout / 10) + " s");
      }
    }.start();
  }

  /**
   * Closes the connection still open and drops the result of the running send().
   */
  public synchronized void close() {
    worker = null;
    if (connection != null) {
      try {connection.close();}
      catch (IOException exc) {} // Do nothing
      connection = null;
    }
  }

  public void run() {
    Thread self = Thread.currentThread();
    // 601 until the request is written, 602 while the reply is read:
    String failure = "601";
    try {
      String url = "http:/" + UiTheme.baseUrl;
      int slash = url.indexOf('/', "http://".length());
      if (slash < 0) slash = url.length();
      String host = url.substring("http://".length(), slash);
      String path = url.substring(slash);
      boolean get = action.startsWith("/");

      StringBuffer lines = new StringBuffer();
      if (!get) {
        String sessionId = ResourceReleaser.getInstance().sessionId;
        if (sessionId != null) lines.append("SID=").append(sessionId).append('\n');
        for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
          Object key = keys.nextElement();
          lines.append(key).append('=').append(params.get(key)).append('\n');
        }
      }
      byte[] content = lines.toString().getBytes("UTF-8");

      StreamConnection open = (StreamConnection) Connector.open("socket://" + (host.indexOf(':') < 0? host + ":80": host));
      synchronized (this) {
        if (worker != self) {
          open.close();
          return;
        }
        connection = open;
      }
      OutputStream out = open.openOutputStream();
      out.write(((get? "GET " + path + action: "POST " + path) + " HTTP/1.0\r\nHost: " + host +
          "\r\nConnection: close\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes("UTF-8"));
      out.write(content);
      out.flush();
      failure = "602";

      // The server closes the connection after the reply:
      InputStream in = open.openInputStream();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) >= 0;) received.write(buffer, 0, n);
      byte[] reply = received.toByteArray();

      // Status line and headers end at the first empty line:
      int end = 0;
      while (end + 3 < reply.length && !(reply[end] == '\r' && reply[end + 1] == '\n' && reply[end + 2] == '\r' && reply[end + 3] == '\n')) end++;
      if (end + 3 >= reply.length) throw new IOException("Incomplete reply");
      String head = new String(reply, 0, end, "UTF-8");
      int space = head.indexOf(' ');
      String code = head.substring(space + 1, space + 4);
      byte[] data = new byte[reply.length - end - 4];
      System.arraycopy(reply, end + 4, data, 0, data.length);
      int length = head.toLowerCase().indexOf("\ncontent-length:");
      if (length >= 0) {
        int lineEnd = head.indexOf('\r', length + 1);
        length = Integer.parseInt(head.substring(length + "\ncontent-length:".length(), lineEnd < 0? head.length(): lineEnd).trim());
        if (data.length < length) throw new IOException("Reply broken off at " + data.length + " of " + length + " bytes");
      }

      synchronized (this) {
        if (worker != self) return;
        if (get) {
          body = data;
        }
        else {
          params.clear();
          String text = new String(data, "UTF-8");
          int start = 0;
          while (start < text.length()) {
            int stop = text.indexOf('\n', start);
            if (stop < 0) stop = text.length();
            String line = text.substring(start, stop);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            int equals = line.indexOf('=');
            if (equals > 0) params.put(line.substring(0, equals), line.substring(equals + 1));
            start = stop + 1;
          }
        }
      }
      // The call is placed once the server has acknowledged its report:
      failure = "600";
      if (action.startsWith("tel:") && code.startsWith("2") && TMB.getInstance().platformRequest(action)) {
        params.put("EXIT", "1");
      }
      finish(self, code, code + " " + head.substring(space + 4, head.indexOf('\r') < 0? head.length(): head.indexOf('\r')).trim());
    }
    catch (IOException exc) {
      finish(self, failure, exc.toString());
    }
    catch (Throwable exc) {
      finish(self, "600", exc.toString());
    }
  }

  /**
   * Marks the reply of the given send() as complete, unless a later send() or close() replaced it
   * or it is complete already, and asks the canvas to repaint so that processResponse handles it.
   */
  private void finish(Thread thread, String status, String errorCode) {
    synchronized (this) {
      if (worker != thread || completed) return;
      this.status = status;
      this.errorCode = errorCode;
      completed = true;
      if ("603".equals(status)) close();
    }
    // The canvas shown is asked, as getTMBScreen would make a second canvas while the first one
    // is still sending its INIT request from its constructor.
    TMB midlet = TMB.getInstance();
    Displayable shown = (midlet == null)? null: midlet.getDisplay().getCurrent();
    if (shown instanceof MainCanvas2) ((MainCanvas2) shown).repaint();
  }
}
