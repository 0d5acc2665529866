/*
 * Keeps up to 30 shots in parallel arrays indexed by slot, and each update moves them, expires
 * them and resolves their hits against the game world. spawn claims a free slot, setSprite gives
 * it an image and a size, update advances and tests every live slot, and paint draws the visible
 * ones. Each position is held twice: px and py in quarter pixels for motion, and col and row in
 * whole pixels for tiles, collisions and drawing. move keeps the two in step. paint records
 * onScreen and the next update reads it, so visibility lags by one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class EntityPool2
{
    /**
     * Pixel column, kept equal to px shifted right by 2 after every move.
     */
    public int[] col;
    public int[] row;
    /**
     * Quarter-pixel x, so a speed of 16 moves a shot 4 pixels per update.
     */
    public int[] px;
    public int[] py;
    public byte[] speed;
    public byte[] phase;
    /**
     * Added to phase on each move; spawn sets it to 0, so phase stays 0 unless accel is changed
     * from outside.
     */
    public byte[] accel;
    /**
     * From move: 0 moves left, 1 right, 2 decreases py and 3 increases it.
     */
    public byte[] dir;
    public byte[] kind;
    /**
     * Updates left before the shot expires; spawn sets it to 30.
     */
    public byte[] timer;
    public byte[] power;
    public byte[] frame;
    public Sprite[] sprites;
    public byte[] width;
    public byte[] height;
    /**
     * Written by paint, read by update and checkPlayerHit.
     */
    public boolean[] onScreen;

    public EntityPool2()
    {
        col = new int[30];
        row = new int[30];
        px = new int[30];
        py = new int[30];
        speed = new byte[30];
        phase = new byte[30];
        accel = new byte[30];
        dir = new byte[30];
        kind = new byte[30];
        timer = new byte[30];
        power = new byte[30];
        frame = new byte[30];
        sprites = new Sprite[30];
        width = new byte[30];
        height = new byte[30];
        onScreen = new boolean[30];
    }

    // A slot whose px is -1979 is free
    public final int spawn(int x, int y, int direction, int type)
    {
        int count;
        count = px.length;
        // Scans from the highest slot down and takes the first free one, returning its index. When
        // no slot is free it returns -1 and stores nothing. Example: x 10, y 20 gives px 40, py
        // 80, col 10, row 20.
        for (int slot = count - 1; slot >= 0; slot--)
        {
            if (px[slot] != -1979)
            {
                continue;
            }

            px[slot] = x << 2;
            py[slot] = y << 2;
            col[slot] = x;
            row[slot] = y;
            speed[slot] = 16;
            phase[slot] = 0;
            accel[slot] = 0;
            dir[slot] = (byte)direction;
            kind[slot] = (byte)type;
            timer[slot] = 30;
            power[slot] = 1;
            // With no sprite, paint draws nothing for this slot until setSprite is called for it.
            sprites[slot] = null;
            return slot;
        }

        return -1;
    }

    public final void setSprite(int slot, Sprite sprite)
    {
        sprites[slot] = sprite;
        // The stored size sets the shot centre in both hit tests and the visibility box in paint.
        width[slot] = (byte)sprite.getWidth();
        height[slot] = (byte)sprite.getHeight();
        frame[slot] = 0;
    }

    public final void update()
    {
        // Only screen states 6 and 22 advance shots; in any other state slots stay in place and
        // their timers do not run.
        if (MainGameCanvas.screenState != 6 && MainGameCanvas.screenState != 22)
        {
            return;
        }

        int count;
        count = px.length;

        for (int slot = count - 1; slot >= 0; slot--)
        {
            if (px[slot] == -1979)
            {
                continue;
            }

            // Flips between frames 0 and 1 on each update for a two-frame animation.
            frame[slot] = (byte)(frame[slot] == 0 ? 1 : 0);
            timer[slot]--;
            byte shotKind;
            // Moving before the tile and hit tests means collisions are checked at the new
            // position.
            move(slot);
            shotKind = kind[slot];
            boolean expired = false;
            byte tile;
            // Tile coordinates are pixels divided by 16. Tile 1 stops a shot anywhere in the tile,
            // but tile 2 only in its top five pixel rows. Example: row 35 is 3 pixels into tile
            // row 2 and expires, while row 42 is 10 pixels in and passes.
            if ((tile = MainGameCanvas.gameWorld.tileAt(col[slot] / 16, row[slot] / 16)) == 1 || tile == 2 && row[slot] % 16 <= 4)
            {
                expired = true;
            }

            // Starting at 30 and dropping once per update, an unblocked shot lasts 30 updates.
            if (timer[slot] == 0)
            {
                expired = true;
            }

            if (expired)
            {
                // The burst is shown only if the last paint found the slot visible.
                if (onScreen[slot])
                {
                    MainGameCanvas.gameWorld.spawnSpriteBurst(col[slot], row[slot], 15983453, 20, GameAssets.sprites[205], false);
                }

                // Freeing the slot and continuing skips the hit tests for this update.
                px[slot] = -1979;
                continue;
            }

            // Kind 0 tests enemies and kind 1 tests the player; any other kind only moves and
            // expires.
            if (shotKind == 0)
            {
                checkEnemyHit(slot);
            }
            else if (shotKind == 1)
            {
                checkPlayerHit(slot);
            }
        }
    }

    private void move(int slot)
    {
        // Phase grows by accel on each move and is added to py only in the horizontal directions,
        // which bends the path; vertical shots ignore it. Example: dir 1, px 40, speed 16 gives px
        // 56 and col 14.
        phase[slot] += accel[slot];
        if (dir[slot] == 2)
        {
            py[slot] -= speed[slot];
        }

        if (dir[slot] == 3)
        {
            py[slot] += speed[slot];
        }

        if (dir[slot] == 0)
        {
            px[slot] -= speed[slot];
            py[slot] += phase[slot];
        }

        if (dir[slot] == 1)
        {
            px[slot] += speed[slot];
            py[slot] += phase[slot];
        }

        // Arithmetic shift by 2 converts back to pixels, rounding down for negative values.
        col[slot] = px[slot] >> 2;
        row[slot] = py[slot] >> 2;
    }

    private boolean checkEnemyHit(int slot)
    {
        int count;
        count = MainGameCanvas.gameWorld.enemies.posX.length;

        int index;
        int distanceX;
        int distanceY;
        int reach;
        int coins;
        for (index = count - 1; index >= 0; index--)
        {
            if (MainGameCanvas.gameWorld.enemies.posX[index] == -1979)
            {
                continue;
            }

            // Enemies in state 0 are skipped entirely.
            if (MainGameCanvas.gameWorld.enemies.state[index] != 0)
            {
                // Type 31 in state 8, or in state 23 with counter above 40, gets an extra test.
                // The shot centre must lie, on both axes, within hitRadius plus the absolute
                // health of the point (hitX + hitRadius, posY + hitHeight / 2). A hit here only
                // uses up the shot with a burst; takeHit is not called.
                if (MainGameCanvas.gameWorld.enemies.type[index] == 31 && (MainGameCanvas.gameWorld.enemies.state[index] == 8 || MainGameCanvas.gameWorld.enemies.state[index] == 23 && MainGameCanvas.gameWorld.enemies.counter[index] > 40))
                {
                    distanceX = Math.abs(col[slot] + width[slot] / 2 - (MainGameCanvas.gameWorld.enemies.hitX[index] + MainGameCanvas.gameWorld.enemies.hitRadius[index]));
                    distanceY = Math.abs(row[slot] + height[slot] / 2 - (MainGameCanvas.gameWorld.enemies.posY[index] + MainGameCanvas.gameWorld.enemies.hitHeight[index] / 2));
                    reach = MainGameCanvas.gameWorld.enemies.hitRadius[index] + Math.abs(MainGameCanvas.gameWorld.enemies.health[index]);
                    if (distanceX <= reach && distanceY <= reach)
                    {
                        MainGameCanvas.gameWorld.spawnSpriteBurst(col[slot], row[slot], 15983453, 20, GameAssets.sprites[205], false);
                        px[slot] = -1979;
                        return true;
                    }
                }

                // reach and distanceY are reused here as the shot's offset below posY and right of
                // hitX. A hit needs the first in 0..hitHeight and the second in 0..hitWidth, both
                // ends inclusive.
                if ((reach = row[slot] - MainGameCanvas.gameWorld.enemies.posY[index]) < 0 || reach > MainGameCanvas.gameWorld.enemies.hitHeight[index] || (distanceY = col[slot] - MainGameCanvas.gameWorld.enemies.hitX[index]) < 0 || distanceY > MainGameCanvas.gameWorld.enemies.hitWidth[index])
                {
                    continue;
                }

                // Damage is applied before checkDefeated, so a killing hit is counted in this same
                // call and its result goes to addCoins.
                MainGameCanvas.gameWorld.enemies.takeHit(index, power[slot], dir[slot]);
                coins = MainGameCanvas.gameWorld.enemies.checkDefeated(index);
                MainGameCanvas.gameWorld.player.addCoins(coins);
                MainGameCanvas.gameWorld.spawnSpriteBurst(col[slot], row[slot], 15983453, 20, GameAssets.sprites[205], false);
                px[slot] = -1979;
                // Returning at the first enemy hit means one shot damages at most one enemy;
                // update ignores the boolean.
                return true;
            }
        }

        return false;
    }

    private boolean checkPlayerHit(int slot)
    {
        // A shot that was off screen at the last paint never hits the player.
        if (!onScreen[slot])
        {
            return false;
        }

        int offsetY;
        // The shot's vertical centre must lie 0..boundHeight above player.tileY, and its column
        // within lookAhead of tileX. Example: tileY 100, row 90, height 8 gives an offset of 6.
        if ((offsetY = MainGameCanvas.gameWorld.player.tileY - (row[slot] + height[slot] / 2)) >= 0 && offsetY <= MainGameCanvas.gameWorld.player.boundHeight)
        {
            int distanceX;
            if ((distanceX = Math.abs(col[slot] - MainGameCanvas.gameWorld.player.tileX)) > MainGameCanvas.gameWorld.player.lookAhead)
            {
                return false;
            }
            else
            {
                MainGameCanvas.gameWorld.player.takeDamage(power[slot]);
                MainGameCanvas.gameWorld.spawnSpriteBurst(col[slot], row[slot], 15983453, 20, GameAssets.sprites[205], false);
                px[slot] = -1979;
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    public final void paint(Graphics graphics)
    {
        graphics.setColor(16777215);
        int count;
        count = px.length;

        for (int slot = count - 1; slot >= 0; slot--)
        {
            if (px[slot] == -1979)
            {
                continue;
            }

            // Cleared first, so a slot that scrolled away reads false until it is visible again.
            onScreen[slot] = false;
            int spriteWidth = width[slot];
            int spriteHeight = height[slot];
            int x = col[slot];
            int y = row[slot];
            // The visibility box is centred on col and row and uses the stored size.
            if (MainGameCanvas.isOnScreen(x - spriteWidth / 2, y - spriteHeight / 2, spriteWidth, spriteHeight))
            {
                onScreen[slot] = true;
                // Screen coordinates subtract the camera and add the HUD offset.
                int screenX = x - MainGameCanvas.gameWorld.cameraX;
                int screenY = y - MainGameCanvas.gameWorld.cameraY + MainGameCanvas.gameWorld.hudOffsetY;
                if (sprites[slot] != null)
                {
                    // Transform 0 is Sprite.TRANS_NONE and 2 is Sprite.TRANS_MIRROR, so only dir 1
                    // draws unmirrored; the other three directions are all mirrored.
                    if (dir[slot] == 1)
                    {
                        sprites[slot].setTransform(0);
                    }
                    else
                    {
                        sprites[slot].setTransform(2);
                    }

                    sprites[slot].setFrame(frame[slot]);
                    sprites[slot].setPosition(screenX, screenY);
                    sprites[slot].paint(graphics);
                }
            }
        }
    }
}
