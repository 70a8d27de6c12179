package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wit.mobileatm.core.TMB;

/**
 * The single full-screen canvas of the client: an eight-button keypad menu with an input field,
 * driven by screen states in handleCommand. Only one server request runs at a time, held in the
 * static session, and its reply is handled on the next paint.
 */
public final class MainCanvas2
      extends Canvas
      implements CommandListener {

/****************************** Static members *******************************/

  private static int lastKeyCode = 0;

  // The currently executing request, if any:
  private static ServerRequest session = null;

  // The currently active splash image, if any:
  private static Image splashImage = null;

  // The instant at which the splash image is to be substituted by the main menu:
  private static long splashUntil = 0;

  /**
   * The current screen, which determines how commands are handled.
   */
   private short screenState = -1;

  /**
   * -1 for none, 0 for the PP state, otherwise a 1-based plan slot.
   */
  private byte selectedProduct;
  private String terminalCode;
  private String accountNumber;
  private String secondaryAccount;
  private String entityCode;
  private String referenceNumber;
  private String amount;
  private String menuOption;
  /**
   * 1-based slot into plans, or -1.
   */
  private byte selectedSlot;
  private String destinationAccount;
  private byte menuPage;
  /**
   * Five beneficiary entries, indexed by slot owner - 1; null marks an empty slot.
   */
  private Vector listEntries;
  private String currentCode;
  private String bankCode;

  /**
   * True while the bank list pages are shown with the buttons moved down; input is then taken even
   * while images load.
   */
  private boolean overlayShown = false;

  /**
   * Set on entering the main menu and cleared by the first account, transfer or list request,
   * which then carries F=1.
   */
  private boolean firstRequest = true;
  /**
   * True during the image slideshow; with imagePage above 0 the timer keeps repainting.
   */
  private boolean waitingForImage = false;
  private Image overlayImage = null;
  /**
   * Counts slideshow retries; the retry button shows while the count is below 2.
   */
  private byte retryCount = 0;
  /**
   * Next slideshow page to request; 0 stops the slideshow repaints.
   */
  private byte imagePage = 0;
  /**
   * Instant until which the current slideshow image stays.
   */
  private long overlayUntil = 0;

  /**
   * Input is ignored before this instant; it is Long.MAX_VALUE while a command runs.
   */
  private long inputBlockedUntil = 0;
  private String overlayText = null;

/******************************* I18n members ********************************/

  private UiTheme theme = null;
  private String[] labels = null;
  private ServiceEntry[] plans = null;

/************************* Control members/constants *************************/

  // The status text shown at the bottom of the screen instead of the soft key labels:
  public String statusMessage = null;
  // The message shown on the terminal code confirmation screen:
  private String pendingMessage;

  /**
   * The key code of the left soft key:
   */
  public static int softLeftKeyCode = -6;

  /**
   * The key code of the right soft key:
   */
  public static int softRightKeyCode = -7;

  /**
   * The key code of the select key:
   */
  public static int selectKeyCode = -5;

  /**
   * The key code of the clear key:
   */
  public static int clearKeyCode = -8;

  /**
   * Extra key code that moves the focus up on some devices:
   */
  public static int motoUpKeyCode = 0;

  /**
   * Extra key code that moves the focus down on some devices:
   */
  public static int motoDownKeyCode = 0;

  // The angle for drawing the spinner:
  public static short spinnerAngle = 0;

  /**
   * Makes one paint run even while the canvas is hidden.
   */
  public boolean forceRepaint = false;
  /**
   * Set while paint runs, so a second paint returns at once.
   */
  private boolean painting = false;
  /**
   * Set after a paint failure; a second failure in a row uses the alert.
   */
  private boolean errorShown = false;

  // A buffer used for number formatting operations:
  private StringBuffer formatBuffer;

/******************************** GUI members ********************************/

  public Vector items = null;

  public MenuItem key1Button;
  public MenuItem key3Button;
  public MenuItem key4Button;
  public MenuItem key6Button;
  public MenuItem key7Button;
  public MenuItem key9Button;
  public MenuItem keyStarButton;
  public MenuItem keyHashButton;

  public InputField inputField;
  public String leftSoftLabel = null;
  public String leftSoftAction = null;
  public String rightSoftLabel = null;
  public String rightSoftAction = null;

  // Used to store the normal right soft key mapping while a temporary one is active:
  public String savedRightSoftLabel = null;
  public String savedRightSoftAction = null;

  // Enables the slide-out animation of the menu before a command is handled:
  private boolean slideOutEnabled = false;

  // Maintains the slide-out animation effect:
  public  byte transitionStep = 0;
  /**
   * Nesting depth of handleCommand; only depth 1 runs the slide-out.
   */
  private int activeOperations = 0;

  /**
   * The account sent with the last account operation.
   */
  public String currentAccount;

/***************************** Stopping members ******************************/

  private ResourceReleaser releaser = null;

  /**
   * Number of the last call, reported again when the call is cancelled.
   */
  private String lastPhoneNumber = null;
  private Alert confirmAlert = null;
  private Command exitCommand = null;
  private Command simCommand = null;
  private Command noCommand = null;

/************************************ Code ***********************************/

  /**
   *  The constructor of the main Canvas of the application. Sets the full screen mode,
   *  detects the key codes of the device, starts the repaint timer and sends the initial
   *  request to the server.
   */
  public MainCanvas2() {
    // Set this type of screen to full mode:
    setFullScreenMode(true);

    String platformName = UiTheme.getPlatformName();
    platformName = platformName.toLowerCase();
    byte platformA = 0; // Number of key codes matching platform A
    byte platformB = 0; // Number of key codes matching platform B
    byte platformC = 0; // Number of key codes matching platform C

    // These statics are shared by all instances, so they are cleared before detection; 0 means not
    // found yet.
    selectKeyCode   = 0;
    softLeftKeyCode = 0;
    softRightKeyCode = 0;
    clearKeyCode    = 0;
    motoDownKeyCode = 0;
    motoUpKeyCode   = 0;

////////////////////////////////////////////////////////////////////////////
// Automatic key codes adjustment, based on the key names of the device
////////////////////////////////////////////////////////////////////////////

    for (byte code = -32; code < 30; code++) {
      try {
        String keyName = getKeyName(code);
        if (keyName == null) continue;

        // Key names in English and Portuguese:
        keyName = keyName.toLowerCase();
        // The select test runs first, so a name containing select or fire is never taken as a soft
        // key, even though selec below would also match it.
        if (keyName.indexOf("select") >= 0 || keyName.indexOf("escolh") >= 0 || keyName.indexOf("navi-center") >= 0 ||
            keyName.indexOf("fire") >= 0 || keyName.indexOf("dispar") >= 0) {
          selectKeyCode = code;
          if (code == -5) platformA++;
          else if (code == -20) platformB++;
          else if (code == -26) platformC++;
        }
        else if (keyName.indexOf("soft") >= 0 || keyName.indexOf("selec") >= 0) {
          // A soft key named with 1, left or esquerda is the left key:
          if (keyName.indexOf("1") > 0 || keyName.indexOf("esquer") > 0 || keyName.indexOf("left") > 0) {
            softLeftKeyCode = code;
            if (code == -6) platformA++;
            else if (code == -21) platformB++;
            else if (code == -1) platformC++;
          }
          // A 4, 2, direit or right gives the right soft key:
          else if (keyName.indexOf("4") > 0 || keyName.indexOf("2") > 0 || keyName.indexOf("direit") > 0 || keyName.indexOf("right") > 0) {
            // Once a platform C code has been counted, the first right soft key found is kept and
            // later matches are ignored.
            if (platformC == 0 || softRightKeyCode == 0) {
              softRightKeyCode = code;
              if (code == -7) platformA++;
              else if (code == -21) platformB++;
              else if (code == -4) platformC++;
            }
          }
        }
        else if (keyName.indexOf("clear") >= 0 || keyName.indexOf("limpa") >= 0) {
          clearKeyCode = code;
        }
      }
      catch (Exception exc) {
        // The device has no key with this code.
      }
    }

    // If it was not possible to determine the key mappings so far, use the default codes
    // or fall back to alternative ones:
    if (softRightKeyCode == 0) {
      // A default code is kept only when the device accepts it. On platforms whose name contains
      // the checked substring the probe is skipped and the default is used directly. A probe that
      // throws switches to the platform B code and counts toward platform B.
      try {
        if (platformName.indexOf("ericsson") < 0) getKeyName(-7);
        softRightKeyCode = -7;
      }
      catch (Exception exc) {
        softRightKeyCode = -22;
        platformB++;
      }
    }
    if (softLeftKeyCode == 0) {
      try {
        if (platformName.indexOf("ericsson") < 0) getKeyName(-6);
        softLeftKeyCode = -6;
      }
      catch (Exception exc) {
        softLeftKeyCode = -21;
        platformB++;
      }
    }
    if (selectKeyCode == 0) {
      try {
        if (platformName.indexOf("ericsson") < 0) getKeyName(-5);
        selectKeyCode = -5;
      }
      catch (Exception exc) {
        selectKeyCode = -20;
        platformB++;
      }
    }
    if (clearKeyCode == 0) clearKeyCode = -8;

    // Codes of platform C were found:
    if (platformC > 0) {
      if (softLeftKeyCode == 0) softLeftKeyCode = -1;
      if (softRightKeyCode == 0) softRightKeyCode = -4;
      if (selectKeyCode == 0) selectKeyCode = -26;
    }

    // Platform B devices get extra keys for moving the focus up and down:
    if (platformB >= platformA && softLeftKeyCode != -6 && softLeftKeyCode != -1) {
      motoUpKeyCode = -1;
      motoDownKeyCode = -6;
    }

    // Timer task that repaints the screen while waiting for images, requests or the end of a splash image
    TMB.getInstance().getTmbTimer().schedule(new TimerTask() {

      public long lastRepaint = 0;

      public final void run() {
        boolean shouldRepaint = false;
        long instant = System.currentTimeMillis();

        if (waitingForImage && imagePage > 0)
          shouldRepaint = true;

        // ...then repaint while the operation is running
        else if (session != null && !session.completed) {
          if (splashImage == null) shouldRepaint = true;
        }

        // ... and repaint once when the splash image expires:
        else if (splashImage != null) {
          // Repaints only once after expiry, because lastRepaint then lies past splashUntil.
          if (instant >= splashUntil && lastRepaint < splashUntil) {
            shouldRepaint = true;
          }
        }

        // Repaint if the canvas is not hidden
        if (MainCanvas2.this.isShown() && shouldRepaint) {
          TMB.getInstance().getTMBScreen().repaint();
          lastRepaint = instant;
        }

      } // run()

    }, 100L, 400L);

    // Initialization of the most of the instance members...
    statusMessage = null;
    leftSoftLabel = null;
    leftSoftAction = null;
    rightSoftLabel = null;
    rightSoftAction = null;
    savedRightSoftLabel = null;
    savedRightSoftAction = null;
    slideOutEnabled = false;
    transitionStep = 0;

    // Static request and splash state can remain from an earlier instance, so it is reset before
    // the first request.
    lastKeyCode = 0;
    session = null;
    splashImage = null;
    splashUntil = 0;

    selectedProduct = -1;
    terminalCode = null;
    accountNumber = null;
    secondaryAccount = null;
    entityCode = null;
    referenceNumber = null;
    amount = null;
    menuOption = null;
    selectedSlot = -1;
    destinationAccount = null;
    menuPage = 0;
    currentCode = null;
    bankCode = null;
    overlayShown = false;
    waitingForImage = false;
    overlayImage = null;
    retryCount = 0;
    imagePage = 0;
    overlayUntil = 0;
    inputBlockedUntil = 0;
    overlayText = null;

    theme = null;
    labels = null;
    plans = null;
    pendingMessage = null;
    confirmAlert = null;

    // Initialize the object that creates the server requests:
    releaser = ResourceReleaser.getInstance();

    // Allocate space for storing information about beneficiary accounts:
    listEntries = new Vector(5);
    // setSize creates five null slots. The L reply writes indexes 0 to 4 with setElementAt, which
    // throws for an index at or past the size.
    listEntries.setSize(5);

    // The state is set before the init request, so a failing init reply shows the exit-only error.
    screenState = 0;

    // Sends the initial command to the server:
    sendInitRequest();

  } // Constructor MainCanvas2()

  /**
   * Utility method for adjusting the positions of the menu buttons according to the
   * current dimensions of the Canvas.
   */
  private void layoutButtons() {
    // Runs on the first paint. The area between the top bar and the footer is split into four
    // rows, and buttons take 46% of the width and 22% of the area height, capped at 40% of the
    // width. Example: 240x320 with a 20 px bar and a 20 px footer gives a 280 px area, stepY 70,
    // width 110 and height 61; 61 is 55% of 110, so the height becomes 44.
    theme = UiTheme.getInstance();

    // Add all the buttons in the menu:
    items = new Vector();

    // Positions of the four rows:
    short startY = getTopInset();
    short stepY = (short) ((getContentHeight() - startY) / 4);

    // Width of the buttons:
    short buttonsWidth = (short) (46 * getWidth() / 100);

    // Guess a reasonable value for the height:
    short buttonsHeight = (short) (22 * (getContentHeight() - startY)/100);

    // Limit the height to 40% of the width:
    short byteWidth  = (byte) (100*buttonsHeight/buttonsWidth);
    if (byteWidth > 40) buttonsHeight = (short) (40*buttonsWidth/100);

    theme.getItemFont(buttonsHeight);
    Font titleFont = theme.getTitleFont(buttonsHeight);

    // Make room for two lines of title text, but no more than a row:
    if ((byteWidth = (short) (2*(titleFont.getHeight() + theme.getMargin()))) > buttonsHeight) {
      if (byteWidth < stepY) buttonsHeight = byteWidth;
      else buttonsHeight = stepY;
    }

    // Widen the buttons if they cannot hold eight characters:
    if (buttonsWidth < titleFont.charWidth('M')*8) {
      buttonsWidth = (short) (51 * getWidth()/100);
    }

    // Positions of the first row:
    short topY = (short) (startY + stepY/2 - buttonsHeight/2);
    key1Button = new MenuItem(0, topY, buttonsWidth, buttonsHeight, "", '1');
    key3Button = new MenuItem(getWidth(), topY, buttonsWidth, buttonsHeight, "", '3');

    // Positions of the second row:
    topY = (short) (topY + stepY);
    key4Button = new MenuItem(0, topY, buttonsWidth, buttonsHeight, "", '4');
    key6Button = new MenuItem(getWidth(), topY, buttonsWidth, buttonsHeight, "", '6');

    // Positions of the third row:
    topY = (short) (topY + stepY);
    key7Button = new MenuItem(0, topY, buttonsWidth, buttonsHeight, "", '7');
    key9Button = new MenuItem(getWidth(), topY, buttonsWidth, buttonsHeight, "", '9');

    // Positions of the fourth row:
    topY = (short) (topY + stepY);
    keyStarButton = new MenuItem(0, topY, buttonsWidth, buttonsHeight, "", '*');
    keyHashButton = new MenuItem(getWidth(), topY, buttonsWidth, buttonsHeight, "", '#');

    // The input field fills the area above the fourth row, with a margin around it:
    short margin = (short) ((stepY - buttonsHeight)/2);
    inputField = new InputField(margin,
                                (short) (getTopInset() + margin),
                                (short) (getWidth() - 2*margin),
                                (short) (topY - getTopInset() - 2*margin));

  } // layoutButtons()

  /**
   * Draw the background, the image loaded from the server or the overlay label.
   * @param graphics Java graphics object
   */
  private void paintOverlay(Graphics graphics) {
    graphics.drawImage(theme.createBackground(), 0, 0, Graphics.TOP|Graphics.LEFT);
    if (waitingForImage && overlayImage != null) {
      short topY = getTopInset();
      // The slideshow image is centred between the top bar and the star button row.
      graphics.drawImage(overlayImage, (short) (getWidth()/2), (short) (topY + (keyStarButton.y - topY)/2), Graphics.HCENTER|Graphics.VCENTER);
    }
    // Draw the label explaining the overlay, if any:
    else if (overlayShown && overlayText != null) {
      Font font = theme.getItemFont((short) key1Button.height);
      // The label is a white box at the top, sized to its text plus a margin on each side, above
      // the buttons that showOverlay moved down. setColor uses only the low 24 bits, so the
      // leading FF of the colours has no effect.
      short labelWidth  = (short) (font.stringWidth(overlayText) + 2*theme.getMargin());
      short labelHeight = (short) (font.getBaselinePosition() + 2*theme.getMargin());
      short labelX = (short) ((getWidth() - labelWidth)/2);
      short labelY = getTopInset();
      // Draw also a rectangle:
      graphics.setColor(0xFFFFFFFF); // White
      graphics.fillRect(labelX, labelY, labelWidth, labelHeight);
      graphics.setFont(font);
      graphics.setColor(0xFF000000); // Black
      graphics.drawString(overlayText, (short) (labelX + theme.getMargin()), (short) (labelY + theme.getMargin()), Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * Utility method for drawing the soft key labels or the status message at the bottom of the screen.
   * @param graphics Java graphics object
   */
  private void paintSoftKeyLabels(Graphics graphics) {
    UiTheme theme = UiTheme.getInstance();
    Font font = theme.getBoldFont();
    short top = (short) (getHeight() - theme.getFooterHeight()/2 - font.getHeight()/2);
    byte horizontalSpace = theme.getMargin();
    graphics.setFont(font);
    graphics.setColor(0xFF00FF00); // Green

    if (statusMessage != null && !"".equals(statusMessage)) {
      graphics.drawString(statusMessage, (short) (getWidth()/2), top, Graphics.HCENTER|Graphics.TOP);
    }
    else {
      // An empty status counts as none and is reset to null. This also lets the soft key hit tests
      // work again, since they require a null status.
      statusMessage = null;
      if (leftSoftLabel != null && leftSoftAction != null) {
        graphics.drawString(leftSoftLabel, horizontalSpace, top, Graphics.LEFT|Graphics.TOP);
      }
      if (rightSoftLabel != null && rightSoftAction != null) {
        graphics.drawString(rightSoftLabel, (short) (getWidth() - horizontalSpace), top, Graphics.RIGHT|Graphics.TOP);
      }
    }
  }

  /**
   * Utility method for detecting if the point at screen coordinate (x, y) is within the region
   * occupied at the bottom of the screen by the left soft label. Obviously the check is only
   * valid when there is such a soft label, so that one has to check the existence of label and
   * action.
   *
   * @param    x  x corresponding x coordinate in the Canvas.
   * @param    y  y corresponding y coordinate in the Canvas.
   * @return      true if the screen coordinates match the soft key , false otherwise.
   */
  private boolean isLeftSoftKeyHit(int x, int y) {
    boolean result = false;
    if (statusMessage == null && leftSoftLabel != null && leftSoftAction != null) {
      UiTheme theme = UiTheme.getInstance();
      if (y <= getHeight() && y >= getHeight() - theme.getFooterHeight()) {
        Font font = theme.getBoldFont();
        if (x >= 0 && x <= font.stringWidth(leftSoftLabel) + 2*theme.getMargin()) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Utility method for detecting if the point at screen coordinate (x, y) is within the region
   * occupied by the right soft label.
   *
   * @param    x  x corresponding x coordinate in the Canvas.
   * @param    y  y corresponding y coordinate in the Canvas.
   * @return      true if the screen coordinates match the soft key , false otherwise.
   */
  private boolean isRightSoftKeyHit(int x, int y) {
    boolean result = false;
    if (statusMessage == null && rightSoftLabel != null && rightSoftAction != null) {
      UiTheme theme = UiTheme.getInstance();
      if (y <= getHeight() && y >= getHeight() - theme.getFooterHeight()) {
        Font font = theme.getBoldFont();
        if (x <= getWidth() && x >= getWidth() - font.stringWidth(rightSoftLabel) - 2*theme.getMargin()) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Wrapper for UiTheme.getBarHeight().
   * @return The vertical position of the line just under the top bar.
   */
  private static short getTopInset() {
    return UiTheme.getInstance().getBarHeight();
  }

  /**
   * @return The height of the screen above the footer, where the soft-key labels are rendered.
   */
  private short getContentHeight() {
    UiTheme ui = UiTheme.getInstance();
    return (short) (getHeight() - ui.getFooterHeight());
  }

  /**
   * Utility method for setting the left soft key label and command. The new mapping
   * takes effect immediate.
   */
  private void setLeftSoftKey(String label, String command) {
    this.leftSoftLabel = label;
    this.leftSoftAction = command;
  }

  /**
   * Utility method for saving the current right soft key mapping and establishing a temporary
   * new mapping for it. The saved mapping is restored via restoreRightSoftKey().
   * The new mapping takes effect immediate.
   */
  public final void setRightSoftKey(String label, String command) {
    // Only one level is saved: a second call saves the temporary mapping of the first, and
    // restoreRightSoftKey then returns to that.
    savedRightSoftLabel = this.rightSoftLabel;
    savedRightSoftAction = this.rightSoftAction;
    this.rightSoftLabel = label;
    this.rightSoftAction = command;
  }

  public final void restoreRightSoftKey() {
    rightSoftLabel = savedRightSoftLabel;
    rightSoftAction = savedRightSoftAction;
    savedRightSoftLabel = null;
    savedRightSoftAction = null;
  }

  /**
   * Displays the splash image while it is valid, or a spinning circle in the central part of
   * the screen while waiting for server responses.
   * @return true if the menu must not be painted.
   */
  private boolean paintSpinner(Graphics graphics) {

    // Without a status message nothing is drawn and the menu shows, unless the slideshow is still
    // waiting for its first image.
    if (statusMessage == null && (!waitingForImage || overlayImage != null)) {
      return false;
    }

    // Show the server provided image until it expires
    if (splashImage != null && !waitingForImage) {
      long instant = System.currentTimeMillis();
      if (instant < splashUntil) {
        short topY = getTopInset();
        graphics.drawImage(splashImage, (short) (getWidth()/2), (short) (topY + (getContentHeight() - topY)/2), Graphics.HCENTER|Graphics.VCENTER);
        return true;
      }
      // Turn off the expired splash image:
      splashImage = null;
      // An expired splash also clears the status, so the soft key labels come back.
      splashUntil = 0;
      statusMessage = null;
      return false;
    }

    // Two opposite quarter arcs, a sixth of the width across and centred on the screen. Each paint
    // turns them 30 degrees clockwise.
    short diameter = (short) (getWidth() / 6);
    graphics.setColor(0xFF66BB44);
    graphics.fillArc((short) ((getWidth() - diameter)/2), (short) ((getHeight() - diameter)/2), diameter, diameter, spinnerAngle, 90);
    graphics.setColor(0xFF0055AA);
    graphics.fillArc((short) ((getWidth() - diameter)/2), (short) ((getHeight() - diameter)/2), diameter, diameter, spinnerAngle + 180, 90);
    spinnerAngle -= 30;
    if (spinnerAngle > 360) spinnerAngle -= 360;

    // The menu stays visible while waiting for an image:
    if (waitingForImage) return false;

    return true;
  }


////////////////////////////////////////////////////////////////////////////
// Paint method override
////////////////////////////////////////////////////////////////////////////

  public final void paint(Graphics graphics) {
    try {
      // Paint is skipped while the canvas is hidden, unless forceRepaint asks for one paint. The
      // painting flag drops a paint that starts while another is still running.
      if (!isShown() && !forceRepaint) return;
      forceRepaint = false;
      synchronized (this) {
        if (painting) return;
        painting = true;
      }

      // If not active yet, than initialize the display coordinates of the input field and buttons
      if (items == null) layoutButtons();

      // Paint the background and the overlay, if any:
      paintOverlay(graphics);

      boolean menuShown = true;

      // Process any queued response
      if (transitionStep == 0) {
        // Replies are handled only when no slide-out is running, so the animation frames do not
        // start other commands.
        processResponse();
        if (paintSpinner(graphics)) menuShown = false;
        paintSoftKeyLabels(graphics);
      }
      else paintSoftKeyLabels(graphics);

      if (menuShown) {
        // Shift the menu during the transition animation:
        short dislocationX = 0;
        // Buttons slide out as transitionStep counts down; the offset is (4 - step)/4 of 46% of
        // the width. On a 240 px screen the base is 110, giving 27, 55 and 82 px for steps 3, 2
        // and 1. The focused button stays in place.
        if (transitionStep > 0 && transitionStep < 4) {
          dislocationX = (short) ((46 * getWidth() / 100) * (4 - transitionStep) / 4);
        }

        // Draw all menu items in a generic way:
        Widget button;
        for (int i = 0; i < items.size(); i++) {
          button = (Widget) items.elementAt(i);
          if (button != null && button.selectable) {
            if (button instanceof MenuItem && !button.focused && dislocationX > 0) {
              // Options on the right get their origin translated by dislocationX,
              // while those on the left by that much to the left:
              if (button.x > button.width) {
                // A button whose x lies past its own width counts as the right column and moves
                // right; the left column moves left.
                graphics.translate(dislocationX, 0);
                button.paint(graphics);
                graphics.translate(-dislocationX, 0);
              }
              else {
                graphics.translate(-dislocationX, 0);
                button.paint(graphics);
                graphics.translate(dislocationX, 0);
              }
            }
            else button.paint(graphics);
          }
        }
      }
      synchronized (this) {
        painting = false;
      }
      // errorShown is cleared after a good paint, so only two failures in a row reach the alert.
      errorShown = false;
    }
    // If an unhandled exception occurs, inform the user and end the application. The first time
    // the message is shown on this canvas; if that fails as well, an alert is used:
    catch(Throwable exc){
      // On the first failure an exit-only prompt is shown on the canvas, with painting cleared so
      // the forced repaint can run. A second failure in a row shows the alert with only the Sair
      // command.
      String msg = "Ocorreu um erro na aplicação e esta irá ser terminada: " + exc;
      if (!errorShown) {
        showPrompt(msg, "Sair", "0", null, null, "Sair", "0", null, null);
        forceRepaint = true;
        painting = false;
        repaint();
        errorShown = true;
      }
      else {
        exitCommand = new Command("Sair", Command.EXIT, 1);
        getConfirmAlert();
        confirmAlert.removeCommand(simCommand);
        confirmAlert.removeCommand(noCommand);
        confirmAlert.addCommand(exitCommand);
        confirmAlert.setString(msg);
        TMB.getInstance().getDisplay().setCurrent(confirmAlert, this);
      }
    }
  } // paint()


////////////////////////////////////////////////////////////////////////////
// Basic event handling methods
////////////////////////////////////////////////////////////////////////////

  /**
   * Called when a key is pressed. Handles the key right away and remembers it, so that
   * the following release is ignored.
   */
  public final void keyPressed(int keyCode) {
    // Ignore any keyboard input while displaying the image or while a request is being handled
    if (System.currentTimeMillis() < inputBlockedUntil || splashImage != null) return;
    if (!waitingForImage && !overlayShown && session != null) return;

    // Keys act on press. lastKeyCode is cleared so keyReleased does not drop this code, then set
    // so the release that follows is ignored.
    lastKeyCode = 0;
    keyReleased(keyCode);
    lastKeyCode = keyCode;
  }

  /**
   * Called when a key is released.
   */
  public final void keyReleased(int keyCode) {
    boolean hit = false;

    // Ignore the release of a key already handled by keyPressed():
    if (lastKeyCode == keyCode) return;

    // Ignore any keyboard input while displaying the image or while a request is being handled
    if (System.currentTimeMillis() < inputBlockedUntil || splashImage != null) return;
    // While a request runs, input is refused, except while the slideshow or the bank list is on
    // screen.
    if (!waitingForImage && !overlayShown && session != null) return;

    // Keys rejected by the focused widget are not handled, but the screen is still repainted:
    Widget focused = getFocusedItem();
    if (focused == null || focused.acceptsKey(keyCode)) {

      if (keyCode == selectKeyCode) {
        hit = true;
      }
      else if (keyCode == softLeftKeyCode) {
        if (leftSoftLabel != null && leftSoftAction != null) {
          clearFocus();
          handleCommand(leftSoftAction);
        }
      }
      else if (keyCode == softRightKeyCode) {
        if (rightSoftLabel != null && rightSoftAction != null) {
          clearFocus();
          handleCommand(rightSoftAction);
        }
      }
      else {
      switch (keyCode) {
        case Canvas.KEY_NUM1:
          if (key1Button.selectable) {
            pressKey('1');
            hit = true;
          }
          break;

        case Canvas.KEY_NUM3:
          if (key3Button.selectable) {
            pressKey('3');
            hit = true;
          }
          break;

        case Canvas.KEY_NUM4:
          if (key4Button.selectable) {
            pressKey('4');
            hit = true;
          }
          break;

        case Canvas.KEY_NUM6:
          if (key6Button.selectable) {
            pressKey('6');
            hit = true;
          }
          break;

        case Canvas.KEY_NUM7:
          if (key7Button.selectable) {
            pressKey('7');
            hit = true;
          }
          break;

        case Canvas.KEY_POUND:
          if (keyHashButton.selectable) {
            pressKey('#');
            hit = true;
          }
          break;

        // Digits without a button end here, so they never reach getGameAction, where devices may
        // map them to navigation.
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM8:
          break;

        case Canvas.KEY_NUM9:
          if (key9Button.selectable) {
            pressKey('9');
            hit = true;
          }
          break;

        case Canvas.KEY_STAR:
          if (keyStarButton.selectable) {
            pressKey('*');
            hit = true;
          }
          break;

        default:
          // Navigation needs a focused item to move from:
          if (focused == null) break;
          // Allow navigation among the menu options with the extra up/down keys:
          if (keyCode == motoUpKeyCode) {
            focused.moveUp();
            break;
          }
          else if (keyCode == motoDownKeyCode) {
            focused.moveDown();
            break;
          }
          // Handle focus navigation with the game actions:
          else switch (getGameAction(keyCode)) {
            case Canvas.UP:
              focused.moveUp();
              break;
            case Canvas.LEFT:
              focused.moveLeft();
              break;
            case Canvas.RIGHT:
              focused.moveRight();
              break;
            case Canvas.DOWN:
              focused.moveDown();
              break;
          }//switch
          break;
      }

      }//standard key mappings

      if (hit) {
        // Fire the action of the focused item:
        Widget button = getFocusedItem();
        if (items != null && button != null && button.label != null) {
          handleCommand(button.label);
        }
      }
    }

    // ...then repaint, so that the position of the highlight borders is updated on the screen
    repaint();
  }//keyReleased

  /**
   * Pointer press handler
   */
  public final void pointerPressed(int x, int y) {
    // Ignore any input while displaying the image or while a request is being handled
    if (System.currentTimeMillis() < inputBlockedUntil || splashImage != null) return;
    if (!waitingForImage && !overlayShown && session != null) return;

    // Check if the user is pressing one of the software keys:
    if (isLeftSoftKeyHit(x, y)) {
      // A soft key tap goes through keyReleased with lastKeyCode cleared first and set afterwards,
      // the same as a key press.
      lastKeyCode = 0;
      // Simulate the left soft key:
      keyReleased(softLeftKeyCode);
      lastKeyCode = softLeftKeyCode;
    }
    else if (isRightSoftKeyHit(x, y)) {
      lastKeyCode = 0;
      keyReleased(softRightKeyCode);
      lastKeyCode = softRightKeyCode;
    }

    else {
      // Find the item matching that part of the screen
      Widget hit = null;
      if (items != null) for (int i = 0; i < items.size(); i++) {
        Widget button = (Widget) items.elementAt(i);
        if (button != null && button.selectable && button.contains(x, y)) {
          hit = button;
          break;
        }
      }
      // A press only moves the focus and passes the point to the item. The command fires on
      // release.
      if (hit != null) {
        clearFocus();
        hit.setFocused(true);
        hit.acceptsPointer((short) x, (short) y);
        repaint();
      }
    }//center pointer controls
  }//pointerPressed()

  /**
   * Pointer release handler
   */
  public final void pointerReleased(int x, int y) {
    Widget focused = getFocusedItem();
    if (focused == null) return;

    // Ignore any input while displaying the image or while a request is being handled
    if (System.currentTimeMillis() < inputBlockedUntil || splashImage != null) return;
    if (!waitingForImage && !overlayShown && session != null) return;

    Widget hit = null;

    // Find the item matching that part of the screen
    if (items != null) for (int i = 0; i < items.size(); i++) {
      Widget button = (Widget) items.elementAt(i);
      if (button != null && button.selectable && button.contains(x, y)) {
        hit = button;
        break;
      }
    }

    // The command fires only when the release lands on the item that was pressed. Releasing
    // elsewhere leaves the focus moved and does nothing else.
    if (focused == hit) {
      // Fire the action only if released on the item that was pressed:
      if (Widget.isAvailable() && focused.label != null) {
        handleCommand(focused.label);
      }

    }
  }

  /**
   * Utility method for finding the currently focused item. The search is done in the
   * items-vector and returns null if there is no such element.
   */
  private Widget getFocusedItem() {
    Widget focused = null;
    Widget button;
    if (items != null) for (int i = 0; i < items.size(); i++) {
      button = (Widget) items.elementAt(i);
      if (button != null && button.focused){
        focused = button;
        break;
      }
    }
    return focused;
  }

  /**
   * Utility method for moving the focus to the button of a key.
   * @param keyValue The equivalent key
   */
  private void pressKey(char keyValue) {
    MenuItem button = null;
    switch (keyValue) {
    case '1':
      button = key1Button;
      break;
    case '3':
      button = key3Button;
      break;
    case '4':
      button = key4Button;
      break;
    case '6':
      button = key6Button;
      break;
    case '7':
      button = key7Button;
      break;
    case '9':
      button = key9Button;
      break;
    case '*':
      button = keyStarButton;
      break;
    case '#':
      button = keyHashButton;
      break;
    }
    if (button != null && button.selectable) {
      clearFocus();
      button.setFocused(true);
    }
  }

  /**
   * Utility method for removing the focus from any item.
   */
  private void clearFocus() {
    Widget item;
    if (items != null) for (int i = 0; i < items.size(); i++) {
      item = (Widget) items.elementAt(i);
      if (item != null) {
        item.setFocused(false);
      }
    }
  }

/************************* Flow management methods ***************************/

  /**
   * Utility method for making all items in the menu selectable again.
   */
  private void showAllItems() {
    Widget button;
    if (items != null) for (int i = 0; i < items.size(); i++) {
      button = (Widget) items.elementAt(i);
      if (button != null) button.selectable = true;
    }
  }

  /**
   * Utility method for hiding the menu buttons that are not focused.
   */
  private void hideButtons() {
    Widget button;
    if (items != null) for (int i = 0; i < items.size(); i++) {
      button = (Widget) items.elementAt(i);
      if (button != null && button instanceof MenuItem && !button.focused) {
        button.selectable = false;
      }
    }
  }

  /**
   * Utility method for translating an amount in cents into text, putting a dot ('.')
   * as thousands separator and a comma (',') before the cents, with initial zero
   * padding if necessary.
   *
   * @param    cents  digits containing the value in cents
   * @return      the amount formatted as a money string.
   */
  private final String formatAmount(String cents) {
    if (formatBuffer == null) formatBuffer = new StringBuffer();

    // Examples: 1234567 gives 12.345,67; 12345 gives 123,45 with no dot; 5 gives 0,05.
    formatBuffer.setLength(0);
    formatBuffer.append(cents);
    // Strip out any leading zeroes:
    while (formatBuffer.length() > 0 && formatBuffer.charAt(0) == '0') {
      formatBuffer.deleteCharAt(0);
    }
    // Pad with zeroes at the front to at least three digits:
    while (formatBuffer.length() < 3) {
      formatBuffer.insert(0, '0');
    }
    // The dot goes five places from the end (three euro digits plus two cents) and only when
    // digits come before it. Only one dot is ever inserted.
    byte place = (byte) (formatBuffer.length() - 5);
    if (place > 0) formatBuffer.insert(place, '.');
    place = (byte) (formatBuffer.length() - 2);
    formatBuffer.insert(place, ',');
    return formatBuffer.toString();
  }

  /**
   * Utility method for displaying a reference number as groups of three digits.
   */
  private final String formatCardNumber(String number) {
    if (formatBuffer == null) formatBuffer = new StringBuffer();

    // Shorter input gives null. 123456789 becomes 123 456 789; the second index, 7, counts the
    // space added first.
    if (number.length() < 9) return null;
    formatBuffer.setLength(0);
    formatBuffer.append(number);
    formatBuffer.insert(3, ' ');
    formatBuffer.insert(7, ' ');
    return formatBuffer.toString();
  }

/************************** Client-only operations ***************************/

  /**
   * Handles a command issued by a key, pointer or soft key, or by the client itself.
   * Depending on the current screen, the command changes the menu and/or sends a
   * request to the server.
   *
   * @param command Command to handle.
   */
  private void handleCommand(String command) {
    // Guard against null commands...
    if (command == null) return;

    // Take note of the ongoing operation:
    synchronized(this) {activeOperations++;}
    // Blocks every key and pointer event while the command runs. The end of this method turns the
    // block into a 200 ms grace period, so a repeated key does not fire on the screen just built.
    inputBlockedUntil = Long.MAX_VALUE;

    // Slide the menu out before handling the command:
    if (slideOutEnabled && activeOperations == 1) {
      // Only the outermost call animates, since commands resubmitted from inside handleCommand see
      // activeOperations above 1. transitionStep counts 3, 2, 1, each with a synchronous repaint
      // and a 100 ms pause, so the slide-out takes about 300 ms before all buttons but the focused
      // one are hidden.
      transitionStep = 3;
      while (transitionStep > 0) {
        repaint();
        serviceRepaints();
        try {Thread.sleep(100);}
        catch (Exception exc) {} // Do nothing
        transitionStep--;
      }
      hideButtons();
      repaint();
      serviceRepaints();
    }

    // Remove any overlays so we go back to ordinary menu display:
    if (waitingForImage) {
      waitingForImage = false;
      imagePage = 0;
      overlayImage = null;
      overlayUntil = 0;
    }

    // Global commands are checked before the screen switch. 0 ends the session or quits, and 5
    // asks for an update. 1 to 4 only pick the state, so the switch below builds that screen.
    if (command.equals("0")) {
      sendQuit();
      return;
    }

    else if (command.equals("5")) {
      sendUpdateRequest();
      return;
    }

    // Return to the main menu:
    else if (command.equals("2")) {
      // 2, 3 and 4 all lead to the main menu state. Case 13 then picks the product, transaction or
      // plan menu from the same digit.
      screenState = 13;
    }
    else if (command.equals("3")) {
      screenState = 13;
    }
    else if (command.equals("4")) {
      screenState = 13;
    }
    else if (command.equals("1")) {
      screenState = 0;
    }

    else if (command.equals("t0")) {
      screenState = 2;
    }

    else if (command.equals("h")) {
      // After the SMS request, the star button returns to the menu the screen came from: 3 for
      // screens 4, 8, 11, 14 and 16, 4 for screen 7, and 2 otherwise. State -1 makes the switch
      // below do nothing for h.
      sendSmsRequest();

      String nextCode;
      switch (screenState) {
      case 4:
      case 8:
      case 11:
      case 14:
      case 16:
        nextCode = "3";
        break;
      case 7:
        nextCode = "4";
        break;
      default:
        nextCode = "2";
        break;
      }
      showPrompt("", labels[85], nextCode, null, null, labels[91], "0", labels[135], "2");
      screenState = -1;
    }

    switch (screenState) {
    // Authentication choice:
    case 0:
      // Commands starting with M or B switch to login (12) or bank activation (2) and are handled
      // again there; anything else shows the choice. From here on slideOutEnabled is true, so later
      // commands slide the menu out.
      if (command.startsWith("M")) {
        screenState = 12;
        // Resubmit the command in the new screen:
        handleCommand(command);
      }
      else if (command.startsWith("B")) {
        screenState = 2;
        // Resubmit the command in the new screen:
        handleCommand(command);
      }
      else {
        showPrompt(labels[13], labels[73], "B", labels[78], "M", labels[91], "0", null, null);
      }
      slideOutEnabled = true;
      break;

    case 1:
      if (command.startsWith("h")) {
        // Already handled above
      }
      else {
        sendAccountTypeRequest();
        showPrompt("", labels[85], "2", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      break;

    // Terminal code activation through a bank:
    case 2:
      // tel: must be tested before the t prefix of the bank list pages, which would match it too.
      if (command.startsWith("tel:")) {
        dialNumber(command.substring("tel:".length()));
      }
      else if (command.startsWith("s")) {
        // s sends the activation with a placeholder terminal code and the bank code OTHER. s- only
        // shows the prompt again. Its star command B- reaches the final else and shows the bank
        // choice.
        if (!command.endsWith("-")) {
          this.terminalCode = "-";
          bankCode = "OTHER";
          sendActivateTransfer();
        }
        showPrompt(labels[14], labels[99], "B-", labels[80] + labels[1], toPhoneDigits(labels[1]), labels[91], "0", null, null);
      }
      // Page of the bank list:
      else if (command.startsWith("t")) {
        // t followed by the page number. t alone, or text that does not parse, gives page 0.
        try{menuPage = Byte.parseByte(command.substring("t".length()));}
        catch(Exception exc){menuPage = 0;}
        showOverlay();
      }
      // Bank selection:
      else if (command.startsWith("u")) {
        // A trailing dash marks a return to a bank already chosen: uBCP- gives bank code BCP and
        // skips the activation request. uBCP stores uBCP- as the code to come back with, so later
        // star buttons return here without sending again.
        boolean firstVisit = true;
        if (command.substring("u".length()).endsWith("-")) {
          firstVisit = false;
          bankCode = command.substring("u".length(), command.length() - "-".length());
        }
        else {
          this.currentCode = command + "-";
          bankCode = command.substring("u".length());
        }
        // For BCP and AB7 a phone call is offered instead of typing a terminal code. The hash
        // command is a tel: URI built from the digits of the label.
        if (bankCode.equals("BCP")) {
          if (firstVisit) {
            this.terminalCode = "-";
            sendActivateTransfer();
          }
          showPrompt(labels[15], labels[104], "n", labels[80] + labels[1], toPhoneDigits(labels[1]), labels[91], "0", labels[135], "t");
        }
        else if (bankCode.equals("AB7")) {
          if (firstVisit) {
            this.terminalCode = "-";
            sendActivateTransfer();
          }
          showPrompt(labels[16], labels[104], "n", labels[80] + labels[2], toPhoneDigits(labels[2]), labels[91], "0", labels[135], "t");
        }
        else {
          showPrompt(labels[17], labels[104], "n", labels[78], "v", labels[91], "0", labels[135], "t");
        }
      }
      // Terminal code input:
      else if (command.startsWith("v")) {
        // The terminal code must be exactly four characters. It is kept so the confirmation under
        // i can be compared with it.
        this.terminalCode = (String) inputField.getValues().elementAt(0);
        if (this.terminalCode.length() == 0) {
          showPrompt(labels[49], labels[104], "n", labels[78], "v", labels[91], "0", labels[135], "t");
        }
        else if (this.terminalCode.length() != 4) {
          showPrompt(labels[50], labels[104], "n", labels[78], "v", labels[91], "0", labels[135], "t");
        }
        else {
          showPrompt(labels[18], labels[99], this.currentCode, labels[78], "i", labels[91], "0", labels[135], "t");
        }
      }
      // Terminal code confirmation:
      else if (command.startsWith("i")) {
        String code = (String) inputField.getValues().elementAt(0);
        if (code.length() == 0) {
          showPrompt(labels[49], labels[99], this.currentCode, labels[78], "i", labels[91], "0", labels[135], "t");
        }
        else if (code.length() != 4) {
          showPrompt(labels[50], labels[99], this.currentCode, labels[78], "i", labels[91], "0", labels[135], "t");
        }
        else if (!code.equals(this.terminalCode)) {
          showPrompt(labels[51], labels[99], this.currentCode, labels[78], "i", labels[91], "0", labels[135], "t");
        }
        else {
          // The w screen shows this text at first. A B reply for a bank other than BCP, AB7 or
          // OTHER later replaces it, and the field text, with the server message.
          pendingMessage = labels[0];
          sendActivateTransfer();
          handleCommand("w");
        }
      }
      else if (command.startsWith("w")) {
        this.currentCode = command;
        String retryText = null;
        String retryAction = null;
        // The slideshow retry x is offered only while retryCount is below 2. Only the constructor
        // resets it.
        if (retryCount < 2) {
          retryText = labels[95];
          retryAction = "x";
        }
        showPrompt(pendingMessage, labels[104], "n", retryText, retryAction, labels[91], "0", null, null);
      }
      // Show the images downloaded from the server:
      else if (command.startsWith("x")) {
        // x starts the slideshow at page 1. Only the first image request carries the bank code.
        imagePage = 1;
        retryCount++;
        waitingForImage = true;
        requestImage();
        showSlideshow();
      }
      else if (command.startsWith("n")) {
        showChoiceMenu();
      }
      else if (command.startsWith("y")) {
        sendHelpRequest((byte) 5);
        showPrompt(labels[19], labels[99], "n", null, null, labels[91], "0", null, null);
      }
      else if (command.startsWith("z")) {
        sendHelpRequest((byte) 6);
        showPrompt(labels[20], labels[99], "n", null, null, labels[91], "0", null, null);
      }
      else {
        showPrompt(labels[21], labels[100], "t0", labels[101], "s", labels[91], "0", labels[135], "1");
      }
      break;

    case 3:
      if (command.startsWith("h")) {
        // Already handled above
      }
      else {
        sendBalanceRequest();
        showPrompt("", labels[85], "2", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      break;

    case 4:
      if (command.startsWith("h")) {
        // Already handled above
      }
      else {
        sendCardTypeRequest();
        showPrompt("", labels[85], "3", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      break;

    case 5:
      if (command.startsWith("d")) {
        this.currentCode = "d";
        showMenu(labels[22], "E", "b");
        inputField.setValue(0, accountNumber);
      }
      else if (command.startsWith("c")) {
        this.currentCode = "c";
        showMenu(labels[23], "E", "b"); inputField.setValue(0, secondaryAccount);
      }
      else if (command.startsWith("b")) {
        // The choice must be a number from 1 to 5. It is sent as the associated account after c
        // and as the card account after d, and then the main menu opens.
        String option = (String) inputField.getValues().elementAt(0);
        if (option.equals("")) {
          showMenu(labels[52], "E", command); inputField.setValue(0, "");
          break;
        }

        byte choice = 0;
        try{choice = Byte.parseByte(option);}
        catch(Exception exc){}; //Nothing to do
        if (choice < 1 || choice > 5) {
          showMenu(labels[53], "E", command); inputField.setValue(0, "");
          break;
        }

        if (currentCode.equals("c")) {
          sendAccountOperation(option, true);
        }
        else {
          sendAccountOperation(option, false);
        }
        // The nested call for the main menu runs at depth 2, so it does not slide the menu out a
        // second time.
        handleCommand("2");
      }
      else if (command.startsWith("l")) {
        // The prompt is shown first and filled when the reply arrives. l- skips the request and
        // renders the stored list.
        showPrompt("", labels[99], currentCode, labels[90], "m", labels[91], "0", labels[135], "2");
        // Without a dash the list is requested from the server:
        if (!command.startsWith("l-")) {
          sendListRequest(false);
        }
        // With a dash the list stored in local memory is used:
        else {
          if (currentCode.equals("d")) showBeneficiaryList(accountNumber);
          else showBeneficiaryList(secondaryAccount);
        }
      }
      else if (command.startsWith("m")) {
        // The SMS prompt returns with l-, so the list is shown again from memory without a new
        // request.
        sendSmsRequest();
        showPrompt("", labels[99], "l-", null, null, labels[91], "0", labels[135], "2");
      }
      else if (command.startsWith("a")) {
        String number = inputField.getText();
        if (currentCode.equals("c")) {
          sendAccountOperation(number, true);
        }
        else {
          sendAccountOperation(number, false);
        }
        handleCommand("2");
      }
      else if (command.startsWith("K")) {
        sendHelpRequest((byte) 4);
        showPrompt(labels[24], labels[99], "E", null, null, labels[91], "0", labels[135], "2");
      }

      else showCardMenu();
      break;

    case 6:
    case 7:
      // Amount confirmation:
      if (command.startsWith("e")) {
        // The amount is exactly the four characters after e, so e1000F gives 1000. The token after
        // them (F or p) is not part of the amount.
        byte start = (byte) "e".length();
        amount = command.substring(start, start + 4);
        String backCode = (screenState == 6? "F": "p");

        String confirm = null;
        if (screenState == 6)
          confirm = fillTemplate(labels[26], amount, accountNumber, null, null, null, null, null);
        else
          confirm = fillTemplate(labels[27], amount, accountNumber, plans[selectedSlot-1].code, menuOption, null, null, null);

        showPrompt(confirm, labels[99], backCode, labels[78], "i", labels[91], "0", labels[135], "2");
      }

      // Manually entered amount:
      else if (command.startsWith("f")) {
        amount = (String) inputField.getValues().elementAt(0);
        String backCode = (screenState == 6)? "F": "p";

        if ("".equals(amount)) {
          showPrompt(labels[54], labels[99], backCode, labels[93], "f", labels[91], "0", labels[135], "2");
          break;
        }

        int amountValue;
        try{amountValue = Integer.parseInt(amount);}
        catch(Exception exc){amountValue = -1;}

        // Check if the amount is within the bounds specified for the service:
        byte slot = 0;
        // Default bounds in cents, used when the selected slot is out of range or empty. Otherwise
        // the plan's lowest and highest amounts apply.
        int lowest = 500;    // 5 euros, in cents.
        int highest = 30000; // 300 euros, in cents.

        if (screenState == 6) slot = selectedProduct;
        else slot = selectedSlot;
        // selectedProduct (screen 6) or selectedSlot (screen 7) is a 1-based slot, so slot 1 reads
        // plans[0], while -1 or 0 keeps the defaults.
        if (slot - 1 >= 0 && slot - 1 < plans.length && plans[slot - 1] != null) {
          lowest = plans[slot - 1].minAmount;
          highest = plans[slot - 1].maxAmount;
        }

        if (amountValue < lowest) {
          showPrompt(fillTemplate(labels[55], String.valueOf(lowest), null, null, null, null, null, null),
              labels[99], backCode, labels[93], "f", labels[91], "0", labels[135], "2");
          break;
        }
        else if (amountValue > highest) {
          showPrompt(fillTemplate(labels[56], String.valueOf(highest), null, null, null, null, null, null),
              labels[99], backCode, labels[93], "f", labels[91], "0", labels[135], "2");
          break;
        }

        String confirm = null;
        if (screenState == 6)
          confirm = fillTemplate(labels[26], amount, accountNumber, null, null, null, null, null);
        else
          confirm = fillTemplate(labels[27], amount, accountNumber, plans[selectedSlot-1].code, menuOption, null, null, null);
        showPrompt(confirm, labels[99], "g", labels[78], "i", labels[91], "0", labels[135], "2");

      }
      // Prompt for a manually entered amount:
      else if (command.startsWith("g")) {
        String backCode = (screenState == 6)? "F": "p";
        showPrompt(labels[28], labels[99], backCode, labels[93], "f", labels[91], "0", labels[135], "2");
      }

      // Authorization of the operation:
      else if (command.startsWith("i")) {
        if (screenState == 6) {
          sendChangeRequest();
          showPrompt("", labels[85], "2", null, null, labels[91], "0", labels[135], "2");
        }
        else {
          sendChoiceRequest();
          showPrompt("", labels[85], "4", labels[90], "h", labels[91], "0", labels[135], "2");
        }
      }

      else if (command.startsWith("j")) {
        menuOption = (String) inputField.getValues().elementAt(0);
        // The invoice number must be nine characters and start with one of the prefixes in
        // labels[133].
        if (menuOption.equals("")) {
          showPrompt(labels[57], labels[99], "4", labels[93], "j", labels[91], "0", labels[135], "2");
          break;
        }
        else if (menuOption.length() != 9) {
          showPrompt(labels[58], labels[99], "4", labels[93], "j", labels[91], "0", labels[135], "2");
          break;
        }
        // Check that the digits match some of the known prefixes:
        else if (!matchesAnyPrefix(menuOption)) {
          showPrompt(labels[59], labels[99], "4", labels[93], "j", labels[91], "0", labels[135], "2");
          break;
        }
        sendAddressRequest(menuOption);
        showPrompt(labels[60], labels[99], "4", labels[93], "j", labels[91], "0", labels[135], "2");
      }

      else if (command.startsWith("p")) {
        showAmountMenu(command, selectedSlot);
      }

      else if (screenState == 6) {
        showAmountMenu(command, selectedProduct);
      }

      // Service slot selection ("G" followed by the slot number):
      else {
        byte slotSelection;
        // G followed by a 1-based slot, so G2 reads plans[1]. A command without a valid number
        // falls back to slot 1.
        try{slotSelection = Byte.parseByte(command.substring("G".length()));}
        catch(Exception exc){slotSelection = 1;}

        String prompt = fillTemplate(labels[29], null, null, plans[slotSelection-1].name + " " + plans[slotSelection-1].code, null, null, null, null);
        showPrompt(prompt, labels[99], "4", labels[93], "j", labels[91], "0", labels[135], "2");
      }
      break;

    case 8:
      if (command.startsWith("i")) {
        sendCreditRequest();
        showPrompt("", labels[85], "3", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      else if (command.startsWith("h")) {
        // Already handled above
      }
      else {
        showPrompt(fillTemplate(labels[30], null, accountNumber, null, null, null, null, null), labels[99], "3", labels[78], "i", labels[91], "0", labels[135], "2");
      }
      break;

    case 9:
      if (command.startsWith("i")) {
        sendDvtRequest();
        showPrompt("", null, null, null, null, labels[91], "0", null, null);
      }
      else {
        showPrompt(labels[31], labels[99], "3", labels[78], "i", labels[91], "0", labels[135], "2");
      }
      break;

    // Help menu:
    case 10:
      // menuPage holds the help page here (from K0, K1 or K2) and comes back in the star command.
      // Outside this screen the same field holds the bank list page.
      if (command.startsWith("n")) {
        sendHelpRequest((byte) 3);
        showPrompt(labels[32], labels[99], "K" + menuPage, null, null, labels[91], "0", labels[135], "2");
      }
      else if (command.startsWith("o")) {
        String prompt = "";
        if (menuPage == 0) {
          sendHelpRequest((byte) 0);
          prompt = labels[33];
        }
        else if (menuPage == 1) {
          sendHelpRequest((byte) 1);
          prompt = labels[34];
        }
        else if (menuPage == 2) {
          sendHelpRequest((byte) 2);
          prompt = labels[35];
        }
        showPrompt(prompt, labels[99], "K" + menuPage, null, null, labels[91], "0", labels[135], "2");
      }
      else {
        // The digits after "K" give the help page:
        byte choice = 0;
        try{choice = Byte.parseByte(command.substring("K".length()));}
        catch(Exception exc){}; //Nothing to do
        menuPage = choice;
        showHelpMenu();
      }
      break;

    // Beneficiary list screen:
    case 11:
      if (command.startsWith("h")) {
        // Already handled above
      }
      else {
        sendListRequest(true);
        showPrompt("", labels[85], "3", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      break;

    // Login with the terminal code:
    case 12:
      if (command.startsWith("M")) {
        this.terminalCode = (String) inputField.getValues().elementAt(0);
        if (this.terminalCode.length() == 0) {
          showPrompt(labels[61], labels[99], "1", labels[78], "M", labels[91], "0", null, null);
          break;
        }
        else if (this.terminalCode.length() != 4) {
          showPrompt(labels[50], labels[99], "1", labels[78], "M", labels[91], "0", null, null);
          break;
        }
        // The session request goes out first, and the account choice shows right away, prefilled
        // with 1. The M reply can then replace it with the main menu.
        sendSessionRequest(this.terminalCode);
        showMenu(labels[36], "1", "b");
        inputField.setValue(0, "1");
      }
      else if (command.startsWith("b")) {
        String option = (String) inputField.getValues().elementAt(0);
        if (option.equals("")) {
          showMenu(labels[52], "1", "b"); inputField.setValue(0, "");
          break;
        }

        byte choice = 0;
        try{choice = Byte.parseByte(option);}
        catch(Exception exc){}; //Nothing to do
        if (choice >= 1 && choice <= 5) {
          sendAccountOperation(option, true);
          handleCommand("2");
          break;
        }
        showMenu(labels[53], "1", "b"); inputField.setValue(0, "");
      }
      break;

  /************************* Main menu navigation *****************************/

    case 13:
      // Entering the main menu marks the next operation as the first one, so the next account,
      // transfer or list request carries F=1.
      firstRequest = true;
      // Each letter below selects a state and resubmits the same command. There the letter matches
      // none of the lowercase sub-commands, so the screen's default branch builds its first
      // screen: G2 in state 7 selects slot 2, and F in state 6 shows the product amounts.
      if (command.startsWith("2")) showProductMenu();
      else if (command.startsWith("3")) showTransactionMenu();
      else if (command.startsWith("4")) showPlanMenu();

      // Second level:
      else if (command.startsWith("A")) {screenState = 1; handleCommand(command);}
      else if (command.startsWith("C")) {screenState = 3; handleCommand(command);}
      else if (command.startsWith("D")) {screenState = 4; handleCommand(command);}
      else if (command.startsWith("E")) {screenState = 5; handleCommand(command);}
      else if (command.startsWith("F")) {screenState = 6; handleCommand(command);}
      else if (command.startsWith("G")) {screenState = 7; handleCommand(command);}
      else if (command.startsWith("I")) {screenState = 8; handleCommand(command);}
      else if (command.startsWith("J")) {screenState = 9; handleCommand(command);}
      else if (command.startsWith("K")) {screenState = 10; handleCommand(command);}
      else if (command.startsWith("L")) {screenState = 11; handleCommand(command);}
      else if (command.startsWith("N")) {screenState = 14; handleCommand(command);}
      else if (command.startsWith("O")) {screenState = 15; handleCommand(command);}
      else if (command.startsWith("P")) {screenState = 16; handleCommand(command);}
      else if (command.startsWith("Q")) {screenState = 18; handleCommand(command);}

      break;

    case 14:
      if (command.startsWith("h")) {
        // Already handled above
      }
      else {
        sendNibRequest();
        showPrompt("", labels[85], "3", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      break;

    case 15:
      if (command.startsWith("k")) {
        int value = 0;
        // The entity must be five characters and not all zeros, and the reference nine characters
        // and not all zeros. The amount must be a positive integer in cents. The first rule that
        // fails picks the message.
        entityCode = (String) inputField.getValues().elementAt(0);
        referenceNumber = (String) inputField.getValues().elementAt(1);
        amount = (String) inputField.getValues().elementAt(2);
        boolean invalid = false;

        if (entityCode.length() == 0) {
          showPrompt(labels[62], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else if (entityCode.length() != 5) {
          showPrompt(labels[63], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else if (entityCode.equals("00000")) {
          showPrompt(labels[64], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else if (referenceNumber.length() == 0) {
          showPrompt(labels[65], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else if (referenceNumber.length() != 9) {
          showPrompt(labels[66], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else if (referenceNumber.equals("000000000")) {
          showPrompt(labels[67], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else if (amount.length() == 0) {
          showPrompt(labels[68], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
          invalid = true;
        }
        else {
          try{value = Integer.parseInt(amount);}
          catch(Exception exc){value = -1;};
          if (value <= 0) {
            showPrompt(labels[69], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
            invalid = true;
          }
        }
        if (!invalid) {
          String confirm = fillTemplate(labels[38], amount, accountNumber, null, null, null, entityCode, referenceNumber);
          showPrompt(confirm, labels[99], "O", labels[78], "i", labels[91], "0", labels[135], "2");
        }
        else {
          // Restore the values in the form, for user modification:
          inputField.setValue(0, entityCode);
          inputField.setValue(1, referenceNumber);
          inputField.setValue(2, amount);
        }
      }
      else if (command.startsWith("i")) {
        sendStandingPayment();
        showPrompt("", labels[85], "2", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      else {
        showPrompt(labels[37], labels[99], "2", labels[93], "k", labels[91], "0", labels[135], "2");
      }
      break;

    // Transfers:
    case 16:
      if (command.startsWith("f")) {
        // Confirm the amount:
        amount = (String) inputField.getValues().elementAt(0);

        int value;
        try{value = Integer.parseInt(amount);}
        catch(Exception exc){value = -1;};

        if (value <= 0) {
          showPrompt(labels[70], labels[99], "P", labels[93], "f", labels[91], "0", labels[135], "2");
          break;
        }

        String confirm = fillTemplate(labels[39], amount, accountNumber, null, null, destinationAccount, null, null);
        showPrompt(confirm, labels[99], "a-", labels[78], "i", labels[91], "0", labels[135], "2");
      }

      // Destination selection from the beneficiary list:
      else if (command.startsWith("b")) {
        // A destination from the beneficiary list must be a number from 1 to 5 and differ from the
        // origin account number.
        destinationAccount = (String) inputField.getValues().elementAt(0);
        if (destinationAccount.equals("")) {
          showMenu(labels[52], "2", "b"); inputField.setValue(0, "");
          break;
        }
        // Origin account cannot be the same as the destination account:
        else if (destinationAccount.equals(accountNumber)) {
          showMenu(labels[71], "2", "b");
          inputField.setValue(0, "");
          break;
        }
        byte choice = 0;
        try{choice = Byte.parseByte(destinationAccount);}
        catch(Exception exc){};
        // The selection was right:
        if (1 <= choice && choice <= 5) {
          showPrompt(labels[40], labels[99], "P", labels[93], "f", labels[91], "0", labels[135], "2");
        }
        // The selection was wrong:
        else {
          showMenu(labels[53], "2", "b"); inputField.setValue(0, "");
        }
      }

      // Show the beneficiary list:
      else if (command.startsWith("l")) {
        showPrompt("", labels[99], "P", labels[90], "m", labels[91], "0", labels[135], "2");
        // Without a dash the list is requested from the server:
        if (!command.startsWith("l-")) {
          sendListRequest(false);
        }
        // With a dash the list stored in local memory is used:
        else {
          showBeneficiaryList(accountNumber);
        }
      }

      // Direct introduction of destination account:
      else if (command.startsWith("a")) {
        // a- returns to the amount prompt with the destination already stored; plain a reads it
        // from the input field.
        if (!command.endsWith("-")) {
          destinationAccount = inputField.getText();
        }
        showPrompt(labels[40], labels[99], "P", labels[93], "f", labels[91], "0", labels[135], "2");
      }

      else if (command.startsWith("m")) {
        sendSmsRequest();
        showPrompt("", labels[99], "l-", null, null, labels[91], "0", labels[135], "2");
      }

      // Authorization of the transfer:
      else if (command.startsWith("i")) {
        sendTransferRequest();
        showPrompt("", labels[85], "3", labels[90], "h", labels[91], "0", labels[135], "2");
      }

      // Prompt for the destination account:
      else {
        this.currentCode = "P";
        showMenu(labels[41], "3", "b");
        inputField.setValue(0, "");
      }
      break;

    case 18:
      if (command.startsWith("f")) {
        // Confirm the amount:
        amount = (String) inputField.getValues().elementAt(0);

        int value;
        try{value = Integer.parseInt(amount);}
        catch(Exception exc){value = -1;};

        if (value <= 0) {
          showPrompt(labels[72], labels[99], "2", labels[93], "f", labels[91], "0", labels[135], "2");
          break;
        }

        sendPaymentDetails();
        showPrompt("", labels[99],"Q", labels[78], "i", labels[91], "0", labels[135], "2");
      }
      else if (command.startsWith("i")) {
        sendPurchaseRequest();
        showPrompt("", labels[85], "2", labels[90], "h", labels[91], "0", labels[135], "2");
      }
      else {
        showPrompt(labels[42], labels[99], "2", labels[93], "f", labels[91], "0", labels[135], "2");
      }
      break;

    } // screen specific handling

    // Input opens again 200 ms after the command ends.
    synchronized(this) {activeOperations--;}
    inputBlockedUntil = System.currentTimeMillis() + 200;
  }//handleCommand

/************************ Transaction related methods ************************/

  /**
   * Translates a product state code into the corresponding slot number, or -1.
   */
  private byte parseStateCode(String state) {
    // Codes map to slots 1 to 6. An unknown code, or a slot with no plan, gives -1, so plans[slot
    // - 1] is indexed only for a checked slot.
    byte slot = -1;
    if (state.equals("VT")) slot = 1; else if (state.equals("YN")) slot = 2;
    else if (state.equals("P3")) slot = 3; else if (state.equals("P4")) slot = 4;
    else if (state.equals("P5")) slot = 5; else if (state.equals("P6")) slot = 6;
    // Out of bounds found:
    if (slot - 1 < 0 || slot - 1 >= plans.length || plans[slot - 1] == null) slot = -1;
    return slot;
  }

  /**
   * Handles the response of the current request, if it is complete. Called from paint().
   * @return false if the paint must skip the rest of the response handling.
   */
  private final boolean processResponse() {
    // Runs on every paint while a request exists, so all server replies are handled on the paint
    // thread and may rebuild the menu before it is drawn. The return value tells whether the rest
    // of the reply handling ran; paint() does not use it.
    if (session == null) return true;

    String nextPath = null;
    // While the request runs, only the wait message is set. Even that is skipped while the
    // slideshow or the bank list is on screen, since both keep taking input then.
    if (!session.completed) {
      if (waitingForImage || overlayShown) return true;
      // Show the wait message:
      statusMessage = UiTheme.waitMessage;
      return true;
    }

    String message = null;
    boolean wrongResponse = true;

    if (session.action.equals("0")) {
      TMB.quit();
      return false;
    }
    else if (session.action.startsWith("tel:")) {
      // EXIT=1 on a tel: reply asks through the confirmation alert whether to quit. Sim quits, and
      // the other answer reports the call as cancelled through dialNumber("-").
      String exitFlag = (String) session.params.get("EXIT");
      if (exitFlag != null && exitFlag.equals("1")) {
        // Give any running operations a last chance to get finished...
        if (activeOperations > 0) {
          try {Thread.sleep(500);}
          catch (Exception exc) {} // Do nothing
        }
        showAlert(labels[44]);
      }
      showAllItems();
    }
    // Splash image:
    else if (session.action.startsWith("/pub")) {
      // splashUntil still holds the display time in ms set when PUB arrived, so adding now turns
      // it into the expiry instant. For example, PTIM 3 gives 3000, then now + 3000.
      if (session.status.equals("200")) {
        splashImage = Image.createImage(session.body, 0, session.body.length);
        // splashUntil holds the display duration, which becomes the expiry instant:
        splashUntil += System.currentTimeMillis();
      }
    }

    // Images for the overlay or the menu buttons:
    else if (session.action.startsWith("/res")) {
      if (session.status.equals("200")) {
        long instant = System.currentTimeMillis();

        if (waitingForImage) {
          // Keep each image for a while before showing the next one:
          if (instant >= overlayUntil) {
            overlayImage = Image.createImage(session.body, 0, session.body.length);
            overlayUntil = instant + 4000; // 4 seconds display time
            statusMessage = null;
            // Request the next image, while displaying the current one
            sendImageRequest();
            return false;
          }
          // A slideshow reply that arrives before the current image's 4 s are up stays pending:
          // the session is neither closed nor sent again, so later paints handle it again until
          // the time is up.
          return false;
        }
        else if (overlayShown) {
          onImageResponse(session);
          return false;
        }
      }
      else {
        // A failed slideshow image ends the slideshow by setting the page to 0, which stops the
        // timer repaints; the session is closed at the end of this method.
        if (waitingForImage) {
          imagePage = 0;
        }
        else if (overlayShown) {
          onImageResponse(session);
          return false;
        }
      }
    }

    else if (session.action.startsWith("K")) {}

    else if (session.action.startsWith("5")) {
      // The update reply is followed by a quit. The session is cleared first, so the normal close
      // at the end is not reached.
      session.close();
      session = null;
      sendQuit();
      return false;
    }

    // Everything else (login, operations and server messages):
    else {
      message = (String) session.params.get("MSG");

      // The failure statuses 600 to 603, 400 and 500 only set the message and leave wrongResponse
      // true, so the error prompt below is shown. 403 also sends the user back to the login state
      // 12.
      if (session.status != null && session.action != null) {
        if (session.status.equals("600")) {
          message = "Ocorreu um erro de comunicação na aplicação. Por favor volte a tentar mais tarde. Detalhes: " + String.valueOf(session.errorCode);
        }
        else if (session.status.startsWith("602")) {
          message = "Comunicação com o servidor foi interrompida. Por favor volte a tentar mais tarde. Detalhes: " + String.valueOf(session.errorCode);
        }
        else if (session.status.equals("603")) {
          message = "O servidor não responde. Por favor volte a tentar mais tarde. Detalhes: " + String.valueOf(session.errorCode);
        }
        else if (session.status.equals("400")) {
          message = "O servidor está em manutenção. Por favor volte a tentar mais tarde. Detalhes: " + String.valueOf(session.errorCode);
        }
        else if (session.status.equals("601")) {
          message = "Foi impossível contactar o servidor. Por favor verifique as configurações de ligação a internet e volte a tentar. Detalhes: " + String.valueOf(session.errorCode);
        }
        else if (session.status.equals("500")) {
          message = "Ocorreu um erro de processamento no servidor. Por favor volte a tentar mais tarde. Detalhes: " + String.valueOf(session.errorCode);
        }
        else if (session.status.equals("403")) {
          message = "A sua sessão no telemultibanco expirou. Para continuar a utilizar o serviço deverá efectuar novo login.";
          screenState = 12;
        }

        // Response to the initial request:
        else if (session.action.equals("1")) {
          // The init reply loads the label and plan tables, which every later screen indexes into.
          // It also stores the session id that sendQuit checks.
          wrongResponse = false;
          if (session.params != null) {
            theme.loadStrings(session.params);
            theme.layoutLabels((short) key1Button.width, (short) key1Button.height);
            labels = theme.labels;
            plans = theme.services;
            // Store the session identifier for use with other operations:
            ResourceReleaser.getInstance().sessionId = (String) session.params.get("SID");
          }

          // ST=PP marks product 0, which the main menu shows as Q. Other codes become a plan slot
          // through parseStateCode. With no ST the value stays -1, which hides key 1 on the main
          // menu.
          if (session.status.startsWith("2")) {
            String stateCode = (String) session.params.get("ST");

            selectedProduct = -1;
            if (stateCode != null) {
              stateCode = stateCode.trim();
              if (stateCode.equals("PP")) {
                selectedProduct = 0;
              }
              else {
                selectedProduct = parseStateCode(stateCode);
              }
            }

            // 201 offers an update (5) or going on to the login choice (1); 401 offers only update
            // or exit. No case handles state 20, so only these global commands act on it.
            if (session.status.equals("201")) {
              screenState = 20;
              showPrompt(message, labels[129], "1", labels[130], "5", labels[91], "0", null, null);
              slideOutEnabled = true;
            }
            else {
              // Display the login choice right away:
              screenState = 0;
              // The global step for 1 sets state 0 again, and case 0 then shows the login choice,
              // since 1 starts with neither M nor B.
              handleCommand("1");
            }
          }
          else if (session.status.startsWith("401")) {
            screenState = 20;
            showPrompt(message, labels[91], "0", labels[130], "5", labels[91], "0", null, null);
            slideOutEnabled = true;
          }
          else wrongResponse = true;
        }

        // Operations that succeeded:
        else if (session.status.startsWith("2")) {
          wrongResponse = false;

          if (session.action.equals("s")) {
            // Nothing to do
          }
          else if (session.action.equals("M")) {
            // An ACC of 0 means no account. The main menu opens only when there is an account;
            // secondaryAccount gets the same value either way.
            accountNumber = (String) session.params.get("ACC");
            if (accountNumber != null) {
              accountNumber = accountNumber.trim();
              if (accountNumber.equals("0")) accountNumber = null;
            }
            // Enter the main menu after receiving the account number:
            if (accountNumber != null) {
              screenState = 13;
              showProductMenu();
            }
            secondaryAccount = accountNumber;
          }
          else if (session.action.equals("c")) {
            // The account sent with the operation becomes the current account only once the server
            // confirms it. The associated operation (c) sets both accounts, the card operation (d)
            // only accountNumber.
            secondaryAccount = accountNumber = currentAccount;
          }
          else if (session.action.equals("d")) {
            accountNumber = currentAccount;
          }

          // Entity and reference of a payment:
          else if (session.action.equals("q")) {
            entityCode = (String) session.params.get("ET");
            referenceNumber = (String) session.params.get("RF");
            inputField.setTitle(fillTemplate(labels[43], amount, accountNumber, null, null, null, entityCode, referenceNumber));
          }

          // Product slot for the invoice:
          else if (session.action.equals("r")) {
            String stateCode = (String) session.params.get("ST");

            // The invoice's ST picks the plan slot. With a valid slot the amount menu opens at
            // once without the slide-out, and the animation is enabled again afterwards.
            selectedSlot = -1;
            if (stateCode != null) selectedSlot = parseStateCode(stateCode);
            if (selectedSlot != -1) {
              // Show the amounts menu without the slide-out animation:
              slideOutEnabled = false;
              handleCommand("p");
              slideOutEnabled = true;
            }
          }

          else if (session.action.equals("h")) {
            inputField.setMessage(message, false);
          }
          else if (session.action.equals("B")) {
            if (bankCode != null && (bankCode.equals("BCP") || bankCode.equals("AB7") || bankCode.equals("OTHER"))) {
              // Nothing to do
            }
            else {
              pendingMessage = message;
              inputField.setMessage(message, false);
            }
          }

          else if (session.action.equals("J")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("C")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("N")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("D")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("A")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("F")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("G")) {
            message = fillTemplate(message, null, null, plans[selectedSlot-1].code, null, null, null, null);
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("P")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("I")) {
            inputField.setMessage(message, false);
          }

          // Copy the beneficiary list from the returned parameters:
          else if (session.action.equals("L")) {
            // Entries are placed by the slot owner number in S0 to S4, not by parameter position:
            // S0=3 stores its entry at index 2. Owners outside 1 to 5, or ones that do not parse,
            // are skipped.
            byte slotOwner, slotIndex;
            String stateCode, nibNumber, holderName;

            // Reset all elements:
            for (slotIndex = 0; slotIndex < 5; slotIndex++)
              listEntries.setElementAt(null, slotIndex);

            for (slotIndex = 0; slotIndex < 5; slotIndex++) {
              stateCode = (String) session.params.get("S" + slotIndex);
              if (stateCode != null) {
                nibNumber = (String) session.params.get("SN" + slotIndex);
                holderName = (String) session.params.get("AN" + slotIndex);
                try{slotOwner = Byte.parseByte(stateCode);}
                catch(Exception exc){slotOwner = -1;};
              }
              else {
                nibNumber = null;
                holderName = null;
                slotOwner = -1;
              }
              // Slot owner out of bounds:
              if (slotOwner < 1 || slotOwner > 5) continue;
              // Store the entry indexed by the slot number:
              listEntries.setElementAt(stateCode + "/" + nibNumber + " - " + holderName, (byte) (slotOwner - 1));
            }

            // On screen 11 the reply text is shown. Elsewhere the local copy is rendered, without
            // the slot of the current account: secondaryAccount after c, accountNumber otherwise.
            if (screenState == 11) {
              inputField.setMessage(message, false);
            }
            else {
              if (currentCode.startsWith("c")) {
                showBeneficiaryList(secondaryAccount);
              }
              else {
                showBeneficiaryList(accountNumber);
              }
            }
          }

          else if (session.action.equals("O")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("Q")) {
            inputField.setMessage(message, false);
          }

          else if (session.action.equals("-")) {
          }

          // Other actions:
          else {
            inputField.setMessage("#" + message, false);
          }

          // Splash image announced by the server:
          String id = (String) session.params.get("PUB");
          // PUB announces a splash image. PTIM seconds become milliseconds here, at least 1000,
          // and are turned into an expiry instant when the /pub reply arrives. The size asked for
          // is 7/8 of the width and of the content height; a 240 px width gives 210.
          if (id != null) {
            // Get the length of time the image will be displayed:
            String delay = (String) session.params.get("PTIM");
            if (delay != null) {
              try{splashUntil = Integer.parseInt(delay) * 1000;}
              catch(Exception exc){splashUntil = 0;};
            }
            else splashUntil = 0;

            // Display it for at least one second:
            if (splashUntil < 1000) splashUntil = 1000;
            short width = (short) (getWidth() * 7 / 8);
            short height = (short) ((getContentHeight() - getTopInset()) * 7 / 8);
            nextPath = "/pub?id=" + id + "&w=" + width + "&h=" + height;
          }
        }
      }
      else {
        message = "Houve um erro no protocolo de comunicação. Por favor informe a equipe de desenvolvimento.  Detalhes: " + String.valueOf(session.errorCode);
      }

      if (wrongResponse) {
        if (message == null) message = "Ocorreu um erro inesperado";

        // Before the login choice has been shown, the error offers only exit. Status 541 restarts
        // bank activation with t0. Otherwise the star button goes back to 1 from the login and
        // bank screens, and to the main menu 2 from the others.
        if (screenState == 0) {
          showPrompt(message, "Sair", "0", null, null, "Sair", "0", null, null);
        }
        else if (String.valueOf(541).equals(session.status)) {
          showPrompt(message, labels[73], "t0", null, null, labels[91], "0", null, null);
        }
        else {
          String backTo = null;
          if (screenState == 12 || screenState == 2) backTo = "1";
          else backTo = "2";

          showPrompt(message, labels[99], backTo, null, null, labels[91], "0", labels[135], backTo);
        }
      }
    }

    // If there is no follow-up request, just reset the session
    if (nextPath == null) {
      session.close();
      session = null;
      if (splashImage == null) statusMessage = null;
    }
    // Reuse the session for the follow-up request:
    else {
      // A follow-up path keeps the request object and sends it again. beginRequest therefore still
      // sees a running request, and no other command can start one meanwhile.
      session.params.clear();
      session.action = nextPath;
      session.send();
      statusMessage = UiTheme.waitMessage;
    }
    return true;
  }

  /**
   * Utility method that returns true if the value starts with any of the
   * '|'-separated prefixes in the labels, or if there are none.
   */
  private boolean matchesAnyPrefix(String value) {
    // No restrictions:
    String prefixes = labels[133];
    // Without labels[133] there is no prefix rule. Otherwise each '|'-separated segment is tried
    // in order, so with 91|93 the value 931234567 matches on the second.
    if (prefixes == null) return true;

    int start = 0;
    int end;
    do {
      end = prefixes.indexOf('|', start);
      if (end < 0) end = prefixes.length();
      if (value.startsWith(prefixes.substring(start, end))) {
        return true;
      }
    } while ((start = end + 1) > 0 && start < prefixes.length());
    return false;
  }

/****************************** Menu generators ******************************/

  /**
   * Utility method for switching the menu to the main services screen.
   */
  private void showProductMenu() {
    clearFocus();
    items.removeAllElements();
    items.addElement(key1Button);
    items.addElement(key3Button);
    items.addElement(key4Button);
    items.addElement(key6Button);
    items.addElement(key7Button);
    items.addElement(key9Button);
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);

    key1Button.setLower(key4Button);
    key1Button.setRight(key3Button);
    key3Button.setLower(key6Button);
    key4Button.setLower(key7Button);
    key4Button.setRight(key6Button);
    key6Button.setLower(key9Button);
    key7Button.setLower(keyStarButton);
    key7Button.setRight(key9Button);
    key9Button.setLower(keyHashButton);
    keyStarButton.setRight(keyHashButton);

    // No product selected:
    if (selectedProduct == -1) {
      // With no product, key 1 is removed and the links to it from keys 3 and 4 are cut, so
      // navigation cannot reach it; key 3 takes the focus.
      items.removeElement(key1Button);
      key1Button.selectable = false;

      key3Button.left = null;
      key4Button.upper = null;
      key3Button.setFocused(true);
    }
    else {
      key1Button.selectable = true;
      key1Button.setFocused(true);

      if (selectedProduct == 0) {
        key1Button.text = labels[88];
        key1Button.label = "Q";
      }
      else {
        key1Button.text = labels[76];
        key1Button.label = "F";
      }
    }

    key3Button.selectable = true;
    key3Button.text = labels[89];
    key3Button.label = "O";

    key4Button.selectable = true;
    key4Button.text = labels[92];
    key4Button.label = "C";

    key6Button.selectable = true;
    key6Button.text = labels[83];
    key6Button.label = "A";

    key7Button.selectable = true;
    key7Button.text = labels[94];
    key7Button.label = "4";

    key9Button.selectable = true;
    key9Button.text = labels[85];
    key9Button.label = "3";

    keyStarButton.selectable = true;
    keyStarButton.text = labels[75];
    keyStarButton.label = "E";

    keyHashButton.selectable = true;
    keyHashButton.text = labels[74];
    keyHashButton.label = "K0";

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(null, null);
  }

  /**
   * Utility method for switching the menu to the transaction screen.
   */
  private void showTransactionMenu() {
    clearFocus();
    items.removeAllElements();
    items.addElement(key1Button);
    items.addElement(key3Button);
    items.addElement(key4Button);
    items.addElement(key6Button);
    items.addElement(key7Button);
    items.addElement(key9Button);
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    key1Button.setLower(key4Button);
    key1Button.setRight(key3Button);
    key3Button.setLower(key6Button);
    key4Button.setLower(key7Button);
    key4Button.setRight(key6Button);
    key6Button.setLower(key9Button);
    key7Button.setLower(keyStarButton);
    key7Button.setRight(key9Button);
    key9Button.setLower(keyHashButton);
    keyStarButton.setRight(keyHashButton);
    key1Button.selectable = true;
    key1Button.setFocused(true);
    key1Button.text = labels[96];
    key1Button.label = "P";
    key3Button.selectable = true;
    key3Button.text = labels[81];
    key3Button.label = "L";
    key4Button.selectable = true;
    key4Button.text = labels[77];
    key4Button.label = "I";
    key6Button.selectable = true;
    key6Button.text = labels[84];
    key6Button.label = "N";
    key7Button.selectable = true;
    key7Button.text = labels[82];
    key7Button.label = "D";
    key9Button.selectable = true;
    key9Button.text = labels[79];
    key9Button.label = "J";
    keyStarButton.selectable = true;
    keyStarButton.text = labels[85];
    keyStarButton.label = "2";
    keyHashButton.selectable = true;
    keyHashButton.text = labels[74];
    keyHashButton.label = "K1";
    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(labels[135], "2");
  }

  /**
   * Constructs a menu for selecting amounts at predetermined values.
   * @param    token     suffix appended to the commands of the amount buttons.
   * @param    category  slot number of the service whose amounts are shown.
   */
  private void showAmountMenu(String token, byte category) {
    clearFocus();
    MenuItem button;

    // The star button returns to the main menu for screen 6, and to the slot's invoice prompt (G
    // plus the slot) for screen 7.
    String command;
    if (screenState == 6) command = "2";
    else command = "G" + category;

    items.removeAllElements();
    keyStarButton.selectable = true;
    keyStarButton.text = labels[99];
    keyStarButton.label = command;
    keyHashButton.selectable = true;
    keyHashButton.text = labels[87];
    keyHashButton.label = "g" + token;

    items.addElement(key1Button);
    items.addElement(key3Button);
    items.addElement(key4Button);
    items.addElement(key6Button);
    items.addElement(key7Button);
    items.addElement(key9Button);
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    key1Button.setLower(key4Button);
    key1Button.setRight(key3Button);
    key3Button.setLower(key6Button);
    key4Button.setLower(key7Button);
    key4Button.setRight(key6Button);
    key6Button.setLower(key9Button);
    key7Button.setLower(keyStarButton);
    key7Button.setRight(key9Button);
    key9Button.setLower(keyHashButton);
    keyStarButton.setRight(keyHashButton);

    boolean choiceMade = false;
    String[] optionList;
    ServiceEntry entry;
    entry = plans[category - 1];
    optionList = new String[6];
    optionList[0] = entry.option1;
    optionList[1] = entry.option2;
    optionList[2] = entry.option3;
    optionList[3] = entry.option4;
    optionList[4] = entry.option5;
    optionList[5] = entry.option6;

    // Items 0 to 5 are the digit buttons in the order 1, 3, 4, 6, 7, 9, and option n goes on the
    // n-th of them. Each command is e + value + token, which case 6/7 parses back.
    for (byte i = 0; i < 6; i++) {
      if ((button = (MenuItem) items.elementAt(i)) != null) {
        if (optionList[i] != null) {
          button.selectable = true;
          // Focus the first available item:
          if (!choiceMade) {
            button.setFocused(true);
            choiceMade = true;
          }
          button.text = formatAmount(optionList[i]) + '\u20ac';
          button.label = "e" + optionList[i] + token;
        }
        else button.selectable = false;
      }
    }
    // Removal runs backwards, so the indexes still to be checked do not shift.
    for (int i = items.size() - 1; i >= 0; i--) {
      if ((button = (MenuItem) items.elementAt(i)) != null && !button.selectable) items.removeElementAt(i);
    }

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(labels[135], "2");
  }

  /**
   * Utility method for switching the menu to the card screen.
   */
  private void showCardMenu() {
    clearFocus();
    items.removeAllElements();
    items.addElement(key1Button);
    items.addElement(key3Button);
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    key1Button.setLower(keyStarButton);
    key1Button.setRight(key3Button);
    key3Button.setLower(keyHashButton);
    keyStarButton.setRight(keyHashButton);

    key1Button.selectable = true;
    key1Button.setFocused(true);
    key1Button.text = labels[103];
    key1Button.label = "d";

    key3Button.selectable = true;
    key3Button.text = labels[102];
    key3Button.label = "c";

    key4Button.selectable = false;

    key6Button.selectable = false;

    key7Button.selectable = false;

    key9Button.selectable = false;

    keyStarButton.selectable = true;
    keyStarButton.text = labels[99];
    keyStarButton.label = "2";

    keyHashButton.selectable = true;
    keyHashButton.text = labels[74];
    keyHashButton.label = "K";

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(labels[135], "2");
  }

  /**
  * Utility method for switching the menu to the service selection screen.
  */
  private void showPlanMenu() {
    clearFocus();

    MenuItem button;
    items.removeAllElements();
    keyStarButton.selectable = true;
    keyStarButton.text = labels[85];
    keyStarButton.label = "2";
    keyHashButton.selectable = true;
    keyHashButton.text = labels[74];
    keyHashButton.label = "K2";

    items.addElement(key1Button);
    items.addElement(key3Button);
    items.addElement(key4Button);
    items.addElement(key6Button);
    items.addElement(key7Button);
    items.addElement(key9Button);
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    key1Button.setLower(key4Button);
    key1Button.setRight(key3Button);
    key3Button.setLower(key6Button);
    key4Button.setLower(key7Button);
    key4Button.setRight(key6Button);
    key6Button.setLower(key9Button);
    key7Button.setLower(keyStarButton);
    key7Button.setRight(key9Button);
    key9Button.setLower(keyHashButton);
    keyStarButton.setRight(keyHashButton);

    boolean choiceMade = false;
    // At most six plans fit the six digit buttons. Slot commands are 1-based: G1 stands for
    // plans[0].
    byte listSize = (byte) plans.length;
    if (listSize > 6) listSize = 6;

    for (byte i = 0; i < listSize; i++) {
      if ((button = (MenuItem) items.elementAt(i)) != null) {
        if (plans[i] != null) {
          button.selectable = true;
          // Focus the first available item:
          if (!choiceMade) {
            button.setFocused(true);
            choiceMade = true;
          }
          button.text = plans[i].label;
          button.label = "G" + (1 + i);
        }
        else button.selectable = false;
      }
    }
    for (int i = items.size() - 1; i >= 0; i--) {
      if ((button = (MenuItem) items.elementAt(i)) != null && !button.selectable) items.removeElementAt(i);
    }
    // Select the star button when no options were found:
    if (!choiceMade) keyStarButton.setFocused(true);

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(labels[135], "2");
  }

  /**
   * Utility method for showing the two-option help menu.
   */
  private void showHelpMenu() {
    clearFocus();
    items.removeAllElements();
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    keyStarButton.setRight(keyHashButton);

    key1Button.selectable = false;
    key3Button.selectable = false;
    key4Button.selectable = false;
    key6Button.selectable = false;
    key7Button.selectable = false;
    key9Button.selectable = false;

    keyStarButton.selectable = true;
    keyStarButton.text = labels[104];
    keyStarButton.label = "n";

    keyHashButton.selectable = true;
    keyHashButton.text = labels[105];
    keyHashButton.label = "o";
    keyStarButton.setFocused(true);

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(labels[135], "2");
  }

  /**
   * Utility method for showing a text in the input field with up to two buttons below it.
   *
   * @param    text    the title set to the input field.
   * @param    starText   optional text to set at the keyStarButton button.
   * @param    starLabel  command to issue when the user presses the star button.
   * @param    hashText  optional text to set at the keyHashButton button.
   * @param    hashLabel  command to issue when the user presses the hash button.
   * @param    leftSoftLabel  label of the left soft key.
   * @param    leftSoftAction  command to issue when the user presses the left soft key.
   * @param    rightSoftLabel  label of the right soft key.
   * @param    rightSoftAction  command to issue when the user presses the right soft key.
   */
  private void showPrompt(String text, String starText, String starLabel, String hashText, String hashLabel, String leftSoftLabel, String leftSoftAction, String rightSoftLabel, String rightSoftAction) {
    // The bank list overlay moves the buttons down, so it is undone first and the buttons are back
    // in place before the prompt uses them.
    if (overlayShown) hideOverlay();

    clearFocus();
    items.removeAllElements();
    items.addElement(inputField);
    if (starText != null) items.addElement(keyStarButton);
    if (hashText != null) items.addElement(keyHashButton);
    // Navigation links follow the buttons shown: without a star button the field has nothing below
    // it, and with a hash button the field leads down to it.
    if (starText != null) keyStarButton.setUpper(inputField);
    else inputField.setLower(null);
    if (hashText != null) {
      inputField.setLower(keyHashButton);
      keyStarButton.setRight(keyHashButton);
    }
    key1Button.selectable = false;
    key3Button.selectable = false;
    key4Button.selectable = false;
    key6Button.selectable = false;
    key7Button.selectable = false;
    key9Button.selectable = false;

    if (starText != null) {
      keyStarButton.selectable = true;
      keyStarButton.text = starText;
      keyStarButton.label = starLabel;
    }
    else keyStarButton.selectable = false;

    if (hashText != null) {
      keyHashButton.selectable = true;
      keyHashButton.text = hashText;
      keyHashButton.label = hashLabel;
    }
    else keyHashButton.selectable = false;

    setLeftSoftKey(leftSoftLabel, leftSoftAction);

    setRightSoftKey(rightSoftLabel, rightSoftAction);

    inputField.setTitle(text);

    inputField.selectable = true;
    inputField.setFocused(true);
  }

  /**
   * Utility method for showing an input prompt with the star and hash buttons below it and,
   * except on the login screen, a button for the beneficiary list.
   *
   * @param    text        the title set to the input field.
   * @param    starAction  command to issue when the user presses the star button.
   * @param    hashAction  command to issue when the user presses the hash button.
   */
  private void showMenu(String text, String starAction, String hashAction) {
    clearFocus();
    boolean withList = true;
    // The login screen (12) has no beneficiary list button and no right soft key.
    if (screenState == 12) withList = false;

    items.removeAllElements();
    items.addElement(inputField);
    if (withList) items.addElement(key9Button);
    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    if (withList) {
      inputField.setLower(key9Button);
      keyHashButton.setUpper(key9Button);
      key9Button.left = null;
    }
    else inputField.setLower(keyHashButton);
    keyStarButton.setRight(keyHashButton);
    keyStarButton.upper = inputField;

    key1Button.selectable = false;
    key3Button.selectable = false;
    key4Button.selectable = false;
    key6Button.selectable = false;
    key7Button.selectable = false;

    if (withList) {
      key9Button.selectable = true;
      key9Button.text = labels[81];
      key9Button.label = "l";
    }
    else key9Button.selectable = false;

    keyStarButton.selectable = true;
    keyStarButton.text = labels[99];
    keyStarButton.label = starAction;

    keyHashButton.selectable = true;
    keyHashButton.text = labels[78];
    keyHashButton.label = hashAction;

    setLeftSoftKey(labels[91], "0");
    if (screenState == 12) setRightSoftKey(null, null);
    else setRightSoftKey(labels[135], "2");

    inputField.setTitle(text);
    inputField.setValue(0, "1");
    // Make room for the list button:
    if (withList) {
      // The field is shortened by the distance between the key 9 row and the hash row, so it ends
      // above the list button.
      inputField.height = inputField.height - (keyHashButton.y - key9Button.y);
    }
    inputField.defaultButton = keyHashButton;
    inputField.selectable = true;
    inputField.setFocused(true);
  }

  /**
   * Utility method for moving the buttons back after the bank list overlay.
   */
  private void hideOverlay() {
    synchronized(this) {
      if (overlayShown) {
        key1Button.applySelection(false, (byte) 0);
        key3Button.applySelection(false, (byte) 0);
        key4Button.applySelection(false, (byte) 0);
        key6Button.applySelection(false, (byte) 0);
        key7Button.applySelection(false, (byte) 0);
        key9Button.applySelection(false, (byte) 0);

        // Some spacing between rows:
        short itemHeight = (short) key1Button.height;
        // These offsets must equal those added in showOverlay, or the buttons do not return to
        // their layout positions. With an entry height of 20 and padding of 5: star and hash move
        // 19, keys 7 and 9 move 24, keys 4 and 6 move 29, and keys 1 and 3 move 34.
        UiTheme theme = UiTheme.getInstance();
        short fontHeight = (short) (theme.getItemFont(itemHeight).getBaselinePosition() + theme.getMargin());
        short paddingSpacing = (short) ((fontHeight + 2)/3);
        short itemPadding = (short) (theme.getEntryHeight() - 1);

        keyStarButton.y = keyStarButton.y - itemPadding; keyHashButton.y = keyHashButton.y - itemPadding;
        itemPadding = (short) (itemPadding + paddingSpacing); key7Button.y = key7Button.y - itemPadding; key9Button.y = key9Button.y - itemPadding;
        itemPadding = (short) (itemPadding + paddingSpacing); key4Button.y = key4Button.y - itemPadding; key6Button.y = key6Button.y - itemPadding;
        itemPadding = (short) (itemPadding + paddingSpacing); key1Button.y = key1Button.y - itemPadding; key3Button.y = key3Button.y - itemPadding;

        overlayText = null;
        overlayShown = false;
      }
    }
   }

  /**
   * Utility method for showing a page of the bank list, with the buttons moved down under
   * the overlay label and the bank images loaded from the server.
   */
  private void showOverlay() {
    synchronized(this) {
      if (!overlayShown) {
        short height = (short) key1Button.height;
        short rowSpacing = (short) (key4Button.y - key1Button.y);

        UiTheme theme = UiTheme.getInstance();
        short fontHeight = (short) (theme.getItemFont(height).getBaselinePosition() + theme.getMargin());
        short paddingSpacing = (short) ((fontHeight + 2)/3);

        // Extra offset when the rows do not fit:
        short blockOffset = (short) (rowSpacing - height - paddingSpacing);
        // If a row step leaves less room than button height plus padding, the shortfall is passed
        // on as a positive offset, otherwise 0. A step of 60, height 50 and padding 12 give 2.
        if (blockOffset >= 0) blockOffset = 0;
        else blockOffset = (short) -blockOffset;

        key1Button.applySelection(true, (byte) blockOffset);
        key3Button.applySelection(true, (byte) blockOffset);
        key4Button.applySelection(true, (byte) blockOffset);
        key6Button.applySelection(true, (byte) blockOffset);
        key7Button.applySelection(true, (byte) blockOffset);
        key9Button.applySelection(true, (byte) blockOffset);

        // Some spacing between rows:
        short itemPadding = (short) (theme.getEntryHeight() - 1);

        keyStarButton.y = keyStarButton.y + itemPadding; keyHashButton.y = keyHashButton.y + itemPadding;
        itemPadding = (short) (itemPadding + paddingSpacing); key7Button.y = key7Button.y + itemPadding; key9Button.y = key9Button.y + itemPadding;
        itemPadding = (short) (itemPadding + paddingSpacing); key4Button.y = key4Button.y + itemPadding; key6Button.y = key6Button.y + itemPadding;
        itemPadding = (short) (itemPadding + paddingSpacing); key1Button.y = key1Button.y + itemPadding; key3Button.y = key3Button.y + itemPadding;

        this.overlayText = labels[137];
        overlayShown = true;
      }
    }
    clearFocus();
    items.removeAllElements();
    // Pages 0 to 2 show six banks. Page 3 shows three, and its hash button returns with B- to the
    // bank choice.
    if (menuPage < 3) {
      items.addElement(key1Button);
      items.addElement(key3Button);
      items.addElement(key4Button);
      items.addElement(key6Button);
      items.addElement(key7Button);
      items.addElement(key9Button);

      key1Button.setLower(key4Button);
      key1Button.setRight(key3Button);
      key3Button.setLower(key6Button);
      key4Button.setLower(key7Button);
      key4Button.setRight(key6Button);
      key6Button.setLower(key9Button);
      key7Button.setLower(keyStarButton);
      key7Button.setRight(key9Button);
      key9Button.setLower(keyHashButton);
      keyStarButton.setRight(keyHashButton);

      key1Button.selectable = true;
      key3Button.selectable = true;
      key4Button.selectable = true;
      key6Button.selectable = true;
      key7Button.selectable = true;
      key9Button.selectable = true;
    }
    else {
      items.addElement(key1Button);
      items.addElement(key3Button);
      items.addElement(key4Button);

      key1Button.setLower(key4Button);
      key1Button.setRight(key3Button);
      key3Button.setLower(keyHashButton);
      key4Button.setLower(keyStarButton);
      key4Button.setRight(null);
      keyStarButton.setRight(keyHashButton);

      key1Button.selectable = true;
      key3Button.selectable = true;
      key4Button.selectable = true;
      key6Button.selectable = false;
      key7Button.selectable = false;
      key9Button.selectable = false;
    }

    items.addElement(keyStarButton);
    items.addElement(keyHashButton);
    keyStarButton.selectable = true;
    keyHashButton.selectable = true;

    switch (menuPage) {
      case 0:
        key1Button.text = labels[108];
        key1Button.label = "uBCP";
        key1Button.setHint("BCP");

        key3Button.text = labels[110];
        key3Button.label = "uCGD";
        key3Button.setHint("CGD");

        key4Button.text = labels[111];
        key4Button.label = "uBES";
        key4Button.setHint("BES");

        key6Button.text = labels[109];
        key6Button.label = "uBPI";
        key6Button.setHint("BPI");

        key7Button.text = labels[112];
        key7Button.label = "uBTA";
        key7Button.setHint("BTA");

        key9Button.text = labels[113];
        key9Button.label = "uBSP";
        key9Button.setHint("BSP");
        break;

      case 1:
        key1Button.text = labels[114];
        key1Button.label = "uMPG";
        key1Button.setHint("MPG");

        key3Button.text = labels[115];
        key3Button.label = "uBPN";
        key3Button.setHint("BPN");

        key4Button.text = labels[116];
        key4Button.label = "uBNC";
        key4Button.setHint("BNC");

        key6Button.text = labels[117];
        key6Button.label = "uBIF";
        key6Button.setHint("BIF");

        key7Button.text = labels[118];
        key7Button.label = "uBAR";
        key7Button.setHint("BAR");

        key9Button.text = labels[122];
        key9Button.label = "uCCA";
        key9Button.setHint("CCA");
        break;

      case 2:
        key1Button.text = labels[120];
        key1Button.label = "uCCAMF";
        key1Button.setHint("CCAMF");

        key3Button.text = labels[121];
        key3Button.label = "uCAMTV";
        key3Button.setHint("CAMTV");

        key4Button.text = labels[119];
        key4Button.label = "uCCAML";
        key4Button.setHint("CCAML");

        key6Button.text = labels[123];
        key6Button.label = "uFNB";
        key6Button.setHint("FNB");

        key7Button.text = labels[124];
        key7Button.label = "uBBVA";
        key7Button.setHint("BBVA");

        key9Button.text = labels[125];
        key9Button.label = "uBCA";
        key9Button.setHint("BCA");
        break;

      case 3:
        key1Button.text = labels[126];
        key1Button.label = "uBBR";
        key1Button.setHint("BBR");

        key3Button.text = labels[127];
        key3Button.label = "uBNP";
        key3Button.setHint("BNP");

        key4Button.text = labels[128];
        key4Button.label = "uAB7";
        key4Button.setHint("AB7");
        break;

      default:
        break;
    }

    // Star button goes back:
    keyStarButton.text = labels[99];
    // Star goes to the previous page, or from page 0 to B-.
    if (menuPage == 0) keyStarButton.label = "B-";
    else keyStarButton.label = "t" + String.valueOf(menuPage - 1);

    // Hash button goes to the next page:
    if (menuPage == 3) {
      keyHashButton.text = labels[91];
      keyHashButton.label = "B-";
    }
    else {
      keyHashButton.text = labels[86];
      keyHashButton.label = "t" + String.valueOf(menuPage + 1);
    }

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(null, null);
    key1Button.setFocused(true);

    // Retrieve any missing images:
    ensureImagesLoaded();
  }

  /**
   * Utility method for showing the screen with the images downloaded from the server.
   */
  private void showSlideshow() {
    clearFocus();
    items.removeAllElements();
    items.addElement(keyStarButton);
    // Release the links to the previous contents
    keyStarButton.upper = null;
    keyStarButton.right = null;

    key1Button.selectable = false;
    key3Button.selectable = false;
    key4Button.selectable = false;
    key6Button.selectable = false;
    key7Button.selectable = false;
    key9Button.selectable = false;

    keyStarButton.selectable = true;
    keyStarButton.text = labels[99];
    keyStarButton.label = "w";
    keyHashButton.selectable = false;

    setLeftSoftKey(labels[91], "0");
    setRightSoftKey(null, null);
    keyStarButton.setFocused(true);
  }

  /**
   * Utility method for showing a two-option menu with a button below it that repeats the
   * current command.
   */
  private void showChoiceMenu() {
    clearFocus();
    items.removeAllElements();
    items.addElement(key7Button);
    items.addElement(key9Button);
    items.addElement(keyStarButton);
    key7Button.setLower(keyStarButton);
    key9Button.lower = keyStarButton;
    keyStarButton.right = null;

    key1Button.selectable = false;
    key3Button.selectable = false;
    key4Button.selectable = false;
    key6Button.selectable = false;

    key7Button.selectable = true;
    key7Button.text = labels[107];
    key7Button.label = "y";

    key9Button.selectable = true;
    key9Button.text = labels[106];
    key9Button.label = "z";

    keyStarButton.selectable = true;
    keyStarButton.text = labels[99];
    // Repeat the current command:
    keyStarButton.label = currentCode;
    keyHashButton.selectable = false;

    setLeftSoftKey(labels[91], "0");
    // After w the right soft key is removed; otherwise it leads back to the bank list.
    if (currentCode.startsWith("w")) {
      setRightSoftKey(null, null);
    }
    else {
      setRightSoftKey(labels[135], "t");
    }
    key7Button.setFocused(true);
  }

/************************* Acquisition of Resources **************************/

  /**
   *  Creates a request object, if none is running.
   * @return True if a new ServerRequest was created, false otherwise.
   */
  private final boolean beginRequest() {
    // Only one request runs at a time. Every send method below does nothing while one is running.
    if (session == null) {
      session = releaser.createRequest(200);
      return true;
    }
    return false;
  }

  /**
   * First command sent after the client comes up. Transmits the version, display and
   * key parameters of the device.
   */
  private final void sendInitRequest() {
    if (beginRequest()) {
      session.params.clear();
      String version, vendor;
      TMB midlet = TMB.getInstance();
      version = midlet.getAppProperty("MIDlet-Version");
      vendor = midlet.getAppProperty("MIDlet-Vendor");

      session.params.put("CMD", "INIT");
      session.params.put("VR", version);
      session.params.put("VD", vendor);
      session.params.put("MV", "2");

      session.action = "1";

      // Display parameters:
      Display display = TMB.getInstance().getDisplay();
      String displayParam = (display.isColor()? "Color": "Monochrome") + " / " +
              display.numColors() + " levels / " + display.numAlphaLevels() + " alpha levels";
      session.params.put("Display", displayParam);

      String platform = UiTheme.getPlatformName();
      platform += "/" + version + "_2" + "-" + vendor;
      session.params.put("platformId", platform);

      // Device key mapping:
      session.params.put("microedition.encoding", String.valueOf(System.getProperty("microedition.encoding")));
      session.params.put("Key_SELECT",  String.valueOf(selectKeyCode));
      session.params.put("Key_LSK",     String.valueOf(softLeftKeyCode));
      session.params.put("Key_RSK",     String.valueOf(softRightKeyCode));
      session.params.put("Key_CLEAR",   String.valueOf(clearKeyCode));
      session.params.put("Key_MOTOUP",  String.valueOf(motoUpKeyCode));
      session.params.put("Key_MOTODOWN", String.valueOf(motoDownKeyCode));

      // Add the names of all key codes:
      for (byte keyCode = -64; keyCode < 30; keyCode++) {
        try {
          String keyName = getKeyName(keyCode);
          session.params.put("K" + String.valueOf(keyCode), String.valueOf(keyName));
        }
        catch (Exception exc) {} // Do nothing
      }
      session.send();
    }
  } // sendInitRequest

  /**
  * Opens a session with the terminal code.
  *
  * @param    code  terminal code inserted by the user.
  */
  private final void sendSessionRequest(String code) {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "SES");
      session.params.put("TC", code);
      session.action = "M";
      session.send();
    }
  }

///////////////////////////  Authentication operations ///////////////////////////

  /**
  * Ends the server session, if there is one, or quits the application right away.
  */
  private final void sendQuit() {
    // Quitting does not wait. It replaces any running request and turns off the slideshow and the
    // overlay, whose input and reply paths depend on those flags. The reply to action 0 then quits
    // in processResponse. Without a session id the application quits at once.
    if (releaser.sessionId != null) {
      overlayShown = false;
      waitingForImage = false;
      session = releaser.createRequest(500);
      session.params.clear();

      session.params.put("CMD", "QUIT");
      session.action = "0";
      session.send();
      return;
    }
    TMB.quit();
  }

  /**
   * Submits an account number and the respective operation.
   *
   * @param	account	account number.
   * @param	associate	true for the associated account, false for the card account.
   */
  private final void sendAccountOperation(String account, boolean associate) {
    if (beginRequest()) {
      // currentAccount becomes accountNumber or secondaryAccount only when the c or d reply
      // succeeds.
      this.currentAccount = account;
      session.params.clear();

      session.params.put("CMD", "OP");
      session.params.put("TP", "CA");
      session.params.put("ACC", account);
      if (associate) {
        session.params.put("UP", "T");
        session.action = "c";
        if (screenState == 12) session.params.put("PUB", "0");
      }
      else {
        session.action = "d";
      }

      // F=1 goes with the first such request after entering the main menu. The flag is shared with
      // the transfer and list requests.
      if (firstRequest) {
        session.params.put("F", "1");
        firstRequest = false;
      }
      session.send();
    }
  }

  private final void sendDvtRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "DVT");
      session.action = "J";
      session.send();
    }
  }

  private final void sendBalanceRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "BALANCE");
      session.action = "C";
      session.send();
    }
  }

  private final void sendNibRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "NIB");
      session.action = "N";
      session.send();
    }
  }

  private final void sendCardTypeRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "CARDT");
      session.action = "D";
      session.send();
    }
  }

  private final void sendAccountTypeRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "ACCOUNTT");
      session.action = "A";
      session.send();
    }
  }

  /**
  * Sends the invoice number entered by the user.
  *
  * @param	code		invoice number.
  */
  private final void sendAddressRequest(String code) {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "OP");
      session.params.put("TP", "AD");
      session.params.put("MN", code);
      session.action = "r";
      session.send();
    }
  }

  /**
   * Sends the terminal code and the selected bank.
   */
  private final void sendActivateTransfer() {
    // Images still loading give way, as the bank list takes input while they load.
    if (session != null && session.action.startsWith("/res")) {
      session.close();
      session = null;
    }
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "ACT");
      session.params.put("TC", terminalCode);
      session.params.put("BK", bankCode);

      session.action = "B";
      session.send();
    }
  }

  private final void sendChoiceRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "CHO");
      session.params.put("MN", menuOption);
      // The amount is in cents, padded so at least two digits remain for DA: 5 becomes 005, giving
      // DA 05 and IA 0, while 1500 gives DA 00 and IA 15. The padding is written back into amount,
      // and the other send methods split the amount the same way.
      if (amount.length() < 3) amount = "00" + amount;
      session.params.put("DA", amount.substring(amount.length() - 2));
      session.params.put("IA", amount.substring(0, amount.length() - 2));

      session.action = "G";
      session.send();
    }
  }

  private final void sendChangeRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "CHG");
      if (amount.length() < 3) amount = "00" + amount;
      session.params.put("DA", amount.substring(amount.length() - 2));
      session.params.put("IA", amount.substring(0, amount.length() - 2));

      session.action = "F";
      session.send();
    }
  }

  /**
  * Requests the server to send the last result by SMS.
  */
  private final void sendSmsRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "OP");
      session.params.put("TP", "SMS");

      session.action = "h";
      session.send();
    }
  }

  private final void sendTransferRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "TX");
      session.params.put("DACC", destinationAccount);
      if (amount.length() < 3) amount = "00" + amount;
      session.params.put("DA", amount.substring(amount.length() - 2));
      session.params.put("IA", amount.substring(0, amount.length() - 2));

      session.action = "P";
      if (firstRequest) {
        session.params.put("F", "1");
        firstRequest = false;
      }
      session.send();
    }
  }

  private final void sendCreditRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "CR");
      session.action = "I";
      session.send();
    }
  }

  /**
  * Requests the beneficiary list.
  *
  * @param	noSource	true to omit the list category.
  */
  private final void sendListRequest(boolean noSource) {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "LIST");

      // SO names the asking screen: CA from card accounts (5), TX from transfers (16), 1
      // otherwise. Screen 11 passes noSource and sends none.
      if (!noSource) {
        if (screenState == 5) {
          session.params.put("SO", "CA");
        }
        else if (screenState == 16) {
          session.params.put("SO", "TX");
        }
        else {
          session.params.put("SO", "1");
        }
      }

      session.action = "L";
      if (firstRequest) {
        session.params.put("F", "1");
        firstRequest = false;
      }
      session.send();
    }
  }

  private final void sendStandingPayment() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "SP");
      session.params.put("ET", entityCode); session.params.put("RF", referenceNumber);
      if (amount.length() < 3) amount = "00" + amount;
      session.params.put("DA", amount.substring(amount.length() - 2));
      session.params.put("IA", amount.substring(0, amount.length() - 2));

      session.action = "O";
      session.send();
    }
  }

  private final void sendPaymentDetails() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "OP");
      session.params.put("TP", "PD");
      if (amount.length() < 3) amount = "00" + amount;
      session.params.put("DA", amount.substring(amount.length() - 2));
      session.params.put("IA", amount.substring(0, amount.length() - 2));

      session.action = "q";
      session.send();
    }
  }

  private final void sendPurchaseRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "TR");
      session.params.put("TP", "VP");
      session.params.put("ET", entityCode); session.params.put("RF", referenceNumber);
      if (amount.length() < 3) amount = "00" + amount;
      session.params.put("DA", amount.substring(amount.length() - 2));
      session.params.put("IA", amount.substring(0, amount.length() - 2));

      session.action = "Q";
      session.send();
    }
  }

  /**
  * Requests an update of the application.
  */
  private final void sendUpdateRequest() {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "UPD");
      session.action = "5";
      session.send();
    }
  }

  /**
  * Requests a help page.
  *
  * @param	page	index of the help page to get.
  */
  private final void sendHelpRequest(byte page) {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "OP");
      session.params.put("TP", "HLP");
      session.params.put("HS", String.valueOf(page));
      session.action = "K";
      session.send();
    }
  }

  /**
  * Shows the beneficiary list in the input field, without the entry of the given slot.
  */
  private final void showBeneficiaryList(String number) {
    StringBuffer title = new StringBuffer();

    byte slot = 0;
    if (number != null) {
      try{slot = Byte.parseByte(number);}
      catch(Exception exc){slot = 0;}
    }
    // number is read as a slot from 1 to 5. Its entry still appears in the title but gets no
    // selectable value. A null or non-numeric number leaves nothing out.
    byte skippedIndex = (byte) (slot - 1);

    title.append(labels[25]);
    String entry;

    for (byte b = 0; b < listEntries.size(); b++) {
      entry = (String) listEntries.elementAt(b);
      if (entry == null) continue;
      title.append("{#").append(entry).append("}");
    }

    inputField.setTitle(title.toString());
    for (byte b = 0; b < listEntries.size(); b++) {
      entry = (String) listEntries.elementAt(b);
      if (entry == null) continue;
      if (b == skippedIndex) continue;
      // The values are the 1-based slot numbers that screens 5 and 16 accept as choices.
      inputField.setValue(b, String.valueOf(b + 1));
    }
    inputField.label = "a";
  }

  /**
  * Reports a phone call to the server, or its cancellation when the number is "-".
  *
  * @param   phone        the number to call, or "-".
  */
  private final void dialNumber(String phone) {
    if (beginRequest()) {
      session.params.clear();

      session.params.put("CMD", "OP");
      session.params.put("TP", "ATC");
      session.params.put("BK", bankCode);

      // A dash reports the last number as cancelled with action -, which processResponse treats as
      // a plain success. Under MIDP, platformRequest with an empty URL cancels pending platform
      // requests.
      if (phone.equals("-")) {
        session.params.put("CN", lastPhoneNumber + "|Cancel");
        session.action = phone;
        // Cancel any pending platform request:
        try{TMB.getInstance().platformRequest("");}
        catch(Throwable exc){};
      }
      else {
        session.params.put("CN", phone);
        session.action = "tel:" + phone;
      }

      lastPhoneNumber = phone;
      session.send();
    }
  }

  /**
   * Starts downloading the images shown while waiting, if no request is running.
   */
  private final void requestImage() {
    if (beginRequest()) {
      sendImageRequest();
    }
  } // requestImage

  private final void sendImageRequest() {
    // Needs a request object, so it is called only after beginRequest or on the request just
    // completed. The page number is used, then advanced; only page 1 carries the bank code.
    session.params.clear();
    short width = (short) (getWidth() * 7 / 8);
    short height = (short) ((keyStarButton.y - getTopInset()) * 7 / 8);
    session.action = "/res?id=S&p=" + imagePage + "&w=" + width + "&h=" + height;
    if (imagePage == 1) {
      session.action += "&BK=" + bankCode;
    }
    imagePage++;
    session.send();
  }

  /**
   * Starts loading the missing button images, if no request is running
   */
  private final void ensureImagesLoaded() {
    synchronized(this) {
      // While a request is running nothing starts here; an image chain already running goes on by
      // itself from onImageResponse.
      if (session != null) return;
    }

    if (beginRequest()) {
      loadNextImage();
    }
  } // ensureImagesLoaded()

  private void loadNextImage() {
    synchronized(this) {
      session.params.clear();
      MenuItem item = null;
      Widget button;
      for (byte b = 0; b < items.size(); b++) {
        button = (Widget) items.elementAt(b);
        if (button == null || !(button instanceof MenuItem) || !button.selectable) continue;
        item = (MenuItem) button;
        if (item.selected && item.icon == null) {
          break;
        }
        item = null;
      }
      // Loads one icon per request, for the first shown button marked selected that has no icon.
      // The hint is the last URL parameter, which onImageResponse reads back. When nothing is
      // left, or the overlay is gone, the request is closed, which ends the chain.
      if (item != null && overlayShown) {
        short maxButtonWidth = (short) (item.width - theme.getTextInset((short) item.height) - theme.getCharColumnWidth((short) item.height) - theme.getMargin());
        short imageHeight = (short) (item.getTextY() - theme.getBorderWidth());
        session.action = "/res?id=B&w=" + maxButtonWidth + "&h=" + imageHeight + "&p=" + item.hint;
        session.send();
      }
      // No more images to fetch:
      else {
        session.close();
        session = null;
      }
    }
  }

  /**
   * Sets the image of the button matching the response, or a cross image on failure,
   * then loads the next one.
   */
  private void onImageResponse(ServerRequest response) {
    // The hint is everything after &p=, so p must stay the last parameter. A failed download sets
    // the cross image, so the same button is not requested again.
    short start = (short) response.action.indexOf("&p=");
    Widget button;
    MenuItem item = null;
    if (start > 0) {
      String code = response.action.substring(start + "&p=".length());
      for (byte b = 0; b < items.size(); b++) {
        button = (Widget) items.elementAt(b);
        if (button == null || !(button instanceof MenuItem) || !button.selectable) continue;

        item = (MenuItem) button;
        if (!item.selected || item.icon != null || !code.equals(item.hint)) {
          item = null;
          continue;
        }
        break;
      }

      if (item != null) {
        if (response.status.equals("200")) {
          item.icon = Image.createImage(response.body, 0, response.body.length);
          if (item.icon == null) item.icon = theme.getCrossImage();
        }
        else item.icon = theme.getCrossImage();
      }
    }
    loadNextImage();
  }

  /**
   * Utility method to convert a text into a "tel:" URI with its digits
   */
  private static String toPhoneDigits(String code) {
    // Keeps only the digits: (21) 555-0100 gives tel:215550100.
    StringBuffer digits = new StringBuffer(4 + code.length());
    digits.append("tel:");
    char symbol;
    for (int c = 0; c < code.length(); c++) {
      symbol = code.charAt(c);
      if (Character.isDigit(symbol)) {
        digits.append(symbol);
      }
    }
    return digits.toString();
  }

  /**
   * Utility method to replace the $(...) tags of a label with the given values. Tags
   * whose value is null are kept as they are.
   * @param template Label template to be completed
   * @param cents Amount in cents for $(AMT)
   * @param account Account for $(ACC)
   * @param planCode Product code for $(STP)
   * @param msi Value for $(MSI)
   * @param destination Destination account for $(DAC)
   * @param entity Entity code for $(ENT)
   * @param reference Reference number for $(REF)
   * @return Filled template
   */
  private final String fillTemplate(String template, String cents, String account, String planCode, String msi, String destination, String entity, String reference) {
    if (template == null) return null;
    StringBuffer completeText = new StringBuffer(template.length());
    char symbol;

    for (short r = 0; r < template.length(); r++) {
      symbol = template.charAt(r);

      if (symbol == '$') {
        boolean found = false;

        // A tag whose value is null is copied as literal text, starting with its $. A filled tag
        // skips to its closing parenthesis, which the loop step then passes. Pay $(AMT) with 1500
        // gives Pay 15,00.
        if (template.startsWith("$(AMT)", r)) {
          if (cents != null) {completeText.append(formatAmount(cents)); found = true;}
        }
        else if (template.startsWith("$(ACC)", r)) {
          if (account != null) {completeText.append(account); found = true;}
        }
        else if (template.startsWith("$(STP)", r)) {
          if (planCode != null) {completeText.append(planCode); found = true;}
        }
        else if (template.startsWith("$(MSI)", r)) {
          if (msi != null) {completeText.append(msi); found = true;}
        }
        else if (template.startsWith("$(DAC)", r)) {
          if (destination != null) {completeText.append(destination); found = true;}
        }
        else if (template.startsWith("$(ENT)", r)) {
          if (entity != null) {completeText.append(entity); found = true;}
        }
        else if (template.startsWith("$(REF)", r)) {
          if (reference != null) {completeText.append(formatCardNumber(reference)); found = true;}
        }

        if (found) {
          // Move to the closing parenthesis:
          r = (short) template.indexOf(')', r);
        }
        else completeText.append(symbol);
      }//interpolated...
      else completeText.append(symbol);
    }
    return completeText.toString();
  }

  /**
   * Utility method to show a confirmation alert.
   * @param message Complete message to display
   */
  private void showAlert(String message) {
    getConfirmAlert().setString(message);
    // The exit command left by a paint failure is removed, so the alert offers only Sim and Não.
    // Before any failure there is none, and MicroEmulator fails on removeCommand(null).
    if (exitCommand != null) confirmAlert.removeCommand(exitCommand);
    TMB.getInstance().getDisplay().setCurrent(confirmAlert, this);
  }

  /**
   * Creates the confirmation alert on first use.
   * @return  The confirmation alert
   */
  private Alert getConfirmAlert() {
    if (confirmAlert == null) {
      simCommand = new Command("Sim", Command.OK, 1);
      noCommand = new Command("Não", Command.CANCEL, 1);
      confirmAlert = new Alert(TMB.getInstance().getAppProperty("MIDlet-Name"));
      confirmAlert.setType(AlertType.CONFIRMATION);
      confirmAlert.setCommandListener(this);
      confirmAlert.addCommand(simCommand);
      confirmAlert.addCommand(noCommand);
    }
    return confirmAlert;
  }

  /**
   * Command listener of the confirmation alert.
   * @param command Selected command. Possible candidates are the Sim, Nao and Sair commands.
   * @param displayable The issuing displayable.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (displayable == confirmAlert) {
      if (command == exitCommand) {
        TMB.quit();
      }
      // Sim quits the application without the slide-out animation:
      else if (command == simCommand) {
        slideOutEnabled = false;
        handleCommand("0");
      }
      // Otherwise the phone call is reported as cancelled:
      else {
        dialNumber("-");
      }
      TMB.getInstance().getDisplay().setCurrent(this);
    }
  }

  /**
   * Tells whether the canvas is showing the images downloaded while waiting.
   */
  public static boolean isWaitingForImage(MainCanvas2 canvas) {
    return canvas.waitingForImage;
  }

  /**
   * Retrieves the current image page number.
   */
  public static byte getImagePage(MainCanvas2 canvas) {
    return canvas.imagePage;
  }

  /**
   * Gets the current request.
   */
  public static ServerRequest getPendingRequest() {
    return session;
  }

  /**
   * Gets the current splash image.
   */
  public static Image getSplashImage() {
    return splashImage;
  }

  /**
   * Gets the instant at which the splash image expires.
   */
  public static long getSplashUntil() {
    return splashUntil;
  }
}
