/**
 * Shader type 0: each corner is lit from its own normal and the colour is interpolated across the
 * face.
 */
public class CGouraud extends ZSorter {
    public CGouraud() {
        super.shadeType = 0;
        super.attributes = 3;
    }

    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        for (int c = 0; c < 3; c++) {
            int lit = light(cornerNormal(f, c, turned), new float[] {v[0][c], v[1][c], v[2][c]}, current.color);
            v[3][c] = lit >> 16 & 255;
            v[4][c] = lit >> 8 & 255;
            v[5][c] = lit & 255;
        }
    }

    public int shade() {
        return Renderer3D.packRgb(clamp(values[1] >> 16), clamp(values[2] >> 16), clamp(values[3] >> 16));
    }
}
