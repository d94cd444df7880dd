import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.event.MouseEvent;
import org.junit.Test;

/**
 * The toolbar and the licence badge, on the sample toolbar: buttons 24 pixels square at the top,
 * Rotate, Move, Turn and Slide, then the Help link.
 */
public class ToolbarTest {
    static Page open(String... params) throws Exception {
        Page page = new Page();
        SceneWriter.main(new String[] {page.folder.getPath()});
        return page.open(DrawingTest.scene(1).shape(1, "Red", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end(), params);
    }

    @Test
    public void theToolbarShowsItsButtonsNamesThemAndTheirClicksSelectOrLink() throws Exception {
        Page page = open("Toolbar=toolbar.zip", "EventsFunction=onEvent");
        // Rotate (action 0) is the mouse action, so it shows its on picture.
        assertEquals(0xffff00, page.pixel(60, 4));
        assertEquals(0x404040, page.pixel(88, 4));
        page.mouse(MouseEvent.MOUSE_MOVED, 95, 10, 0);
        assertEquals("Move", page.container.frame.getTitle());
        page.mouse(MouseEvent.MOUSE_PRESSED, 95, 10, 0);
        assertEquals(1, page.applet.getMouseAction());
        assertEquals(0xffff00, page.pixel(88, 4));
        assertEquals(0x404040, page.pixel(60, 4));
        assertTrue(page.printed.toString().contains("onEvent[3, 1, Move, null]"));
        page.mouse(MouseEvent.MOUSE_PRESSED, 180, 10, 0);
        assertEquals("[https://example.org/help.html]", page.documents.toString());
        page.applet.setToolbarVisible(false);
        assertTrue(AppletTest.red(page.pixel(88, 4)));
        page.applet.setToolbarVisible(true);
        assertEquals(0xffff00, page.pixel(88, 4));
        page.close();
    }

    @Test
    public void aToolbarLoadsFromThePageAndHideToolbarHidesIt() throws Exception {
        Page page = open("HideToolbar=true", "EventsFunction=onEvent");
        page.applet.loadToolbar("toolbar.zip");
        for (int i = 0; i < 100 && page.applet.inputController.toolbarUrl != null; i++)
            Thread.sleep(20);
        page.applet.setToolbarVisible(true);
        assertEquals(0xffff00, page.pixel(60, 4));
        assertTrue(page.printed.toString().contains("onEvent[5, -2, " + page.file("toolbar.zip").toURI() + ", 0]"));
        // A layout whose last line has no newline, and no EndOfFile, ends with its entry.
        int[] green = SceneWriter.picture(24, 0xff00, 0xff00);
        SceneWriter.toolbar(page.file("short.zip"), "NumOfButtons = 1\n" + SceneWriter.button("Move", "Action = 1", 40).trim(), "Move_off", green, "Move_on", green);
        page.applet.loadToolbar("short.zip");
        for (int i = 0; i < 100 && page.applet.inputController.toolbarUrl != null; i++)
            Thread.sleep(20);
        assertEquals(0xff00, page.pixel(165, 10));
        page.close();
        page = open("HideToolbar=true", "Toolbar=toolbar.zip");
        assertFalse(page.applet.getToolbarVisible());
        assertTrue(AppletTest.red(page.pixel(60, 4)));
        page.close();
    }

    /**
     * The error shows while the scene that follows it loads, and goes once it has loaded. The scene
     * comes through a pipe, so that its load ends while a frame draws the error, which is slow in
     * a font not drawn before.
     */
    @Test
    public void aMalformedToolbarIsReportedUntilTheSceneLoads() throws Exception {
        Page page = new Page();
        SceneWriter.toolbar(page.file("bad.zip"), "NumOfButtons = two\nEndOfFile\n");
        new ProcessBuilder("mkfifo", page.file("scene.3da").getPath()).start().waitFor();
        page.applet.setFont(new Font(Font.SERIF, Font.BOLD, 150));
        page.start("width=200", "height=150", "Source=scene.3da", "Toolbar=bad.zip");
        for (int i = 0; i < 2000 && (page.applet.statusMessage.length() == 0 || !page.applet.drawing); i++)
            Thread.sleep(1);
        assertEquals("Can't load toolbar: For input string: \"two\"", page.applet.statusMessage);
        DrawingTest.scene(1).shape(1, "Red", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end().end().save(page.file("scene.3da"));
        page.waitUntilLoaded();
        assertTrue(AppletTest.red(page.pixel(60, 4)));
        assertEquals(null, page.applet.statusMessage);
        page.close();
    }

    @Test
    public void theBadgeShowsWhileUnlicensedAndOpensTheLogPage() throws Exception {
        Page page = open();
        assertEquals(0xc00000, page.pixel(150, 140));
        page.mouse(MouseEvent.MOUSE_MOVED, 150, 140, 0);
        assertEquals("http://www.vendor.example/ (Unlicensed)", page.container.frame.getTitle());
        page.mouse(MouseEvent.MOUSE_PRESSED, 150, 140, 0);
        assertTrue(page.documents.get(0).startsWith("http://www.vendor.example/log.html?refer="));
        page.close();
    }
}
