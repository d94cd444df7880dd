/*
 * Turns mouse, keyboard and focus events into edits of a 3D scene's selected transform group, and
 * into clicks on a toolbar loaded from a zip archive. handleEvent dispatches each event. A press
 * (onMousePress) first offers the click to the toolbar and the license bitmap, then picks a face,
 * snapshots the selection's pose with updateView and anchors lastMousePoint. onMouseDrag and
 * nudgeView then turn pixel deltas into moveView translations or rotations applied to that
 * snapshot. loadToolbar reads the toolbar either inline or on a thread started by openToolbar, and
 * publishes it to toolbarButtons only when the whole archive parsed. The drag fields are shared
 * state, so updateView must run before moveView whenever the pose should be re-based.
 */
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ToolbarController implements Runnable {
    /**
     * Holds the message of the last toolbar load failure, or the exception's class name when that
     * message was null; loadToolbar sets it.
     */
    public String lastError = new String();
    public boolean hasFocus;
    /**
     * True when the active camera is the selection or lies below it; recomputed by updateView and
     * set false there when nothing is selected.
     */
    public boolean cameraSelected;

    public Renderer3D scene;
    public Scene project;

    public Applet3da applet;
    /**
     * Bitmap that is hit-tested and refreshed as its own clickable area; clicks on it open a log
     * page built in handleButtonClick instead of running a toolbar action.
     */
    public Bitmap licenseChecker;
    public String statusText;
    public boolean cursorIsHand = false;
    public boolean disabled;

    /**
     * Non-null while a toolbar load is pending or running; openToolbar ignores new requests until
     * loadToolbar clears it at its end, on success or failure.
     */
    public String toolbarUrl = null;
    public Thread loaderThread;

    public ToolbarButton toolbarButtons[];
    public boolean buttonsEnabled;

    public int cameraControllerType = 0, defaultMouseAction = 0;
    /**
     * actionMode decides what a plain drag does: 0 and 3 rotate, the others translate, and 0 and 1
     * use the X/Y mapping. dragAxisLock 1 drops vertical motion and 2 drops horizontal motion.
     * metaDragAxis stays 0 until the first meta drag after a press fixes it to 1 (horizontal) or 2
     * (vertical).
     */
    public int actionMode = 0, dragAxisLock = 0, metaDragAxis = 0;

    public boolean dragActive;
    /**
     * Anchor for drag deltas; onMousePress sets it to the press point, and onMouseDrag moves it
     * only on the paths that also re-snapshot the pose.
     */
    public Point lastMousePoint = new Point(0, 0);

    public boolean shiftDown, controlDown, metaDown;

    public TransformGroup defaultSelectedTransform, selectedObject, userAxisTransform;
    public SceneObject defaultSelectedShape, selectedShape;

    /**
     * Snapshot of the selection's pose taken by updateView. moveView always builds the new pose
     * from these rather than from the live values, so repeated moveView calls without updateView
     * replace each other instead of accumulating.
     */
    public float[][] viewMatrix, inverseViewMatrix;
    public float[] viewPosition = new float[3];
    public float[] viewOrientation = new float[4];
    public float[] viewPivotRotation = new float[4];
    /**
     * Negative depth scale for translations: minus the larger of |transformMatrix[3][2]| and 30,
     * lowered to at most minus sceneSize when the camera is selected.
     */
    public float viewDistance;

    /**
     * Set by onKeyPress for an arrow key and cleared by clearPendingKey when the same key is
     * released; nudgeView acts only while it is set.
     */
    public boolean keyPending;
    public int pendingKeyCode;

    /**
     * Applies a screen-space shift to selectedObject starting from the pose captured by updateView
     * (viewPosition, viewOrientation, viewPivotRotation), never from the live pose. Callers that
     * want per-event steps call updateView first; callers that skip it pass the total shift since
     * the last snapshot.
     */
    private final void moveView(int xShift, int yShift, int zShift,
                                boolean freeRotation, boolean pivotRotation, boolean mayaLike) {
        // Pixel shifts are scaled by depth over focal length, so the object moves about as far as
        // the pointer does on screen. Example: xShift 10, focalX 500 and viewDistance -30 give 10
        // / 500 * 30 = 0.6 units.
        if (!freeRotation) {
            // Here we move the selected object
            float[] correction = new float[3];
            correction[0] = xShift / scene.focalX * -viewDistance;
            correction[1] = yShift / scene.focalY * -viewDistance;
            correction[2] = zShift / scene.focalY * -viewDistance;
            // The correction is built in the view frame and mapped through the parent's view
            // transform, so it can be added to the origin in the parent's coordinates.
            correction = transformVector(selectedObject, correction);
            // The new origin is the snapshot position plus the correction, so the shift is
            // measured from the snapshot, not from the last event.
            selectedObject.origin = Renderer3D.addVectors(viewPosition, correction);
            return;
        }

        // Here we rotate the selected object
        if (pivotRotation) {
            // rotation about the pivot, with a finer step
            if (!mayaLike) {
                // 1500 pixels give one radian about the pivot, so a 30-pixel drag turns 0.02
                // radians; the result replaces pivotRotation, composed onto the snapshot's pivot
                // rotation.
                float[] rotation = buildRotation(xShift / 1500.0F, yShift / 1500.0F, zShift / 1500.0F, viewMatrix);
                selectedObject.pivotRotation = Renderer3D.combineRotations(viewPivotRotation, rotation);
                return;
            }
            // inverseViewMatrix is only set by updateView for the balanced controller; every call
            // with mayaLike set comes from the balanced controller's branch of onMouseDrag.
            float[] rotation = buildRotation(xShift / 1500.0F, yShift / 1500.0F, zShift / 1500.0F, inverseViewMatrix);
            selectedObject.pivotRotation = Renderer3D.combineRotations(viewPivotRotation, rotation);
            return;
        }

        // Free rotation uses 70 pixels per radian, so a 35-pixel drag turns 0.5 radians.
        float k = 70;
        // all three axes in the view frame
        if (!mayaLike) {
            float[] rotation = buildRotation(xShift / k, yShift / k, zShift / k, viewMatrix);
            selectedObject.rotation = Renderer3D.combineRotations(viewOrientation, rotation);
        } else {
            // X rotation in the view frame, then Y and Z rotation in the second frame
            float[] rotation1 = buildRotation(xShift / k,
                    0, 0, viewMatrix);
            // X is applied first in the view frame; Y and Z are then applied in
            // inverseViewMatrix's frame, chained onto that intermediate result rather than onto
            // the snapshot.
            selectedObject.rotation = Renderer3D.combineRotations(viewOrientation, rotation1);

            float[] rotation2 = buildRotation(0, yShift / k,
                    zShift / k, inverseViewMatrix);
            selectedObject.rotation = Renderer3D.combineRotations(selectedObject.rotation, rotation2);
        }
    }

    /**
     * Maps a vector through the view transform of the object's parent, the frame its origin is
     * stored in.
     */
    public final float[] transformVector(TransformGroup object, float vector[]) {
        float[][] cumulative = getViewTransform(object.parent);
        return Renderer3D.transformPoint(vector, cumulative);
    }

    /**
     * Throws NumberFormatException when the value is not a plain integer; loadToolbar turns that
     * into a failed load.
     */
    private final int readIntValue(String buffer, String value) {
        String s = readValue(buffer, value);
        return Integer.parseInt(s);
    }

    /*
        Returns the trimmed rest of a toolbar config line, starting one
        character before the end of the given key.
    */
    private final String readValue(String buffer, String value) {
        // Example: key "NumOfButtons = " has 15 characters, so the line "NumOfButtons = 4\n" gives
        // substring(14) = " 4\n", and trim leaves "4". The extra character taken is the key's
        // trailing space, which trim removes.
        int valIndex = value.length();
        String result = buffer.substring(valIndex - 1).trim();
        return result;
    }

    private final Point parsePoint(String parsedLine, String prefix) {
        String buffer;
        buffer = readValue(parsedLine, prefix);

        int xpos = 0, ypos = 0;
        // Expects "x,y" after the key, so "OffSize = 32,24" gives Point(32, 24). A missing comma
        // makes indexOf return -1 and substring throw, and spaces around a number make parseInt
        // throw; either one fails the toolbar load.
        int z = buffer.indexOf(',');
        String x = buffer.substring(0, z);
        String y = buffer.substring(z + 1);
        xpos = Integer.parseInt(x);
        ypos = Integer.parseInt(y);

        return new Point(xpos, ypos);
    }

    public ToolbarController(Renderer3D view, Applet3da applet) {
        super();
        this.applet = applet;
        this.scene = view;
        // The license bitmap is created once here and kept for the controller's lifetime;
        // resetButtons and refreshLicenseState work on this instance.
        this.licenseChecker = new Bitmap(scene, "http://www.vendor.example/");
    }

    /**
     * Re-derives selection from actionMode: every button is cleared, then each button whose action
     * equals actionMode is marked. Several buttons sharing an action all light up, and link
     * buttons (action -1) never do.
     */
    public final void refreshButtonStates() {
        if (this.toolbarButtons == null) return;
        for (int p = 0; p < toolbarButtons.length; p++) toolbarButtons[p].selected = false;
        for (int p = 0; p < toolbarButtons.length; p++) {
            if (toolbarButtons[p].action == -1) continue;
            if (toolbarButtons[p].action != actionMode) continue;
            toolbarButtons[p].selected = true;
        }
    }

    public final void refreshLicenseState() {
        if (buttonsEnabled && this.toolbarButtons != null) {
            for (int p = 0; p < toolbarButtons.length; p++) toolbarButtons[p].refresh();
        }
        // The license bitmap is refreshed unless a project exists with licenseStatus 1 and
        // smoothShading off, the same test that makes it hit-testable in updateHover and
        // handleButtonClick. It is flagged unlicensed when there is no project or licenseStatus is
        // -1.
        if (this.project == null || this.project.licenseStatus != 1 || this.project.smoothShading) {
            licenseChecker.unlicensed = this.project == null || this.project.licenseStatus == -1;
            licenseChecker.refresh();
        }
    }

    public final int onMouseMove(int x, int y) {
        this.updateHover(x, y);
        return -1;
    }

    public final void updateHover(int x, int y) {
        // Cleared first, so a point over nothing leaves no status text.
        this.statusText = null;

        if ((this.project == null || this.project.licenseStatus != 1 || this.project.smoothShading) &&
                licenseChecker.hitTest(x, y)) {
            if (this.applet != null) {
                // The hand cursor is shown only when licenseStatus is not 1 or clearBackground is
                // set; if setCursor fails, cursorIsHand keeps its old value.
                if (this.project == null || this.project.licenseStatus != 1 || this.project.clearBackground) {
                    try {
                        applet.setCursor(new Cursor(Cursor.HAND_CURSOR));
                        cursorIsHand = true;
                    } catch (Exception ignored) {
                    }
                }
            }
            // The status reads Licensed for any existing project whose status is not -1, including
            // 0 and other values.
            if (this.project != null && this.project.licenseStatus != -1) {
                this.statusText = licenseChecker.baseUrl + " (Licensed)";
            } else {
                this.statusText = licenseChecker.baseUrl + " (Unlicensed)";
            }
            return;
        }

        if (buttonsEnabled && this.toolbarButtons != null) {
            for (int p = 0; p < toolbarButtons.length; p++) {
                if (toolbarButtons[p].contains(x, y)) {
                    // Only link buttons (action -1) get a hand cursor, but any hovered button puts
                    // its label in the status text.
                    if (toolbarButtons[p].action == -1 && applet != null) {
                        try {
                            applet.setCursor(new Cursor(Cursor.HAND_CURSOR));
                            cursorIsHand = true;
                        } catch (Exception ignored) {
                        }
                    }
                    this.statusText = toolbarButtons[p].label;
                    return;
                }
            }
        }

        // The cursor is reset only when this controller set the hand, so a plain move does not
        // call setCursor every time.
        if (this.cursorIsHand) {
            try {
                applet.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                cursorIsHand = false;
            } catch (Exception ignored) {
            }
        }
    }

    public final void nudgeView() {
        int deltaX = 0;
        int deltaY = 0;

        if (!this.keyPending) return;

        // Re-snapshots the pose and parks the anchor at (0, 0), so the absolute deltaX and deltaY
        // passed to onMouseDrag below arrive as deltas from the anchor. Each call is therefore a
        // fresh 10-pixel step.
        updateView();
        lastMousePoint.move(deltaX, deltaY);

        // DOWN and RIGHT are positive, matching screen coordinates where y grows downward; any
        // other code leaves both deltas at 0.
        switch (pendingKeyCode) {
            case Event.DOWN:
                deltaY = deltaY + 10;
                break;
            case Event.UP:
                deltaY = deltaY - 10;
                break;
            case Event.LEFT:
                deltaX = deltaX - 10;
                break;
            case Event.RIGHT:
                deltaX = deltaX + 10;
                break;
        }

        if (!this.cameraSelected || this.cameraControllerType != 0) {
            // dragActive is raised only around the call because onMouseDrag returns at once
            // without it. shiftDown and controlDown already hold the modifiers from onKeyPress, so
            // onMouseDrag sees no modifier change.
            dragActive = true;
            onMouseDrag(deltaX, deltaY, shiftDown, controlDown, metaDown);
            dragActive = false;

        } else {
            // Camera controller 0 path: control rotates, shift translates in the view plane, and
            // plain arrows dolly along view Z and then turn about view Y.
            if (controlDown) {
                moveView(deltaY, 0, -deltaX, true, selectedObject.pivotEnabled, false);
            } else if (shiftDown) {
                moveView(deltaX, -deltaY, 0, false, selectedObject.pivotEnabled, false);
            } else {
                moveView(0, 0, deltaY, false, selectedObject.pivotEnabled, false);
                moveView(0, -deltaX, 0, true, selectedObject.pivotEnabled, false);
            }

        }
    }

    public final boolean handleButtonClick(int pX, int pY) {
        // By Java precedence this reads as (licensed project with smoothShading off) or (point
        // misses the license bitmap), so toolbar buttons are checked whenever the license bitmap
        // is not active or not hit.
        if (this.project != null && this.project.licenseStatus == 1 &&
                !this.project.smoothShading || !licenseChecker.hitTest(pX, pY)) {
            if (buttonsEnabled && this.toolbarButtons != null) {
                for (int p = 0; p < this.toolbarButtons.length; p++) {
                    if (toolbarButtons[p].contains(pX, pY)) {
                        // An action button becomes the only selected one and sets actionMode. A
                        // link button (action -1) opens its link in a new window and leaves the
                        // selection unchanged; URL or browser failures are ignored.
                        if (toolbarButtons[p].action != -1) {
                            for (int q = 0; q < this.toolbarButtons.length; q = q + 1) {
                                this.toolbarButtons[q].selected = false;
                            }
                            this.toolbarButtons[p].selected = true;
                            this.actionMode = toolbarButtons[p].action;
                        } else {
                            if (applet != null) {
                                try {
                                    if (this.toolbarButtons[p].link != null) {
                                        URL url = new URL(this.toolbarButtons[p].link);
                                        applet.getAppletContext().showDocument(url, "_blank");
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // The host is told of every button click, action or link, with the button
                        // index and label.
                        scene.host.SendEvent(3, p, this.toolbarButtons[p].label, null);
                        return true;
                    }
                }
                // A click outside every button returns false, so onMousePress goes on to picking
                // and dragging.
                return false;
            }
            return false;
        }

        // Reached only when the license bitmap was hit. The method returns true whether or not a
        // page opens, so such clicks never start a drag.
        if (applet != null && (this.project == null || project.licenseStatus != 1 || this.project.clearBackground)) {
            try {
                // The query collects the page base, the scene URL, the license status and the
                // version; the last three need a project.
                String requestUrl = "html=" + scene.documentBase.toExternalForm();
                if (this.project != null && this.project.sceneUrl != null) {
                    requestUrl = requestUrl + "&3da=" + this.project.sceneUrl.toExternalForm();
                }
                if (this.project != null) {
                    requestUrl = requestUrl + "&lic=" + Integer.toString(this.project.licenseStatus);
                }
                if (this.project != null) {
                    requestUrl = requestUrl + "&ver=" + Renderer3D.version;
                }

                String escapedUrl = new String();
                // Each character is written as its code in base 36, padded to two digits. 'h' (104
                // = 2 * 36 + 32) becomes "2w", and a tab (9) becomes "09"; codes of 1296 and above
                // take three digits.
                for (int p = 0; p < requestUrl.length(); p++) {
                    String escape = Integer.toString((int) requestUrl.charAt(p), 36);
                    if (escape.length() == 1) {
                        escapedUrl = escapedUrl + '0';
                    }
                    escapedUrl = escapedUrl + escape;
                }
                URL url = new URL(licenseChecker.baseUrl + "log.html?refer=" + escapedUrl);
                applet.getAppletContext().showDocument(url, "_blank");

                return true;

            } catch (Exception ignored) {
            }
        }
        return true;
    }

    public final int handleEvent(Event evt) {
        // Dispatches AWT 1.0 events by id: unlisted ids return -1, focus events return 1, and the
        // rest return whatever their handler returns.
        switch (evt.id) {
            case Event.GOT_FOCUS:
                this.hasFocus = true;
                return 1;

            case Event.LOST_FOCUS:
                this.hasFocus = false;
                return 1;

            case Event.MOUSE_DOWN:
                return onMousePress(evt.x, evt.y, evt.shiftDown(), evt.controlDown(), evt.metaDown());

            case Event.MOUSE_DRAG:
                return onMouseDrag(evt.x, evt.y, evt.shiftDown(), evt.controlDown(), evt.metaDown());

            case Event.MOUSE_UP:
                return onMouseRelease(evt.x, evt.y);

            case Event.MOUSE_MOVE:
                return onMouseMove(evt.x, evt.y);

            case Event.KEY_ACTION:
                return onKeyPress(evt.key, evt.shiftDown(), evt.controlDown(), evt.metaDown());

            case Event.KEY_ACTION_RELEASE:
                return clearPendingKey(evt.key);
        }

        return -1;
    }

    public final int clearPendingKey(int keyValue) {
        // Returns 2 for any key. Only releasing the pending key clears keyPending, so releasing a
        // different arrow keeps the nudge going.
        if (pendingKeyCode == keyValue) {
            this.keyPending = false;
            return 2;
        } else {
            return 2;
        }
    }

    public final int onMouseDrag(int x, int y, boolean shiftIsDown, boolean controlIsDown, boolean metaIsDown) {
        // Does nothing and returns -1 when disabled, when no press started a drag, or when nothing
        // is selected.
        if (this.disabled) return -1;
        if (!dragActive) return -1;
        if (this.selectedObject == null) return -1;

        // A shift or control change mid-drag switches mode. The anchor moves to the current point
        // and the pose is re-snapshotted, so the drag continues from here without a jump.
        if (shiftIsDown != shiftDown || controlIsDown != controlDown) {
            shiftDown = shiftIsDown;
            controlDown = controlIsDown;

            lastMousePoint.move(x, y);
            updateView();
        }

        int dX = x - lastMousePoint.x;
        int dY = y - lastMousePoint.y;

        // With meta held, the first drag event after a press locks the axis with the larger
        // motion. For example dx -7 and dy 3 set metaDragAxis 1, and only horizontal motion is
        // kept from then on; a tie picks vertical.
        if (metaIsDown) {
            if (this.metaDragAxis == 0) {
                int dx = x - lastMousePoint.x;
                int dy = y - lastMousePoint.y;
                if (dx < 0) dx = -dx;
                if (dy < 0) dy = -dy;
                if (dx > dy) {
                    this.metaDragAxis = 1;
                } else {
                    this.metaDragAxis = 2;
                }
            }
            if (this.metaDragAxis == 2) {
                dX = 0;
            } else {
                dY = 0;
            }
        } else {
            // Without meta, dragAxisLock 2 keeps only vertical motion and 1 keeps only horizontal
            // motion.
            if (this.dragAxisLock == 2) dX = 0;
            if (this.dragAxisLock == 1) dY = 0;
        }

        // Shift swaps rotation and translation, and control swaps the X/Y and X/Z mappings. With
        // actionMode 1, a shift-drag rotates, vertical motion turning about view X and horizontal
        // about view Y.
        boolean rotationMode = false;
        if (actionMode == 0 || actionMode == 3) rotationMode = true;
        if (shiftIsDown) rotationMode = !rotationMode;

        boolean keepXY = false;
        if (actionMode == 0 || actionMode == 1) keepXY = true;
        if (controlIsDown) keepXY = !keepXY;

        // When the selected subtree holds the camera and cameraControllerType is 0, the pose is
        // re-snapshotted and the point re-anchored each event, so deltas are per event.
        if (this.cameraSelected && this.cameraControllerType == 0) {
            updateView();
            if (controlIsDown) {
                moveView(dY, 0, dX, true, selectedObject.pivotEnabled, false);
            } else {
                if (shiftIsDown) {
                    moveView(-dX, dY, 0, false, selectedObject.pivotEnabled, false);
                } else {
                    moveView(0, 0, -dY, false, selectedObject.pivotEnabled, false);
                    moveView(0, dX, 0, true, selectedObject.pivotEnabled, false);
                }
            }
            lastMousePoint.move(x, y);
            return 2;
        }

        // For camera selections the direction is reversed when cameraControllerType 1 meets
        // translation or cameraControllerType 2 meets rotation.
        if (this.cameraSelected &&
                ((this.cameraControllerType == 1) && rotationMode == false ||
                        (this.cameraControllerType == 2) && rotationMode == true)) {
            dX = -dX;
            dY = -dY;
        }

        // Except the balanced pivot case, rotations keep lastMousePoint at the press point, so the
        // delta is the total since the press, applied to the pose captured then.
        if (rotationMode) {
            if (this.project.balancedController) {
                // Pivot case: horizontal motion first turns the pivot using the mayaLike frames.
                // The pose is then re-snapshotted, so vertical motion rotates the object on top of
                // that result. The anchor moves each event, so both steps are per event.
                if (this.selectedObject.pivotEnabled) {
                    moveView(0, dX, 0, true, true, true);
                    updateView();
                    moveView(dY, 0, 0, true, false, false);
                    lastMousePoint.move(x, y);
                } else {
                    // Without a pivot, mayaLike rotation splits the turn between the view frame
                    // and inverseViewMatrix's frame, as in moveView.
                    if (keepXY) {
                        moveView(dY, dX, 0, true, false, true);
                    } else {
                        moveView(dY, 0, dX, true, false, true);
                    }
                }
            } else {
                if (keepXY) {
                    moveView(dY, dX, 0, true, this.selectedObject.pivotEnabled, false);
                } else {
                    moveView(dY, 0, dX, true, this.selectedObject.pivotEnabled, false);
                }
            }
        } else {
            // Translations re-snapshot and re-anchor on each event, so each event adds only its
            // own delta. Vertical motion maps to -Y when keepXY holds and to +Z otherwise.
            updateView();
            if (keepXY) {
                moveView(dX, -dY, 0, false, this.selectedObject.pivotEnabled, false);
            } else {
                moveView(dX, 0, dY, false, this.selectedObject.pivotEnabled, false);
            }
            lastMousePoint.move(x, y);
        }

        return 2;
    }

    public final int onMousePress(int x, int y, boolean shifted, boolean controlled, boolean metaed) {
        // Toolbar and license clicks are consumed before any selection change or drag begins.
        if (this.handleButtonClick(x, y)) {
            return 2;
        }

        this.shiftDown = shifted;
        this.controlDown = controlled;

        // Picking runs only when selectShapeByClick or selectTransformByClick is set; the first
        // drives selectedShape, the second selectedObject.
        if (this.project != null && (this.project.selectShapeByClick || this.project.selectTransformByClick)) {
            SceneObject oldFace = this.selectedShape;
            TransformGroup oldObject = this.selectedObject;

            SceneObject newFace = pickFace(x, y);

            if (this.project.selectShapeByClick) this.selectedShape = newFace;
            if (this.project.selectTransformByClick) {
                if (newFace != null) {
                    this.selectedObject = newFace.pose;
                    // Walks up from the picked face's pose itself to the nearest selectable group;
                    // reaching the project counts as no selection.
                    while (this.selectedObject != null && !this.selectedObject.selectable)
                        this.selectedObject = this.selectedObject.parent;
                    // Climbing past every unselectable group ends at the project itself or at
                    // null, and both mean nothing is selected.
                    if (this.selectedObject == this.project) this.selectedObject = null;
                } else this.selectedObject = null;
            }

            Object result = null;
            // The host is told of each change with the new and old values; a Boolean true reply
            // vetoes it and restores the previous shape or group. The shape is reported before the
            // group.
            if (oldFace != this.selectedShape) {
                result = this.scene.host.SendEvent(1, this.selectedShape, oldFace, null);
                if (result instanceof Boolean && ((Boolean) result).booleanValue()) this.selectedShape = oldFace;
            }
            if (oldObject != this.selectedObject) {
                result = this.scene.host.SendEvent(2, this.selectedObject, oldObject, null);
                if (result instanceof Boolean && ((Boolean) result).booleanValue()) this.selectedObject = oldObject;
            }
        }

        // When this press would rotate (actionMode 0 or 3, flipped by shift), pivotRotation is
        // replaced by a zero array before the snapshot, so the drag starts from it.
        if (this.selectedObject != null && this.selectedObject.pivotEnabled) {
            boolean deleteRotation = this.actionMode == 0 ||
                    this.actionMode == 3;
            if (this.shiftDown) deleteRotation = !deleteRotation;
            if (deleteRotation) this.selectedObject.pivotRotation = new float[4];
        }

        // Drag state is armed last, so updateView snapshots the possibly new selection;
        // metaDragAxis 0 lets the first meta drag pick its axis.
        this.dragActive = true;
        this.lastMousePoint.move(x, y);
        this.updateView();

        this.metaDragAxis = 0;

        return 1;
    }

    public final int onMouseRelease(int mouseX, int mouseY) {
        // Only ends the drag; the pose from the last moveView stays on the object.
        this.dragActive = false;
        return 2;
    }

    public final int onKeyPress(int keyCode, boolean shifted, boolean controlled, boolean metaed) {
        // Accepts arrow keys only. While one is pending, further presses return 1 without
        // replacing it or its modifiers.
        if (keyCode != Event.LEFT &&
                keyCode != Event.UP &&
                keyCode != Event.DOWN &&
                keyCode != Event.RIGHT) {
            return -1;
        }
        if (this.keyPending) {
            return 1;
        } else {
            this.keyPending = true;
        }

        this.pendingKeyCode = keyCode;

        shiftDown = shifted;
        controlDown = controlled;
        metaDown = metaed;

        return 1;
    }


    public final void run() {
        // Thread body for openToolbar's threaded mode; loading with threaded true also triggers
        // the host redraw and event at the end.
        this.loadToolbar(true);
    }

    private final void updateView() {
        // No selection holds the camera.
        if (selectedObject == null) {
            cameraSelected = false;
            return;
        }

        // Copies into the snapshot arrays, so moveView assigning new arrays to the object leaves
        // the snapshot as taken.
        System.arraycopy(selectedObject.origin, 0, viewPosition, 0, 3);
        System.arraycopy(selectedObject.rotation, 0, viewOrientation, 0, 4);
        System.arraycopy(selectedObject.pivotRotation, 0, viewPivotRotation, 0, 4);

        // Example: a transformMatrix[3][2] of -12 gives 12, is raised to 30 and stored as -30;
        // with the camera selected and sceneSize 200 it becomes -200.
        viewDistance = Math.abs(selectedObject.transformMatrix[3][2]);
        if (viewDistance < 30) viewDistance = 30;
        viewDistance = -viewDistance;

        // cameraSelected is true when the active camera is found in the selection's
        // flattenChildren list.
        cameraSelected = project.activeCamera != null && selectedObject.flattenChildren().indexOf(project.activeCamera) != -1;
        if (this.cameraSelected && viewDistance > -project.sceneSize) viewDistance = -project.sceneSize;

        // inverseViewMatrix is only refreshed for the balanced controller, the only path that calls
        // moveView with mayaLike set.
        if (!this.project.balancedController) {
            // Standard controller: the frame comes from getViewTransform. Balanced controller:
            // viewMatrix is the inverse of the object's rotation, and inverseViewMatrix is that
            // rotation multiplied by its inverse.
            viewMatrix = getViewTransform(this.selectedObject);
        } else {
            viewMatrix = Renderer3D.invertMatrix(selectedObject.rotationMatrix);
            inverseViewMatrix = Renderer3D.multiplyMatrices(selectedObject.rotationMatrix,
                    Renderer3D.invertMatrix(selectedObject.rotationMatrix));
        }
    }


    /**
     * Builds one rotation from three angles about a frame's axes. The unit X, Y and Z vectors are
     * mapped through transform and normalized, and each angle becomes an axis-angle value via
     * vector4. The X and Y parts are combined first, then the Z part is combined with that result.
     * Angles are in radians; callers divide pixel counts by 70 or 1500 first.
     */
    public static final float[] buildRotation(float xAngleRadians, float yAngleRadians,
                                              float zAngleRadians, float transform[][]) {

        float[] upVector = new float[3];
        float[] frontVector = new float[3];
        float[] sideVector = new float[3];

        frontVector[0] = 1;
        upVector[1] = 1;
        sideVector[2] = 1;

        upVector = Renderer3D.transformPoint(upVector, transform);
        frontVector = Renderer3D.transformPoint(frontVector, transform);
        sideVector = Renderer3D.transformPoint(sideVector, transform);

        Renderer3D.normalizeVector(frontVector);
        Renderer3D.normalizeVector(upVector);
        Renderer3D.normalizeVector(sideVector);

        float[] upRotation = Renderer3D.vector4(frontVector[0], frontVector[1], frontVector[2], xAngleRadians);
        float[] sideRotation = Renderer3D.vector4(upVector[0], upVector[1], upVector[2], yAngleRadians);

        float[] finalRotation = Renderer3D.combineRotations(upRotation, sideRotation);

        float[] frontRotation = Renderer3D.vector4(sideVector[0], sideVector[1], sideVector[2], zAngleRadians);
        finalRotation = Renderer3D.combineRotations(frontRotation, finalRotation);

        return finalRotation;
    }

    /**
     * Without userAxisEnabled or a camera this is the inverse of the object's rotation; otherwise
     * that inverse is premultiplied by userAxisTransform's rotation, or the camera's when there is
     * no user axis transform.
     */
    public final float[][] getViewTransform(TransformGroup object) {
        if (!this.project.userAxisEnabled || this.project.activeCamera == null)
            return Renderer3D.invertMatrix(object.rotationMatrix);
        else if (this.userAxisTransform == null)
            return Renderer3D.multiplyMatrices(this.project.activeCamera.rotation, Renderer3D.invertMatrix(object.rotationMatrix));
        else
            return Renderer3D.multiplyMatrices(this.userAxisTransform.rotationMatrix, Renderer3D.invertMatrix(object.rotationMatrix));
    }

    /**
     * Returns the selection, the axis transform and every mode to their defaults; toolbar buttons
     * and the license bitmap are left alone (see resetButtons).
     */
    public final void reset() {
        this.userAxisTransform = null;
        this.defaultMouseAction = 0;
        this.cameraControllerType = 0;
        this.actionMode = 0;
        this.dragAxisLock = 0;
        // The chained assignment clears both the default and the current transform group.
        this.defaultSelectedTransform =
                this.selectedObject = null;
        this.defaultSelectedShape = null;
        this.selectedShape = null;
    }

    public final void resetButtons() {
        // Resets the license bitmap and each loaded button, and also works when no toolbar is
        // loaded.
        licenseChecker.reset();

        if (this.toolbarButtons != null) {
            for (int p = 0; p < this.toolbarButtons.length; p++) {
                this.toolbarButtons[p].reset();
            }
        }
    }

    public final void openToolbar(String url, boolean threaded) {
        // Ignored while toolbarUrl is set, so only one load runs at a time. Threaded mode sets the
        // URL before starting the thread, which reads it in loadToolbar.
        if (this.toolbarUrl != null) return;
        if (threaded) {
            this.toolbarUrl = url;
            loaderThread = new Thread(this);
            loaderThread.start();
            return;
        }
        this.toolbarUrl = url;
        loadToolbar(false);
    }

    private final void loadToolbar(boolean threaded) {
        long start_time = System.currentTimeMillis();
        ToolbarButton buffer[] = null;
        URL sceneUrl;
        sceneUrl = null;
        try {
            // The toolbar URL is resolved against the document base, so relative paths work.
            sceneUrl = new URL(scene.documentBase, this.toolbarUrl);
            ZipInputStream toolbarStream = null;
            try {
                ToolbarButton button = null;

                toolbarStream = new ZipInputStream(new BufferedInputStream(sceneUrl.openStream()));
                ZipEntry sceneEntry = toolbarStream.getNextEntry();
                String sceneFilename = sceneEntry.getName();
                // The archive's first entry must be named layout.txt; any other name fails the
                // load.
                if (sceneFilename.compareTo("layout.txt") != 0)
                    throw new Exception("\"layout.txt\" is not the first entry in the toolbar file");

                String parsedString = new String();
                // buttonsCount is the index of the button being described: it starts at -1 and
                // each Button line advances it. NumOfButtons has to come before the first Button
                // line and cover every Button line, otherwise buffer is null or the index overruns
                // and the load fails. Property lines apply to the latest Button.
                int buttonsCount = -1;
                int c = 0;
                // Lines are read a byte at a time up to and including '\n'. The end of the entry
                // ends the last line and the layout, as EndOfFile does.
                while (c >= 0 && parsedString.trim().compareTo("EndOfFile") != 0) {
                    parsedString = "";
                    do {
                        c = toolbarStream.read();
                        if (c >= 0) parsedString = parsedString + (char) c;
                    } while (c >= 0 && c != '\n');
                    // A key must start its line exactly, spaces around the equals sign included;
                    // unrecognized lines, blank ones among them, are skipped.
                    if (parsedString.startsWith("NumOfButtons = ")) {
                        buffer = new ToolbarButton[readIntValue(parsedString, "NumOfButtons = ")];
                    } else if (parsedString.startsWith("Button = ")) {
                        buttonsCount++;
                        buffer[buttonsCount] = new ToolbarButton(null, null, null, null, null, this.scene,
                                readValue(parsedString, "Button = "), -1);
                    } else if (parsedString.startsWith("Action = ")) {
                        buffer[buttonsCount].action = readIntValue(parsedString, "Action = ");
                    } else if (parsedString.startsWith("Link = ")) {
                        try {
                            buffer[buttonsCount].link = readValue(parsedString, "Link = ");
                        } catch (Exception ignored) {
                        }
                    } else if (parsedString.startsWith("XPos = ")) {
                        buffer[buttonsCount].xPos = readValue(parsedString, "XPos = ");
                    } else if (parsedString.startsWith("YPos = ")) {
                        buffer[buttonsCount].yPos = readValue(parsedString, "YPos = ");
                    } else if (parsedString.startsWith("OffSize = ")) {
                        buffer[buttonsCount].offSize = parsePoint(parsedString, "OffSize = ");
                    } else if (parsedString.startsWith("OnSize = ")) {
                        buffer[buttonsCount].onSize = parsePoint(parsedString, "OnSize = ");
                    } else if (parsedString.startsWith("OffPic = ")) {
                        buffer[buttonsCount].offPic = readValue(parsedString, "OffPic = ");
                    } else if (parsedString.startsWith("OnPic = ")) {
                        buffer[buttonsCount].onPic = readValue(parsedString, "OnPic = ");
                    } else if (parsedString.startsWith("IsTransparent = ")) {
                        // IsTransparent is true only for the value 1.
                        buffer[buttonsCount].transparent = readIntValue(parsedString, "IsTransparent = ") == 1;
                    } else if (parsedString.startsWith("TransparentColor = ")) {
                        buffer[buttonsCount].transparentColor = readIntValue(parsedString, "TransparentColor = ");
                    }
                }

                // Entries after the layout are matched by exact name against each button's offPic
                // and onPic, and pixels are read straight from the current entry; entries matching
                // no button are skipped.
                ZipEntry imageEntry = toolbarStream.getNextEntry();
                while (imageEntry != null) {
                    String imageEntryDir = imageEntry.getName();
                    for (int p = 0; p < buffer.length; p = p + 1) {
                        button = buffer[p];
                        if (imageEntryDir.compareTo(button.offPic) == 0) {
                            button.offPixels = readPixels(toolbarStream);
                        }
                        if (imageEntryDir.compareTo(button.onPic) == 0) {
                            button.onPixels = readPixels(toolbarStream);
                        }
                    }
                    toolbarStream.closeEntry();

                    imageEntry = toolbarStream.getNextEntry();
                }

                toolbarStream.closeEntry();

                // toolbarButtons is replaced only after the whole archive parsed, so a failed load
                // keeps the previous toolbar.
                this.toolbarButtons = buffer;
                this.resetButtons();
                this.refreshButtonStates();
            } catch (Exception ex) {
                // Inner failures are rethrown with a prefix so the outer handler logs one message;
                // the finally block closes the stream either way.
                String lastMessage = ex.getMessage();
                throw new Exception("Can't load toolbar: " + lastMessage);
            } finally {
                if (toolbarStream != null) toolbarStream.close();
            }

            // Load time is logged only on success.
            long load_duration = System.currentTimeMillis() - start_time;
            scene.log("Toolbar file loaded (" + (threaded ? "Smart" : "Blockiing") + "): " + Long.toString(load_duration) +
                    "ms - \"" + this.toolbarUrl + "\"");
        } catch (Exception ex) {
            String lastMessage = ex.getMessage();
            // When the message is null, the exception's class name is logged and stored in
            // lastError instead.
            if (lastMessage == null) lastMessage = ex.getClass().getName();
            scene.log("Exception in toolbar reader: " + lastMessage);

            lastError = lastMessage;
        }

        // Cleared on every outcome, which allows the next openToolbar call.
        this.toolbarUrl = null;
        try {
            // Only the threaded load asks the host to redraw and sends event 5 with this
            // controller and the resolved URL, or an empty string when resolving failed. Errors
            // here are printed rather than thrown, so the loader thread ends normally.
            if (!threaded) return;
            scene.host.RedrawAfterAct();
            scene.host.SendEvent(5, this, sceneUrl == null ? "" : sceneUrl.toExternalForm(), null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Reads a serialized int[] pixel array from the given stream
    private static int[] readPixels(InputStream in) throws Exception {
        // Wraps the zip stream positioned at the current entry. The filter admits int[], rejects
        // every other class and leaves checks without a class undecided, so any other object type
        // throws and fails the load.
        ObjectInputStream entryStream = new ObjectInputStream(in);
        entryStream.setObjectInputFilter(info -> {
            Class<?> c = info.serialClass();
            if (c == null) return ObjectInputFilter.Status.UNDECIDED;
            return c == int[].class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        });
        return (int[]) (entryStream.readObject());
    }

    // Finds the nearest object with a visible face under the given screen point
    private final SceneObject pickFace(int x, int y) {
        // scale the point to the renderer's resolution
        x = x * (scene.width / scene.baseWidth);
        // The point is scaled by width / baseWidth and height / baseHeight; with width 800 and
        // baseWidth 400, x doubles.
        y = y * (scene.height / scene.baseHeight);

        SceneObject result = null;
        // Starts below any depth, so the first hit with z under 0 wins; later hits replace it only
        // with a larger z, so between -50 and -120, -50 is kept.
        float best_z = Integer.MIN_VALUE;

        float[][] triangle = new float[3][3];

        for (int p = 0; p < this.project.polygons.size(); p++) {
            SceneObject unit = (SceneObject) this.project.polygons.elementAt(p);
            // Objects that are not visible are never picked.
            if (!unit.visible) continue;

            SceneObject currentObject = (SceneObject) this.project.polygons.elementAt(p);

            //check all faces in it
            for (int q = 0; q < currentObject.faces.length; q++) {
                // The face normal is rotated into world orientation by the pose's rotation matrix.
                float[] faceNormal = Renderer3D.transformPoint(currentObject.faceNormals[q], currentObject.pose.rotationMatrix);

                // With hiddenFaceRemoval, the sum of the three vertices (three times the centroid)
                // dotted with the normal is positive for faces pointing away, and those faces are
                // skipped.
                if (currentObject.hiddenFaceRemoval) {
                    //if face looks from us (back face)
                    float aX = currentObject.worldVertices[currentObject.faces[q][0]][0] +
                            currentObject.worldVertices[currentObject.faces[q][1]][0] +
                            currentObject.worldVertices[currentObject.faces[q][2]][0];
                    float aY = currentObject.worldVertices[currentObject.faces[q][0]][1] +
                            currentObject.worldVertices[currentObject.faces[q][1]][1] +
                            currentObject.worldVertices[currentObject.faces[q][2]][1];
                    float aZ = currentObject.worldVertices[currentObject.faces[q][0]][2] +
                            currentObject.worldVertices[currentObject.faces[q][1]][2] +
                            currentObject.worldVertices[currentObject.faces[q][2]][2];

                    if (aX * faceNormal[0] + aY * faceNormal[1] + aZ * faceNormal[2] > 0) continue;
                }

                System.arraycopy(currentObject.worldVertices[currentObject.faces[q][0]], 0, triangle[0], 0, 3);
                System.arraycopy(currentObject.worldVertices[currentObject.faces[q][1]], 0, triangle[1], 0, 3);
                System.arraycopy(currentObject.worldVertices[currentObject.faces[q][2]], 0, triangle[2], 0, 3);

                // Projected to the screen so the scaled click point can be tested against the
                // triangle.
                scene.projectVertices(triangle);
                if (!Renderer3D.pointInTriangle(triangle, x, y)) continue;
                // The normal is flipped to face +Z, so the plane offset d and the depth below
                // share one sign convention.
                if (faceNormal[2] < 0) {
                    faceNormal[0] = -faceNormal[0];
                    faceNormal[1] = -faceNormal[1];
                    faceNormal[2] = -faceNormal[2];
                }
                float d = -currentObject.worldVertices[currentObject.faces[q][0]][0] * faceNormal[0] -
                        currentObject.worldVertices[currentObject.faces[q][0]][1] * faceNormal[1] -
                        currentObject.worldVertices[currentObject.faces[q][0]][2] * faceNormal[2];

                // Ray direction for the pixel in view space; at the screen center viewX and viewY
                // are 0, so the depth reduces to -d / n.z.
                float viewX = -(x - scene.width / 2) / scene.focalX;
                float viewY = (y - scene.height / 2) / scene.focalY;

                // Depth where the ray (viewX * z, viewY * z, z) meets the face plane n · p + d =
                // 0.
                float z = -d / (faceNormal[2] + faceNormal[0] * viewX + faceNormal[1] * viewY);
                // Only hits at negative z count.
                if (z > best_z && z< 0 ) {
                    best_z = z;
                    result = currentObject;
                }
            }
        }
        return result;
    }
}
