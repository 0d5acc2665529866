/*
 * Shows the high-score table and takes a name for a new entry on a full-screen canvas. The
 * constructor reads record 1 of the store (a byte count, then a UTF name and an int score per
 * entry), keeping as many as capacity rows allow. The caller asks containsItem whether a score
 * qualifies and, if so, select inserts a blank row and switches to entry mode. keyPressed builds
 * the name by multi-tap, and confirming stores it and rewrites the record. paint draws either the
 * entry box or the ranked rows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The high-score table: best scores with names, kept in one record of an RMS store.
// Labels (MainGameCanvas.getMenuLabel): 0 title, 1 back, 2 ok, 3 delete, 4 enter name,
// 5..12 the letters of keys 2..9 for multi-tap.
public final class Menu extends Canvas
{
    public int titleX;
    public int titleTextX;
    public int titleWidth;
    public int titleY;
    public int footerX;
    public int footerTextX;
    public int footerWidth;
    /**
     * Colours and selection geometry start at 0 and are left for the caller to set.
     */
    public int titleColor;
    public int footerColor;
    public int selectionX;
    public int selectionWidth;
    public int selectionColor;
    private int footerY;
    private final String storeName;
    private final MainGameCanvas canvas;
    private final Font font;
    private final int confirmKey;
    private final int backKey;
    private final int minScore;
    private final int bottom;
    /**
     * How many rows of font height fit between footerY and bottom; it also caps the table size.
     */
    private int capacity;
    private int count;
    private String names[];
    private int scores[];
    /**
     * The row being entered or just entered, highlighted in the table; -1 before any.
     */
    private int selected = -1;
    private boolean entering;
    private String name = "";
    /**
     * Key and time of the last letter tap, for deciding whether a tap cycles the letter.
     */
    private int lastKey;
    private long lastTap;

    public Menu(String storeName, MainGameCanvas canvas, Font font, int confirmKey, int backKey, int minScore,
        int x, int y, int w, int h)
    {
        setFullScreenMode(true);
        this.storeName = storeName;
        this.canvas = canvas;
        this.font = font;
        this.confirmKey = confirmKey;
        this.backKey = backKey;
        this.minScore = minScore;
        titleX = footerX = x;
        titleTextX = footerTextX = x + canvas.getPadding();
        titleWidth = footerWidth = w;
        titleY = y;
        bottom = y + h;
        // Must come before the arrays are sized, since it sets capacity; e.g. y 20, h 200, font 16
        // and spacing 2 give footerY 40 and capacity (220 − 40) / 16 = 11.
        setFooterY(y + boxHeight());
        names = new String[capacity];
        scores = new int[capacity];
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Stored entries past capacity are dropped.
                for(int n = in.readByte(); n > 0 && count < capacity; n--, count++)
                {
                    names[count] = in.readUTF();
                    scores[count] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    private int boxHeight()
    {
        return font.getHeight() + 2 * canvas.getItemSpacing();
    }

    // The entry box in entry mode, the first row of the table otherwise
    public final void setFooterY(int y)
    {
        footerY = y;
        // Rows are one font height each, counted from y down to bottom.
        capacity = (bottom - y) / font.getHeight();
    }

    public final boolean containsItem(int score)
    {
        // Qualifies when at least minScore and either a row is free or it beats the lowest
        // strictly, e.g. a full table ending at 300 refuses 300 and accepts 301.
        return score >= minScore && (count < capacity || score > scores[count - 1]);
    }

    public final void select(int score)
    {
        int rank = 0;
        // Equal scores keep their place above, e.g. 500, 300, 300 and a new 300 gives rank 3.
        while(rank < count && scores[rank] >= score)
            rank++;
        // When the table is full, count stays the same, so the shift below drops the last entry.
        if(count < capacity)
            count++;
        for(int i = count - 1; i > rank; i--)
        {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank] = "";
        scores[rank] = score;
        selected = rank;
        name = "";
        entering = true;
    }

    public final void show()
    {
        repaint();
    }

    private void save()
    {
        RecordStore store = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count fits the byte the constructor reads back.
            out.writeByte(count);
            for(int i = 0; i < count; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte data[] = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            // The whole table lives in record 1, replaced in place once it exists.
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        }
        catch(Exception e) { }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
    }

    protected final void keyPressed(int key)
    {
        if(!entering)
        {
            // Outside entry mode, only the back key acts.
            if(key == backKey)
                canvas.showMainMenu();
            return;
        }
        // Confirming needs at least one letter.
        if(key == confirmKey && name.length() > 0)
        {
            names[selected] = name;
            entering = false;
            save();
        } else
        if(key == backKey)
        {
            // Back on an empty name leaves without saving; otherwise it removes the last letter
            // and clears lastKey so the next tap starts a new one.
            if(name.length() == 0)
            {
                canvas.showMainMenu();
                return;
            }
            name = name.substring(0, name.length() - 1);
            lastKey = 0;
        } else
        if(key >= KEY_NUM2 && key <= KEY_NUM9)
        {
            // KEY_NUM2 is 50, so keys 2..9 map to labels 5..12.
            String letters = canvas.getMenuLabel(key - 45);
            long now = System.currentTimeMillis();
            // The same key within a second replaces the last letter with the next in its label,
            // e.g. "abc" turns a into b, and c wraps back to a.
            if(key == lastKey && now - lastTap < 1000L)
            {
                int next = (letters.indexOf(name.charAt(name.length() - 1)) + 1) % letters.length();
                name = name.substring(0, name.length() - 1) + letters.charAt(next);
            } else
            if(name.length() < 8)
                name += letters.charAt(0);
            else
                key = 0;
            lastKey = key;
            lastTap = now;
        }
        repaint();
    }

    protected final void paint(Graphics g)
    {
        canvas.paintMenuScreen(g);
        g.setFont(font);
        int spacing = canvas.getItemSpacing();
        int padding = canvas.getPadding();
        canvas.paintPanelBox(g, titleX, titleY, titleWidth, boxHeight());
        g.setColor(titleColor);
        // Label 4 in entry mode, label 0 for the table.
        g.drawString(canvas.getMenuLabel(entering ? 4 : 0), titleTextX, titleY + spacing, Graphics.TOP | Graphics.LEFT);
        if(entering)
        {
            canvas.paintPanelBox(g, footerX, footerY, footerWidth, boxHeight());
            g.setColor(footerColor);
            g.drawString(name + "_", footerTextX, footerY + spacing, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(scores[selected]), footerX + footerWidth - padding, footerY + spacing, Graphics.TOP | Graphics.RIGHT);
            if(name.length() > 0)
                canvas.paintTitle(g, canvas.getMenuLabel(2));
            canvas.paintItemText(g, canvas.getMenuLabel(name.length() > 0 ? 3 : 1));
            return;
        }
        for(int i = 0; i < count; i++)
        {
            // Rows start at footerY, one font height apart.
            int y = footerY + i * font.getHeight();
            if(i == selected)
            {
                g.setColor(selectionColor);
                g.fillRect(selectionX, y, selectionWidth, font.getHeight());
            }
            g.setColor(titleColor);
            g.drawString((i + 1) + ". " + names[i], selectionX + padding, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(scores[i]), selectionX + selectionWidth - padding, y, Graphics.TOP | Graphics.RIGHT);
        }
        canvas.paintItemText(g, canvas.getMenuLabel(1));
    }
}
