package unnamed;

/**
 * Creates the server requests of the MIDlet and keeps its session id. One instance serves a
 * MIDlet from its start to destroyApp, which releases the request still open.
 */
public final class ResourceReleaser {

  private static ResourceReleaser instance = null;

  /**
   * The session id from the INIT reply, sent with every later command.
   */
  public String sessionId = null;

  public static ResourceReleaser getInstance() {
    if (instance == null) {
      // The INIT request goes out before the first paint creates UiTheme's instance, so the base
      // URL of the descriptor is loaded here, before the first request.
      UiTheme.loadBaseUrl();
      instance = new ResourceReleaser();
    }
    return instance;
  }

  /**
   * @param timeout time allowed for the reply, in tenths of a second.
   */
  public ServerRequest createRequest(int timeout) {
    return new ServerRequest(timeout);
  }

  /**
   * Closes the request still open, so no connection outlives the MIDlet, and ends this instance.
   */
  public static void release() {
    ServerRequest pending = MainCanvas2.getPendingRequest();
    if (pending != null) pending.close();
    instance = null;
  }
}
