/**
 * Shader type 2: the texture laid on by the shape's UV, lit once a face.
 */
public class CTextureMap extends ZSorter {
    public CTextureMap() {
        super.shadeType = 2;
        super.attributes = 2;
    }

    public int imagesNeeded() {
        return 1;
    }

    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        super.setCorners(v, f, normal, turned);
        textureCorners(v, f, 3);
    }

    public int shade() {
        return combine(renderer.mulTable, faceColor, texel(current.texture, current.textureWidth, current.textureHeight, values[1], values[2]));
    }
}
