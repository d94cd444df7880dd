import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;

/**
 * The start, the scene loads and the life cycle, through Applet3da in the container stand-in.
 */
public class AppletTest {
    static final int RED = 0xfe0000;

    /**
     * A red square in the middle of the default view, lit by the default light at the eye.
     */
    static void redSquare(Page page, String name) throws Exception {
        new SceneWriter().text(1, "Red").ints(5, 2).end().node(3, 0).shorts(2, 1).end()
                .shape(1, "Red", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end().end().save(page.file(name));
    }

    static boolean red(int pixel) {
        return (pixel >> 16) > 240 && (pixel & 0xffff) == 0;
    }

    @Test
    public void startShowsTheLogoAndTheTimedBarWhileTheToolbarLoadsThenTheScene() throws Exception {
        Page page = new Page();
        redSquare(page, "scene.3da");
        // The toolbar is a pipe, so the load waits until the test writes it.
        new ProcessBuilder("mkfifo", page.file("toolbar.zip").getPath()).start().waitFor();
        page.start("width=200", "height=150", "Source=scene.3da", "Toolbar=toolbar.zip");
        Thread.sleep(1000);
        Renderer3D renderer = page.applet.renderer;
        assertEquals(0x808080, renderer.frameBuffer[100 + 75 * renderer.baseWidth] & 0xffffff);
        assertEquals(renderer.filledColor, renderer.frameBuffer[renderer.plotX + 1 + (renderer.plotY + 1) * renderer.baseWidth]);
        assertEquals(renderer.emptyColor, renderer.frameBuffer[renderer.plotX + renderer.plotWidth - 1 + (renderer.plotY + 1) * renderer.baseWidth]);
        SceneWriter.toolbar(page.file("unused.zip"), "NumOfButtons = 0\nEndOfFile\n");
        try (FileOutputStream pipe = new FileOutputStream(page.file("toolbar.zip"))) {
            pipe.write(Files.readAllBytes(page.file("unused.zip").toPath()));
        }
        page.waitUntilLoaded();
        assertTrue(red(page.pixel(100, 75)));
        assertEquals(0xffffff, page.pixel(5, 5));
        page.close();
    }

    @Test
    public void aSceneLoadsWithItsHeaderAndParametersAndAFailureStaysOnTheFrame() throws Exception {
        Page page = new Page();
        redSquare(page, "scene.3da");
        // A malformed number in a parameter is passed over.
        page.open("width=200", "height=150", "Source=scene.3da", "AntiAliasMode=0", "CameraControllerType=x");
        assertEquals("Red", page.applet.scene.sceneTitle);
        assertEquals(2, page.applet.getOnDragMode());
        assertEquals(0, page.applet.getAntiAliasMode());
        assertTrue(red(page.pixel(100, 75)));
        page.applet.loadScene("missing.3da");
        assertNull(page.applet.scene);
        assertTrue(page.applet.statusMessage.startsWith("File not Found: "));
        // A camera that names no field of view sees 100 degrees: the square, 1000 away, spans 25
        // pixels.
        new SceneWriter().shorts(4, 5).end().node(3, 0).shorts(2, 1, 5).end().node(2, 5).floats(2, 0, 1, 0, 0).floats(3, 0, 0, 1000).end()
                .shape(1, "Red", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end().end().save(page.file("camera.3da"));
        page.applet.loadScene("camera.3da");
        assertTrue(red(page.pixel(100, 75)) && red(page.pixel(110, 75)));
        assertEquals(0xffffff, page.pixel(120, 75));
        page.close();
    }

    @Test
    public void stopFreesTheSceneAndALaterStartLoadsItAgain() throws Exception {
        // The arm spins, so the loop thread is stopped while it draws a frame. The scene file is
        // then changed, and the start shows the change.
        Page page = DrawingTest.open(InteractionTest.arm(true));
        for (int i = 0; i < 5000 && !page.applet.drawing; i++)
            Thread.sleep(0, 100000);
        page.applet.stop();
        assertNull(page.applet.scene);
        redSquare(page, "scene.3da");
        page.applet.start();
        page.waitUntilLoaded();
        assertTrue(red(page.pixel(60, 4)));
        page.close();
        assertNull(page.applet.renderer);
    }
}
