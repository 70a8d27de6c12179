package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wit.mobileatm.core.TMB;

/**
 * Represents a theme for the user interface.
 */
public final class UiTheme {
    
    ////////////////////////
    // CUSTOMIZATION PART //
    ////////////////////////

    /**
     * The base URL for the server.
     */
    public static String baseUrl = "/app.server.example/tmb";
    
    /**
     * Loads the base URL for the server.
     */
    public static void loadBaseUrl() {
        String raw;
        if ((raw = TMB.getInstance().getAppProperty("TMB-BaseURL")) != null) {
            String url = raw.trim();
            if (url.startsWith("http://"))
                url = url.substring("http:/".length());
            else if (url.startsWith("https://"))
                url = url.substring("https:/".length());
            else if (url.length() > 0 && url.charAt(0) != '/')
                url = "/" + url;
            else if (url.length() > 1 && url.charAt(1) == '/') {
                while ((url = url.substring(1)).length() > 1 && url.charAt(1) == '/');
            }
            while (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);
            if ((raw = url.trim()).length() > 1)
                UiTheme.baseUrl = raw;
        }
    }

    /**
     * The default background image.
     */
    private Image background = null;

    ////////////////////////
    // AUXILIAR VARIABLES //
    ////////////////////////

    /**
     * The top left image for the body.
     */
    private Image bodyTopLeft = null;

    /**
     * The middle left image for the body.
     */
    private Image bodyMidLeft = null;

    /**
     * The bottom left image for the body.
     */
    private Image bodyBottomLeft = null;
    
    /**
     * The top right image for the body.
     */
    private Image bodyTopRight = null;

    /**
     * The middle right image for the body.
     */
    private Image bodyMidRight = null;
    
    /**
     * The bottom right image for the body.
     */
    private Image bodyBottomRight = null;

    /**
     * The top left image for the header.
     */
    private Image headerTopLeft = null;

    /**
     * The middle left image for the header.
     */
    private Image headerMidLeft = null;

    /**
     * The bottom left image for the header.
     */
    private Image headerBottomLeft = null;
    
    /**
     * The top right image for the header.
     */
    private Image headerTopRight = null;

    /**
     * The middle right image for the header.
     */
    private Image headerMidRight = null;
    
    /**
     * The bottom right image for the header.
     */
    private Image headerBottomRight = null;

    /**
     * The top left image for the small button.
     */
    private Image smallTopLeft = null;

    /**
     * The middle left image for the small button.
     */
    private Image smallMidLeft = null;

    /**
     * The bottom left image for the small button.
     */
    private Image smallBottomLeft = null;
    
    /**
     * The top right image for the small button.
     */
    private Image smallTopRight = null;

    /**
     * The middle right image for the small button.
     */
    private Image smallMidRight = null;
    
    /**
     * The bottom right image for the small button.
     */
    private Image smallBottomRight = null;
    
    /**
     * The application icon image.
     */
    private Image iconImage = null;

    /**
     * A cached font sized like the item font.
     *
     * This font is proportional and plain.
     */
    private Font sizedFont = null;

    /**
     * A cached instance of the bold font.
     *
     * This font is proportional, bold italic, and small.
     */
    private Font boldFont = null;

    /**
     * A cached instance of the plain font.
     *
     * This font is proportional, plain, and small.
     */
    private Font plainFont = null;

    /**
     * A cached instance of the default font for items.
     *
     * This font is bold, medium, or small if medium is too high.
     */
    private Font itemFont = null;

    /**
     * A cached instance of the font for titles.
     * 
     * This font is bold underlined, medium, or small if medium is too high.
     */
    private Font titleFont = null;

    /**
     * The screen width.
     */
    private short screenWidth = 0;
    
    /**
     * The screen height.
     */
    private short screenHeight = 0;

    /**
     * The size class of the screen.
     */
    private byte sizeClass = -1;
    
    /**
     * The number of alpha levels supported by the display.
     */
    public short alphaLevels = 0;
    
    ////////////////////
    // INITIALIZATION //
    ////////////////////

    /**
     * Singletone instance.
     */
    private static UiTheme instance = null;
    
    /**
     * Returns the singletone instance.
     *
     * @return the singletone instance
     */
    public static UiTheme getInstance() {
        // The first call builds the instance and with it reads the screen and the base URL. Every
        // later call returns that same object.
        if (instance == null)
            instance = new UiTheme();
        return instance;
    }

    /**
     * Creates a new <code>UiTheme</code> instance.
     */
    private UiTheme() {
        initScreen();
    }

    /**
     * Initializes details of the screen.
     */
    private final void initScreen() {
        // Each instance refreshes the base URL from the application property before anything reads
        // it.
        loadBaseUrl();
        // getTMBScreen must return the canvas already, since the size is read only once here.
        Canvas canvas = TMB.getInstance().getTMBScreen();
        screenWidth = (short)(canvas.getWidth());
        screenHeight = (short)(canvas.getHeight());
        alphaLevels = (short)(TMB.getInstance().getDisplay().numAlphaLevels());
        short shortSide;
        // shortSide is the shorter side. A 128x160 screen gives class 20, 176x208 gives 30, and 240x320
        // gives 40. After construction sizeClass is always one of 10–50, so the switches below
        // always set a value.
        if ((shortSide = screenHeight > screenWidth? screenWidth: screenHeight) < 112)
            sizeClass = 10;
        else if (shortSide < 155)
            sizeClass = 20;
        else if (shortSide < 190)
            sizeClass = 30;
        else if (shortSide < 256)
            sizeClass = 40;
        else
            sizeClass = 50;
    }
    
    ////////////////////////////
    // DIMENSION/LAYOUT TOOLS //
    ////////////////////////////

    /**
     * Returns the path for resources.
     *
     * @return the path for resources
     */
    private static String getResourceRoot() {
        return "/res/";
    }

    /**
     * Returns the path for images, according to the UI size.
     * 
     * @return the path for images
     */
    private final String getImageFolder() {
        // Classes 10 and 20 give "/res/s/", 30 gives "/res/m/", and 40 and 50 give "/res/l/".
        String result = "";
        switch (sizeClass) {
            case 10:
            case 20: {
                result = "s/"; break;
            }
            case 30: {
                result = "m/"; break;
            }
            case 40:
            case 50: {
                result = "l/"; break;
            }
        }
        return getResourceRoot() + result;
    }

    /**
     * Returns the path for middle-sized images, according to the UI size.
     *
     * The smallest size classes use the medium images too.
     * 
     * @return the path for images
     */
    private final String getMediumImageFolder() {
        String result = "";
        switch (sizeClass) {
            case 10:
            case 20:
            case 30: {
                result = "m/"; break;
            }
            case 40:
            case 50: {
                result = "l/"; break;
            }
        }
        return getResourceRoot() + result;
    }

    /**
     * Returns the border width, according to the UI size.
     *
     * @return the border width
     */
    public final byte getBorderWidth() {
        byte result = 0;
        switch (sizeClass) {
            case 10:
            case 20:
            case 30: {
                result = 1;
                break;
            }
            case 40:
            case 50: {
                result = 2;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the margin size.
     *
     * @return the margin size
     */
    public final byte getMargin() {
        byte margin = 0;
        switch (sizeClass) {
            case 10:
            case 20:
            case 30: {
                margin = 2;
                break;
            }
            case 40:
            case 50: {
                margin = 3;
                break;
            }
        }
        return margin;
    }

    /**
     * Returns the spacing, according to the UI size.
     *
     * @return the spacing
     */
    public final byte getSpacing() {
        byte spacing = 0;
        switch (sizeClass) {
            case 10:
            case 20: {
                spacing = 2;
                break;
            }
            case 30: {
                spacing = 3;
                break;
            }
            case 40:
            case 50: {
                spacing = 5;
                break;
            }
        }
        return spacing;
    }

    /**
     * Returns a small padding.
     *
     * @return a small padding
     */
    public final byte getPaddingSmall() {
        // Multiplying by 10 and then dividing by 10 returns the margin itself, 2 or 3.
        return (byte)((getMargin()*10)/10);
    }

    /**
     * Returns a large padding.
     *
     * @return a large padding
     */
    public final byte getPaddingLarge() {
        // One and a half margins rounded down: margin 2 gives 3 and margin 3 gives 4.
        return (byte)((getMargin()*15)/10);
    }

    ///////////////////////////
    // GENERAL INFORMATION   //
    ///////////////////////////

    /**
     * Returns the height of the top bar, according to the UI size.
     *
     * @return the height of the top bar
     */
    public final byte getBarHeight() {
        byte result = 0;
        switch (sizeClass) {
            case 10:
            case 20: {
                result = 17;
                break;
            }
            case 30: {
                result = 22;
                break;
            }
            case 40:
            case 50: {
                result = 36;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the height of the footer: the bold font height plus the border width.
     *
     * @return the height of the footer
     */
    public final byte getFooterHeight() {
        byte result = 0;
        // Cast to byte, so the sum must stay below 128.
        result = (byte)(getBoldFont().getHeight()+getBorderWidth());
        return result;
    }

    //////////////
    // BACKGROUND
    //////////////

    /**
     * Creates the default background.
     *
     * @return the default background
     */
    public final Image createBackground() {
        // Built once and cached, using the screen size read by initScreen. Later size changes do
        // not redraw it.
        if (background == null) {
            // Main
            background = Image.createImage(screenWidth, screenHeight);
            Graphics g = background.getGraphics();
            g.setClip(0, 0, screenWidth, screenHeight);
            Image op;
            // A missing image is replaced by a blank 1x1 image, so drawing goes on and nothing
            // below sees null.
            try {
                op = Image.createImage(getImageFolder()+"op.png");
            } catch (Exception e) {
                op = Image.createImage(1, 1);
            }
            final int LOGO_OFFSET = screenWidth/8;
            int y = getBarHeight(); // position
            // MIDP setColor ignores the top byte, so these 0xFF… values are plain opaque RGB
            // colors.
            g.setColor(0xFFFFFFFF);
            g.fillRect(0, 0, screenWidth, y);
            g.drawImage(op, LOGO_OFFSET, y/2, Graphics.LEFT|Graphics.VCENTER);
            Image tmb;
            try {
                tmb = Image.createImage(getImageFolder()+"tmb.png");
            } catch (Exception e) {
                tmb = Image.createImage(1, 1);
            }
            g.drawImage(tmb, screenWidth-LOGO_OFFSET, y/2, Graphics.RIGHT|Graphics.VCENTER);
            Image div;
            try {
                div = Image.createImage(getResourceRoot()+"div.png");
            } catch (Exception e) {
                div = Image.createImage(1, 1);
            }
            final short DIV_W = (short)(div.getWidth());
            final short DIV_H = (short)(div.getHeight());
            // With width 240 the diagonal starts at 105, and the logos sit 30 pixels in from each
            // side.
            final short INITIAL_OFFSET = (short)((7*screenWidth)/16);
            final short VERY_BEGINNING_Y = (short)y;
            int x = INITIAL_OFFSET-DIV_W;
            // Flips between 1 and -1 after every step, starting at 1, so the fill below runs on
            // the 2nd, 4th, 6th… step.
            short parity = 1;
            // Background
            g.setColor(0xFF000080);
            g.fillRect(0, y, x, screenHeight-y);
            g.setColor(0xFF3163FF);
            g.fillRect(x, y, screenWidth-x, screenHeight-y);
            // Draws the staircase of div images from just left of the 7/16 point down and to the
            // left. The loop stops at the screen bottom or after drawing the first step that
            // starts left of x = 0.
            for (; y < screenHeight; parity *= -1) {
                g.drawImage(div, x, y, Graphics.LEFT|Graphics.TOP);
                if (x < 0)
                    break;
                x -= DIV_W;
                y += DIV_H;
                // Every second step fills the area below the step
                if (parity < 0) {
                    // The fill is two steps high but is cut off at the screen bottom. It uses the
                    // light blue still set from the rectangle above.
                    short edge = (short)(2*DIV_H);
                    if (y > screenHeight-edge)
                        edge = (short)(screenHeight-y);
                    g.fillRect(x, y, screenWidth/2-x, edge);
                }
            }
            // Border
            y = screenHeight-getFooterHeight();
            // Border stripes follow the staircase diagonal: linex moves DIV_W left for every DIV_H
            // down from the top of the body. With width 240, INITIAL_OFFSET 105 and a 10x10 div, a
            // stripe 100 pixels below the bar has linex 105 - 100 = 5.
            int linex = INITIAL_OFFSET-(((y-VERY_BEGINNING_Y)*DIV_W)/DIV_H);
            // The color of the one-pixel column between the two blues.
            int edgeColor = 0x2042D4;
            // Stripes are getBorderWidth() high and start every 2*getBorderWidth() pixels, from
            // the footer top to the screen bottom. linex only shrinks as y grows, so once it
            // reaches 0 every later stripe takes the else branch.
            while (y < screenHeight) {
                if (linex > 0) {
                    g.setColor(0xFF3163FF);
                    g.fillRect(0, y, linex-1, getBorderWidth());
                    g.setColor(edgeColor);
                    g.fillRect(linex-1, y, 1, getBorderWidth());
                    g.setColor(0xFF000080);
                    g.fillRect(linex, y, screenWidth-linex, getBorderWidth());
                } else {
                    // No color is set here. After an earlier stripe took the if branch, the color
                    // left over is 0x000080. If no stripe did, it is the light blue set before the
                    // staircase loop.
                    g.fillRect(0, y, screenWidth, getBorderWidth());
                }
                y += 2*getBorderWidth();
                linex = INITIAL_OFFSET-(((y-VERY_BEGINNING_Y)*DIV_W)/DIV_H);
            }
        }
        return background;
    }

    //////////////////////////////
    // RETURN IMAGES BY POSITION
    //////////////////////////////

    /**
     * Returns the top left image.
     *
     * @param type the type of the image
     * @return the top left image
     */
    public final Image getTopLeftImage(byte type) {
        Image image = null;
        // Type 2 selects the small button, type 1 the header, and any other value the body. A load
        // failure caches a blank 1x1 image, so the file is not retried and the result is never
        // null. The other position getters follow the same rule.
        if (type == 2) {
            if (smallTopLeft == null) {
                try {
                    smallTopLeft = Image.createImage(getMediumImageFolder()+"s_tl.png");
                } catch (Exception e) {
                    smallTopLeft = Image.createImage(1, 1);
                }
            }
            image = smallTopLeft;
        } else if (type == 1) {
            if (headerTopLeft == null) {
                try {
                    headerTopLeft = Image.createImage(getMediumImageFolder()+"h_tl.png");
                } catch (Exception e) {
                    headerTopLeft = Image.createImage(1, 1);
                }
            }
            image = headerTopLeft;
        } else {
            if (bodyTopLeft == null) {
                try {
                    bodyTopLeft = Image.createImage(getMediumImageFolder()+"b_tl.png");
                } catch (Exception e) {
                    bodyTopLeft = Image.createImage(1, 1);
                }
            }
            image = bodyTopLeft;
        }
        return image;
    }

    /**
     * Returns the middle left image.
     *
     * @param type the type of the image
     * @return the middle left image
     */
    public final Image getMidLeftImage(byte type) {
        Image image = null;
        if (type == 2) {
            if (smallMidLeft == null) {
                try {
                    smallMidLeft = Image.createImage(getMediumImageFolder()+"s_ml.png");
                } catch (Exception e) {
                    smallMidLeft = Image.createImage(1, 1);
                }
            }
            image = smallMidLeft;
        } else if (type == 1) {
            if (headerMidLeft == null) {
                try {
                    headerMidLeft = Image.createImage(getMediumImageFolder()+"h_ml.png");
                } catch (Exception e) {
                    headerMidLeft = Image.createImage(1, 1);
                }
            }
            image = headerMidLeft;
        } else {
            if (bodyMidLeft == null) {
                try {
                    bodyMidLeft = Image.createImage(getMediumImageFolder()+"b_ml.png");
                } catch (Exception e) {
                    bodyMidLeft = Image.createImage(1, 1);
                }
            }
            image = bodyMidLeft;
        }
        return image;
    }

    /**
     * Returns the bottom left image.
     *
     * @param type the type of the image
     * @return the bottom left image
     */
    public final Image getBottomLeftImage(byte type) {
        Image image = null;
        if (type == 2) {
            if (smallBottomLeft == null) {
                try {
                    smallBottomLeft = Image.createImage(getMediumImageFolder()+"s_bl.png");
                } catch (Exception e) {
                    smallBottomLeft = Image.createImage(1, 1);
                }
            }
            image = smallBottomLeft;
        } else if (type == 1) {
            if (headerBottomLeft == null) {
                try {
                    headerBottomLeft = Image.createImage(getMediumImageFolder()+"h_bl.png");
                } catch (Exception e) {
                    headerBottomLeft = Image.createImage(1, 1);
                }
            }
            image = headerBottomLeft;
        } else {
            if (bodyBottomLeft == null) {
                try {
                    bodyBottomLeft = Image.createImage(getMediumImageFolder()+"b_bl.png");
                } catch (Exception e) {
                    bodyBottomLeft = Image.createImage(1, 1);
                }
            }
            image = bodyBottomLeft;
        }
        return image;
    }

    /**
     * Returns the top right image.
     *
     * @param type the type of the image
     * @return the top right image
     */
    public final Image getTopRightImage(byte type) {
        Image image = null;
        if (type == 2) {
            if (smallTopRight == null) {
                try {
                    smallTopRight = Image.createImage(getMediumImageFolder()+"s_tr.png");
                } catch (Exception e) {
                    smallTopRight = Image.createImage(1, 1);
                }
            }
            image = smallTopRight;
        } else if (type == 1) {
            if (headerTopRight == null) {
                try {
                    headerTopRight = Image.createImage(getMediumImageFolder()+"h_tr.png");
                } catch (Exception e) {
                    headerTopRight = Image.createImage(1, 1);
                }
            }
            image = headerTopRight;
        } else {
            if (bodyTopRight == null) {
                try {
                    bodyTopRight = Image.createImage(getMediumImageFolder()+"b_tr.png");
                } catch (Exception e) {
                    bodyTopRight = Image.createImage(1, 1);
                }
            }
            image = bodyTopRight;
        }
        return image;
    }

    /**
     * Returns the middle right image.
     *
     * @param type the type of the image
     * @return the middle right image
     */
    public final Image getMidRightImage(byte type) {
        Image image = null;
        if (type == 2) {
            if (smallMidRight == null) {
                try {
                    smallMidRight = Image.createImage(getMediumImageFolder()+"s_mr.png");
                } catch (Exception e) {
                    smallMidRight = Image.createImage(1, 1);
                }
            }
            image = smallMidRight;
        } else if (type == 1) {
            if (headerMidRight == null) {
                try {
                    headerMidRight = Image.createImage(getMediumImageFolder()+"h_mr.png");
                } catch (Exception e) {
                    headerMidRight = Image.createImage(1, 1);
                }
            }
            image = headerMidRight;
        } else {
            if (bodyMidRight == null) {
                try {
                    bodyMidRight = Image.createImage(getMediumImageFolder()+"b_mr.png");
                } catch (Exception e) {
                    bodyMidRight = Image.createImage(1, 1);
                }
            }
            image = bodyMidRight;
        }
        return image;
    }

    /**
     * Returns the bottom right image.
     *
     * @param type the type of the image
     * @return the bottom right image
     */
    public final Image getBottomRightImage(byte type) {
        Image image = null;
        if (type == 2) {
            if (smallBottomRight == null) {
                try {
                    smallBottomRight = Image.createImage(getMediumImageFolder()+"s_br.png");
                } catch (Exception e) {
                    smallBottomRight = Image.createImage(1, 1);
                }
            }
            image = smallBottomRight;
        } else if (type == 1) {
            if (headerBottomRight == null) {
                try {
                    headerBottomRight = Image.createImage(getMediumImageFolder()+"h_br.png");
                } catch (Exception e) {
                    headerBottomRight = Image.createImage(1, 1);
                }
            }
            image = headerBottomRight;
        } else {
            if (bodyBottomRight == null) {
                try {
                    bodyBottomRight = Image.createImage(getMediumImageFolder()+"b_br.png");
                } catch (Exception e) {
                    bodyBottomRight = Image.createImage(1, 1);
                }
            }
            image = bodyBottomRight;
        }
        return image;
    }

    /**
     * Returns the icon image.
     *
     * @return the icon image
     */
    public final Image getIconImage() {
        if (iconImage == null) {
            try {
                // The icon comes from the resource root, not from a size folder, so it is the same
                // on every screen.
                iconImage = Image.createImage(getResourceRoot()+"s.png");
            } catch (Exception e) {
                iconImage = Image.createImage(1, 1);
            }
        }
        return iconImage;
    }

    ///////////////////////
    // RETURN FONT OBJECTS
    ///////////////////////

    /**
     * Returns the bold font.
     *
     * @return the bold font
     */
    public final Font getBoldFont() {
        if (boldFont == null)
            boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD|Font.STYLE_ITALIC, Font.SIZE_SMALL);
        return boldFont;
    }

    /**
     * Returns the plain font.
     *
     * @return the plain font
     */
    public final Font getPlainFont() {
        if (plainFont == null)
            plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return plainFont;
    }

    /**
     * Returns the font that should be used in list items.
     *
     * @param height the height of the items
     * @return the font for the items
     */
    public final Font getItemFont(short height) {
        // Cached on the first call, so only the first height passed has any effect. Medium is kept
        // unless the font is taller than height/2 - margin: height 100 with margin 2 allows up to 48.
        if (itemFont == null) {
            itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            if (itemFont.getHeight() > height/2-getMargin())
                itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        return itemFont;
    }

    /**
     * Returns the font that should be used in titles.
     *
     * @param height the height of the labels
     * @return the font for the titles
     */
    public final Font getTitleFont(short height) {
        // Same rule as the item font: only the first height passed decides between medium and
        // small.
        if (titleFont == null) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD|Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
            if (titleFont.getHeight() > height/2-getMargin())
                titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD|Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        }
        return titleFont;
    }

    /**
     * Returns a plain font with the size of the item font.
     *
     * @return the sized font
     */
    public final Font getSizedFont() {
        // If getItemFont has not run yet, sz stays 0, which is Font.SIZE_MEDIUM. That size is then
        // cached for good.
        int sz = 0;
        if (itemFont != null)
            sz = itemFont.getSize();
        if (sizedFont == null)
            sizedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sz);
        return sizedFont;
    }

    ////////////////////////
    // STRING-RELATED TOOLS
    ////////////////////////

    /**
     * Returns the distance of an item's text from its slanted side: one pixel for each middle
     * row of the slant, plus half the corner width and the margin.
     *
     * @param height the height of the items.
     * @return the distance of the text from the slanted side
     */
    public final short getTextInset(short height) {
        Image tl = getTopLeftImage((byte)0), ml = getMidLeftImage((byte)0), bl = getBottomLeftImage((byte)0);
        return (short)((height-(tl.getHeight()+bl.getHeight()))/(ml.getHeight())+(bl.getWidth()+getMargin())/2);
    }

    /**
     * Returns the height of a one-line label: the item font's baseline plus two margins.
     *
     * @return the height of a one-line label
     */
    public final short getEntryHeight() {
        // The item font is cached by the first call, which layoutButtons makes with the button height.
        return (short)(getItemFont((short)0).getBaselinePosition()+2*getMargin());
    }

    /**
     * Returns the width of the '#' character in the item font plus the margin.
     *
     * @param height the height of the items
     * @return the width of the character column
     */
    public final short getCharColumnWidth(short height) {
        // The height only matters if it is the first call to create the item font.
        return (short)(getItemFont(height).charWidth('#')+getMargin());
    }

    /**
     * Fixes the width of labels so nothing is cut off the screen.
     *
     * @param width the width of the form
     * @param height the height of the form
     */
    public final void layoutLabels(short width, short height) {
        // Requires loadStrings to have run first, since labels is read without a null check.
        // Labels 73 to 130 inclusive are wrapped.
        final Font ITEM_FONT = getItemFont(height);
        final short LABEL_WIDTH = (short)(width-getTextInset(height)-getCharColumnWidth(height));
        for (short i = 73; i <= 130; ++i)
            if (labels[i] != null)
                labels[i] = TextFormatter.wrapText(labels[i], LABEL_WIDTH, ITEM_FONT);
        // Format label 137 to the screen width
        screenWidth = (short)TMB.getInstance().getTMBScreen().getWidth();
        if (labels[137] != null)
            labels[137] = TextFormatter.wrapText(labels[137], (short)(screenWidth-2*getMargin()), ITEM_FONT);
        // Reformat the message to wait
        final Font BOLD_FONT = getBoldFont();
        waitMessage = TextFormatter.wrapText(waitMessage, screenWidth, BOLD_FONT);
        // Reformat the labels placed beside label 91
        if (labels[91] != null) {
            // Half the screen plus half of what label 91 leaves of the other half. Width 240 with
            // label 91 60 pixels wide gives 120 + 30 = 150.
            short lw = (short)(screenWidth/2+(screenWidth/2-BOLD_FONT.stringWidth(labels[91]))/2);
            if (labels[135] != null)
                labels[135] = TextFormatter.wrapText(labels[135], lw, BOLD_FONT);
            if (labels[136] != null)
                labels[136] = TextFormatter.wrapText(labels[136], lw, BOLD_FONT);
        }
    }

    /**
     * The cached cross image.
     */
    private Image crossImage = null;
    
    /**
     * Returns the cross procedural image.
     *
     * @return the cross procedural image
     */
    public final Image getCrossImage() {
        if (crossImage == null) {
            // A new mutable image starts white, and its clip is the full 6x6. The two lines
            // therefore join opposite corners, from 0 to 5.
            crossImage = Image.createImage(6, 6);
            Graphics cg = crossImage.getGraphics();
            cg.setColor(0xFFFF0000);
            cg.drawLine(0, 0, cg.getClipWidth()-1, cg.getClipHeight()-1);
            cg.drawLine(cg.getClipWidth()-1, 0, 0, cg.getClipHeight()-1);
        }
        return crossImage;
    }

    /**
     * Loads strings.
     *
     * @param ht the hashtable created by the parser
     */
    public final void loadStrings(Hashtable ht) {
        // Load labels
        labels = new String[138];
        // Keys "1" to "137" fill indexes 1 to 137; absent keys leave null. Index 0 has no key and
        // is always "".
        labels[0] = "";
        for (short i = 1; i < 138; ++i)
            labels[i] = (String)ht.get(String.valueOf(i));
        // Load services
        services = new ServiceEntry[6];
        ServiceEntry se = null;
        // Each of the 6 slots reads keys BASE+0 to BASE+10, with BASE = 400+100*i: slot 0 uses
        // 400–410 and slot 5 uses 900–910. Offset +0 is the code, +1 the name, +2 the button text,
        // +3 the lowest and +4 the highest amount, and +5 to +10 the amount options. A slot that
        // fails a check stays null.
        for (short i = 0; i < 6; ++i) {
            services[i] = null;
            // Allocate the entry
            if (se == null)
                se = new ServiceEntry();
            // Load the entry
            final int BASE = 400+100*i;
            // Load the code
            se.code = (String)ht.get(String.valueOf(BASE+0));
            if (se.code == null || se.code.length() < 1)
                continue;
            // Load the name
            se.name = (String)ht.get(String.valueOf(BASE+1));
            // The name may be empty but not missing, unlike the code and the button text.
            if (se.name == null)
                continue;
            // Load the button text
            se.label = (String)ht.get(String.valueOf(BASE+2));
            if (se.label == null || se.label.length() < 1)
                continue;
            // Load the amount options
            int countOptions = 6;
            se.option1 = (String)ht.get(String.valueOf(BASE+5));
            if (se.option1 == null || se.option1.length() < 3) {
                se.option1 = null;
                --countOptions;
            }
            se.option2 = (String)ht.get(String.valueOf(BASE+6));
            if (se.option2 == null || se.option2.length() < 3) {
                se.option2 = null;
                --countOptions;
            }
            se.option3 = (String)ht.get(String.valueOf(BASE+7));
            if (se.option3 == null || se.option3.length() < 3) {
                se.option3 = null;
                --countOptions;
            }
            se.option4 = (String)ht.get(String.valueOf(BASE+8));
            if (se.option4 == null || se.option4.length() < 3) {
                se.option4 = null;
                --countOptions;
            }
            se.option5 = (String)ht.get(String.valueOf(BASE+9));
            if (se.option5 == null || se.option5.length() < 3) {
                se.option5 = null;
                --countOptions;
            }
            se.option6 = (String)ht.get(String.valueOf(BASE+10));
            if (se.option6 == null || se.option6.length() < 3) {
                se.option6 = null;
                --countOptions;
            }
            if (countOptions < 1)
                continue;
            // Load the lowest and highest amounts
            try {
                // A missing key makes parseInt throw as well, so both a missing and an unparsable
                // value fall back to 500 cents here and 30000 cents below.
                se.minAmount = Integer.parseInt((String)ht.get(String.valueOf(BASE+3)));
            } catch (Exception e) {
                se.minAmount = 500;
            }
            try {
                se.maxAmount = Integer.parseInt((String)ht.get(String.valueOf(BASE+4)));
            } catch (Exception e) {
                se.maxAmount = 30000;
            }
            // Add the entry to the list of services
            services[i] = se;
            // Clearing se makes the next slot allocate a fresh entry, so stored entries are never
            // shared. A rejected slot keeps its object for the next slot, which overwrites every
            // field before the entry can be stored.
            se = null; // force allocation of a new ServiceEntry object
        }
        // Load waitMessage
        String tmp = (String)ht.get(String.valueOf(138));
        // Key 138 lies outside the labels array and feeds only the wait message. If it is missing
        // or empty, the current message is kept.
        if (tmp != null && tmp.length() > 0)
            waitMessage = tmp;
    }

    /**
     * The loaded labels.
     */
    public String[] labels = null;

    /**
     * The message shown to wait.
     */
    public static String waitMessage = "Aguarde por favor";

    /**
     * The service entries loaded with the strings.
     */
    public ServiceEntry[] services = null;

    //////////////////////////////////
    // STORE THE PLATFORM INFORMATION
    //////////////////////////////////

    private static String platformName = null;

    /**
     * Returns the name of the platform.
     *
     * @return the name of the platform
     */
    public static String getPlatformName() {
        if (platformName == null) {
            platformName = System.getProperty("microedition.platform");
            if (platformName == null)
                platformName = "";
            else
                platformName = platformName.trim();
            // If platformName is empty (or if it is just "j2me")
            if (platformName.length() < 1 || platformName.equals("j2me")) {
                platformName = System.getProperty("device.model");
                if (platformName != null && platformName.trim().length() > 0)
                    platformName = "Model:"+platformName;
                else
                    platformName = null;
            }
            // Always leaves a non-empty name, and the result is cached so the properties are read
            // once.
            if (platformName == null || platformName.trim().length() < 1)
                platformName = "TMB-Unknown";
        }
        return platformName;
    }

}
