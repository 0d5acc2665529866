import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Word wrapping and painting for PagedText. A mark "{n}" (one digit) in the text stands for the
// picture images[n], drawn in the line like a word, imageGap pixels before what follows it.
// layoutLines returns the text's lines followed by two empty rows: a gap, and the row where
// PagedText puts its end mark (hence its "lines.size() - 2" and "lines.size() - 1").
public final class TextLayout {
    public Font font;
    public int spacing = 1;
    public Image[] images;
    public int imageGap;
    private final StringBuffer buffer = new StringBuffer();

    public final void setFont(Font f) {
        font = f;
    }

    public final void clear() {
        buffer.setLength(0);
    }

    // The text cut into words; "\n" entries end a paragraph. A word wider than width is cut.
    public final Vector splitLines(String text, int width) {
        Vector words = new Vector();
        buffer.setLength(0);
        // Runs one step past the end with a made-up '\n' to flush the last word. Only real
        // newlines are kept.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            // Runs of space, tab or CR give no empty words, and "\r\n" counts as one break.
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                buffer.append(c);
                continue;
            }
            String word = buffer.toString();
            buffer.setLength(0);
            while (word.length() > 0) {
                int end = word.length();
                // Keeps at least one character even when it is wider than width, so the loop
                // always advances.
                while (end > 1 && paintLine(word.substring(0, end), 0, 0, null) > width)
                    end--;
                words.addElement(word.substring(0, end));
                word = word.substring(end);
            }
            if (c == '\n' && i < text.length())
                words.addElement("\n");
        }
        return words;
    }

    // The words filled into lines no wider than width, then the two empty rows.
    public final Vector layoutLines(Vector words, int width) {
        Vector lines = new Vector();
        buffer.setLength(0);
        for (int i = 0; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            // A paragraph end always closes a line, so "\n\n" gives an empty row.
            if (word.equals("\n")) {
                lines.addElement(buffer.toString());
                buffer.setLength(0);
                continue;
            }
            if (buffer.length() > 0) {
                // Width is measured with pictures, so a mark counts as its image plus imageGap.
                if (paintLine(buffer.toString() + " " + word, 0, 0, null) <= width) {
                    buffer.append(' ');
                } else {
                    lines.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            }
            buffer.append(word);
        }
        if (buffer.length() > 0)
            lines.addElement(buffer.toString());
        buffer.setLength(0);
        lines.addElement("");
        lines.addElement("");
        return lines;
    }

    // Paints the rows from firstLine that fit in the box's height, in the graphics' colour.
    public final void paintLines(Vector lines, int firstLine, int x, int y, int w, int h, Graphics g) {
        int lineHeight = font.getHeight() + spacing;
        g.setFont(font);
        // Only whole rows are painted. For example, a 12-pixel font with spacing 1 and h 40 gives
        // 3 rows.
        for (int i = firstLine; i < lines.size() && (i - firstLine + 1) * lineHeight <= h; i++)
            paintLine((String) lines.elementAt(i), x, y + (i - firstLine) * lineHeight, g);
    }

    // Draws a line (when g is not null) and returns its width.
    private int paintLine(String line, int x, int y, Graphics g) {
        int start = x;
        int from = 0;
        for (int i = 0; i <= line.length(); i++) {
            // A mark needs all three characters; a trailing "{1" stays text. The digit must index
            // an existing image.
            boolean mark = i + 2 < line.length() && line.charAt(i) == '{'
                    && Character.isDigit(line.charAt(i + 1)) && line.charAt(i + 2) == '}';
            if (!mark && i < line.length())
                continue;
            String part = line.substring(from, i);
            if (g != null)
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(part);
            if (mark) {
                Image image = images[line.charAt(i + 1) - '0'];
                if (g != null)
                    g.drawImage(image, x, y + (font.getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                // The gap is added after every picture, even at the end of a line.
                x += image.getWidth() + imageGap;
                i += 2;
                from = i + 1;
            }
        }
        return x - start;
    }
}
