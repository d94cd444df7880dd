/**
 * Base for the shaders, which SceneObject.loadShader loads by name; imagesNeeded returns 0 unless
 * overridden.
 */
public abstract class ToolbarItem {
    public int    shadeType;
    public Renderer3D renderer;
    public int     gradients[];

    public int     imagesNeeded() { return 0; }
    public abstract void draw(int face);
    public abstract void fillTriangle(float[][] triangle);
    public abstract void setMesh(SceneObject mesh);
    public abstract void setRenderer(Renderer3D renderer);
}
