/**
 * The logo that Applet3da.renderFrame draws in the middle of the frame while a file loads. Its art
 * is missing: this is a blank placeholder, a plain grey panel with no transparent pixel.
 */
public class LoadingLogo {
    public static int width = 96;
    public static int height = 32;
    public static int transparent = -1;
    public static int[] pixels = new int[width * height];

    static {
        java.util.Arrays.fill(pixels, 0x808080);
    }
}
