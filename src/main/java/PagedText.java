/*
 * Loads a text resource, wraps it on a background thread and shows it a page at a time in a panel
 * that slides open. setText reads and decodes the file into content. layoutText then loads the hp
 * images, sizes the panel and starts the wrapping. paint runs each frame, draws the page and
 * counts introTimer down by 35 toward 0. release frees the layout and images and hides the
 * message.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedText {
    /**
     * Holds the resource path last given to setText, not the text itself.
     */
    public String text = "";
    public Image[] hpImages = new Image[5];
    public TextLayout layout = null;
    /**
     * Set true by each layout; while true, a marker is drawn at the bottom centre.
     */
    public boolean hasMore;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public Vector lines;
    public Thread layoutThread = null;
    public StringBuffer content = new StringBuffer();

    public final void release() {
        // Does nothing when no layout exists, so repeated calls are harmless.
        if (layout != null)
        {
            MainGameCanvas.messageShowing = false;
            for (int index = hpImages.length - 1; index >= 0; index--)
                hpImages[index] = null;
            layout.clear();
            layout = null;
            System.gc();
        }
    }

    public final void layoutText(int availableHeight, final boolean showAfterLayout)
    {
        // Cleared first so that drawPage draws nothing until the new wrapping finishes.
        lines = null;
        MathUtil.releaseResources();
        hpImages[0] = MathUtil.loadImage("/hp0.png");
        hpImages[1] = MathUtil.loadImage("/hp1.png");
        hpImages[2] = MathUtil.loadImage("/hp2.png");
        hpImages[3] = MathUtil.loadImage("/hp3.png");
        hpImages[4] = MathUtil.loadImage("/hp4.png");
        layout = new TextLayout();
        layout.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        layout.images = hpImages;
        layout.imageGap = 2;
        layout.clear();
        hasMore = true;
        // For empty content this returns before sizing or starting the thread, so lines stays
        // null, nothing is drawn and introTimer is left as it was.
        if (content.length() == 0)
            return;
        int lineHeight = layout.font.getHeight() + layout.spacing;
        // Example: availableHeight 100 and a line height of 14 give 7 lines per page and a panel
        // 98 pixels tall plus two sprite-sheet heights.
        linesPerPage = availableHeight / lineHeight;
        MainGameCanvas.panelHeight = linesPerPage * lineHeight + 2 * GameAssets.spriteSheetHeight;
        // Line wrapping runs in the background; the panel waits for lines to become non-null
        layoutThread = new Thread() {
            public final void run()
            {
                Vector wrapped = layout.splitLines(content.toString(), MainGameCanvas.menuWidth - 16);
                wrapped = layout.layoutLines(wrapped, MainGameCanvas.menuWidth - 16);
                // Ceiling of (size − 2) / linesPerPage. Example: 12 wrapped lines at 4 per page
                // give 10 / 4 = 2, plus 1 for the remainder, so 3 pages.
                pageCount = (wrapped.size() - 2) / linesPerPage + ((wrapped.size() - 2) % linesPerPage > 0 ? 1 : 0);
                pageIndex = 0;
                // Assigned after pageCount and pageIndex, so a reader that sees lines non-null
                // finds both already set; messageShowing is set last.
                lines = wrapped;
                MainGameCanvas.messageShowing = showAfterLayout;
            }
        };
        layoutThread.start();
        Thread.yield();
        // drawPage treats 1000 as not ready. The first paint after this lowers it to 965 and
        // starts the slide.
        MainGameCanvas.introTimer = 1000;
    }

    public final void setText(String path, int availableHeight, boolean showAfterLayout)
    {
        text = path;
        TextUtils.readTextResource(path, content);
        layoutText(availableHeight, showAfterLayout);
    }

    private void drawPage(Graphics graphics, int offsetY)
    {
        // Nothing is drawn in the frame straight after layoutText.
        if (MainGameCanvas.introTimer == 1000)
            return;
        if (lines == null) return;
        int firstLine = pageIndex * linesPerPage;

        int lineHeight = layout.font.getHeight() + layout.spacing;
        graphics.setClip(MainGameCanvas.menuX + 6, MainGameCanvas.panelY + offsetY + 6, MainGameCanvas.menuWidth - 12, MainGameCanvas.panelHeight - 12);
        // While the intro timer runs, the panel slides in
        if (MainGameCanvas.introTimer > 500)
        {
            // Fixed-point scaling gives an offset of about (introTimer − 500) / 10 / 50 of half
            // the panel height, falling to 0 at 500. Example: timer 965 and panelHeight 100 give
            // (46 << 16) / 12800 = 235, times (50 << 8) = 12800, shifted right 16, so the offset
            // is 45.
            offsetY = (((MainGameCanvas.introTimer - 500) / 10 << 8 << 8) / 12800 * (MainGameCanvas.panelHeight / 2 << 8) >> 8 >> 8);
            if (MainGameCanvas.gameWorld != null)
                MainGameCanvas.gameWorld.dirtyFlag = true;
        }

        // The clip shrinks by offsetY at the top and the bottom, so the text opens out from the
        // middle; a negative height is clamped to 0.
        int clipHeight = MainGameCanvas.panelHeight - 2 * (GameAssets.spriteSheetHeight + offsetY);
        if (clipHeight < 0)
            clipHeight = 0;
        graphics.setClip(0, MainGameCanvas.panelY + offsetY + GameAssets.spriteSheetHeight, 128, clipHeight);
        int textY = MainGameCanvas.panelY + offsetY + GameAssets.spriteSheetHeight;
        int textHeight = MainGameCanvas.panelHeight - 2 * GameAssets.spriteSheetHeight;
        layout.paintLines(lines, firstLine, MainGameCanvas.menuX + 8, textY, MainGameCanvas.menuWidth - 16, textHeight, graphics);
        if (GameAssets.ipdImage != null)
        {
            // This is the height taken by the lines from firstLine to the end. The image is drawn
            // under them only when the space left exceeds its height minus 4.
            int usedHeight = (lines.size() - 1 - firstLine) * lineHeight;
            clipHeight = MainGameCanvas.panelHeight - GameAssets.spriteSheetHeight * 2
                    - usedHeight;
            if (clipHeight > GameAssets.ipdImage.getHeight() - 4)
                graphics.drawImage(GameAssets.ipdImage, 64, MainGameCanvas.panelY + offsetY + GameAssets.spriteSheetHeight + usedHeight, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setClip(0, 0, 128, 128);
        int arrowY = MainGameCanvas.panelY + MainGameCanvas.panelHeight - 2 * GameAssets.sprite213Height;
        // Page markers appear only once introTimer has fallen to 150 or less.
        if (MainGameCanvas.introTimer > 150)
            return;
        // The next-page marker sits at the bottom right; when it is shown, the previous-page
        // marker is stacked one sprite height plus 1 above it.
        if (pageIndex < pageCount - 1)
        {
            GameAssets.sprite213.setFrame(11);
            GameAssets.sprite213.setPosition(128 - GameAssets.sprite213Width, arrowY);
            GameAssets.sprite213.paint(graphics);
            arrowY -= GameAssets.sprite213Height + 1;
        }

        if (pageIndex > 0)
        {
            GameAssets.sprite213.setFrame(2);
            GameAssets.sprite213.setPosition(128 - GameAssets.sprite213Width, arrowY);
            GameAssets.sprite213.paint(graphics);
        }

        if (hasMore)
        {
            GameAssets.sprite213.setFrame(8);
            GameAssets.sprite213.setPosition((128 - GameAssets.sprite213Width) / 2,
                    MainGameCanvas.panelY + MainGameCanvas.panelHeight - GameAssets.sprite213Height);
            GameAssets.sprite213.paint(graphics);
        }
    }

    public final void paint(Graphics graphics)
    {
        GameMidlet.screen.paintSlideUp(graphics, MainGameCanvas.panelHeight);
        graphics.setColor(5261894);
        drawPage(graphics, 0);
        // Counts down after drawing and clamps at 0; at 35 per frame the slide from 965 to 500
        // takes 14 frames.
        if (MainGameCanvas.introTimer > 0)
            MainGameCanvas.introTimer -= 35;
        if (MainGameCanvas.introTimer < 0)
            MainGameCanvas.introTimer = 0;
    }

}
