/*
 * Loads and holds the game's shared images and sprites in static fields, and reports loading
 * progress by bumping a counter and asking the screen to repaint. loadCoreAssets runs once at
 * start-up: it loads fixed resources into pool slots and named fields, then calls loadIndicators,
 * the player loader and the bonus loader, and only then sets loaded. selectStage is called per
 * stage: it maps the stage index to a tileset group and sub-group and reloads graphics only when
 * either changes. Each stage-group loader reads paletted frames into the image pool, slices them
 * into sprites in the same slots, then clears those image slots. images and sprites share one
 * index space, so callers reach an asset through the same slot number in either array.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameAssets {

    /**
     * Set only as the last step of loadCoreAssets, so it stays false if any earlier load throws.
     */
    public static boolean loaded = false;

    /**
     * Global image pool.
     * Many slots are set to null after their owning group loads (all frames
     * are sliced into sprites, so the full image is discarded to free memory).
     */
    public static Image[] images = new Image[215];

    /** Sprite pool, indexed like the image pool. */
    public static Sprite[] sprites = null;

    public static Image titleImage = null;

    public static Image frameImage = null;

    public static Image logoImage = null;

    /** Small indicator sprite ("/smi.png", 1x7 cells). */
    public static Sprite smallIndicator = null;
    /**
     * These sizes come from Sprite.getWidth and getHeight, which MIDP defines as the size of one
     * frame rather than of the whole source image.
     */
    public static int smallIndicatorWidth;
    public static int smallIndicatorHeight;

    /** Medium indicator sprite ("/svi.png", 1x5 cells). */
    public static Sprite mediumIndicator;
    public static int mediumIndicatorWidth;

    /** Large indicator sprite ("/soi.png", 5x1 cells). */
    public static Sprite largeIndicator = null;
    public static int largeIndicatorWidth;
    public static int largeIndicatorHeight;

    /** Sprite "/213" (16 cells, 1 row). */
    public static Sprite sprite213 = null;
    /**
     * Taken as sprite213Width / 2 with integer division, so an odd frame width such as 15 gives 7.
     */
    public static int sprite213Width;
    public static int sprite213HalfWidth;
    public static int sprite213Height;

    /** Sprite "/ssbb.png" (2 cells). */
    public static Sprite ssbbSprite = null;
    public static int ssbbWidth;
    public static int ssbbHeight;

    /** Small frame border sprite ("/smf.png", 2 cells). */
    public static Sprite smallFrameSprite = null;
    public static int smallFrameWidth;
    public static int smallFrameHeight;

    /** Top and bottom edges of the text panel ("/spr.png", 1x2 cells). */
    public static Sprite spriteSheet = null;
    public static int spriteSheetWidth;
    public static int spriteSheetHeight;

    /** Sprite "/sfnk.png" (2 cells). */
    public static Sprite sfnkSprite = null;
    public static int sfnkWidth;
    public static int sfnkHeight;

    // ---- Stage tilesets ----

    /** Image from "/ipd.png". */
    public static Image ipdImage = null;

    public static Image panelImage = null;

    public static Image panelImage2 = null;

    public static Image buttonImage = null;

    /** Current stage group (1, 3 or 5). -1 = uninitialized. */
    public static int stageGroup = -1;

    /** Current stage sub-group (2, 4, or 6). -1 = uninitialized. */
    public static int stageSubGroup = -1;

    /** Sub-stage tile image (from "/2","/4","/6"). */
    public static Image stageSubImage;

    /** Main stage tile image (from "/1","/3","/5"). */
    public static Image stageImage;

    /** Sub-stage tile dimensions (always 16x16). */
    public static int subTileWidth;
    public static int subTileHeight;

    /** Main stage tile dimensions (always 16x16). */
    public static int tileWidth;
    public static int tileHeight;

    /** Stage overlay image for groups 3 and 5. Null for group 1. */
    public static Image stageOverlay;

    // ---- Progress bar state ----

    /** Current progress counter (incremented as assets load). */
    public static int progress = 0;

    // ---- Digit rendering ----

    /** Width of one digit in the numeral sprite. */
    public static int digitWidth;

    /** Height of the numeral sprite. */
    public static int digitHeight;

    /** Width of image 212, the HUD icon drawn before the lives count. */
    public static int image212Width;

    // =====================================================================
    //  Loading
    // =====================================================================

    /** Increment loading progress and repaint the screen. */
    private static void advanceProgress(int amount) {
        // The counter only grows here; nothing in this class resets it, so each stage switch keeps
        // adding to the total.
        progress += amount;
        // In MIDP, repaint only queues a paint request, so the screen may show several steps at
        // once. GameMidlet.screen must already be set before any loader runs.
        GameMidlet.screen.repaint();
    }

    /**
     * Load a group of images from a paletted resource file.
     * Does nothing if the first frame is already loaded.
     *
     * @param ids     image-pool indices to load into
     * @param path    resource path such as "/p.p"
     * @param palette palette bytes
     */
    private static void loadImageGroup(int[] ids, String path, byte[] palette) {
        // Only the first slot is checked. The stage loaders clear their slots after slicing, so a
        // group is read from the file again the next time it is needed. The player and bonus slots
        // are never cleared, so those groups are read only once.
        if (images[ids[0]] != null) {
            return;
        }
        Image[] source;
        // If loadImages returns null, no slot changes and no progress is added. The callers still
        // go on to slice whatever the slots hold.
        if ((source = MathUtil.loadImages(path, palette)) != null) {
            for (int i = 0; i < ids.length; i++) {
                // The i-th image in the file goes to slot ids[i], so the order of ids must match
                // the file. For d1.p, the second image (i = 1) goes to slot 59, not 51.
                images[ids[i]] = source[i];
                // One progress unit is added per image. For example, the bonus group adds 35.
                advanceProgress(1);
            }
        }
    }

    /**
     * Load the three indicator sprites (small/medium/large).
     */
    public static final void loadIndicators() {
        // The null guards let this run more than once without reloading. The sizes are still read
        // again and 3 more progress units are added on every call.
        if (smallIndicator == null) {
            smallIndicator = MathUtil.loadSprite("/smi.png", 1, 7);
        }
        smallIndicatorWidth = smallIndicator.getWidth();
        smallIndicatorHeight = smallIndicator.getHeight();

        if (mediumIndicator == null) {
            mediumIndicator = MathUtil.loadSprite("/svi.png", 1, 5);
        }
        mediumIndicatorWidth = mediumIndicator.getWidth();

        if (largeIndicator == null) {
            largeIndicator = MathUtil.loadSprite("/soi.png", 5, 1);
        }
        largeIndicatorWidth = largeIndicator.getWidth();
        largeIndicatorHeight = largeIndicator.getHeight();
        // Added on every call, even when all three sprites were already present.
        advanceProgress(3);
    }

    /**
     * Load the player character sprite sheet.
     * Indices 10-12, 2+6+4 frames.
     */
    private static void loadPlayerSprites() {
        // Each group reads its palette the same way: 768 bytes from offset 0 of a separate .pal
        // resource, passed unchanged to loadImages.
        byte[] palette = MathUtil.readBytes("p.pal", 0, 768);
        int[] ids = new int[]{10, 11, 12};
        loadImageGroup(ids, "/p.p", palette);
        // Slicing happens even when loadImageGroup skipped the file, because slots 10 to 12 keep
        // their images. A repeat call builds new sprites from the same images.
        sprites[10] = MathUtil.createSprite(images[10], 2, 1);
        sprites[11] = MathUtil.createSprite(images[11], 6, 1);
        sprites[12] = MathUtil.createSprite(images[12], 4, 1);
    }

    /**
     * Load the bonus image sheet.
     * Indices 131-165, 35 images.
     */
    private static void loadBonusSprites() {
        byte[] palette = MathUtil.readBytes("b.pal", 0, 768);
        int[] ids = new int[]{131, 132, 133, 134, 135, 136, 137, 138, 139, 140,
            141, 142, 143, 144, 145, 146, 147, 148, 149,
            150, 151, 152, 153, 154, 155, 156, 157, 158,
            159, 160, 161, 162, 163, 164, 165};
        // Bonus images stay whole in the pool, with no sprites made and no slots cleared, so later
        // code must draw them from images[131..165].
        loadImageGroup(ids, "/b.p", palette);
    }

    /**
     * Load the stage group 1 sprites (indices 50-73).
     * All frames are pre-sliced into sprite objects;
     * the full source images are discarded afterwards to reclaim memory.
     */
    private static void loadStageGroup1Sprites() {
        byte[] palette = MathUtil.readBytes("d1.pal", 0, 768);
        int[] ids = new int[]{50, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68,
            51, 69, 70, 71, 72, 73, 52, 53, 54, 55, 56,
            57, 58};
        // On a fresh load this adds 24 progress units, one per id.
        loadImageGroup(ids, "/d1.p", palette);

        // Each slot's sprite is built from the image in that same slot, so slicing must happen
        // after loadImageGroup and before the slots are cleared below.
        sprites[50] = MathUtil.createSprite(images[50], 1, 1); // single frame
        sprites[51] = MathUtil.createSprite(images[51], 1, 1);
        sprites[52] = MathUtil.createSprite(images[52], 2, 1); // 2-frame animation
        sprites[53] = MathUtil.createSprite(images[53], 1, 1);
        sprites[54] = MathUtil.createSprite(images[54], 1, 1);
        // Progress is reported every five sprites. The five batches add 25, so with the 24 from
        // loading, group 1 adds 49 in total.
        advanceProgress(5);
        sprites[55] = MathUtil.createSprite(images[55], 1, 1);
        sprites[56] = MathUtil.createSprite(images[56], 1, 1);
        sprites[57] = MathUtil.createSprite(images[57], 1, 1);
        sprites[58] = MathUtil.createSprite(images[58], 1, 1);
        sprites[59] = MathUtil.createSprite(images[59], 1, 1);
        advanceProgress(5);
        sprites[60] = MathUtil.createSprite(images[60], 1, 1);
        sprites[61] = MathUtil.createSprite(images[61], 1, 1);
        sprites[62] = MathUtil.createSprite(images[62], 1, 1);
        sprites[63] = MathUtil.createSprite(images[63], 1, 1);
        sprites[64] = MathUtil.createSprite(images[64], 1, 1);
        advanceProgress(5);
        sprites[65] = MathUtil.createSprite(images[65], 1, 1);
        sprites[66] = MathUtil.createSprite(images[66], 1, 1);
        sprites[67] = MathUtil.createSprite(images[67], 1, 1);
        sprites[68] = MathUtil.createSprite(images[68], 1, 1);
        sprites[69] = MathUtil.createSprite(images[69], 1, 1);
        advanceProgress(5);
        sprites[70] = MathUtil.createSprite(images[70], 2, 1);
        sprites[71] = MathUtil.createSprite(images[71], 3, 1);
        sprites[72] = MathUtil.createSprite(images[72], 3, 1);
        sprites[73] = MathUtil.createSprite(images[73], 3, 1);
        advanceProgress(5);

        // Release source images (all frames sliced into sprites)
        images[50] = null;
        // Once cleared, images[50..73] can no longer be drawn directly; only the sprites in the
        // same slots remain. Clearing is also what makes loadImageGroup read d1.p again next time.
        images[51] = null;
        images[52] = null;
        images[53] = null;
        images[54] = null;
        images[55] = null;
        images[56] = null;
        images[57] = null;
        images[58] = null;
        images[59] = null;
        images[60] = null;
        images[61] = null;
        images[62] = null;
        images[63] = null;
        images[64] = null;
        images[65] = null;
        images[66] = null;
        images[67] = null;
        images[68] = null;
        images[69] = null;
        images[70] = null;
        images[71] = null;
        images[72] = null;
        images[73] = null;
        // Called only after every slot of the group is cleared, so it runs after the last use of
        // the source images.
        MathUtil.releaseResources();
    }

    /**
     * Load the stage group 3 sprites (indices 81-106).
     */
    private static void loadStageGroup3Sprites() {
        byte[] palette = MathUtil.readBytes("d2.pal", 0, 768);
        int[] ids = new int[]{81, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99,
            82, 100, 101, 102, 103, 104, 105, 106, 83, 84, 85,
            86, 87, 88, 89};
        // 26 ids, so a fresh load adds 26 units before slicing begins.
        loadImageGroup(ids, "/d2.p", palette);

        sprites[81] = MathUtil.createSprite(images[81], 1, 1);
        sprites[82] = MathUtil.createSprite(images[82], 1, 1);
        sprites[83] = MathUtil.createSprite(images[83], 1, 1);
        sprites[84] = MathUtil.createSprite(images[84], 1, 1);
        sprites[85] = MathUtil.createSprite(images[85], 1, 1);
        advanceProgress(5);
        sprites[86] = MathUtil.createSprite(images[86], 1, 1);
        sprites[87] = MathUtil.createSprite(images[87], 1, 1);
        sprites[88] = MathUtil.createSprite(images[88], 1, 1);
        sprites[89] = MathUtil.createSprite(images[89], 1, 1);
        sprites[90] = MathUtil.createSprite(images[90], 1, 1);
        advanceProgress(5);
        sprites[91] = MathUtil.createSprite(images[91], 1, 1);
        sprites[92] = MathUtil.createSprite(images[92], 1, 1);
        sprites[93] = MathUtil.createSprite(images[93], 1, 1);
        sprites[94] = MathUtil.createSprite(images[94], 1, 1);
        // Slots 95, 96, 103 and 104 are cut into three columns and slot 97 into two. Every other
        // slot in this group is a single frame.
        sprites[95] = MathUtil.createSprite(images[95], 3, 1);
        advanceProgress(5);
        sprites[96] = MathUtil.createSprite(images[96], 3, 1);
        sprites[97] = MathUtil.createSprite(images[97], 2, 1);
        sprites[98] = MathUtil.createSprite(images[98], 1, 1);
        sprites[99] = MathUtil.createSprite(images[99], 1, 1);
        sprites[100] = MathUtil.createSprite(images[100], 1, 1);
        advanceProgress(5);
        sprites[101] = MathUtil.createSprite(images[101], 1, 1);
        sprites[102] = MathUtil.createSprite(images[102], 1, 1);
        sprites[103] = MathUtil.createSprite(images[103], 3, 1);
        sprites[104] = MathUtil.createSprite(images[104], 3, 1);
        sprites[105] = MathUtil.createSprite(images[105], 1, 1);
        sprites[106] = MathUtil.createSprite(images[106], 1, 1);
        // The five batches add 25, so group 3 adds 51 in total with the 26 from loading.
        advanceProgress(5);

        // Release source images
        images[81] = null;
        images[82] = null;
        images[83] = null;
        images[84] = null;
        images[85] = null;
        images[86] = null;
        images[87] = null;
        images[88] = null;
        images[89] = null;
        images[90] = null;
        images[91] = null;
        images[92] = null;
        images[93] = null;
        images[94] = null;
        images[95] = null;
        images[96] = null;
        images[97] = null;
        images[98] = null;
        images[99] = null;
        images[100] = null;
        images[101] = null;
        images[102] = null;
        images[103] = null;
        images[104] = null;
        images[105] = null;
        images[106] = null;
        MathUtil.releaseResources();
    }

    /**
     * Load the stage group 5 sprites (indices 111-127).
     */
    private static void loadStageGroup5Sprites() {
        byte[] palette = MathUtil.readBytes("d3.pal", 0, 768);
        int[] ids = new int[]{111, 120, 121, 122, 123, 124, 125, 126, 127, 112,
            113, 114, 115, 116, 117, 118, 119};
        // 17 ids, so a fresh load adds 17 units.
        loadImageGroup(ids, "/d3.p", palette);

        sprites[111] = MathUtil.createSprite(images[111], 1, 1);
        sprites[112] = MathUtil.createSprite(images[112], 1, 1);
        sprites[113] = MathUtil.createSprite(images[113], 1, 1);
        sprites[114] = MathUtil.createSprite(images[114], 1, 1);
        sprites[115] = MathUtil.createSprite(images[115], 1, 1);
        advanceProgress(5);
        sprites[116] = MathUtil.createSprite(images[116], 1, 1);
        sprites[117] = MathUtil.createSprite(images[117], 1, 1);
        sprites[118] = MathUtil.createSprite(images[118], 1, 1);
        sprites[119] = MathUtil.createSprite(images[119], 1, 1);
        sprites[120] = MathUtil.createSprite(images[120], 1, 1);
        advanceProgress(5);
        sprites[121] = MathUtil.createSprite(images[121], 1, 1);
        sprites[122] = MathUtil.createSprite(images[122], 1, 1);
        sprites[123] = MathUtil.createSprite(images[123], 1, 1);
        sprites[124] = MathUtil.createSprite(images[124], 1, 1);
        sprites[125] = MathUtil.createSprite(images[125], 2, 1);
        advanceProgress(5);
        sprites[126] = MathUtil.createSprite(images[126], 1, 1);
        sprites[127] = MathUtil.createSprite(images[127], 1, 1);
        // The last batch holds two sprites but adds 8, so the batches total 23 and group 5 adds 40
        // in total with the 17 from loading.
        advanceProgress(8);

        // Release source images
        images[111] = null;
        images[112] = null;
        images[113] = null;
        images[114] = null;
        images[115] = null;
        images[116] = null;
        images[117] = null;
        images[118] = null;
        images[119] = null;
        images[120] = null;
        images[121] = null;
        images[122] = null;
        images[123] = null;
        images[124] = null;
        images[125] = null;
        images[126] = null;
        images[127] = null;
        MathUtil.releaseResources();
    }

    // =====================================================================
    //  Stage selection
    // =====================================================================

    /**
     * Switch to the tileset for the given stage index.
     * Only reloads graphics when the group changes.
     */
    public static final void selectStage(int stageIndex) {
        // These defaults also apply to any index not listed below. For example, 19 or -1 falls
        // through the switch and selects group 1 with sub-group 2.
        int targetGroup = 1;
        int targetSubGroup = 2;

        // Determine group + sub-group from stage index
        switch (stageIndex) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
                targetGroup = 1;
                targetSubGroup = 2;
                break;
            case 3:
            case 4:
            case 8:
            case 9:
            case 15:
            case 18:
                targetGroup = 3;
                targetSubGroup = 4;
                break;
            case 5:
            case 10:
                targetGroup = 5;
                targetSubGroup = 6;
                break;
        }

        // Reload main tileset if group changed
        if (targetGroup != stageGroup) {
            stageGroup = targetGroup;

            // The three checks are separate ifs, but only one can match because stageGroup holds a
            // single value of 1, 3 or 5.
            if (stageGroup == 1) {
                stageImage = MathUtil.loadImage("/1");
                tileWidth = 16;
                tileHeight = 16;
                // Loading group 1 does not clear the sprites of groups 3 or 5. Their slots
                // (81..106, 111..127) keep whatever sprites were last built there.
                loadStageGroup1Sprites();
                stageOverlay = null;
                // System.gc is only a hint to the VM. It runs after stageOverlay is cleared, so
                // the old overlay can be collected.
                System.gc();
            }
            if (stageGroup == 3) {
                stageImage = MathUtil.loadImage("/3");
                tileWidth = 16;
                tileHeight = 16;
                loadStageGroup3Sprites();
                // Groups 3 and 5 set stageOverlay after their sprites load, replacing any earlier
                // overlay. Group 1 sets it to null instead.
                stageOverlay = MathUtil.loadImage("/b2.png");
            }
            if (stageGroup == 5) {
                stageImage = MathUtil.loadImage("/5");
                tileWidth = 16;
                tileHeight = 16;
                loadStageGroup5Sprites();
                stageOverlay = MathUtil.loadImage("/b3.png");
            }
        }

        // Reload sub-stage tiles if changed
        if (targetSubGroup != stageSubGroup) {
            stageSubGroup = targetSubGroup;

            if (stageSubGroup == 2) {
                stageSubImage = MathUtil.loadImage("/2");
                subTileWidth = 16;
                subTileHeight = 16;
            }
            if (stageSubGroup == 4) {
                stageSubImage = MathUtil.loadImage("/4");
                subTileWidth = 16;
                subTileHeight = 16;
            }
            if (stageSubGroup == 6) {
                stageSubImage = MathUtil.loadImage("/6");
                subTileWidth = 16;
                subTileHeight = 16;
            }
        }
        // Added on every call, even when neither tileset changed, so the counter grows each time
        // this runs.
        advanceProgress(20);
    }

    // =====================================================================
    //  Startup
    // =====================================================================

    /**
     * Load all core persistent assets at boot.
     * On completion sets {@link #loaded} = true.
     */
    public static final void loadCoreAssets() {
        // Digit strip
        images[0] = MathUtil.loadImage("/0");
        // The digit strip is split into ten equal columns. An 80-pixel-wide image gives digitWidth
        // 8, and any remainder from a width that is not a multiple of 10 is dropped.
        digitWidth = images[0].getWidth() / 10;
        digitHeight = images[0].getHeight();

        images[212] = MathUtil.loadImage("/212");
        image212Width = images[212].getWidth();

        // The sprites array must already be allocated before this runs. It starts as null, and
        // storing into a null array throws a NullPointerException.
        sprites[210] = MathUtil.loadSprite("/210", 1, 1);
        sprites[211] = MathUtil.loadSprite("/211", 2, 1);

        sprites[176] = MathUtil.loadSprite("/176", 4, 1);

        sprites[170] = MathUtil.loadSprite("/170", 2, 1);
        sprites[171] = MathUtil.loadSprite("/171", 2, 1);
        sprites[172] = MathUtil.loadSprite("/172", 2, 1);
        sprites[173] = MathUtil.loadSprite("/173", 2, 1);
        sprites[174] = MathUtil.loadSprite("/174", 2, 1);

        sprites[177] = MathUtil.loadSprite("/177", 4, 1);

        sprites[205] = MathUtil.loadSprite("/205", 3, 1);
        sprites[206] = MathUtil.loadSprite("/206", 5, 1);
        sprites[207] = MathUtil.loadSprite("/207", 5, 1);
        sprites[208] = MathUtil.loadSprite("/208", 5, 1);

        sprites[175] = MathUtil.loadSprite("/175", 3, 1);
        sprites[179] = MathUtil.loadSprite("/179", 2, 1);
        sprites[204] = MathUtil.loadSprite("/204", 2, 1);

        // Text panel edges
        spriteSheet = MathUtil.loadSprite("/spr.png", 1, 2);
        spriteSheetWidth = spriteSheet.getWidth();
        spriteSheetHeight = spriteSheet.getHeight();

        // Menu width adapts to sprite width with 8px padding, centered
        MainGameCanvas.menuWidth = spriteSheetWidth - 8;
        MainGameCanvas.menuX = (128 - MainGameCanvas.menuWidth) / 2;

        // Small frame border
        smallFrameSprite = MathUtil.loadSprite("/smf.png", 2, 1);
        smallFrameWidth = smallFrameSprite.getWidth();
        smallFrameHeight = smallFrameSprite.getHeight();

        ipdImage = MathUtil.loadImage("/ipd.png");

        // "/ssbb.png" (2 frames)
        ssbbSprite = MathUtil.loadSprite("/ssbb.png", 2, 1);
        ssbbWidth = ssbbSprite.getWidth();
        ssbbHeight = ssbbSprite.getHeight();

        // "/sfnk.png" (2 frames)
        sfnkSprite = MathUtil.loadSprite("/sfnk.png", 2, 1);
        sfnkWidth = sfnkSprite.getWidth();
        sfnkHeight = sfnkSprite.getHeight();

        // "/213" (16 cells)
        sprites[213] = MathUtil.loadSprite("/213", 16, 1);
        // sprite213 and sprites[213] refer to the same object, so changing the frame through one
        // is seen through the other.
        sprite213 = sprites[213];
        sprite213Width = sprite213.getWidth();
        sprite213HalfWidth = sprite213Width / 2;
        sprite213Height = sprite213.getHeight();
        // The fixed resources above count as only 5 units in total, not one per asset.
        advanceProgress(5);

        // Indicators
        loadIndicators();

        // Player + bonus sprite sheets
        loadPlayerSprites();
        // Progress from here depends on whether the groups were already loaded: 3 for the player
        // slices plus up to 35 for the bonus images.
        loadBonusSprites();

        // Reached only if every call above returned normally. The stage tilesets are not part of
        // this; they load later through selectStage.
        loaded = true;
    }

}
