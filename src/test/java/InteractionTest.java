/*
 * Tests how drags, clicks, arrow keys and state animations change the scene's transforms, mostly
 * on the scene that arm builds. Each test opens a page, sends mouse or key events or calls the
 * applet's methods, and then reads the fields of a TransformGroup. Tests that wait on the frame
 * loop or an animation sleep first, so their checks depend on real time passing.
 * restoreAllTransformsState puts the transforms back between steps, so each drag starts from the
 * state that was loaded.
 */
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import org.junit.Test;

/**
 * The mouse, the arrow keys and the animations, on a scene whose root holds the transform Arm,
 * with a state Up and the red Block in the middle of the view, and the Spinner, which turns its
 * Wheel about its pivot.
 */
public class InteractionTest {
    /**
     * With spinning false the Spinner's turn is all zeros, so nothing moves unless a test moves
     * it; true gives it a nonzero turn for the tests that need motion.
     */
    static SceneWriter arm(boolean spinning) throws Exception {
        return DrawingTest.scene(2)
                .node(3, 1).shorts(2, 3).text(3, "Arm").flag(11, true).text(12, "Up").floats(13, 0, 0, 1, 0.5F).floats(14, 0, 100, 0).end()
                .node(3, 2).shorts(2, 4).text(3, "Spinner").floats(6, 400, 0, 0).flag(9, true).floats(10, 0, spinning ? 1 : 0, 0, spinning ? 0.1F : 0).end()
                .shape(3, "Block", 3, false, 100, 0, 0, 0).floats(10, 1, 0, 0).end()
                .shape(4, "Wheel", 3, false, 50, 0, 0, 0).end();
    }

    static Page open(String... params) throws Exception {
        // The caller's parameters go after the three defaults, at index 3 on, so a test can add to
        // them.
        String[] all = new String[params.length + 3];
        System.arraycopy(params, 0, all, 3, params.length);
        all[0] = "AntiAliasMode=0";
        all[1] = "EventsFunction=onEvent";
        // The drag tests expect this selection, so a drag moves the Arm.
        all[2] = "DefaultSelectedTransform=Arm";
        return DrawingTest.open(arm(false), all);
    }

    static void drag(Page page, int dx, int dy, int modifiers) {
        // The press is at the centre of the view, over the Block.
        page.mouse(MOUSE_PRESSED, 100, 75, modifiers);
        // The halfway step makes two drag events, so code that reads the first step (such as the
        // axis lock) sees a real move; dx / 2 is integer division, so 21 gives 10.
        page.mouse(MOUSE_DRAGGED, 100 + dx / 2, 75 + dy / 2, modifiers);
        page.mouse(MOUSE_DRAGGED, 100 + dx, 75 + dy, modifiers);
        page.mouse(MOUSE_RELEASED, 100 + dx, 75 + dy, modifiers);
    }

    static TransformGroup arm(Page page) {
        // The first group the scene file declares; in the camera test that is Rig, not Arm.
        return (TransformGroup) page.applet.scene.groups.get(0);
    }

    @Test
    public void aDragMovesOrTurnsTheSelectionByTheMouseActionAndShiftSwapsThem() throws Exception {
        Page page = open("DefaultMouseAction=1");
        drag(page, 20, 0, 0);
        // 20 pixels at 1600 in front of a focal length of 643.
        assertEquals(20 * 1600 / 643.0F, arm(page).origin[0], 0.5F);
        assertEquals(0.0F, arm(page).rotation[3], 0.0F);
        // Shift turns the Arm instead of moving it.
        drag(page, 0, 20, InputEvent.SHIFT_DOWN_MASK);
        // 70 pixels a radian, about the screen's x axis.
        assertEquals(20 / 70.0F, arm(page).rotation[3], 0.01F);
        assertEquals(1.0F, Math.abs(arm(page).rotation[0]), 0.01F);
        // Puts the Arm back to its loaded state, so the mode 3 check starts with no turn.
        page.applet.restoreAllTransformsState();
        page.applet.setMouseAction(3);
        drag(page, 20, 0, 0);
        // Mode 3 turns about the screen's z axis.
        assertEquals(20 / 70.0F, arm(page).rotation[3], 0.01F);
        assertEquals(1.0F, Math.abs(arm(page).rotation[2]), 0.01F);
        page.close();
    }

    @Test
    public void mouseDisableAndMetaKeepOneAxis() throws Exception {
        // MouseDisable=2 blocks the horizontal move.
        Page page = open("DefaultMouseAction=1", "MouseDisable=2");
        drag(page, 20, 0, 0);
        assertEquals(0.0F, arm(page).origin[0], 0.0F);
        page.applet.setMouseDisable(0);
        page.mouse(MOUSE_PRESSED, 100, 75, InputEvent.META_DOWN_MASK);
        // This first step, 10 across and 1 down, is mostly horizontal, so meta fixes the move to
        // x.
        page.mouse(MOUSE_DRAGGED, 110, 76, InputEvent.META_DOWN_MASK);
        // The 19 pixels down that follow leave y alone, while the 10 across give about 10 × 1600 /
        // 643 ≈ 24.9, which is more than 20.
        page.mouse(MOUSE_DRAGGED, 110, 95, InputEvent.META_DOWN_MASK);
        assertEquals(0.0F, arm(page).origin[1], 0.0F);
        assertTrue(arm(page).origin[0] > 20);
        page.close();
    }

    @Test
    public void aClickPicksTheShapeAndTheSelectableTransformAndTellsThePage() throws Exception {
        Page page = open("SelectShapeByClick=true", "SelectTransformByClick=true", "DefaultSelectedTransform=Spinner");
        // (90, 80) is on the Block, which spans the middle 80 pixels because its half size is 100.
        page.mouse(MOUSE_PRESSED, 90, 80, 0);
        assertEquals(0, page.applet.getSelectedShape());
        assertEquals(0, page.applet.getSelectedTransform());
        // The page gets the events through the onEvent function that open names.
        assertTrue(page.printed.toString().contains("onEvent[1, 0, -1, null]"));
        assertTrue(page.printed.toString().contains("onEvent[2, 0, 1, null]"));
        // A click on empty space clears both selections to -1.
        page.mouse(MOUSE_PRESSED, 10, 10, 0);
        assertEquals(-1, page.applet.getSelectedShape());
        assertEquals(-1, page.applet.getSelectedTransform());
        page.close();
    }

    @Test
    public void aPivotTransformSpinsAndADragTurnsItsPivot() throws Exception {
        Page page = DrawingTest.open(arm(true), "DefaultSelectedTransform=Spinner");
        // A copy of the Arm's turn, to show later that the drag left it as it was.
        float[] before = arm(page).rotation.clone();
        TransformGroup spinner = (TransformGroup) page.applet.scene.groups.get(1);
        float turned = spinner.rotation[3];
        // The spin goes on in the frame loop, so the Spinner's angle has changed by the time this
        // check runs.
        Thread.sleep(300);
        assertTrue(spinner.rotation[3] != turned);
        page.mouse(MOUSE_PRESSED, 100, 75, 0);
        page.mouse(MOUSE_DRAGGED, 130, 75, 0);
        // A drag with the pivot on sets the pivot's turn, 1500 pixels a radian.
        assertEquals(30 / 1500.0F, spinner.pivotRotation[3], 0.001F);
        assertArrayEquals(before, arm(page).rotation, 0.0F);
        page.close();
    }

    @Test
    public void withTheCameraInTheSelectionTheControllerTypeSetsTheDirections() throws Exception {
        // The camera Eye hangs under the transform Rig, 1000 in front of the Block.
        Page page = DrawingTest.open(new SceneWriter().shorts(4, 5).end().node(3, 0).shorts(2, 1, 3).end()
                .node(3, 1).shorts(2, 5).text(3, "Rig").end()
                .node(2, 5).floats(1, 1).floats(2, 0, 1, 0, 0).floats(3, 0, 0, 1000).text(5, "Eye").end()
                .shape(3, "Block", 3, false, 100, 0, 0, 0).end(), "DefaultSelectedTransform=Rig", "DefaultMouseAction=1", "CameraControllerType=1");
        drag(page, 20, 0, 0);
        // Controller type 1 moves the Rig against the drag, and type 2 moves it with the drag.
        assertTrue(arm(page).origin[0] < -10);
        page.applet.restoreAllTransformsState();
        page.applet.setCameraControllerType(2);
        drag(page, 20, 0, 0);
        assertTrue(arm(page).origin[0] > 10);
        page.applet.restoreAllTransformsState();
        page.applet.setCameraControllerType(0);
        drag(page, 20, 0, 0);
        // With type 0 the drag turns the Rig instead of moving it.
        assertEquals(0.0F, arm(page).origin[0], 0.0F);
        assertEquals(20 / 70.0F, arm(page).rotation[3], 0.01F);
        // A click on empty space clears the selection; an arrow key then moves nothing, and the
        // frame loop goes on.
        page.applet.setSelectTransformByClick(true);
        page.mouse(MOUSE_PRESSED, 5, 5, 0);
        page.mouse(MOUSE_RELEASED, 5, 5, 0);
        // There is no selection now, so the key has nothing to move.
        page.applet.dispatchEvent(new KeyEvent(page.applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
        Thread.sleep(200);
        // The loop thread is still running, so the key press with no selection did not end it.
        assertTrue(page.applet.animationThread.isAlive());
        page.close();
    }

    @Test
    public void theBalancedControllerTurnsAPivotTransformAboutItsPivotAndItsAxis() throws Exception {
        Page page = DrawingTest.open(arm(false), "DefaultSelectedTransform=Spinner", "BalancedObjectController=true");
        TransformGroup spinner = (TransformGroup) page.applet.scene.groups.get(1);
        page.mouse(MOUSE_PRESSED, 100, 75, 0);
        // A drag of 30 across and 20 down: the horizontal part sets the pivot turn and the
        // vertical part turns the Spinner itself.
        page.mouse(MOUSE_DRAGGED, 115, 85, 0);
        page.mouse(MOUSE_DRAGGED, 130, 95, 0);
        assertEquals(30 / 1500.0F, spinner.pivotRotation[3], 0.001F);
        // The vertical drag turns the transform itself about the screen's x axis.
        assertTrue(Math.abs(spinner.rotation[0]) > 0.8F);
        page.close();
    }

    @Test
    public void anArrowKeyMovesTheSelectionWhileHeld() throws Exception {
        Page page = open("DefaultMouseAction=1");
        page.applet.dispatchEvent(new KeyEvent(page.applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
        // The key is held for 300 ms, long enough to move the Arm more than 20.
        Thread.sleep(300);
        page.applet.dispatchEvent(new KeyEvent(page.applet, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
        // After the release and 100 ms to settle, the next 200 ms must bring no more movement.
        Thread.sleep(100);
        float moved = arm(page).origin[0];
        assertTrue(moved > 20);
        Thread.sleep(200);
        assertEquals(moved, arm(page).origin[0], 0.0F);
        page.close();
    }

    @Test
    public void goToStateAnimatesToTheStateAndSavedStatesComeBack() throws Exception {
        Page page = open();
        // The 500 ms wait below is longer than the 200 passed here, so the animation has ended and
        // the Arm holds the values of Up exactly.
        page.applet.goToState("Up", 200);
        Thread.sleep(500);
        assertArrayEquals(new float[] {0, 0, 1, 0.5F}, arm(page).rotation, 0.001F);
        assertArrayEquals(new float[] {0, 100, 0}, arm(page).origin, 0.001F);
        page.applet.restoreAllTransformsState();
        assertArrayEquals(new float[] {0, 0, 0}, arm(page).origin, 0.0F);
        page.applet.setPos(0, 50, 0);
        // Saves the state after setPos; the addPos that follows adds 10 to x.
        page.applet.setOriginalTransformState();
        page.applet.addPos(10, 0, 0);
        page.applet.restoreOriginalTransformState();
        // The restore undoes the addPos, so x is back at 0.
        assertArrayEquals(new float[] {0, -50, 0}, arm(page).origin, 0.001F);
        page.close();
    }
}
