/*
 * Loads a zipped 3D scene of shapes, cameras, transform groups and lights, and then drives its
 * per-frame transform and draw passes. load reads a tagged binary stream and fills the flat
 * polygons, cameras, groups and lights lists. It then swaps the id placeholders for the real
 * nodes, so each group holds its actual children. init must follow a successful load: it sizes the
 * scene, ensures a light, snapshots state and sets ready, which update and render check before
 * doing anything. Each frame, update runs the camera and world matrices down the node tree, and
 * render draws opaque meshes at once and collects transparent faces, sorted by depth, to draw
 * last.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The scene is itself the root transform group; load assigns the root group record (id 0) to this
 * object rather than to a new group.
 */
public class Scene extends TransformGroup
{
    /**
     * Set from the scene header; tells the controller whether a user-chosen axis transform is in
     * use.
     */
    public boolean userAxisEnabled = false;
    public boolean balancedController = false;
    /**
     * Flat list of every shape in the scene, at any nesting depth; render and init walk it
     * directly instead of walking the tree.
     */
    public Stack polygons;
    public Stack cameras;
    public Stack groups;
    public Vector lights;
    /**
     * After load, either null (no camera chunk) or the loaded camera whose index matches the
     * header; update and render use the default view when it is null.
     */
    public RotationTransform activeCamera;
    /**
     * True only when load reached its end without an exception; init does nothing while it is
     * false.
     */
    public boolean loaded;
    /**
     * Set last in init; update and render return at once until then, so no frame uses a half-built
     * scene.
     */
    public boolean ready = false;
    public String errorMessage;
    public String selectedName;
    /**
     * Stays -1 unless init's host or file lookup returns a code; any value other than -1 is logged
     * as licensed.
     */
    public int licenseStatus = -1;
    public boolean smoothShading = true;
    public boolean clearBackground = true;
    public boolean selectShapeByClick = false;
    public boolean selectTransformByClick = false;
    public int antiAliasMode = 1;
    /**
     * Z translation of the fallback camera matrix that update builds when there is no active
     * camera.
     */
    public int defaultCameraDistance = -1600;
    public Stack animations = new Stack();
    public int onDragMode = 0;
    public int smartLoadAll = -1;
    public int majorVersion;
    public int minorVersion;
    public String fileName = new String();
    public String sceneTitle = new String();
    public String author = new String();
    public String comment = new String();
    /**
     * Created in init; shapes whose shader is this object, and every shape in pass 2, are fed to
     * it face by face instead of being drawn by their own shader.
     */
    public ZSorter zSorter = null;
    /**
     * Largest extent of the untransformed bounding box over all shape vertices, forced to 1 when
     * not positive.
     */
    public float sceneSize;
    public Renderer3D engine;
    public ToolbarController controller;
    public URL sceneUrl;
    /**
     * sortIndex, sortPolys and sortDepth are parallel arrays: entry n is face sortIndex[n] of
     * shape sortPolys[n] at average depth sortDepth[n]; they only grow and are reused between
     * frames.
     */
    public int[] sortIndex;
    public SceneObject[] sortPolys;
    public float[] sortDepth;
    /**
     * Camera matrix used in the last update: the active camera's transform, or a fresh identity
     * with the default distance as translation.
     */
    public float[][] cameraTransform;

    public float[][] cameraRotation;

    /**
     * Recomputes all world-space geometry for one frame: first the root matrix combined with the
     * camera, then flagged lights, then every child of the root, each of which carries the matrix
     * further down its own subtree.
     */
    public final void update()
    {
        if(!ready) return;
        // computeTransform refreshes transformMatrix and rotationMatrix from the root's own
        // translation and rotation, before the camera is multiplied in.
        this.computeTransform();
        if(this.activeCamera != null)
        {
            // The camera's matrices must be current before they are multiplied in, or the frame
            // would use last frame's camera.
            this.activeCamera.updateTransform();
            this.transformMatrix = Renderer3D.multiplyMatrices(this.transformMatrix, this.activeCamera.transform);			// world * active camera
            this.rotationMatrix = Renderer3D.multiplyMatrices(this.rotationMatrix, this.activeCamera.rotation);	// rot * cam rot matrix
            this.cameraTransform = this.activeCamera.transform;
            this.cameraRotation = this.activeCamera.rotation;
        } else
        {
            // Built fresh on every call, so cameraTransform never aliases a camera's matrix once
            // the active camera is gone; translation sits in the fourth row.
            this.cameraTransform = new float[4][4];
            this.cameraTransform[0][0] = 1;
            this.cameraTransform[1][1] = 1;
            this.cameraTransform[2][2] = 1;
            this.cameraTransform[3][3] = 1;
            this.cameraTransform[3][0] = 0.0F;
            this.cameraTransform[3][1] = 0.0F;
            this.cameraTransform[3][2] = this.defaultCameraDistance;
            // Only the transform matrix gets the fallback camera; rotationMatrix keeps the root
            // rotation alone in this branch.
            this.transformMatrix = Renderer3D.multiplyMatrices(this.transformMatrix, this.cameraTransform);						// world * blank cam
        }

        // Only lights with skipTransform set, such as the default light added by ensureLight, are
        // transformed here; lights that are group children are reached through the child walk
        // below.
        int i = 0;
        for(int iel = this.lights.size(); i < iel; i++)
        {
            Object light = this.lights.elementAt(i);
            if(((Surface)light).skipTransform) ((Surface)light).transform(this);
        }

        i = 0;
        for(int iel = this.children.size(); i < iel; i++)
        {
            Object element = this.children.elementAt(i);
            // Groups recurse with their own update; lights and shapes that are direct children are
            // transformed with this scene as context.
            if(element instanceof TransformGroup) ((TransformGroup)element).update(); else
            if(element instanceof Surface) ((Surface)element).transform(this); else
            if(element instanceof SceneObject) ((SceneObject)element).transformVertices();
        }
    }

    /**
     * Draws one frame pass using the matrices from the last update. Pass 1 draws every visible
     * shape as an opaque mesh, pass 2 sends every shape through the z-sorter, and other values use
     * each shape's own shader, with transparent faces depth-sorted and drawn last.
     */
    public final void render(int pass)
    {
        if(!ready) return;
        // The active camera's frustum half-sizes become the engine's focal lengths; without a
        // camera the engine's default view is restored.
        if(this.activeCamera != null)
        {
            this.activeCamera.updateFrustum();
            engine.focalX = this.activeCamera.frustumHalfWidth;
            engine.focalY = this.activeCamera.frustumHalfHeight;
        } else
        {
            engine.resetView();
        }
        int transparentCount = 0;
        int k, polyCount;
        // Counts the faces of shapes that will take the transparent path, so the sort arrays can
        // hold them all. The test matches the else branch of the drawing loop below, and in pass 1
        // it counts nothing.
        for(int i = 0; i < this.polygons.size(); i++)
        {
            SceneObject object = (SceneObject)this.polygons.elementAt(i);
            if(object.visible && object.alpha < 255 && !(object.getShader() instanceof Rasterizer) && object.getShader() != null && pass != 1)
            {
                transparentCount += object.faces.length;
            }
        }

        // Reallocates only when the arrays are missing or too small. For example, arrays sized 40
        // are reused for 30 faces but replaced for 50.
        if(transparentCount > 0 && (this.sortIndex == null || this.sortIndex.length < transparentCount))
        {
            engine.log((new StringBuffer("Allocating Z-sort arrays for ")).append(Integer.toString(transparentCount)).append(" Transparent polys").toString());
            this.sortIndex = new int[transparentCount];
            this.sortPolys = new SceneObject[transparentCount];
            this.sortDepth = new float[transparentCount];
        }
        polyCount = 0;
        k = 0;
        for(int iel = this.polygons.size(); k < iel; k++)
        {
            SceneObject object = (SceneObject)this.polygons.elementAt(k);
            if(object.visible)
            {
                // Opaque path: full alpha, a Rasterizer or missing shader, or pass 1 forces it.
                if(object.alpha >= 255 || object.getShader() instanceof Rasterizer || object.getShader() == null || pass == 1)
                {
                    // A shader of -1 means draw the whole mesh now. In pass 2 or with the z-sorter
                    // as shader, the sorter gets the shape and pass -1 instead.
                    if(object.getShader() != this.zSorter && pass != 2)
                    {
                        // In pass 1, and for shapes without a shader, the mesh goes straight to
                        // Rasterizer.drawMesh.
                        if(object.getShader() != null && pass != 1) object.getShader().draw(-1); else
                        {
                            Rasterizer.drawMesh(object);
                        }
                    } else
                    {
                        this.zSorter.current = object;
                        this.zSorter.setPass(-1);
                    }
                } else
                {
                    // Transparent path: the shader first gets -2, then each face is queued for
                    // sorting and drawn later with its own face index.
                    if(object.getShader() != this.zSorter && pass != 2) object.getShader().draw(-2); else
                    {
                        this.zSorter.current = object;
                        this.zSorter.setPass(-2);
                    }
                    int i2 = 0;
                    for(int iel2 = object.faces.length; i2 < iel2; i2++)
                    {
                        this.sortIndex[polyCount] = i2;
                        this.sortPolys[polyCount] = object;
                        // Depth key is the mean z of the face's three world vertices. For example,
                        // z values 10, 20 and 60 give (10+20+60)/3 = 30.
                        this.sortDepth[polyCount] = (object.worldVertices[object.faces[i2][0]][2] + object.worldVertices[object.faces[i2][1]][2] + object.worldVertices[object.faces[i2][2]][2]) / 3F;
                        polyCount++;
                    }

                }
            }
        }
        if(polyCount > 0)
        {
            // Sorts the queued faces in ascending order of depth key before any is drawn, so
            // overlapping transparent faces are drawn in that order.
            this.sortRange(0, polyCount - 1);
            // The multiplication table is built lazily, only once a frame actually has transparent
            // faces to draw.
            if(engine.mulTable == null) engine.buildMulTable();
            k = 0;
            for(int iel = polyCount; k < iel; k++)
            {
                SceneObject poly = this.sortPolys[k];
                // Each face goes either to the z-sorter (its own shader, or pass 2) or to its
                // shape's shader, with the face index as the draw argument.
                if(poly.getShader() == this.zSorter || pass == 2) {
					this.zSorter.current = poly;
					this.zSorter.setPass(this.sortIndex[k]);
				} else poly.getShader().draw(this.sortIndex[k]);
            }

        }
    }

    /**
     * Resets the engine's pending-load counter, counting one for a background image when smart
     * background loading is on. It loads the file at once when a name is given; init must still be
     * called after a successful load.
     */
    public Scene(Renderer3D engine, ToolbarController controller, String filename)
    {
        super(null);
        this.controller = controller;
        // The scene field points back at this object, so code shared with TransformGroup can reach
        // the scene through it.
        this.scene = this;
        this.engine = engine;
        this.polygons = new Stack();
        this.cameras = new Stack();
        this.groups = new Stack();
        this.lights = new Vector();
        this.engine.pendingLoads = 0;
        if(this.engine.loadingBackground && this.engine.smartLoadBackground) this.engine.pendingLoads++;
        if(filename!=null)
        {
            this.load(filename);
        }
    }

    /**
     * Finishes setup after load. It looks up a license code, measures the scene extent, makes sure
     * at least one light exists and snapshots state for reset. It then creates the z-sorter and
     * only then marks the scene ready.
     */
    public final void init()
    {
        if(!this.loaded) return;
        // License lookup runs only with both a URL and an embedded file name; any exception from
        // it is ignored and leaves licenseStatus at its previous value.
        if(this.sceneUrl != null && this.fileName.length() != 0)
        {
            try
            {
                this.licenseStatus = this.engine.findHostCode(this.sceneUrl, this.fileName);
                // For local files with no host code, a second lookup keyed by the file name alone
                // is tried.
                if(this.licenseStatus == -1 && this.sceneUrl.getProtocol().equalsIgnoreCase("file")) this.licenseStatus = this.engine.findMaxCode(this.scene.fileName);
                if(this.licenseStatus != -1) this.engine.log("Scene is licensed.");
            }
            catch(Exception ex)
            {
            }
        }
        // Bounding box over the untransformed vertices of every shape, tracked per axis with k
        // running 0, 1, 2.
        float max[] = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float min[] = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        int i = 0;
        for(int iel = this.scene.polygons.size(); i < iel; i++)
        {
            SceneObject sobj = (SceneObject)this.scene.polygons.elementAt(i);
            int j = 0;
            for(int jel = sobj.vertices.length; j < jel; j++)
            {
                int k = 0;
                do
                {
                    if(max[k] < sobj.vertices[j][k]) max[k] = sobj.vertices[j][k];
                    if(min[k] > sobj.vertices[j][k]) min[k] = sobj.vertices[j][k];
                } while(++k < 3);
            }

        }

        // The largest of the three extents wins. For example, x from -2 to 3, y from 0 to 10 and z
        // from -1 to 1 give extents 5, 10 and 2, so sceneSize is 10.
        this.sceneSize = max[0] - min[0];
        if(this.sceneSize < max[1] - min[1]) this.sceneSize = max[1] - min[1];
        if(this.sceneSize < max[2] - min[2]) this.sceneSize = max[2] - min[2];
        this.engine.log((new StringBuffer("Scene Size is: ")).append(Float.toString(this.sceneSize)).append(".").toString());
        // With no shapes, -Float.MAX_VALUE minus Float.MAX_VALUE overflows to negative infinity,
        // and a flat scene gives 0; both fall back to 1.
        if(this.sceneSize <= 0.0F) this.sceneSize = 1.0F;
        this.ensureLight();
        // captureState runs after ensureLight, so the snapshot that reset later restores includes
        // the final light setup.
        this.captureState();
        this.zSorter = new ZSorter();
        this.zSorter.setEngine(this.engine);
        this.ready = true;
    }

    /**
     * True when any group with its pivot enabled has a nonzero component in its pivot rotation; a
     * group with its pivot disabled never counts, whatever its rotation holds.
     */
    public final boolean hasSpinningTransform()
    {
        int i = 0;
        for(int iel = this.groups.size(); i < iel; i++)
        {
            if(((TransformGroup)this.groups.elementAt(i)).pivotEnabled)
            {
                float[] rot = ((TransformGroup)this.groups.elementAt(i)).pivotRotation;
                if(rot[0] != 0.0F || rot[1] != 0.0F || rot[2] != 0.0F || rot[3] != 0.0F) return true;
            }
        }

        return false;
    }

    /**
     * Recursive quicksort of sortDepth in ascending order, using the middle element as pivot. It
     * swaps sortIndex and sortPolys in step so the three parallel arrays stay aligned. Both bounds
     * are inclusive, and a range of one element or fewer returns at once.
     */
    public final void sortRange(int lower, int upper)
    {
        int i = lower;
        int j = upper;
        if(upper > lower)
        {
            // Example: depths [5, 1, 3] take pivot 1 from the middle. i stops at 0, j at 1, and
            // the swap gives [1, 5, 3]; then the right part [5, 3] is sorted the same way.
            float piv = this.sortDepth[(lower + upper) / 2];
            while(i <= j) 
            {
                while(i < upper && this.sortDepth[i] < piv) i++;
                while(j > lower && this.sortDepth[j] > piv) j--;
                // Swapping when i equals j is harmless and moves both scan indices past the pivot,
                // so the outer loop ends.
                if(i <= j)
                {
                    float temp = this.sortDepth[i];
                    this.sortDepth[i] = this.sortDepth[j];
                    this.sortDepth[j] = temp;
                    int ti = this.sortIndex[i];
                    this.sortIndex[i] = this.sortIndex[j];
                    this.sortIndex[j] = ti;
                    SceneObject p2 = this.sortPolys[i];
                    this.sortPolys[i] = this.sortPolys[j];
                    this.sortPolys[j] = p2;
                    i++;
                    j--;
                }
            }
            // After partitioning, lower..j holds values no greater than the pivot and i..upper
            // values no smaller, so each side is sorted on its own.
            if(lower < j) this.sortRange(lower, j);
            if(i < upper) this.sortRange(i, upper);
        }
    }

    /**
     * Registers a node, and for a group its whole subtree, in the scene's flat lists and attaches
     * the engine or scene references. Only the top-level call initializes shapes and captures
     * group state, because the recursive calls pass doInit as false.
     */
    public final void addNode(Object element, boolean doInit)
    {
        if(element instanceof SceneObject)
        {
            ((SceneObject)element).scene = this.engine;
            if(doInit) ((SceneObject)element).initialize();
            // Added to the list of the scene object held in the scene field, which the constructor
            // sets to this object.
            this.scene.polygons.addElement(element);
        } else
        if(element instanceof Surface)
        {
            this.scene.lights.addElement(element);
        } else
        if(element instanceof RotationTransform)
        {
            ((RotationTransform)element).scene = this.engine;
            // Cameras join the cameras list but are not made active here.
            this.scene.cameras.addElement(element);
        } else
        if(element instanceof TransformGroup)
        {
            TransformGroup group = (TransformGroup)element;
            group.matrixHelper = this.engine;
            group.scene = this;
            this.scene.groups.addElement(element);
            int c = 0;
            for(int iel = group.children.size(); c < iel; c++)
            {
                // Children are registered before the group's captureState, so the snapshot is
                // taken with the whole subtree present.
                this.addNode(group.children.elementAt(c), false);
            }

			if(doInit) group.captureState();
        }
    }

    /**
     * Reads a zip-packed scene file, relative to the engine's document base, into the node lists.
     * Success sets loaded; any failure sets loaded to false and errorMessage, and is logged rather
     * than thrown. A failed load can leave the node lists partly filled.
     */
    public final void load(String filename)
    {
        long start = System.currentTimeMillis();
        String fn = filename;
        try
        {
            this.sceneUrl = new URL(this.engine.documentBase, fn);
            ZipInputStream in = null;
            try
            {
            	 in = new ZipInputStream(new BufferedInputStream(this.sceneUrl.openStream()));
                 // Only the first zip entry is read. If the archive has no entry, getNextEntry
                 // returns null and the next line fails, which ends up as a load error.
                 ZipEntry entry = in.getNextEntry();
                 name = entry.getName(); 
                DataInputStream reader;
                reader = new DataInputStream(in);
                // A fixed byte signature followed by a fixed short must open the stream, or a
                // plain Exception with a header error is thrown. The next two bytes are the
                // version, which decides the texture coordinate flip below.
                if(121 == reader.readByte() && 111 == reader.readByte() && 101 == reader.readByte() && 51 == reader.readByte() && 25155 == reader.readShort())
                {
                	this.majorVersion = reader.readByte();
                    this.minorVersion = reader.readByte();
                    // Header chunks: a tag byte, where 0 ends the list, then an int payload size,
                    // then the payload. Unknown tags are skipped by their size, while known tags
                    // read their own fixed layout and do not use the size.
                    while(true) 
                    {
                        byte c;
                        if((c = reader.readByte()) == 0) break;
                        int s = reader.readInt();
                        switch(c)
                        {
                        case 1: // '\001'
                            this.sceneTitle = this.readString(reader, s);
                            break;

                        case 2: // '\002'
                            this.author = this.readString(reader, s);
                            break;

                        case 3: // '\003'
                            this.comment = this.readString(reader, s);
                            break;

                        case 4: // '\004'
                            // Only the index is read here. This temporary camera is swapped for
                            // the loaded camera with the same index once all nodes are read.
                            this.activeCamera = new RotationTransform(this.engine, null);
                            this.activeCamera.index = reader.readShort();
                            break;

                        case 5: // '\005'
                        	this.scene.onDragMode = reader.readInt();
                            break;

                        case 6: // '\006'
                        	this.controller.dragAxisLock = reader.readInt();
                            break;

                        case 7: // '\007'
                        	this.controller.actionMode = this.controller.defaultMouseAction = reader.readInt();
                            break;

                        case 8: // '\b'
                        	this.scene.userAxisEnabled = reader.readByte() != 0;
                            break;

                        case 9: // '\t'
                        case 10: // '\n'
                        case 12: // '\f'
                        // Tags 9, 10, 12 and any unknown tag are skipped using the declared size,
                        // which keeps the stream aligned on the next chunk.
                        default:
                            reader.skipBytes(s);
                            break;

                        case 11: // '\013'
                        	this.scene.smartLoadAll = reader.readInt();
                            break;

                        case 13: // '\r'
                            // A temporary holding only the index, resolved against the loaded
                            // groups after the node list is read; 14 and 20 work the same way.
                            this.controller.defaultSelectedTransform = new TransformGroup(null);
                            this.controller.defaultSelectedTransform.index = reader.readShort();
                            break;

                        case 14: // '\016'
                            this.controller.defaultSelectedShape = new SceneObject(this.engine, null);
                            this.controller.defaultSelectedShape.index = reader.readShort();
                            break;

                        case 15: // '\017'
                            this.fileName = this.readString(reader, s);
                            break;

                        case 16: // '\020'
                        	this.smoothShading = reader.readByte() != 0;
                            break;

                        case 17: // '\021'
                        	this.clearBackground = reader.readByte() != 0;
                            break;

                        case 18: // '\022'
                        	this.selectShapeByClick = reader.readByte() != 0;
                            break;

                        case 19: // '\023'
                        	this.selectTransformByClick = reader.readByte() != 0;
                            break;

                        case 20: // '\024'
                            this.controller.userAxisTransform = new TransformGroup(null);
                            this.controller.userAxisTransform.index = reader.readShort();
                            break;

                        case 21: // '\025'
                        	this.antiAliasMode = reader.readInt();
                            break;

                        case 22: // '\026'
                        	this.controller.cameraControllerType = reader.readInt();
                            break;

                        case 23: // '\027'
                        	this.balancedController = reader.readByte() != 0;
                            break;
                        }
                    }

                    // Node records: a type byte, where 0 ends the list, then a short id, then that
                    // node's own chunk list, ending in a 0 tag, in the same tag, size, payload
                    // form as the header.
                    while(true) 
                    {
                        byte c;
                        if((c = reader.readByte()) == 0) break;
                        short id = reader.readShort();
                        int s;
                        switch(c)
                        {
                        // Unknown node types consume their chunks by declared size, so later nodes
                        // still parse.
                        default:
                            // unknown node type: skip all of its chunks
                            while(true)
                            {
                                if((c = reader.readByte()) == 0) break;
                                s = reader.readInt();
                                reader.skipBytes(s);
                            }
                            break;

                        case 1: // '\001'
                            SceneObject object = new SceneObject(this.engine, null);
                            object.index = id;
                            // The shape is added to the list before its chunks are read, so a
                            // stream that fails midway still leaves it registered.
                            this.polygons.addElement(object);
                            while(true) 
                            {
                                if((c = reader.readByte()) == 0) break;
                                s = reader.readInt();
                                switch(c)
                                {
                                default:
                                    reader.skipBytes(s);
                                    break;

                                case 1: // '\001'
                                	// Size in bytes divided by three 4-byte floats gives the
                                	// vertex count. For example, s = 36 gives 3 vertices; any
                                	// remainder bytes are not read.
                                	object.vertices = new float[s / 3 / 4][3];
                                    for(int k = 0; k < s / 3 / 4; k++)
                                    {
                                    	object.vertices[k][0] = reader.readFloat();
                                    	object.vertices[k][1] = reader.readFloat();
                                    	object.vertices[k][2] = reader.readFloat();
                                    }

                                    break;

                                case 2: // '\002'
                                	// Three 4-byte vertex indices per face, so s = 24 gives 2
                                	// faces.
                                	object.faces = new int[s / 3 / 4][3];
                                    for(int k = 0; k < s / 3 / 4; k++)
                                    {
                                    	object.faces[k][0] = reader.readInt();
                                    	object.faces[k][1] = reader.readInt();
                                    	object.faces[k][2] = reader.readInt();
                                    }

                                    break;

                                case 5: // '\005'
                                	object.name = this.readString(reader, s);
                                    break;

                                case 6: // '\006'
                                	object.hiddenFaceRemoval = reader.readByte() != 0;
                                    break;

                                case 7: // '\007'
                                	object.flatSurfaceDetermination = reader.readByte() != 0;
                                    break;

                                case 8: // '\b'
                                	object.doubleSided = reader.readByte() != 0;
                                    break;

                                case 9: // '\t'
                                	object.visible = reader.readByte() != 0;
                                    break;

                                case 10: // '\n'
                                	object.color = new float[3];
                                	object.color[0] = reader.readFloat();
                                	object.color[1] = reader.readFloat();
                                	object.color[2] = reader.readFloat();
                                    break;

                                case 11: // '\013'
                                	object.hasUv = reader.readByte() != 0;
                                    break;

                                case 14: // '\016'
                                	// Two 4-byte floats per coordinate, so s = 16 gives 2 UV
                                	// pairs.
                                	object.uvCoords = new float[s / 2 / 4][2];
                                    for(int k = 0; k < s / 2 / 4; k++)
                                    {
                                    	object.uvCoords[k][0] = reader.readFloat();
                                    	object.uvCoords[k][1] = reader.readFloat();
                                        // Files with major version 1 and minor version below 51
                                        // store v flipped, so it is mirrored on load. For example,
                                        // 0.25 becomes 0.75.
                                        if(this.majorVersion == 1 && this.minorVersion < 51) object.uvCoords[k][1] = 1.0F - object.uvCoords[k][1];
                                    }

                                    break;

                                case 15: // '\017'
                                	object.uvFaces = new int[s / 3 / 4][3];
                                    for(int k = 0; k < s / 3 / 4; k++)
                                    {
                                    	object.uvFaces[k][0] = reader.readInt();
                                    	object.uvFaces[k][1] = reader.readInt();
                                    	object.uvFaces[k][2] = reader.readInt();
                                    }

                                    break;

                                case 16: // '\020'
                                	object.textureName = this.readString(reader, s);
                                    break;

                                case 17: // '\021'
                                	object.projected = new float[s / 3 / 4][3];
                                    for(int k = 0; k < s / 3 / 4; k++)
                                    {
                                    	object.projected[k][0] = reader.readFloat();
                                    	object.projected[k][1] = reader.readFloat();
                                    	object.projected[k][2] = reader.readFloat();
                                    }

                                    break;

                                case 18: // '\022'
                                	// One 4-byte int per entry, so s = 12 gives 3 color indices.
                                	object.colorIndices = new int[s / 4];
                                    for(int k = 0; k < s / 4; k++) object.colorIndices[k] = reader.readInt();

                                    break;

                                case 19: // '\023'
                                	object.strips = new int[s / 3 / 4][3];
                                    for(int k = 0; k < s / 3 / 4; k++)
                                    {
                                    	object.strips[k][0] = reader.readInt();
                                    	object.strips[k][1] = reader.readInt();
                                    	object.strips[k][2] = reader.readInt();
                                    }

                                    break;

                                case 20: // '\024'
                                	object.shaderIndex = reader.readInt();
                                    break;

                                case 21: // '\025'
                                	object.smartLoad = reader.readInt();
                                    break;

                                case 22: // '\026'
                                	// Values below 255 send the shape's faces down the sorted
                                	// transparent path in render.
                                	object.alpha = reader.readInt();
                                    break;

                                case 23: // '\027'
                                	object.secondTextureName = this.readString(reader, s);
                                    break;

                                case 24: // '\030'
                                	object.blendType = reader.readInt();
                                    break;
                                }
                            }
                            break;

                        case 2: // '\002'
                            // Registered as soon as the record starts; its index is what the
                            // header's active-camera reference is matched against.
                            RotationTransform rot = new RotationTransform(this.engine, null);
                            rot.index = id;
                            this.cameras.addElement(rot);
                            while(true) 
                            {
                                if((c = reader.readByte()) == 0) break;
                                s = reader.readInt();
                                switch(c)
                                {
                                default:
                                    reader.skipBytes(s);
                                    break;

                                case 1: // '\001'
                                	rot.fieldOfView = reader.readFloat();
                                    break;

                                case 2: // '\002'
                                	rot.axis = new float[4];
                                	rot.axis[0] = reader.readFloat();
                                	rot.axis[1] = reader.readFloat();
                                	rot.axis[2] = reader.readFloat();
                                	rot.axis[3] = reader.readFloat();
                                    break;

                                case 3: // '\003'
                                	rot.origin = new float[3];
                                	rot.origin[0] = reader.readFloat();
                                	rot.origin[1] = reader.readFloat();
                                	rot.origin[2] = reader.readFloat();
                                    break;

                                case 4: // '\004'
                                	rot.sourceName = this.readString(reader, s);
                                    break;

                                case 5: // '\005'
                                	rot.label = this.readString(reader, s);
                                    break;
                                }
                            }

                            break;

                        case 3: // '\003'
                            TransformGroup group;
                            // Group id 0 is the root: its chunks configure this scene itself, and
                            // it is kept out of the groups list, so findById never returns the
                            // root.
                            if(id == 0)
                            {
                                group = this;
                                group.index = id;
                            } else
                            {
                                group = new TransformGroup(this);
                                group.index = id;
                                this.groups.addElement(group);
                            }
                            while(true) 
                            {
                                if((c = reader.readByte()) == 0) break;
                                s = reader.readInt();
                                switch(c)
                                {
                                default:
                                    reader.skipBytes(s);
                                    break;

                                case 2: // '\002'
                                    int k = 0;
                                    while(k < s / 2) 
                                    {
                                        // Children arrive as 2-byte node ids, s / 2 of them. Each
                                        // is stored as a placeholder Element holding only the id
                                        // until the link pass below.
                                        group.children.addElement(new Element(reader.readShort()));
                                        k++;
                                    } 
                                    break;

                                case 3: // '\003'
                                	group.name = this.readString(reader, s);
                                    break;

                                case 4: // '\004'
                                	group.translation = new float[3];
                                	group.translation[0] = reader.readFloat();
                                	group.translation[1] = reader.readFloat();
                                	group.translation[2] = reader.readFloat();
                                    break;

                                case 5: // '\005'
                                	group.rotation = new float[4];
                                	group.rotation[0] = reader.readFloat();
                                	group.rotation[1] = reader.readFloat();
                                	group.rotation[2] = reader.readFloat();
                                	group.rotation[3] = reader.readFloat();
                                    break;

                                case 6: // '\006'
                                	group.origin = new float[3];
                                	group.origin[0] = reader.readFloat();
                                	group.origin[1] = reader.readFloat();
                                	group.origin[2] = reader.readFloat();
                                    break;

                                case 7: // '\007'
                                	group.scale = new float[3];
                                	group.scale[0] = reader.readFloat();
                                	group.scale[1] = reader.readFloat();
                                	group.scale[2] = reader.readFloat();
                                    break;

                                case 8: // '\b'
                                	group.orientation = new float[4];
                                	group.orientation[0] = reader.readFloat();
                                	group.orientation[1] = reader.readFloat();
                                	group.orientation[2] = reader.readFloat();
                                	group.orientation[3] = reader.readFloat();
                                    break;

                                case 9: // '\t'
                                	group.pivotEnabled = reader.readByte() != 0;
                                    break;

                                case 10: // '\n'
                                	group.pivotRotation = new float[4];
                                	group.pivotRotation[0] = reader.readFloat();
                                	group.pivotRotation[1] = reader.readFloat();
                                	group.pivotRotation[2] = reader.readFloat();
                                	group.pivotRotation[3] = reader.readFloat();
                                    break;

                                case 11: // '\013'
                                	group.selectable = reader.readByte() != 0;
                                    break;

                                case 12: // '\f'
                                	// State names, rotations and positions are appended in stream
                                	// order, one entry per chunk.
                                	group.stateNames.addElement(this.readString(reader, s));
                                    break;

                                case 13: // '\r'
                                    float axis[] = new float[4];
                                    axis[0] = reader.readFloat();
                                    axis[1] = reader.readFloat();
                                    axis[2] = reader.readFloat();
                                    axis[3] = reader.readFloat();
                                    group.stateRotations.addElement(axis);
                                    break;

                                case 14: // '\016'
                                    float pos[] = new float[3];
                                    pos[0] = reader.readFloat();
                                    pos[1] = reader.readFloat();
                                    pos[2] = reader.readFloat();
                                    group.statePositions.addElement(pos);
                                    break;
                                }
                            }
                            break;

                        case 4: // '\004'
                            // A light's index is set only after all its chunks are read, and it is
                            // then added to the lights list.
                            Surface l = new Surface(0);
                            while(true) 
                            {
                                if((c = reader.readByte()) == 0) break;
                                s = reader.readInt();
                                switch(c)
                                {
                                default:
                                    reader.skipBytes(s);
                                    break;

                                case 1: // '\001'
                                	l.visible = reader.readByte() != 0;
                                    break;

                                case 2: // '\002'
                                	l.color = new float[3];
                                	l.color[0] = reader.readFloat();
                                	l.color[1] = reader.readFloat();
                                	l.color[2] = reader.readFloat();
                                    break;

                                case 3: // '\003'
                                	l.localPosition = new float[3];
                                	l.localPosition[0] = reader.readFloat();
                                	l.localPosition[1] = reader.readFloat();
                                	l.localPosition[2] = reader.readFloat();
                                    break;

                                case 4: // '\004'
                                	l.name = this.readString(reader, s);
                                    break;

                                case 5: // '\005'
                                	l.type = reader.readInt();
                                    break;
                                }
                            }
                            l.index = id;
                            this.lights.addElement(l);
                            break;
                        }
                    }

                    // Swaps the header's temporary camera for the loaded camera with the same
                    // index. If none matches, the temporary one stays active.
                    if(this.activeCamera != null)
                    {
                        int k = 0;
                        for(int jel = this.cameras.size(); k < jel; k++)
                        {
                            if(((Element)this.cameras.elementAt(k)).index == this.activeCamera.index)
                            {
                                this.activeCamera = (RotationTransform)this.cameras.elementAt(k);
                                break;
                            }
                        }

                    }
                    if(this.controller.defaultSelectedTransform != null)
                    {
                        int k = 0;
                        for(int jel = this.groups.size(); k < jel; k++)
                        {
                            if(((Element)this.groups.elementAt(k)).index == this.controller.defaultSelectedTransform.index)
                            {
                            	// A matched group becomes both the default and the current
                            	// selection; without a match only the temporary default remains.
                            	this.controller.selectedObject = this.controller.defaultSelectedTransform = (TransformGroup)this.groups.elementAt(k);
                                break;
                            }
                        }

                    }
                    if(this.controller.userAxisTransform != null)
                    {
                        int k = 0;
                        for(int jel = this.groups.size(); k < jel; k++)
                        {
                            if(((Element)this.groups.elementAt(k)).index == this.controller.userAxisTransform.index)
                            {
                            	this.controller.userAxisTransform = (TransformGroup)this.groups.elementAt(k);
                                break;
                            }
                        }

                    }
                    // Shapes are matched the same way, setting both the default and the current
                    // selected shape.
                    if(this.controller.defaultSelectedShape != null)
                    {
                        int k = 0;
                        for(int jel = this.polygons.size(); k < jel; k++)
                        {
                            if(((Element)this.polygons.elementAt(k)).index == this.controller.defaultSelectedShape.index)
                            {
                            	this.controller.selectedShape = this.controller.defaultSelectedShape = (SceneObject)this.polygons.elementAt(k);
                                break;
                            }
                        }

                    }
                    // replace child id placeholders with the loaded nodes and link them to their parent
                    int k = -1;
                    // k starts at -1 so the root (this scene) is linked first, then each group in
                    // the list. Each placeholder is replaced by the node findById returns, or by
                    // null when no node has that id, and the child gets a back-reference to its
                    // group.
                    for(int iel = this.groups.size(); k < iel; k++)
                    {
                    	TransformGroup group;
                        if(k == -1) group = this; else
                        group = (TransformGroup)this.groups.elementAt(k);
                        int j = 0;
                        for(int jel = group.children.size(); j < jel; j++)
                        {
                            Element child = this.findById(((Element)group.children.elementAt(j)).index);
                            group.children.setElementAt(child, j);
                            if(child instanceof SceneObject) ((SceneObject)child).pose = group; else
                            if(child instanceof TransformGroup) ((TransformGroup)child).parent = group; else
                            if(child instanceof RotationTransform) ((RotationTransform)child).parent = group;
                        }

                    }
                } else
                {
                    throw new Exception("3da file header error");
                }
            }
            catch(Exception e)
            {
                // Plain Exceptions, such as the header error, keep their message. A missing file
                // gets its own prefix, and any other exception is reported with its class name.
                if(e.getClass() == Exception.class) throw new Exception((new StringBuffer("Can't load file: ")).append(e.getMessage()).toString());
                if(e instanceof FileNotFoundException) throw new Exception((new StringBuffer("File not Found: ")).append(e.getMessage()).toString());
                throw new Exception((new StringBuffer("Can't load file: ")).append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            }
            finally
            {
                // The zip stream is closed whether or not parsing succeeded.
                if(in != null) in.close();
            }
            this.engine.log(new StringBuffer("3da file loaded: ")
                    .append(Long.toString(System.currentTimeMillis() - start)).append("ms - \"")
                    .append(filename).append("\"").toString());
            this.loaded = true;
        }
        catch(Exception e)
        {
            // Exceptions without a message are logged by class name, but errorMessage still takes
            // getMessage, which can then be null.
            String tmpError = e.getMessage();
            if(tmpError == null) tmpError = e.getClass().getName();
            this.engine.log(new StringBuffer("Exception in 3da reader: ")
                    .append(tmpError).toString());
            this.errorMessage = e.getMessage();
            this.loaded = false;
        }
    }

    /**
     * Restores the state captured by init or addNode, first for the root and then for every
     * registered group.
     */
    public final void reset()
    {
        super.restoreState();
        int j = 0;
        for(int iel = this.groups.size(); j < iel; j++) ((TransformGroup)this.groups.elementAt(j)).restoreState();
    }

    /**
     * Walks backwards because removing with detach deletes from this same children vector, which
     * would shift the entries still ahead of a forward index.
     */
    public final void removeChildren(TransformGroup parent, boolean detach)
    {
        for(int i = parent.children.size() - 1; i >= 0; i--) this.removeNode(parent.children.elementAt(i), detach);
    }

    /**
     * Drops a node from its flat list and, for a group, its whole subtree first. With detach set
     * it also unlinks the node from its parent group's children; without it the tree links stay.
     */
    public final void removeNode(Object element, boolean detach)
    {
        TransformGroup parent = null;
        if(element instanceof SceneObject)
        {
            this.polygons.removeElement(element);
            parent = ((SceneObject)element).pose;
        } else
        if(element instanceof TransformGroup)
        {
            this.removeChildren((TransformGroup)element, detach);
            this.groups.removeElement(element);
            parent = ((TransformGroup)element).parent;
        } else
        if(element instanceof Surface)
        {
            this.lights.removeElement(element);
            parent = ((Surface)element).parent;
        } else
        if(element instanceof RotationTransform)
        {
            this.cameras.removeElement(element);
            parent = ((RotationTransform)element).parent;
        }
        // Nodes with no parent reference, or of none of the four kinds, are only removed from the
        // lists.
        if(parent != null && detach) parent.children.removeElement(element);
    }

    /**
     * Makes sure at least one light exists. With no lights it adds a white default light flagged
     * skipTransform. With more than one light, a flagged light found in the list is removed, so a
     * default light does not stay next to real ones.
     */
    public final void ensureLight()
    {
    	Surface light = null;
        int i = 0;
        // Stops at the first flagged light; if none is flagged, light ends as the last one in the
        // list.
        for(int iel = this.scene.lights.size(); i < iel; i++)
        {
            light = (Surface)this.scene.lights.elementAt(i);
            if(light.skipTransform) break;
        }

        if(this.scene.lights.size() > 1 && light.skipTransform)
        {
            this.scene.lights.removeElement(light);
        } else
        if(this.scene.lights.size() == 0)
        {
            // The position array is left at its zero default, and color is 255 on all three
            // channels.
            light = new Surface(Surface.DEFAULT_TYPE);
            light.skipTransform = true;
            light.color = new float[3];
            light.color[0] = 255F;
            light.color[1] = 255F;
            light.color[2] = 255F;
            light.localPosition = new float[3];
            this.scene.lights.addElement(light);
        }
    }

    /**
     * Reads exactly length bytes, turning each byte into one char with no character-set decoding;
     * a length of zero or less gives an empty string.
     */
    private String readString(DataInputStream reader, int length) throws IOException
    {
        String str = new String();
        int walker = 0;
        do
        {
            if(walker >= length)
                break;
            byte character = reader.readByte();
            str = (new StringBuffer(String.valueOf(str))).append((char)character).toString();
            walker++;
        } while(true);
        return str;
    }

    /**
     * Finds the node with the given id by searching groups, then shapes, then lights, then
     * cameras. The first match wins, so an id used in two lists resolves to the earlier kind;
     * returns null when nothing matches.
     */
    public final Element findById(int index)
    {
        int i = 0;
        for(int iel = this.groups.size(); i < iel; i++) if(index == ((TransformGroup)this.groups.elementAt(i)).index) return (Element)this.groups.elementAt(i);

        i = 0;
        for(int iel = this.polygons.size(); i < iel; i++) if(index == ((SceneObject)this.polygons.elementAt(i)).index) return (Element)this.polygons.elementAt(i);

        i = 0;
        for(int iel = this.lights.size(); i < iel; i++) if(index == ((Surface)this.lights.elementAt(i)).index) return (Element)this.lights.elementAt(i);

        i = 0;
        for(int iel = this.cameras.size(); i < iel; i++) if(index == ((RotationTransform)this.cameras.elementAt(i)).index) return (Element)this.cameras.elementAt(i);
        return null;
    }
}
