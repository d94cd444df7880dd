/**
 * Shader type 1: the texture as an environment map, looked up by the camera-space corner normals.
 */
public class CEnvironment extends ZSorter {
    public CEnvironment() {
        super.itemId = 1;
        super.attributes = 2;
    }

    public int getValue() {
        return 1;
    }

    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        environmentCorners(v, f, 3, turned, current.textureWidth, current.textureHeight);
    }

    public int shade() {
        return texel(current.texture, current.textureWidth, current.textureHeight, values[1], values[2]);
    }
}
