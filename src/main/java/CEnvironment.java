/**
 * Shader type 1: the texture as an environment map, looked up by the camera-space corner normals.
 */
public class CEnvironment extends ZSorter {
    public CEnvironment() {
        super.shadeType = 1;
        super.attributes = 2;
    }

    public int imagesNeeded() {
        return 1;
    }

    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        environmentCorners(v, f, 3, turned, current.textureWidth, current.textureHeight);
    }

    public int shade() {
        return texel(current.texture, current.textureWidth, current.textureHeight, values[1], values[2]);
    }
}
