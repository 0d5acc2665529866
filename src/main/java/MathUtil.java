import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource loading, integer trigonometry and random numbers.
 * Resources are read from the jar's root through gameClass.
 */
public final class MathUtil {

    /** The class whose loader serves the game's resources. */
    public static Class gameClass;

    /**
     * One generator shared by random and randomOffset.
     */
    private static final Random rng = new Random();

    /** sin of 0..90 degrees, scaled by 256. */
    private static final short[] SINES = new short[91];

    static {
        for (int angle = 0; angle <= 90; angle++) {
            // Rounded to the nearest integer: 30° gives 128, 45° gives 181, 90° gives 256.
            SINES[angle] = (short) Math.floor(Math.sin(Math.toRadians(angle)) * 256 + 0.5);
        }
    }

    /**
     * Returns null on any failure, so callers must expect null.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable error) {
            return null;
        }
    }

    /** A sprite of the image split into cols x rows frames. */
    public static final Sprite createSprite(Image image, int cols, int rows) {
        // Frame size uses integer division. The Sprite constructor throws unless the image is a
        // whole number of frames.
        return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
    }

    public static final Sprite loadSprite(String path, int cols, int rows) {
        return createSprite(loadImage(path), cols, rows);
    }

    public static final byte[] readBytes(String path, int offset, int length) {
        byte[] bytes = new byte[length];
        try {
            DataInputStream data = new DataInputStream(gameClass.getResourceAsStream(path));
            data.skip(offset);
            data.readFully(bytes);
            data.close();
        } catch (Throwable error) {
            // Null on any failure, including a resource shorter than offset + length.
            return null;
        }
        return bytes;
    }

    /**
     * Reads a paletted pack: a short count, then per image a short width, a short height
     * and one palette index a pixel (index 0 transparent). The palette holds 256 RGB triples.
     */
    public static final Image[] loadImages(String path, byte[] palette) {
        try {
            DataInputStream data = new DataInputStream(gameClass.getResourceAsStream(path));
            Image[] result = new Image[data.readShort()];
            for (int index = 0; index < result.length; index++) {
                int width = data.readShort();
                int height = data.readShort();
                int[] pixels = new int[width * height];
                for (int pixel = 0; pixel < pixels.length; pixel++) {
                    int colour = data.readUnsignedByte();
                    if (colour != 0) {
                        // Index 0 leaves the pixel at 0, fully transparent. The palette bytes are
                        // masked because Java bytes are signed.
                        pixels[pixel] = 0xff000000 | (palette[colour * 3] & 0xff) << 16
                                | (palette[colour * 3 + 1] & 0xff) << 8 | (palette[colour * 3 + 2] & 0xff);
                    }
                }
                // Alpha processing is on so the transparent pixels stay transparent.
                result[index] = Image.createRGBImage(pixels, width, height, true);
            }
            data.close();
            return result;
        } catch (Throwable error) {
            return null;
        }
    }

    /** sin of an angle in degrees, scaled by 256. */
    public static final int sin(int angle) {
        // Java's % keeps the sign, so -30 becomes -30 and then 330.
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return SINES[angle];
        }
        if (angle <= 180) {
            // Mirrors into the table, for example 150° reads 30° and gives 128, and 210° gives
            // -128.
            return SINES[180 - angle];
        }
        if (angle <= 270) {
            return -SINES[angle - 180];
        }
        return -SINES[360 - angle];
    }

    /** cos of an angle in degrees, scaled by 256. */
    public static final int cos(int angle) {
        // For example, cos(0) is sin(90), which is 256.
        return sin(angle + 90);
    }

    /** Integer square root, rounded down. */
    public static final int sqrt(int value) {
        // A negative value gives NaN, which the cast turns into 0.
        return (int) Math.sqrt(value);
    }

    /** A random number in [0, bound). */
    public static final int random(int bound) {
        // bound must be positive, or nextInt throws.
        return rng.nextInt(bound);
    }

    /** A random number in [-range, range]. */
    public static final int randomOffset(int range) {
        // For example, range 3 gives random(7) - 3, which is -3..3. Range 0 always gives 0.
        return random(2 * range + 1) - range;
    }

    public static final void releaseResources() {
        System.gc();
    }
}
