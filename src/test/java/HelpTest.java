/*
 * Checks that the help screen opened from main menu item 4 has several pages, that key 56 turns to
 * page 1 and key 53 returns to the main menu, and that TextLayout wraps words and pictures.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void helpFromTheMenuHasPagesAndDownTurnsThem()
    {
        GameHost.boot();
        for (int i = 0; i < 6 && MainGameCanvas.mainMenuSelection != 4; i++)
            GameHost.key(54);
        GameHost.key(53);
        GameHost.waitFor(() -> MainGameCanvas.screenState == 11 && MainGameCanvas.messageShowing);
        PagedText help = MainGameCanvas.messageBox;
        assertTrue(help.pageCount > 1);
        GameHost.key(56);
        assertEquals(1, help.pageIndex);
        GameHost.key(53);
        assertEquals(4, MainGameCanvas.screenState);
    }

    // Words fill lines up to the width, a newline ends one, a picture counts its own width,
    // and two empty rows follow the text
    @Test
    public void wrapsWordsAndPicturesToTheWidth()
    {
        GameHost.boot();
        TextLayout layout = new TextLayout();
        layout.setFont(TextUtils.font);
        layout.images = new Image[] {Image.createImage(layout.font.stringWidth("aaaa"), 8)};
        layout.imageGap = 2;
        int width = layout.font.stringWidth("aaaa bbbb");
        // The width fits "aaaa bbbb" exactly, so cccc wraps, and the blank line gives an empty
        // row; the picture is as wide as "aaaa" plus a 2 px gap, so "{0} bbbb" is 2 px too wide
        // and bbbb wraps.
        assertEquals(Arrays.asList("aaaa bbbb", "cccc", "", "{0}", "bbbb", "", ""),
                layout.layoutLines(layout.splitLines("aaaa bbbb cccc\n\n{0} bbbb", width), width));
    }
}
