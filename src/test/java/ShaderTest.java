/*
 * Renders small scenes shaded by each shader type and checks colours at chosen frame points, using
 * helpers that allow for shading. open writes the sample files and a green-then-red environment
 * checkerboard before loading the scene. One test serves the texture from a local HTTP thread held
 * back by a latch, to see what is drawn before it arrives. Others swap textures from the page, set
 * a textures folder, or tile a background.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

/**
 * The shaders of types 0, 1, 2, 5 and 6. A square of half size 100 spans x 60..140 and y 35..115
 * of the frame; the texture's 8-pixel squares, white first, then blue, are 10 pixels wide there,
 * starting at its bottom left corner. The environment map shows green where a normal looks at the
 * eye.
 */
public class ShaderTest {
    static final int WHITE = 0xffffff;

    /**
     * Any params given replace the default AntiAliasMode=0 as a whole, so a caller that passes
     * params must repeat it.
     */
    static Page open(SceneWriter scene, String... params) throws Exception {
        Page page = new Page();
        SceneWriter.main(new String[] {page.folder.getPath()});
        SceneWriter.image(page.file("environment.png"), 64, 0x00ff00, 0xff0000);
        return page.open(scene, params.length > 0 ? params : new String[] {"AntiAliasMode=0"});
    }

    /**
     * A white square with the sample texture, loaded while the scene starts.
     */
    static SceneWriter square(int shader) throws Exception {
        // Chunk 16 names the texture and 23 the environment image.
        return DrawingTest.scene(1).shape(1, "Square", shader, true, 100, 0, 0, 0).floats(10, 1, 1, 1).flag(11, true)
                .text(16, "texture.png").text(23, "environment.png").ints(21, 0).end();
    }

    static boolean white(int pixel) {
        // Each channel above 240 lets light shading pass: 0xf5f5f5 is white, 0xf0f0f0 is not.
        return (pixel >> 16) > 240 && (pixel >> 8 & 255) > 240 && (pixel & 255) > 240;
    }

    static boolean blue(int pixel) {
        // The sample's blue 0x2040c0 passes: red 0x20 = 32 is below 40 and blue 0xc0 = 192 is
        // above 180.
        return (pixel >> 16) < 40 && (pixel & 255) > 180;
    }

    @Test
    public void gouraudLightsEachCornerAndFsdKeepsSharpEdges() throws Exception {
        Page page = open(DrawingTest.scene(2).shape(1, "Box", 0, false, 100, 0, 0, 0).floats(10, 1, 1, 1).end()
                .node(4, 2).flag(1, true).floats(2, 255, 255, 255).floats(3, 1, 0, 0).end());
        // Blue channels across the lit box; each must be more than 20 below the next, so
        // brightness climbs from left to right.
        int left = page.pixel(65, 75) & 255, middle = page.pixel(100, 75) & 255, right = page.pixel(135, 75) & 255;
        assertTrue(left + " " + middle + " " + right, left < middle - 20 && middle < right - 20);
        page.applet.setSelectedShape(0);
        page.applet.setFSD(true);
        assertEquals(0, page.pixel(135, 75));
        page.close();
    }

    @Test
    public void textureMapAndTextureGouraudLayTheTextureByUv() throws Exception {
        Page page = open(square(2));
        // (65, 110) falls in x 60..70 and y 105..115, the bottom left square, so white; ten pixels
        // right or ten up lies in a blue square.
        assertTrue(white(page.pixel(65, 110)) && blue(page.pixel(75, 110)) && blue(page.pixel(65, 100)));
        page.applet.setSelectedShape(0);
        page.applet.setShadeType(5);
        assertEquals(5, page.applet.getShadeType());
        assertTrue(white(page.pixel(65, 110)) && blue(page.pixel(75, 110)) && blue(page.pixel(65, 100)));
        page.close();
    }

    @Test
    public void anEnvironmentMapIsLookedUpByTheNormals() throws Exception {
        Page page = open(DrawingTest.scene(1).shape(1, "Mirror", 1, true, 100, 0, 0, 0).text(16, "environment.png").ints(21, 0).end());
        assertEquals(0x00ff00, page.pixel(100, 75));
        page.close();
    }

    @Test
    public void textureEnvironmentBlendsByItsBlendType() throws Exception {
        Page page = open(square(6));
        page.applet.setSelectedShape(0);
        // At the white texel the default blend shows 0x00fe00 and type 1 the texture's white. Type
        // 2 gives 0x7fff7f, half of white and green: (0xff + 0x00) / 2 = 0x7f for red and blue,
        // 0xff for green.
        assertEquals(0x00fe00, page.pixel(65, 110));
        page.applet.setTextureEnvBlendType(1);
        assertEquals(WHITE, page.pixel(65, 110));
        page.applet.setTextureEnvBlendType(2);
        assertEquals(0x7fff7f, page.pixel(65, 110));
        page.close();
    }

    @Test
    public void aTextureLoadsInTheBackgroundWhileTheFlatShaderStandsIn() throws Exception {
        Page page = new Page();
        SceneWriter.image(page.file("texture.png"), 64, WHITE, 0x2040c0);
        byte[] png = Files.readAllBytes(page.file("texture.png").toPath());
        // A server on this machine that holds back the texture until the test lets it go.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        CountDownLatch release = new CountDownLatch(1);
        // Each connection gets one HTTP/1.0 reply once the latch opens; the loop ends when
        // server.close() below makes accept throw.
        new Thread(() -> {
            while (true)
                try (Socket client = server.accept()) {
                    release.await();
                    client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
                    client.getOutputStream().write(png);
                } catch (Exception e) {
                    return;
                }
        }).start();
        String url = "http://localhost:" + server.getLocalPort() + "/texture.png";
        // While they wait, Square stands in flat and Corner, with smart load 1, as a wireframe.
        page.open(DrawingTest.scene(2).shape(1, "Square", 2, true, 100, 0, 0, 0).floats(10, 1, 1, 1).flag(11, true).text(16, url).end()
                .shape(2, "Corner", 2, true, 40, -200, 150, 0).floats(10, 1, 1, 0).flag(11, true).text(16, url).ints(21, 1).end(),
                "AntiAliasMode=0", "EventsFunction=onEvent");
        Renderer3D renderer = page.applet.renderer;
        assertEquals(2, renderer.pendingLoads);
        assertTrue(white(page.pixel(65, 110)) && white(page.pixel(75, 110)));
        assertEquals(WHITE, page.pixel(25, 20));
        // Before the release Corner shows its yellow diffuse colour 1, 1, 0 at (25, 30), with
        // white at (25, 20).
        assertEquals(0xffff00, page.pixel(25, 30));
        assertEquals(renderer.filledColor, renderer.frameBuffer[renderer.plotX + 1 + (renderer.plotY + 1) * renderer.baseWidth]);
        release.countDown();
        // Polls up to 100 × 20 ms, two seconds, for both loads to finish.
        for (int i = 0; i < 100 && renderer.pendingLoads > 0; i++)
            Thread.sleep(20);
        assertTrue(blue(page.pixel(75, 110)));
        assertEquals(0, page.pixel(25, 20) & 255);
        // EventsFunction=onEvent makes the finished load print as an onEvent call carrying the
        // URL.
        assertTrue(page.printed.toString().contains("onEvent[5, 0, " + url));
        server.close();
        page.close();
    }

    @Test
    public void texturesAreReplacedFromThePageAndAMissingOneIsNamed() throws Exception {
        Page page = open(square(2));
        page.applet.setSelectedShape(0);
        SceneWriter.image(page.file("red.png"), 64, 0xff0000, 0xff0000);
        // With smart load 0 the replaced texture is in place by the next frame, which shows red.
        page.applet.setSmartLoadTexture(0);
        page.applet.replaceTexture("red.png");
        assertTrue(AppletTest.red(page.pixel(75, 110)));
        // The named texture goes to the shader set next, bringing the blue squares back.
        page.applet.setTextureNameForNextShader("texture.png");
        page.applet.setShadeType(5);
        assertTrue(blue(page.pixel(75, 110)));
        page.applet.replaceTexture("missing.png");
        // A missing file leaves the shape with the scene's zSorter as its shader and names the
        // problem in selectedName.
        assertEquals(page.applet.scene.zSorter, ((SceneObject) page.applet.scene.polygons.get(0)).getShader());
        assertEquals("Shape Square has no texture.", page.applet.scene.selectedName);
        page.close();
    }

    @Test
    public void texturesBaseNamesTheTexturesFolder() throws Exception {
        Page page = new Page();
        File textures = page.file("textures");
        textures.mkdir();
        SceneWriter.image(new File(textures, "texture.png"), 64, WHITE, 0x2040c0);
        // TexturesBase=textures/ makes texture.png load from the textures subfolder.
        page.open(square(2), "AntiAliasMode=0", "TexturesBase=textures/");
        assertTrue(blue(page.pixel(75, 110)));
        page.close();
    }

    @Test
    public void theBackgroundImageIsTiledAndAMissingOneLeavesTheBackgroundColour() throws Exception {
        Page page = open(DrawingTest.scene(0), "Background=background.png", "SmartLoadBackground=false");
        // A 32-pixel tile of 8-pixel squares: (1, 1) and (9, 1) lie in its first two squares, and
        // (33, 1) in the first square of the next tile.
        assertEquals(0xe0e0f0, page.pixel(1, 1));
        assertEquals(0xc8c8e0, page.pixel(9, 1));
        assertEquals(0xe0e0f0, page.pixel(33, 1));
        page.close();
        page = open(DrawingTest.scene(0), "Background=missing.png", "BGColor=000080");
        // Waits up to two seconds for the failed background load before reading the BGColor
        // 000080.
        for (int i = 0; i < 100 && page.applet.renderer.backgroundBusy; i++)
            Thread.sleep(20);
        assertEquals(0x000080, page.pixel(1, 1));
        page.close();
    }
}
