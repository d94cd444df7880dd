/*
 * Resolves a path to a URL, decodes the image found there into an int pixel array and hands the
 * result to a PixelSink owner through setImageData, tagged with the caller's requestId. In
 * streaming mode the work runs on this thread after start; otherwise the constructor blocks until
 * it finishes. The owner may supply the buffer through fetchPixels, and a null reply makes the
 * loader allocate one. A failed load still reaches the owner, with null pixels.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class ImageLoader extends Thread
{
	/**
	 * Passed back unchanged to fetchPixels and setImageData so the owner can tell which of its
	 * images arrived.
	 */
	public int requestId;
	private PixelSink owner;
	public Renderer3D scene;
	public URL url;
	public String label;
	public boolean streaming;
	public int width = -1;
	public int height = -1;
	public int storedWidth = -1;
	public int offsetX = 0;
	public int offsetY = 0;
	public int scanOffset = 0;

	public ImageLoader(String path, PixelSink owner, String label, boolean streaming, Renderer3D scene, int requestId)
	{
		this.requestId = requestId;
		this.owner = owner;
		this.label = label;
		this.scene = scene;

		try
		{
			URL root = scene.documentBase;
			// Meshes resolve texture paths against the scene's baseUrl; any other owner uses the
			// documentBase.
			if (owner instanceof SceneObject)
				root = scene.baseUrl;
			this.url = new URL(root, path);
		}
		catch (java.lang.Exception e)
		{
			// A malformed URL is reported at once as an empty result, and no load or thread is
			// started.
			owner.setImageData(0, 0, 0, 0, null, 0, 0, requestId);
			return;
		}

		this.streaming = streaming;
		if (streaming)
			start();
		else
			loadImage();
	}

	private final void loadImage()
	{
		String load = (streaming ? "Smart" : "Blocking");
		long start = System.currentTimeMillis();
		int pixels[] = null;
		try
		{
			Image image = Toolkit.getDefaultToolkit().getImage(url);
			width = image.getWidth(null);
			height = image.getHeight(null);
			// Sizes read -1 until they are known; grabbing one pixel blocks until the image
			// produces data.
			if (width < 0 || height < 0)
			{
				pixels = new int[1];
				PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, pixels, 0, 1);
				if (!pg.grabPixels())
					throw new Exception("Can't load image(" + load + ") \"" + url.toExternalForm() + "\" for " + label);
			}
			// wait up to 30 seconds for the image dimensions to become known
			long timeout = System.currentTimeMillis();
			do
			{
				width = image.getWidth(null);
				height = image.getHeight(null);
				if ((width < 0) || (height < 0))
					sleep(10);
			}
			while ((width < 0 || height < 0) && ((System.currentTimeMillis() - timeout) < 30000));

			if (width == -1 || height == -1)
				throw new Exception("Can't load image (timeout)");

			storedWidth = width;
			pixels = owner.fetchPixels(width, height, this, requestId);
			if (pixels == null)
				pixels = new int[width * height];
			// Copies the full width-by-height area row by row with stride storedWidth, so a 64x32
			// image fills 2048 ints and pixel (x, y) lands at scanOffset + y * 64 + x.
			PixelGrabber pg = new PixelGrabber(image, offsetX, offsetY, width, height, pixels, scanOffset, storedWidth);
			if (!pg.grabPixels())
				throw new Exception("Can't load image(" + load + ") \"" + url.toExternalForm() + "\" for " + label);
		}
		catch (java.lang.Exception e)
		{
			scene.log("" + e.getClass().getName() + " " + e.getMessage());
			pixels = null;
		}
		if (pixels != null)
			scene.log("Loaded image(" + load + "): " + Long.toString(System.currentTimeMillis() - start) + "ms \"" + url.toExternalForm() + "\" for " + label);
		// Reached on success and failure alike, so owners that count pending loads are told either
		// way.
		owner.setImageData(offsetX, offsetY, width, height, pixels, scanOffset, storedWidth, requestId);
		scene.host.SendEvent(5, owner, url.toExternalForm(), null);
	}

	public final void run()
	{
		loadImage();
	}

}
