/*
 * Animates grey dots drifting across a black pixel buffer in four speed layers, with optional
 * scrolling captions and an overlay image drawn on top. init runs the credits and author string
 * checks, then sizes the pixel array and the offscreen image. It next loads the captions and the
 * image, reads the parameters, checks the registration key and the site strings, and seeds the
 * stars. The order matters, because checkSite sets the keyColor that lets valid become 1. run then
 * loops renderStars, drawFrame and pause on its own thread, while the mouse handlers change
 * hovering and direction fields that the next frame reads.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Mouse handlers write only int and boolean flags (dirX, dirY, hovering), which the animation
 * thread picks up on its next frame.
 */
public class DS_Stars extends Applet implements Runnable {
    // layered scrolling starfield

    Thread thread;
    /**
     * Becomes 1 only at the end of init, when keyColor holds opaque black; while it is 0 no stars
     * are rendered and drawFrame paints an error text instead.
     */
    int valid;
    /**
     * Used both to measure siteHost in init and to draw it in the hover box, so the measured width
     * matches the drawn text.
     */
    Font labelFont = new Font("Helvetica", Font.BOLD, 12);
    
    // frame buffer
    int width;
    int height;
    /**
     * One ARGB int per pixel in row-major order at index y * width + x; renderStars refills it
     * every frame, and imageSource reads it when frameImage is created.
     */
    int pixels[];
    /**
     * Wraps pixels with a scan width equal to width; each createImage(imageSource) call in
     * renderStars builds a new Image from the current array contents.
     */
    MemoryImageSource imageSource;
    /**
     * Null until the first renderStars, so until a frame exists drawFrame skips the overlay cycle
     * and shows only the offscreen buffer.
     */
    Image frameImage;
    
    // frame timing and garbage collection
    int gcCounter;
    /**
     * Millisecond timestamp taken at the end of the last pause, used to budget the next 10 ms
     * frame.
     */
    long lastTime;
    
    // credits strings
    String appletName = "Applet by Mark Tockrick";
    String authorEmail = "info@example.example";  
    /**
     * 0 means none, 1 text only, 2 image only and 3 both; it is fixed once in init from
     * hasOverText and hasOverImage, and drawFrame branches on it.
     */
    int overlayMode;
    /**
     * Pixel width of siteHost in labelFont, halved in drawFrame to centre the text in the hover
     * box.
     */
    int siteTextWidth;
    String siteHost = "www.stars.example";
    String warningText = "Don't remove Mark Tockrick's credits line";
    /**
     * The credits parameter must equal this exact string: appletName, a space, then siteHost in
     * parentheses.
     */
    String expectedCredits = appletName + " " + "(" + siteHost + ")";
    
    // over text
    boolean hasOverText = false;
    
    // overlay image
    boolean hasOverImage = false;
    Image offscreenImage;
    /**
     * Graphics of offscreenImage; loadOverTexts also takes font metrics from it, so it must exist
     * before loadOverTexts runs.
     */
    Graphics offscreenGraphics;
    Image overImage; 
    int overImageX;         // position of the over image in x
    int overImageY;         // position of the over image in y
    int overImageWidth;     // width of the over image
    int overImageHeight;    // height of the over image
    
    // over text
    int overTextIndex;
    int overTextCount;      // number of over texts
    int scrollX;            // current over text position in x of the scrolling text
    int scrollY;            // current over text position in y of the scrolling text
    int curTextWidth;       // dimension of the over text at the current position
    int curTextHeight;      // dimension of the over text at the current position
    /**
     * Set to 1 by checkCredits only when the credits parameter matches; checkAuthor and checkSite
     * both require it.
     */
    int creditsOk;
    int nameChecked;
    /**
     * Set to opaque black only inside checkSite; init turns valid on only when it holds that
     * value.
     */
    int keyColor;
    
    // mouse detection
    int lastMouseX;
    /**
     * Last mouse position, starting at 0,0; mouseMove compares each new position against it to
     * pick a direction.
     */
    int lastMouseY;
    
    // status at the beginning
    String startedMessage = "Stars started";
    
    // interactive mode
    int resetDirection;
    /**
     * True between mouseEnter and mouseExit and also set by any mouseMove; drawFrame shows the
     * site box only while it is true and the key did not register.
     */
    boolean hovering = false;

    // star info and parameters
    int numStars;
    /**
     * Base step in pixels per frame, fixed at 1 in initStars; the four star layers move at one to
     * four times this.
     */
    int speed;
    int dx;
    int dy;
    /**
     * Direction codes shared by dirX and dirY: 0 steps toward smaller coordinates, 1 toward larger
     * ones, and 2 holds still on that axis.
     */
    int dirX;
    int dirY;
    /**
     * Start direction from the direction parameter; moveStars restores it into dirX and dirY every
     * frame when resetDirection is 1.
     */
    int startDirX;
    int startDirY;
    int starX[];
    int starY[];
    /**
     * Opaque grey ARGB value for each star, parallel to starX and starY.
     */
    int starColor[];
    
    // registration
    String regKey = "";                 // authorization string
    URL regUrl;                         // the URL related to the registered user
    String regTarget = "_blank";        // the frame target of the URL
    String statusMessage = appletName;  // the status message displayed while hovering
    URL siteUrl;                        // display the applet site if not registered
    boolean registered = false;         // yes / no
    /**
     * Refers to the same array as buf in checkRegistration, so once that method runs it holds the
     * shifted key body rather than the raw characters.
     */
    byte[] keyPart;
    /**
     * The whole key as bytes; the reverse shift rewrites its body positions, and its last eight
     * bytes are the check characters compared against derived values.
     */
    byte[] keyBytes;
    
    // over text parameters
    String[] overTexts;
    /**
     * These arrays and overTexts are parallel, indexed by overTextIndex and sized overTextCount,
     * and loadOverTexts fills them from parameters numbered from 1.
     */
    Color[] overTextColors;
    Color[] overTextShadows;
    Font[] overTextFonts;
    FontMetrics[] overTextMetrics;
    String[] overTextTypes;
    int[] overTextSpeeds;
    /**
     * Baseline start for scrollleft and scrollright only; the vertical modes centre the text
     * horizontally and ignore it.
     */
    int[] overTextY;
    
    public String getAppletInfo() {
        return "DS Stars v1.0\n" + "by Mark Tockrick\n" +
        "info@example.example\n" + "www.stars.example";
    }
    
    public void init() {
        // Runs before anything else; if the credits parameter is missing or differs, this call
        // never returns and init stops here.
        checkCredits();

        // status at the beginning
        showStatus("Please wait ...");

        siteTextWidth = getFontMetrics(labelFont).stringWidth(siteHost);
        // Uses the applet size at init time; the buffer is never resized afterwards, so all later
        // coordinates assume these values.
        width = size().width;
        height = size().height;

        // check author strings
        checkAuthor();

        // create offscreen buffer for storing image calculation
        pixels = new int[width * height];
        // Created after width and height are known; offscreenGraphics must exist before
        // loadOverTexts, which asks it for font metrics.
        imageSource = new MemoryImageSource(width, height, pixels, 0, width);
        offscreenImage = createImage(width, height);
        offscreenGraphics = offscreenImage.getGraphics();

        // load over text attributes and overlay image
        loadOverTexts();
        // Both loaders must run before the overlay mode is chosen, since they set hasOverText and
        // hasOverImage.
        loadOverImage();

        // overlay mode
        if(!hasOverText && !hasOverImage)
            overlayMode = 0;
        else if(hasOverText && !hasOverImage) 
            overlayMode = 1;
        else if(!hasOverText && hasOverImage)
            overlayMode = 2;
        else
            overlayMode = 3;

        // read parameters
        readParams();
        // Must follow readParams, which fills regKey from the regkey parameter; with no key,
        // registered stays false.
        checkRegistration();
        // Depends on creditsOk and nameChecked from the earlier checks, and is the only place that
        // sets keyColor.
        checkSite();

        // initialize stars
        initStars();
        // Unless checkSite ran to the end, keyColor is still 0, valid stays 0, and the loop only
        // draws the error text.
        if(keyColor == 0xff000000)
            valid = 1;
    }

    public void start() {
        // Each start creates a new thread; stop clears the field, which also ends the loop
        // condition in run.
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if(thread != null) {
            thread.stop();
            thread = null;
        }
    }

    public void run() {
        // status at the beginning
        showStatus(startedMessage);

        // collect garbage to make more memory space available    
        System.gc();  

        // get the graphics context
        Graphics g = getGraphics();
        
        // ask current time
        lastTime = System.currentTimeMillis();

        // loop endlessly
        while(thread != null) {
            // Each pass renders the buffer only when valid is set, then composites and blits the
            // frame and pauses to hold about 10 ms per frame.
            if(valid == 1) {
                renderStars(); 
            }  
            // Runs every pass even when valid is 0, so the error text is repainted on each frame.
            drawFrame(g);  
            pause();

            // clean up garbage every few frames
            if(gcCounter++ > 10) { // accumulate count
                // gcCounter increments after the comparison, so this runs on the pass where the
                // count was 11, once in every twelve frames.
                System.gc();
                gcCounter = 0; // reset count
            }
        }
    }

    // waits until the next frame is due
    synchronized void pause() {  
        // Yields and flushes pending drawing before measuring how long the frame took.
        Thread.yield(); 
        getToolkit().sync();   

        // calculate remaining time to sleep to maintain 100 fps
        long timeLeft = 10 - (System.currentTimeMillis() - lastTime);

        // A frame that took 4 ms since lastTime sleeps 6 ms; one that took 10 ms or more still
        // sleeps 1 ms so other threads get time.
        if(timeLeft > 0)
            try { 
            Thread.sleep(timeLeft);
        } catch (InterruptedException e) {}
            else
        try { 
            Thread.sleep(1);
        } catch (InterruptedException e) {}

        // ask current time
        lastTime = System.currentTimeMillis();
    }
    
    /**
     * Left empty so AWT does not clear the applet before drawing; paint is not overridden here, so
     * all visible output comes from drawFrame.
     */
    public void update(Graphics g) {
        // do not clear working space, prevents clipping in split second 
        // between clearing of old paint and drawing of new paint
    }
    
    void drawFrame(Graphics g) {
        // Centre of the applet and midpoint of the hover box; a 400 by 300 applet gives 200, 150.
        int cx = width>>1;
        int cy = height>>1;

        // Taken only when init never set valid; it returns before any buffer is touched.
        if(valid == 0) { 
            g.drawString("Error ...", 10, 10);
            return;
        }

        // overlay cycle
        if(frameImage != null) {
            // Each mode first copies the latest star frame so captions and image land on a fresh
            // background; text is drawn before the image, so the image covers it where they
            // overlap.
            if(overlayMode == 0)
                offscreenGraphics.drawImage(frameImage, 0, 0, this);
            else if(overlayMode == 1) {
                offscreenGraphics.drawImage(frameImage, 0, 0, this);
                // drawOverText also advances the caption position, so it must run exactly once per
                // frame.
                drawOverText(offscreenGraphics);
            } else if(overlayMode == 2) {
                offscreenGraphics.drawImage(frameImage, 0, 0, this);
                offscreenGraphics.drawImage(overImage, overImageX, overImageY, this);
            } else { 
                // overlayMode == 3
                offscreenGraphics.drawImage(frameImage, 0, 0, this);
                drawOverText(offscreenGraphics);
                offscreenGraphics.drawImage(overImage, overImageX, overImageY, this);
            }
        }

        // display site box while hovering if not registered
        if(hovering && !registered) {
            // display the site link for non regstered users
            offscreenGraphics.setColor(Color.white);
            // The outline spans 129 by 17 pixels around the centre; the fill at cx - 63 measuring
            // 127 by 15 covers exactly its interior.
            offscreenGraphics.drawLine(cx - 64, cy - 8, cx + 64, cy - 8);
            offscreenGraphics.drawLine(cx - 64, cy + 8, cx + 64, cy + 8);
            offscreenGraphics.drawLine(cx - 64, cy - 8, cx - 64, cy + 8);
            offscreenGraphics.drawLine(cx + 64, cy - 8, cx + 64, cy + 8);
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.fillRect(cx - 63, cy - 7, 127, 15);
            offscreenGraphics.setFont(labelFont);
            offscreenGraphics.setColor(Color.yellow);
            // Centred with half the measured width; baseline cy + 5 keeps the 12-point text inside
            // the 17-pixel box.
            offscreenGraphics.drawString(siteHost, cx - (siteTextWidth>>1), cy + 5);
        }

        // draw ofscreen to screen
        g.drawImage(offscreenImage, 0, 0, this);
    }
    
    public final boolean mouseEnter(Event evt, int x, int y) {
        // statusMessage is the regstatusmsg parameter when a key was given with it, otherwise
        // appletName.
        showStatus(statusMessage);
        hovering = true;
        return true;
    }
    
    public final boolean mouseExit(Event evt, int x, int y) {
        hovering = false;
        showStatus("");
        return true;
    }
    
    /**
     * Compares with the previous position on each axis: moving right sets dirX 1, left 0, and no
     * horizontal change 2, and y works the same way. From (50,50) to (60,50) gives dirX 1 and dirY
     * 2, so stars drift right only. These values last only when resetDirection is 0.
     */
    public final boolean mouseMove(Event evt, int x, int y) {
        // detect direction of the mouse if needed
        if(lastMouseX < x)
            dirX = 1;
        else if(lastMouseX > x)
            dirX = 0;
        else
            dirX = 2;
        
        if(lastMouseY < y)
            dirY = 1;
        else if(lastMouseY > y)
            dirY = 0;
        else
            dirY = 2;
        
        // Saved after the comparison, so the next event compares with this one.
        lastMouseX = x;
        lastMouseY = y;
        hovering = true;
        return true;
    }
    
    /**
     * Reads the credits parameter; if it is absent or differs, the method spins forever showing
     * warningText, so init never gets past it. Only an exact match sets creditsOk to 1.
     */
    void checkCredits() {
        String c = null;
        c = getParameter("credits");
        
        if(c != null) {
            if (!c.equals(expectedCredits))
                while(true) showStatus(warningText);
            creditsOk = 1;
        } else
            while(true) showStatus(warningText);
    }
    
    /**
     * nameChecked is set first, so checkSite sees 1 whenever this returns. The loop compares the
     * first 11 characters of authorEmail and appletName position by position; any equal pair, or
     * creditsOk still at 0, spins forever on the warning.
     */
    void checkAuthor() {
        nameChecked = 1;
        for(int i = 0; i < 11; i++) {
            if((authorEmail.charAt(i) == appletName.charAt(i)) || 
                    creditsOk == 0)
                while(true) showStatus(warningText);
        }
        registered = false;
    }
    
    /**
     * Spins forever unless both earlier checks passed, unless no position among the first 17 holds
     * the same character in authorEmail and siteHost, and unless appletName has the expected
     * character at each of six fixed positions. keyColor is set partway through, but init reads it
     * only if this method returns.
     */
    void checkSite() {
        if(creditsOk == 1 && nameChecked == 1) {
            for(int i = 0; i < 17; i++)
                if(authorEmail.charAt(i) == siteHost.charAt(i))
                    while(true) showStatus(warningText);
            keyColor = 0xff000000;
            if(appletName.charAt(1) != 'p')
                while(true) showStatus(warningText);
            if(appletName.charAt(7) != 'b')
                while(true) showStatus(warningText);
            if(appletName.charAt(21) != 'c')
                while(true) showStatus(warningText);
            if(appletName.charAt(17) != 'c')
                while(true) showStatus(warningText);
            if(appletName.charAt(12) != 'r')
                while(true) showStatus(warningText);
            if(appletName.charAt(11) != 'a')
                while(true) showStatus(warningText);
        } else
            while(true) showStatus(warningText);
    }
    
    /**
     * Resolves fileName against the document base and blocks on a MediaTracker until the image
     * finishes; returns null if the wait is interrupted or the tracker reports an error.
     */
    Image loadImage(String fileName) {
        Image image;

        // display message in browser
        showStatus("Loading Image ...");

        // read file
        MediaTracker tracker = new MediaTracker(this);
        URL url = null;
        image = null;
        try {
            url = new URL(getDocumentBase(), fileName);
        } catch(MalformedURLException e) {}
        try {
            image = this.getImage(url);
            tracker.addImage(image, 1);
            // Blocks the init thread until loading ends, so the image size read later in
            // loadOverImage is known.
            tracker.waitForID (1);
        } catch (InterruptedException e) {
            image = null;
        }

        // make sure image info available
        if (tracker.isErrorID(1))
            image = null;
        return image;
    }

    /**
     * Accepts exactly six hex digits with no prefix, so "ff8000" becomes RGB 0xff8000; any other
     * length or any non-hex digit returns defaultColor.
     */
    Color getColorParam(String paramName, Color defaultColor) {
        Color theColor = defaultColor;
        String colorString = getParameter(paramName);
        if((colorString != null) && (colorString.length() == 6)) {
            try {
                theColor = new Color(Integer.parseInt(colorString, 16));
            } catch(NumberFormatException e) {
                theColor = defaultColor;
            }
        }
        return theColor;
    }
    
    /**
     * Fills the star count, direction, interactive and registration fields; must run before
     * initStars, which sizes its arrays from numStars.
     */
    void readParams() {
        String numStarsString;
        String direction;
        String interactive;
        String regKeyString;
        String regLink;
        String regTargetString;
        String regStatusMessage;

        // get user parameters
        numStarsString = getParameter("numstars");
        if(numStarsString == null)
            numStarsString = "1000";   // default
        numStars = Integer.valueOf(numStarsString);
        // Clamped to 100..2000, so 50 becomes 100 and 5000 becomes 2000.
        if(numStars < 100)
            numStars = 100;     // check minimum
        else if(numStars > 2000)
            numStars = 2000;    // check max

        // get default direction (if any)
        direction = getParameter("direction");
        // Missing or unknown names give (0,2), RIGHT gives (1,2), UP (2,0) and DOWN (2,1);
        // moveStars turns dirY 1 into a positive y step and dirY 0 into a negative one.
        if(direction == null) {     // left if no direction provided
            startDirX = 0;
            startDirY = 2;
        } else if(direction.equalsIgnoreCase("RIGHT")) {
            startDirX = 1;
            startDirY = 2;
        } else if(direction.equalsIgnoreCase("UP")) {
            startDirX = 2;
            startDirY = 0;
        } else if(direction.equalsIgnoreCase("DOWN")) {
            startDirX = 2;
            startDirY = 1;
        } else {    // default / if provided direction is unknown
            startDirX = 0;
            startDirY = 2;
        }

        // get interactive setting
        interactive = getParameter("interactive");
        // Any value other than YES in any case, including NO, sets resetDirection to 1, which
        // restores the start direction every frame and so cancels mouse steering.
        if(interactive == null) {
            resetDirection = 0;         // default is YES
        } else if(interactive.equalsIgnoreCase("YES")) {
            resetDirection = 0;
        } else {
            resetDirection = 1;
        }

        // looks for parameters for user registration, default is not registered
        statusMessage = appletName;
        regKeyString = getParameter("regkey");
        if(regKeyString != null) {
            regKey = regKeyString;

            // get a link and target if provided
            regLink = getParameter("reglink");      

            if(regLink != null) {
                try {
                    regUrl = new URL("http://" + regLink);
                } catch(MalformedURLException e) {
                    regUrl = null;
                }
                // Read only when reglink is present; otherwise regTarget stays "_blank".
                regTargetString = getParameter("regtarget");
                if(regTargetString != null)
                    regTarget = regTargetString;
            }  
            
            // get the status message if provided
            regStatusMessage = getParameter("regstatusmsg");
            if(regStatusMessage != null)
                statusMessage = regStatusMessage;
        }
    }
    
    /**
     * Places each star at a uniformly random point in the buffer with a random grey; needs width
     * and height from init and numStars from readParams.
     */
    void initStars() {
        starX = new int[numStars];
        starY = new int[numStars];
        starColor = new int[numStars];
        int color;

        // loop trough stars
        for(int i = 0; i < numStars; i++) {
            // assign random star coordinates
            starX[i] = (int) (Math.random() * width);
            starY[i] = (int) (Math.random() * height);
            // Math.random() * 255 truncates to a level from 0 to 254.
            color = (int) (Math.random() * 255);    // random grey level
            // same level in red, green and blue
            starColor[i] = 0xff000000 | color * 0x00010101;
        }
        speed = 1;
        dirX = startDirX;       // set starting direction
        dirY = startDirY;       // set starting direction
    }
    
    /**
     * Clears the whole buffer to opaque black, plots every star at its new position, then wraps
     * the array in a new Image for drawFrame.
     */
    void renderStars() {
        int size = width * height;   
        // fast clear, set all pixels to black at once
        for(int i = 0; i < size; i++) pixels[i] = 0xff000000;

        moveStars();
        frameImage = createImage(imageSource);
    }
    
    /**
     * Applies one frame of motion to four index quarters stepping 1, 2, 3 and 4 times the base
     * delta, giving layered depth. With 1000 stars, indices 0..249 move 1 pixel, 250..499 move 2,
     * 500..749 move 3 and 750..999 move 4.
     */
    void moveStars() {
        // should we reset the direction after cycle execution ?
        if(resetDirection == 1) {
            // When interactive is off this runs every frame, so a direction set by mouseMove never
            // lasts past one frame.
            dirX = startDirX;
            dirY = startDirY;
        }

        // moving stars
        if(dirX == 0)
            dx = -speed;
        else if(dirX == 1)
            dx = speed;
        else
            dx = 0;  
        if(dirY == 0)
            dy = -speed;
        else if(dirY == 1)
            dy = speed;
        else
            dy = 0;  

        // Step multiples are computed once per frame rather than once per star.
        final int sdx = dx;
        final int sdy = dy;
        final int sdx2 = dx + dx;
        final int sdy2 = dy + dy;
        final int sdx3 = dx + dx + dx;
        final int sdy3 = dy + dy + dy;
        final int sdx4 = dx + dx + dx + dx;
        final int sdy4 = dy + dy + dy + dy;

        // loop trough stars
        for(int i = 0; i < (numStars>>2); i++) {
            // move star
            starX[i] = (starX[i] + sdx + width) % width;
            // After wrapping, starY * width + starX is always inside pixels; where stars share a
            // pixel, the later index wins.
            starY[i] = (starY[i] + sdy + height) % height;
            // calculate new pixel array position
            pixels[starY[i] * width + starX[i]] = starColor[i];
        } 
        for(int i = numStars>>2; i < (numStars>>1); i++) {
            // move star
            starX[i] = (starX[i] + sdx2 + width) % width;
            starY[i] = (starY[i] + sdy2 + height) % height;
            // calculate new pixel array position
            pixels[starY[i] * width + starX[i]] = starColor[i];
        } 
        // This range ends at numStars minus a quarter, so odd counts spread unevenly: 1001 stars
        // splits into 250, 250, 251 and 250.
        for(int i = numStars>>1; i < numStars - (numStars>>2); i++) {
            // move star
            starX[i] = (starX[i] + sdx3 + width) % width;
            starY[i] = (starY[i] + sdy3 + height) % height;
            // calculate new pixel array position
            pixels[starY[i] * width + starX[i]] = starColor[i];
        }
        for(int i = numStars - (numStars>>2); i < numStars; i++) {
            // move star
            starX[i] = (starX[i] + sdx4 + width) % width;
            starY[i] = (starY[i] + sdy4 + height) % height;
            // calculate new pixel array position
            pixels[starY[i] * width + starX[i]] = starColor[i];
        } 
    }
    
    /**
     * Checks regkey against the page host. A key of n characters is read as one leading character,
     * a body of len = n - 9 characters, and eight trailing check characters. The body is shifted
     * with a rotating offset and shifted back into keyBytes. registered becomes true only when the
     * check characters match values derived from the key and the final offset, and the host equals
     * the shifted body, whole or without its first four characters.
     */
    void checkRegistration() {
        int alfa;
        int alfa1;
        int j;
        int len;
        byte[] buf;
        String str = null;
        
        // get host address of the applet if we need it
        str = getDocumentBase().getHost();

        // check registration if key is available (needs at least 10 chars)
        if(str.length() > 0 && regKey.length() > 9) {
            // A 20-character key gives len 11, so buf takes characters 1 to 11 and keyBytes all
            // 20.
            len = regKey.length() - 9;
            buf = new byte[len];
            regKey.getBytes(1, len + 1, buf, 0);
            keyPart = buf;
            keyBytes = new byte[len + 9];
            regKey.getBytes(0, len + 9, keyBytes, 0);
            
            // encrypt buf
            alfa = len % 7;
            alfa1 = len % 3;
            for(int i = 0; i < len; i++) {
                int num = buf[i];
                int num1 = buf[i] + alfa;
                // Digits and letters rotate within their own range, wrapping past the end; '8'
                // with offset 4 reaches 12 past '0' and wraps to '2'. '*' becomes '-', '-' becomes
                // '.', and other bytes are kept.
                if(num >= '0' && num <= '9') {
                    if(num1 > '9')
                        buf[i] = (byte) (num1-10);
                    else
                        buf[i] = (byte) (num1);
                } else if(num >= 'A' && num <= 'Z') {
                    if(num1 > 'Z')
                        buf[i] = (byte) (num1-26);
                    else
                        buf[i] = (byte) (num1);
                } else if(num >= 'a' && num <= 'z') {
                    if(num1 > 'z')
                        buf[i] = (byte) (num1-26);
                    else
                        buf[i] = (byte) (num1);
                } else if(num == '*') {
                    buf[i] = '-';
                } else if(num == '-') {
                    buf[i] = '.';
                } 
                // Advanced for every character, including those left unchanged.
                alfa = (alfa + alfa1) % 7;
            }

            // dencrypt key
            alfa = len % 7;
            alfa1 = len % 3;
            for(j = 0; j < len; j++) {
                int num = buf[j];
                int num1 = buf [j] - alfa;
                if(num >= '0' && num <= '9') {
                    if(num1 < '0')
                        keyBytes[j + 1] = (byte) (num1 + 10);
                    else
                        keyBytes[j + 1] = (byte) (num1);
                } else if(num >= 'A' && num <= 'Z') {
                    if(num1 < 'A')
                        keyBytes[j + 1] = (byte) (num1+26);
                    else
                        keyBytes[j + 1] = (byte) (num1);
                } else if(num >= 'a' && num <= 'z') {
                    if(num1 < 'a')
                        keyBytes[j + 1] = (byte) (num1+26);
                    else
                        keyBytes[j + 1] = (byte) (num1);
                } else if(num == '-') {
                    keyBytes[j + 1] = '*';
                } else if(num == '.') {
                    keyBytes[j + 1] = '-';
                } 
                alfa = (alfa + alfa1) % 7;
            }

            // host from the key without its first four characters
            byte[] u = new byte[len];
            if(len > 4)
                for(int i = 0; i < len - 4; i++)
                    u[i] = buf[i + 4];

            // check registration
            if(keyBytes[0] == keyBytes[len>>1] 
                && keyBytes[1+len] == keyBytes[1]
                && keyBytes[1+len+1] == keyBytes[len>>1]
                && keyBytes[1+len+2] == (byte) ('a' + alfa)
                && keyBytes[1+len+3] == (byte) ('-')
                && keyBytes[1+len+4] == (byte) ('z' - alfa1)
                && keyBytes[1+len+5] == (byte) ('n' + alfa)
                && keyBytes[1+len+6] == keyBytes[1] 
                && keyBytes[1+len+7] == keyBytes[len])
                if(str.equalsIgnoreCase(new String(buf, 0))      // without address shifting
                || str.equalsIgnoreCase(new String(u, 0))) {    // with address shifting
                    // Reached only when all the check bytes agree, with keyBytes 1+len to 8+len
                    // being the key's last eight characters, and the host matches one of the two
                    // body forms.
                    registered = true;
                }
        }
   
        // set site address to point to
        try {
            // Built whether or not the key registered, since mouseDown opens it for unregistered
            // users.
            siteUrl = new URL("http://" + siteHost);
        } catch(MalformedURLException e) {
            siteUrl = null;
        }
    }
    
    /**
     * When not registered, a click opens the applet site in a new window; when registered, it
     * opens regUrl in regTarget, or nothing if reglink was not given.
     */
    public final boolean mouseDown(Event evt, int x, int y) {
        // go frame
        if(registered == false)     // display applet site if not registered
            getAppletContext().showDocument(siteUrl, "_blank");
        else 
            if(regUrl != null) {         // open URL if set and registered
                if(regTarget != null)
                    getAppletContext().showDocument(regUrl, regTarget);
                else
                    getAppletContext().showDocument(regUrl);
            }
        return true;
    }
    
    /**
     * Probes overtext1, overtext2 and so on until one is missing; with overtext1 and overtext2
     * set, count reaches 3 on the first miss and is decremented to 2. Numbering must be
     * contiguous, because a gap ends the list.
     */
    void loadOverTexts() {
        // over texts are provided as overtext1, overtext2, ..., overtextN
        int count = 0;

        // count how many over text are defined
        do {
            count++;
        } while(getParameter("overtext" + count) != null);
        count--;

        // get the over texts if any
        if(count > 0) {
            hasOverText = true;
            overTextCount = count;
            overTexts = new String[overTextCount];
            overTextColors = new Color[overTextCount];
            overTextShadows = new Color[overTextCount];
            overTextFonts = new Font[overTextCount];
            overTextMetrics = new FontMetrics[overTextCount];
            overTextTypes = new String[overTextCount];
            overTextSpeeds = new int[overTextCount];
            overTextY = new int[overTextCount];
            for(int i = 0; i < overTextCount; i++) {
                // Parameter suffixes start at 1 while array slots start at 0.
                overTexts[i] = getParameter("overtext" + (i + 1));
                // Text defaults to white and its shadow to black.
                overTextColors[i] = getColorParam("overtextcol" + (i + 1), Color.white);
                overTextShadows[i] = getColorParam("overtextcols" + (i + 1), Color.black);
                
                // get y position of the text, default = 10 (only placement for scroll left/right)
                String oy = getParameter("overtexty" + (i + 1));
                if(oy == null)
                    overTextY[i] = 10;
                else
                    overTextY[i] = Integer.parseInt(oy);

                // get font information for the over text or assigns defaults
                String fontName = getParameter("overTextFont" + (i + 1));
                if(fontName == null) fontName = "Helvetica";

                String fontStyleString = getParameter("overTextStyle" + (i + 1));
                int fontStyle;
                // Missing and unknown styles both give plain; "BOLD ITALIC" must be written with a
                // single space.
                if(fontStyleString == null) {
                    fontStyle = Font.PLAIN;
                } else if(fontStyleString.equalsIgnoreCase("PLAIN")) {
                    fontStyle = Font.PLAIN;
                } else if(fontStyleString.equalsIgnoreCase("BOLD")) {
                    fontStyle = Font.BOLD;
                } else if(fontStyleString.equalsIgnoreCase("ITALIC")) {
                    fontStyle = Font.ITALIC;
                } else if(fontStyleString.equalsIgnoreCase("BOLD ITALIC")) {
                    fontStyle = Font.BOLD + Font.ITALIC;
                } else { // if unknown style is set then draw in plain
                    fontStyle = Font.PLAIN;
                }

                String fontSizeString = getParameter("overTextSize" + (i + 1));
                int fontSize;
                if(fontSizeString == null) {
                    fontSize = 24;
                } else {
                    fontSize = Integer.parseInt(fontSizeString);
                }

                overTextFonts[i] = new Font(fontName, fontStyle, fontSize);
                // Metrics come from the offscreen Graphics, which init creates before calling this
                // method.
                overTextMetrics[i] = offscreenGraphics.getFontMetrics(overTextFonts[i]);

                // get the scrolling mode
                overTextTypes[i] = getParameter("overTextType" + (i + 1));
                // Unrecognised type strings are stored as given and behave as scrollleft in
                // resetOverText and drawOverText.
                if(overTextTypes[i] == null) {
                    overTextTypes[i] = "scrollleft";
                }

                // get scroll speed
                String scrollOverTextSpeedString = getParameter("overtextspeed" + (i + 1));
                if(scrollOverTextSpeedString == null) {
                    overTextSpeeds[i] = 2;   // set default scroll speed
                } else {
                    int ps = Integer.valueOf(scrollOverTextSpeedString); // speed parameter
                    // Speeds outside 1..4 fall back to 2 pixels per frame.
                    if(ps < 1 || ps > 4) { // invalid param
                        ps = 2; // default
                    }
                    overTextSpeeds[i] = ps;
                }
            }

            // reset scroll offset and text dimensions
            resetOverText();
        }
    }
    
    /**
     * Places the caption at overTextIndex just off screen at its entry edge and caches its width
     * and height for the exit test in drawOverText. Horizontal modes put the baseline at overTextY
     * plus about five-eighths of the text height, so overTextY 10 with height 28 gives 10 + 14 + 3
     * = 27.
     */
    void resetOverText() {
        // initialize dimension of the current over text
        curTextWidth = overTextMetrics[overTextIndex].stringWidth(overTexts[overTextIndex]);
        curTextHeight = overTextMetrics[overTextIndex].getHeight();

        if(overTextTypes[overTextIndex].equalsIgnoreCase("scrolldown")) {
            // Centred: width 400 with text 120 wide gives x 140.
            scrollX = (width - curTextWidth)>>1;
            scrollY = 0;
        } else if(overTextTypes[overTextIndex].equalsIgnoreCase("scrollup")) {
            scrollX = (width - curTextWidth)>>1;
            // Starts below the bottom edge, so upward scrolling brings it into view.
            scrollY = height + curTextHeight;
        } else if(overTextTypes[overTextIndex].equalsIgnoreCase("scrollright")) {
            // Starts one text width left of the edge, fully hidden.
            scrollX = -curTextWidth;
            scrollY = overTextY[overTextIndex] + (curTextHeight>>1) + (curTextHeight>>3);
        } else {    // default is scrollleft
            scrollX = width;
            scrollY = overTextY[overTextIndex] + (curTextHeight>>1) + (curTextHeight>>3);
        }
    }
    
    // draws the current over text at the current position
    void drawOverText(Graphics g) {
        // current scrolling text format
        g.setFont(overTextFonts[overTextIndex]);

        // text shadow
        g.setColor(overTextShadows[overTextIndex]);
        // The shadow is drawn one pixel down and right, before the text, so the text covers all
        // but its offset edge.
        g.drawString(overTexts[overTextIndex], scrollX + 1, scrollY + 1);

        // draw the current scrolling text
        g.setColor(overTextColors[overTextIndex]);
        g.drawString(overTexts[overTextIndex], scrollX, scrollY);

        // scroll the over text depending on the mode and speed
        if(overTextTypes[overTextIndex].equalsIgnoreCase("scrolldown"))
            scrollY += overTextSpeeds[overTextIndex];
        else if(overTextTypes[overTextIndex].equalsIgnoreCase("scrollup"))
            scrollY -= overTextSpeeds[overTextIndex];
        else if(overTextTypes[overTextIndex].equalsIgnoreCase("scrollright"))
            scrollX += overTextSpeeds[overTextIndex];
        else        // default is scrollleft
            scrollX -= overTextSpeeds[overTextIndex];

        // if text disappeares on the sides go next if any
        if(scrollY > height + curTextHeight || scrollY < -curTextHeight
            || scrollX > width || scrollX < -curTextWidth) {
            // The exit test checks all four edges for every mode, so a scrollleft caption 120 wide
            // leaves once x drops below -120. It then advances cyclically to the next caption, and
            // resetOverText places that caption at its start.
            overTextIndex++;
            if(overTextIndex >= overTextCount) {
                overTextIndex = 0;
            }
            resetOverText();
        }
    }

    /**
     * Loads OverImage relative to the document base; when it loads, the position comes from
     * OverImageX and OverImageY or defaults to centred, so a 100 by 50 image on 400 by 300 sits at
     * 150, 125.
     */
    void loadOverImage() {
        // get the name of the image to load
        String ovImg = getParameter("OverImage");

        // load image
        if(ovImg != null) {
            overImage = loadImage(ovImg);
        }

        // if image is loaded get parameters or calculate position in the middle
        if(overImage != null) {
            hasOverImage = true;
            // loadImage waited for loading to finish, so the real size is known here rather than
            // -1.
            overImageWidth = overImage.getWidth(this);
            overImageHeight = overImage.getHeight(this);
            String ovImgX = getParameter("OverImageX");
            if(ovImgX == null)
                overImageX = (width>>1) - (overImageWidth>>1);    // default
            else
                overImageX = Integer.valueOf(ovImgX);
            String ovImgY = getParameter("OverImageY");
            if(ovImgY == null)
                overImageY = (height>>1) - (overImageHeight>>1);  // default
            else
                overImageY = Integer.valueOf(ovImgY);
        }
    }
}
