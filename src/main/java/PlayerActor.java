/*
 * Holds the player's whole state in public fields and advances it once per frame. update reads
 * held-key bits, ticks timers, turns input and gravity into velocity, and moves through moveTo
 * with tile collision. It then checks for death, advances the animation frame and runs the
 * charge-and-fire state machine. x and y carry four fractional bits; tileX and tileY are those
 * values shifted right by four, and collision, camera and drawing all work in the shifted units.
 * Every moveTo ends in updateCamera, which writes the shared camera fields of
 * MainGameCanvas.gameWorld. saveState and loadState handle the same field sequence in the same
 * order, so they must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game player -- position, velocity, animation, and status tracking.
 */
public final class PlayerActor
{
    /**
     * setAnimState maps 0 and 3 to sprites[10], 1 to sprites[11] and 4 to sprites[12]; update maps
     * the same values to frame counts of 10, 12 and 8.
     */
    public byte animState;

    /**
     * 1 draws untransformed and points the look-ahead probe, shots and attack offset to +x; 0
     * mirrors the sprite and points them to -x.
     */
    public byte facing;

    /**
     * Fixed point with four fractional bits, so x = 1600 gives tileX = 100.
     */
    public int x;
    public int y;

    /**
     * Added to x and y on every update. Held input raises velX by 9 while it is under 44, so from
     * rest it goes 9, 18, 27, 36, 45 and then stops.
     */
    public int velX;
    public int velY;

    /**
     * Consumed once by moveTo on the -1979 comparison branch, where pushX counts double, and then
     * cleared to zero.
     */
    public int pushX;
    public int pushY;

    /**
     * Recomputed from x and y at the end of each moveTo. Tile lookups divide these by 16.
     */
    public int tileX;
    public int tileY;

    /**
     * Updated on every downward landing and passed to findNearestRespawnPoint when the player dies
     * from a fall.
     */
    public int spawnTileX;
    public int spawnTileY;

    /**
     * Runs from 0 to frameCount - 1 and then wraps. render divides it by 5 or 2 to pick the sprite
     * frame.
     */
    public int frame;
    public int frameCount;
    /**
     * While positive on frames 2 or 3 of an action, update decrements it and returns early, and
     * the throw check on frame 3 is skipped for that frame.
     */
    public byte stunTimer;
    /**
     * Set to 5 after a hit; takeDamage ignores any damage while it is positive.
     */
    public int blinkTimer;
    /**
     * Set to 40 by loseLife. render skips drawing on odd values, so the sprite flickers while it
     * counts down.
     */
    public int invulnTimer;

    /**
     * addHealth caps health at 20; reset and loseLife refill it to 20.
     */
    public int health;
    /**
     * Capped at 10 by addEnergy and floored at 0 by useEnergy. reset refills it only when it is
     * not negative, and charging needs it to be above -1.
     */
    public int energy;
    /**
     * Charge counter from 1 to 20. Above 5 it enables a shot, and the tiers change above 10 and at
     * exactly 20.
     */
    public int comboCount;
    public int coins;
    public int lives;
    /**
     * Set to 5 by the action button and by detaching from an object. While it is nonzero, floor
     * tile value 2 does not hold the player.
     */
    public int hitCooldown;
    /**
     * reset sets this to 10, and a door switch within levels 0 to 10 sets it to -1.
     */
    public int exitCountdown;
    /**
     * When positive, indexes the gameWorld.objects arrays. moveTo, update and the gravity step
     * also compare it with -1979 and take different branches on that result.
     */
    public int targetIndex;
    /**
     * Pixels fallen, added up in moveTo. Landing at 96 or more costs 6 damage, reaching 160 in
     * update costs a life, and 80 or more makes the camera pull.
     */
    public int fallDistance;
    /**
     * Counts down while down is held. The frame it reads 1, velY becomes -87.
     */
    public byte jumpTimer;
    /**
     * In moveTo, 0 blocks leftward movement and 1 blocks rightward movement. 3 forces a downward
     * speed of 10 when not jumping, and 8 disables all three checks.
     */
    public byte turnTimer;
    /**
     * Four bytes. enterDoor treats slots[moveState - 1] == 1 as permission to use a locked door.
     */
    public byte[] slots;

    public Sprite sprite;
    public int frameWidth;
    public int frameHeight;
    public int halfWidth;
    public int halfHeight;
    /**
     * Derived in reset from the width and height of sprites[10].
     */
    public int boundWidth;
    public int boundHeight;
    /**
     * Half of boundWidth, used as the horizontal offset of the collision probes.
     */
    public int lookAhead;
    public int attackRange;

    public int score;
    public int kills;
    public int treasuresFound;
    public int treasureCount;
    public int secretsFound;
    public int secretCount;
    public int bonus;

    public int playTime;
    /**
     * Eight entries each. saveState writes them with writeByte, so only the low eight bits survive
     * a save and load, and they are read back signed.
     */
    public int[] slotIds;
    public int[] slotCounts;
    public int[] slotLevels;
    /**
     * reset sets this to 5000 on level 0. render subtracts 35 on each drawn frame, so the effect
     * lasts 143 drawn frames.
     */
    public int shakeTimer;
    public int ammoReserve;
    public int flashTimer;
    /**
     * Cycles through -10 to 10: render increments it up to 10 and then jumps it back to -10.
     */
    public int blinkPhase;
    /**
     * When true, reset keeps health, energy and all slot arrays. enterDoor sets it when the source
     * or target level is above 10.
     */
    public boolean levelChanging;
    /**
     * Decoded from MainGameCanvas.heldKeys at the start of each active update.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean downHeld;
    public boolean actionHeld;
    public boolean jumpHeld;
    /**
     * True while the fire animation plays. updateInput is skipped while it is set.
     */
    public boolean inAction;
    public boolean attacking;
    /**
     * Set by moveTo on a downward landing or a push, and cleared at the start of each moveTo.
     * updateInput uses it to allow a jump, and update uses it to return to idle.
     */
    public boolean hitWall;

    /**
     * Sizes the slot arrays at 4 and 8; saveState and loadState loop over exactly these sizes.
     */
    public PlayerActor()
    {
        slots = new byte[4];
        slotIds = new int[8];
        slotCounts = new int[8];
        slotLevels = new int[8];
    }

    /**
     * Must run after GameAssets.sprites is loaded, because setAnimState and the bound calculation
     * read sprites[10]. It resets movement and camera state on every call, but resets stats and
     * slots only when levelChanging is false.
     */
    public final void reset()
    {
        facing = 1;
        velX = 0;
        // Starts with a downward speed of 10, so the first moveTo probes below the feet.
        velY = 10;
        frame = 0;
        invulnTimer = 0;
        hitCooldown = 0;
        exitCountdown = 10;
        jumpTimer = 0;
        fallDistance = 0;
        // Drops any camera offset left over from a fall or a teleport.
        MainGameCanvas.gameWorld.viewHeight = 0;
        score = 0;

        setAnimState(0);

        if (!levelChanging)
        {
            health = 20;
            // A negative energy is left unchanged, which keeps charging blocked because update
            // requires energy above -1.
            if (energy >= 0) energy = 10;
            // Each loop clears from the last index down to 0, decrementing inside the assignment.
            for (int i = slots.length - 1; i >= 0; slots[i--] = 0);
            for (int i = slotCounts.length - 1; i >= 0; slotCounts[i--] = 0);
            for (int i = slotIds.length - 1; i >= 0; slotIds[i--] = 0);
            for (int i = slotLevels.length - 1; i >= 0; slotLevels[i--] = 0);
        }

        if (MainGameCanvas.gameWorld.levelIndex == 0)
        {
            shakeTimer = 5000;
            ammoReserve = 1;
        }

        // Integer steps truncate. For a width of 48: 48*16 = 768, /6 = 128, *3 = 384, >>4 = 24,
        // which is half the width. The height formula gives two thirds, so a height of 36 becomes
        // 24.
        boundWidth = GameAssets.sprites[10].getWidth() * 16 / 6 * 3 >> 4;
        boundHeight = GameAssets.sprites[10].getHeight() * 16 / 9 * 6 >> 4;
        lookAhead = boundWidth / 2;
    }

    /**
     * Writes health, energy, lives and every slot entry as single bytes and everything else as
     * ints. Any exception is swallowed, so a stream that fails partway ends after the last field
     * written.
     */
    public final void saveState(DataOutputStream dos)
    {
        MainGameCanvas.gameWorld.resetBombs();

        try
        {
            // Stores pixel positions rather than x and y, so loadState rebuilds x as tileX << 4
            // and the fractional bits are lost.
            dos.writeInt(tileX);
            dos.writeInt(tileY);
            dos.writeInt(spawnTileX);
            dos.writeInt(spawnTileY);
            dos.writeInt(velX);
            dos.writeInt(velY);
            dos.writeInt(invulnTimer);
            dos.writeByte(health);
            dos.writeByte(energy);
            dos.writeInt(coins);
            dos.writeByte(lives);
            dos.writeInt(fallDistance);

            // Four slot bytes follow, then eight triples of id, count and level, for 28 bytes in
            // all.
            for (int i = 0; i < 4; i++) dos.writeByte(slots[i]);

            for (int i = 0; i < 8; i++)
            {
                dos.writeByte(slotIds[i]);
                dos.writeByte(slotCounts[i]);
                dos.writeByte(slotLevels[i]);
            }

            dos.writeInt(score);
            dos.writeInt(kills);
            dos.writeInt(treasuresFound);
            dos.writeInt(treasureCount);
            dos.writeInt(secretsFound);
            dos.writeInt(secretCount);
            dos.writeInt(bonus);
            dos.writeInt(playTime);
            dos.writeInt(shakeTimer);
            dos.writeInt(ammoReserve);
            dos.writeInt(flashTimer);
        }
        catch (Throwable e) {}
    }

    /**
     * Reads fields in the order saveState wrote them. Values that are not kept are still read into
     * locals so the stream stays aligned. With keepCurrentStats, health, energy, coins, lives and
     * slots stay as they are; all later fields are always overwritten.
     */
    public final void loadState(DataInputStream dis, boolean keepCurrentStats, int entryLink)
    {
        try
        {
            int loadedX = dis.readInt();
            int loadedY = dis.readInt();
            // The position is applied only when entryLink is -1; otherwise it is read and dropped.
            if (entryLink == -1)
            {
                tileX = loadedX;
                tileY = loadedY;
                // Places the player without collision, which also recenters the camera.
                moveTo(tileX << 4, tileY << 4, false);
            }
            spawnTileX = dis.readInt();
            spawnTileY = dis.readInt();
            velX = dis.readInt();
            velY = dis.readInt();
            invulnTimer = dis.readInt();
            byte loadedHealth = dis.readByte();
            byte loadedEnergy = dis.readByte();
            int loadedCoins = dis.readInt();
            byte loadedLives = dis.readByte();

            if (!keepCurrentStats)
            {
                health = loadedHealth;
                energy = loadedEnergy;
                coins = loadedCoins;
                lives = loadedLives;
            }

            fallDistance = dis.readInt();

            for (int i = 0; i < 4; i++)
            {
                // Each byte is read even when it is dropped, so the slot triples that follow start
                // at the right offset.
                byte slot = dis.readByte();
                if (!keepCurrentStats) slots[i] = slot;
            }

            for (int i = 0; i < 8; i++)
            {
                slotIds[i] = dis.readByte();
                slotCounts[i] = dis.readByte();
                slotLevels[i] = dis.readByte();
            }

            score = dis.readInt();
            kills = dis.readInt();
            treasuresFound = dis.readInt();
            treasureCount = dis.readInt();
            secretsFound = dis.readInt();
            secretCount = dis.readInt();
            bonus = dis.readInt();
            playTime = dis.readInt();
            shakeTimer = dis.readInt();
            ammoReserve = dis.readInt();
            flashTimer = dis.readInt();
        }
        catch (Throwable e) {}
    }

    // Lose a life, reset health, show game over if out of lives
    public final void loseLife()
    {
        // With lives left, the player gets 40 frames of invulnerability and full health. At zero,
        // the game-over screen is set up, save "B" is deleted and screenState ends at 17.
        lives--;
        if (lives > 0)
        {
            invulnTimer = 40;
            health = 20;
            MainGameCanvas.gameWorld.dirtyFlag = true;
        }
        else
        {
            // screenState is 0 while the three game-over images load, and is set to 17 after the
            // music starts.
            MainGameCanvas.screenState = 0;
            GameAssets.panelImage = MathUtil.loadImage("/igo.png");
            GameAssets.panelImage2 = MathUtil.loadImage("/igof.png");
            GameAssets.buttonImage = MathUtil.loadImage("/igot.png");
            MainGameCanvas.deleteSave("B");
            MainGameCanvas.soundManager.playGameOverMusic();
            MainGameCanvas.screenState = 17;
        }

        // Repaints on both branches.
        GameMidlet.screen.repaint();
    }

    // Move player to a fixed-point position (4 fractional bits), checking tile collisions
    public final void moveTo(int newX, int newY, boolean checkCollision)
    {
        // Pixel coordinates; dividing these by 16 gives tile indices, and negative coordinates are
        // mapped to index -1.
        int newTileX = newX >> 4;
        int newTileY = newY >> 4;

        // Compared with turnTimer later to block one horizontal direction.
        boolean movingLeft = newX < this.x;

        boolean onMovingTarget = targetIndex > 0
                && MainGameCanvas.gameWorld.objects.moveState[targetIndex] == 2;

        // The side probe sits lookAhead pixels ahead of the new position. For newTileX 100,
        // lookAhead 12 and facing 1, that is pixel 112, tile column 7.
        int checkSideTile = newTileX + lookAhead * (facing == 0 ? -1 : 1);
        // The probe stays at the new feet row when moving down or level, unless riding an object
        // whose moveState is 2. Otherwise it moves boundHeight up: rising from 200 to 196 with
        // boundHeight 24 probes pixel 172, row 10.
        int checkBelowTile = newTileY - (newTileY >= this.tileY && !onMovingTarget ? 0 : boundHeight);

        hitWall = false;

        // Sample side collision tiles (two points: one at full height, one at reduced height)
        byte sideTileLeft = MainGameCanvas.gameWorld.tileAt(checkSideTile > 0 ? checkSideTile / 16 : -1, this.tileY / 16);
        // If the lower side sample gives 0 or 3, a second sample is taken boundHeight higher.
        if (sideTileLeft == 0 || sideTileLeft == 3)
        {
            // Try the higher point
            sideTileLeft = MainGameCanvas.gameWorld.tileAt(checkSideTile > 0 ? checkSideTile / 16 : -1, (this.tileY - boundHeight) / 16);
        }

        // Check below tiles (two horizontal points)
        int checkBelowTileIdx = checkBelowTile > 0 ? checkBelowTile / 16 : -1;
        // The below probe samples lookAhead to the left of the current tileX, and if that gives 0
        // or 3, lookAhead to the right.
        byte sideTileRight = MainGameCanvas.gameWorld.tileAt((this.tileX - lookAhead) / 16, checkBelowTileIdx);
        if (sideTileRight == 0 || sideTileRight == 3)
        {
            sideTileRight = MainGameCanvas.gameWorld.tileAt((this.tileX + lookAhead) / 16, checkBelowTileIdx);
        }

        // Tile 1 always acts as floor or ceiling. Tile 2 acts as floor only when falling with
        // hitCooldown at 0 and the probe within the top five pixels of its tile.
        if (this.lives > 0 && checkCollision)
        {
            // === Vertical collision (floor/ceiling) ===
            if (sideTileRight == 1
                    || (sideTileRight == 2 && hitCooldown == 0 && checkBelowTile % 16 <= 4 && this.velY > 0))
            {
                // Attached to an object of a type other than 203, hitting such a tile detaches the
                // player and returns early. In that case x, y and the camera stay unchanged for
                // this call.
                if (targetIndex > 0
                        && MainGameCanvas.gameWorld.objects.type[targetIndex] != 203)
                {
                    targetIndex = 0;
                    hitCooldown = 5;
                    return;
                }

                // A landing stops vertical motion, and a fall of 96 pixels or more costs 6 damage.
                velY = 0;
                if (fallDistance >= 96) takeDamage(6);
                fallDistance = 0;

                // Only a downward move snaps the feet. At tileY 165 the remainder is 5, so tileY
                // becomes 159 and y becomes 2544; remainders of 8 to 15 are left in place.
                if (newY > this.y)
                {
                    hitWall = true;
                    int fractionalTile = this.tileY % 16;
                    if (fractionalTile < 8)
                    {
                        this.tileY -= fractionalTile + 1;
                        this.y = this.tileY << 4;
                    }

                    this.spawnTileX = this.tileX;
                    this.spawnTileY = this.tileY;
                }
                // Vertical movement is cancelled whether the player was moving up or down.
                newY = this.y;
            }

            // === Wall collision ===
            if (sideTileLeft == 1)
            {
                // A solid side tile cancels horizontal movement and speed.
                velX = 0;
                newX = this.x;
            }

            // Holds the new pixel row, so on the fall branch fallDistance grows by the pixels
            // moved down; going from 150 to 155 adds 5.
            int oldTileY = newTileY;
            if (targetIndex != -1979)
            {
                if (pushY != 0 || pushX != 0)
                {
                    // pushX counts double. When both the push and velY point down, velY is taken
                    // back out, so newY = y + 20 + 8 - 20 = y + 8 for velY 20 and pushY 8.
                    newX += pushX * 2;
                    newY += pushY;
                    if (pushY > 0 && velY > 0) newY -= velY;
                    pushX = 0;
                    pushY = 0;
                    hitWall = true;
                }
                else
                {
                    // Without a push, vertical motion is frozen, and a crumbling object arms
                    // turnTimer 3.
                    velY = 0;
                    newY = this.y;
                    hitWall = true;

                    if (EntityPool.isCrumbling(MainGameCanvas.gameWorld.objects.type[targetIndex]))
                        turnTimer = 3;
                }

                // Applies the same fall-damage rule as a floor landing.
                if (fallDistance >= 96) takeDamage(6);
                fallDistance = 0;
            }
            else if (velY > 0)
            {
                fallDistance += oldTileY - this.tileY;
            }

            // Ground/turn state validation
            if (turnTimer != 8)
            {
                // turnTimer 0 blocks leftward moves and 1 blocks rightward moves.
                if (movingLeft && turnTimer == 0 || !movingLeft && turnTimer == 1)
                {
                    velX = 0;
                    newX = this.x;
                }
                // With turnTimer 3 and no jump in progress, the player gets a downward speed of 10
                // while this frame's vertical move is cancelled.
                if (turnTimer == 3 && jumpTimer <= 0)
                {
                    velY = 10;
                    newY = this.y;
                    hitWall = true;
                }
            }
        }

        // tileX and tileY are always derived from the committed fixed-point values, never set
        // apart from them.
        this.x = newX;
        this.y = newY;
        this.tileX = this.x >> 4;
        this.tileY = this.y >> 4;

        // Update camera to follow player
        updateCamera();
    }

    // Check if player is in attack execution state
    private boolean isAttackHitting()
    {
        // True only during an action, on frame 2 or 3, with stunTimer not positive.
        if (!inAction || (this.frame != 2 && this.frame != 3) || this.stunTimer > 0)
        {
            return false;
        }
        return true;
    }

    // Update the attacking flag
    public final void updateAttacking()
    {
        // The flag changes only when this is called; update does not call it.
        attacking = isAttackHitting();
    }

    // Update camera position to follow player
    public final void updateCamera()
    {
        // Set view target based on player position and facing direction
        if (this.facing == 1)
        {
            MainGameCanvas.gameWorld.viewWidth = this.tileX - 42;
        }
        if (this.facing == 0)
        {
            MainGameCanvas.gameWorld.viewWidth = this.tileX - 84;
        }

        // Clamp left edge
        if (MainGameCanvas.gameWorld.viewWidth < 0)
        {
            // For example, tileX 30 facing right gives -12, which is clamped to 0.
            MainGameCanvas.gameWorld.viewWidth = 0;
        }

        // Clamp right edge
        if (MainGameCanvas.gameWorld.viewWidth + 128 > MainGameCanvas.gameWorld.pixelWidth)
        {
            MainGameCanvas.gameWorld.viewWidth = MainGameCanvas.gameWorld.pixelWidth - 128;
        }

        // Smooth scroll towards viewWidth
        if (MainGameCanvas.gameWorld.cameraX < 0)
        {
            // A negative cameraX is treated as unset, so the camera jumps straight to the target.
            MainGameCanvas.gameWorld.cameraX = MainGameCanvas.gameWorld.viewWidth;
        }
        else
        {
            Math.abs(MainGameCanvas.gameWorld.cameraX - MainGameCanvas.gameWorld.viewWidth);
            int scrollDelta = 0;
            // The step grows with speed: velX 45 gives 2 + 3 = 5 pixels, and velX -45 gives |-3| +
            // 3 = 6 pixels, because the shift rounds toward negative infinity.
            int scrollSpeed = Math.abs(this.velX >> 4) + 3;

            if (MainGameCanvas.gameWorld.cameraX > MainGameCanvas.gameWorld.viewWidth)
            {
                // Each direction clamps at the target so the camera never overshoots.
                MainGameCanvas.gameWorld.cameraX -= scrollSpeed;
                if (MainGameCanvas.gameWorld.cameraX < MainGameCanvas.gameWorld.viewWidth)
                {
                    MainGameCanvas.gameWorld.cameraX = MainGameCanvas.gameWorld.viewWidth;
                }
            }
            else if (MainGameCanvas.gameWorld.cameraX < MainGameCanvas.gameWorld.viewWidth)
            {
                MainGameCanvas.gameWorld.cameraX += scrollSpeed;
                if (MainGameCanvas.gameWorld.cameraX > MainGameCanvas.gameWorld.viewWidth)
                {
                    MainGameCanvas.gameWorld.cameraX = MainGameCanvas.gameWorld.viewWidth;
                }
            }
        }

        // Vertical scrolling
        int visibleH = 128 - MainGameCanvas.gameWorld.hudOffsetY;
        // With hudOffsetY 8, visibleH is 120 and centerY is 80, which places the player two thirds
        // of the way down the visible area.
        int centerY = visibleH - visibleH / 3;
        MainGameCanvas.gameWorld.cameraY = this.tileY - centerY;

        // While the fall reaches 80 pixels or more, viewHeight grows by 3 each frame and is
        // subtracted from cameraY.
        if (this.fallDistance >= 80)
        {
            // Falling: grow the vertical offset
            MainGameCanvas.gameWorld.viewHeight += 3;
            MainGameCanvas.gameWorld.cameraY -= MainGameCanvas.gameWorld.viewHeight;
        }
        else
        {
            // Recover viewHeight toward 0
            if (MainGameCanvas.gameWorld.viewHeight > 0)
            {
                // This works out to about |viewHeight| * 8 / centerY, with a minimum of 2, so
                // viewHeight 60 with centerY 80 gives 6. centerY must not be zero.
                int step = (Math.abs(MainGameCanvas.gameWorld.viewHeight) << 8 << 8) / (centerY << 8) * 2048 >> 8 >> 8;
                if (step < 2) step = 2;
                MainGameCanvas.gameWorld.viewHeight -= step;
                if (MainGameCanvas.gameWorld.viewHeight < 0) MainGameCanvas.gameWorld.viewHeight = 0;
                MainGameCanvas.gameWorld.cameraY -= MainGameCanvas.gameWorld.viewHeight;
            }
            // Negative offsets recover the same way; enterDoor can leave one after a teleport
            // upward.
            if (MainGameCanvas.gameWorld.viewHeight < 0)
            {
                int step = (Math.abs(MainGameCanvas.gameWorld.viewHeight) << 8 << 8) / (centerY << 8) * 2048 >> 8 >> 8;
                if (step < 2) step = 2;
                MainGameCanvas.gameWorld.viewHeight += step;
                if (MainGameCanvas.gameWorld.viewHeight > 0) MainGameCanvas.gameWorld.viewHeight = 0;
                MainGameCanvas.gameWorld.cameraY -= MainGameCanvas.gameWorld.viewHeight;
            }
        }

        // Clamp top and bottom
        if (MainGameCanvas.gameWorld.cameraY < 0) MainGameCanvas.gameWorld.cameraY = 0;
        // The bottom clamp runs after the top clamp, so a map shorter than visibleH leaves cameraY
        // negative.
        if (MainGameCanvas.gameWorld.cameraY + visibleH > MainGameCanvas.gameWorld.pixelHeight)
        {
            MainGameCanvas.gameWorld.cameraY = MainGameCanvas.gameWorld.pixelHeight - visibleH;
        }
    }

    // Move with collision checks
    public final void moveToSafe(int newX, int newY)
    {
        // update moves through this wrapper, so each frame's move runs with collision on.
        moveTo(newX, newY, true);
    }

    // Add coins
    public final void addCoins(int amount)
    {
        // No cap on coins; dirtyFlag is set here as in the other stat changers.
        this.coins += amount;
        MainGameCanvas.gameWorld.dirtyFlag = true;
    }

    // Add health
    public final void addHealth(int amount)
    {
        // Capped at 20 from above only; a negative amount is not floored.
        this.health += amount;
        if (this.health > 20)
        {
            this.health = 20;
        }
        MainGameCanvas.gameWorld.dirtyFlag = true;
    }

    // Add energy
    public final void addEnergy(int amount)
    {
        // Capped at 10 from above only.
        this.energy += amount;
        if (this.energy > 10)
        {
            this.energy = 10;
        }
        MainGameCanvas.gameWorld.dirtyFlag = true;
    }

    // Use energy
    private void useEnergy(int amount)
    {
        // Floored at 0. throwItem checks the energy tiers before calling this, so shots never need
        // more energy than is present.
        this.energy -= amount;
        if (this.energy < 0)
        {
            this.energy = 0;
        }
        MainGameCanvas.gameWorld.dirtyFlag = true;
    }

    // Take damage, manage health/lives, enter hurt state
    public final void takeDamage(int amount)
    {
        // Does nothing during invulnerability or the blink window. A hit vibrates for amount * 50
        // ms, so the 6-point fall damage gives 300 ms.
        if (invulnTimer > 0)
        {
            return;
        }
        if (blinkTimer > 0)
        {
            return;
        }

        SoundManager.vibrate(amount * 50);

        // At zero health nothing is subtracted. Crossing zero calls loseLife, which refills health
        // when lives remain, and then the 5-frame blink window starts.
        if (health > 0)
        {
            health -= amount;
            if (health <= 0)
            {
                loseLife();
            }
            MainGameCanvas.gameWorld.dirtyFlag = true;
            blinkTimer = 5;
        }
    }

    // Take 1 hit
    public final void takeHit()
    {
        // Deals the smallest damage unit through the same invulnerability and blink checks.
        takeDamage(1);
    }

    // Set animation state
    public final void setAnimState(int state)
    {
        // States other than 0, 1, 3 and 4 keep the previous sprite but still recompute sizes, so
        // the first call must use a mapped state; reset uses 0.
        this.animState = (byte) state;
        Sprite[] sprites = GameAssets.sprites;
        switch (this.animState)
        {
        case 0:
        case 3:
            this.sprite = sprites[10];
            break;
        case 1:
            this.sprite = sprites[11];
            break;
        case 4:
            this.sprite = sprites[12];
            break;
        }
        this.frameWidth = this.sprite.getWidth();
        this.halfWidth = this.frameWidth / 2;
        this.frameHeight = this.sprite.getHeight();
        this.halfHeight = this.frameHeight / 2;
    }

    // Check whether the level may be left; shows a message when not
    public static boolean canProceedLevel()
    {
        // Only levels 3, 8 and 9 are checked, each against its own item type. When findSlotByType
        // returns anything other than -1979, a popup for that item is shown and false is returned;
        // every other level returns true.
        int idx = 0;

        // Check items per level
        if (MainGameCanvas.gameWorld.levelIndex == 3)
        {
            idx = MainGameCanvas.gameWorld.items.findSlotByType(163);
            if (idx != -1979)
            {
                MainGameCanvas.gameWorld.showPopup(TextUtils.getString("35"), 163);
                return false;
            }
        }
        else if (MainGameCanvas.gameWorld.levelIndex == 8)
        {
            idx = MainGameCanvas.gameWorld.items.findSlotByType(151);
            if (idx != -1979)
            {
                MainGameCanvas.gameWorld.showPopup(TextUtils.getString("34"), 151);
                return false;
            }
        }
        else if (MainGameCanvas.gameWorld.levelIndex == 9)
        {
            idx = MainGameCanvas.gameWorld.items.findSlotByType(147);
            if (idx != -1979)
            {
                MainGameCanvas.gameWorld.showPopup(TextUtils.getString("33"), 147);
                return false;
            }
        }

        return true;
    }

    // Go through the door at index
    private void enterDoor(int index)
    {
        // moveState 0 means the door is open. Otherwise moveState 1 to 4 selects the needed slot,
        // so 2 checks slots[1]. The check reads gameWorld.player rather than this.
        boolean canInteract = MainGameCanvas.gameWorld.objects.moveState[index] == 0;

        if (!canInteract)
        {
            canInteract = MainGameCanvas.gameWorld.player.slots[MainGameCanvas.gameWorld.objects.moveState[index] - 1] == 1;
        }

        if (canInteract)
        {
            byte linkId = MainGameCanvas.gameWorld.objects.linkId[index];

            // A nonzero timer means a level change to timer - 1; a zero timer means a teleport to
            // the partner door.
            if (MainGameCanvas.gameWorld.objects.timer[index] != 0)
            {
                this.velX = 0;
                this.velY = 0;
                MainGameCanvas.heldKeys = 0;

                // True when either the current level or the target level is above 10.
                this.levelChanging = MainGameCanvas.gameWorld.levelIndex > 10;
                int targetLevel = MainGameCanvas.gameWorld.objects.timer[index] - 1;

                this.levelChanging = this.levelChanging || targetLevel > 10;

                // Within levels 0 to 10 the exit can be refused. Otherwise levelIndex is set one
                // below the target, so timer 5 gives target 4 and levelIndex 3.
                if (!this.levelChanging)
                {
                    if (!canProceedLevel())
                    {
                        return;
                    }
                    MainGameCanvas.gameWorld.levelIndex = targetLevel - 1;
                    this.exitCountdown = -1;
                    MainGameCanvas.screenState = 6;
                    return;
                }

                // Level transition with save/restore
                MainGameCanvas.screenState = 14;
                // The current level is saved as "l" + index, for example "l12". The target's own
                // save is loaded if one exists; otherwise the level starts fresh. levelChanging is
                // true here, so resumeAt receives false.
                GameMidlet.screen.saveGame("l" + MainGameCanvas.gameWorld.levelIndex);

                String levelName = "l" + targetLevel;
                if (MainGameCanvas.saveExists(levelName))
                {
                    GameMidlet.screen.loadGame(levelName, linkId, false);
                    return;
                }
                else
                {
                    MainGameCanvas.gameWorld.levelIndex = targetLevel;
                    GameMidlet.screen.resumeAt(!this.levelChanging, linkId);
                    MainGameCanvas.screenState = 6;
                    return;
                }
            }
            else
            {
                // findPartner returns -1 when there is no partner, and then nothing moves.
                int partnerIdx = MainGameCanvas.gameWorld.objects.findPartner(index);
                if (partnerIdx != -1)
                {
                    int deltaX = 0;
                    int deltaY = 0;

                    // The player is placed at the partner's horizontal centre and 2 pixels above
                    // its bottom. viewHeight is then set to the camera jump, and updateCamera
                    // eases it back: cameraY 100 to 300 gives viewHeight 200 and a first step of
                    // 20 at centerY 80.
                    int savedCameraY = MainGameCanvas.gameWorld.cameraY;
                    MainGameCanvas.gameWorld.viewHeight = 0;
                    moveTo(
                        (MainGameCanvas.gameWorld.objects.xPos[partnerIdx] + MainGameCanvas.gameWorld.objects.width[partnerIdx] / 2) << 4,
                        (MainGameCanvas.gameWorld.objects.yPos[partnerIdx] + MainGameCanvas.gameWorld.objects.height[partnerIdx] - 2) << 4,
                        false);
                    updateCamera();
                    MainGameCanvas.gameWorld.viewHeight = MainGameCanvas.gameWorld.cameraY - savedCameraY;
                }
            }
        }
        else
        {
            // A locked door without its slot shows a popup and plays a tone.
            MainGameCanvas.gameWorld.showPopup(TextUtils.getString("32"), 140);
            MainGameCanvas.soundManager.playTone(4, 10, 2);
        }

        // Keys are cleared here; the level-change paths that return earlier already cleared them
        // at the start of that branch.
        MainGameCanvas.heldKeys = 0;
    }

    // Handle player input and movement
    private void updateInput()
    {
        // === Horizontal movement and facing ===
        if (this.leftHeld)
        {
            // The first press toward the other side only turns the player; acceleration starts on
            // the next frame it is held.
            if (this.facing == 1)
            {
                // Turn left
                this.facing = 0;
                setAnimState(1);
            }
            else if (this.facing == 0)
            {
                // Accelerate left
                if (this.velX > -44) this.velX -= 9;
                setAnimState(1);
            }
        }
        else if (this.rightHeld)
        {
            if (this.facing == 0)
            {
                // Turn right
                this.facing = 1;
                setAnimState(1);
            }
            else if (this.facing == 1)
            {
                // Accelerate right
                if (this.velX < 44) this.velX += 9;
                setAnimState(1);
            }
        }
        else
        {
            // Decelerate to 0
            if (this.velX < 0)
            {
                // Releasing both directions brakes by 19 per frame: 45, 26, 7, then 0.
                this.velX += 19;
                if (this.velX > 0) this.velX = 0;
            }
            else if (this.velX > 0)
            {
                this.velX -= 19;
                if (this.velX < 0) this.velX = 0;
            }
        }

        // === Jump ===
        if (this.velY < 0 && !this.downHeld)
        {
            // Rising without down held clears any pending jump boost.
            this.jumpTimer = 0;
        }

        if (this.downHeld)
        {
            // On ground, down starts a jump at -80 with jumpTimer 4. It counts down 3, 2, 1, and
            // on the fourth held frame velY is set to -87.
            if (hitWall)
            {
                this.jumpTimer = 4;
                this.velY = -80;
            }

            if (this.jumpTimer > 0)
            {
                if (this.jumpTimer == 1) this.velY = -87;
                this.jumpTimer--;

                if (this.animState == 0)
                {
                    setAnimState(1);
                    this.frame = 0;
                }
            }
        }

        // === Action button ===
        if (this.actionHeld)
        {
            // A sign in range opens a paged message from "/" + subState + ".d", wrapped to the
            // width left after two sprite-sheet heights.
            if (MainGameCanvas.gameWorld.objects.signIndex != -1979)
            {
                MainGameCanvas.messageBox = new PagedText();
                MainGameCanvas.messageBox.setText(
                    "/" + MainGameCanvas.gameWorld.objects.subState[MainGameCanvas.gameWorld.objects.signIndex] + ".d",
                    128 - 2 * GameAssets.spriteSheetHeight, true);
            }

            // findAt returns -1 when no door is at the player's pixel position.
            int doorIndex = MainGameCanvas.gameWorld.objects.findAt(this.tileX, this.tileY);
            if (doorIndex != -1)
            {
                enterDoor(doorIndex);
            }

            // While held, this fires again each time update's countdown has brought hitCooldown
            // back to 0 from 5.
            if (this.hitCooldown == 0)
            {
                this.hitCooldown = 5;
                if (this.animState == 0)
                {
                    setAnimState(1);
                    this.frame = 0;
                }
            }
        }
    }

    // Throw item based on combo and energy
    private void throwItem()
    {
        // Needs comboCount above 5 and positive energy. The shot spawns 11 pixels ahead and 9
        // pixels up. Energy is spent even when spawn returns -1; for example, comboCount 15 with
        // energy 1 falls to the small shot.
        int fireDir = this.facing;

        if (this.comboCount > 5 && this.energy > 0)
        {
            // Spawn projectile at hand position
            int fx = MainGameCanvas.gameWorld.shots.spawn(
                this.tileX + 11 * (this.facing == 0 ? -1 : 1),
                this.tileY - 9, fireDir, 0);

            // Full charge needs exactly 20 and 3 energy, and gives sprite 173 with power 5.
            if (this.comboCount == 20 && this.energy >= 3)
            {
                // Max combo: big shot (cost 3)
                MainGameCanvas.soundManager.playTone(0, 0, 2);
                if (fx != -1)
                {
                    MainGameCanvas.gameWorld.shots.setSprite(fx, GameAssets.sprites[173]);
                    MainGameCanvas.gameWorld.shots.power[fx] = 5;
                }
                useEnergy(3);
            }
            else if (this.comboCount > 10 && this.energy >= 2)
            {
                // Mid combo: medium shot (cost 2)
                MainGameCanvas.soundManager.playTone(0, 0, 2);
                if (fx != -1)
                {
                    MainGameCanvas.gameWorld.shots.setSprite(fx, GameAssets.sprites[172]);
                    MainGameCanvas.gameWorld.shots.power[fx] = 2;
                }
                useEnergy(2);
            }
            else
            {
                // Low combo: small shot (cost 1)
                MainGameCanvas.soundManager.playTone(0, 1, 2);
                if (fx != -1)
                {
                    MainGameCanvas.gameWorld.shots.setSprite(fx, GameAssets.sprites[171]);
                }
                useEnergy(1);
            }
        }
    }

    // Update player state each frame
    public final void update()
    {
        // Runs only in screen states 6 and 22. During the ending only the animation frame
        // advances.
        if (MainGameCanvas.screenState != 6
                && MainGameCanvas.screenState != 22)
        {
            return;
        }

        // Only animate in this state
        if (MainGameCanvas.gameWorld.endingActive)
        {
            if (this.frame < this.frameCount - 1)
            {
                if (this.animState != 1 || this.velX != 0)
                {
                    this.frame++;
                }
                return;
            }
            this.frame = 0;
            return;
        }

        // Read input keys
        this.leftHeld = (MainGameCanvas.heldKeys & 0x00000004) != 0;
        // Each flag tests one bit of the held-key mask: left 0x04, right 0x20, down 0x02, action
        // 0x40, jump 0x100.
        this.rightHeld = (MainGameCanvas.heldKeys & 0x00000020) != 0;
        this.downHeld = (MainGameCanvas.heldKeys & 0x00000002) != 0;
        this.actionHeld = (MainGameCanvas.heldKeys & 0x00000040) != 0;
        this.jumpHeld = (MainGameCanvas.heldKeys & 0x00000100) != 0;

        // Tick all timers
        if (this.invulnTimer > 0) this.invulnTimer--;
        // Timers tick before input, so a cooldown set this frame is first reduced on the next
        // update.
        if (this.hitCooldown > 0) this.hitCooldown--;
        if (this.blinkTimer > 0) this.blinkTimer--;

        // Handle input if alive and not busy
        if (this.lives > 0 && !this.inAction)
        {
            updateInput();
        }

        // Apply gravity when no target is set
        if (this.targetIndex != -1979)
        {
            // On the -1979 comparison branch, downward speed is zeroed and upward speed kept. On
            // the other branch gravity adds 9 while velY is under 44.
            if (this.velY > 0) this.velY = 0;
        }
        else if (this.velY < 44)
        {
            this.velY += 9;
        }

        // Move (with collision) and update camera
        moveToSafe(this.x + this.velX, this.y + this.velY);

        // Check death by falling off bottom
        if (this.tileY - 2 * this.frameHeight > MainGameCanvas.gameWorld.pixelHeight)
        {
            // Falling more than two frame heights below the map costs a life, and the player is
            // moved to the nearest respawn marker without collision. The move happens even when
            // loseLife has switched to game over.
            loseLife();
            int respawnIdx = MainGameCanvas.gameWorld.findNearestRespawnPoint(this.spawnTileX, this.spawnTileY);
            moveTo(
                MainGameCanvas.gameWorld.markerX[respawnIdx] << 4,
                MainGameCanvas.gameWorld.markerY[respawnIdx] << 4,
                false);
            return;
        }

        // Check fatal fall distance
        if (this.fallDistance >= 160)
        {
            // fallDistance is cleared before respawning so the same fall cannot trigger twice.
            this.fallDistance = 0;
            loseLife();
            int respawnIdx = MainGameCanvas.gameWorld.findNearestRespawnPoint(this.spawnTileX, this.spawnTileY);
            moveTo(
                MainGameCanvas.gameWorld.markerX[respawnIdx] << 4,
                MainGameCanvas.gameWorld.markerY[respawnIdx] << 4,
                false);
            return;
        }

        // Advance frame animation
        this.frameCount = 1;
        // Unmapped states get one frame, so frame stays at 0.
        switch (this.animState)
        {
        case 0:
        case 3:
            this.frameCount = 10;
            break;
        case 1:
            this.frameCount = 12;
            break;
        case 4:
            this.frameCount = 8;
            break;
        }

        if (this.frame < this.frameCount - 1)
        {
            // The walk animation (state 1) holds its frame while velX is 0.
            if (this.animState != 1 || this.velX != 0)
            {
                this.frame++;
            }
        }
        else
        {
            this.frame = 0;
        }

        // === Combo / attack state machine ===
        if (this.comboCount > 0 && !this.inAction)
        {
            // Accumulating combo
            if (this.comboCount < 20 && this.jumpHeld && this.energy > -1)
            {
                // Charging needs jump held, energy above -1 and a count under 20. Each frame adds
                // one and sprays sparks 8 pixels behind the player.
                this.comboCount++;
                int spriteDir = this.facing == 1 ? -1 : 1;
                MainGameCanvas.gameWorld.spawnSparkShower(
                    this.tileX + 8 * spriteDir,
                    this.tileY, 5, false);
            }

            // Fire when jump released
            if (!this.jumpHeld)
            {
                // Releasing jump starts the fire animation at frame 0.
                setAnimState(4);
                this.inAction = true;
                this.frame = 0;
            }
        }
        else if (this.inAction)
        {
            // Executing attack
            if ((this.frame == 2 || this.frame == 3) && this.stunTimer > 0)
            {
                // The frame already advanced earlier in this update; the return only skips the
                // throw and the end check.
                this.stunTimer--;
                return;
            }

            if (this.frame == 3)
            {
                throwItem();
            }

            // Frame 0 was set when firing began, and the advance step moves it to 1 before this
            // check, so the action ends only when the 8-frame animation wraps.
            if (this.frame == 0)
            {
                this.comboCount = 0;
                this.inAction = false;

                if (this.animState == 4)
                {
                    setAnimState(0);
                }
            }
            return;
        }
        else if (this.jumpHeld)
        {
            // Start new combo
            this.frame = 0;
            this.inAction = false;
            this.comboCount = 1;
            return;
        }

        // Return to idle when stopped moving
        if (this.animState != 0 && this.velX == 0
                && this.hitWall && !this.inAction)
        {
            // Returns to idle only when stopped, grounded by the last move and not firing.
            setAnimState(0);
            this.frame = 0;
        }
    }

    // Render player sprite, combo effects, and shake effects
    public final void render(Graphics g)
    {
        // Invulnerability blink
        if (this.invulnTimer % 2 == 1) return;

        // Compute animation frame
        int spriteFrame = 0;
        // State 0 shows sprite frames 0 and 1, state 1 shows frames 0 to 5, state 4 shows frames 0
        // to 3, and state 3 always shows frame 0.
        switch (this.animState)
        {
        case 0:
            spriteFrame = this.frame / 5;
            break;
        case 1:
        case 4:
            spriteFrame = this.frame / 2;
            break;
        }

        // Set sprite transform based on facing
        if (this.facing == 1)
        {
            this.sprite.setTransform(0); // Sprite.TRANS_NONE
        }
        else
        {
            this.sprite.setTransform(2); // Sprite.TRANS_MIRROR
        }

        // Screen position (world to screen)
        int screenX = this.tileX - MainGameCanvas.gameWorld.cameraX - this.halfWidth;
        // The sprite bottom sits 4 pixels below the feet row and is shifted down by the HUD
        // offset.
        int screenY = this.tileY - MainGameCanvas.gameWorld.cameraY - this.frameHeight + 4 + MainGameCanvas.gameWorld.hudOffsetY;

        // Offset for attack
        int offsetX = 0;
        if (this.inAction)
        {
            // During an action the sprite shifts 17 pixels forward, and the overlays drawn from
            // screenX shift with it.
            offsetX = 17 * (this.facing == 0 ? -1 : 1);
        }

        screenX += offsetX;

        this.sprite.setFrame(spriteFrame);
        this.sprite.setPosition(screenX, screenY);
        this.sprite.paint(g);

        // Draw combo effect
        if (!this.inAction && this.comboCount > 5 && this.energy > 0)
        {
            // Uses the same tier tests as throwItem, so the sprite shown while charging matches
            // the shot fired.
            Sprite comboSprite = null;
            if (this.comboCount == 20 && this.energy >= 3)
            {
                comboSprite = GameAssets.sprites[173];
            }
            else if (this.comboCount > 10 && this.energy >= 2)
            {
                comboSprite = GameAssets.sprites[172];
            }
            else
            {
                comboSprite = GameAssets.sprites[171];
            }

            // Facing left, the effect aligns with the sprite's right edge; facing right, it starts
            // 2 pixels to the left. Both add MathUtil.random(3) jitter.
            int effectX = screenX;
            effectX += (this.facing == 0
                ? this.frameWidth + 2 - comboSprite.getWidth()
                : -2) + MathUtil.random(3);

            int effectY = screenY + (9 + MathUtil.random(3));
            comboSprite.setPosition(effectX, effectY);
            comboSprite.paint(g);
        }

        // Flicker blink counter
        if (this.blinkPhase < 10)
        {
            this.blinkPhase++;
        }
        else
        {
            this.blinkPhase = -10;
        }

        // Draw shake effect crosses
        if (this.shakeTimer > 0)
        {
            // The offset swings from 0 to 5 pixels, and a negative blinkPhase switches each of the
            // five pieces to its alternate frame.
            int blinkOffset = Math.abs(this.blinkPhase / 2);
            boolean flip = this.blinkPhase < 0;

            // Frame indices for cross effect elements
            GameAssets.sprite213.setFrame(flip ? 0 : 7);
            GameAssets.sprite213.setPosition(screenX - this.halfWidth - blinkOffset, screenY + this.halfHeight);
            GameAssets.sprite213.paint(g);

            GameAssets.sprite213.setFrame(flip ? 14 : 12);
            GameAssets.sprite213.setPosition(
                screenX - this.halfWidth - blinkOffset,
                screenY - GameAssets.sprite213Height - blinkOffset);
            GameAssets.sprite213.paint(g);

            GameAssets.sprite213.setFrame(flip ? 1 : 9);
            GameAssets.sprite213.setPosition(screenX + this.frameWidth + blinkOffset, screenY + this.halfHeight);
            GameAssets.sprite213.paint(g);

            GameAssets.sprite213.setFrame(flip ? 15 : 13);
            GameAssets.sprite213.setPosition(
                screenX + this.frameWidth + blinkOffset,
                screenY - GameAssets.sprite213Height - blinkOffset);
            GameAssets.sprite213.paint(g);

            GameAssets.sprite213.setFrame(flip ? 2 : 6);
            GameAssets.sprite213.setPosition(
                screenX + GameAssets.sprite213Width / 2,
                screenY - GameAssets.sprite213Height - blinkOffset);
            GameAssets.sprite213.paint(g);

            // Counts down only on frames that draw, by 35 each time.
            this.shakeTimer -= 35;
        }

        // Draw additional vertical flash
        if (this.flashTimer > 0)
        {
            int blinkOffset = Math.abs(this.blinkPhase / 2);
            boolean flip = this.blinkPhase < 0;

            GameAssets.sprite213.setFrame(flip ? 3 : 8);
            GameAssets.sprite213.setPosition(
                screenX + GameAssets.sprite213Width / 2,
                screenY - GameAssets.sprite213Height - blinkOffset);
            GameAssets.sprite213.paint(g);

            // Decreases by 35 per drawn frame, the same as shakeTimer.
            this.flashTimer -= 35;
        }
    }
}
