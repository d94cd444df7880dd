/**
 * Base for toolbar items; getValue returns 0 unless overridden.
 */
public abstract class ToolbarItem {
    public int    itemId;
    public Renderer3D owner;
    public int     pixelData[];

    public int     getValue() { return 0; }
    public abstract void setValue(int newValue);
    public abstract void setMatrix(float[][] newMatrix);
    public abstract void setFace(SceneObject face);
    public abstract void setScene(Renderer3D view);
}
