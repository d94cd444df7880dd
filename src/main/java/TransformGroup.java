import java.util.Stack;

/**
 * A node of the scene tree holding a local transform. update walks the tree top-down and leaves
 * each group's matrices combined with all its ancestors'.
 */
public class TransformGroup extends Element {
    public boolean selectable;
    public String name;
    public TransformGroup parent;
    public Stack children;
    public Scene scene;
    public float[] translation;
    public float[] rotation;
    public float[] origin;
    public float[] scale;
    public float[] orientation;
    public float[] savedTranslation;
    public float[] savedRotation;
    public float[] savedOrigin;
    public float[] savedScale;
    public float[] savedOrientation;
    public boolean pivotEnabled;
    public boolean savedPivotEnabled = false;
    public float[] pivotRotation;
    public float[] savedPivotRotation;
    public Stack stateRotations = new Stack();
    public Stack statePositions = new Stack();
    public Stack stateNames = new Stack();
    public float[][] transformMatrix;
    public float[][] rotationMatrix;
    public Renderer3D matrixHelper;

    public void update() { // Update this and all children
        if (pivotEnabled) {
            // Composed again on every call, so while pivotEnabled is set the rotation advances
            // once per update. Only restoreState brings it back.
            rotation = Renderer3D.combineRotations(rotation, pivotRotation); // Update rotation if enabled
        }
        computeTransform(); // Recalculate transform matrices
        if (parent != null) {
            // Parent on the right. The parent's matrices must already be final, which holds
            // because update recurses from parent to child.
            transformMatrix = Renderer3D.multiplyMatrices(transformMatrix, parent.transformMatrix); // Inherit parent transform matrix
            rotationMatrix = Renderer3D.multiplyMatrices(rotationMatrix, parent.rotationMatrix); // Inherit parent rotation matrix
        }
        // Children are visited in insertion order, after this group's matrices are final.
        for (int i = 0; i < children.size(); i++) { // Update all children
            Object child = children.elementAt(i);
            if (child instanceof TransformGroup) {
                ((TransformGroup) child).update(); // Handle nested TransformGroup
            } else if (child instanceof Surface) {
                ((Surface) child).transform(this); // Apply this group's transform to the surface
            } else if (child instanceof SceneObject) {
                ((SceneObject) child).transformVertices(); // Transform the object's vertices
            }
        }
    }

    public final float[][] getRotationMatrix() { // Convert rotation to matrix format
        return Renderer3D.axisAngleToMatrix(rotation);
    }

    public final String toString() {
        return this.name;
    }

    public TransformGroup(TransformGroup parent) { // Constructor for TransformGroup
        this.parent = parent; // Initialize parent pointer
        if (parent != null) {
            scene = parent.scene; // Link to parent's scene
            // A group with no parent gets no scene here, and addChild needs scene to be set.
            matrixHelper = parent.matrixHelper; // Share matrix helper with parent
        }
        children = new Stack();
    }

    /**
     * translation sits in row 3, so points are row vectors and the product applies left to right:
     * subtract translation, scale, rotate, add translation back, then add origin. translation acts
     * as the pivot and origin as the offset. Example: translation (1,0,0), scale 2, no rotation
     * and origin (5,0,0) take (2,0,0) through 1, 2, 3 to (8,0,0).
     */
    public final void computeTransform() { // Recalculate transform matrices for updates
        float[][] scaleMatrix = new float[4][4];
        float[][] translateMatrix = new float[4][4];
        float[][] negTranslateMatrix = new float[4][4];
        float[][] originMatrix = new float[4][4];
        translateMatrix[0][0] = 1.0F;
        translateMatrix[1][1] = 1.0F;
        translateMatrix[2][2] = 1.0F;
        translateMatrix[3][3] = 1.0F;
        translateMatrix[3][0] = translation[0];
        translateMatrix[3][1] = translation[1];
        translateMatrix[3][2] = translation[2];
        negTranslateMatrix[0][0] = 1.0F;
        negTranslateMatrix[1][1] = 1.0F;
        negTranslateMatrix[2][2] = 1.0F;
        negTranslateMatrix[3][3] = 1.0F;
        negTranslateMatrix[3][0] = -translation[0];
        negTranslateMatrix[3][1] = -translation[1];
        negTranslateMatrix[3][2] = -translation[2];
        originMatrix[0][0] = 1.0F;
        originMatrix[1][1] = 1.0F;
        originMatrix[2][2] = 1.0F;
        originMatrix[3][3] = 1.0F;
        originMatrix[3][0] = origin[0];
        originMatrix[3][1] = origin[1];
        originMatrix[3][2] = origin[2];
        scaleMatrix[0][0] = scale[0];
        scaleMatrix[1][1] = scale[1];
        scaleMatrix[2][2] = scale[2];
        scaleMatrix[3][3] = 1.0F;
        rotationMatrix = getRotationMatrix();
        transformMatrix = Renderer3D.multiplyMatrices(negTranslateMatrix, scaleMatrix);
        transformMatrix = Renderer3D.multiplyMatrices(transformMatrix, rotationMatrix);
        transformMatrix = Renderer3D.multiplyMatrices(transformMatrix, translateMatrix);
        transformMatrix = Renderer3D.multiplyMatrices(transformMatrix, originMatrix);
    }

    /**
     * Sets the child's link back to this group according to its type. Other types are only stored
     * and registered.
     */
    public final void addChild(Object child, boolean returnInitial) { // Add child and register it with the scene
        children.addElement(child);
        scene.addNode(child, returnInitial);
        if (child instanceof SceneObject) {
            ((SceneObject) child).pose = this; // Update child's pose
        } else if (child instanceof TransformGroup) {
            ((TransformGroup) child).parent = this; // Update child's parent
        } else if (child instanceof Surface) {
            ((Surface) child).parent = this; // Update light's parent
        } else if (child instanceof RotationTransform) {
            ((RotationTransform) child).parent = this; // Update camera's parent
        }
    }

    /**
     * Copies into the existing arrays, so anything holding these arrays sees the restored values.
     * captureState must have run first to create the saved arrays.
     */
    public final void restoreState() { // Restore TransformGroup to its saved state
        System.arraycopy(savedTranslation, 0, translation, 0, 3);
        System.arraycopy(savedRotation, 0, rotation, 0, 4);
        System.arraycopy(savedScale, 0, scale, 0, 3);
        System.arraycopy(savedOrientation, 0, orientation, 0, 4);
        System.arraycopy(savedOrigin, 0, origin, 0, 3);
        pivotEnabled = savedPivotEnabled;
        System.arraycopy(savedPivotRotation, 0, pivotRotation, 0, 4);
    }

    /**
     * Recomputes up to the root on every call: local quaternion first, parent's world rotation
     * second.
     */
    public final float[] getWorldRotation() { // Calculate world rotation including parent hierarchy
        if (parent != null) {
            float[] localRotation = Renderer3D.axisAngleToQuat(rotation); // Convert local rotation to quaternion
            return Renderer3D.quatMultiply(localRotation, parent.getWorldRotation()); // Multiply with parent's world rotation
        }
        return Renderer3D.axisAngleToQuat(rotation); // Return local rotation if no parent
    }

    public final void saveState() { // Save current TransformGroup state
        System.arraycopy(rotation, 0, savedRotation, 0, 4);
        System.arraycopy(orientation, 0, savedOrientation, 0, 4);
        System.arraycopy(translation, 0, savedTranslation, 0, 3);
        System.arraycopy(scale, 0, savedScale, 0, 3);
        System.arraycopy(origin, 0, savedOrigin, 0, 3);
        savedPivotEnabled = pivotEnabled;
        System.arraycopy(pivotRotation, 0, savedPivotRotation, 0, 4);
    }

    /**
     * Walks up to the root before combining, so it works for one group without a full update, but
     * it recomputes every ancestor on each call.
     */
    public final void updateTransformHierarchy() { // Update transform matrices for TransformGroup hierarchy
        computeTransform();
        if (parent != null) {
            parent.updateTransformHierarchy();
            transformMatrix = Renderer3D.multiplyMatrices(transformMatrix, parent.transformMatrix); // Inherit parent transform
            rotationMatrix = Renderer3D.multiplyMatrices(rotationMatrix, parent.rotationMatrix); // Inherit parent rotation
        }
    }

    /**
     * Only null fields are filled, so values set earlier are kept.
     */
    public final void initializeDefaults() { // Initialize transform properties
        if (origin == null) {
            origin = new float[3]; // Set default origin
        }
        if (rotation == null) {
            rotation = new float[4];
            rotation[2] = 1.0F; // Set default rotation
        }
        if (translation == null) {
            translation = new float[3]; // Set default translation
        }
        if (scale == null) {
            scale = new float[]{1.0F, 1.0F, 1.0F}; // Set default scale
        }
        if (orientation == null) {
            orientation = new float[4];
            orientation[2] = 1.0F; // Set default orientation
        }
        if (pivotRotation == null) {
            pivotRotation = new float[4]; // Set default pivot rotation
        }
    }

    public final void captureState() { // Initialize TransformGroup state and propagate to children
        // Placeholder only. computeTransform replaces it.
        rotationMatrix = new float[4][4]; // Create rotation matrix
        initializeDefaults(); // Initialize transform properties
        for (int i = 0; i < children.size(); i++) { // Propagate to all children
            Object child = children.elementAt(i);
            if (child instanceof TransformGroup) {
                ((TransformGroup) child).captureState(); // Handle nested TransformGroup
            } else if (child instanceof SceneObject) {
                ((SceneObject) child).initialize(); // Set child's default state
            }
        }
        // New snapshot arrays on every call, so an earlier snapshot is discarded.
        savedPivotRotation = new float[4]; // Initialize saved pivot rotation
        savedTranslation = new float[3]; // Initialize saved translation
        savedRotation = new float[4]; // Initialize saved rotation
        savedScale = new float[3]; // Initialize saved scale
        savedOrientation = new float[4]; // Initialize saved orientation
        savedOrigin = new float[3]; // Initialize saved origin
        System.arraycopy(translation, 0, savedTranslation, 0, 3);
        System.arraycopy(rotation, 0, savedRotation, 0, 4);
        System.arraycopy(scale, 0, savedScale, 0, 3);
        System.arraycopy(orientation, 0, savedOrientation, 0, 4);
        System.arraycopy(origin, 0, savedOrigin, 0, 3);
        savedPivotEnabled = pivotEnabled;
        System.arraycopy(pivotRotation, 0, savedPivotRotation, 0, 4);
    }

    /**
     * Popping the subtree stack reverses each subtree. Example: children [B, e], with B holding
     * [c, d], give [B, d, c, e].
     */
    public final Stack flattenChildren() { // Flatten TransformGroup hierarchy to ordered stack
        Stack flattened = new Stack();
        for (int i = 0; i < this.children.size(); i++) { // Add children to flattened stack
            flattened.addElement(this.children.elementAt(i));
            if (this.children.elementAt(i) instanceof TransformGroup) {
                Stack subStack = ((TransformGroup) this.children.elementAt(i)).flattenChildren(); // Recursively flatten children
                while (!subStack.isEmpty()) {
                    flattened.addElement(subStack.pop()); // Add subtree elements to flattened stack
                }
            }
        }
        return flattened;
    }
}
