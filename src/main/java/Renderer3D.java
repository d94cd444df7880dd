/*
 * Software 3D rendering support built on integer pixel arrays: it holds the colour, depth and
 * background buffers, fixed-point and lookup-table helpers, matrix, quaternion and projection
 * maths, background-image loading and a progress bar. The constructor sets sizes, trig tables and
 * progress-bar defaults, and initialize() must run next to allocate the buffers at base size, or
 * at double size when antiAliased is set. Each frame, clearFrame() picks the render target and
 * seeds it from the background. Drawing goes into pixelBuffer, downsample() shrinks a double-size
 * frame into frameBuffer, and paint() shows frameBuffer through imageSource. Background images
 * arrive through the PixelSink callbacks fetchPixels and setImageData, which write straight into
 * backgroundBuffer.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.StringTokenizer;

public class Renderer3D implements PixelSink {
    public static String version="1.52";
    public AppletHost host;
    /**
     * 256 samples spanning 0 to 2π inclusive, since index i maps to i·2π/255: entry 0 and entry
     * 255 both hold the values for a full turn.
     */
    public float sinTable[] = new float[256];
    public float cosTable[] = new float[256];
    /**
     * Each of these 65536-entry tables is indexed as (a << 8) + b for two 8-bit channel values,
     * and each is filled by its own build method.
     */
    public int[] mulTable;
    public int[] addTable;
    public int[] avgTable;
    /**
     * Size of the current render target; clearFrame switches it between the base size and double
     * the base size, and projection centres on it.
     */
    public int width;
    public int height;
    public int originX;
    /**
     * Output size shown by imageSource and used for frameBuffer, backgroundBuffer and all
     * progress-bar writes.
     */
    public int baseWidth;
    public int baseHeight;
    public float floatWidth = -1;
    public float floatHeight = -1;
    public float focalX;
    public float focalY;
    public float aspectRatio;
    public boolean fixedAspect = false;
    public boolean smartLoadBackground = true;
    public boolean imageLoadsHeld;
    public MemoryImageSource imageSource;
    public DirectColorModel colorModel;
    /**
     * Array that drawing goes into; clearFrame points it at mainBuffer (double size) or
     * frameBuffer (base size).
     */
    public int[] pixelBuffer;
    public int[] mainBuffer;
    /**
     * Array wrapped by imageSource, so it is what paint shows; without anti-aliasing it is the
     * same array as mainBuffer.
     */
    public int[] frameBuffer;
    public int[] depthBuffer;
    /**
     * Template copied into depthBuffer each frame, filled with 0x80000000, the lowest int.
     */
    public int[] clearDepth;
    public Color clearColor;
    public int clearPixel;
    public int[] backgroundBuffer;
    public int[] aaBuffer;
    public String backgroundName;
    public URL documentBase, baseUrl, codeBase;
    public int plotX, plotY;
    public int plotWidth, plotHeight;
    public int filledColor, emptyColor;
    public int highlightColor, shadowColor;
    public boolean antiAliased = false;
    public boolean antiAliasPending = false;
    public boolean loadingBackground = false;
    public boolean backgroundBusy = false;
    public int pendingLoads = 0;
    public String log = new String();
    public final String xorKey = "yoe";
    public final int defaultMode = 1;
    /**
     * Shared scratch value: triangularize leaves the sign of its row swaps here (or 0 for a
     * singular matrix) and determinant multiplies it in, so the two calls must not interleave with
     * another elimination.
     */
    public static float determinant;
    
    /**
     * Replaces every occurrence. Each pass searches again from the start of the rebuilt string, so
     * text inserted by newPattern is searched too. Example: ("a+a", "a", "1") gives "1+1".
     */
    public static final String replaceString(String string, String oldPattern, String newPattern)
    {
        int lastIdx = oldPattern.length();
        int idx;
        for(idx = string.indexOf(oldPattern); idx != -1; idx = string.indexOf(oldPattern))
        {
            String first = string.substring(0, idx);
            first = new StringBuffer(String.valueOf(first)).append(newPattern).toString();
            string = new StringBuffer(String.valueOf(first)).append(string.substring(idx + lastIdx)).toString();
        }

        return string;
    }
    
    /**
     * Perspective-projects three vertices stored one per row as [x, y, z], overwriting x and y
     * with screen coordinates and leaving z. Dividing by -z means points in front of the camera
     * have negative z. y is negated because screen rows grow downward. Example: x = 1, z = -2,
     * focalX = 643, width = 400 gives 0.5·643 + 200 = 521.5.
     */
    public final void projectVertices(float vertices[][])
    {
        vertices[0][0] = vertices[0][0] / -vertices[0][2] * focalX + (float)(width / 2);
        vertices[0][1] = -(vertices[0][1] / -vertices[0][2]) * focalY + (float)(height / 2);
        vertices[1][0] = vertices[1][0] / -vertices[1][2] * focalX + (float)(width / 2);
        vertices[1][1] = -(vertices[1][1] / -vertices[1][2]) * focalY + (float)(height / 2);
        vertices[2][0] = vertices[2][0] / -vertices[2][2] * focalX + (float)(width / 2);
        vertices[2][1] = -(vertices[2][1] / -vertices[2][2]) * focalY + (float)(height / 2);
    }
    
    // Text after the 3-character prefix is pairs of base-36 digits, XOR-ed with the key
    public final int decodeString(String string, String result[])
    {
        // findMaxCode checks the checksum and reads the two characters after it; -1 here means the
        // checksum failed.
        int mode = findMaxCode(string);
        if(mode == -1)
            return -1;
        string = string.substring(3);
        // An odd trailing character is dropped by the integer division.
        char decoded[] = new char[string.length() / 2];
        for(int i = 0; i < string.length() / 2; i++)
        {
            String byte1 = string.substring(i * 2, (i * 2) + 2);
            decoded[i] = (char)(Integer.valueOf(byte1, 36)).intValue();
        }

        // keyPos is incremented before use, so the first character uses key index (mode % length)
        // + 1, wrapping to 0. Example: mode 4 with a 3-character key starts at index 2.
        int keyPos = mode % xorKey.length();
        for(int i = 0; i < decoded.length; i++)
        {
            keyPos++;
            if(keyPos >= xorKey.length())
                keyPos = 0;
            decoded[i] ^= xorKey.charAt(keyPos);
        }

        result[0] = String.copyValueOf(decoded);
        return mode;
    }
    
    /**
     * True when each segment's endpoints straddle the line of the other. orientation returns only
     * 1 or -1, so each product is -1 (opposite sides) or 1 (same side). A point lying exactly on a
     * line counts as side -1.
     */
    public static final boolean segmentsIntersect(float f, float f1, float f2, float f3, float af[], float af1[])
    {
        if((orientation(f, f1, f2, f3, af[0], af[1]) * orientation(f, f1, f2, f3, af1[0], af1[1]) <= 0) && (orientation(af[0], af[1], af1[0], af1[1], f, f1) * orientation(af[0], af[1], af1[0], af1[1], f2, f3) <= 0))
            return true;
        else
            return false;
    }
    
    /**
     * Computes the inverse as adjugate divided by determinant. A zero determinant returns an
     * all-zero matrix rather than throwing.
     */
    public static final float[][] invertMatrix(float src[][])
    {
        // determinant triangularizes src in place, so a copy is kept and written back on both
        // return paths to leave the caller's matrix unchanged.
        float backup[][] = new float[4][4];
        for(int i = 0; i < 4; i++)
            System.arraycopy(src[i], 0, backup[i], 0, 4);

        float dst[][] = new float[4][4];
        // Must run before determinant(src, 4), because that call rewrites src into
        // upper-triangular form.
        float adjoint[][] = adjugate(src);
        float det = determinant(src, 4);
        if(det == 0.0F)
        {
            for(int i = 0; i < 4; i++)
                System.arraycopy(backup[i], 0, src[i], 0, 4);

            return dst;
        }
        float mult = 1.0F / det;
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
                dst[i][j] = mult * adjoint[i][j];

        }

        for(int i = 0; i < 4; i++)
            System.arraycopy(backup[i], 0, src[i], 0, 4);

        return dst;
    }

    /**
     * Builds a rotation matrix from [axisX, axisY, axisZ, angle in radians]; the axis is expected
     * to be unit length. The layout suits row vectors, as transformPoint uses it: the translation
     * row is 3. With angle 0, sin is 0 and rem is 0, giving the identity.
     */
    public static final float[][] axisAngleToMatrix(float aa[])
    {
        float m[][] = new float[4][4];
        float cos = (float) Math.cos(aa[3]);
        float sin = (float) Math.sin(aa[3]);
        float rem = 1.0F - cos;
        m[0][0] = (rem * aa[0] * aa[0]) + cos;
        m[0][1] = (rem * aa[0] * aa[1]) + (sin * aa[2]);
        m[0][2] = (rem * aa[0] * aa[2]) - (sin * aa[1]);
        m[1][0] = (rem * aa[0] * aa[1]) - (sin * aa[2]);
        m[1][1] = (rem * aa[1] * aa[1]) + cos;
        m[1][2] = (rem * aa[1] * aa[2]) + (sin * aa[0]);
        m[2][0] = (rem * aa[0] * aa[2]) + (sin * aa[1]);
        m[2][1] = (rem * aa[1] * aa[2]) - (sin * aa[0]);
        m[2][2] = (rem * aa[2] * aa[2]) + cos;
        m[3][3] = 1.0F;
        m[3][0] = 0.0F;
        m[3][1] = 0.0F;
        m[3][2] = 0.0F;
        m[0][3] = 0.0F;
        m[1][3] = 0.0F;
        m[2][3] = 0.0F;
        return m;
    }
    
    public final void log(String string)
    {
        System.out.println(string);
         // The log string keeps every message, each ending in CRLF, and is never trimmed.
         log = log + string + "\r\n";
    }
    
    /**
     * Converts [axis, angle] to a quaternion with w stored last: (axis·sin(θ/2), cos(θ/2)).
     * Example: angle π about z gives about (0, 0, 1, 0).
     */
    public static final float[] axisAngleToQuat(float aa[])
    {
        float q[] = new float[4];
        q[0] = aa[0] * (float)Math.sin(aa[3] / 2.0F);
        q[1] = aa[1] * (float)Math.sin(aa[3] / 2.0F);
        q[2] = aa[2] * (float)Math.sin(aa[3] / 2.0F);
        q[3] = (float)Math.cos(aa[3] / 2.0F);
        return q;
    }

    public static final float[] addVectors(float vector_a[], float vector_b[])
    {
        float c[] = new float[3];
        c[0] = vector_a[0] + vector_b[0];
        c[1] = vector_a[1] + vector_b[1];
        c[2] = vector_a[2] + vector_b[2];
        return c;
    }
    
    /**
     * Spherical interpolation between two quaternions with w last. factor 0 returns from and
     * factor 1 returns to.
     */
    public static final float[] slerp(float from[], float to[], float factor)
    {
        float epsilon = 0.000001F;
        float result[] = new float[4];
        float cosOmega = (from[0] * to[0]) + (from[1] * to[1]) + (from[2] * to[2]) + (from[3] * to[3]);
        boolean flag = false;
        // A negative dot product means the two represent rotations more than half a turn apart
        // along this path. Flipping the sign of to's weight takes the shorter arc.
        if(cosOmega < 0)
        {
            flag = true;
            cosOmega = -cosOmega;
        }
        float f2,f3;
        // Nearly equal quaternions make sin(omega) close to zero, so plain linear weights are used
        // instead. The result is not renormalized.
        if(1F - cosOmega < epsilon)
        {
            f2 = 1F - factor;
            f3 = factor;
        } else
        {
            float omega = (float) Math.acos(cosOmega);
            float sinom = (float) Math.sin(omega);
            f2 = (float) Math.sin((omega - (factor * omega))) / sinom;
            f3 = (float) Math.sin(factor * omega) / sinom;
        }
        if(flag)
            f3 = -f3;
        result[0] = (f2 * from[0]) + (f3 * to[0]);
        result[1] = (f2 * from[1]) + (f3 * to[1]);
        result[2] = (f2 * from[2]) + (f3 * to[2]);
        result[3] = (f2 * from[3]) + (f3 * to[3]);
        return result;
    }
    
    /**
     * Draws the bar at base resolution into frameBuffer. It fills op/total of its long axis with
     * filledColor and the rest with emptyColor, then adds a bevel: highlight on the top and left,
     * shadow on the bottom and right. Example: plotWidth 292, total 4, op 1 gives 73 filled
     * pixels. Any exception, such as an out-of-range index, is swallowed.
     */
    public final void drawProgressBar(int op, int total)
    {
    try{
        int offset;
        
        if(plotWidth > plotHeight)
        {
            offset = (int)(((float)plotWidth / (float)total) * (float)op);
            for(int y = plotY; y < plotY + plotHeight; y++)
            {
                for(int x = plotX; x < plotX + offset; x++)
                    frameBuffer[x + (baseWidth * y)] = filledColor;

                for(int x = plotX + offset; x < plotX + plotWidth; x++)
                    frameBuffer[x + (baseWidth * y)] = emptyColor;

            }

        } else
        {
            offset = (int)(((float)plotHeight / (float)total) * (float)op);
            for(int y = plotY; y < plotY + offset ; y++)
            {
                for(int x = plotX; x < plotX + plotWidth; x++)
                    frameBuffer[x + (baseWidth * y)] = filledColor;

            }

            for(int y = plotY + offset; y < plotY + plotHeight; y++)
            {
                for(int x = plotX; x < plotX + plotWidth; x++)
                    frameBuffer[x + (baseWidth * y)] = emptyColor;

            }

        }
        // The bottom edge is drawn on row plotY + plotHeight and the right edge on column plotX +
        // plotWidth, one past the filled area, so the frame covers plotWidth+1 by plotHeight+1
        // pixels.
        for(int x = plotX; x < plotX + plotWidth + 1; x++)
            frameBuffer[x + (baseWidth * plotY)] = highlightColor;

        for(int x = plotX; x < plotX + plotWidth + 1; x++)
            frameBuffer[x + (baseWidth * (plotY + plotHeight))] = shadowColor;

        for(int y = plotY; y < plotY + plotHeight; y++)
            frameBuffer[plotX + (baseWidth * y)] = highlightColor;

        for(int y = plotY; y < plotY + plotHeight; y++)
            frameBuffer[plotX + plotWidth + (baseWidth * y)] = shadowColor;
    }
    catch (Throwable tr) {}
    }
    
    public final void buildMulTable()
    {
        mulTable = new int[65536];
        for(int a = 0; a < 256; a++)
        {
            for(int b = 0; b < 256; b++)
                mulTable[b + (a << 8) ] = (a * b) >> 8;

        }

    }
    
    public final void buildAvgTable()
    {
        avgTable = new int[65536];
        for(int a = 0; a < 256; a++)
        {
            for(int b = 0; b < 256; b++)
                avgTable[b + (a << 8)] = (a + b) >> 1;

        }

    }
    
    /**
     * Averages each 2×2 block of the double-size pixelBuffer into one frameBuffer pixel, per
     * channel. The alpha byte ends up 0. It does nothing unless clearFrame left antiAliasPending
     * set. Example: blues 0x10, 0x20, 0x30 and 0x40 sum to 160, and 160 >>> 2 gives 40.
     */
    public final void downsample()
    {
        if(!antiAliasPending)
            return;
        int j = 0;
        int k = 0;
        for(int y = 0; y < baseHeight; y++)
        {
            int i = 0;
            int i2 = 0;
            for(int x = 0; x < baseWidth; x++)
            {
                // i2 and k step by 2 while i and j step by 1, mapping output pixel (i, j) to
                // source pixels (2i..2i+1, 2j..2j+1) at stride width.
                int upLeft = pixelBuffer[i2 + (width * k)];
                int upRight = pixelBuffer[1 + i2 + (width * k)];
                int lowLeft = pixelBuffer[i2 + (width * (k + 1))];
                int lowRight = pixelBuffer[1 + i2 + (width * (k + 1))];
                int b = ((upLeft & 0xff) + (upRight & 0xff) + (lowLeft & 0xff) + (lowRight & 0xff)) >>> 2;
                int g = (((upLeft & 0xff00) >>> 8) + ((upRight & 0xff00) >>> 8) + ((lowLeft & 0xff00) >>> 8) + ((lowRight & 0xff00) >>> 8)) >>> 2;
                int r = (((upLeft & 0xff0000) >>> 16) + ((upRight & 0xff0000) >>> 16) + ((lowLeft & 0xff0000) >>> 16) + ((lowRight & 0xff0000) >>> 16)) >>> 2;
                frameBuffer[i + (baseWidth * j)] = b | (g << 8);
                frameBuffer[i + (baseWidth * j)] |= r << 16;
                i++;
                i2 += 2;
            }

            j++;
            k += 2;
        }

    }
    
    public final void loadBackground(String fileName)
    {
        if(backgroundBusy)
            return;
        backgroundName = fileName;
        if((backgroundName == null) || (backgroundName.length() == 0))
        {
            clearBuffers();
            return;
        }
        // Requests are dropped while a load is running. setImageData clears backgroundBusy. Only
        // the synchronous path counts in pendingLoads and sets loadingBackground, which
        // setImageData then undoes.
        backgroundBusy = true;
        if(smartLoadBackground)
        {
            loadingBackground = true;
            pendingLoads++;
            clearBuffers();
            host.RedrawAfterAct();
            new ImageLoader(fileName, this, "Applet Background", true, this, 0);
        } else
        {
            new ImageLoader(fileName, this, "Applet Background", false, this, 0);
        }
    }

    /**
     * Fills the background, and its double-size copy if present, with clearPixel. This is the
     * fallback for an empty name or a failed load.
     */
    private final void clearBuffers()
    {
        for(int i = 0; i < backgroundBuffer.length; i++)
            backgroundBuffer[i] = clearPixel;

        if(antiAliased && (aaBuffer != null))
            for(int i = 0; i < aaBuffer.length; i++)
                aaBuffer[i] = clearPixel;
    }
    
    /**
     * Same projection as projectVertices for a single point, returned in a new two-element array.
     */
    public final float[] projectPoint(float x, float y, float z)
    {
        float result[] = new float[2];
        result[0] = (x / -z * focalX) + (float)(width / 2);
        result[1] = -(y / -z) * focalY + (float)(height / 2);
        return result;
    }
    
    /**
     * Must run after the constructor and after clearColor, antiAliased, fixedAspect and
     * backgroundName are set. With anti-aliasing, width and height double here, while baseWidth
     * and baseHeight keep the output size.
     */
    public final void initialize()
    {
        baseWidth = width;
        baseHeight = height;
        if(antiAliased)
        {
            width *= 2;
            height *= 2;
        }
        floatWidth = width;
        floatHeight = height;
        if(!fixedAspect)
            aspectRatio = floatHeight / floatWidth;
        resetView();
        pixelBuffer = new int[width * height];
        mainBuffer = pixelBuffer;
        if(antiAliased)
            frameBuffer = new int[baseWidth * baseHeight];
        else
            frameBuffer = mainBuffer;
        depthBuffer = new int[width * height];
        clearDepth = new int[width * height];
        for(int i = 0; i < clearDepth.length; i++)
            clearDepth[i] = 0x80000000;

        colorModel = new DirectColorModel(32, 0xff0000, 65280, 255);
        // Wraps frameBuffer directly, so changes to that array show on the next paint without
        // copying, as long as frameBuffer keeps referring to the same array.
        imageSource = new MemoryImageSource(baseWidth, baseHeight, colorModel, frameBuffer, 0, baseWidth);
        backgroundBuffer = new int[baseWidth * baseHeight];
        if(antiAliased)
            aaBuffer = new int[width * height];
        else
            aaBuffer = null;
        // clearPixel must be set before loadBackground, because an empty name or the smart load
        // path clears to it at once.
        clearPixel = packRgb(clearColor.getRed(), clearColor.getGreen(), clearColor.getBlue());
        loadBackground(backgroundName);
        // The bevel colours are derived from emptyColor, so a change to emptyColor after this
        // point leaves them stale.
        Color color = (new Color(emptyColor)).brighter();
        highlightColor = packRgb(color.getRed(), color.getGreen(), color.getBlue());
        color = (new Color(emptyColor)).darker();
        shadowColor = packRgb(color.getRed(), color.getGreen(), color.getBlue());
    }
    
    /**
     * Builds the 4×4 adjugate. For each (i, j), it copies the 3×3 minor without row i and column j
     * and takes its determinant with sign (-1)^(i+j). The cofactor matrix is then transposed.
     */
    public static final float[][] adjugate(float src[][])
    {
        float dst[][] = new float[4][4];
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
            {
                float temp[][] = new float[3][3];
                int k = 0;
                for(int i2 = 0; i2 < 4; i2++)
                {
                    int j1 = 0;
                    for(int j2x = 0; j2x < 4; j2x++)
                    {
                        // k and j1 advance only past rows and columns that are kept, so the minor
                        // is packed into 0..2 with no gaps.
                        if(i2 != i && j2x != j)
                            temp[k][j1] = src[i2][j2x];
                        if(j2x != j)
                            j1++;
                    }

                    if(i2 != i)
                        k++;
                }

                // Triangularizes temp in place, which does no harm because temp is rebuilt for
                // every cofactor.
                float d = determinant(temp, 3);
                dst[i][j] = (float)Math.pow(-1D, i + j) * d;
            }

        }

        return transpose(dst);
    }

    // 18.14 fixed-point multiply
    public static final int fixedMul14(int a, int b)
    {
        return (int)((long)a * b >> 14);
    }

    /**
     * Quaternion product with w last. By the terms used, this is the Hamilton product b·a: the
     * vector part adds a×b reversed, i.e. b's cross term comes first.
     */
    public static final float[] quatMultiply(float a[], float b[])
    {
        float q[] = new float[4];
        q[0] = b[3] * a[0] + b[0] * a[3] + b[1] * a[2] - b[2] * a[1];
        q[1] = b[3] * a[1] + b[1] * a[3] + b[2] * a[0] - b[0] * a[2];
        q[2] = b[3] * a[2] + b[2] * a[3] + b[0] * a[1] - b[1] * a[0];
        q[3] = b[3] * a[3] - b[0] * a[0] - b[1] * a[1] - b[2] * a[2];
        return q;
    }

    // Product of the diagonal after elimination; modifies the matrix in place
    public static final float determinant(float m[][], int size)
    {
        float result = 1.0F;
        float upper[][] = triangularize(m, size);
        for(int i = 0; i < size; i++)
            result *= upper[i][i];

        return result * determinant;
    }

    public final void buildAddTable()
    {
        addTable = new int[65536];
        for(int a = 0; a < 256; a++)
        {
            for(int b = 0; b < 256; b++)
            {
                if(a + b > 255)
                    addTable[b + (a << 8)] = 255;
                else
                    addTable[b + (a << 8)] = a + b;
            }

        }

    }

    /**
     * Treats point as a row vector times the upper 3×3, plus row 3 as the translation; the w
     * column is ignored.
     */
    public static final float[] transformPoint(float point[], float m[][])
    {
        float result[] = new float[3];
        result[0] = point[0] * m[0][0] + point[1] * m[1][0] + point[2] * m[2][0] + m[3][0];
        result[1] = point[0] * m[0][1] + point[1] * m[1][1] + point[2] * m[2][1] + m[3][1];
        result[2] = point[0] * m[0][2] + point[1] * m[1][2] + point[2] * m[2][2] + m[3][2];
        return result;
    }

    /**
     * Normalizes in place and returns the same array. A zero quaternion becomes the identity (0,
     * 0, 0, 1).
     */
    public static final float[] normalizeQuat(float q[])
    {
        float length = (float)Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if(length == 0.0F)
        {
            q[3] = 1.0F;
            q[2] = 0.0F;
            q[1] = 0.0F;
            q[0] = 0.0F;
        } else
        {
            q[0] /= length;
            q[1] /= length;
            q[2] /= length;
            q[3] /= length;
        }
        return q;
    }

    /**
     * Returns the largest two-character base-36 value among the tokens that pass their checksum,
     * or -1 if none pass. Malformed tokens throw NumberFormatException or
     * StringIndexOutOfBoundsException instead of being skipped.
     */
    public final int findMaxCode(String codes)
    {
        StringTokenizer tokenizer = new StringTokenizer(codes, ",; ");
        int max = -1;
        while(tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            int checksum = Integer.parseInt(token.substring(0, 1), 36);
            String body = token.substring(1);
            int sum = 0;
            for(int i = 0; i < body.length(); i++)
                sum += Character.getNumericValue(body.charAt(i));

            // Example: body "0102" sums 0+1+0+2 = 3, plus 1 gives 4, so the token "40102" passes
            // and yields the value "01" = 1. Letters count 10 to 35 through getNumericValue.
            sum++;
            // the first character is a base-36 checksum of the rest
            if(sum % 36 == checksum)
            {
                int value = Integer.valueOf(token.substring(1).substring(0, 2), 36).intValue();
                if(value > max)
                    max = value;
            }
        }

        return max;
    }

    /**
     * normalizeQuat modifies q itself, so the caller's quaternion is normalized as a side effect.
     * The angle is 2·acos(w).
     */
    public static final float[] quatToAxisAngle(float q[])
    {
        float aa[] = new float[4];
        float normalized[] = normalizeQuat(q);
        double angle = Math.acos(normalized[3]);
        float sin = (float)Math.sin(angle);
        aa[3] = (float)angle * 2.0F;
        // Near a zero angle the axis is undefined, and dividing by sin would blow up, so a zero
        // axis is returned instead.
        if(Math.abs(sin) > 1e-06)
        {
            aa[0] = normalized[0] / sin;
            aa[1] = normalized[1] / sin;
            aa[2] = normalized[2] / sin;
        } else
        {
            aa[0] = 0.0F;
            aa[1] = 0.0F;
            aa[2] = 0.0F;
        }
        return aa;
    }

    /**
     * Ceiling of a 16.16 value as an int: 1.5 (0x18000) plus 65535 is 0x27FFF, and shifting by 16
     * gives 2. An exact 2.0 stays 2. The add binds before the shift.
     */
    public static final int fixedCeil(int value)
    {
        return value + 65535 >> 16;
    }

    /**
     * 16.16 division done in long: 3.0 divided by 2.0 gives (3<<32)/(2<<16) = 0x18000, i.e. 1.5. A
     * zero b throws ArithmeticException.
     */
    public static final int fixedDiv(int a, int b)
    {
        return (int)(((long)a << 16) / b);
    }

    // Evaluates expressions such as "right - 10" or "middle + 5"
    public final int parsePosition(String expression)
    {
        // Keywords become pixel numbers from the base size: right = baseWidth-1, center =
        // (baseWidth-1)/2, bottom = baseHeight-1, middle = (baseHeight-1)/2, and left and top = 0.
        // Input is lower-cased first.
        String string = replaceString(replaceString(replaceString(replaceString(replaceString(replaceString(expression.toLowerCase(), "right", String.valueOf(baseWidth - 1)), "left", "0"), "center",
                String.valueOf((baseWidth - 1) / 2)), "bottom", String.valueOf(baseHeight - 1)), "top", "0"), "middle",
                String.valueOf((baseHeight - 1) / 2));
        int result = 0;
        // Starts as addition, so a leading number or "-5" works, and the operator persists: "10
        // 20" adds both.
        int operator = 1;
        // Delimiters are returned as tokens. Spaces trim to empty and are skipped, while + and -
        // only set the operator for the next number. Example: "right - 10" with baseWidth 320
        // becomes "319 - 10", which evaluates to 309.
        StringTokenizer tokenizer = new StringTokenizer(string, " +-", true);
        while(tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken().trim();
            if(token.length() == 0)
                continue;
            if(token.compareTo("+") == 0)
            {
                operator = 1;
                continue;
            }
            if(token.compareTo("-") == 0)
            {
                operator = 2;
                continue;
            }
            int value = Integer.parseInt(token);
            switch(operator)
            {
                case 1:
                    result += value;
                    break;
                case 2:
                    result -= value;
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Switches a running renderer to double-size rendering. It allocates the double-size colour,
     * depth and background buffers and expands the current background 2× into aaBuffer. width and
     * height are left alone, because clearFrame sets them each frame from antiAliasPending.
     */
    public final void enableAntiAliasing()
    {
        if(antiAliased)
            return;
        int oldDepth[] = depthBuffer;
        int oldClearDepth[] = clearDepth;
        try
        {
            System.gc();
            log("Allocating Anti-Aliasing buffers");
            int w = baseWidth * 2;
            int h = baseHeight * 2;
            // Without anti-aliasing, mainBuffer is the array imageSource was built on. Keeping it
            // as frameBuffer leaves the display wired to the same array while a new double-size
            // array becomes the render target.
            frameBuffer = mainBuffer;
            mainBuffer = pixelBuffer = new int[w * h];
            depthBuffer = new int[w * h];
            clearDepth = new int[w * h];
            for(int i = 0; i < clearDepth.length; i++)
                clearDepth[i] = 0x80000000;

            aaBuffer = new int[w * h];
            int stride = baseWidth * 2;
            int y2 = 0;
            for(int y = 0; y < baseHeight; y++)
            {
                int x2 = 0;
                for(int x = 0; x < baseWidth; x++)
                {
                    int pixel = backgroundBuffer[x + (baseWidth * y)];
                    aaBuffer[x2 + (stride * y2)] = pixel;
                    aaBuffer[x2 + (stride * (y2 + 1))] = pixel;
                    aaBuffer[x2 + 1 + (stride * y2)] = pixel;
                    aaBuffer[x2 + 1 + (stride * (y2 + 1))] = pixel;
                    x2 += 2;
                }

                y2 += 2;
            }

            antiAliased = true;
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
            log("Not enough memory for Anti-Aliasing");
            antiAliased = false;
            aaBuffer = null;
            pixelBuffer = mainBuffer = frameBuffer;
            depthBuffer = oldDepth;
            clearDepth = oldClearDepth;
            System.gc();
        }
    }

    // Ray-casting test of a 2D point against a triangle
    public static final boolean pointInTriangle(float triangle[][], float x, float y)
    {
        int crossings = 0;
        float minY = 2.1474836E9F;
        float minX = 2.1474836E9F;
        float maxY = -2.1474836E9F;
        float maxX = -2.1474836E9F;
        for(int i = 0; i < 3; i++)
        {
            if(triangle[i][0] < minX)
                minX = triangle[i][0];
            if(triangle[i][0] > maxX)
                maxX = triangle[i][0];
            if(triangle[i][1] < minY)
                minY = triangle[i][1];
            if(triangle[i][1] > maxY)
                maxY = triangle[i][1];
        }

        if(x <= maxX && x >= minX && y <= maxY && y >= minY)
        {
            float rayY = y;
            float rayX = maxX + 50.0F;
            int i;
            for(i = 0; i < 2; i++)
            {
                if(segmentsIntersect(x, y, rayX, rayY, triangle[i], triangle[i + 1]))
                    crossings++;
            }

            // The loop leaves i at 2, so this tests the closing edge from vertex 2 back to vertex
            // 0.
            if(segmentsIntersect(x, y, rayX, rayY, triangle[i], triangle[0]))
                crossings++;
            if((crossings & 1) != 1)
                return false;
            return true;
        }
        return false;
    }

    public final int findHostCode(URL url, String codes)
    {
        String hostName = url.getHost().toLowerCase();
        if(hostName.startsWith("www."))
            hostName = hostName.substring(4);
        if(hostName.length() == 0 || url.getProtocol().equalsIgnoreCase("file"))
            return -1;
        StringTokenizer tokenizer = new StringTokenizer(codes, ",; ");
        String decoded[];
        int mode;
        do
        {
            if(!tokenizer.hasMoreTokens())
                return -1;
            String token = tokenizer.nextToken();
            decoded = new String[1];
            mode = decodeString(token, decoded);
        } while(decoded[0].compareTo(hostName) != 0);
        return mode;
    }

    /**
     * Sign test of the cross product (p2-p1) × (p-p1): a negative value gives 1, and a positive or
     * zero value gives -1.
     */
    public static final int orientation(float x1, float y1, float x2, float y2, float px, float py)
    {
        if((x2 - x1) * (py - y1) < (y2 - y1) * (px - x1))
            return 1;
        return -1;
    }

    public final void paint(Graphics graphics)
    {
        // Builds a new Image from the memory source on every paint.
        graphics.drawImage(Toolkit.getDefaultToolkit().createImage(imageSource), 0, 0, null);
    }

    /**
     * Sets sizes, lookup tables and progress-bar defaults only; the buffers are not allocated
     * until initialize().
     */
    public Renderer3D(AppletHost host, int width, int height, URL codeBase, URL documentBase)
    {
        log("Initializing 3DAnywhere v" + version + " (Non PCR)");
        this.codeBase = codeBase;
        this.documentBase = documentBase;
        baseUrl = documentBase;
        this.host = host;
        this.width = width;
        baseWidth = width;
        this.height = height;
        baseHeight = height;
        clearColor = new Color(255, 255, 255);
        clearPixel = 0;
        for(int i = 0; i < 256; i++)
        {
            sinTable[i] = (float)Math.sin((float)i * Math.PI * 2.0 / 255.0);
            cosTable[i] = (float)Math.cos((float)i * Math.PI * 2.0 / 255.0);
        }

        // Default bar: 5 pixels tall, 10 pixels above the bottom, 5 pixels from the left, and 108
        // pixels narrower than the output. A 400-wide output gives a 292-wide bar.
        plotX = 5;
        plotY = baseHeight - 10;
        plotWidth = baseWidth - 10 - 98;
        plotHeight = 5;
        emptyColor = 0xaaaaaa;
        filledColor = 0x444444;
    }

    // Same as projectVertices, with one vertex per column
    public final void projectVerticesColumns(float vertices[][])
    {
        vertices[0][0] = vertices[0][0] / -vertices[2][0] * focalX + (float)(width / 2);
        vertices[1][0] = -(vertices[1][0] / -vertices[2][0]) * focalY + (float)(height / 2);
        vertices[0][1] = vertices[0][1] / -vertices[2][1] * focalX + (float)(width / 2);
        vertices[1][1] = -(vertices[1][1] / -vertices[2][1]) * focalY + (float)(height / 2);
        vertices[0][2] = vertices[0][2] / -vertices[2][2] * focalX + (float)(width / 2);
        vertices[1][2] = -(vertices[1][2] / -vertices[2][2]) * focalY + (float)(height / 2);
    }

    public static final int packRgb(int red, int green, int blue)
    {
        // Each channel is masked to 8 bits after shifting, so out-of-range values lose their high
        // bits: a red of 0x1FF becomes 0xFF.
        return red << 16 & 0xff0000 | green << 8 & 0xff00 | blue & 0xff;
    }

    /**
     * Composes two [axis, angle] rotations through quaternions; given the argument order to
     * quatMultiply, the product is the Hamilton product first·second.
     */
    public static final float[] combineRotations(float first[], float second[])
    {
        float firstQuat[] = axisAngleToQuat(first);
        return quatToAxisAngle(quatMultiply(axisAngleToQuat(second), firstQuat));
    }

    public static final float toRadians(float degrees)
    {
        return (float)(degrees * Math.PI / 180.0);
    }

    public static final float[][] transpose(float src[][])
    {
        float dst[][] = new float[4][4];
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
                dst[i][j] = src[j][i];

        }

        return dst;
    }

    /**
     * Starts a frame. With both anti-aliasing flags on, it renders at double size into mainBuffer
     * seeded from aaBuffer. Otherwise it renders at base size straight into frameBuffer seeded
     * from backgroundBuffer, and clears antiAliasPending so that downsample does nothing. The
     * depth buffer is reset in both cases, and exceptions are swallowed.
     */
    public final void clearFrame()
    {
        try
        {
            if(antiAliasPending && antiAliased)
            {
                pixelBuffer = mainBuffer;
                floatWidth = width = baseWidth * 2;
                floatHeight = height = baseHeight * 2;
                System.arraycopy(aaBuffer, 0, pixelBuffer, 0, pixelBuffer.length);
            } else
            {
                antiAliasPending = false;
                pixelBuffer = frameBuffer;
                floatWidth = width = baseWidth;
                floatHeight = height = baseHeight;
                System.arraycopy(backgroundBuffer, 0, pixelBuffer, 0, pixelBuffer.length);
            }
            System.arraycopy(clearDepth, 0, depthBuffer, 0, depthBuffer.length);
        }
        catch(Exception ex) {}
    }

    public static final float[] vector4(float x, float y, float z, float w)
    {
        float v[] = new float[4];
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = w;
        return v;
    }

    // 16.16 fixed-point multiply
    public static final int fixedMul(int a, int b)
    {
        return (int)((long)a * b >> 16);
    }

    // Gaussian elimination in place; leaves the sign of the row swaps (or 0) in determinant
    public static final float[][] triangularize(float m[][], int size)
    {
        determinant = 1.0F;
        float rows[][] = m;
        for(int col = 0; col < size - 1; col++)
        {
            for(int row = col + 1; row < size; row++)
            {
                int offset = 1;
                while(rows[col][col] == 0.0F)
                {
                    if(col + offset >= size)
                    {
                        determinant = 0.0F;
                        break;
                    }
                    for(int k = 0; k < size; k++)
                    {
                        float temp = rows[col][k];
                        rows[col][k] = rows[col + offset][k];
                        rows[col + offset][k] = temp;
                    }

                    offset++;
                    determinant *= -1.0F;
                }
                if(rows[col][col] != 0.0F)
                {
                    float factor = -rows[row][col] / rows[col][col];
                    for(int k = col; k < size; k++)
                        rows[row][k] = factor * rows[col][k] + rows[row][k];

                }
            }

        }

        return rows;
    }

    /**
     * PixelSink callback for a load. It clamps the loader's size to the background, gives the row
     * stride baseWidth and returns backgroundBuffer itself as the destination, so the image lands
     * in the top-left corner.
     */
    public final int[] fetchPixels(int imageWidth, int imageHeight, ImageLoader loader, int id)
    {
        loader.width = imageWidth < baseWidth ? imageWidth : baseWidth;
        loader.height = imageHeight < baseHeight ? imageHeight : baseHeight;
        loader.storedWidth = baseWidth;
        return backgroundBuffer;
    }

    public static final void normalizeVector(float v[])
    {
        float length = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if(length != 0.0F)
        {
            v[0] /= length;
            v[1] /= length;
            v[2] /= length;
        }
    }

    /**
     * PixelSink completion callback. It tiles the image over the whole background, copies the
     * result 2× into aaBuffer when anti-aliasing is on, requests a redraw and finally clears
     * backgroundBusy. Null pixels mean the load failed, and the background is cleared instead.
     */
    public final void setImageData(int x, int y, int imageWidth, int imageHeight, int pixels[], int offset, int scan, int id)
    {
        if(pixels != null)
        {
            try
            {
                // tile the loaded image over the whole background
                for(int row = 0; row < baseHeight; row++)
                {
                    // Rows inside the image start after its width; lower rows copy from row %
                    // imageHeight. Example: with a 100×50 image, (250, 10) takes (50, 10) and (30,
                    // 120) takes (30, 20). A zero size throws ArithmeticException here, which the
                    // catch turns into a cleared background.
                    for(int col = row < imageHeight ? imageWidth : 0; col < baseWidth; col++)
                        backgroundBuffer[col + (baseWidth * row)] = backgroundBuffer[col % imageWidth + (baseWidth * (row % imageHeight))];

                }

                if(antiAliased && aaBuffer != null)
                {
                    int stride = baseWidth * 2;
                    int y2 = 0;
                    for(int row = 0; row < baseHeight; row++)
                    {
                        int x2 = 0;
                        for(int col = 0; col < baseWidth; col++)
                        {
                            int pixel = backgroundBuffer[col + (baseWidth * row)];
                            aaBuffer[x2 + (stride * y2)] = pixel;
                            aaBuffer[x2 + (stride * (y2 + 1))] = pixel;
                            aaBuffer[x2 + 1 + (stride * y2)] = pixel;
                            aaBuffer[x2 + 1 + (stride * (y2 + 1))] = pixel;
                            x2 += 2;
                        }

                        y2 += 2;
                    }

                }
            }
            catch(Exception ex)
            {
                log("Error duplicating the background image \"" + backgroundName + "\"");
                clearBuffers();
            }
        } else
        {
            clearBuffers();
        }
        // Only the smart load path raised this flag and counter, so only that path is undone.
        if(loadingBackground)
        {
            pendingLoads--;
            loadingBackground = false;
        }
        try
        {
            host.RedrawAfterAct();
        }
        catch(Exception ex) {}
        // Released last, so loadBackground ignores any request that arrives before this load has
        // fully finished.
        backgroundBusy = false;
    }

    public static final int colorToPixel(String hex)
    {
        Color color = parseColor(hex);
        return packRgb(color.getRed(), color.getGreen(), color.getBlue());
    }

    public static final float[][] multiplyMatrices(float a[][], float b[][])
    {
        float result[][] = new float[4][4];
        for(int col = 0; col < 4; col++)
        {
            for(int row = 0; row < 4; row++)
                result[row][col] = a[row][0] * b[0][col] + a[row][1] * b[1][col] + a[row][2] * b[2][col]
                        + a[row][3] * b[3][col];

        }

        return result;
    }

    /**
     * Expects exactly six hex digits, RRGGBB, with no prefix; a shorter string throws
     * StringIndexOutOfBoundsException and a non-hex digit throws NumberFormatException.
     */
    public static final Color parseColor(String hex)
    {
        int red = Integer.decode("0x" + hex.substring(0, 2)).intValue();
        int green = Integer.decode("0x" + hex.substring(2, 4)).intValue();
        int blue = Integer.decode("0x" + hex.substring(4, 6)).intValue();
        return new Color(red, green, blue);
    }

    /**
     * With antiAliasPending, the focal lengths double along with the doubled render size, so the
     * image keeps the same framing.
     */
    public final void resetView()
    {
        originX = 0;
        focalX = 643.0F;
        focalY = 643.0F;
        if(antiAliasPending)
        {
            focalX *= 2.0F;
            focalY *= 2.0F;
        }
    }
}
