/**
 * Shader type 5: the texture laid on by the shape's UV, lit at each corner as CGouraud.
 */
public class CTextureGur extends CGouraud {
    public CTextureGur() {
        super.shadeType = 5;
        super.attributes = 5;
    }

    public int imagesNeeded() {
        return 1;
    }

    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        super.setCorners(v, f, normal, turned);
        textureCorners(v, f, 6);
    }

    public int shade() {
        return combine(renderer.mulTable, super.shade(), texel(current.texture, current.textureWidth, current.textureHeight, values[4], values[5]));
    }
}
