import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the applet's host for the tests: it hands DS_Stars its parameters and document base,
 * keeps the last status text and the last document shown, and puts the applet in a 400 by 300
 * frame so that it can create its offscreen image.
 */
@SuppressWarnings("removal")
class StarsHost implements AppletStub, AppletContext {
    static final String CREDITS = "Applet by Mark Tockrick (www.stars.example)";

    final Map<String, String> params = new HashMap<>();
    final URL documentBase;
    final Frame frame = new Frame();
    volatile String status;
    URL shownUrl;
    String shownTarget;

    /** Parameters come as name, value pairs; credits is given unless the pairs name it. */
    StarsHost(String base, String... pairs) throws Exception {
        documentBase = new URL(base);
        params.put("credits", CREDITS);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null)
                params.remove(pairs[i]);
            else
                params.put(pairs[i], pairs[i + 1]);
        }
    }

    /** A new applet, sized and made displayable as the host does before calling init. */
    DS_Stars applet() {
        DS_Stars applet = new DS_Stars();
        applet.setStub(this);
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 400, 300);
        frame.addNotify();
        return applet;
    }

    DS_Stars init() {
        DS_Stars applet = applet();
        applet.init();
        return applet;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return documentBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { showDocument(url, null); }
    public void showDocument(URL url, String target) { shownUrl = url; shownTarget = target; }
    public void showStatus(String text) { status = text; }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
