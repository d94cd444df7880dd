import java.awt.Point;

/**
 * One button of the toolbar that ToolbarController.loadToolbar reads from layout.txt. action is
 * the mouse action it selects, or -1 for a link button that opens link.
 */
public class ToolbarButton {
    public String label;
    public int action;
    public String link;
    public String xPos;
    public String yPos;
    public Point offSize;
    public Point onSize;
    public String offPic;
    public String onPic;
    public int[] offPixels;
    public int[] onPixels;
    public boolean transparent;
    public int transparentColor;
    public boolean selected;
    public Renderer3D renderer;
    public int x;
    public int y;

    public ToolbarButton(String xPos, String yPos, String offPic, String onPic, String link, Renderer3D renderer, String label, int action) {
        this.xPos = xPos;
        this.yPos = yPos;
        this.offPic = offPic;
        this.onPic = onPic;
        this.link = link;
        this.renderer = renderer;
        this.label = label;
        this.action = action;
    }

    /**
     * Works out the place from the position expressions, such as "right - 40".
     */
    public final void reset() {
        x = renderer.parsePosition(xPos);
        y = renderer.parsePosition(yPos);
    }

    /**
     * Draws the on picture when selected and the off picture otherwise into the frame that is
     * shown, leaving out pixels of the transparent colour when IsTransparent is set.
     */
    public final void refresh() {
        int[] pixels = selected ? onPixels : offPixels;
        Point size = selected ? onSize : offSize;
        if (pixels == null || size == null)
            return;
        for (int row = Math.max(0, -y); row < size.y && y + row < renderer.baseHeight; row++)
            for (int col = Math.max(0, -x); col < size.x && x + col < renderer.baseWidth; col++) {
                int pixel = pixels[col + size.x * row];
                if (!transparent || (pixel & 0xffffff) != (transparentColor & 0xffffff))
                    renderer.frameBuffer[x + col + renderer.baseWidth * (y + row)] = pixel;
            }
    }

    public final boolean contains(int px, int py) {
        Point size = selected ? onSize : offSize;
        return size != null && px >= x && py >= y && px < x + size.x && py < y + size.y;
    }
}
