/*
 * Text helpers for the game: drawing strings in the current font, drawing digits from a glyph
 * strip, reading UTF-8 text resources, and looking up strings in the /s.b resource through a
 * cache. The font and its baseline are fixed when the class loads. readTextResource fills a
 * caller's buffer. getString calls lookupString only on a cache miss.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtils {
    public static Font font;
    public static int fontBaseline;

    public static final int textWidth(String text) {
        return font.stringWidth(text);
    }

    public static final void drawText(String text, int x, int y, Graphics graphics) {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawTextCentered(String text, int y, Graphics graphics) {
        // Centres within the current clip. Example: clip x 0, width 128 and text 40 wide give x
        // 44.
        drawText(text, graphics.getClipX() + (graphics.getClipWidth() - textWidth(text)) / 2, y, graphics);
    }

    public static final void drawTextLeft(String text, int y, Graphics graphics) {
        drawText(text, graphics.getClipX() + 3, y, graphics);
    }

    // Draws digits from the glyph strip image; other characters just advance the position
    public static final void drawDigits(String text, int x, int y, Graphics graphics) {
        Image glyphs = GameAssets.images[0];
        for (int index = 0; index < text.length(); index++) {
            int glyph;
            // Index into the glyph strip: for "0" the index is 9, so the image is drawn 45 pixels
            // left and only its 5 by 7 cell shows through the clip. The clip stays set to the last
            // glyph's cell afterwards.
            if ((glyph = "1234567890x/".indexOf(text.charAt(index))) >= 0)
            {
                graphics.setClip(x, y, 5, 7);
                graphics.drawImage(glyphs, x - 5 * glyph, y, Graphics.TOP | Graphics.LEFT);
                // Each glyph advances 6 pixels; any other character advances 3.
                x += 6;
            } else x += 3;
        }
    }

    // Decodes UTF-8 bytes, skipping the byte order mark
    private static String decodeUtf8(byte[] bytes) {
        int length;
        char[] chars = new char[length = bytes.length];
        int count = 0;
        for (int index = 0; index < length; index++) {
            int value;
            if ((value = bytes[index] & 0xff) < 0x80)
            {
                chars[count++] = (char) value;
            } else {
                // Lead bytes from 0x80 to 0xDF start two-byte sequences and higher ones start
                // three-byte sequences. Example: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                if (value < 0xe0)
                {
                    index++;
                    value = (value & 31) << 6 | (bytes[index] & 63);
                } else {
                    index++;
                    int high = (value & 15) << 12 | (bytes[index] & 63) << 6;
                    index++;
                    value = high | (bytes[index] & 63);
                }
                if (value != 0xfeff) chars[count++] = (char) value;
            }
        }
        return new String(chars, 0, count);
    }

    public static final boolean readTextResource(String path, StringBuffer buffer) {
        boolean loaded = false;
        buffer.setLength(0);
        InputStream stream = null;
        try {
            stream = MathUtil.gameClass.getResourceAsStream(path);
            InputStreamReader reader;
            // Each char from the reader, in the platform default encoding, goes into the buffer
            // and is later turned back into bytes by getBytes. The UTF-8 decode relies on that
            // round trip giving back the original bytes.
            for (int read = (reader = new InputStreamReader(stream)).read(); read != -1; read = reader.read())
            {
                buffer.append((char) read);
            }
            loaded = true;
            MathUtil.releaseResources();
        } catch (Throwable error) {
        }
        // Closing outside the try means the stream is closed even when reading fails.
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable error) {
            }
        }
        // Decoding runs even after a failure, on whatever was read; the returned flag tells
        // whether the whole resource was read.
        String decoded = decodeUtf8(buffer.toString().getBytes());
        buffer.setLength(0);
        buffer.append(decoded);
        MathUtil.releaseResources();
        return loaded;
    }

    public static final String lookupString(String key)
    {
        InputStream stream = null;
        String result = null;
        try {
            stream = MathUtil.gameClass.getResourceAsStream("/s.b");
            DataInputStream data;
            // /s.b holds a count, then key and value pairs written with writeUTF. The scan is
            // linear and stops at the first matching key, whose value is trimmed. A missing key,
            // missing file or read error yields null.
            for (int count = (data = new DataInputStream(stream)).readInt(); count > 0; count--)
            {
                String entryKey = data.readUTF();
                String entryValue = data.readUTF();
                if (entryKey.equals(key)) {
                    result = entryValue.trim();
                    break;
                }
            }
        } catch (Throwable error) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable error) {
            }
        }
        return result;
    }

    public static final String getString(String key)
    {
        String value;
        // Only found values are cached, so each request for a missing key reads the file again.
        if (cache.containsKey(key)) return (String) cache.get(key);
        value = lookupString(key);
        if (value != null) cache.put(key, value);
        return value;
    }

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBaseline = font.getBaselinePosition() + 2;
    }

    public static final Hashtable cache = new Hashtable();
}
