/**
 * Shader type 6: the texture laid on by the shape's UV, combined with the second texture as an
 * environment map by the blend type: 0 multiplies, 1 adds (saturating), 2 averages.
 */
public class CTextureEnv extends ZSorter {
    public CTextureEnv() {
        super.shadeType = 6;
        super.attributes = 4;
    }

    public int imagesNeeded() {
        return 2;
    }

    public void prepare() {
        super.prepare();
        if (renderer.addTable == null)
            renderer.buildAddTable();
        if (renderer.avgTable == null)
            renderer.buildAvgTable();
    }

    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        textureCorners(v, f, 3);
        environmentCorners(v, f, 5, turned, current.secondTextureWidth, current.secondTextureHeight);
    }

    public int shade() {
        int[] table = current.blendType == 1 ? renderer.addTable : current.blendType == 2 ? renderer.avgTable : renderer.mulTable;
        return combine(table, texel(current.texture, current.textureWidth, current.textureHeight, values[1], values[2]),
                texel(current.secondTexture, current.secondTextureWidth, current.secondTextureHeight, values[3], values[4]));
    }
}
