/**
 * Receives the pixels that an ImageLoader reads: fetchPixels may hand it a buffer to fill (null
 * lets the loader make one), and setImageData gets the result, with null pixels on failure.
 */
public interface PixelSink {
    public int[] fetchPixels(int width, int height, ImageLoader loader, int requestId);

    public void setImageData(int x, int y, int width, int height, int pixels[], int offset, int scan, int requestId);
}
