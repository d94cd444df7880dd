import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the browser's applet container, which no machine here has. It takes the page's
 * param values as Name=Value arguments (width and height among them), sets the applet's size,
 * calls init() before the window shows, shows the applet in a Frame, calls start(), answers
 * showStatus (printed and put in the title) and showDocument (the URL and target printed), and on
 * closing calls stop() and destroy(). The document and code base are the current folder.
 */
public class AppletContainer implements AppletStub, AppletContext {
    public Map<String, String> params = new HashMap<String, String>();
    public URL base;
    public Applet applet;
    public Frame frame;

    public static void main(String[] args) throws Exception {
        new AppletContainer(args).open(new Applet3da());
    }

    public AppletContainer(String... args) throws Exception {
        for (String arg : args)
            params.put(arg.substring(0, arg.indexOf('=')).toLowerCase(), arg.substring(arg.indexOf('=') + 1));
        base = new File("").getAbsoluteFile().toURI().toURL();
    }

    public void open(Applet applet) {
        this.applet = applet;
        Dimension size = new Dimension(Integer.parseInt(params.getOrDefault("width", "400")), Integer.parseInt(params.getOrDefault("height", "300")));
        applet.setStub(this);
        applet.setSize(size);
        applet.setPreferredSize(size);
        applet.init();
        frame = new Frame("Applet");
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.pack();
        frame.setVisible(true);
        applet.start();
    }

    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public void showStatus(String status) {
        System.out.println("Status: " + status);
        if (frame != null)
            frame.setTitle(status);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("Show document: " + url + " in " + target);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return null;
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
