/*
 * Hosts a software-rendered 3D scene in a browser applet, configures it from applet parameters,
 * and exposes getters and setters for page scripts. start() launches a thread on run(). That
 * thread spawns a loader thread, which reads the toolbar and the scene, and then keeps a 50 ms
 * loop that advances keyframe animations and draws whenever something moves. Scene changes from
 * scripts or the loader are bracketed by pauseRendering() and resumeRendering() and followed by
 * RedrawAfterAct(), which draws once when the loop would not. The paused, drawing and
 * redrawPending flags are shared across threads and keep frames from overlapping.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Applet that owns a Renderer3D, a Scene and a ToolbarController. Most public getters and setters
 * act on the controller's current shape (selectedShape) or transform (selectedObject). When that is
 * null they do nothing or return a fallback value.
 */
public class Applet3da extends Applet implements Runnable, AppletHost {
    /**
     * Non-zero while a scene or an inserted object is loading. The frame loop measures elapsed
     * time from it to fill progressVal, and each load sets it back to 0 when done. The frame loop
     * also sets it once at startup, right after starting the loader thread.
     */
    public long loadStartTime;
    /**
     * Name of the page JavaScript function that SendEvent calls. It is null when the
     * EventsFunction parameter is absent, and SendEvent then does nothing.
     */
    public String eventsFunction;
    /**
     * Frame handshake between threads. paused refuses new frames, drawing is true while
     * renderFrame is inside a frame, and redrawPending asks for one more frame when the current
     * one ends. The fields are volatile so the busy-wait in pauseRendering sees drawing cleared by
     * another thread.
     */
    public volatile boolean paused, drawing, redrawPending = false;
    /**
     * sceneLoaded turns true when a load attempt ends, even a failed one, and gates scene drawing,
     * RedrawAfterAct and input. noRedraw suppresses RedrawAfterAct and the loop's animation step.
     * activeOnlyOnFocus keeps the loop idle while the controller lacks focus.
     */
    public boolean debugMode, noRedraw, activeOnlyOnFocus, sceneLoaded;
    
    /**
     * Both flags start on and are switched by DisableProgressBar and DisableLoadingLogo in init().
     * With both off, the loading screen is a plain cleared frame.
     */
    public boolean progressBarEnabled = true;
    public boolean loadingLogoEnabled = true;
    
    /**
     * Text drawn over the top-left corner of every frame while it is non-empty. The loader sets it
     * to toolbar or scene errors and clears it to null after a good load.
     */
    public String statusMessage = new String();
    
    /**
     * animationThread runs the frame loop and is the handle that stop() kills. runThread is the
     * loader thread, non-null from its creation until loadInBackground returns, and run() uses it
     * to tell the two threads apart.
     */
    public Thread animationThread, runThread;
    
    public Renderer3D renderer;
    public Scene scene;
    public ToolbarController inputController;
    
    /**
     * progressVal is the timed progress out of 1000 and reaches 500 after 39 seconds of loading.
     * progCounter is the highest count of outstanding loads seen since none were last pending, and
     * renderFrame uses it to scale the bar.
     */
    public int progressVal, progCounter;
    
    // The thread started by start() spawns a second thread that runs the frame loop,
    // then loads the toolbar and the scene itself.
    public void run() {
        // The first thread finds runThread null and becomes the frame loop. The thread it creates
        // runs this same method, finds runThread set, and takes the loading branch instead.
        if (runThread == null) {
            runThread = new Thread(this);
            runThread.start();
            loadStartTime = System.currentTimeMillis();
            // The loop has no exit of its own and ends only when stop() stops animationThread.
            // Each pass sleeps 50 ms after its work.
            while (true) {
                if (loadStartTime != 0) {
                    long dt = System.currentTimeMillis() - loadStartTime;
                    // Progress grows piecewise with elapsed time: 0 to 200 over the first 3 s, 200
                    // to 350 up to 9 s, and 350 to 500 up to 39 s, after which it stops changing.
                    // For example, dt = 6000 gives 200 + 3000 * 150 / 6000 = 275.
                    if (dt < 3000)
                        progressVal = (int) (dt * 200 / 3000.0f);
                    else if (dt < 9000)
                        progressVal = 200 + (int) ((dt - 3000) * 150 / 6000.0f);
                    else if (dt < 39000)
                        progressVal = 350 + (int) ((dt - 9000) * 150 / 30000.0f);
                    // While loading, a frame is drawn every tick even when nothing moves, so the
                    // timed bar keeps growing.
                    renderFrame();
                } else if (isRenderable() && !noRedraw) {
                    inputController.nudgeView();
                    // The loop walks backwards so that removeElementAt(i) never shifts an entry it
                    // has not visited yet. An animation whose advance() returns false is dropped.
                    for (int i = scene.animations.size() - 1; i >= 0; i--) {
                        KeyframeAnimation ms = (KeyframeAnimation) scene.animations.elementAt(i);
                        if (!ms.advance())
                            scene.animations.removeElementAt(i);
                    }
                    // scene.update() runs after the animation step and before the frame is drawn.
                    updateScene();
                    renderFrame();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        } else {
            // Loader branch: it loads the toolbar and the scene, then clears runThread so that a
            // later start() finding it null spawns a fresh loader.
            loadInBackground();
            runThread = null;
            return;
        }
    }
    
    public void start() {
        // Only one loop thread runs at a time. A repeated start() while it runs only forwards to
        // Applet.start().
        if (animationThread == null) {
            animationThread = new Thread(this);
            animationThread.start();
        }
        super.start();
    }
    
    public void stop() {
        if (animationThread != null) {
            animationThread.stop();
            animationThread = null;
            // A frame that the stopped thread was drawing never ends, so it is ended here for the
            // loop that a later start() begins.
            drawing = false;
        }
        super.stop();
        // The scene is dropped on every stop. When the earlier loader has finished, the next
        // start() reloads it from the Source parameter on a new loader thread.
        renderer.log("releasing Scene memory");
        // sceneLoaded is cleared before scene is nulled, so RedrawAfterAct and handleEvent stop
        // using the scene first.
        sceneLoaded = false;
        scene = null;
        System.gc();
    }
    
    public void destroy() {
        renderer.log("releasing applet memory");
        // After this, renderFrame returns at once, so a late call from another thread draws
        // nothing.
        renderer = null;
        inputController = null;
        System.gc();
    }
    
    public boolean isRenderable() {
        // Tells the loop whether to draw this tick. It returns false with no scene, or when focus
        // is required and missing. Otherwise it returns true while any transform spins, a key is
        // pending or an animation remains.
        if (scene == null) return false;
        if (activeOnlyOnFocus && !inputController.hasFocus) return false;
        return scene.hasSpinningTransform() || inputController.keyPending || !scene.animations.isEmpty();
    }
    
    /**
     * Reloads on the calling thread, replacing the current scene, then draws once if nothing keeps
     * the loop drawing.
     */
    public void loadScene(String filename) {
        loadSceneFromSource(filename);
        RedrawAfterAct();
    }
    
    public void insertObject(String filename, String objectname) {
        if (scene == null) return;
        try {
            // A non-zero loadStartTime makes the loop draw every tick with the timed progress bar
            // while the file loads.
            loadStartTime = System.currentTimeMillis();
            // renderer.imageLoadsHeld is held true only while the secondary Scene is built, and is
            // cleared before its result is checked.
            renderer.imageLoadsHeld = true;
            // The file is parsed into its own Scene with a separate controller. The current scene
            // and selection stay untouched until the found node is added below.
            Scene newScene = new Scene(renderer, new ToolbarController(renderer, this), filename);
            renderer.imageLoadsHeld = false;
            if (!newScene.loaded)
                throw new Exception(newScene.errorMessage);
            // The object goes under the selected transform, or under the scene root when no
            // transform is selected.
            TransformGroup dest = inputController.selectedObject;
            if (dest == null) dest = scene;
            // Lookup order is transforms, then cameras, then shapes, then lights. The first
            // entry whose toString() equals objectname wins, so a transform hides any later kind
            // with the same name.
            Object resolvable = null;
            for (int i = 0; i < newScene.groups.size(); i++)
                if (newScene.groups.elementAt(i).toString().equals(objectname)) {
                    resolvable = newScene.groups.elementAt(i);
                    break;
                }
            if (resolvable == null)
                for (int i = 0; i < newScene.cameras.size(); i++)
                    if (newScene.cameras.elementAt(i).toString().equals(objectname)) {
                        resolvable = newScene.cameras.elementAt(i);
                        break;
                    }
            if (resolvable == null)
                for (int i = 0; i < newScene.polygons.size(); i++)
                    if (newScene.polygons.elementAt(i).toString().equals(objectname)) {
                        resolvable = newScene.polygons.elementAt(i);
                        break;
                    }
            if (resolvable == null)
                for (int i = 0; i < newScene.lights.size(); i++)
                    if (newScene.lights.elementAt(i).toString().equals(objectname)) {
                        resolvable = newScene.lights.elementAt(i);
                        break;
                    }
            // A missing name, like a failed parse, is reported through the stack trace and the
            // status bar. Nothing is added, and the loading state is still reset below.
            if (resolvable == null) throw new Exception("Can't find object: " + objectname);
            
            // Rendering pauses only around the tree change itself, after the slow parse, so frames
            // keep drawing while the file loads.
            pauseRendering();
            dest.addChild(resolvable, true);
            resolvable = null;
            // ensureLight runs after the insert, as it does after deleteTransform. SendEvent code
            // 4 is the same event that a finished scene load sends.
            scene.ensureLight();
            System.gc();
            
            SendEvent(4, null, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
            showStatus(e.getMessage());
        }
        // Reached on success and failure alike. It clears the progress state and resumes; if the
        // pause above was never reached, the resume only clears paused.
        progCounter = 0;
        loadStartTime = 0;
        resumeRendering();
        RedrawAfterAct();
    }
    
    private void loadSceneFromSource(String name) {
        // pauseRendering waits out any frame still drawing the old scene before scene is nulled.
        // When the old scene is already null, it returns at once.
        pauseRendering();
        sceneLoaded = false;
        scene = null;
        loadStartTime = System.currentTimeMillis();
        // Rendering resumes before the slow load. While scene is null or sceneLoaded is false,
        // renderFrame draws only the loading logo and the progress bar.
        resumeRendering();
        
        // The controller is reset before the new Scene is built, and the Scene is given this same
        // controller.
        inputController.reset();
        scene = new Scene(renderer, inputController, name);
        // renderer.baseUrl starts as the scene's URL. A TexturesBase parameter replaces it with a
        // URL resolved against the page, and a malformed value leaves the scene URL in place. Both
        // steps finish before scene.init() runs.
        renderer.baseUrl = scene.sceneUrl;
        String s = getParameter("TexturesBase");
        if (s != null) try {
            renderer.baseUrl = new URL(renderer.documentBase, s);
        } catch (Throwable e) {
        }
        scene.init();
        
        if (scene.loaded) {
            inputController.project = scene;
            System.gc();
            
            // sceneLoaded is still false here, so the setters below that call RedrawAfterAct() do
            // not draw. The first full frame follows sceneLoaded = true at the end.
            // A malformed number skips the parameters that follow it; values already set stay.
            try {
                // DefaultMouseAction sets both the current and the default action mode to the same
                // number.
                if ((s = getParameter("DefaultMouseAction")) != null)
                    inputController.actionMode = inputController.defaultMouseAction = Integer.valueOf(s);
                if ((s = getParameter("MouseDisable")) != null)
                    inputController.dragAxisLock = Integer.valueOf(s);
                if ((s = getParameter("OnDragMode")) != null)
                    scene.onDragMode = Integer.valueOf(s);
                scene.userAxisEnabled = readBooleanParameter("UserDefinedAxisEnabled", scene.userAxisEnabled);
                scene.balancedController = readBooleanParameter("BalancedObjectController", scene.balancedController);
                if ((s = getParameter("SmartLoadAllTextures")) != null)
                    scene.smartLoadAll = Integer.valueOf(s);
                if ((s = getParameter("DefaultCamera")) != null)
                    setSelectedCameraByName(s);
                // Order matters here. The object selection sets both selectedShape and
                // selectedObject, and the transform and shape selections below may then override
                // each of them.
                if ((s = getParameter("DefaultSelectedObject")) != null)
                    setSelectedObjectByName(s);
                if ((s = getParameter("DefaultSelectedTransform")) != null)
                    setSelectedTransformByName(s);
                if ((s = getParameter("DefaultSelectedShape")) != null)
                    setSelectedShapeByName(s);
                if ((s = getParameter("UserAxisTransform")) != null)
                    setUserAxisTransformByName(s);
                if ((s = getParameter("AntiAliasMode")) != null)
                    scene.antiAliasMode = Integer.valueOf(s);
                if ((s = getParameter("CameraControllerType")) != null)
                    inputController.cameraControllerType = Integer.valueOf(s);
            } catch (Throwable e) {
                renderer.log("Error parsing scene params: " + e.getMessage());
            }
            // The renderer's anti-aliasing is enabled once, the first time a mode above 0 is seen.
            // A later mode of 0 does not disable it; renderFrame checks the mode on every frame
            // instead.
            if (scene.antiAliasMode > 0 && !renderer.antiAliased)
                renderer.enableAntiAliasing();
            // These two are read outside the try above, so a malformed number there does not skip
            // them.
            scene.selectTransformByClick = readBooleanParameter("SelectTransformByClick", scene.selectTransformByClick);
            scene.selectShapeByClick = readBooleanParameter("SelectShapeByClick", scene.selectShapeByClick);
            inputController.refreshButtonStates();
            
            showStatus("3DAnywhere Running.");
            // Clearing the status on success also hides any toolbar error that loadInBackground
            // set earlier.
            statusMessage = null;
            SendEvent(4, null, null, null);
        } else {
            // On failure, the error stays on screen through statusMessage, and both selections and
            // the controller's project are set to null.
            showStatus(scene.errorMessage);
            statusMessage = scene.errorMessage;
            scene = null;
            inputController.selectedShape = null;
            inputController.selectedObject = null;
            inputController.project = scene;
        }
        updateScene();
        
        loadStartTime = 0;
        progCounter = 0;
        // Set last, on either path. From here on, RedrawAfterAct, handleEvent and renderFrame
        // treat the load as finished. After a failure, renderFrame paints the cleared frame with
        // the error text on top.
        sceneLoaded = true;
    }
    
    /**
     * Builds the renderer and the controller from the applet size and the page parameters. No
     * scene is loaded here; that happens on the loader thread after start().
     */
    public void init() {
        showStatus("3DAnywhere Initializing...");
        long t = System.currentTimeMillis();
        drawing = false;
        Rectangle r = bounds();
        // The renderer is one pixel larger than the applet bounds in each direction.
        renderer = new Renderer3D(this, r.width + 1, r.height + 1, getCodeBase(), getDocumentBase());
        
        inputController = new ToolbarController(renderer, this);
        
        debugMode = readBooleanParameter("Debug", debugMode);
        // NoUI sets the controller's disabled flag, which getUIEnabled and enableUI also read and
        // write.
        inputController.disabled = readBooleanParameter("NoUI", inputController.disabled);
        activeOnlyOnFocus = readBooleanParameter("ActiveOnlyOnFocus", activeOnlyOnFocus);
        
        String s;
        // Unlike the progress parameters below, AspectRatio, CamX and CamY are parsed outside a
        // try. A malformed number therefore ends init() with the exception from Float.valueOf.
        if ((s = getParameter("AspectRatio")) != null) {
            renderer.fixedAspect = true;
            renderer.aspectRatio = Float.valueOf(s);
        }
        if ((s = getParameter("CamX")) != null)
            renderer.floatWidth = Float.valueOf(s);
        if ((s = getParameter("CamY")) != null)
            renderer.floatHeight = Float.valueOf(s);
        eventsFunction = getParameter("EventsFunction");
        if ((s = getParameter("BGColor")) != null)
            renderer.clearColor = Renderer3D.parseColor(s);
        if ((s = getParameter("Background")) != null)
            renderer.backgroundName = s;
        renderer.smartLoadBackground = readBooleanParameter("SmartLoadBackground", renderer.smartLoadBackground);
        // Disable parameters are read with the default inverted and the result negated. An absent
        // parameter keeps the current value, "true" turns the feature off, and any other value
        // turns it on.
        progressBarEnabled = !readBooleanParameter("DisableProgressBar", !progressBarEnabled);
        loadingLogoEnabled = !readBooleanParameter("DisableLoadingLogo", !loadingLogoEnabled);
        try {
            if ((s = getParameter("ProgressForeCol")) != null)
                renderer.filledColor = Renderer3D.colorToPixel(s);
            if ((s = getParameter("ProgressBackCol")) != null)
                renderer.emptyColor = Renderer3D.colorToPixel(s);
            // Tokens split on commas or semicolons and are read as plotY, plotX, then two end
            // positions. Subtracting plotY and plotX turns the ends into sizes: if parsePosition
            // gives 10 for the first token and 30 for the third, plotHeight becomes 20. Missing
            // trailing tokens leave those fields unchanged.
            if ((s = getParameter("ProgressLocation")) != null) {
                StringTokenizer tok = new StringTokenizer(s, ",;");
                if (tok.hasMoreTokens())
                    renderer.plotY = renderer.parsePosition(tok.nextToken());
                if (tok.hasMoreTokens())
                    renderer.plotX = renderer.parsePosition(tok.nextToken());
                if (tok.hasMoreTokens())
                    renderer.plotHeight = renderer.parsePosition(tok.nextToken()) - renderer.plotY;
                if (tok.hasMoreTokens())
                    renderer.plotWidth = renderer.parsePosition(tok.nextToken()) - renderer.plotX;
            }
        } catch (Throwable e) {
            renderer.log("Errot Parsing ProgressLocation Param");
        }
        
        // initialize() runs only after every renderer field above has been set from the
        // parameters.
        renderer.initialize();
        
        renderer.log("Applet Init took: " + Long.toString(System.currentTimeMillis() - t) + "ms");
        sceneLoaded = false;
    }
    
    /**
     * Runs on the loader thread. It loads the toolbar first, then the scene, then draws once.
     */
    private void loadInBackground() {
        try {
            sceneLoaded = false;
            long t = System.currentTimeMillis();
            
            String url = getParameter("Toolbar");
            if (url != null) {
                showStatus("3DAnywhere Loading Toolbar...");
                inputController.openToolbar(url, false);
                // A toolbar error is shown over frames through statusMessage until a successful
                // scene load clears it.
                if (inputController.lastError.length() != 0)
                    statusMessage = inputController.lastError;
                // A loaded toolbar is shown by default, and HideToolbar below can still hide it.
                inputController.buttonsEnabled = true;
            }
            // Any present HideToolbar value overrides the flag: "true" clears buttonsEnabled, and
            // anything else sets it.
            inputController.buttonsEnabled = !readBooleanParameter("HideToolbar", !inputController.buttonsEnabled);
            
            showStatus("3DAnywhere Loading Scene...");
            // When the Source parameter is absent, null is passed on to the Scene.
            loadSceneFromSource(getParameter("Source"));
            RedrawAfterAct();
            
            renderer.log("Applet Initial took: " + Long.toString(System.currentTimeMillis() - t) + "ms");
        } catch (Throwable e) {
        }
    }
    
    /**
     * Returns true only for a case-insensitive "true". Any other present value, such as "yes" or
     * "1", gives false, and an absent parameter gives b.
     */
    private boolean readBooleanParameter(String s, boolean b) {
        String s2 = getParameter(s);
        if (s2 != null)
            return s2.equalsIgnoreCase("true");
        return b;
    }
    
    /**
     * Draws one frame on the caller's thread straight to the applet's Graphics. With a loaded
     * scene it draws the scene, the progress bar and the selection label; otherwise it draws the
     * loading logo and the timed bar. In both cases the status message goes on top.
     */
    public void renderFrame() {
        if (renderer == null) return;
        // Re-entry guard: a call during a frame only marks redrawPending, and requests that
        // arrived meanwhile are served by one more frame at the end. A call while paused is
        // dropped without marking. The checks and the set are one step, as the loop, the loader
        // and the page call this from their own threads.
        synchronized (this) {
            if (paused) return;
            if (drawing) {
                redrawPending = true;
                return;
            }
            drawing = true;
        }
        // Cleared after the frame is claimed, so only requests that arrive from here on cause the
        // extra frame at the end.
        redrawPending = false;
        if (scene != null && sceneLoaded) {
            try {
                Graphics g = getGraphics();
                // Idle means no animation, no pending key, no drag and no spinning transform.
                boolean idle = scene != null && scene.animations.isEmpty() && !inputController.keyPending && !inputController.dragActive && (scene == null || !scene.hasSpinningTransform());
                // Mode 1 anti-aliases only idle frames, mode 2 anti-aliases every frame, and any
                // other mode none.
                if (scene.antiAliasMode == 1)
                    renderer.antiAliasPending = idle;
                else if (scene.antiAliasMode == 2)
                    renderer.antiAliasPending = true;
                else
                    renderer.antiAliasPending = false;
                renderer.clearFrame();
                
                int pass = 0;
                // While something moves, the scene renders with onDragMode; idle frames pass 0.
                if (!idle)
                    pass = scene.onDragMode;
                
                long time = System.currentTimeMillis();
                try {
                    scene.render(pass);
                    renderer.downsample();
                    inputController.refreshLicenseState();
                    
                    if (progressBarEnabled)
                        if (loadStartTime != 0)
                            renderer.drawProgressBar(progressVal, 1000);
                        else {
                            // Progress while loads are outstanding, where a non-null toolbarUrl
                            // counts as one more. The bar shows 2 * peak - pending out of 2 *
                            // peak, so it starts half full and fills as loads finish. With a peak
                            // of 4, 3 pending draws 5 of 8 and 1 pending draws 7 of 8. At 0
                            // nothing is drawn and the peak resets.
                            int pd = renderer.pendingLoads;
                            if (inputController.toolbarUrl != null) pd++;
                            if (pd > progCounter) progCounter = pd;
                            if (pd != 0) renderer.drawProgressBar(2 * progCounter - pd, 2 * progCounter);
                            if (pd == 0) progCounter = 0;
                        }
                    // An exception while rendering skips the rest of this block, but the label,
                    // the dispose call and the flag reset below still run.
                    renderer.paint(g);
                } catch (Exception e) {
                }
                // The name is drawn white over a black copy offset by two pixels, then cleared, so
                // it shows on this one frame only.
                if (scene.selectedName != null && scene.selectedName.length() != 0) {
                    g.setColor(Color.black);
                    g.drawString(scene.selectedName, 5, renderer.baseHeight - 7);
                    g.setColor(Color.white);
                    g.drawString(scene.selectedName, 7, renderer.baseHeight - 5);
                    scene.selectedName = null;
                }
                g.dispose();
            } catch (Exception e) {
            }
        } else {
            // Loading screen, or the bare frame once loading has ended without a scene.
            Graphics g = getGraphics();
            renderer.clearFrame();
            // && binds tighter than ||. The cleared frame is painted as it is when loading has
            // ended, or when both the logo and the bar are disabled.
            if (sceneLoaded || !progressBarEnabled && !loadingLogoEnabled)
                renderer.paint(g);
            else {
                if (loadingLogoEnabled) {
                    // Blit the loading logo centred into the pixel buffer, skipping transparent pixels
                    int pixo = (renderer.baseWidth - LoadingLogo.width) / 2 + ((renderer.baseHeight - LoadingLogo.height) / 2) * renderer.baseWidth;
                    int i, j, po = 0, i0 = 0;
                    for (i = 0; i < LoadingLogo.height; i++) {
                        for (j = 0; j < LoadingLogo.width; j++) {
                            int pix = LoadingLogo.pixels[i0 + j];
                            if (pix != LoadingLogo.transparent)
                                renderer.pixelBuffer[pixo + po + j] = pix;
                        }
                        po += renderer.baseWidth;
                        i0 += LoadingLogo.width;
                    }
                }
                if (progressBarEnabled)
                    renderer.drawProgressBar(progressVal, 1000);
                renderer.paint(g);
            }
            g.dispose();
        }
        // Drawn last, with the same shadow offset as the name label, on every frame until cleared.
        // It is read once, as the loader thread may clear it while it is drawn.
        String message = statusMessage;
        if (message != null && message.length() != 0) {
            Graphics g = getGraphics();
            g.setColor(Color.black);
            g.drawString(message, 10, 12);
            g.setColor(Color.white);
            g.drawString(message, 12, 10);
            g.dispose();
        }
        // drawing is cleared before redrawPending is checked, so the extra frame below can claim
        // it. One recursive frame serves all the requests that arrived meanwhile.
        drawing = false;
        if (redrawPending) {
            updateScene();
            renderFrame();
        }
    }
    
    /**
     * Left empty, so AWT repaint requests neither clear the applet nor draw. Frames are drawn by
     * renderFrame through getGraphics().
     */
    public void update(Graphics g) {
    }
    
    /**
     * Exposure repaints only hand the Graphics to renderer.paint. No scene update or render
     * happens here.
     */
    public void paint(Graphics g) {
        renderer.paint(g);
    }
    
    /**
     * Refuses new frames and polls every millisecond until a frame in progress ends. paused is set
     * under the lock that renderFrame uses, so no frame starts once this returns. With a null
     * scene it does nothing and frames keep drawing. Called on a thread that is inside
     * renderFrame, it would never return.
     */
    public void pauseRendering() {
        if (scene == null) return;
        synchronized (this) {
            paused = true;
        }
        while (drawing)
            try {
                Thread.sleep(1);
            } catch (Exception e) {}
    }
    
    /**
     * Frames refused while paused are not replayed, so callers follow this with RedrawAfterAct.
     */
    public void resumeRendering() {
        paused = false;
    }
    
    /**
     * A failing scene.update() is printed and does not stop the caller's frame.
     */
    private void updateScene() {
        if (scene == null) return;
        try {
            scene.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draws one frame at once only when the loop would not, that is, when nothing is moving. When
     * isRenderable is true, the loop's next tick shows the change. A call during a frame becomes
     * redrawPending. Calls while paused, with noRedraw set, or before a load ends are dropped.
     */
    public void RedrawAfterAct() {
        if (noRedraw || paused || !sceneLoaded) return;
        if (drawing) {
            redrawPending = true;
            return;
        }
        if (!isRenderable()) {
            updateScene();
            renderFrame();
        }
    }
    
    /**
     * Clearing the flag draws once right away, so changes made while it was set appear.
     */
    public void setNoRedraw(boolean flag) {
        noRedraw = flag;
        if (!noRedraw)
            RedrawAfterAct();
    }
    
    public boolean getNoRedraw() {
        return noRedraw;
    }
    
    public boolean isSceneLoaded() {
        return sceneLoaded;
    }
    
    /**
     * Before a load ends, events go straight to AWT. After that, the controller's status text
     * replaces the browser status on each event, and its result decides the outcome: 0 unhandled,
     * 1 handled, 2 handled and redrawn, and anything else passed to Applet.handleEvent.
     */
    public boolean handleEvent(Event event) {
        if (!sceneLoaded) return super.handleEvent(event);
        int i = inputController.handleEvent(event);
        if (inputController.statusText == null)
            showStatus("");
        else
            showStatus(inputController.statusText);
        if (i == 0)
            return false;
        if (i == 1)
            return true;
        if (i == 2) {
            RedrawAfterAct();
            return true;
        }
        return super.handleEvent(event);
    }
    
    /**
     * These click-selection flags are written without a redraw and read as false when there is no
     * scene.
     */
    public void setSelectTransformByClick(boolean flag) {
        if (scene == null) return;
        scene.selectTransformByClick = flag;
    }
    
    public boolean getSelectTransformByClick() {
        if (scene == null) return false;
        return scene.selectTransformByClick;
    }
    
    public void setSelectShapeByClick(boolean flag) {
        if (scene == null) return;
        scene.selectShapeByClick = flag;
    }
    
    public boolean getSelectShapeByClick() {
        if (scene == null) return false;
        return scene.selectShapeByClick;
    }
    
    /**
     * The value is stored as given. The getter returns -1 when there is no scene.
     */
    public void setSmartLoadAllTextures(int i) {
        if (scene == null) return;
        scene.smartLoadAll = i;
    }
    
    public int getSmartLoadAllTextures() {
        if (scene == null) return -1;
        return scene.smartLoadAll;
    }
    
    public void setSmartLoadTexture(int i) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.smartLoad = i;
    }
    
    public int getSmartLoadTexture() {
        if (inputController.selectedShape == null) return -1;
        return inputController.selectedShape.smartLoad;
    }
    
    public void setSmartLoadBackground(boolean flag) {
        renderer.smartLoadBackground = flag;
    }
    
    public String getDebugOut() {
        return renderer.log;
    }
    
    public void delDebugOut() {
        renderer.log = "";
    }
    
    public int getNumberOfCameras() {
        if (scene == null) return 0;
        return scene.cameras.size();
    }
    
    public int getNumberOfShapes() {
        if (scene == null) return 0;
        return scene.polygons.size();
    }
    
    public String getCameraName(int i) {
        // An out-of-range index gives "None" for cameras, but null for transforms and shapes
        // below.
        if (scene == null || scene.cameras.size() <= i || i < 0) return "None";
        return ((RotationTransform) scene.cameras.elementAt(i)).label;
    }
    
    public String getTransformName(int i) {
        if (scene == null) return null;
        if (scene.groups.size() <= i || i < 0) return null;
        return ((TransformGroup) scene.groups.elementAt(i)).name;
    }
    
    public String getShapeName(int i) {
        if (scene == null || scene.polygons.size() <= i || i < 0) return null;
        return ((SceneObject) scene.polygons.elementAt(i)).name;
    }
    
    /**
     * Reads the same list and gives the same result as getShapeName; objects and shapes both come
     * from scene.polygons here.
     */
    public String getObjectName(int i) {
        if (scene == null || scene.polygons.size() <= i || i < 0) return null;
        return ((SceneObject) scene.polygons.elementAt(i)).name;
    }
    
    public void goToState(String name, long t) {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++) {
            TransformGroup tg = ((TransformGroup) scene.groups.elementAt(i));
            // For each transform, j is the first index in stateNames whose label equals name.
            // statePositions and stateRotations are read at that same index.
            int j = -1;
            for (int k = 0; k < tg.stateNames.size(); k++)
                if (((String) tg.stateNames.elementAt(k)).equals(name)) {
                    j = k;
                    break;
                }
            if (j < 0) continue;
            // s1 comes from statePositions and s2 from stateRotations. The animation built from s2
            // with true is queued before the one built from s1 with false.
            float s1[] = ((float[]) tg.statePositions.elementAt(j));
            float s2[] = ((float[]) tg.stateRotations.elementAt(j));
            // Adds two animations per matching transform, both given t; transforms without the
            // label are left alone. While scene.animations is non-empty, the frame loop draws every
            // tick until the animations finish.
            scene.animations.addElement(KeyframeAnimation.create(tg, true, s2, t));
            scene.animations.addElement(KeyframeAnimation.create(tg, false, s1, t));
        }
    }
    
    /**
     * Saves the current state of every transform. restoreAllTransformsState undoes this through
     * scene.reset() instead of calling restoreState() on each transform.
     */
    public void setAllTransformsState() {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++)
            ((TransformGroup) scene.groups.elementAt(i)).saveState();
    }
    
    public int getNumberOfObjects() {
        if (scene == null) return 0;
        return scene.polygons.size();
    }
    
    public int getNumberOfTransforms() {
        if (scene == null) return 0;
        return scene.groups.size();
    }
    
    /**
     * Returns -1 unless the shape and the transform still agree as setSelectedObject leaves them:
     * selectedObject is the shape's pose, or the pose is the scene root and selectedObject is
     * null. The index is size() minus search(). If search gives the 1-based position counted from
     * the last entry, as java.util.Stack.search does, a shape at index 2 of 5 gives 5 - 3 = 2.
     */
    public int getSelectedObject() {
        if (scene == null || inputController.selectedShape == null) return -1;
        if (inputController.selectedShape.pose != inputController.selectedObject && (inputController.selectedShape.pose != scene || inputController.selectedObject != null))
            return -1;
        return scene.polygons.size() - scene.polygons.search(inputController.selectedShape);
    }
    
    /**
     * An out-of-range index, including the -1 from a failed name lookup, clears both selections.
     */
    public void setSelectedObject(int i) {
        if (scene == null) return;
        if (scene.polygons.size() <= i || i < 0) {
            inputController.selectedShape = null;
            inputController.selectedObject = null;
        } else {
            inputController.selectedShape = (SceneObject) scene.polygons.elementAt(i);
            inputController.selectedObject = inputController.selectedShape.pose;
            // The scene root is never kept as the selected transform. A shape directly under it
            // leaves selectedObject null.
            if (inputController.selectedObject == scene)
                inputController.selectedObject = null;
        }
    }
    
    /**
     * compareTo == 0 is an exact, case-sensitive match and the first shape with that name wins. An
     * unknown name clears the selection rather than keeping it.
     */
    public void setSelectedObjectByName(String s) {
        if (scene == null) return;
        for (int i = 0; i < scene.polygons.size(); i++) {
            if (((SceneObject) scene.polygons.elementAt(i)).name.compareTo(s) == 0) {
                setSelectedObject(i);
                return;
            }
        }
        setSelectedObject(-1);
    }
    
    /**
     * Reads the active camera through the controller's project, which a successful load points at
     * this scene, and converts it to an index as getSelectedObject does.
     */
    public int getSelectedCamera() {
        if (scene == null) return -1;
        return scene.cameras.size() - scene.cameras.search(inputController.project.activeCamera);
    }
    
    /**
     * An out-of-range index leaves the scene with no active camera. Unlike the shape and transform
     * setters, this one redraws.
     */
    public void setSelectedCamera(int i) {
        if (scene == null) return;
        if (scene.cameras.size() <= i || i < 0)
            scene.activeCamera = null;
        else
            scene.activeCamera = (RotationTransform) scene.cameras.elementAt(i);
        RedrawAfterAct();
    }
    
    /**
     * Matches on label, not name. The first match wins, and no match clears the active camera.
     */
    public void setSelectedCameraByName(String s) {
        if (scene == null) return;
        for (int i = 0; i < scene.cameras.size(); i++) {
            if (((RotationTransform) scene.cameras.elementAt(i)).label.compareTo(s) == 0) {
                setSelectedCamera(i);
                return;
            }
        }
        setSelectedCamera(-1);
    }
    
    public int getAntiAliasMode() {
        if (scene == null) return 0;
        return scene.antiAliasMode;
    }
    
    /**
     * enableAntiAliasing runs between pause and resume, so no frame draws while it runs. A later
     * mode of 0 only stops per-frame anti-aliasing in renderFrame.
     */
    public void setAntiAliasMode(int i) {
        if (scene == null) return;
        scene.antiAliasMode = i;
        if (scene.antiAliasMode > 0 && !renderer.antiAliased) {
            pauseRendering();
            renderer.enableAntiAliasing();
            resumeRendering();
        }
        RedrawAfterAct();
    }
    
    public int getOnDragMode() {
        if (scene == null) return 0;
        return scene.onDragMode;
    }
    
    /**
     * renderFrame uses this value as the render pass for frames drawn while something moves.
     */
    public void setOnDragMode(int i) {
        if (scene == null) return;
        scene.onDragMode = i;
    }
    
    public int getSelectedTransform() {
        if (scene == null || inputController.selectedObject == null) return -1;
        return scene.groups.size() - scene.groups.search(inputController.selectedObject);
    }
    
    /**
     * Selects only the transform and leaves selectedShape as it is, so getSelectedObject may then
     * return -1.
     */
    public void setSelectedTransform(int i) {
        if (scene == null) return;
        if (scene.groups.size() <= i || i < 0)
            inputController.selectedObject = null;
        else
            inputController.selectedObject = (TransformGroup) scene.groups.elementAt(i);
    }
    
    public void setSelectedTransformByName(String s) {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++) {
            if (((TransformGroup) scene.groups.elementAt(i)).name.compareTo(s) == 0) {
                setSelectedTransform(i);
                return;
            }
        }
        setSelectedTransform(-1);
    }
    
    /**
     * Uses the same index conversion as getSelectedObject, but does not require the transform to
     * match.
     */
    public int getSelectedShape() {
        if (scene == null || inputController.selectedShape == null) return -1;
        return scene.polygons.size() - scene.polygons.search(inputController.selectedShape);
    }
    
    public void setSelectedShape(int i) {
        if (scene == null) return;
        if (scene.polygons.size() <= i || i < 0)
            inputController.selectedShape = null;
        else
            inputController.selectedShape = (SceneObject) scene.polygons.elementAt(i);
    }
    
    public void setSelectedShapeByName(String s) {
        if (scene == null) return;
        for (int i = 0; i < scene.polygons.size(); i++) {
            if (((SceneObject) scene.polygons.elementAt(i)).name.compareTo(s) == 0) {
                setSelectedShape(i);
                return;
            }
        }
        setSelectedShape(-1);
    }
    
    public int getUserAxisTransform() {
        if (scene == null) return -1;
        if (inputController.userAxisTransform == null) return -1;
        return scene.groups.size() - scene.groups.search(inputController.userAxisTransform);
    }
    
    /**
     * The user axis transform is a selection separate from selectedObject. An out-of-range index
     * clears it.
     */
    public void setUserAxisTransform(int i) {
        if (scene == null) return;
        if (scene.groups.size() <= i || i < 0)
            inputController.userAxisTransform = null;
        else
            inputController.userAxisTransform = (TransformGroup) scene.groups.elementAt(i);
    }
    
    public void setUserAxisTransformByName(String s) {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++) {
            if (((TransformGroup) scene.groups.elementAt(i)).name.compareTo(s) == 0) {
                setUserAxisTransform(i);
                return;
            }
        }
        setUserAxisTransform(-1);
    }
    
    public boolean getDebugMode() {
        return debugMode;
    }
    
    public void setDebugMode(boolean flag) {
        debugMode = flag;
        RedrawAfterAct();
    }
    
    /**
     * Shape-level getters like this one return a fallback when no shape is selected, and their
     * setters then do nothing.
     */
    public boolean getHFR() {
        if (inputController.selectedShape != null)
            return inputController.selectedShape.hiddenFaceRemoval;
        return false;
    }
    
    public void setHFR(boolean flag) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.hiddenFaceRemoval = flag;
        RedrawAfterAct();
    }
    
    public int getMouseAction() {
        return inputController.actionMode;
    }
    
    /**
     * The mouse-mode setters change only the controller field and do not redraw.
     */
    public void setMouseAction(int i) {
        inputController.actionMode = i;
    }
    
    public String getTexture() {
        if (inputController.selectedShape == null || inputController.selectedShape.textureName == null) return "";
        return inputController.selectedShape.textureName;
    }
    
    public String getSecondTexture() {
        if (inputController.selectedShape == null || inputController.selectedShape.secondTextureName == null) return "";
        return inputController.selectedShape.secondTextureName;
    }
    
    public boolean getFSD() {
        if (inputController.selectedShape != null)
            return inputController.selectedShape.flatSurfaceDetermination;
        return false;
    }
    
    public void setFSD(boolean flag) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.flatSurfaceDetermination = flag;
        RedrawAfterAct();
    }
    
    /**
     * Components are floats in color[]. This scales by 255 and truncates, so 1.0 gives 255 and 0.5
     * gives 127. i is not checked and must index color.
     */
    public int getDiffuseColor(int i) {
        if (inputController.selectedShape == null) return 0;
        return (int) (inputController.selectedShape.color[i] * 255.0f);
    }
    
    public float getDiffuseColorFloat(int i) {
        if (inputController.selectedShape == null) return 0.0f;
        return inputController.selectedShape.color[i];
    }
    
    /**
     * Integer components are divided by 255, so 255 becomes 1.0 and 51 becomes 0.2. Values outside
     * 0 to 255 are stored without clamping.
     */
    public void setDiffuseColor(int r, int g, int b) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.color[0] = r / 255.0f;
        inputController.selectedShape.color[1] = g / 255.0f;
        inputController.selectedShape.color[2] = b / 255.0f;
        RedrawAfterAct();
    }
    
    public void setDiffuseColorFloat(float r, float g, float b) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.color[0] = r;
        inputController.selectedShape.color[1] = g;
        inputController.selectedShape.color[2] = b;
        RedrawAfterAct();
    }
    
    public int getMouseDisable() {
        return inputController.dragAxisLock;
    }
    
    public void setMouseDisable(int i) {
        inputController.dragAxisLock = i;
    }
    
    public boolean getSelectable() {
        if (inputController.selectedObject != null)
            return inputController.selectedObject.selectable;
        return false;
    }
    
    /**
     * A transform-level flag, so it follows selectedObject rather than the shape. No redraw
     * follows.
     */
    public void setSelectable(boolean flag) {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.selectable = flag;
    }
    
    /**
     * Also checks inputController, so a call after destroy() returns false instead of throwing.
     */
    public boolean getVisible() {
        if (inputController != null && inputController.selectedShape != null)
            return inputController.selectedShape.visible;
        return false;
    }
    
    public void setVisible(boolean flag) {
        if (inputController != null && inputController.selectedShape != null) {
            inputController.selectedShape.visible = flag;
            RedrawAfterAct();
        }
    }
    
    // Transparency in percent (0..100), stored on the shape as an alpha value 255..0
    public void setTransparency(int i) {
        if (inputController.selectedShape == null) return;
        if (i > 100)
            i = 100;
        else if (i < 0)
            i = 0;
        // For 30 percent, 30 * 255 / 100 = 76.5 truncates to 76, so alpha is 179. getTransparency
        // maps 179 back to 100 - 70 = 30.
        inputController.selectedShape.alpha = 255 - (int) (i * 255.0f / 100.0f);
        RedrawAfterAct();
    }
    
    public int getTransparency() {
        if (inputController.selectedShape != null)
            return 100 - (int) (inputController.selectedShape.alpha * 100.0f / 255.0f);
        return 0;
    }
    
    public boolean getRotateType() {
        if (inputController.selectedObject != null)
            return inputController.selectedObject.pivotEnabled;
        return false;
    }
    
    public void setRotateType(boolean flag) {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.pivotEnabled = flag;
        RedrawAfterAct();
    }
    
    public int getTextureEnvBlendType() {
        if (inputController != null && inputController.selectedShape != null)
            return inputController.selectedShape.blendType;
        return 0;
    }
    
    public void setTextureEnvBlendType(int i) {
        if (inputController != null && inputController.selectedShape != null) {
            inputController.selectedShape.blendType = i;
            RedrawAfterAct();
        }
    }
    
    public boolean getUIEnabled() {
        if (inputController.disabled)
            return false;
        return true;
    }
    
    /**
     * The flag is stored inverted: enableUI(true) clears disabled.
     */
    public void enableUI(boolean flag) {
        inputController.disabled = !flag;
    }
    
    public boolean getUserDefinedAxisEnabled() {
        if (scene == null) return false;
        return scene.userAxisEnabled;
    }
    
    public void setUserDefinedAxisEnabled(boolean flag) {
        if (scene == null) return;
        scene.userAxisEnabled = flag;
    }
    
    public boolean getBalancedObjectController() {
        if (scene == null) return false;
        return scene.balancedController;
    }
    
    public void setBalancedObjectController(boolean flag) {
        if (scene == null) return;
        scene.balancedController = flag;
    }
    
    public int getCameraControllerType() {
        return inputController.cameraControllerType;
    }
    
    public void setCameraControllerType(int i) {
        inputController.cameraControllerType = i;
    }
    
    public int getShadeType() {
        if (inputController.selectedShape == null) return -1;
        return inputController.selectedShape.shader.shadeType;
    }
    
    public void setShadeType(int i) {
        if (inputController.selectedShape == null) return;
        String shaderCode = null;
        switch (i) {
            case 0:
                shaderCode = "CGouraud";
                break;
            case 1:
                shaderCode = "CEnvironment";
                break;
            case 2:
                // Codes 2, 5 and 6 need hasUv. Without it, as with an unknown code, the
                // call does nothing.
                if (!inputController.selectedShape.hasUv) return;
                shaderCode = "CTextureMap";
                break;
            case 3:
                shaderCode = "ZSorter";
                break;
            case 4:
                shaderCode = "Rasterizer";
                break;
            case 5:
                if (!inputController.selectedShape.hasUv) return;
                shaderCode = "CTextureGur";
                break;
            case 6:
                if (!inputController.selectedShape.hasUv) return;
                shaderCode = "CTextureEnv";
                break;
            default:
                return;
        }
        // The shader is swapped between pause and resume, so no frame draws the shape mid-change.
        // getShadeType reads the result back through shader.shadeType.
        pauseRendering();
        inputController.selectedShape.loadShader(shaderCode);
        System.gc();
        resumeRendering();
        RedrawAfterAct();
    }
    
    /**
     * Slot 0 is the first texture; replaceSecondTexture below uses slot 1. A failed load is
     * ignored, but rendering always resumes and redraws.
     */
    public void replaceTexture(String url) {
        if (inputController.selectedShape == null) return;
        try {
            pauseRendering();
            inputController.selectedShape.loadImage(url, 0);
            System.gc();
        } catch (Exception e) {
        }
        resumeRendering();
        RedrawAfterAct();
    }
    
    public void replaceSecondTexture(String url) {
        if (inputController.selectedShape == null) return;
        try {
            pauseRendering();
            inputController.selectedShape.loadImage(url, 1);
            System.gc();
        } catch (Exception e) {
        }
        resumeRendering();
        RedrawAfterAct();
    }
    
    /**
     * Unlike texture replacement, no pause brackets this call.
     */
    public void loadBackground(String url) {
        renderer.loadBackground(url);
        RedrawAfterAct();
    }
    
    /**
     * Passes true here; the initial load in loadInBackground passes false.
     */
    public void loadToolbar(String url) {
        inputController.openToolbar(url, true);
        RedrawAfterAct();
    }
    
    /**
     * Removes the selected transform from the scene, clears the selection and calls ensureLight,
     * as insertObject does after adding.
     */
    public void deleteTransform() {
        if (inputController.selectedObject == null) return;
        scene.removeNode(inputController.selectedObject, true);
        inputController.selectedObject = null;
        scene.ensureLight();
        RedrawAfterAct();
    }
    
    /**
     * Unlike deleteTransform, no ensureLight call follows the removal.
     */
    public void deleteShape() {
        if (inputController.selectedShape == null) return;
        scene.removeNode(inputController.selectedShape, true);
        inputController.selectedShape = null;
        RedrawAfterAct();
    }
    
    public boolean getDoubleSided() {
        if (inputController.selectedShape != null)
            return inputController.selectedShape.doubleSided;
        return false;
    }
    
    public void setDoubleSided(boolean flag) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.doubleSided = flag;
        RedrawAfterAct();
    }
    
    public void setToolbarVisible(boolean flag) {
        // Does nothing while toolbarButtons is null. getToolbarVisible still reports the stored
        // flag.
        if (inputController.toolbarButtons != null) {
            inputController.buttonsEnabled = flag;
            RedrawAfterAct();
        }
    }
    
    public boolean getToolbarVisible() {
        return inputController.buttonsEnabled;
    }
    
    /**
     * Returns the selected transform to the state last saved through setOriginalTransformState or
     * setAllTransformsState.
     */
    public void restoreOriginalTransformState() {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.restoreState();
        RedrawAfterAct();
    }
    
    public void setPos(float x, float y, float z) {
        if (inputController.selectedObject == null) return;
        float[] xyz = new float[3];
        xyz[0] = x;
        // y is negated before transformVector maps the vector for the selected transform, and the
        // result replaces origin. addPos below adds the same mapped vector to the current origin
        // instead.
        xyz[1] = -y;
        xyz[2] = z;
        inputController.selectedObject.origin = inputController.transformVector(inputController.selectedObject, xyz);
        RedrawAfterAct();
    }
    
    public void addPos(float x, float y, float z) {
        if (inputController.selectedObject == null) return;
        float[] xyz = new float[3];
        xyz[0] = x;
        xyz[1] = -y;
        xyz[2] = z;
        inputController.selectedObject.origin = Renderer3D.addVectors(inputController.selectedObject.origin, inputController.transformVector(inputController.selectedObject, xyz));
        RedrawAfterAct();
    }
    
    /**
     * Scale is set per axis with no checks on the values.
     */
    public void setScale(float sx, float sy, float sz) {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.scale[0] = sx;
        inputController.selectedObject.scale[1] = sy;
        inputController.selectedObject.scale[2] = sz;
        RedrawAfterAct();
    }
    
    /**
     * Returns -1 for an index outside 0 to 2 or when no transform is selected.
     */
    public float getScale(int i) {
        if (inputController.selectedObject == null || i < 0 || i > 2) return -1;
        return inputController.selectedObject.scale[i];
    }
    
    public void setRotAng(float x, float y, float z) {
        if (inputController.selectedObject == null) return;
        // Angles are given in degrees, converted to radians and built against the selected
        // transform's view transform. The set forms replace the rotation. The add forms combine
        // the current rotation with the new one, in that argument order.
        inputController.selectedObject.rotation = ToolbarController.buildRotation(Renderer3D.toRadians(x), Renderer3D.toRadians(y), Renderer3D.toRadians(z), inputController.getViewTransform(inputController.selectedObject));
        RedrawAfterAct();
    }
    
    public void addRotAng(float x, float y, float z) {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.rotation = Renderer3D.combineRotations(inputController.selectedObject.rotation, ToolbarController.buildRotation(Renderer3D.toRadians(x), Renderer3D.toRadians(y), Renderer3D.toRadians(z), inputController.getViewTransform(inputController.selectedObject)));
        RedrawAfterAct();
    }
    
    public void setSelfRotAng(float x, float y, float z) {
        if (inputController.selectedObject == null) return;
        // Same as setRotAng, but written to pivotRotation instead of rotation.
        inputController.selectedObject.pivotRotation = ToolbarController.buildRotation(Renderer3D.toRadians(x), Renderer3D.toRadians(y), Renderer3D.toRadians(z), inputController.getViewTransform(inputController.selectedObject));
        RedrawAfterAct();
    }
    
    public void addSelfRotAng(float x, float y, float z) {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.pivotRotation = Renderer3D.combineRotations(inputController.selectedObject.pivotRotation, ToolbarController.buildRotation(Renderer3D.toRadians(x), Renderer3D.toRadians(y), Renderer3D.toRadians(z), inputController.getViewTransform(inputController.selectedObject)));
        RedrawAfterAct();
    }
    
    /**
     * Saves the selected transform's current state for restoreOriginalTransformState to restore
     * later.
     */
    public void setOriginalTransformState() {
        if (inputController.selectedObject == null) return;
        inputController.selectedObject.saveState();
    }
    
    public void restoreAllTransformsState() {
        if (scene == null) return;
        scene.reset();
        RedrawAfterAct();
    }
    
    /**
     * Only stores the name on the shape. Nothing is loaded or redrawn here.
     */
    public void setTextureNameForNextShader(String s) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.activeTexture = s;
    }
    
    public void setSecondTextureNameForNextShader(String s) {
        if (inputController.selectedShape == null) return;
        inputController.selectedShape.activeSecondTexture = s;
    }
    
    // Forwards an event to the page's JavaScript events function through netscape.javascript.JSObject
    public Object SendEvent(int evCode, Object a1, Object a2, Object a3) {
        // Without EventsFunction, no event is built or sent, and null is returned.
        if (eventsFunction == null) return null;
        try {
            switch (evCode) {
                case 1:
                    // Code 1 turns a2 from a shape object into its index, or -1 for null, and
                    // replaces a1 with the selected shape's index. Code 2 does the same for
                    // transforms. Both use the size() minus search() conversion of
                    // getSelectedObject.
                    a2 = a2 == null ? -1 : scene.polygons.size() - scene.polygons.search(a2);
                    a1 = getSelectedShape();
                    break;
                case 2:
                    a2 = a2 == null ? -1 : scene.groups.size() - scene.groups.search(a2);
                    a1 = getSelectedTransform();
                    break;
                case 5:
                    // Code 5 turns a1 into -1 for the renderer, -2 for the controller, or else a
                    // shape index, and replaces a3 with the renderer's count of pending loads.
                    a1 = a1 == renderer ? -1 : a1 == inputController ? -2 : scene.polygons.size() - scene.polygons.search(a1);
                    a3 = renderer.pendingLoads;
                    break;
                default:
                    break;
            }
            
            // The JavaScript bridge class is looked up by name at run time. If it is missing,
            // forName throws, the error is logged and null is returned.
            Class jsObject = Class.forName("netscape.javascript.JSObject");
            Method m = jsObject.getMethod("getWindow", new Class[] {Applet.class});
            Object[] args = new Object[1];
            args[0] = this;
            Object window = m.invoke(null, args);
            // args is still the one-element Object[] here, so args.getClass() supplies
            // Object[].class for call(String, Object[]). It is then replaced by the real
            // arguments.
            m = window.getClass().getMethod("call", new Class[] {String.class, args.getClass()});
            args = new Object[2];
            args[0] = eventsFunction;
            // The page function receives a single array: the event code followed by the three
            // arguments.
            args[1] = new Object[4];
            ((Object[]) args[1])[0] = evCode;
            ((Object[]) args[1])[1] = a1;
            ((Object[]) args[1])[2] = a2;
            ((Object[]) args[1])[3] = a3;
            // Returns whatever the page function returns.
            return m.invoke(window, args);
        } catch (Throwable t) {
            try {
                // Reflection wraps errors thrown inside the call, and they are unwrapped here so
                // the log shows the real cause. Failures while logging, such as a null renderer
                // after destroy(), are swallowed.
                if (t instanceof InvocationTargetException) t = ((InvocationTargetException) t).getTargetException();
                renderer.log(t.getClass().getName() + ": " + t.getMessage());
            } catch (Throwable t2) {}
        }
        return null;
    }
}
