/*
 * Runs one level of the game: it loads the level's tile layers, collision map and placed markers,
 * enemies, items and objects from a resource, then steps that world each update and draws its
 * effects. Several fixed-size pools sit side by side: flying reward bombs, short-lived sparks,
 * grouped updraft particles, secret and respawn markers, and sliding popup messages. Each pool
 * marks a free slot with a sentinel (-1979, or -1 for bombs) that spawn methods search for and
 * that update or draw code writes back when an entry expires. Bombs and sparks are advanced inside
 * their draw methods, not in update(), so those draw calls must run once per frame. startLevel()
 * must clear the pools before loadLevel() fills them, and release() leaves the instance unusable.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class LevelManager {
    // Pooled arrays use -1979 to mark an unused slot.
    public int[] sparkX = new int[100];
    public int[] sparkY = new int[100];
    public int[] sparkVelX = new int[100];
    public int[] sparkVelY = new int[100];
    public int[] sparkAccelX = new int[100];
    public int[] sparkAccelY = new int[100];
    public int[] sparkColor = new int[100];
    /**
     * Size is in pixels and is both the square's side and twice the offset that centres it on the
     * spark's position.
     */
    public int[] sparkSize = new int[100];
    /**
     * Remaining frames; drawSparks frees the slot on the first draw that finds this at or below
     * zero.
     */
    public int[] sparkLife = new int[100];
    public Sprite[] sparkSprite = new Sprite[100];
    public int[] sparkFrame = new int[100];
    /**
     * True means the position is already in screen coordinates and the camera offset is not
     * subtracted when drawing.
     */
    public boolean[] sparkScreenSpace = new boolean[100];
    public int[] bombX = new int[10];
    public int[] bombY = new int[10];
    public int[] bombTimer = new int[10];
    /**
     * Unlike the other pools, a bomb slot is free when this holds -1; otherwise it is the distance
     * travelled so far from the start point.
     */
    public int[] bombProgress = new int[10];
    /**
     * Distance added to bombProgress on each draw, at least 1.
     */
    public int[] bombStep = new int[10];
    public int[] bombDistance = new int[10];
    public int[] bombType = new int[10];
    public int[] bombArg = new int[10];
    /**
     * Spark colours picked at random by spawnSparkShower.
     */
    public final int[] flashColors = new int[]{0xFFE9C9, 0xFDC483, 0xF06F07};
    /**
     * A group's particles are drawn only while its entry here differs from -1979.
     */
    public int[] updraftUsed = new int[10];
    /**
     * Ten particle groups of twenty particles each; a particle is free when its hpBarX entry is
     * -1979.
     */
    public int[][] hpBarX = new int[10][20];
    public int[][] hpBarY = new int[10][20];
    public int[][] hpBarVelX = new int[10][20];
    public int[][] hpBarVelY = new int[10][20];
    public int[][] hpBarAccelX = new int[10][20];
    public int[][] hpBarAccelY = new int[10][20];
    public int[][] hpBarLife = new int[10][20];
    public int[] markerX = new int[50];
    public int[] markerY = new int[50];
    /**
     * Per marker: 666 marks a respawn point, any other positive value is a secret's remaining
     * hits, and 0 a finished secret.
     */
    public int[] markerHits = new int[50];
    /**
     * Sparkle cycle: -1979 means pick a new delay, negative values count up to 0, then 0 to 8
     * select the sprite frame.
     */
    public int[] markerSparkle = new int[50];
    /**
     * Popup phase: -1979 free, 0 sliding in, 1 holding, 2 sliding out.
     */
    public int[] popupState = new int[3];
    public int[] popupFrame = new int[3];
    public long[] popupTimer = new long[3];
    public int[] popupY = new int[3];
    /**
     * -1 means the text width is not yet measured; drawPopups measures it with the current font.
     */
    public int[] popupWidth = new int[3];
    public int[] popupId = new int[3];
    public String[] popupText = new String[3];
    // Slide-in amount per animation frame, in percent of the popup width.
    public final int[] popupOffsets = new int[]{0, 5, 12, 25, 45, 83, 112, 95, 105, 100};
    public int mapCols;
    public int mapRows;
    /**
     * Collision map indexed [column][row], one byte per 16-pixel tile.
     */
    public byte[][] mapTiles = null;
    /**
     * Static, so the layers belong to the class rather than to one LevelManager and are replaced
     * on each load.
     */
    public static LayerManager layerManager;
    public static TiledLayer backLayer;
    public static TiledLayer frontLayer;
    public int levelIndex;
    public int levelWidth;
    public int levelHeight;
    public int pixelWidth;
    public int pixelHeight;
    public int timeLeft;
    public boolean dirtyFlag;
    public int cameraX;
    public int viewWidth;
    public int cameraY;
    public int viewHeight;
    /**
     * Vertical shift added to drawn positions; startLevel sets it to the height of
     * GameAssets.ssbbHeight.
     */
    public int hudOffsetY = 0;
    public int backgroundColor;
    public boolean endingActive = false;
    /**
     * Grows by 35 per update while the ending runs; thresholds at 500, 1250, 2500 and 3500 trigger
     * its steps.
     */
    public int endingTimer = 0;
    public PlayerActor player = new PlayerActor();
    public EnemyPool enemies;
    public EntityPool objects;
    public ItemManager items;
    public EntityPool2 shots = new EntityPool2();

    /**
     * Takes the highest free slot; returns -1 when all ten are busy. The end point only sets the
     * travel distance, because drawBombs moves the bomb outward from the start at an angle taken
     * from bombTimer, not toward the end point.
     */
    public final int spawnBomb(int type, int arg, int startX, int startY,
                         int endX, int endY) {
        int i;

        for (i = bombProgress.length - 1; i >= 0; i--) {
            if (bombProgress[i] == -1) {
                break;
            }
        }
        if (i < 0) {
            return -1;
        }
        int dx = startX - endX;
        int dy = startY - endY;
        bombType[i] = type;
        bombArg[i] = arg;
        bombX[i] = startX;
        bombY[i] = startY;
        // Squared terms are ints, so very distant points can overflow before the root is taken.
        bombDistance[i] = MathUtil.sqrt((dx * dx) + (dy * dy));
        // The path is covered in about 22 steps: for a distance of 50 the step is 50/22 = 2,
        // progress runs 0, 2, ..., 50 over 25 draws and the 26th draw delivers the reward. A
        // distance under 22 gives 0, which is raised to 1.
        bombStep[i] = bombDistance[i] / 22;
        if (bombStep[i] < 1) {
            bombStep[i] = 1;
        }
        bombTimer[i] = 0;
        bombProgress[i] = 0;
        return i;
    }

    /**
     * Advances one step, or once progress reaches the distance delivers the reward by type and
     * frees the slot. Type 0 sets player slot bombArg to 1, type 2 adds bombArg lives, type 1 adds
     * bombArg coins, and type 3 only frees the slot.
     */
    private void detonateBomb(int i) {
        if (bombProgress[i] < bombDistance[i]) {
            bombProgress[i] += bombStep[i];
        } else {
            if (bombType[i] == 0) {
                MainGameCanvas.gameWorld.player.slots[bombArg[i]] = 1;
                // Marks the world as changed after the player's slots or lives are altered.
                MainGameCanvas.gameWorld.dirtyFlag = true;
            }
            if (bombType[i] == 2) {
                MainGameCanvas.gameWorld.player.lives += bombArg[i];
                MainGameCanvas.gameWorld.dirtyFlag = true;
            }
            if (bombType[i] == 1) {
                MainGameCanvas.gameWorld.player.addCoins(bombArg[i]);
            }
            bombProgress[i] = -1;
        }
    }

    /**
     * Finishes every bomb still in flight at once: setting progress to the full distance makes
     * detonateBomb take its reward branch instead of stepping.
     */
    public final void resetBombs() {
        for (int i = bombProgress.length - 1; i >= 0; i--) {
            if (bombProgress[i] != -1) {
                bombProgress[i] = bombDistance[i];
                detonateBomb(i);
            }
        }
    }

    /**
     * Both moves and draws each live bomb, so skipping a frame stalls bombs and calling twice
     * doubles their speed.
     */
    public final void drawBombs(Graphics graphics) {
        int x;
        int y;

        for (int i = bombProgress.length - 1; i >= 0; i--) {
            if (bombProgress[i] != -1) {
                // Type 3 turns slowly backward by one angle unit per frame; all other types spin
                // forward by ten.
                if (bombType[i] == 3) {
                    bombTimer[i] = bombTimer[i] - 1;
                } else {
                    bombTimer[i] += 10;
                }
                // Offset is cos or sin of the angle times the travelled distance, shifted right by
                // 8 bits, which divides the product by 256.
                x = bombX[i] + ((MathUtil.cos(bombTimer[i]) * bombProgress[i])
                                >> 8);
                y = bombY[i] + ((MathUtil.sin(bombTimer[i]) * bombProgress[i])
                                >> 8);
                // Every bomb leaves a trail in screen space, so bomb coordinates are screen
                // coordinates, not world ones.
                spawnSpriteBurst(x, y, 0xF3E35D, 12, GameAssets.sprites[205], true);
                if (bombType[i] == 3) {
                    graphics.drawImage(GameAssets.images[bombArg[i]], x, y, Graphics.TOP | Graphics.HCENTER);
                }
                detonateBomb(i);
            }
        }
    }

    /**
     * Frees all bombs and sparks; spawnSpark only reuses a slot whose sparkX is -1979, so the
     * clear must leave that value.
     */
    private void clearSparks() {
        for (int i = bombProgress.length - 1; i >= 0; i--) {
            bombProgress[i] = -1;
        }
        MainGameCanvas.clearInts(sparkX);
        MainGameCanvas.clearObjects(sparkSprite);
        MathUtil.releaseResources();
    }

    /**
     * Takes the highest free slot and returns its index, or -1 when all 100 are in use. The sprite
     * and frame are reset so a reused slot does not keep an earlier sprite; callers set them after
     * this returns.
     */
    public final int spawnSpark(int x, int y, int velX, int velY,
                          int accelX, int accelY, int size, int color,
                          boolean screenSpace) {
        int i;

        for (i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] == -1979) {
                sparkSprite[i] = null;
                sparkFrame[i] = 0;
                sparkX[i] = x;
                sparkY[i] = y;
                sparkVelX[i] = velX;
                sparkVelY[i] = velY;
                sparkAccelX[i] = accelX;
                sparkAccelY[i] = accelY;
                sparkSize[i] = size;
                sparkColor[i] = color;
                sparkScreenSpace[i] = screenSpace;
                // Lifetime is 3 plus a random amount.
                sparkLife[i] = 3 + MathUtil.random(3);
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves, ages and paints every live spark. A spark whose life is already zero is freed without
     * being drawn, so a spark is painted once per remaining life frame.
     */
    public final void drawSparks(Graphics graphics, boolean screenSpace) {
        int half;
        int drawX;
        int drawY;

        for (int i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] != -1979) {
                if (sparkLife[i] <= 0) {
                    sparkX[i] = -1979;
                } else {
                    sparkLife[i]--;
                    // Velocity is in tenths of a pixel and integer division truncates toward zero,
                    // so a velocity of 16 moves 1 pixel and any velocity from -9 to 9 moves
                    // nothing until acceleration grows it.
                    sparkX[i] += sparkVelX[i] / 10;
                    sparkY[i] += sparkVelY[i] / 10;
                    sparkVelX[i] += sparkAccelX[i];
                    sparkVelY[i] += sparkAccelY[i];
                    half = sparkSize[i] / 2;
                    drawX = sparkX[i];
                    drawY = sparkY[i];
                    // The camera is subtracted only when neither the spark nor the caller asks for
                    // screen space.
                    if (sparkScreenSpace[i] != true && screenSpace != true) {
                        drawX -= MainGameCanvas.gameWorld.cameraX;
                        drawY -= MainGameCanvas.gameWorld.cameraY;
                    }
                    if (sparkSprite[i] != null) {
                        // A sprite is placed half a size down and right, while a square is centred
                        // by going half a size up and left.
                        sparkSprite[i].setPosition(drawX + half, drawY + half
                                                   + MainGameCanvas.gameWorld.hudOffsetY);
                        sparkSprite[i].setFrame(sparkFrame[i]);
                        sparkSprite[i].paint(graphics);
                    } else {
                        drawY += MainGameCanvas.gameWorld.hudOffsetY;
                        graphics.setColor(sparkColor[i]);
                        graphics.fillRect(drawX - half,
                                          drawY - half, sparkSize[i],
                                          sparkSize[i]);
                    }
                }
            }
        }
    }

    public final void drawWorldSparks(Graphics graphics) {
        drawSparks(graphics, false);
    }

    /**
     * Emits up to count sparks with random velocities in steps of 8; it stops at the first failed
     * spawn, since a full pool will refuse the rest too.
     */
    public final void spawnSpriteBurst(
            int x, int y, int color, int count, Sprite sprite,
            boolean screenSpace) {
        int dx;
        int dy;

        for (int i = count - 1; i >= 0; i--) {
            dx = MathUtil.randomOffset(4) * 8;
            dy = MathUtil.randomOffset(4) * 8;
            int slot = spawnSpark(x, y, dx, dy,
                                  (dx <= 0 ? -1 : 1), (dy <= 0 ? -1 : 1),
                                  1 + MathUtil.random(2), color,
                                  screenSpace);
            if (slot == -1) {
                return;
            }
            if (sprite != null) {
                sparkSprite[slot] = sprite;
                // Gives each spark a random frame of the shared sprite.
                sparkFrame[slot] =
                        MathUtil.random(sparkSprite[slot].getRawFrameCount());
            }
        }
    }

    /**
     * Sparks that stay where they spawn, scattered by a random offset around the point, with a
     * shorter life than spawnSpark gives.
     */
    public final void spawnSmokeBurst(
            int x, int y, int color, int count, Sprite sprite,
            boolean screenSpace) {
        for (int i = count - 1; i >= 0; i--) {
            int slot =
                    spawnSpark(x + MathUtil.randomOffset(6), y + MathUtil.randomOffset(4), 0, 0, 0, 0,
                               1 + MathUtil.random(2), color, screenSpace);
            if (slot == -1) {
                return;
            }
            // Overrides the lifetime spawnSpark chose.
            sparkLife[slot] = 2 + MathUtil.random(3);
            if (sprite != null) {
                sparkSprite[slot] = sprite;
                sparkFrame[slot] =
                        MathUtil.random(sparkSprite[slot].getRawFrameCount());
            }
        }
    }

    /**
     * Like spawnSpriteBurst but slower (velocity steps of 3), single-pixel and without a sprite;
     * spawns refused by a full pool are ignored.
     */
    public final void spawnDebris(int x, int y, int color, int count,
                                boolean screenSpace) {
        for (int i = count - 1; i >= 0; i--) {
            int dx = MathUtil.randomOffset(4) * 3;
            int dy = MathUtil.randomOffset(4) * 3;
            spawnSpark(x, y, dx, dy, (dx <= 0 ? -1 : 1),
                       (dy <= 0 ? -1 : 1), 1, color,
                       screenSpace);
        }
    }

    /**
     * Sparks thrown upward that fall back: vertical speed starts negative and the fixed +3
     * acceleration pulls it downward over each frame.
     */
    public final void spawnSparkShower(int x, int y, int count,
                                    boolean screenSpace) {
        for (int i = count - 1; i >= 0; i--) {
            int dx = MathUtil.randomOffset(4) * 5;
            // A zero horizontal speed is replaced by 1 or -1 so no spark rises straight up.
            if (dx == 0) {
                dx = MathUtil.random(10) > 5 ? 1 : -1;
            }
            int dy = -((MathUtil.random(3) + 2) * 8);
            spawnSpark(x + MathUtil.randomOffset(3), y + MathUtil.randomOffset(3), dx, dy,
                       (dx <= 0 ? -1 : 1), 3, MathUtil.random(2) + 1,
                       flashColors[MathUtil.random(3)], screenSpace);
        }
    }

    /**
     * Frees every updraft group and particle by clearing the arrays whose -1979 entries mark free
     * slots.
     */
    private void clearUpdraftParticles() {
        MainGameCanvas.clearInts(updraftUsed);
        for (int i = hpBarX.length - 1; i >= 0; i--) {
            MainGameCanvas.clearInts(hpBarX[i]);
        }
        MathUtil.releaseResources();
    }

    /**
     * Same slot search and lifetime rule as spawnSpark, within one group's twenty slots; returns
     * -1 when the group is full.
     */
    public final int spawnUpdraftParticle(int group, int x, int y, int velX, int velY,
                          int accelX, int accelY) {
        for (int i = hpBarX[group].length - 1; i >= 0; i--) {
            if (hpBarX[group][i] == -1979) {
                hpBarX[group][i] = x;
                hpBarY[group][i] = y;
                hpBarVelX[group][i] = velX;
                hpBarVelY[group][i] = velY;
                hpBarAccelX[group][i] = accelX;
                hpBarAccelY[group][i] = accelY;
                hpBarLife[group][i] = 3 + MathUtil.random(3);
                return i;
            }
        }
        return -1;
    }

    /**
     * Ages and moves one group's particles with the same tenth-of-a-pixel motion as sparks, but
     * draws nothing; drawing is in drawUpdraftParticles.
     */
    public final void updateUpdraftParticles(int group) {
        for (int i = hpBarX[group].length - 1; i >= 0; i--) {
            if (hpBarX[group][i] != -1979) {
                if (hpBarLife[group][i] <= 0) {
                    hpBarX[group][i] = -1979;
                } else {
                    hpBarLife[group][i]--;
                    hpBarX[group][i] += hpBarVelX[group][i] / 10;
                    hpBarY[group][i] += hpBarVelY[group][i] / 10;
                    hpBarVelX[group][i] += hpBarAccelX[group][i];
                    hpBarVelY[group][i] += hpBarAccelY[group][i];
                }
            }
        }
    }

    /**
     * Draws every live particle of each enabled group with one shared sprite, choosing a frame by
     * remaining life: below 4 gives frame 3, below 8 frame 2, below 12 frame 1, otherwise frame 0.
     */
    public final void drawUpdraftParticles(Graphics graphics) {
        for (int group = hpBarX.length - 1; group >= 0; group--) {
            if (updraftUsed[group] != -1979) {
                for (int i = hpBarX[group].length - 1; i >= 0; i--) {
                    if (hpBarX[group][i] != -1979) {
                        // Only the camera is subtracted here; hudOffsetY is not added.
                        int screenY = hpBarY[group][i] - MainGameCanvas.gameWorld.cameraY;
                        if (hpBarLife[group][i] < 4) {
                            GameAssets.sprites[176].setFrame(3);
                        } else if (hpBarLife[group][i] < 8) {
                            GameAssets.sprites[176].setFrame(2);
                        } else if (hpBarLife[group][i] < 12) {
                            GameAssets.sprites[176].setFrame(1);
                        } else {
                            GameAssets.sprites[176].setFrame(0);
                        }
                        GameAssets.sprites[176].setPosition(hpBarX[group][i] -
                                                 MainGameCanvas.gameWorld.cameraX, screenY);
                        GameAssets.sprites[176].paint(graphics);
                    }
                }
            }
        }
    }

    /**
     * Tests whether the attacking player reaches secret i and, if so, takes one hit from it. The
     * reach point is 17 pixels ahead in the facing direction (facing 0 is left). It must lie
     * within two thirds of the frame width plus 8 pixels horizontally (24 pixels for a frame width
     * of 24), and the player must be 0 to 16 pixels below the marker.
     */
    private void hitSecret(int i) {
        int playerX = MainGameCanvas.gameWorld.player.tileX;
        int playerY = MainGameCanvas.gameWorld.player.tileY;
        playerX += 17 * (MainGameCanvas.gameWorld.player.facing == 0 ? -1 : 1);
        if (Math.abs(playerX - markerX[i]) >
                (MainGameCanvas.gameWorld.player.frameWidth / 3 * 2) + 8) {
            return;
        }
        int dy = playerY - markerY[i];
        if (dy < 0) {
            return;
        }
        if (dy > 16) {
            return;
        }
        MainGameCanvas.soundManager.playTone(0, 9, 2);
        // Each hit drops an item of type 0 at the marker.
        MainGameCanvas.gameWorld.items.spawnItem(markerX[i], markerY[i], 0);
        markerHits[i]--;
        // The secret counts as found only on the hit that brings its count to zero; drawSecrets
        // stops calling this once it is zero.
        if (markerHits[i] == 0) {
            MainGameCanvas.gameWorld.player.secretsFound++;
        }
        // Stuns the player briefly after each hit.
        MainGameCanvas.gameWorld.player.stunTimer = 2;
    }

    /**
     * Returns the index of the closest marker whose hit value is 666, or -1 if none lies closer
     * than the level's pixel width. The strict comparison keeps the first of equal distances,
     * which is the higher index because the scan runs downward.
     */
    public final int findNearestRespawnPoint(int originX, int originY) {
        int bestIndex = -1;
        int bestDistance = MainGameCanvas.gameWorld.pixelWidth;
        for (int i = markerX.length - 1; i >= 0; i--) {
            if (markerX[i] != -1979) {
                if (markerHits[i] == 666) {
                    int dx = Math.abs(originX - markerX[i]);
                    int dy = Math.abs(originY - markerY[i]);
                    int distance = MathUtil.sqrt((dx * dx) + (dy * dy));
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = i;
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * Handles both secret hits and the sparkle effect for markers that still have hits left and
     * are not respawn points.
     */
    public final void drawSecrets(Graphics graphics) {
        Sprite sprite = GameAssets.sprites[175];
        graphics.setColor(0xFFFF00);
        for (int i = markerX.length - 1; i >= 0; i--) {
            if (markerX[i] != -1979) {
                if (markerHits[i] > 0) {
                    if (markerHits[i] != 666) {
                        boolean onScreen = MainGameCanvas.isOnScreen(markerX[i] - 8, markerY[i] - 8, 16, 16);
                        if (onScreen) {
                            if (MainGameCanvas.gameWorld.player.attacking) {
                                hitSecret(i);
                            }
                        }
                        if (markerSparkle[i] == -1979) {
                            // Rolls a random negative delay; when the first random part is 0 the
                            // delay is 0 and the sparkle starts on the next draw.
                            markerSparkle[i] = -MathUtil.random(20) * (MathUtil.random(5) + 5);
                        } else if (markerSparkle[i] < 0) {
                            markerSparkle[i]++;
                        } else if (onScreen) {
                            // Sparkle values 0 to 8 map through /3 to frames 0, 1, 2, so each
                            // frame shows for three draws; at 9 the slot returns to -1979 and a
                            // new delay is rolled.
                            if (markerSparkle[i] < 9) {
                                sprite.setPosition(markerX[i] - MainGameCanvas.gameWorld.cameraX,
                                                   markerY[i] - MainGameCanvas.gameWorld.cameraY +
                                                   MainGameCanvas.gameWorld.hudOffsetY);
                                sprite.setFrame(markerSparkle[i] / 3);
                                sprite.paint(graphics);
                                markerSparkle[i]++;
                            } else {
                                markerSparkle[i] = -1979;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the fifty hit counts from the highest index down; loadMarkerHits reads in the same
     * order, so the two must stay in step. Write errors are ignored.
     */
    public final void saveMarkerHits(DataOutputStream dataOut) {
        try {
            for (int i = markerHits.length - 1; i >= 0; i--) {
                dataOut.writeInt(markerHits[i]);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * If the stream ends early, entries already read keep their new values and the rest keep their
     * old ones.
     */
    public final void loadMarkerHits(DataInputStream dataIn) {
        try {
            for (int i = markerHits.length - 1; i >= 0; i--) {
                markerHits[i] = dataIn.readInt();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores a popup whose id is already showing, or when all three slots are busy. Slot 2 sits
     * at y 25 and each lower slot one frame height further down.
     */
    public final void showPopup(String text, int id) {
        if (MainGameCanvas.containsInt(popupId, id)) {
            return;
        }
        int i;

        for (i = popupState.length - 1; i >= 0; i--) {
            if (popupState[i] == -1979) {
                break;
            }
        }
        if (i < 0) {
            return;
        }
        popupY[i] = 25 + ((2 - i) * GameAssets.smallFrameHeight);
        popupId[i] = id;
        popupText[i] = text;
        // Width is measured later in drawPopups, which has the font needed to measure the text.
        popupWidth[i] = -1;
        popupState[i] = 0;
        // Hold time: dropping 35 per update, 800 takes 23 updates to go below zero, and the 24th
        // starts the slide-out.
        popupTimer[i] = 800L;
        popupFrame[i] = 0;
    }

    /**
     * Steps each popup's state machine: frame 0 up to 9 to slide in, the hold countdown, then back
     * down to frame 0 to slide out, after which the slot and its id are freed so the same id can
     * show again.
     */
    private void updatePopups() {
        for (int i = popupState.length - 1; i >= 0; i--) {
            if (popupState[i] != -1979) {
                if (popupState[i] == 0) {
                    if (popupFrame[i] < popupOffsets.length - 1) {
                        popupFrame[i]++;
                    } else {
                        popupState[i] = 1;
                    }
                } else if (popupState[i] == 1) {
                    if (popupTimer[i] > 0L) {
                        popupTimer[i] = popupTimer[i] - 35L;
                    } else {
                        popupState[i] = 2;
                    }
                } else if (popupState[i] == 2) {
                    if (popupFrame[i] > 0) {
                        popupFrame[i]--;
                    } else {
                        popupState[i] = -1979;
                        popupId[i] = -1979;
                    }
                }
            }
        }
    }

    /**
     * Clip is a 128 by 128 area starting below the HUD offset.
     */
    public final void drawPopups(Graphics graphics) {
        graphics.setClip(0, 0 + MainGameCanvas.gameWorld.hudOffsetY, 128, 128);
        for (int i = popupState.length - 1; i >= 0; i--) {
            if (popupState[i] != -1979) {
                int frameWidth = GameAssets.smallFrameWidth;
                int frameHeight = GameAssets.smallFrameHeight;
                if (popupWidth[i] == -1) {
                    popupWidth[i] = graphics.getFont().stringWidth(
                            popupText[i]) + (frameWidth * 4);
                }
                // The popup starts a full width off the left edge and slides right by the offset
                // percentage. Shifting left by 4 keeps sixteenths of the width/100 ratio. For
                // width 100: 1600/100 = 16; with offset 112, 16*112 = 1792 and >>4 gives 112, so x
                // = 12, overshooting before frames 95, 105 and 100 settle it at x = 0.
                int x = -(popupWidth[i]) + ((((popupWidth[i] << 4) / 100) *
                                             popupOffsets[popupFrame[i]]) >> 4);
                int y = popupY[i];
                // Body is drawn as a dark fill, a lighter inset fill, a one-pixel highlight and a
                // black outline, inset 9 pixels so the end caps drawn next cover the ends.
                graphics.setColor(0x533825);
                graphics.fillRect(x + 9, y + 3, popupWidth[i] - 18,
                                 frameHeight - 6);
                graphics.setColor(0x744C34);
                graphics.fillRect(x + 9, y + 4, popupWidth[i] - 18,
                                 frameHeight - 8);
                graphics.setColor(0x996B51);
                graphics.fillRect(x + 9, y + 3, popupWidth[i] - 18, 1);
                graphics.setColor(0x000000);
                graphics.drawRect(x + 9, y + 2, popupWidth[i] - 18,
                                 frameHeight - 5);
                GameAssets.smallFrameSprite.setFrame(0);
                GameAssets.smallFrameSprite.setPosition(x, y);
                GameAssets.smallFrameSprite.paint(graphics);
                GameAssets.smallFrameSprite.setFrame(1);
                GameAssets.smallFrameSprite.setPosition(x + popupWidth[i] -
                                                 GameAssets.smallFrameWidth, y);
                GameAssets.smallFrameSprite.paint(graphics);
                graphics.setColor(0xF3BD63);
                // Text starts two frame widths in and is centred vertically in the frame height.
                graphics.drawString(popupText[i], x + (frameWidth * 2), y +
                                    ((frameHeight -
                                      graphics.getFont().getHeight()) / 2),
                                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Rounds a pixel size to the nearest tile count: (w + 8) / 16. loadLevel passes whole tiles,
     * so levelWidth*16 gives back exactly levelWidth columns.
     */
    private void initMap(int width, int height) {
        pixelWidth = width;
        pixelHeight = height;
        mapCols = (pixelWidth + 8) / 16;
        mapRows = (pixelHeight + 8) / 16;
        mapTiles = new byte[mapCols][mapRows];
    }

    /**
     * Writes outside the map are silently dropped.
     */
    private void setMapTile(int col, int row, byte tile) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= mapCols) {
            return;
        }
        if (row >= mapRows) {
            return;
        }
        mapTiles[col][row] = tile;
    }

    /**
     * Outside the map, columns to the left or right and rows above return 0x01, while rows below
     * the bottom return 0x00.
     */
    public final byte tileAt(int col, int row) {
        if (col < 0) {
            return 0x01;
        }
        if (row < 0) {
            return 0x01;
        }
        if (col >= mapCols) {
            return 0x01;
        }
        if (row >= mapRows) {
            return 0x00;
        }
        return mapTiles[col][row];
    }

    /**
     * Same rules as tileAt after dividing by 16. Division truncates toward zero, so pixels -1 to
     * -15 fall in column or row 0 and only -16 and beyond count as outside.
     */
    public final byte tileAtPixel(int pixelX, int pixelY) {
        int col = pixelX / 16;
        int row = pixelY / 16;

        if (col < 0) {
            return 0x01;
        }
        if (row < 0) {
            return 0x01;
        }
        if (col >= mapCols) {
            return 0x01;
        }
        if (row >= mapRows) {
            return 0x00;
        }
        return mapTiles[col][row];
    }

    /**
     * Reads resource "/<levelNum>.b" as big-endian data. Any read error is swallowed, leaving the
     * level only partly loaded and possibly without its layers appended to layerManager.
     */
    private void loadLevel(int levelNum) {
        InputStream resourceAsStream = null;
        try {
            layerManager = new LayerManager();
            resourceAsStream = MathUtil.gameClass.getResourceAsStream(new
                                                                        StringBuffer().append(
                    "/").append(levelNum).append(
                    ".b").toString());
            DataInputStream dataIn = new DataInputStream(resourceAsStream);
            // Header: number of sections, then the map size in tiles.
            char sectionCount = dataIn.readChar();
            levelWidth = dataIn.readChar();
            levelHeight = dataIn.readChar();
            initMap(levelWidth * 16, levelHeight * 16);
            // Each section begins with a value that is read and skipped; sections past 3 consume
            // only that value.
            for (int section = 0; section < sectionCount; section++) {
                dataIn.readChar();
                switch (section) {
                case 0:
                    dataIn.readChar();
                    backLayer = new TiledLayer(levelWidth, levelHeight,
                                               GameAssets.stageImage,
                                               GameAssets.subTileWidth,
                                               GameAssets.subTileHeight);
                    // Back layer cells are stored column by column; zero cells are skipped and
                    // keep the layer's initial value.
                    for (int col = 0; col < levelWidth; col++) {
                        for (int row = 0; row < levelHeight; row++) {
                            char cell;
                            if ((cell = dataIn.readChar()) != 0) {
                                backLayer.setCell(col, row, cell);
                            }
                        }
                    }
                    break;
                case 1:
                    dataIn.readChar();
                    frontLayer = new TiledLayer(levelWidth,
                                                levelHeight,
                                                GameAssets.stageSubImage,
                                                GameAssets.tileWidth,
                                                GameAssets.tileHeight);
                    // Front layer cells, also column by column, every cell set.
                    for (int col = 0; col < levelWidth; col++) {
                        for (int row = 0; row < levelHeight; row++) {
                            frontLayer.setCell(col, row, dataIn.readChar());
                        }
                    }
                    break;
                case 2:
                    // Collision bytes, unlike the layers, are stored row by row.
                    for (int row = 0; row < levelHeight; row++) {
                        for (int col = 0; col < levelWidth; col++) {
                            setMapTile(col, row, dataIn.readByte());
                        }
                    }
                    break;
                case 3:
                    // Markers come first because enemies and objects below read their waypoint
                    // positions from markerX and markerY.
                    short markerCount = dataIn.readShort();
                    MainGameCanvas.clearInts(markerX);
                    MainGameCanvas.clearInts(markerHits);
                    MainGameCanvas.clearInts(markerSparkle);
                    player.secretCount = 0;
                    player.secretsFound = 0;
                    player.treasureCount = 0;
                    player.treasuresFound = 0;
                    for (int i = 0; i < markerCount; i++) {
                        char marker = dataIn.readChar();
                        // Each record names its own slot, so records may come in any order and a
                        // repeated slot overwrites the earlier one.
                        markerHits[marker] = dataIn.readChar();
                        // Positive hit counts other than 666 are secrets; 666 marks a respawn
                        // point and is not counted.
                        if (markerHits[marker] > 0 && markerHits[marker] != 666) {
                            player.secretCount++;
                        }
                        markerX[marker] = dataIn.readInt();
                        markerY[marker] = dataIn.readInt();
                    }
                    short enemyCount = dataIn.readShort();
                    for (int i = 0; i < enemyCount; i++) {
                        char type = dataIn.readChar();
                        int x = dataIn.readInt();
                        int y = dataIn.readInt();
                        char slot = dataIn.readChar();
                        enemies.spawnAt(slot, x, y, type);
                        enemies.counter[slot] = 0;
                        enemies.state[slot] = 2;
                        char waypoint = dataIn.readChar();
                        enemies.targetPos[slot] = markerX[waypoint];
                        // Type 20 enemies start in state 5 with a random speed of 4 to 7 added on
                        // top of the base.
                        if (enemies.type[slot] == 20) {
                            enemies.state[slot] = 5;
                            enemies.speed[slot] = (byte) (MathUtil.random(4) + 4);
                        }
                        // Type 21 enemies travel vertically, so their target is the waypoint's y
                        // rather than its x.
                        if (enemies.type[slot] == 21) {
                            enemies.targetPos[slot] = markerY[waypoint];
                            enemies.posY[slot] = y;
                            enemies.targetPos[slot] = markerY[waypoint];
                            enemies.speed[slot] = 3;
                        }
                    }
                    enemies.finishLoading();
                    short itemCount = dataIn.readShort();
                    for (int i = 0; i < itemCount; i++) {
                        char type = dataIn.readChar();
                        int x = dataIn.readInt();
                        int y = dataIn.readInt();
                        items.addItem(x, y, type);
                        // Item types from 0x90 upward count as treasures.
                        if (type >= 0x90) {
                            player.treasureCount++;
                        }
                    }
                    short objectCount = dataIn.readShort();
                    for (int i = 0; i < objectCount; i++) {
                        char type = dataIn.readChar();
                        int x = dataIn.readInt();
                        int y = dataIn.readInt();
                        // The number of extra fields depends on the object kind, tested in this
                        // order, so a type matching several tests uses the first; reading the
                        // wrong count would misalign every later record.
                        int slot = objects.spawn(x, y, type, 30);
                        // -1 is the default link; only traps (0) and doors (read value) change it.
                        objects.linkId[slot] = -1;
                        if (type == 179) {
                            objects.subState[slot] = (byte) dataIn.readChar();
                        } else if (EntityPool.isSolid(type)) {
                            objects.groupId[slot] = (byte) dataIn.readChar();
                            objects.active[slot] = (byte) dataIn.readChar();
                            char waypoint = dataIn.readChar();
                            objects.endX[slot] = markerX[waypoint];
                            objects.endY[slot] = markerY[waypoint];
                            // A solid whose waypoint lies more than 16 pixels above or below its
                            // start gets movement state 2.
                            if (Math.abs(objects.startY[slot] -
                                         objects.endY[slot]) > 16) {
                                objects.moveState[slot] = 2;
                            }
                        } else if (EntityPool.isSwitch(type)) {
                            objects.groupId[slot] = (byte) dataIn.readChar();
                            objects.active[slot] = (byte) dataIn.readChar();
                        } else if (EntityPool.isTrap(type)) {
                            objects.groupId[slot] = (byte) dataIn.readChar();
                            objects.active[slot] = (byte) dataIn.readChar();
                            objects.timer[slot] = (byte) dataIn.readChar();
                            objects.moveState[slot] =
                                (byte) dataIn.readChar();
                            objects.linkId[slot] = 0;
                        } else if (EntityPool.isGate(type)) {
                            objects.groupId[slot] =
                                (byte) dataIn.readChar();
                            objects.active[slot] =
                                (byte) dataIn.readChar();
                            objects.moveState[slot] = (byte) dataIn.readChar();
                        } else if (EntityPool.isTurret(type)) {
                            objects.groupId[slot] =
                                (byte) dataIn.readChar();
                            objects.moveState[slot] = (byte) dataIn.readChar();
                            objects.timer[slot] = (byte) dataIn.readChar();
                            objects.active[slot] = (byte) dataIn.readChar();
                        } else if (EntityPool.isDoor(type)) {
                            objects.groupId[slot] =
                                (byte) dataIn.readChar();
                            objects.linkId[slot] =
                                (byte) dataIn.readChar();
                            objects.timer[slot] = (byte) dataIn.readChar();
                            objects.moveState[slot] = (byte) dataIn.readChar();
                        } else if (EntityPool.isBreakable(type)) {
                            objects.moveState[slot] = (byte) dataIn.readChar();
                        } else {
                            if (type == 203) {
                                objects.groupId[slot] = (byte) dataIn.readChar();
                                objects.active[slot] =
                                        (byte) dataIn.readChar();
                            }
                            if (type == 213 || type == 204) {
                                objects.timer[slot] = (byte) dataIn.readChar();
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            int startX = dataIn.readInt();
            int startY = dataIn.readInt();
            // The start position is stored in 16-pixel tiles and converted to pixels by the shift.
            player.moveTo(startX << 4, startY << 4, false);
            // LayerManager paints index 0 on top, so appending the front layer first draws it over
            // the back layer.
            layerManager.append(frontLayer);
            layerManager.append(backLayer);
        } catch (Exception e) {
        }
        if (resourceAsStream != null) {
            try {
                resourceAsStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The player and shot pool are created with the fields; the other three pools are built here.
     */
    public LevelManager() {
        enemies = new EnemyPool();
        items = new ItemManager();
        objects = new EntityPool();
    }

    /**
     * Drops every reference, including the static layers, so any later call that uses them will
     * fail; a new LevelManager is needed afterwards.
     */
    public final void release() {
        backLayer = null;
        frontLayer = null;
        layerManager = null;
        player = null;
        shots = null;
        EnemyPool.releaseAll();
        enemies = null;
        items = null;
        objects = null;
        System.gc();
    }

    /**
     * Resets the player, clears every pool and then loads, so the loader fills empty pools;
     * loading first would mix in entries from the previous level.
     */
    public final void startLevel() {
        player.reset();
        hudOffsetY = GameAssets.ssbbHeight;
        MainGameCanvas.clearInts(shots.px);
        MainGameCanvas.clearInts(enemies.posX);
        MainGameCanvas.clearInts(items.positionX);
        MainGameCanvas.clearInts(objects.xPos);
        MainGameCanvas.clearInts(popupState);
        MainGameCanvas.clearInts(popupId);
        clearSparks();
        clearUpdraftParticles();
        backgroundColor = 0xBEE2F4;
        // Levels 5 and 10 use a different sky colour.
        switch (levelIndex) {
        case 5:
        case 10:
            backgroundColor = 0xFFB687;
            break;
        default:
            break;
        }
        loadLevel(levelIndex);
        player.bonus = 0;
        player.kills = 0;
        // Sets player.kills to the number of occupied enemy slots after loading.
        for (int i = enemies.posX.length - 1; i >= 0; i--) {
            if (enemies.posX[i] != -1979) {
                player.kills++;
            }
        }
        player.moveToSafe(player.x, player.y + player.velY);
    }

    /**
     * Plays the ending sequence while endingActive is set.
     */
    private void updateEnding() {
        if (!endingActive) {
            return;
        }
        if (endingTimer >= 0) {
            endingTimer += 35;
            int delta = endingTimer - 500;
            // Each window (0, 35] is hit by exactly one update because the timer grows by 35:
            // starting from 0 it reaches 525, and 525 - 500 = 25 fires the first drop, while 490
            // gave -10.
            if (delta > 0 && delta <= 35) {
                dropBomb(163);
            }
            delta = endingTimer - 1250;
            if (delta > 0 && delta <= 35) {
                dropBomb(151);
            }
            delta = endingTimer - 2500;
            if (delta > 0 && delta <= 35) {
                dropBomb(147);
            }
            if (endingTimer > 3500) {
                // After 3500 the ship drifts 1 pixel left and 3 up per update, with a trail under
                // its centre.
                objects.xPos[objects.shipIndex]--;
                objects.yPos[objects.shipIndex] -= 3;
                spawnSpriteBurst(objects.xPos[objects.shipIndex] +
                              (objects.width[objects.shipIndex] / 2),
                              objects.yPos[objects.shipIndex] +
                              objects.height[objects.shipIndex],
                              0xF3E35D, 12, GameAssets.sprites[205], false);
                // Once the ship is more than 32 pixels left of or 48 above the camera, the ending
                // text opens and the sequence stops.
                if (objects.xPos[objects.shipIndex] - cameraX < -32 ||
                    objects.yPos[objects.shipIndex] - cameraY < -48) {
                    MainGameCanvas.messageBox = new PagedText();
                    MainGameCanvas.messageBox.setText("/end2.d",
                                         128 - (2 * GameAssets.spriteSheetHeight), true);
                    SoundManager.stopPlayer();
                    endingActive = false;
                }
            }
        }
    }

    /**
     * Runs only in screen state 6 and adds 35 to the play time per update. When the exit countdown
     * is no longer positive it moves to the next level, deletes saves "l0" to "l19", and switches
     * to screen state 7.
     */
    private void advanceLevel() {
        if (MainGameCanvas.screenState != 6) {
            return;
        }
        player.playTime += 35;
        if (player.exitCountdown > 0) {
            return;
        }
        levelIndex++;
        // Level 11 does not switch screens here.
        if (levelIndex == 11) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            MainGameCanvas.deleteSave(new StringBuffer().append("l").append(i).toString());
        }
        MainGameCanvas.screenState = 7;
        timeLeft = 1000;
        SoundManager.stopPlayer();
    }

    /**
     * Launches a type 3 bomb that draws image projType, from the player toward a point 48 pixels
     * right and 27 up. The coordinates are converted to screen space because bombs are drawn and
     * trailed in screen coordinates.
     */
    private void dropBomb(int projType) {
        int targetX = player.tileX + 48;
        int targetY = player.tileY - 27;
        int bomb = spawnBomb(3, projType, player.tileX - cameraX,
                             player.tileY - cameraY, targetX - cameraX,
                             targetY - cameraY);
        // Sets the starting angle; type 3 bombs then turn back from it by one each frame.
        bombTimer[bomb] = 30;
    }

    /**
     * Does nothing while a message shows or outside screen state 6. Bombs, sparks and sparkles are
     * not stepped here; they advance in their draw methods.
     */
    public final void update() {
        if (MainGameCanvas.messageShowing) {
            return;
        }
        if (MainGameCanvas.screenState != 6) {
            return;
        }
        updateEnding();
        advanceLevel();
        player.update();
        player.updateAttacking();
        objects.update();
        shots.update();
        items.update();
        enemies.update();
        updatePopups();
    }
}
