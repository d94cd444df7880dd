import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes .3da scene files as Scene.load reads them, toolbar files as ToolbarController.loadToolbar
 * reads them, and images. main(folder) writes the sample files of examples/.
 */
public class SceneWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * The file starts with its header; chunks follow, then end(), then the nodes.
     */
    public SceneWriter() throws IOException {
        out.writeBytes("yoe3");
        out.writeShort(25155);
        out.writeByte(1);
        out.writeByte(52);
    }

    public SceneWriter floats(int id, float... values) throws IOException {
        out.writeByte(id);
        out.writeInt(values.length * 4);
        for (float value : values)
            out.writeFloat(value);
        return this;
    }

    public SceneWriter ints(int id, int... values) throws IOException {
        out.writeByte(id);
        out.writeInt(values.length * 4);
        for (int value : values)
            out.writeInt(value);
        return this;
    }

    public SceneWriter shorts(int id, int... values) throws IOException {
        out.writeByte(id);
        out.writeInt(values.length * 2);
        for (int value : values)
            out.writeShort(value);
        return this;
    }

    public SceneWriter flag(int id, boolean on) throws IOException {
        out.writeByte(id);
        out.writeInt(1);
        out.writeByte(on ? 1 : 0);
        return this;
    }

    public SceneWriter text(int id, String text) throws IOException {
        out.writeByte(id);
        out.writeInt(text.length());
        out.writeBytes(text);
        return this;
    }

    public SceneWriter node(int type, int id) throws IOException {
        out.writeByte(type);
        out.writeShort(id);
        return this;
    }

    public SceneWriter end() throws IOException {
        out.writeByte(0);
        return this;
    }

    /**
     * A shape node of the given shader type: a box of half size s around (x, y, z), or a square
     * facing +z when flat. Its chunks stay open for more, so end() closes it.
     */
    public SceneWriter shape(int id, String name, int shader, boolean flat, float s, float x, float y, float z) throws IOException {
        node(1, id).text(5, name).ints(20, shader);
        if (flat)
            return floats(1, x - s, y - s, z, x + s, y - s, z, x + s, y + s, z, x - s, y + s, z).ints(2, 0, 1, 2, 0, 2, 3)
                    .ints(15, 0, 1, 2, 0, 2, 3).floats(14, 0, 0, 1, 0, 1, 1, 0, 1);
        float[] corners = new float[24];
        for (int i = 0; i < 8; i++) {
            corners[i * 3] = (i & 1) == 0 ? x - s : x + s;
            corners[i * 3 + 1] = (i & 2) == 0 ? y - s : y + s;
            corners[i * 3 + 2] = (i & 4) == 0 ? z - s : z + s;
        }
        return floats(1, corners).ints(2, 4, 5, 7, 4, 7, 6, 0, 2, 3, 0, 3, 1, 1, 3, 7, 1, 7, 5, 0, 4, 6, 0, 6, 2, 2, 6, 7, 2, 7, 3, 0, 1, 5, 0, 5, 4);
    }

    public byte[] zip() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(file);
        zip.putNextEntry(new ZipEntry("scene.dat"));
        zip.write(bytes.toByteArray());
        zip.close();
        return file.toByteArray();
    }

    public File save(File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(zip());
        }
        return file;
    }

    /**
     * A toolbar file: layout.txt, then each picture (name, int[] pixels, name, pixels, ...).
     */
    public static File toolbar(File file, String layout, Object... pictures) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("layout.txt"));
            zip.write(layout.getBytes("ISO-8859-1"));
            for (int i = 0; i < pictures.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) pictures[i]));
                ObjectOutputStream pixels = new ObjectOutputStream(zip);
                pixels.writeObject(pictures[i + 1]);
                pixels.flush();
            }
        }
        return file;
    }

    /**
     * A size × size picture: a border of one colour around a field of another.
     */
    public static int[] picture(int size, int border, int field) {
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i % size < 2 || i % size >= size - 2 || i / size < 2 || i / size >= size - 2 ? border : field;
        return pixels;
    }

    /**
     * A PNG checkerboard of 8-pixel squares in two colours.
     */
    public static File image(File file, int size, int first, int second) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, ((x / 8 + y / 8) & 1) == 0 ? first : second);
        ImageIO.write(image, "png", file);
        return file;
    }

    public static String button(String label, String action, int x) {
        return "Button = " + label + "\n" + action + "\nXPos = right - " + x + "\nYPos = top + 4\nOffSize = 24,24\nOnSize = 24,24\n"
                + "OffPic = " + label + "_off\nOnPic = " + label + "_on\nIsTransparent = 1\nTransparentColor = 16711935\n";
    }

    /**
     * The sample: a camera and a light under the root; a transform "Arm" with the state "Up"
     * holding a flat box and a transparent one; a spinning transform "Spinner" with a wireframe box;
     * a textured square. A toolbar with the four mouse actions and a help link; a background tile
     * and the texture.
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "examples");
        folder.mkdirs();
        new SceneWriter().text(1, "Sample").shorts(4, 1).end()
                .node(3, 0).shorts(2, 1, 2, 10, 11, 12).text(3, "Root").end()
                .node(2, 1).floats(1, 1.0F).floats(2, 0, 1, 0, 0).floats(3, 0, 0, 400).text(5, "Front").end()
                .node(4, 2).flag(1, true).floats(2, 255, 255, 255).floats(3, 0.3F, 0.5F, 1).text(4, "Sun").end()
                .node(3, 10).shorts(2, 20, 21).text(3, "Arm").floats(6, -60, 0, 0).flag(11, true)
                .text(12, "Up").floats(13, 0, 0, 1, 0.5F).floats(14, -60, 50, 0).end()
                .shape(20, "Block", 0, false, 30, 0, 0, 0).floats(10, 0.9F, 0.3F, 0.2F).end()
                .shape(21, "Glass", 3, false, 25, 0, 0, 60).floats(10, 0.2F, 0.4F, 1).ints(22, 128).end()
                .node(3, 11).shorts(2, 22).text(3, "Spinner").floats(6, 80, 0, 0).flag(9, true).floats(10, 0, 1, 0, 0.05F).flag(11, true).end()
                .shape(22, "Frame", 4, false, 30, 0, 0, 0).floats(10, 0.1F, 0.6F, 0.1F).end()
                .shape(12, "Picture", 2, true, 40, 0, -80, 0).flag(11, true).text(16, "texture.png").end()
                .end().save(new File(folder, "sample.3da"));
        String layout = "NumOfButtons = 5\n" + button("Rotate", "Action = 0", 140) + button("Move", "Action = 1", 112)
                + button("Turn", "Action = 3", 84) + button("Slide", "Action = 2", 56)
                + button("Help", "Link = https://example.org/help.html", 28) + "EndOfFile\n";
        Object[] pictures = new Object[20];
        String[] labels = {"Rotate", "Move", "Turn", "Slide", "Help"};
        for (int i = 0; i < 5; i++) {
            pictures[i * 4] = labels[i] + "_off";
            pictures[i * 4 + 1] = picture(24, 0x404040, 0x40 * i);
            pictures[i * 4 + 2] = labels[i] + "_on";
            pictures[i * 4 + 3] = picture(24, 0xffff00, 0x40 * i);
        }
        toolbar(new File(folder, "toolbar.zip"), layout, pictures);
        image(new File(folder, "background.png"), 32, 0xe0e0f0, 0xc8c8e0);
        image(new File(folder, "texture.png"), 64, 0xffffff, 0x2040c0);
    }
}
