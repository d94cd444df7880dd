import java.util.Vector;

/**
 * The flat shader, type 3: each face takes one colour, lit from its camera-space normal. It holds
 * the scan conversion and the lighting that every filled shader uses. The scene keeps an instance
 * of its own (current, setPass, setEngine) for shapes whose images are missing and for on-drag
 * mode 2; a shape that loads this class by name draws through setMesh and draw.
 */
public class ZSorter extends ToolbarItem {
    public static int DEFAULT_MODE = 3;
    /**
     * The shape being drawn.
     */
    public SceneObject current;
    /**
     * Rows a corner carries after x, y and z, filled by setCorners.
     */
    public int attributes = 0;
    /**
     * The colour of the face being drawn and the alpha of its shape.
     */
    public int faceColor;
    public int alpha;
    /**
     * The pixel being filled: z × 65536, then the attributes, in 16.16.
     */
    public int[] values = new int[8];

    public ZSorter() {
        super.shadeType = DEFAULT_MODE;
        super.gradients = new int[8];
    }

    /**
     * Links the mesh to this shader and loads the images it needs, the names waiting for the next
     * shader.
     */
    public final void setMesh(SceneObject mesh) {
        this.current = mesh;
        mesh.shader = this;
        mesh.shaderIndex = shadeType;
        if (imagesNeeded() >= 1 && mesh.activeTexture != null)
            mesh.loadImage(mesh.activeTexture, 0);
        if (imagesNeeded() >= 2 && mesh.activeSecondTexture != null)
            mesh.loadImage(mesh.activeSecondTexture, 1);
    }

    public final void setRenderer(Renderer3D view) {
        super.renderer = view;
    }

    public final void setEngine(Renderer3D view) {
        super.renderer = view;
    }

    public final void setPass(int pass) {
        draw(pass);
    }

    /**
     * -1 draws every face, -2 only prepares the shape for the sorted pass, n draws face n.
     */
    public final void draw(int face) {
        if (face >= 0) {
            drawFace(face);
            return;
        }
        prepare();
        if (face == -1)
            for (int f = 0; f < current.faces.length; f++)
                drawFace(f);
    }

    /**
     * Runs before the faces of the shape are drawn.
     */
    public void prepare() {
        if (renderer.mulTable == null)
            renderer.buildMulTable();
    }

    /**
     * Back faces as in Rasterizer.drawMesh: skipped with HFR, turned round when double-sided.
     */
    public final void drawFace(int f) {
        SceneObject mesh = current;
        int[] face = mesh.faces[f];
        float[] normal = Renderer3D.transformPoint(mesh.faceNormals[f], mesh.pose.rotationMatrix);
        float[][] v = new float[3 + attributes][3];
        for (int c = 0; c < 3; c++)
            for (int row = 0; row < 3; row++)
                v[row][c] = mesh.worldVertices[face[c]][row];
        boolean turned = false;
        if ((mesh.hiddenFaceRemoval || mesh.doubleSided)
                && (v[0][0] + v[0][1] + v[0][2]) * normal[0] + (v[1][0] + v[1][1] + v[1][2]) * normal[1] + (v[2][0] + v[2][1] + v[2][2]) * normal[2] > 0.0F) {
            if (mesh.hiddenFaceRemoval)
                return;
            turned = true;
            normal[0] = -normal[0];
            normal[1] = -normal[1];
            normal[2] = -normal[2];
        }
        alpha = mesh.alpha;
        setCorners(v, f, normal, turned);
        new TriangleClipper(this, v, false);
    }

    /**
     * Fills faceColor and the rows from 3 on of the camera-space corners v of face f.
     */
    public void setCorners(float[][] v, int f, float[] normal, boolean turned) {
        float[] centre = new float[3];
        for (int row = 0; row < 3; row++)
            centre[row] = (v[row][0] + v[row][1] + v[row][2]) / 3.0F;
        faceColor = light(normal, centre, current.color);
    }

    /**
     * The colour of the pixel in values.
     */
    public int shade() {
        return faceColor;
    }

    /**
     * The colour (channels 0..1) lit at the camera-space point p with the unit normal n: the sum of
     * each visible light's colour times max(0, N·L), clamped to 255.
     */
    public final int light(float[] n, float[] p, float[] colour) {
        float red = 0.0F, green = 0.0F, blue = 0.0F;
        Vector lights = current.pose.scene.lights;
        for (int i = 0; i < lights.size(); i++) {
            Surface lamp = (Surface) lights.elementAt(i);
            if (!lamp.visible || lamp.transformed == null)
                continue;
            float[] toLight = lamp.transformed;
            if (lamp.type == Surface.POINT) {
                toLight = new float[] {toLight[0] - p[0], toLight[1] - p[1], toLight[2] - p[2]};
                Renderer3D.normalizeVector(toLight);
            }
            float d = n[0] * toLight[0] + n[1] * toLight[1] + n[2] * toLight[2];
            if (d <= 0.0F)
                continue;
            red += lamp.color[0] * d;
            green += lamp.color[1] * d;
            blue += lamp.color[2] * d;
        }
        return Renderer3D.packRgb(clamp(red * colour[0]), clamp(green * colour[1]), clamp(blue * colour[2]));
    }

    public static int clamp(float channel) {
        return channel > 255.0F ? 255 : channel < 0.0F ? 0 : (int) channel;
    }

    /**
     * The camera-space unit normal at corner c of face f: from the shape's vertex normals, or with
     * FSD from its polygon normals, which keep edges over 45 degrees sharp.
     */
    public final float[] cornerNormal(int f, int c, boolean turned) {
        SceneObject mesh = current;
        if (mesh.flatSurfaceDetermination && mesh.polygonNormals == null)
            mesh.computePolygonNormals();
        if (!mesh.flatSurfaceDetermination && mesh.vertexNormals == null)
            mesh.computeVertexNormals();
        float[] n = Renderer3D.transformPoint(mesh.flatSurfaceDetermination ? mesh.polygonNormals[f * 3 + c] : mesh.vertexNormals[mesh.faces[f][c]], mesh.pose.rotationMatrix);
        Renderer3D.normalizeVector(n);
        if (turned) {
            n[0] = -n[0];
            n[1] = -n[1];
            n[2] = -n[2];
        }
        return n;
    }

    /**
     * Rows row and row + 1 of v: the texture's pixel column and row at each corner of face f, from
     * the shape's UV.
     */
    public final void textureCorners(float[][] v, int f, int row) {
        for (int c = 0; c < 3; c++) {
            float[] uv = current.uvCoords[current.uvFaces[f][c]];
            v[row][c] = uv[0] * current.textureWidth;
            v[row + 1][c] = uv[1] * current.textureHeight;
        }
    }

    /**
     * Rows row and row + 1 of v: the pixel column and row of an environment map of the given size
     * that each corner's camera-space normal looks up.
     */
    public final void environmentCorners(float[][] v, int f, int row, boolean turned, int width, int height) {
        for (int c = 0; c < 3; c++) {
            float[] n = cornerNormal(f, c, turned);
            v[row][c] = (0.5F + n[0] * 0.5F) * width;
            v[row + 1][c] = (0.5F - n[1] * 0.5F) * height;
        }
    }

    /**
     * The image's pixel at the 16.16 column u and row v, repeated past its edges.
     */
    public static int texel(int[] image, int width, int height, int u, int v) {
        return image[Math.floorMod(v >> 16, height) * width + Math.floorMod(u >> 16, width)] & 0xffffff;
    }

    /**
     * Two colours combined a channel at a time through one of the renderer's tables.
     */
    public static int combine(int[] table, int first, int second) {
        return table[(first >> 8 & 0xff00) + (second >> 16 & 255)] << 16 | table[(first & 0xff00) + (second >> 8 & 255)] << 8
                | table[((first & 255) << 8) + (second & 255)];
    }

    /**
     * Fills one clipped, projected triangle top to bottom. The values are stepped along the left
     * edge and across each span with the x-gradients, depth-tested as Rasterizer.drawEdge does.
     */
    public final void fillTriangle(float[][] v) {
        int top = 0, middle = 1, bottom = 2, swap;
        if (v[1][middle] < v[1][top]) { swap = top; top = middle; middle = swap; }
        if (v[1][bottom] < v[1][top]) { swap = top; top = bottom; bottom = swap; }
        if (v[1][bottom] < v[1][middle]) { swap = middle; middle = bottom; bottom = swap; }
        float height = v[1][bottom] - v[1][top];
        if (height <= 0.0F)
            return;
        int count = v.length - 2;
        int y = Math.max(0, Renderer3D.fixedCeil((int) (v[1][top] * 65536.0F)));
        int yEnd = Math.min(renderer.height, Renderer3D.fixedCeil((int) (v[1][bottom] * 65536.0F)));
        for (; y < yEnd; y++) {
            // The long edge runs from top to bottom, the short one from top to middle, then on.
            int from = top, to = middle;
            if (y >= v[1][middle]) {
                from = middle;
                to = bottom;
            }
            float along = (y - v[1][top]) / height;
            float shortAlong = v[1][to] > v[1][from] ? (y - v[1][from]) / (v[1][to] - v[1][from]) : 0.0F;
            float left = v[0][top] + along * (v[0][bottom] - v[0][top]);
            float right = v[0][from] + shortAlong * (v[0][to] - v[0][from]);
            int edgeFrom = top, edgeTo = bottom;
            if (right < left) {
                float x = left;
                left = right;
                right = x;
                edgeFrom = from;
                edgeTo = to;
                along = shortAlong;
            }
            int x = Math.max(0, Renderer3D.fixedCeil((int) (left * 65536.0F)));
            int xEnd = Math.min(renderer.width, Renderer3D.fixedCeil((int) (right * 65536.0F)));
            int prestep = (x << 16) - (int) (left * 65536.0F);
            for (int i = 0; i < count; i++)
                values[i] = (int) ((v[i + 2][edgeFrom] + along * (v[i + 2][edgeTo] - v[i + 2][edgeFrom])) * 65536.0F) + Renderer3D.fixedMul(prestep, gradients[i]);
            for (int at = y * renderer.width + x, end = y * renderer.width + xEnd; at < end; at++) {
                if (renderer.depthBuffer[at] < values[0])
                    plot(at);
                for (int i = 0; i < count; i++)
                    values[i] += gradients[i];
            }
        }
    }

    /**
     * An opaque pixel is written with its depth; a transparent one is blended with the frame
     * through mulTable and leaves the depth as it was.
     */
    private final void plot(int at) {
        int colour = shade();
        int[] pixels = renderer.pixelBuffer;
        if (alpha >= 255) {
            pixels[at] = colour;
            renderer.depthBuffer[at] = values[0];
            return;
        }
        int[] mul = renderer.mulTable;
        int front = alpha << 8, back = (255 - alpha) << 8, behind = pixels[at];
        pixels[at] = (mul[front + (colour >> 16 & 255)] + mul[back + (behind >> 16 & 255)]) << 16
                | (mul[front + (colour >> 8 & 255)] + mul[back + (behind >> 8 & 255)]) << 8
                | mul[front + (colour & 255)] + mul[back + (behind & 255)];
    }
}
