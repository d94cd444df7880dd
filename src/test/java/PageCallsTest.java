/*
 * Checks the methods a page script calls on the applet. Each test opens a scene through Page and
 * calls counters, name lookups, selectors, setters and insert or delete. It then checks indices,
 * node fields, pixels from Page.pixel, or the onEvent lines caught in Page.printed, where Page
 * sends System.out. Every test closes its page last.
 */
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The calls a page's script makes on the applet.
 */
public class PageCallsTest {
    @Test
    public void countsNamesAndSelectionsByIndexAndName() throws Exception {
        Page page = new Page();
        // Writes sample.3da into the page's temporary folder, which Page.start makes the document
        // base, so Source=sample.3da finds it.
        SceneWriter.main(new String[] {page.folder.getPath()});
        page.open("Source=sample.3da", "DefaultCamera=Front", "DefaultSelectedObject=Glass", "UserAxisTransform=Spinner");
        Applet3da applet = page.applet;
        // The sample has three group nodes, yet the count is 2, the root left out.
        assertEquals(4, applet.getNumberOfShapes());
        assertEquals(2, applet.getNumberOfTransforms());
        assertEquals(1, applet.getNumberOfCameras());
        // Shapes keep file order: Block 0, Glass 1, Frame 2, Picture 3.
        assertEquals("Picture", applet.getObjectName(3));
        assertEquals("Spinner", applet.getTransformName(1));
        assertEquals("Front", applet.getCameraName(0));
        // Past the last index a camera name reads "None", while getShapeName(4) below returns
        // null.
        assertEquals("None", applet.getCameraName(1));
        assertNull(applet.getShapeName(4));
        // Glass is the second child of Arm, the selected transform 0, so its object index is 1.
        assertEquals(1, applet.getSelectedObject());
        assertEquals(0, applet.getSelectedTransform());
        assertEquals(0, applet.getSelectedCamera());
        assertEquals(1, applet.getUserAxisTransform());
        applet.setSelectedShapeByName("Picture");
        assertEquals(3, applet.getSelectedShape());
        // Picture hangs under the root, not under the selected transform.
        assertEquals(-1, applet.getSelectedObject());
        // An unknown name does not leave Arm selected; the selection becomes -1.
        applet.setSelectedTransformByName("Nothing");
        assertEquals(-1, applet.getSelectedTransform());
        page.close();
    }

    @Test
    public void shapePropertiesChangeTheFrame() throws Exception {
        Page page = DrawingTest.open(DrawingTest.scene(1).shape(1, "Red", 3, true, 200, 0, 0, 0).floats(10, 1, 0, 0).end(),
                "AntiAliasMode=0", "DefaultSelectedShape=Red");
        // DefaultSelectedShape=Red makes the setters act on this shape; blue 255 reads back as
        // 0xfe at the centre.
        page.applet.setDiffuseColor(0, 0, 255);
        assertEquals(0xfe, page.pixel(100, 75));
        page.applet.setTransparency(40);
        assertEquals(40, page.applet.getTransparency());
        // 40 percent of the white behind shows through.
        assertEquals(101, page.pixel(100, 75) >> 16);
        page.applet.setVisible(false);
        assertEquals(0xffffff, page.pixel(100, 75));
        page.close();
    }

    @Test
    public void transformsMoveTurnAndScaleFromThePage() throws Exception {
        Page page = InteractionTest.open();
        TransformGroup arm = InteractionTest.arm(page);
        assertEquals(0xffffff, page.pixel(20, 75));
        // At (20, 75) the arm's shape is not drawn at first; doubling its scale reaches that
        // pixel.
        page.applet.setScale(2, 2, 2);
        assertTrue(AppletTest.red(page.pixel(20, 75)));
        // Angles go in as degrees and are kept in radians in rotation[3]: 90 gives π/2, and
        // addRotAng of 90 more gives π.
        page.applet.setRotAng(0, 0, 90);
        assertEquals(Math.PI / 2, arm.rotation[3], 0.001);
        page.applet.addRotAng(0, 0, 90);
        assertEquals(Math.PI, arm.rotation[3], 0.001);
        page.applet.setSelfRotAng(0, 90, 0);
        assertEquals(Math.PI / 2, arm.pivotRotation[3], 0.001);
        page.applet.addPos(10, 20, 0);
        // The page's y of 20 shows up as -20 in the arm's origin.
        assertArrayEquals(new float[] {10, -20, 0}, arm.origin, 0.001F);
        page.close();
    }

    @Test
    public void objectsOfEachKindAreInsertedByNameAndDeleted() throws Exception {
        Page page = InteractionTest.open();
        SceneWriter.main(new String[] {page.folder.getPath()});
        Applet3da applet = page.applet;
        applet.insertObject("sample.3da", "Glass");
        assertEquals(3, applet.getNumberOfShapes());
        // The insert is printed as an onEvent call, so it is found in Page.printed.
        assertTrue(page.printed.toString().contains("onEvent[4, null, null, null]"));
        applet.insertObject("sample.3da", "Spinner");
        // Spinner comes with its Frame box, so the shape count rises from 3 to 4 as well.
        assertEquals(3, applet.getNumberOfTransforms());
        assertEquals(4, applet.getNumberOfShapes());
        applet.insertObject("sample.3da", "Front");
        assertEquals(1, applet.getNumberOfCameras());
        applet.insertObject("sample.3da", "Sun");
        // The scene's own light takes the place of the default one.
        assertEquals("[Sun]", applet.scene.lights.toString());
        applet.insertObject("sample.3da", "Nothing");
        assertEquals("Can't find object: Nothing", page.container.frame.getTitle());
        applet.setSelectedShapeByName("Glass");
        applet.deleteShape();
        assertEquals(3, applet.getNumberOfShapes());
        applet.setSelectedTransformByName("Arm");
        applet.deleteTransform();
        assertEquals(1, applet.getNumberOfTransforms());
        // With Arm deleted, Wheel is all that scene.polygons holds.
        assertEquals("[Wheel]", applet.scene.polygons.toString());
        page.close();
    }

    @Test
    public void noRedrawHoldsFramesNoUiIgnoresTheMouseAndTheDebugLogIsKept() throws Exception {
        Page page = InteractionTest.open("DefaultMouseAction=1", "NoUI=true");
        page.mouse(MOUSE_PRESSED, 100, 75, 0);
        page.mouse(MOUSE_DRAGGED, 120, 75, 0);
        // With NoUI the press and 20-pixel drag under mouse action 1 leave the arm's origin x at
        // 0.
        assertEquals(0.0F, InteractionTest.arm(page).origin[0], 0.0F);
        page.applet.setNoRedraw(true);
        page.applet.setSelectedShape(0);
        page.applet.setDiffuseColor(0, 0, 255);
        Renderer3D renderer = page.applet.renderer;
        // The frame buffer is read directly, not through Page.pixel, so no frame is forced; with
        // NoRedraw it stays red after the colour change, and turning NoRedraw off redraws at once
        // as 0xfe blue.
        assertTrue(AppletTest.red(renderer.frameBuffer[100 + 75 * renderer.baseWidth] & 0xffffff));
        page.applet.setNoRedraw(false);
        assertEquals(0xfe, renderer.frameBuffer[100 + 75 * renderer.baseWidth] & 0xffffff);
        // The debug log keeps the loader's message until delDebugOut empties it.
        assertTrue(page.applet.getDebugOut().contains("3da file loaded"));
        page.applet.delDebugOut();
        assertEquals("", page.applet.getDebugOut());
        page.close();
    }
}
