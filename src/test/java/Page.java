import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A page that holds Applet3da in the container stand-in, with its files in a folder of its own.
 */
public class Page {
    public final File folder;
    public final List<String> documents = new ArrayList<String>();
    /**
     * What the program prints, the JavaScript-bridge stand-in's calls among it.
     */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public AppletContainer container;
    public final Applet3da applet = new Applet3da();

    public Page() throws Exception {
        folder = Files.createTempDirectory("page").toFile();
        System.setOut(new PrintStream(printed, true));
    }

    public File file(String name) {
        return new File(folder, name);
    }

    /**
     * Starts the applet with the page's params, its folder as the document base, and waits until
     * its first load is done.
     */
    public Page open(String... params) throws Exception {
        return start(params).waitUntilLoaded();
    }

    /**
     * Saves the scene, whose nodes are still open, as scene.3da and starts a 200 × 150 applet on
     * it, followed by the given params.
     */
    public Page open(SceneWriter scene, String... params) throws Exception {
        scene.end().save(file("scene.3da"));
        String[] all = new String[params.length + 3];
        System.arraycopy(params, 0, all, 3, params.length);
        all[0] = "width=200";
        all[1] = "height=150";
        all[2] = "Source=scene.3da";
        return open(all);
    }

    public Page start(String... params) throws Exception {
        container = new AppletContainer(params) {
            public void showDocument(URL url, String target) {
                documents.add(url.toString());
            }
        };
        container.base = folder.toURI().toURL();
        container.open(applet);
        return this;
    }

    /**
     * Waits until the loader thread has loaded the scene and drawn its first frame.
     */
    public Page waitUntilLoaded() throws Exception {
        for (int i = 0; i < 200 && !(applet.isSceneLoaded() && applet.runThread == null); i++)
            Thread.sleep(50);
        return this;
    }

    /**
     * Draws a frame and reads one pixel of what is shown.
     */
    public int pixel(int x, int y) throws Exception {
        // A frame that the frame loop has begun is let finish first.
        for (int i = 0; i < 2000 && applet.drawing; i++)
            Thread.sleep(1);
        applet.renderFrame();
        return applet.renderer.frameBuffer[x + applet.renderer.baseWidth * y] & 0xffffff;
    }

    public void mouse(int id, int x, int y, int modifiers) {
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
    }

    public void close() {
        container.close();
    }
}
