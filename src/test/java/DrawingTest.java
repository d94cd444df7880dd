import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import org.junit.Test;

/**
 * Drawing a frame, read off its pixels: the default view puts the root at 1600 in front of the
 * eye, where a square of half size 200 spans the middle 160 pixels of the 200 × 150 applet.
 */
public class DrawingTest {
    static final int WHITE = 0xffffff;

    /**
     * A scene whose root holds the shapes and lights with ids 1 to count.
     */
    static SceneWriter scene(int count) throws Exception {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++)
            ids[i] = i + 1;
        return new SceneWriter().end().node(3, 0).shorts(2, ids).end();
    }

    static Page open(SceneWriter scene, String... params) throws Exception {
        return new Page().open(scene, params);
    }

    /**
     * Whether row 75 holds a pixel between white and the red square: an anti-aliased edge.
     */
    static boolean blendedEdge(Page page) throws Exception {
        page.pixel(0, 0);
        for (int x = 0; x < 200; x++) {
            int green = page.applet.renderer.frameBuffer[x + 75 * page.applet.renderer.baseWidth] >> 8 & 255;
            if (green > 20 && green < 235)
                return true;
        }
        return false;
    }

    @Test
    public void flatFacesAreLitByTheVisibleLightsAndTheNearerFaceWins() throws Exception {
        Page page = open(scene(4)
                .shape(1, "Near", 3, true, 100, 0, 0, 100).floats(10, 0, 1, 0).end()
                .shape(2, "Far", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end()
                .node(4, 3).flag(1, true).floats(2, 255, 255, 255).floats(3, 1, 0, 1).end()
                .node(4, 4).flag(1, false).floats(2, 0, 0, 255).floats(3, 0, 0, 1).end(), "AntiAliasMode=0");
        // One light at 45 degrees: 255 × cos 45 = 180.
        assertEquals(180 << 8, page.pixel(100, 75));
        assertEquals(180 << 16, page.pixel(30, 75));
        assertEquals(WHITE, page.pixel(5, 5));
        page.close();
    }

    @Test
    public void aFloorReachingBehindTheEyeIsClippedAtTheNearPlane() throws Exception {
        // 200 below the eye, from 2600 in front of it to 200 behind it.
        Page page = open(scene(1).node(1, 1).text(5, "Floor").ints(20, 3).floats(10, 1, 0, 0)
                .floats(1, -400, -200, -1000, -400, -200, 1800, 400, -200, 1800, 400, -200, -1000).ints(2, 0, 1, 2, 0, 2, 3).end(), "AntiAliasMode=0");
        // Lit faintly: the light at the eye grazes the floor.
        assertEquals(0, page.pixel(100, 140) & 0xffff);
        assertTrue(page.pixel(100, 140) > 0x100000 && page.pixel(5, 149) > 0x100000 && (page.pixel(5, 149) & 0xffff) == 0);
        assertEquals(WHITE, page.pixel(100, 100));
        page.close();
    }

    @Test
    public void aWireframeShapeDrawsItsEdgesOnly() throws Exception {
        Page page = open(scene(1).shape(1, "Frame", 4, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end(), "AntiAliasMode=0");
        assertEquals(0xff0000, page.pixel(19, 75));
        assertEquals(WHITE, page.pixel(100, 60));
        // Depth runs the whole way along a slanted edge: from 1000 to 2000 away, the last pixel
        // drawn is nearly 2000 away.
        Renderer3D renderer = page.applet.renderer;
        Arrays.fill(renderer.depthBuffer, Integer.MIN_VALUE);
        Rasterizer.drawEdge(new float[] {0, 0, -1000}, new float[] {200, -200, -2000}, 0, renderer);
        int farthest = 0;
        for (int depth : renderer.depthBuffer)
            if (depth != Integer.MIN_VALUE)
                farthest = Math.min(farthest, depth);
        assertEquals(-2000, farthest / 65536.0F, 30);
        page.close();
    }

    @Test
    public void aTransparentShapeShowsWhatIsBehindIt() throws Exception {
        Page page = open(scene(2)
                .shape(1, "Glass", 3, true, 100, 0, 0, 100).floats(10, 0, 0, 1).ints(22, 128).end()
                .shape(2, "Wall", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end(), "AntiAliasMode=0");
        int pixel = page.pixel(100, 75);
        assertTrue(Integer.toHexString(pixel), Math.abs((pixel >> 16) - 127) < 3 && Math.abs((pixel & 255) - 127) < 3);
        assertTrue(AppletTest.red(page.pixel(30, 75)));
        page.close();
    }

    @Test
    public void aBackFaceIsSkippedWithHiddenFaceRemovalAndLitWhenDoubleSided() throws Exception {
        // The corners run clockwise, so the square faces away from the eye.
        Page page = open(scene(1).shape(1, "Back", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).ints(2, 0, 2, 1, 0, 3, 2).end(), "AntiAliasMode=0");
        assertEquals(WHITE, page.pixel(100, 75));
        page.applet.setSelectedShape(0);
        page.applet.setHFR(false);
        page.applet.setDoubleSided(true);
        assertTrue(AppletTest.red(page.pixel(100, 75)));
        page.close();
    }

    @Test
    public void antiAliasingSmoothsIdleFramesInModeOneAndEveryFrameInModeTwo() throws Exception {
        Page page = open(scene(1).shape(1, "Red", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end(), "AntiAliasMode=1");
        assertTrue(blendedEdge(page));
        page.mouse(MouseEvent.MOUSE_PRESSED, 100, 30, 0);
        assertFalse(blendedEdge(page));
        page.applet.setAntiAliasMode(2);
        assertTrue(blendedEdge(page));
        page.applet.setAntiAliasMode(0);
        assertFalse(blendedEdge(page));
        page.close();
    }

    @Test
    public void whileDraggingModeOneDrawsWireframeAndModeTwoFillsFlat() throws Exception {
        Page page = open(scene(2)
                .shape(1, "Solid", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end()
                .shape(2, "Frame", 4, true, 50, 0, 0, 100).floats(10, 0, 0, 1).end(), "AntiAliasMode=0", "OnDragMode=1");
        assertTrue(AppletTest.red(page.pixel(100, 30)) && AppletTest.red(page.pixel(100, 65)));
        page.mouse(MouseEvent.MOUSE_PRESSED, 100, 30, 0);
        assertEquals(WHITE, page.pixel(100, 30));
        page.applet.setOnDragMode(2);
        assertTrue(AppletTest.red(page.pixel(100, 30)) && page.pixel(100, 65) > 0xf0 && page.pixel(100, 65) < 0x100);
        page.mouse(MouseEvent.MOUSE_RELEASED, 100, 30, 0);
        assertTrue(AppletTest.red(page.pixel(100, 65)));
        page.close();
    }
}
