/**
 * The licence badge, drawn in the corner that the progress bar leaves free; a click on it opens
 * the vendor's log page at baseUrl. Its art is missing: this is a blank placeholder, a plain panel
 * that is red while the scene is unlicensed and grey once it is licensed.
 */
public class Bitmap {
    public static int WIDTH = 88;
    public static int HEIGHT = 16;
    public Renderer3D scene;
    public String baseUrl;
    public boolean unlicensed = true;
    public int x;
    public int y;

    public Bitmap(Renderer3D scene, String baseUrl) {
        this.scene = scene;
        this.baseUrl = baseUrl;
        reset();
    }

    /**
     * Places the badge in the bottom right corner, right of the progress bar.
     */
    public final void reset() {
        x = scene.baseWidth - WIDTH - 5;
        y = scene.baseHeight - HEIGHT - 4;
    }

    /**
     * Draws the badge into the frame that is shown.
     */
    public final void refresh() {
        int colour = unlicensed ? 0xc00000 : 0x808080;
        for (int row = Math.max(0, y); row < y + HEIGHT && row < scene.baseHeight; row++)
            for (int col = Math.max(0, x); col < x + WIDTH && col < scene.baseWidth; col++)
                scene.frameBuffer[col + scene.baseWidth * row] = colour;
    }

    public final boolean hitTest(int px, int py) {
        return px >= x && py >= y && px < x + WIDTH && py < y + HEIGHT;
    }
}
