/*
 * Checks the DS_Stars applet by running it inside a StarsHost, which supplies name and value
 * parameters, a document base and a 400 by 300 frame. Each test builds a host, calls init, and
 * then either reads the applet's fields, steps frames through renderStars, moveStars or
 * drawOverText, or feeds it mouse events, and compares fields and pixels with expected values.
 * Every host made through hostAt is kept in a shared list so that the @After method can dispose
 * its frame. The timeout rule stops an init that never returns, and the temporary folder serves as
 * a file document base for the image and hostless cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** What the applet does first, one test each, then the rules it rests on. */
@SuppressWarnings("removal")
public class DS_StarsTest {
    /**
     * The localhost page gives the document base a host name, which the registration check needs
     * before it parses a key at all.
     */
    static final String PAGE = "http://localhost:8000/stars.jnlp";
    /**
     * Status text expected while init refuses to continue because the credits parameter is missing
     * or altered.
     */
    static final String WARNING = "Don't remove Mark Tockrick's credits line";
    /**
     * Long enough to be parsed, unlike the nine character key in the last test, but it does not
     * register the applet.
     */
    static final String WRONG_KEY = "Alocalhost-abcdefgh";

    /** A broken check spins for ever instead of failing: this makes it fail. */
    @Rule
    public Timeout timeout = Timeout.seconds(10);
    /**
     * A new folder is made for each test, so red.png never carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by hostAt, so a host built directly with new StarsHost would not have its frame
     * disposed.
     */
    final List<StarsHost> hosts = new ArrayList<>();

    StarsHost host(String... pairs) throws Exception {
        return hostAt(PAGE, pairs);
    }

    /**
     * Records the host before returning it, so that its frame is disposed even when an assertion
     * fails later in the test.
     */
    StarsHost hostAt(String page, String... pairs) throws Exception {
        StarsHost host = new StarsHost(page, pairs);
        hosts.add(host);
        return host;
    }

    /** A host whose page sits beside a red 100 by 50 image, red.png. */
    StarsHost imageHost(String... pairs) throws Exception {
        // The 100 by 50 size is the basis of the centring numbers in the overlay tests.
        BufferedImage red = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 50; y++)
            for (int x = 0; x < 100; x++)
                red.setRGB(x, y, 0xff0000);
        ImageIO.write(red, "png", new File(folder.getRoot(), "red.png"));
        // page.html never has to exist: it only sets the base against which the relative name
        // red.png resolves.
        return hostAt(folder.getRoot().toURI() + "page.html", pairs);
    }

    /** One frame as run draws it, onto a screen of our own. */
    static BufferedImage frame(DS_Stars applet) {
        // The same size as the applet's bounds, so screen pixels line up one to one with the
        // applet's coordinates.
        BufferedImage screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Renders before drawing, so that the frame shows this step's star positions rather than
        // the previous ones.
        applet.renderStars();
        applet.drawFrame(screen.getGraphics());
        return screen;
    }

    static int rgb(BufferedImage screen, int x, int y) {
        // Drops the alpha byte so that the tests compare plain 24-bit colours.
        return screen.getRGB(x, y) & 0xffffff;
    }

    @After
    public void closeFrames() {
        for (StarsHost host : hosts)
            host.frame.dispose();
    }

    // ---- what the applet does

    @Test
    public void starfieldRunsGreyStarsOnBlack() throws Exception {
        DS_Stars applet = host().init();
        assertEquals(1, applet.valid);
        assertEquals(1000, applet.numStars);
        // Cloned because the applet updates starX in place while it runs.
        int[] startX = applet.starX.clone();
        applet.start();
        // Gives the applet's own animation thread time to move at least one star before stop.
        Thread.sleep(300);
        applet.stop();
        assertNotNull(applet.frameImage);
        assertFalse(Arrays.equals(startX, applet.starX));

        applet.renderStars();
        int lit = 0;
        for (int pixel : applet.pixels) {
            int level = pixel & 0xff;
            // Every pixel must be an opaque grey: multiplying the blue byte by 0x010101 copies it
            // into green and red, so level 0x40 must read 0xff404040.
            assertEquals(0xff000000 | level * 0x010101, pixel);
            if (level > 0)
                lit++;
        }
        assertTrue(lit > 500);
    }

    @Test
    public void directionParameterSetsTheDrift() throws Exception {
        DS_Stars applet = host("direction", "RIGHT").init();
        int x = applet.starX[0];
        int y = applet.starY[0];
        applet.renderStars();
        // Star 0 is in the first layer and moves one pixel; the modulo covers wrapping, so x 399
        // becomes 0.
        assertEquals((x + 1) % 400, applet.starX[0]);
        assertEquals(y, applet.starY[0]);

        // UP moves the stars up the screen, toward smaller y
        applet = host("direction", "UP").init();
        x = applet.starX[0];
        y = applet.starY[0];
        applet.renderStars();
        assertEquals(x, applet.starX[0]);
        // Adding 299 instead of subtracting 1 keeps the value non-negative, so y 0 wraps to 299.
        assertEquals((y + 299) % 300, applet.starY[0]);
    }

    @Test
    public void mouseMoveSteersTheDrift() throws Exception {
        DS_Stars applet = host().init();
        // An unchanged x of 0 and a larger y give the codes 2 on x and 1 on y: no sideways drift
        // and downward drift, checked one step below.
        applet.mouseMove(null, 0, 10);
        int x = applet.starX[0];
        int y = applet.starY[0];
        applet.renderStars();
        assertEquals(x, applet.starX[0]);
        assertEquals((y + 1) % 300, applet.starY[0]);
    }

    @Test
    public void captionScrollsLeftAcrossTheFrames() throws Exception {
        DS_Stars applet = host("overtext1", "Hello stars").init();
        assertEquals(1, applet.overlayMode);
        assertEquals(400, applet.scrollX);
        BufferedImage screen = null;
        for (int i = 0; i < 100; i++)
            screen = frame(applet);
        // At the default speed of 2 pixels per frame, 100 frames move the caption from 400 to 200.
        assertEquals(200, applet.scrollX);
        int white = 0;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 40; y++)
                if (rgb(screen, x, y) == 0xffffff)
                    white++;
        // The default caption colour is white, and a caption with no y parameter runs near the
        // top, inside the first 40 rows.
        assertTrue(white > 20);
    }

    @Test
    public void overlayImageIsDrawnCentred() throws Exception {
        DS_Stars applet = imageHost("OverImage", "red.png").init();
        assertEquals(2, applet.overlayMode);
        // Centring gives (400 - 100) / 2 = 150 across and (300 - 50) / 2 = 125 down, so the red
        // pixels cover 150 to 249 and 125 to 174.
        assertEquals(150, applet.overImageX);
        assertEquals(125, applet.overImageY);
        BufferedImage screen = frame(applet);
        assertEquals(0xff0000, rgb(screen, 150, 125));
        assertEquals(0xff0000, rgb(screen, 249, 174));
        assertNotEquals(0xff0000, rgb(screen, 149, 124));
    }

    @Test
    public void missingOrDifferentCreditsKeepInitOnTheWarning() throws Exception {
        for (String credits : new String[] {null, "Applet by somebody else"}) {
            StarsHost host = host("credits", credits);
            DS_Stars applet = host.applet();
            // init runs on its own thread because it never returns here; the daemon flag keeps
            // that thread from holding up the JVM.
            Thread init = new Thread(applet::init);
            init.setDaemon(true);
            init.start();
            init.join(500);
            assertTrue(init.isAlive());
            assertEquals(WARNING, host.status);
            assertEquals(0, applet.valid);
            // Ends the spinning init thread before the next case builds a new host.
            init.stop();
        }
    }

    @Test
    public void wrongKeyOnAHostIsRefusedAndItsParametersRead() throws Exception {
        DS_Stars applet = host("regkey", WRONG_KEY, "reglink", "www.shop.example/buy",
                "regtarget", "_top", "regstatusmsg", "Thanks").init();
        assertNotNull(applet.keyBytes);
        assertFalse(applet.registered);
        // A link given without a scheme gains an http prefix, and all three registration
        // parameters are read even though the key fails.
        assertEquals("http://www.shop.example/buy", applet.regUrl.toString());
        assertEquals("_top", applet.regTarget);
        assertEquals("Thanks", applet.statusMessage);
    }

    @Test
    public void hoverShowsStatusAndSiteBoxUntilExit() throws Exception {
        StarsHost host = host();
        DS_Stars applet = host.init();
        applet.mouseEnter(null, 200, 150);
        assertEquals("Applet by Mark Tockrick", host.status);
        BufferedImage screen = frame(applet);
        // A white pixel at (200, 142) and a blue pixel at (260, 144) mark the box drawn while the
        // pointer is inside the applet.
        assertEquals(0xffffff, rgb(screen, 200, 142));
        assertEquals(0x0000ff, rgb(screen, 260, 144));

        applet.mouseExit(null, 0, 0);
        // Leaving the applet blanks the status text and removes the box from the next frame.
        assertEquals("", host.status);
        screen = frame(applet);
        assertNotEquals(0xffffff, rgb(screen, 200, 142));
        assertNotEquals(0x0000ff, rgb(screen, 260, 144));
    }

    @Test
    public void clickOpensTheAppletSiteInANewWindow() throws Exception {
        StarsHost host = host();
        host.init().mouseDown(null, 10, 10);
        assertEquals("http://www.stars.example", host.shownUrl.toString());
        assertEquals("_blank", host.shownTarget);
    }

    @Test
    public void appletInfoNamesTheAppletAndItsSite() throws Exception {
        String info = host().applet().getAppletInfo();
        assertTrue(info.startsWith("DS Stars"));
        assertTrue(info.contains("www.stars.example"));
    }

    // ---- the rules behind them

    @Test
    public void numstarsIsClampedTo100Through2000() throws Exception {
        assertEquals(100, host("numstars", "50").init().starX.length);
        assertEquals(2000, host("numstars", "5000").init().starX.length);
    }

    @Test
    public void directionNamesGiveTheirDriftAndUnknownGoesLeft() throws Exception {
        // RIGHT and UP are the direction test's; a name in any case counts
        String[][] cases = {{null, "0", "2"}, {"Down", "2", "1"}, {"sideways", "0", "2"}};
        for (String[] c : cases) {
            DS_Stars applet = host("direction", c[0]).init();
            assertEquals(c[0], Integer.parseInt(c[1]), applet.dirX);
            assertEquals(c[0], Integer.parseInt(c[2]), applet.dirY);
        }
    }

    @Test
    public void mouseMoveComparesWithThePreviousPositionOnEachAxis() throws Exception {
        DS_Stars applet = host().init();
        // Each axis is compared with the previous pointer position on its own: a larger value
        // gives 1, a smaller one 0 and an equal one 2, as the three calls show.
        applet.mouseMove(null, 10, 10);
        assertEquals(1, applet.dirX);
        assertEquals(1, applet.dirY);
        applet.mouseMove(null, 5, 10);
        assertEquals(0, applet.dirX);
        assertEquals(2, applet.dirY);
        applet.mouseMove(null, 5, 4);
        assertEquals(2, applet.dirX);
        assertEquals(0, applet.dirY);
    }

    @Test
    public void interactiveOtherThanYesRestoresTheStartDirectionEveryFrame() throws Exception {
        DS_Stars steered = host("interactive", "yes").init();
        steered.mouseMove(null, 10, 0);
        // With interactive set to yes, moveStars keeps the direction the mouse chose.
        steered.moveStars();
        assertEquals(1, steered.dirX);

        DS_Stars fixed = host("interactive", "NO").init();
        fixed.mouseMove(null, 10, 0);
        // Any other value makes each step restore the starting drift, left: 0 on x and 2 on y.
        fixed.moveStars();
        assertEquals(0, fixed.dirX);
        assertEquals(2, fixed.dirY);
    }

    @Test
    public void fourLayersStepOneToFourPixelsAndWrapAtEachEdge() throws Exception {
        DS_Stars applet = host("numstars", "100").init();
        // from the top left corner moving left and up, then from the bottom right moving right and down
        int[][] cases = {{0, 0, 0, -1}, {399, 299, 1, 1}};
        for (int[] c : cases) {
            Arrays.fill(applet.starX, c[0]);
            Arrays.fill(applet.starY, c[1]);
            applet.dirX = c[2];
            applet.dirY = c[2];
            applet.moveStars();
            for (int i = 0; i < 100; i++) {
                // Stars 0 to 24 step 1 pixel, 25 to 49 step 2, up to 4 for 75 to 99; so star 99
                // from (399, 299) lands on ((399 + 4) mod 400, (299 + 4) mod 300) = (3, 3).
                int step = (i / 25 + 1) * c[3];
                assertEquals(Math.floorMod(c[0] + step, 400), applet.starX[i]);
                assertEquals(Math.floorMod(c[1] + step, 300), applet.starY[i]);
            }
        }
        // Every star in the last layer lands on (3, 3), and star 99 is plotted last, so its colour
        // is the one left in the row-major pixel array.
        assertEquals(applet.starColor[99], applet.pixels[3 * 400 + 3]);
    }

    @Test
    public void captionsStartAtTheEdgeTheirTypeEntersFrom() throws Exception {
        // The host looks parameters up by exact name, so these mixed-case names must match the
        // applet's own requests; the fourth caption's unknown type falls back to scrolling left.
        DS_Stars applet = host("overtext1", "one", "overTextType1", "scrollright", "overtexty1", "40",
                "overtext2", "two", "overTextType2", "scrollup",
                "overtext3", "three", "overTextType3", "ScrollDown",
                "overtext4", "four", "overTextType4", "sideways").init();
        for (int i = 0; i < 4; i++) {
            applet.overTextIndex = i;
            applet.resetOverText();
            int h = applet.curTextHeight;
            int centred = (400 - applet.curTextWidth) >> 1;
            // A rightward caption starts one width off the left edge, an upward one h below the
            // bottom, a downward one at 0, and the default one at x 400. Its baseline is y plus
            // h/2 plus h/8, for example 40 + 16 + 4 = 60 when h is 32.
            int[][] starts = {{-applet.curTextWidth, 40 + (h >> 1) + (h >> 3)}, {centred, 300 + h},
                    {centred, 0}, {400, 10 + (h >> 1) + (h >> 3)}};
            assertEquals(starts[i][0], applet.scrollX);
            assertEquals(starts[i][1], applet.scrollY);
        }
    }

    @Test
    public void captionsFollowEachOtherInACycle() throws Exception {
        DS_Stars applet = host("overtext1", "one", "overtextspeed1", "4",
                "overtext2", "two", "overTextType2", "scrollright").init();
        BufferedImage screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        int firstWidth = applet.curTextWidth;
        int frames = 0;
        while (applet.overTextIndex == 0) {
            applet.drawOverText(screen.getGraphics());
            frames++;
        }
        // The caption moves 4 pixels a frame from 400 until it passes -width: with width 100,
        // frame 125 leaves it at -100 and frame 126 at -104, which moves the cycle on.
        assertEquals((400 + firstWidth) / 4 + 1, frames);
        assertEquals(-applet.curTextWidth, applet.scrollX);
        while (applet.overTextIndex == 1)
            applet.drawOverText(screen.getGraphics());
        // After the last caption, the cycle returns to the first, which again starts at the right
        // edge.
        assertEquals(400, applet.scrollX);
    }

    @Test
    public void captionSpeedOutside1To4FallsBackTo2() throws Exception {
        DS_Stars applet = host("overtext1", "a", "overtextspeed1", "5", "overtext2", "b", "overtextspeed2", "0",
                "overtext3", "c", "overtextspeed3", "3", "overtext4", "d").init();
        // 5 and 0 are out of range and the fourth caption has no speed, so all three become 2;
        // only 3 is kept.
        assertEquals(Arrays.toString(new int[] {2, 2, 3, 2}), Arrays.toString(applet.overTextSpeeds));
    }

    @Test
    public void captionStyleNamesMapToFontStyles() throws Exception {
        DS_Stars applet = host("overtext1", "a", "overTextStyle1", "bold italic", "overtext2", "b",
                "overTextStyle2", "Italic", "overtext3", "c", "overTextStyle3", "BOLD",
                "overtext4", "d", "overTextStyle4", "heavy", "overTextSize4", "12").init();
        assertEquals(Font.BOLD | Font.ITALIC, applet.overTextFonts[0].getStyle());
        assertEquals(Font.ITALIC, applet.overTextFonts[1].getStyle());
        assertEquals(Font.BOLD, applet.overTextFonts[2].getStyle());
        assertEquals(Font.PLAIN, applet.overTextFonts[3].getStyle());
        assertEquals(12, applet.overTextFonts[3].getSize());
        // Names are matched in any case, an unknown style such as heavy gives plain, and 24 is the
        // size used when none is given.
        assertEquals(24, applet.overTextFonts[0].getSize());
    }

    @Test
    public void colourParametersNeedExactlySixHexDigits() throws Exception {
        DS_Stars applet = host("overtext1", "a", "overtextcol1", "ff8000", "overtextcols1", "ff80000",
                "overtext2", "b", "overtextcol2", "gg8000").init();
        // Six hex digits are accepted, seven are rejected so the shadow keeps its black default,
        // and the non-hex gg8000 leaves the text at its white default.
        assertEquals(0xff8000, applet.overTextColors[0].getRGB() & 0xffffff);
        assertEquals(0x000000, applet.overTextShadows[0].getRGB() & 0xffffff);
        assertEquals(0xffffff, applet.overTextColors[1].getRGB() & 0xffffff);
    }

    @Test
    public void overlayImageTakesItsGivenPlaceOrIsSkippedWhenMissing() throws Exception {
        DS_Stars placed = imageHost("OverImage", "red.png", "OverImageX", "5", "OverImageY", "7",
                "overtext1", "a").init();
        // Mode 3 marks an image together with a caption; the explicit x and y replace centring.
        assertEquals(3, placed.overlayMode);
        assertEquals(5, placed.overImageX);
        assertEquals(7, placed.overImageY);

        DS_Stars missing = imageHost("OverImage", "missing.png").init();
        assertFalse(missing.hasOverImage);
        // An image that fails to load is dropped, leaving no overlay at all.
        assertEquals(0, missing.overlayMode);
    }

    @Test
    public void shortKeyHostlessPageAndMissingKeySkipTheRegistrationCheck() throws Exception {
        DS_Stars shortKey = host("regkey", "abcdefghi").init();
        assertNull(shortKey.keyBytes);
        assertFalse(shortKey.registered);

        // A file document base has no host name, so a key that was parsed on the page host is not
        // parsed here.
        DS_Stars noHost = hostAt(folder.getRoot().toURI() + "page.html", "regkey", WRONG_KEY).init();
        assertNull(noHost.keyBytes);
        assertFalse(noHost.registered);

        DS_Stars noKey = host("reglink", "www.shop.example", "regstatusmsg", "Thanks").init();
        assertNull(noKey.regUrl);
        // Without a key, reglink is ignored and the status message keeps its default.
        assertEquals("Applet by Mark Tockrick", noKey.statusMessage);
    }
}
