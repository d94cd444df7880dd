/**
 * Draws meshes as depth-tested wireframes into a Renderer3D's pixel and depth buffers. drawMesh
 * walks each face, optionally culls back faces, and passes the face's three world vertices, laid
 * out one coordinate per row, to drawTriangle. drawTriangle transposes them into the shared static
 * tempMatrix and calls drawEdge once per edge. drawEdge clips an edge against the depth limit and
 * the screen, projects it, and steps it pixel by pixel with fixed-point depth. The instance side
 * holds one mesh: setMesh must run before draw, which renders that mesh.
 */
public class Rasterizer extends ToolbarItem {
    public static int DEFAULT_MODE = 4;
    public SceneObject mesh;

    public final void draw(int value) {
        Rasterizer.drawMesh(this.mesh);
    }

    public Rasterizer() {
        super.shadeType = DEFAULT_MODE;
    }

    /**
     * Links the mesh back to this item. It must run before draw, which draws this.mesh.
     */
    public final void setMesh(SceneObject object) {
        this.mesh = object;
        this.mesh.shader = this;
        this.mesh.shaderIndex = DEFAULT_MODE;
        this.init();
    }

    public final void setRenderer(Renderer3D object) {
        super.renderer = object;
    }

    private final void init() {
    }

    public final void fillTriangle(float[][] fArray) {
    }

    // Draws a depth-tested line, clipped against the near plane and the screen bounds.
    public static final void drawEdge(float[] fArray, float[] fArray2, int n, Renderer3D object) {
        // Endpoints are copied into locals, so the clipping below never changes the caller's
        // arrays.
        float f = fArray[0];
        float f2 = fArray[1];
        float f3 = fArray[2];
        float f4 = fArray2[0];
        float f5 = fArray2[1];
        float f6 = fArray2[2];
        // Points with z at or beyond this limit, ten units below originX, are clipped; an edge
        // with both endpoints there is dropped.
        float f7 = object.originX - 10.0f;
        if (f3 >= f7 && f6 >= f7) {
            return;
        }
        // The endpoint past the limit is moved to where the edge crosses it, then set one unit
        // inside. Example: z values 5 and -5 with the limit at 0 give a factor of 0.5, so x and y
        // become the midpoint and z becomes -1.
        if (f3 >= f7) {
            float f8 = (f7 - f6) / (f3 - f6);
            f = f4 + f8 * (f - f4);
            f2 = f5 + f8 * (f2 - f5);
            f3 = f7 - 1.0f;
        } else if (f6 >= f7) {
            float f9 = (f7 - f3) / (f6 - f3);
            f4 = f + f9 * (f4 - f);
            f5 = f2 + f9 * (f5 - f2);
            f6 = f7 - 1.0f;
        }
        float[] fArray3 = object.projectPoint(f, f2, f3);
        float f10 = fArray3[0];
        float f11 = fArray3[1];
        float[] fArray4 = object.projectPoint(f4, f5, f6);
        float f12 = fArray4[0];
        float f13 = fArray4[1];
        // Edges lying wholly off one side of the screen are rejected before any clipping.
        if (f10 < 0.0f && f12 < 0.0f || f10 >= (float)object.width && f12 >= (float)object.width || f11 < 0.0f && f13 < 0.0f || f11 >= (float)object.height && f13 >= (float)object.height) {
            return;
        }
        // Each clip moves an endpoint onto the border and interpolates the other coordinate and
        // depth linearly in screen space. Example: x running from -10 to 10 gives a factor of
        // -0.5, so y moves halfway toward the other end's y.
        if (f10 < 0.0f) {
            float f14 = f10 / (f12 - f10);
            f11 -= f14 * (f13 - f11);
            f3 -= f14 * (f6 - f3);
            f10 = 0.0f;
        } else if (f12 < 0.0f) {
            float f15 = f12 / (f10 - f12);
            f13 -= f15 * (f11 - f13);
            f6 -= f15 * (f3 - f6);
            f12 = 0.0f;
        }
        // The cut is made at width, but the endpoint is stored as width - 1 so it indexes a valid
        // column.
        if (f10 >= (float)object.width) {
            float f16 = (f10 - (float)object.width) / (f12 - f10);
            f11 -= f16 * (f13 - f11);
            f3 -= f16 * (f6 - f3);
            f10 = (float)(object.width - 1);
        } else if (f12 >= (float)object.width) {
            float f17 = (f12 - (float)object.width) / (f10 - f12);
            f13 -= f17 * (f11 - f13);
            f6 -= f17 * (f3 - f6);
            f12 = (float)(object.width - 1);
        }
        if (f11 < 0.0f && f13 < 0.0f || f11 >= (float)object.height && f13 >= (float)object.height) {
            return;
        }
        if (f11 < 0.0f) {
            float f18 = f11 / (f13 - f11);
            f10 -= f18 * (f12 - f10);
            f3 -= f18 * (f6 - f3);
            f11 = 0.0f;
        } else if (f13 < 0.0f) {
            float f19 = f13 / (f11 - f13);
            f12 -= f19 * (f10 - f12);
            f6 -= f19 * (f3 - f6);
            f13 = 0.0f;
        }
        if (f11 >= (float)object.height) {
            float f20 = (f11 - (float)object.height) / (f13 - f11);
            f10 -= f20 * (f12 - f10);
            f3 -= f20 * (f6 - f3);
            f11 = (float)(object.height - 1);
        } else if (f13 >= (float)object.height) {
            float f21 = (f13 - (float)object.height) / (f11 - f13);
            f12 -= f21 * (f10 - f12);
            f6 -= f21 * (f3 - f6);
            f13 = (float)(object.height - 1);
        }
        // Clipping in y shifts x, so the off-screen test in x is repeated.
        if (f10 < 0.0f && f12 < 0.0f || f10 >= (float)object.width && f12 >= (float)object.width) {
            return;
        }
        int n3 = (int)f10;
        int n4 = (int)f12;
        int n5 = (int)f11;
        int n6 = (int)f13;
        // Depth is kept in 16.16 fixed point. Example: depths 1.0 and 2.0 give 65536 and 131072,
        // and over four steps the increment is 16384.
        int n7 = (int)(f3 * 65536.0);
        int n8 = (int)(f6 * 65536.0);
        int n9 = n4 - n3;
        int n10 = n6 - n5;
        // The depth step is spread over the major-axis length, the loop's step count. A
        // zero-length edge returns before the division.
        int n11 = Math.max(Math.abs(n9), Math.abs(n10));
        if (n11 == 0) {
            return;
        }
        int n12 = (n8 - n7) / n11;
        int n13 = n9 > 0 ? 1 : (n9 < 0 ? -1 : 0);
        int n14 = (n10 > 0 ? 1 : (n10 < 0 ? -1 : 0)) * object.width;
        int n15 = n13;
        int n16 = 0;
        int n17 = n9;
        if (n9 < 0) {
            n17 = -n17;
        }
        if (n10 < 0) {
            n10 = -n10;
        }
        // When y is the major axis, including equal lengths, the plain step becomes a row step and
        // the two lengths swap, so n17 holds the major length and n10 the minor.
        if (n17 <= n10) {
            n15 = 0;
            n16 = n14;
            int n21 = n17;
            n17 = n10;
            n10 = n21;
        }
        // The error term starts at half the major length and gains the minor length each step;
        // reaching the major length forces a diagonal step. The loop runs major-length times, so
        // the second endpoint's pixel is not drawn.
        int n18 = n17 >> 1;
        n9 = n17;
        int n19 = n5 * object.width;
        int n20 = 0;
        while (n20 < n9) {
            // Buffers are indexed by row * width + x; a pixel is written only where the stored
            // depth is less than the edge's, so greater values win.
            if (object.depthBuffer[n19 + n3] < n7) {
                object.pixelBuffer[n19 + n3] = n;
                object.depthBuffer[n19 + n3] = n7;
            }
            n18 += n10;
            if (n18 >= n17) {
                n18 -= n17;
                n3 += n13;
                n19 += n14;
                n7 += n12;
            } else {
                n3 += n15;
                n19 += n16;
                n7 += n12;
            }
            ++n20;
        }
    }

    public static final void drawMesh(SceneObject object) {
        int n;
        Renderer3D object2 = object.scene;
        // Each colour channel is scaled by 255 and truncated before packing.
        int n2 = Renderer3D.packRgb((int)(object.color[0] * 255.0f), (int)(object.color[1] * 255.0f), (int)(object.color[2] * 255.0f));
        int n3 = 0;
        while (n3 < object.faces.length) {
            float[] fArray = Renderer3D.transformPoint(object.faceNormals[n3], object.pose.rotationMatrix);
            n = 0;
            // The vertex sum is three times the centroid. A positive dot product with the rotated
            // normal marks a back face, and hiddenFaceRemoval skips it.
            if (object.hiddenFaceRemoval || object.doubleSided) {
                float f = object.worldVertices[object.faces[n3][0]][0] + object.worldVertices[object.faces[n3][1]][0] + object.worldVertices[object.faces[n3][2]][0];
                float f2 = object.worldVertices[object.faces[n3][0]][1] + object.worldVertices[object.faces[n3][1]][1] + object.worldVertices[object.faces[n3][2]][1];
                float f3 = object.worldVertices[object.faces[n3][0]][2] + object.worldVertices[object.faces[n3][1]][2] + object.worldVertices[object.faces[n3][2]][2];
                if (f * fArray[0] + f2 * fArray[1] + f3 * fArray[2] > 0.0f) {
                    if (object.hiddenFaceRemoval) {
                        ++n3;
                        continue;
                    }
                    n = 1;
                }
            }
            // Rows 0, 1 and 2 hold x, y and z, with one column per face vertex.
            float[][] fArray2 = new float[5][3];
            fArray2[0][0] = object.worldVertices[object.faces[n3][0]][0];
            fArray2[0][1] = object.worldVertices[object.faces[n3][0 + 1]][0];
            fArray2[0][2] = object.worldVertices[object.faces[n3][1 + 1]][0];
            fArray2[1][0] = object.worldVertices[object.faces[n3][0]][1];
            fArray2[1][1] = object.worldVertices[object.faces[n3][0 + 1]][1];
            fArray2[1][2] = object.worldVertices[object.faces[n3][1 + 1]][1];
            fArray2[2][0] = object.worldVertices[object.faces[n3][0]][2];
            fArray2[2][1] = object.worldVertices[object.faces[n3][0 + 1]][2];
            fArray2[2][2] = object.worldVertices[object.faces[n3][1 + 1]][2];
            Rasterizer.drawTriangle(fArray2, n2, object2);
            ++n3;
        }
    }

    /**
     * Shared by every drawTriangle call and overwritten each time.
     */
    public static float[][] tempMatrix = new float[3][3];

    public static final void drawTriangle(float[][] fArray, int n, Renderer3D object) {
        int n2 = 0;
        while (n2 < 3) {
            int n3 = 0;
            while (n3 < 3) {
                // The transpose leaves one row per vertex, each holding x, y and z, as drawEdge
                // expects.
                Rasterizer.tempMatrix[n2][n3] = fArray[n3][n2];
                ++n3;
            }
            ++n2;
        }
        Rasterizer.drawEdge(Rasterizer.tempMatrix[0], Rasterizer.tempMatrix[1], n, object);
        Rasterizer.drawEdge(Rasterizer.tempMatrix[1], Rasterizer.tempMatrix[2], n, object);
        Rasterizer.drawEdge(Rasterizer.tempMatrix[2], Rasterizer.tempMatrix[0], n, object);
    }
}
