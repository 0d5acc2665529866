/*
 * Runs the game's single full-screen canvas. A background thread in run advances a numeric
 * screenState machine at about one frame per 35 ms, while the key callbacks feed three handlers
 * that each switch on that same state, and paint stacks a per-state layer, an overlay and the
 * splash screens on top. Nearly all state is static and shared between the event thread and the
 * game thread; the in-game update and exitToMenu both synchronize on this object. Sound settings
 * persist in record store "A" and the running game in store "B", each written and read field by
 * field in one fixed order. Control moves from the sound prompt through the splash, core asset
 * loading and main menu, then to the level map, play, the stats screen and the result screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainGameCanvas extends GameCanvas implements Runnable
{
    /**
     * Drawn only by the splash states 1 to 3; it is set to null once state 2 finishes, so those
     * splash states must not be entered again afterwards.
     */
    public static Image logoImage;
    /**
     * Rebuilt by tintImage on every state-3 paint with the current alpha, so it never lags behind
     * progress.
     */
    public static Image fadedLogo;
    public static final Runtime runtime = Runtime.getRuntime();
    /**
     * Scratch buffer shared by the HUD and the stats screen; each user clears it with setLength(0)
     * before appending.
     */
    public static final StringBuffer textBuffer = new StringBuffer("");
    /**
     * The state code that run, all three key handlers and paint switch on. The value 0 matches
     * none of their cases, so code sets it while it rebuilds the world or hands the display to
     * another screen.
     */
    public static int screenState;
    /**
     * Millisecond countdown that run lowers by 35 each frame in states 2 and 18; pressing fire
     * there sets it to 0 to skip the wait.
     */
    public static int delayTimer = 3000;
    private static long lastFrameTime = 0L;
    public Thread gameThread;
    /**
     * 9999 marks "no game action". It equals no key code and no MIDP game action, so every arrow
     * and fire test that compares against it fails.
     */
    public static int gameAction = 9999;
    /**
     * Bitmask of the directions held during play: 2 up, 4 left, 0x20 right, 0x40 down, 256 fire.
     * Bits are set by handleGameKey in state 6 and cleared by keyReleased.
     */
    public static int heldKeys;
    public static boolean keyDown;
    public static int lastKeyCode;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    /**
     * Cycles from -3 to 3 while an arrow nudge is active; shakeLeft and shakeRight count the
     * frames that remain for each arrow.
     */
    public static int shakeOffset;
    public static int shakeLeft;
    public static int shakeRight;
    public int pace;
    public int rotation;
    /**
     * Parallel to yPositions: 11 screen positions for the progress dots on the map screen, indexed
     * by level slot.
     */
    public int xPositions[];
    public int yPositions[];
    public static int blinkCounter;
    /**
     * progress steps toward progressTarget in animateProgressUp and back toward 0 in
     * animateProgressDown; the splash paint code divides by progressTarget, so it must not be 0
     * while those states paint.
     */
    public static int progressTarget;
    public static int progress;
    /**
     * Re-entry guard: paint clears it while drawing and sets it again afterwards, so a nested
     * paint call returns without drawing.
     */
    public boolean readyToPaint;
    public static RecordStore settingsStore;
    public static RecordStore saveStore;
    public static Menu menu;
    public static boolean hasSave;
    /**
     * Index of the highlighted main menu item. Item 0 (continue) can only be reached when hasSave
     * is true; otherwise the wrap in handleMenuKey starts at 1.
     */
    public static int mainMenuSelection;
    public static int subMenuIndex;
    /**
     * Starts at 5; startGame adds one, so after that single call the menu wraps over indices 0 to
     * 5, and 5 is the quit item in activateMenuItem.
     */
    public static int menuItemCount = 5;
    public static SoundManager soundManager;
    public static LevelManager gameWorld;
    public static PagedText messageBox;
    public static boolean messageShowing;
    public static int menuWidth;
    public static int panelHeight;
    public static int menuX;
    public static int panelY;
    /**
     * Milliseconds that drive the prompt panel: up to 500 the soft-key labels show, between 500
     * and 1000 paintSlideUp shrinks the panel, and from 1000 on nothing is drawn.
     */
    public static int introTimer;

    /**
     * Game loop for gameThread. It wakes every 10 ms and runs one frame of the current state when
     * 35 ms have passed since the last frame, or right away in state 3.
     */
    public final void run()
    {
    	// The loop stops as soon as gameThread points to another thread or to null, so replacing
    	// the field stops the old loop.
    	while (gameThread == Thread.currentThread()) {
    	    Thread.yield();
    	    try {
    	        Thread.sleep(10L);
    	    }
    	    catch(Throwable throwable) { }
    	    long tick = System.currentTimeMillis();
    	    // Frames run only while this canvas is the current Displayable, so the loop idles
    	    // while the system Menu is shown.
    	    if((screenState == 3 || tick - lastFrameTime >= 35L) && Display.getDisplay(GameMidlet.instance).getCurrent() == this) {
    	        switch(screenState)
    	        {
    	        // Loads the core assets once, starting the main music first, then waits out
    	        // delayTimer before switching to the main menu.
    	        case 18: // '\022'
    	            if(!GameAssets.loaded) {
    	                soundManager.playMainMusic();
    	                GameAssets.loadCoreAssets();
    	            }
    	            if(delayTimer > 0) {
    	                delayTimer -= 35;
    	                break;
    	            }
    	            returnToMenu();
    	            // continue skips the lastFrameTime stamp below, so the loop does not add a 35
    	            // ms wait before the menu's first frame.
    	            continue;
    	        // After the shaking-logo delay runs out, loads the title and logo images and fades
    	        // the title in on this thread before handing over to state 18.
    	        case 2: // '\002'
    	            if(delayTimer > 0) {
    	                delayTimer -= 35;
    	                break;
    	            }
    	            GameAssets.titleImage = MathUtil.loadImage("/s.png");
    	            GameAssets.logoImage = MathUtil.loadImage("/214");
    	            // State 3 holds only while animateProgressUp repaints five steps
    	            // synchronously, so paintSplash fades the title image in from alpha 51 to 255;
    	            // then the state becomes 18.
    	            screenState = 3;
    	            progressTarget = 5;
    	            progress = 0;
    	            animateProgressUp();
    	            screenState = 18;
    	            logoImage = null;
    	            System.gc();
    	            repaint();
    	            break;

    	        // The loop runs this case without the 35 ms wait; it only converts state 3 into
    	        // 18.
    	        case 3: // '\003'
    	            screenState = 18;
    	            repaint();
    	            break;

    	        // Updates the world under this object's lock, the same lock exitToMenu holds. The
    	        // state is checked again inside the lock because hideNotify may have left play
    	        // after the switch began. There is no break, so play falls through to the repaint
    	        // shared by the other animated states.
    	        case 6: // '\006'
    	            synchronized(this) {
    	                if(screenState == 6)
    	                    gameWorld.update();
    	            }
    	        case 4: // '\004'
    	        case 7: // '\007'
    	        case 8: // '\b'
    	        case 11: // '\013'
    	        case 15: // '\017'
    	        case 16: // '\020'
    	        case 17: // '\021'
    	        case 23: // '\027'
    	            repaint();
    	            break;

    	        case 21: // '\025'
    	        case 5: // '\005'
    	        case 9: // '\t'
    	        case 10: // '\n'
    	        case 12: // '\f'
    	        case 13: // '\r'
    	        case 14: // '\016'
    	        case 19: // '\023'
    	        case 20: // '\024'
    	        case 22: // '\026'
    	        default:
    	            break;
    	        }
    	        // Stamped after the frame's work, so the 35 ms gap is measured from the end of one
    	        // frame to the start of the next.
    	        lastFrameTime = System.currentTimeMillis();
    	    }
    	}
    }

    /**
     * Turns a key code into the shared press flags. Digits 5, 4, 6, 2 and 8 (codes 53, 52, 54, 50,
     * 56) or the MIDP game actions FIRE, LEFT, RIGHT, UP and DOWN match. Soft keys are compared by
     * absolute value, so -6 and 6 both count as left soft. While keyDown is false every flag is
     * false.
     */
    private static void updateKeyFlags(int k)
    {
        softLeftPressed = keyDown && Math.abs(k) == Math.abs(-6);
        softRightPressed = keyDown && Math.abs(k) == Math.abs(-7);
        firePressed = keyDown && (k == 53 || gameAction == 8);
        leftPressed = keyDown && (k == 52 || gameAction == 2);
        rightPressed = keyDown && (k == 54 || gameAction == 5);
        upPressed = keyDown && (k == 50 || gameAction == 1);
        downPressed = keyDown && (k == 56 || gameAction == 6);
    }

    /**
     * Sets both key fields to the 9999 sentinel and recomputes the flags, so all of them turn
     * false even though keyDown is still true.
     */
    private static void resetKeys()
    {
        lastKeyCode = gameAction = 9999;
        updateKeyFlags(gameAction);
    }

    /**
     * Consumes the current press. keyPressed reads lastKeyCode again before each handler, so after
     * this call the later handlers see 9999 and no flag.
     */
    private void resetInput()
    {
        resetKeys();
        repaint();
    }

    /**
     * Key handling for the map, intro, stats, game-over and play states. Play keys only change
     * heldKeys; the world reads that mask during its update.
     */
    private void handleGameKey(int k)
    {
        updateKeyFlags(k);
        switch(screenState)
        {
        default:
            break;

        // Map screen before a level. Fire closes the text box if one exists and otherwise returns;
        // right soft, once no message is showing, frees the map resources, enters play and writes
        // save "B".
        case 15: { // '\017'
            scrollMessage();
            if(firePressed)
                if(messageBox != null)
                {
                    messageBox.release();
                    messageBox = null;
                    System.gc();
                } else
                {
                    return;
                }
            if(softRightPressed && !messageShowing)
            {
                if(messageBox != null)
                {
                    messageBox.release();
                    messageBox = null;
                }
                GameAssets.frameImage = null;
                MathUtil.releaseResources();
                SoundManager.stopPlayer();
                screenState = 6;
                // Saving right as play begins means a later continue restores the start of this
                // level.
                saveGame("B");
                resetInput();
                return;
            }
            break;
        }

        // Paged text shown before the result screen. Down and up move through the pages within
        // bounds; right soft or fire frees the text and goes to the result screen.
        case 16: { // '\020'
            if(downPressed) {
                if(messageBox.pageIndex < messageBox.pageCount - 1)
                {
                    messageBox.pageIndex++;
                    resetInput();
                }
            } else
            if(upPressed && messageBox.pageIndex > 0)
            {
                messageBox.pageIndex--;
                resetInput();
            }
            if(softRightPressed || firePressed)
            {
                messageBox.release();
                messageBox = null;
                System.gc();
                showResultScreen();
                return;
            }
            break;
        }

        // Level stats screen. Confirming shows the map for gameWorld.levelIndex: loadLevel sets
        // state 13, then resumeAt rebuilds the level and sets state 15.
        case 7: // '\007'
            if(softRightPressed || firePressed)
            {
                loadLevel(false);
                resumeAt(true, -1);
                return;
            }
            break;

        case 13: // '\r'
            scrollMessage();
            return;

        // Game-over screen. Fire drops the three game-over images before the result screen is
        // shown.
        case 17: // '\021'
            if(firePressed)
            {
                GameAssets.panelImage = null;
                GameAssets.panelImage2 = null;
                GameAssets.buttonImage = null;
                showResultScreen();
                return;
            }
            break;

        // In play, an open message takes every key: up and down scroll, and fire closes it. The
        // message's text field identifies it, so closing "/end1.d" resets endingTimer and closing
        // "/end2.d" goes to the result screen.
        case 6: // '\006'
            if(messageShowing)
            {
                scrollMessage();
                if(firePressed)
                {
                    String name = messageBox.text;
                    messageBox.release();
                    messageBox = null;
                    System.gc();
                    gameWorld.dirtyFlag = true;
                    if(name.compareTo("/end1.d") == 0)
                        gameWorld.endingTimer = 0;
                    if(name.compareTo("/end2.d") == 0)
                        GameMidlet.screen.showResultScreen();
                }
                return;
            }
            // Corner digits give diagonals by setting two direction bits and clearing the opposite
            // two. For key 9 (code 57): right 0x20 and down 0x40 are set, and &= -7 clears bits 2
            // and 4 (up, left). Keys 3, 7 and 1 work the same way with masks -69, -35 and -97.
            if(k == 57)
            {
                heldKeys |= 0x20;
                heldKeys |= 0x40;
                heldKeys &= -7;
            } else
            if(k == 51)
            {
                heldKeys |= 2;
                heldKeys |= 0x20;
                heldKeys &= -69;
            } else
            if(k == 55)
            {
                heldKeys |= 4;
                heldKeys |= 0x40;
                heldKeys &= -35;
            } else
            if(k == 49)
            {
                heldKeys |= 2;
                heldKeys |= 4;
                heldKeys &= -97;
            } else
            if(k == 56 || gameAction == 6)
                heldKeys |= 0x40;
            else
            if(k == 50 || gameAction == 1)
                heldKeys |= 2;
            else
            if(k == 52 || gameAction == 2)
            {
                heldKeys |= 4;
                // Left clears the right bit, and right below clears the left bit, so opposite
                // directions are never held together.
                heldKeys &= 0xffffffdf;
            } else
            if(k == 54 || gameAction == 5)
            {
                heldKeys |= 0x20;
                heldKeys &= 0xfffffffb;
            } else
            if(k == 53 || gameAction == 8)
                heldKeys |= 256;
            // Either soft key leaves play for the menu, except while an ending is running.
            if((softLeftPressed || softRightPressed) && !gameWorld.endingActive)
            {
                exitToMenu(false);
                return;
            }
            break;
        }
    }

    /**
     * Called after keyDown has been cleared, so every flag ends up false.
     */
    private static void clearKeyFlags(int k)
    {
        updateKeyFlags(k);
    }

    /**
     * Records the press, maps it to a game action and offers it to the start, menu and game
     * handlers in that order.
     */
    public final void keyPressed(int k)
    {
        keyDown = true;
        lastKeyCode = k;
        gameAction = 9999;
        // Soft keys are not passed to getGameAction, so they keep gameAction at 9999 and can never
        // match an arrow or fire test.
        if(Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7))
            gameAction = getGameAction(lastKeyCode);
        // Each handler switches on screenState, so one that changes the state without calling
        // resetInput lets a later handler act on the same press in the new state. Handlers that
        // call resetInput stop this, because lastKeyCode then reads 9999.
        handleStartKey(lastKeyCode);
        handleMenuKey(lastKeyCode);
        handleGameKey(lastKeyCode);
    }

    /**
     * Handles the splash screens and the sound prompt.
     */
    private void handleStartKey(int k)
    {
        switch(screenState)
        {
        default:
            break;

        case 2: // '\002'
        case 18: // '\022'
            updateKeyFlags(k);
            if(firePressed)
            {
                delayTimer = 0;
                return;
            }
            break;

        // Sound prompt. Left soft turns sound and music on, raising a zero volume to 70 so it can
        // be heard; right soft turns both off at volume 0. Either choice is saved at once.
        case 21: // '\025'
            if(Math.abs(k) == Math.abs(-6))
            {
                SoundManager.musicEnabled = true;
                if(SoundManager.musicVolume <= 0)
                	SoundManager.musicVolume = 70;
                SoundManager.sfxEnabled = true;
                if(SoundManager.volume <= 0 )
                	SoundManager.volume = 70;
                saveSettings();
                soundManager.playMainMusic();
                screenState = 1;
                delayTimer = 3000;
            }
            if(Math.abs(k) == Math.abs(-7))
            {
            	SoundManager.musicEnabled = false;
            	SoundManager.musicVolume = 0;
            	SoundManager.sfxEnabled = false;
            	SoundManager.volume = 0;
                saveSettings();
                screenState = 1;
                delayTimer = 3000;
            }
            resetInput();
            // The first answer starts the game thread, then plays the logo slide (state 1) and the
            // logo shake (state 2) synchronously on the event thread, each counting progress down
            // from 20. delayTimer is set to 6000 ms for the run loop's state-2 wait.
            if(screenState == 1)
            {
                gameThread = new Thread(this);
                gameThread.start();
                progress = progressTarget = 20;
                animateProgressDown();
                delayTimer = 6000;
                screenState = 2;
                progress = progressTarget = 20;
                animateProgressDown();
            }
            break;
        }
    }

    /**
     * Carries out the highlighted main menu item: 0 continue, 1 new game, 2 system menu, 3
     * options, 4 instructions, 5 quit.
     */
    private void activateMenuItem()
    {
        if(mainMenuSelection == 0)
            continueGame();
        if(mainMenuSelection == 1)
        {
            // With a save present, a new game first asks for confirmation in state 23, because
            // startNewGame deletes save "B".
            if(hasSave)
            {
                messageBox = new PagedText();
            	messageBox.content.setLength(0); // clear buffer
            	messageBox.content.append(TextUtils.getString("40"));
            	messageBox.content.append(" ");
                // The text is wrapped to the screen width minus the two frame edges, each
                // spriteSheetHeight wide.
                messageBox.layoutText(128 - 2 * GameAssets.spriteSheetHeight, true);
                messageBox.hasMore = false;
                screenState = 23;
                repaint();
            } else
            {
                startNewGame();
            }
            return;
        }
        if(mainMenuSelection == 4)
        {
            try {
                messageBox = new PagedText();
                // Any exception from loading the instructions is ignored, and state 11 is entered
                // anyway.
                messageBox.setText("/ins.d", 128 - 2 * GameAssets.spriteSheetHeight, true);
            } catch (Exception ex) { }
            screenState = 11;
            return;
        }
        if(mainMenuSelection == 3)
        {
            subMenuIndex = 0;
            screenState = 8;
            return;
        }
    	if(mainMenuSelection == 2) {
    	    // State 0 and the Menu as the current Displayable park both the run loop and the
    	    // canvas key handlers until control returns.
    	    screenState = 0;
    	    createMenu();
    	    Display.getDisplay(GameMidlet.instance).setCurrent(menu);
    	    menu.show();
    	    Thread.yield();
    	    return;
    	}
    	if(mainMenuSelection == 5) {
    	    screenState = 0;
    	    GameMidlet.quit();
    	}
    }

    /**
     * Moves the open message one page per press, within 0 to pageCount - 1; it does nothing when
     * no message is open.
     */
    private void scrollMessage()
    {
        if(messageBox == null)
            return;
        if(downPressed) {
            if(messageBox.pageIndex < messageBox.pageCount - 1)
            {
                messageBox.pageIndex++;
                resetInput();
            }
        } else
        if(upPressed && messageBox.pageIndex > 0)
        {
            messageBox.pageIndex--;
            resetInput();
        }
    }

    /**
     * Key handling for the main menu, options, new-game confirmation and instructions states.
     */
    private void handleMenuKey(int k)
    {
        updateKeyFlags(k);
        switch(screenState)
        {
        case 4: // '\004'
            if(leftPressed) {
                shakeLeft = 6;
                shakeOffset = 0;
                // Left at the lowest allowed item wraps to the last. For example, with no save and
                // 6 items, left from 1 gives 5.
                if(mainMenuSelection > (!hasSave ? 1 : 0))
                {
                    mainMenuSelection--;
                } else
                {
                    mainMenuSelection = menuItemCount - 1;
                }
                resetInput();
                return;
            }
            if(rightPressed)
            {
                shakeRight = 6;
                shakeOffset = 0;
                if(mainMenuSelection < menuItemCount - 1)
                    mainMenuSelection++;
                else
                	mainMenuSelection = (!hasSave ? 1 : 0);
                resetInput();
                return;
            }
            // After activation, a state other than 0 falls through to resetInput so the fire press
            // is consumed; state 0 (system menu or quit) returns without a repaint.
            if(firePressed)
            {
                activateMenuItem();
                if(screenState != 0)
                    break;
            }
            return;

        // Options screen with items 0 music, 1 effects, 2 vibration and 3 back. Left and right
        // wrap over those four, and fire on back saves the settings and returns to the main menu.
        case 8: // '\b'
        case 20: // '\024'
        	if (firePressed && subMenuIndex == 3) {
        	    saveSettings();
        	    screenState = 4;
        	    soundManager.playMainMusic();
        	    resetInput();
        	    return;
        	}
        	if (leftPressed) {
        	    shakeLeft = 6;
        	    shakeOffset = 0;
        	    if (subMenuIndex > 0)
        		subMenuIndex--;
        	    else
        		subMenuIndex = 3;
        	    resetInput();
        	}
        	if (rightPressed) {
        	    shakeRight = 6;
        	    shakeOffset = 0;
        	    if (subMenuIndex < 3) {
        		subMenuIndex++;
        	    } else
        		subMenuIndex = 0;
        	    resetInput();
        	}
		// Up or fire steps the volume 0 → 30 → 70 → 100 → 0, turning the channel off at 0 and on
		// when it leaves 0. A volume outside these four values is left unchanged.
		if ((upPressed || firePressed)) {
		    if (subMenuIndex == 0) {
			if (SoundManager.musicVolume == 0) {
			    SoundManager.musicVolume = 30;
			    SoundManager.musicEnabled = true;
			} else if (SoundManager.musicVolume == 30) {
			    SoundManager.musicVolume = 70;
			} else if (SoundManager.musicVolume == 70) {
			    SoundManager.musicVolume = 100;
			} else if (SoundManager.musicVolume == 100) {
			    SoundManager.musicVolume = 0;
			    SoundManager.musicEnabled = false;
			}
			SoundManager.setVolume(SoundManager.musicVolume);
		    }
		    if (subMenuIndex == 1) {
			if (SoundManager.volume == 0) {
			    SoundManager.volume = 30;
			    SoundManager.sfxEnabled = true;
			} else if (SoundManager.volume == 30) {
			    SoundManager.volume = 70;
			} else if (SoundManager.volume == 70) {
			    SoundManager.volume = 100;
			} else if (SoundManager.volume == 100) {
			    SoundManager.volume = 0;
			    SoundManager.sfxEnabled = false;
			}
			// Plays a sample so the new effects level is heard at once.
			soundManager.playSound();
		    }
		    if (subMenuIndex == 2) {
			SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
                	// Vibrates for 200 ms only when the toggle has just turned vibration on.
                	if(SoundManager.vibrationEnabled)
                	    SoundManager.vibrate(200);
		    }
		    resetInput();
		}
		// Down steps the same levels in reverse: 100 → 70 → 30 → 0 → 100. The break leads to the
		// resetInput at the end of the method.
		if (downPressed) {
		    if (subMenuIndex == 0) {
			if (SoundManager.musicVolume == 100) {
			    SoundManager.musicVolume = 70;
			} else if (SoundManager.musicVolume == 70) {
			    SoundManager.musicVolume = 30;
			} else if (SoundManager.musicVolume == 30) {
			    SoundManager.musicVolume = 0;
			    SoundManager.musicEnabled = false;
			} else if (SoundManager.musicVolume == 0) {
			    SoundManager.musicVolume = 100;
			    SoundManager.musicEnabled = true;
			}
			SoundManager.setVolume(SoundManager.musicVolume);
		    }
		    if (subMenuIndex == 1) {
			if (SoundManager.volume == 100) {
			    SoundManager.volume = 70;
			} else if (SoundManager.volume == 70) {
			    SoundManager.volume = 30;
			} else if (SoundManager.volume == 30) {
			    SoundManager.volume = 0;
			    SoundManager.sfxEnabled = false;
			} else if (SoundManager.volume == 0 ) {
			    SoundManager.volume = 100;
			    SoundManager.sfxEnabled = true;
			}
			soundManager.playSound();
		    }
		    if (subMenuIndex == 2) {
			SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
		    }
		    break;
		}
		return;

        // New-game confirmation: left soft starts over, right soft goes back to the main menu.
        // Both free the prompt text first.
        case 23: // '\027'
            if(softLeftPressed)
            {
                messageBox.release();
                messageBox = null;
                System.gc();
                startNewGame();
                return;
            }
            if(softRightPressed)
            {
                messageBox.release();
                messageBox = null;
                System.gc();
                screenState = 4;
                repaint();
            }
            return;

        // Instructions: fire or left soft closes them. mainMenuSelection is set after
        // returnToMenu, which picks 0 or 1, so the cursor goes back to the instructions item.
        case 11: // '\013'
            scrollMessage();
            if(!firePressed && !softLeftPressed)
            {
                return;
            } else
            {
                messageBox.release();
                messageBox = null;
                System.gc();
                returnToMenu();
                mainMenuSelection = 4;
                break;
            }

        default:
            return;
        }
        resetInput();
    }

    /**
     * Clears the held-direction bits for the released key and then all press flags.
     */
    public final void keyReleased(int k)
    {
        gameAction = 9999;
        if(Math.abs(k) != Math.abs(-6) && Math.abs(k) != Math.abs(-7))
            gameAction = getGameAction(k);
        // Each corner digit clears both of the bits it set: key 9 uses -97, which clears 0x20 and
        // 0x40.
        if(k == 57)
        {
            heldKeys &= -97;
        } else
        if(k == 51)
        {
            heldKeys &= -35;
        } else
        if(k == 55)
        {
            heldKeys &= -69;
        } else
        if(k == 49)
        {
            heldKeys &= -7;
        } else
        if(k == 56 || gameAction == 6)
            heldKeys &= -65;
        else
        if(k == 50 || gameAction == 1)
            heldKeys &= -3;
        else
        if(k == 52 || gameAction == 2)
            heldKeys &= -5;
        else
        if(k == 54 || gameAction == 5)
            heldKeys &= -33;
        else
        if(k == 53 || gameAction == 8)
            heldKeys &= -257;
        keyDown = false;
        clearKeyFlags(k);
    }

    /**
     * Draws the splash states over whatever paintState and paintOverlay drew.
     */
    private void paintSplash(Graphics g)
    {
        switch(screenState) {
        case 1: { // '\001'
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            int offsetX = 0;
            // Logo slide: progress/progressTarget in 8.8 fixed point, scaled by 21504 and shifted
            // back. At progress 20 of 20, 256 × 21504 >> 16 = 84, so the logo starts 84 px above
            // centre and reaches the centre as progress falls to 0.
            int offsetY = (progress << 8 << 8) / (progressTarget << 8) * 21504 >> 8 >> 8;
            g.drawImage(logoImage, 64 + offsetX, 64 - offsetY, 3);
            break;
        }

        case 2: // '\002'
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            int offsetX = 0;
            int offsetY = 0;
            // The shake stops when progress reaches 0, so the last frame shows the logo centred.
            if(progress > 0)
            {
                offsetX = MathUtil.randomOffset(4);
                offsetY = MathUtil.randomOffset(4);
            }
            g.drawImage(logoImage, 64 + offsetX, 64 + offsetY, 3);
            break;

        case 3: // '\003'
            g.drawImage(logoImage, 64, 64, 3);
            // Alpha = progress/progressTarget × 255 by the same fixed-point pattern: progress 5 of
            // 5 gives 256 × 65280 >> 16 = 255, and 1 of 5 gives 51 × 65280 >> 16 = 50.
            int alpha = (progress << 8 << 8) / (progressTarget << 8) * 65280 >> 8 >> 8;
            fadedLogo = tintImage(GameAssets.titleImage, alpha);
            g.drawImage(fadedLogo, 0, 0, 20);
            break;

        case 18: // '\022'
            paintBackground(g);
            // The logo is anchored by its bottom-right corner 3 px inside the screen's corner.
            g.drawImage(GameAssets.logoImage, 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 21: // '\025'
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0xf39601); //r=243, g=150, b=1
            TextUtils.drawTextCentered(TextUtils.lookupString("16"), (128 - TextUtils.fontBaseline) / 2, g);
            paintBottomLeftSprite(g);
            paintBottomRightSprite(g);
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 19: // '\023'
        case 20: // '\024'
        case 22: // '\026'
        case 23: // '\027'
        default:
            break;
        }
    }

    /**
     * Draws the menu-type screens over the background. The new-game confirmation also shows its
     * two soft-key labels until introTimer passes 500.
     */
    private void paintOverlay(Graphics g)
    {
        switch(screenState) {
        case 8: // '\b'
            paintBackground(g);
            paintOptionsMenu(g);
            break;

        case 11: // '\013'
            paintBackground(g);
            paintMessage(g);
            break;

        case 4: // '\004'
            paintBackground(g);
            paintMenuFrame(g);
            break;

        case 23: // '\027'
            paintBackground(g);
            messageBox.paint(g);
            g.setClip(0, 0, 128, 128);
            if(introTimer <= 500) {
                paintLeftText(g, TextUtils.getString("17"));
                paintRightText(g, TextUtils.getString("18"));
            }
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        case 10: // '\n'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        default:
            break;
        }
    }

    /**
     * Draws a 56 px bar at the bottom-left with the text centred in it. The local page_height
     * holds the text's width.
     */
    private void paintLeftText(Graphics g, String text)
    {
        int x = 0;
        int h = GameAssets.sprites[209].getHeight();
        int x2 = 0;
        int y2 = 128 - h;
        int textWidth = 56;
        paintBarPanel(g, x2, y2, textWidth);
        int page_height = TextUtils.textWidth(text);
        g.setColor(0xffca00); //r=255, g=202, b=0
        TextUtils.drawText(text, (textWidth - page_height) / 2  + x2, y2 + (h - TextUtils.fontBaseline) / 2, g);
    }

    private void paintRightText(Graphics g, String text)
    {
        int x = 0;
        int h = GameAssets.sprites[209].getHeight();
        int x2 = 72;
        int y2 = 128 - h;
        int textWidth = 56;
        paintBarPanel(g, x2, y2, textWidth);
        int page_height = TextUtils.textWidth(text);
        g.setColor(0xffca00); //r=255, g=202, b=0
        // Centres the text in the bar from 72 to 128: 128 - (56 + w)/2 equals 72 + (56 - w)/2.
        TextUtils.drawText(text, 128 - (textWidth + page_height) / 2, y2 + (h - TextUtils.fontBaseline) / 2, g);
    }

    /**
     * Draws a framed panel against the right edge, with sprite frame 0 as the top cap, frame 1 as
     * the bottom cap, and a filled body with side lines between them.
     */
    private static void paintPanel(Graphics g, int y, int h)
    {
        g.setClip(0, 0, 128, 128);
        // Clamping to twice the cap height keeps the body height at 0 or more.
        if(h < 2 * GameAssets.spriteSheetHeight)
            h = 2 * GameAssets.spriteSheetHeight;
        int x = 128 - GameAssets.spriteSheetWidth;
        g.setColor(0xf3dfce); //r=243, g=223, b=206
        g.fillRect(x + 5, y + GameAssets.spriteSheetHeight, GameAssets.spriteSheetWidth - 8, h - 2 * GameAssets.spriteSheetHeight);
        g.setColor(0xb09b8a); //r=176, g=155, b=138
        g.drawRect(x + 4, y + GameAssets.spriteSheetHeight - 1, GameAssets.spriteSheetWidth - 8, h - 2 * GameAssets.spriteSheetHeight + 1);
        g.setColor(0);
        g.fillRect(x + 3, y + GameAssets.spriteSheetHeight, 1, h - 2 * GameAssets.spriteSheetHeight);
        g.fillRect(x + 3 + (GameAssets.spriteSheetWidth - 8) + 2, y + GameAssets.spriteSheetHeight, 1, h - 2 * GameAssets.spriteSheetHeight);
        GameAssets.spriteSheet.setFrame(0);
        GameAssets.spriteSheet.setPosition(x, y);
        GameAssets.spriteSheet.paint(g);
        GameAssets.spriteSheet.setFrame(1);
        GameAssets.spriteSheet.setPosition(x, (y + h) - GameAssets.spriteSheetHeight);
        GameAssets.spriteSheet.paint(g);
    }

    /**
     * Draws the vertically centred prompt panel and records its height and y in the statics. After
     * introTimer passes 500 the panel shrinks around its centre; the clip is then set to the
     * panel's inside, inset 6 px.
     */
    public final void paintSlideUp(Graphics g, int height)
    {
        panelHeight = height;
        panelY = (128 - panelHeight) / 2;
        g.setClip(0, 0, 128, 128);
        int offsetY = 0;
        if(introTimer > 500)
        {
            // Shrink amount = ((introTimer - 500)/10)/50 × height in fixed point. At introTimer
            // 750 with height 60: (25 << 16)/12800 = 128, and 128 × 15360 >> 16 = 30, so the panel
            // is 30 px shorter.
            offsetY = ((introTimer - 500) / 10 << 8 << 8) / 12800 * (height << 8) >> 8 >> 8;
        }
        // At 1000 the shrink equals the full height, so from then on nothing is drawn.
        if(introTimer < 1000) {
            paintPanel(g, panelY + offsetY / 2, panelHeight - offsetY);
            g.setClip(menuX + 6, panelY + 6, menuWidth - 12, panelHeight - offsetY - 12);
        }
    }

    /**
     * Steps the arrow nudge once per paint: both counters fall toward 0 and shakeOffset cycles -3,
     * -2, …, 3, -3 while either counter is running.
     */
    private static void updateShake()
    {
        if(shakeLeft == 0 && shakeRight == 0);
        else
        {
            if(shakeLeft > 0)
                shakeLeft--;
            if(shakeRight > 0)
                shakeRight--;
            if(shakeOffset < 3)
                shakeOffset++;
            else
                shakeOffset = -3;
        }
    }

    private static void paintBottomRightSprite(Graphics g)
    {
        GameAssets.largeIndicator.setFrame(1);
        GameAssets.largeIndicator.setPosition(128 - GameAssets.largeIndicatorWidth, 128 - GameAssets.largeIndicatorHeight);
        GameAssets.largeIndicator.paint(g);
    }

    private static void paintBottomLeftSprite(Graphics g)
    {
        GameAssets.largeIndicator.setFrame(0);
        GameAssets.largeIndicator.setPosition(0, 128 - GameAssets.largeIndicatorHeight);
        GameAssets.largeIndicator.paint(g);
    }

    /**
     * Draws a horizontal bar barWidth wide, with sprite 209's frame 0 as the left cap, frame 1 as
     * the right cap, and three fill bands between them.
     */
    private static void paintBarPanel(Graphics g, int x, int y, int barWidth)
    {
        int w = 0;
        int h = 0;
        Sprite obj = null;
        w = (obj = GameAssets.sprites[209]).getWidth();
        h = ((Sprite) (obj)).getHeight();
        g.setColor(0);
        g.fillRect(x + w, y + 1, barWidth - 2 * w, h - 2);
        g.setColor(0x732d0f); //r=115, g=45, b=15
        g.fillRect(x + w, y + 3, barWidth - 2 * w, 3);
        g.setColor(0x310d00); //r=49, g=13, b=0
        g.fillRect(x + w, y + 6, barWidth - 2 * w, 14);
        ((Sprite) (obj)).setFrame(0);
        ((Sprite) (obj)).setPosition(x, y);
        ((Sprite) (obj)).paint(g);
        ((Sprite) (obj)).setFrame(1);
        ((Sprite) (obj)).setPosition((x + barWidth) - w, y);
        ((Sprite) (obj)).paint(g);
    }

    /**
     * Clears to black and draws the title image anchored top-right (anchor 24 is TOP|RIGHT).
     */
    private static void paintBackground(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        if(GameAssets.titleImage != null)
            g.drawImage(GameAssets.titleImage, 128, 0, 24);
    }

    /**
     * Draws sprite 210 as the left arrow and, mirrored with transform 2, as the right arrow at the
     * same distance from the right edge. An arrow moves outward by |shakeOffset| only while its
     * own counter is running.
     */
    private static void paintArrows(Graphics g, int x, int y)
    {
        int offsetX = 0;
        if(shakeLeft > 0)
            offsetX = Math.abs(shakeOffset);
        int offsetY = Math.abs(shakeOffset);
        Sprite sprite;
        (sprite = GameAssets.sprites[210]).setTransform(0);
        sprite.setPosition(x - offsetX, y);
        sprite.paint(g);
        int offsetX2 = 0;
        if(shakeRight > 0)
            offsetX2 = Math.abs(shakeOffset);
        sprite.setTransform(2);
        sprite.setPosition(128 - x - sprite.getWidth() + offsetX2, y);
        sprite.paint(g);
    }

    /**
     * Draws the main menu strip: a bar inset half a cap width from the edges and the bottom, the
     * two arrows, and the smallIndicator frame matching mainMenuSelection centred between them.
     */
    private void paintMenuFrame(Graphics g)
    {
    	int pageTop = 0;
        int x = 0;
        Sprite obj = null;
        int barWidth = (obj = GameAssets.sprites[209]).getWidth();
        int barHeight = ((Sprite) (obj)).getHeight();
        int spacing = barWidth;
        int offsetX = barWidth / 2;
        int y = 128 - offsetX - barHeight;
        g.setClip(0, 0, 128, 128);
        paintBarPanel(g, offsetX, y, 128 - 2 * offsetX);
        if(screenState != 4 && screenState != 8)
        {
        } else
        {
            updateShake();
            paintArrows(g, offsetX + barWidth, y + (barHeight - GameAssets.sprites[210].getHeight()) / 2);
            int offsetY = 128 - offsetX - barHeight + (barHeight - GameAssets.smallIndicatorHeight) / 2;
            Sprite sprite2;
            (sprite2 = GameAssets.smallIndicator).setFrame(mainMenuSelection);
            sprite2.setPosition((128 - GameAssets.smallIndicatorWidth) / 2, offsetY);
            sprite2.paint(g);
        }
    }

    private void paintMessage(Graphics g)
    {
        try
        {
            if(messageShowing)
                messageBox.paint(g);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the options strip: the item icon from largeIndicator (frames 2 to 4) next to a value
     * from mediumIndicator, or smallIndicator frame 6 for the back item.
     */
    private void paintOptionsMenu(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        int x = 0;
        int y = 0;
        Sprite obj = null;
        int w = (obj = GameAssets.sprites[209]).getWidth();
        int h = ((Sprite) (obj)).getHeight();
        int spacing = w;
        int offsetX = w / 2;
        int barY = 128 - offsetX - h;
        int offsetY = 128 - offsetX - h + (h - GameAssets.smallIndicatorHeight) / 2;
        int largeOffsetY = 128 - offsetX - h + (h - GameAssets.largeIndicatorHeight) / 2;
        g.setClip(0, 0, 128, 128);
        paintBarPanel(g, offsetX, barY, 128 - 2 * offsetX);
        updateShake();
        paintArrows(g, w * 2, barY + (h - GameAssets.sprites[210].getHeight()) / 2);
        g.setColor(0xf000);
        int totalWidth = getWidth() + getWidth();
        int spacing2 = GameAssets.largeIndicatorWidth + 2;
        int totalW = GameAssets.mediumIndicatorWidth + spacing2;
        // The icon-and-value pair is centred as one block: total width = medium width + large
        // width + 2 px gap.
        int x2 = (128 - totalW) / 2;
        if(subMenuIndex == 0)
        {
            GameAssets.largeIndicator.setFrame(2);
            GameAssets.largeIndicator.setPosition(x2, largeOffsetY);
            GameAssets.largeIndicator.paint(g);
            // Volume levels 0, 30, 70 and 100 map to mediumIndicator frames 1 to 4; any other
            // value keeps the frame from the previous paint.
            if(SoundManager.musicVolume == 0)
                GameAssets.mediumIndicator.setFrame(1);
            if(SoundManager.musicVolume == 30)
                GameAssets.mediumIndicator.setFrame(2);
            if(SoundManager.musicVolume == 70)
                GameAssets.mediumIndicator.setFrame(3);
            if(SoundManager.musicVolume == 100)
                GameAssets.mediumIndicator.setFrame(4);
            GameAssets.mediumIndicator.setPosition(x2 + spacing2, offsetY);
            GameAssets.mediumIndicator.paint(g);
        }
        if(subMenuIndex == 1)
        {
            GameAssets.largeIndicator.setFrame(3);
            GameAssets.largeIndicator.setPosition(x2, largeOffsetY);
            GameAssets.largeIndicator.paint(g);
            if(SoundManager.volume == 0) 
                GameAssets.mediumIndicator.setFrame(1);
            if(SoundManager.volume == 30)
                GameAssets.mediumIndicator.setFrame(2);
            if(SoundManager.volume == 70)
                GameAssets.mediumIndicator.setFrame(3);
            if(SoundManager.volume == 100)
                GameAssets.mediumIndicator.setFrame(4);
            GameAssets.mediumIndicator.setPosition(x2 + spacing2, offsetY);
            GameAssets.mediumIndicator.paint(g);
        }
        if(subMenuIndex == 2)
        {
            GameAssets.largeIndicator.setFrame(4);
            GameAssets.largeIndicator.setPosition(x2, largeOffsetY);
            GameAssets.largeIndicator.paint(g);
            // Vibration shows frame 0 when on and frame 1 when off.
            if(SoundManager.vibrationEnabled)
                GameAssets.mediumIndicator.setFrame(0);
            else
				GameAssets.mediumIndicator.setFrame(1);
            GameAssets.mediumIndicator.setPosition(x2 + spacing2, offsetY);
            GameAssets.mediumIndicator.paint(g);
        }
        if(subMenuIndex == 3) {
            GameAssets.smallIndicator.setFrame(6);
            GameAssets.smallIndicator.setPosition((128 - GameAssets.smallIndicatorWidth) / 2, offsetY);
            GameAssets.smallIndicator.paint(g);
        }
    }

    /**
     * Draws the base layer for the play, stats, map, intro and game-over states.
     */
    private void paintState(Graphics g)
    {
        switch(screenState) {
        case 5: // '\005'
        case 9: // '\t'
        case 10: // '\n'
        case 12: // '\f'
        case 14: // '\016'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 22: // '\026'
        default:
            break;

        case 6: // '\006'
            paintGame(g);
            break;

        case 7: // '\007'
            paintGame(g);
            paintStats(g);
            break;

        case 13: // '\r'
            paintProgressDots(g);
            if(messageShowing)
                messageBox.paint(g);
            g.drawImage(GameAssets.logoImage, 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 17: // '\021'
            paintGameOver(g);
            break;

        case 15: // '\017'
            paintProgressDots(g);
            if(messageShowing)
                messageBox.paint(g);
            else
                paintLabel(g, TextUtils.getString("41"));
            break;

        case 16: // '\020'
            paintIntro(g);
            break;

        case 11: // '\013'
        case 21: // '\025'
        case 23: // '\027'
            break;
        }
    }

    /**
     * Culling test against the 128 × 128 camera view; touching edges count as visible. With
     * cameraX 100, an object at x = 228 passes, and one at x = 80 with w = 19 fails because 99 <
     * 100. State 22 treats everything as visible.
     */
    public static final boolean isOnScreen(int x, int y, int w, int h)
    {
        if(screenState == 22)
            return true;
        if(x > gameWorld.cameraX + 128)
            return false;
        if(x + w < gameWorld.cameraX)
            return false;
        if(y > gameWorld.cameraY + 128)
            return false;
        return y + h >= gameWorld.cameraY;
    }

    /**
     * Draws the top HUD: background strip, corner caps, lives, a health bar, an optional energy
     * bar, owned-slot icons and a right-aligned coin count.
     */
    private static void paintHud(Graphics g)
    {
        int height = GameAssets.ssbbHeight;
        g.setClip(0, 0, 128, 128);
        g.setColor(0xf3bd63); //r=243, g=189, b=99
        g.fillRect(0, 0, 128, height);
        g.setColor(0x562b01); //r=86, g=43, b=1
        g.fillRect(0, height - 3, 128, 1);
        g.setColor(0xfce599); //r=252, g=229, b=153
        g.fillRect(0, height - 2, 128, 1);
        g.setColor(0);
        g.fillRect(0, height - 1, 128, 1);

        GameAssets.ssbbSprite.setFrame(0);
        GameAssets.ssbbSprite.setPosition(0, 0);
        GameAssets.ssbbSprite.paint(g);

        GameAssets.ssbbSprite.setFrame(1);
        GameAssets.ssbbSprite.setPosition(128 - GameAssets.ssbbWidth, 0);
        GameAssets.ssbbSprite.paint(g);

        g.drawImage(GameAssets.images[212], 6, 0, 20);
        int x = 6 + 1 + GameAssets.image212Width;

        textBuffer.setLength(0);
        textBuffer.append("x");
        textBuffer.append(gameWorld.player.lives);
        TextUtils.drawDigits(textBuffer.toString(), x, 2, g);
        x += GameAssets.digitWidth * 2 + 1;
        g.setClip(0, 0, 128, 128);

        int y = 1;
        int sbHeight = 5;
        // Energy -1 means no energy bar, so the health bar moves down 2 px and grows one row
        // taller.
        if(gameWorld.player.energy == -1)
        {
            y += 2;
            sbHeight++;
        }
        int sbWidth = 23;
        // Bar width = health/20 × 23 in fixed point: health 20 gives 256 × 5888 >> 16 = 23 px, and
        // health 10 gives 128 × 5888 >> 16 = 11 px.
        int health_width = (gameWorld.player.health << 8 << 8) / (20 << 8) * (sbWidth << 8) >> 8 >> 8;
        g.setColor(0);
        g.fillRect(x + 1, y, sbWidth, sbHeight);
        g.fillRect(x, y + 1, sbWidth + 2, sbHeight - 2);
        g.setColor(0x344534); //r=52, g=69, b=52
        g.fillRect(x + 1, y + 1, sbWidth + 2 - 2, sbHeight - 2);
        g.setColor(0x9a8e79); //r=154, g=142, b=121
        g.fillRect(x + 1, y + 2, sbWidth + 2 - 2, 1);
        g.setColor(0xcf2a30); //r=207, g=42, b=48
        g.fillRect(x + 1, y + 1, health_width, sbHeight - 2);
        g.setColor(0xf3d1b1); //r=243, g=209, b=177
        g.fillRect(x + 1, y + 2, health_width, 1);
        if(gameWorld.player.energy != -1)
        {
            // Energy has a full scale of 10: energy 5 gives 128 × 5888 >> 16 = 11 px.
            int ammoWidth = (gameWorld.player.energy << 8 << 8) / (10 << 8) * (sbWidth << 8) >> 8 >> 8;
            g.setColor(0);
            g.fillRect(x + 1, 6, sbWidth, sbHeight);
            g.fillRect(x, 7, sbWidth + 2, sbHeight - 2);
            g.setColor(0x344534); //r=52, g=69, b=52
            g.fillRect(x + 1, 7, sbWidth + 2 - 2, sbHeight - 2);
            g.setColor(0x9a8e79); //r=154, g=142, b=121
            g.fillRect(x + 1, 8, sbWidth + 2 - 2, 1);
            g.setColor(0x2d53c2); //r=45, g=83, b=194
            g.fillRect(x + 1, 7, ammoWidth, sbHeight - 2);
            g.setColor(0xdee3e5); //r=222, g=227, b=229
            g.fillRect(x + 1, 8, ammoWidth, 1);
        }
        x += sbWidth + 1 + 2;

        // Only slots holding 1 get an icon, from images 140 to 143, packed 4 px apart.
        for(int i = 0; i < 4; i++)
        {
            if(gameWorld.player.slots[i] != 1)
                continue;
            g.drawImage(GameAssets.images[140 + i], x, 2, 20);
            x += 4;
        }

        textBuffer.setLength(0);
        textBuffer.append(gameWorld.player.coins);
        // Right-aligns the coins 4 px from the edge using a fixed digit width: 3 digits of width 5
        // start at 128 - 19 = 109.
        x = 128 - (textBuffer.length() * GameAssets.digitWidth + 4);
        TextUtils.drawDigits(textBuffer.toString(), x, 2, g);
    }

    /**
     * Draws the world back to front, clipped below hudOffsetY: overlay image, tile layers,
     * particles, objects, enemies, items, shots, player, then effects. The HUD is painted only on
     * frames where dirtyFlag is set, and the flag is cleared afterwards.
     */
    private void paintGame(Graphics g)
    {
        g.setClip(0, gameWorld.hudOffsetY, 128, 128);
        if(GameAssets.stageOverlay != null)
            g.drawImage(GameAssets.stageOverlay, 0, 0, 20);
        // The layer manager is offset by the negated camera position, so world point (cameraX,
        // cameraY) lands at the top of the play area.
        LevelManager.layerManager.paint(g, -gameWorld.cameraX, -gameWorld.cameraY + gameWorld.hudOffsetY);
        gameWorld.drawUpdraftParticles(g);
        gameWorld.objects.paintAll(g);
        gameWorld.enemies.paintAll(g);
        gameWorld.items.render(g);
        gameWorld.shots.paint(g);
        gameWorld.player.render(g);
        gameWorld.drawWorldSparks(g);
        gameWorld.drawBombs(g);
        gameWorld.drawPopups(g);
        g.setClip(0, gameWorld.hudOffsetY, 128, 128);
        gameWorld.drawSecrets(g);
        if(gameWorld.dirtyFlag)
        {
            paintHud(g);
            gameWorld.dirtyFlag = false;
        }
        if(messageShowing)
            messageBox.paint(g);
    }

    /**
     * Level stats screen, driven by gameWorld.timeLeft, which this paint lowers by 35 on every
     * call. Above 500 the panel grows in; below 500 the rows appear one by one, the newest
     * blinking, and a sprite burst marks a completed count.
     */
    private void paintStats(Graphics g)
    {
        int y = 0;
        g.setClip(0, 0, 128, 128);
        gameWorld.drawBombs(g);
        int x = 0;
        y += GameAssets.spriteSheetHeight + 5;
        int pulsePhase = 0;
        if(gameWorld.timeLeft > 500)
        {
            // Panel shrink = ((timeLeft - 500)/10)/50 × 128, so at 1000 the panel has height 0 and
            // at 500 it is full size.
            pulsePhase = ((gameWorld.timeLeft - 500) / 10 << 8 << 8) / 12800 * (128 << 8) >> 8 >> 8;
            int maxincx = 0;
        }
        paintPanel(g, x + pulsePhase / 2, 128 - pulsePhase);
        if(pulsePhase != 0)
        {
        } else
        {
            g.setFont(Font.getFont(0, 0, 16));
            g.setFont(Font.getFont(0, 0, 8));
            int fontHeight = g.getFont().getHeight() + 1;
            g.setColor(0xeedbca); //r=238, g=219, b=202
            int color2 = 0;
            // pulse works out to about timeLeft/5: timeLeft 100 gives (10 << 16)/12800 = 51, and
            // 51 × 25600 >> 16 = 19; 19 % 20 > 10, so the row blinks.
            int pulse = (gameWorld.timeLeft / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
            // Rows shown = 5 - timeLeft/100, truncated: timeLeft 500 gives 0 rows, 300 gives 5 - 2
            // = 3 (the fixed-point part is 153 × 1280 >> 16 = 2), and 0 gives all 5.
            int revealedEntries = 5 - ((gameWorld.timeLeft << 8 << 8) / 128000 * 1280 >> 8 >> 8);
            int maxValueWidth = g.getFont().stringWidth("00");
            int align_x = 108 - maxValueWidth; // align right
            if(revealedEntries > 0) {
                g.setColor(0x504a46); //r=80, g=74, b=70
                int blinkColor = 0xc2a286; //r=194, g=162, b=134
                if(revealedEntries == 1 && pulse % 20 > 10)
                    g.setColor(blinkColor);
                g.setClip(10, 0, 108, 128);
                TextUtils.drawTextLeft(TextUtils.getString("19"), y, g);
                textBuffer.setLength(0);
                textBuffer.append(gameWorld.player.score);
                textBuffer.append("/");
                textBuffer.append(gameWorld.player.kills);
                g.drawString(textBuffer.toString(), 118, y, Graphics.RIGHT|Graphics.TOP);
                // The burst fires on every paint while this row is the newest and the counts
                // match, not once.
                if (revealedEntries == 1 && gameWorld.player.score == gameWorld.player.kills) {
                    gameWorld.spawnSpriteBurst(align_x, y - fontHeight / 2, 0xf3e35d, 20, GameAssets.sprites[205], true); // yellow color
                }
                y += fontHeight;
            }
            if(revealedEntries > 1) {
                g.setColor(0x504a46); //r=80, g=74, b=70
                int blinkColor = 0xc2a286; //r=194, g=162, b=134
                if(revealedEntries == 2 && pulse % 20 > 10)
                    g.setColor(blinkColor);
                TextUtils.drawTextLeft(TextUtils.getString("20"), y, g);
                textBuffer.setLength(0);
                textBuffer.append(gameWorld.player.treasuresFound);
                textBuffer.append("/");
                textBuffer.append(gameWorld.player.treasureCount);
                g.drawString(textBuffer.toString(), 118, y, Graphics.RIGHT|Graphics.TOP);
                if (revealedEntries == 2 && gameWorld.player.treasuresFound > 0 && gameWorld.player.treasuresFound == gameWorld.player.treasureCount) {
                    gameWorld.spawnSpriteBurst(align_x, y - fontHeight / 2, 0xf3e35d, 20, GameAssets.sprites[205], true); // yellow color
                }
                y += fontHeight;
            }
            if(revealedEntries > 2) {
                g.setColor(0x504a46); //r=80, g=74, b=70
                int blinkColor = 0xc2a286;
                if(revealedEntries == 3 && pulse % 20 > 10)
                    g.setColor(blinkColor);
                TextUtils.drawTextLeft(TextUtils.getString("22"), y, g);
                textBuffer.setLength(0);
                textBuffer.append(gameWorld.player.secretsFound);
                textBuffer.append("/");
                textBuffer.append(gameWorld.player.secretCount);
                g.drawString(textBuffer.toString(), 118, y, Graphics.RIGHT|Graphics.TOP);
                if (revealedEntries == 3 && gameWorld.player.secretsFound > 0 && gameWorld.player.secretsFound == gameWorld.player.secretCount) {
                    gameWorld.spawnSpriteBurst(align_x, y - fontHeight / 2, 0xf3e35d, 20, GameAssets.sprites[205], true); // yellow color
                }
                y += fontHeight;
            }
            if(revealedEntries > 3) {
                g.setColor(0x504a46); //r=80, g=74, b=70
                int blinkColor = 0xc2a286;
                if(revealedEntries == 4 && pulse % 20 > 10)
                    g.setColor(blinkColor);
                TextUtils.drawTextLeft(TextUtils.getString("21"), y, g);
                textBuffer.setLength(0);
                textBuffer.append(gameWorld.player.bonus);
                g.drawString(textBuffer.toString(), 118, y, Graphics.RIGHT|Graphics.TOP);
                y += fontHeight;
            }
            if(revealedEntries > 4) {
                g.setColor(0x504a46); //r=80, g=74, b=70
                int blinkColor = 0xc2a286;
                if(revealedEntries == 5 && pulse % 20 > 10)
                    g.setColor(blinkColor);
                TextUtils.drawTextLeft(TextUtils.getString("23"), y, g);
                textBuffer.setLength(0);
                int seconds;
                // total_mins holds the whole minutes and mins holds the remaining seconds:
                // playTime 125000 gives 125 s, shown as "2:05".
                int total_mins = (seconds = gameWorld.player.playTime / 1000) / 60;
                int mins = seconds % 60;
                textBuffer.append(total_mins);
                textBuffer.append(":");
                if (mins < 10) {
                    textBuffer.append("0");
                }
                textBuffer.append(mins);
                g.drawString(textBuffer.toString(), 118, y, Graphics.RIGHT|Graphics.TOP);
            }
            g.setClip(0, 0, 128, 128);
            g.setFont(Font.getFont(0, 0, 8));
        }
        // timeLeft counts down to 0 and stays there; the sprite213 frame is drawn only once it is
        // 0.
        if(gameWorld.timeLeft > 0)
            gameWorld.timeLeft -= 35;
        if(gameWorld.timeLeft < 0)
            gameWorld.timeLeft = 0;
        if(gameWorld.timeLeft == 0)
        {
            GameAssets.sprite213.setFrame(8);
            GameAssets.sprite213.setPosition((128 - GameAssets.sprite213Width) / 2, 128 - GameAssets.sprite213Height);
            GameAssets.sprite213.paint(g);
        }
        g.setClip(0, 0, 128, 128);
        gameWorld.drawSparks(g, true);
    }

    /**
     * Fills the screen with the stage overlay or the level's background colour, then draws any
     * open message; painting errors are printed, not thrown.
     */
    private static void paintIntro(Graphics g)
    {
        if(GameAssets.stageOverlay != null)
            g.drawImage(GameAssets.stageOverlay, 0, 0, 20);
        else
        {
            g.setColor(gameWorld.backgroundColor);
            g.fillRect(0, 0, 128, 128);
        }
        try
        {
            if(messageShowing)
                messageBox.paint(g);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Game-over screen: a centred panel, three copies of panelImage2 circling the point (51, 20)
     * 120 units apart, and the button image below the panel. The vertical radius is halved, which
     * flattens the circle.
     */
    private void paintGameOver(Graphics g)
    {
        // rotation moves 10 per paint and wraps through 360, so the orbit angle stays within 0 to
        // 360.
        if(rotation < 360)
            rotation += 10;
        else
            rotation -= 360;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(GameAssets.panelImage, 64, 64, 3);
        for(int i = 0; i < 3; i++)
        {
            int offsetX = 51 + ((MathUtil.sin(rotation + i * 120) * 30) >> 8);
            int offsetY = 20 + ((MathUtil.cos(rotation + i * 120) * 30) >> 8) / 2;
            g.drawImage(GameAssets.panelImage2, offsetX, offsetY, 3);
        }
        g.drawImage(GameAssets.buttonImage, 64, 64 + GameAssets.panelImage.getHeight() / 2 + GameAssets.buttonImage.getHeight(), 17);
    }

    /**
     * Maps a level index above 10 onto the dot whose position it shares on the map: 11 → 1, 12 to
     * 14 → 2, 15 → 3, 16 and 17 → 6, 18 → 9; any other index gives 0.
     */
    private static int countForProgress(int levelProgress)
    {
        switch(levelProgress)
        {
        default:
            return 0;

        case 11: // '\013'
            return 1;

        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            return 2;

        case 15: // '\017'
            return 3;

        case 16: // '\020'
        case 17: // '\021'
            return 6;

        case 18: // '\022'
            return 9;
        }
    }

    /**
     * Draws the map background and one dot per level slot. Slots up to the current level use frame
     * 1 and later ones frame 0, and the current slot blinks: it is hidden while blinkCounter,
     * which cycles 0 to 8, is above 4.
     */
    private void paintProgressDots(Graphics g)
    {
        g.setColor(0x84cdf7);//r=132, g=205, b=247
        g.fillRect(0, 0, 128, 128);
        g.drawImage(GameAssets.frameImage, 64, 64, 3);
        Sprite sprite;
        if(blinkCounter < 8) blinkCounter++; else blinkCounter = 0;
        sprite = GameAssets.sprites[211];
        for(int i = xPositions.length - 1; i >= 0; i--)
        {
            int levelProgress;
            if((levelProgress = gameWorld.levelIndex) > 10)
            {
                levelProgress = countForProgress(levelProgress);
            }
            sprite.setFrame(levelProgress < i ? 0 : 1);
            sprite.setPosition(xPositions[i], yPositions[i]);
            if(levelProgress != i || blinkCounter <= 4) 
            {
        	sprite.paint(g);
            }
        }
    }

    /**
     * Draws a label strip from x = 72 to the right edge, using a left cap and then frame-1 tiles
     * until x reaches 128, with the text centred in it.
     */
    private static void paintLabel(Graphics g, String text)
    {
        Sprite obj = GameAssets.sfnkSprite;
        int h = GameAssets.sfnkHeight;
        int y2 = 128 - h;
        ((Sprite) (obj)).setFrame(0);
        int x = 72;
        ((Sprite) (obj)).setPosition(x, y2);
        ((Sprite) (obj)).paint(g);
        ((Sprite) (obj)).setFrame(1);
        x = 72 + GameAssets.sfnkWidth;
        // do-while places at least one middle tile even when the cap fills the strip.
        do
        {
            ((Sprite) (obj)).setPosition(x, y2);
            ((Sprite) (obj)).paint(g);
        } while((x += GameAssets.sfnkWidth) < 128);
        int page_height = TextUtils.textWidth(text);
        g.setColor(0x504a46); //r=80, g=74, b=70
        TextUtils.drawText(text, 128 - (22 * 2 + page_height) / 2, y2 + (h + 7 - TextUtils.fontBaseline) / 2, g);
    }

    /**
     * Raises progress to progressTarget, one repaint per step; serviceRepaints blocks until each
     * frame is painted, so the caller waits for the whole animation. It runs once even if progress
     * already equals the target.
     */
    private void animateProgressUp()
    {
        do
        {
            progress++;
            repaint();
            serviceRepaints();
        } while(progress < progressTarget);
    }

    /**
     * Same pattern downward; callers start it with progress at 20, giving 20 painted frames ending
     * at 0.
     */
    private void animateProgressDown()
    {
        do
        {
            progress--;
            repaint();
            serviceRepaints();
        } while(progress > 0);
    }

    /**
     * Paints the per-state layer, then the overlay, then the splash, so splash drawing ends up on
     * top.
     */
    public final void paint(Graphics g)
    {
        if(!readyToPaint)
        {
            return;
        } else
        {
            readyToPaint = false;
            g.setFont(TextUtils.font);
            paintState(g);
            paintOverlay(g);
            paintSplash(g);
            readyToPaint = true;
            return;
        }
    }

    /**
     * Copies the image's pixels, puts alpha into the top byte of every pixel, and builds a new
     * image with alpha processing on. Each call allocates a full pixel array.
     */
    private static Image tintImage(Image image, int alpha)
    {
        int pixels[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int col = pixels.length;
        // replace the alpha channel of every pixel
        while(col-- != 0)
            pixels[col] = (pixels[col] & 0xffffff) + (alpha << 24);
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Defaults: sound and music at 30, vibration on.
     */
    private static void resetOptions()
    {
    	SoundManager.sfxEnabled = true;
    	SoundManager.volume = 30;
    	SoundManager.musicEnabled = true;
    	SoundManager.musicVolume = 30;
    	SoundManager.vibrationEnabled = true;
    }

    /**
     * Creates store "A" holding one five-field record from the current values if the store is
     * empty. In MIDP record stores the first record gets id 1, which saveSettings relies on.
     * Failures are swallowed.
     */
    private static void createSettingsRecord()
    {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if(settingsStore.getNumRecords() == 0)
            {
                ByteArrayOutputStream bs;
                DataOutputStream dos;
                (dos = new DataOutputStream(bs = new ByteArrayOutputStream())).writeBoolean(SoundManager.sfxEnabled);
                dos.writeByte(SoundManager.volume);
                dos.writeBoolean(SoundManager.musicEnabled);
                dos.writeByte(SoundManager.musicVolume);
                dos.writeBoolean(SoundManager.vibrationEnabled);
                byte image[] = bs.toByteArray();
                settingsStore.addRecord(image, 0, image.length);
            }
            settingsStore.closeRecordStore();
        } catch (Throwable t) { }
    }

    /**
     * Reads the first record of store "A" in write order: effects on, effects volume, music on,
     * music volume, vibration. Any failure, including a missing store, restores the defaults and
     * creates the record.
     */
    private void loadSettings()
    {
        boolean savedSettingsExists = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration recs;
            int id = (recs = settingsStore.enumerateRecords(null, null, false)).nextRecordId();
            byte data[] = settingsStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            SoundManager.sfxEnabled = dis.readBoolean();
            // Volumes are stored as single signed bytes, which holds the 0 to 100 levels used
            // here.
            SoundManager.volume = dis.readByte();
            SoundManager.musicEnabled = dis.readBoolean();
            SoundManager.musicVolume = dis.readByte();
            SoundManager.vibrationEnabled = dis.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Throwable t) {
            savedSettingsExists = false;
        }
        if (!savedSettingsExists) {
            resetOptions();
            createSettingsRecord();
        }
    }

    /**
     * Overwrites record 1 of store "A" in the same field order that loadSettings reads; if the
     * store or record is missing, nothing is saved.
     */
    private static void saveSettings()
    {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bs;
            DataOutputStream dos;
            (dos = new DataOutputStream(bs = new ByteArrayOutputStream())).writeBoolean(SoundManager.sfxEnabled);
            dos.writeByte(SoundManager.volume);
            dos.writeBoolean(SoundManager.musicEnabled);
            dos.writeByte(SoundManager.musicVolume);
            dos.writeBoolean(SoundManager.vibrationEnabled);
            byte data[] = bs.toByteArray();
            settingsStore.setRecord(1, data, 0, data.length);
            settingsStore.closeRecordStore();
        } catch (Throwable t) { }
    }

    /**
     * The order here must match readGameState exactly: level index, player, enemies, items,
     * objects, marker hits, ending flag, ending timer.
     */
    private static void writeGameState(DataOutputStream dos)
        throws IOException
    {
        dos.writeByte(gameWorld.levelIndex);
        gameWorld.player.saveState(dos);
        gameWorld.enemies.save(dos);
        gameWorld.items.save(dos);
        gameWorld.objects.save(dos);
        gameWorld.saveMarkerHits(dos);
        dos.writeBoolean(gameWorld.endingActive);
        dos.writeInt(gameWorld.endingTimer);
    }

    /**
     * Deletes the store first so store id holds exactly one record, which loadGame reads as the
     * first enumerated record. Errors leave no save; the store is closed in finally, and any error
     * from a second close is ignored.
     */
    public final void saveGame(String id)
    {
        deleteSave(id);
        try {
            saveStore = RecordStore.openRecordStore(id, true);
            ByteArrayOutputStream bs;
            DataOutputStream dos;
            writeGameState(dos = new DataOutputStream(bs = new ByteArrayOutputStream()));
            byte s[] = bs.toByteArray();
            saveStore.addRecord(s, 0, s.length);
            saveStore.closeRecordStore();
        } catch(Exception e) {
        } finally {
            if(saveStore != null)
            {
                try {
                    saveStore.closeRecordStore();
                }
                catch(Exception ex) { }
            }
        }
    }

    /**
     * Removing a store that does not exist throws, which is ignored, so this can be called freely.
     */
    public static void deleteSave(String id)
    {
        try {
            RecordStore.deleteRecordStore(id);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a save written by writeGameState. The level is rebuilt through resumeAt before the
     * saved player and entity data are loaded, so the loaded data replaces the fresh level state.
     */
    private void readGameState(DataInputStream dis, int entryDoor, boolean fromMenu)
        throws IOException
    {
        // Read before levelIndex is overwritten; crossing into or out of an index above 10 counts
        // as a side level, which skips the map and tells the player's loader to use entryDoor.
        boolean wasSideLevel = gameWorld.levelIndex > 10;
        gameWorld.levelIndex = dis.readByte();
        boolean inSideLevel = wasSideLevel || gameWorld.levelIndex > 10;
        resumeAt(!inSideLevel, entryDoor);
        gameWorld.player.loadState(dis, inSideLevel && !fromMenu, entryDoor);
        gameWorld.enemies.load(dis);
        gameWorld.items.load(dis);
        gameWorld.objects.load(dis);
        gameWorld.loadMarkerHits(dis);
        gameWorld.endingActive = dis.readBoolean();
        gameWorld.endingTimer = dis.readInt();
        // Overrides the state resumeAt set: 15 (map) after a menu continue, 6 (play) otherwise.
        screenState = fromMenu ? 15 : 6;
    }

    /**
     * Restores the game from store id. Returns false on any exception, including a missing store,
     * with the world possibly partly loaded. saveStore is cleared afterwards so later calls start
     * fresh.
     */
    public final boolean loadGame(String id, int entryDoor, boolean fromMenu)
    {
    	try {
    	    saveStore = RecordStore.openRecordStore(id, false);
    	    RecordEnumeration recs;
    	    int recordID = (recs = saveStore.enumerateRecords(null, null, false)).nextRecordId();
    	    byte data[] = saveStore.getRecord(recordID);
    	    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
    		    data));
    	    readGameState(dis, entryDoor, fromMenu);
    	    saveStore.closeRecordStore();
    	} catch (Exception exception) {
    	    return false;
    	} finally {
    	    if (saveStore != null) {
    		try {
    		    saveStore.closeRecordStore();
    		} catch (Exception exception) {

    		}
    	    }
    	    saveStore = null;
    	    System.gc();
    	}
    	return true;
    }

    /**
     * True only when store id opens and holds at least one record; the store is closed and
     * saveStore cleared on every path.
     */
    public static boolean saveExists(String id)
    {
        int numRecords = 0;
        RecordEnumeration recs = null;
        try
        {
            saveStore = RecordStore.openRecordStore(id, false);
            recs = saveStore.enumerateRecords(null, null, false);
            numRecords = recs.numRecords();
            saveStore.closeRecordStore();
            saveStore = null;
            MathUtil.releaseResources();
        }
        catch(Exception exception)
        {
            numRecords = 0;
        }
        if(saveStore != null)
        {
            try
            {
                saveStore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
        saveStore = null;
        MathUtil.releaseResources();
        return numRecords > 0;
    }

    /**
     * Builds the system Menu. The list height is the whole number of text lines that fit after the
     * title, padding and the two frame caps: with fontBaseline 12 and caps 10, total 12+2+4+20 =
     * 38, (128 - 38)/12 = 7 lines, height 84.
     */
    private void createMenu()
    {
        int height = TextUtils.fontBaseline;
        int padding = 2;
        int summary = 4;
        int totalHeight = height + padding + summary + 2 * GameAssets.spriteSheetHeight;
        int linesFitting = (128 - totalHeight) / height;
        int menuHeight = linesFitting * height;
        menu = new Menu("Felix2", this, TextUtils.font, -6, -7, 1,
            menuX + 5, GameAssets.spriteSheetHeight, menuWidth - 10, menuHeight);
        // Shifts the title and footer areas 5 px right and narrows them by 10, so they sit inside
        // the panel frame.
        menu.titleX += 5;
        menu.titleTextX += 5;
        menu.titleWidth -= 10;
        menu.footerX += 5;
        menu.footerTextX += 5;
        menu.footerWidth -= 10;
        menu.setFooterY(menu.titleY + (getItemSpacing() << 1) + TextUtils.font.getHeight());
        menu.titleColor = 0x504a46; //r=80, g=74, b=70
        menu.footerColor = 0x504a46; //r=80, g=74, b=70
        menu.selectionX = menuX + 10;
        menu.selectionWidth = menuWidth - 20;
        menu.selectionColor = 0xeedbca;
    }

    /**
     * Draws the background and a right-aligned panel that stops above a bottom strip one text line
     * plus 6 px tall.
     */
    public final void paintMenuScreen(Graphics g)
    {
        paintBackground(g);
        int h = TextUtils.fontBaseline + 2;
        int padding = 4;
        int offsetY = 0;
        int right = 128 - h - padding;
        paintPanel(g, offsetY, right - 5);
    }

    /**
     * Fills the inside of the box, outlines it, and leaves the colour set for text drawn
     * afterwards.
     */
    public final void paintPanelBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xeedbca); //r=238, g=219, b=202
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(0x504a46); //r=80, g=74, b=70
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x504a46); //r=80, g=74, b=70
    }

    public final void paintTitle(Graphics g, String title)
    {
    	g.setClip(0, 0, 128, 128);
        paintLeftText(g, title);
    }

    public final void paintItemText(Graphics g, String item)
    {
        paintRightText(g, item);
    }

    /**
     * Fills an item background, darker for the first item and lighter when selected, then leaves
     * the text colour set for the caller: red when selected, dark brown otherwise.
     */
    public final void paintButton(Graphics g, int x, int y, int w, int h, boolean selected, boolean first)
    {
        if(first)
            g.setColor(0xad9887); //r=173, g=152, b=135
        else
        if(selected)
            g.setColor(0xeedbca); //r=238, g=219, b=202
        else
            g.setColor(0xf3dfce); //r=243, g=223, b=206
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        if(selected) {
            g.setColor(0xff0000); //r=255, g=0, b=0
        } else {
            g.setColor(0x504a46); //r=80, g=74, b=70
        }
    }

    public final int getItemSpacing()
    {
        return 3;
    }

    public final int getPadding()
    {
        return 3;
    }

    public final int getMargin()
    {
        return 3;
    }

    /**
     * Maps menu ids 0 to 12 to string keys; any other id returns null.
     */
    public final String getMenuLabel(int id)
    {
        switch(id)
        {
        default:
            return null;

        case 1: // '\001'
            return TextUtils.lookupString("5");

        case 0: // '\0'
            return TextUtils.lookupString("6");

        case 2: // '\002'
            return TextUtils.lookupString("7");

        case 3: // '\003'
            return TextUtils.lookupString("8");

        case 4: // '\004'
            return TextUtils.lookupString("4");

        case 5: // '\005'
            return TextUtils.lookupString("9");

        case 8: // '\b'
            return TextUtils.lookupString("12");

        case 6: // '\006'
            return TextUtils.lookupString("10");

        case 7: // '\007'
            return TextUtils.lookupString("11");

        case 9: // '\t'
            return TextUtils.lookupString("13");

        case 10: // '\n'
            return TextUtils.lookupString("3");

        case 11: // '\013'
            return TextUtils.lookupString("14");

        case 12: // '\f'
            return TextUtils.lookupString("15");
        }
    }

    /**
     * Makes this canvas current again, drops the system Menu and returns to the main menu with the
     * cursor on item 2.
     */
    public final void showMainMenu()
    {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        menu = null;
        MathUtil.releaseResources();
        returnToMenu();
        mainMenuSelection = 2;
    }

    /**
     * super(false) keeps key events coming to keyPressed and keyReleased. The dot tables have 11
     * entries, indexed by level slot.
     */
    public MainGameCanvas()
    {
        super(false);
        pace = 120;
        int stripBg[] = {
            0xf5a5d1, 0xe05aa3, 0x84d7fd, 0xeaf8fe, 0x1674af
        };
        int stripFlash[] = {
            0xf5a5d1, 0xe05aa3, 0x84d7fd, 0xeaf8fe, 0x1674af
        };
        rotation = 0;
        xPositions = (new int[] {
            5, 35, 28, 46, 56, 83, 92, 91, 105, 96, 
            99
        });
        yPositions = (new int[] {
            74, 70, 47, 24, 64, 95, 73, 59, 43, 32, 
            95
        });
        readyToPaint = true;
        setFullScreenMode(true);
        MathUtil.gameClass = getClass();
        soundManager = new SoundManager();
    }

    /**
     * Loads settings (defaults first, in case loading fails), enlarges the menu, loads the bar
     * sprite and indicators, and opens the sound prompt in state 21. The game thread starts only
     * after the prompt is answered.
     */
    public final void startGame()
    {
        mainMenuSelection = 1;
        subMenuIndex = 0;
        resetOptions();
        loadSettings();
        menuItemCount++;
        GameAssets.sprites = new Sprite[215];
        GameAssets.sprites[209] = MathUtil.loadSprite("/209", 2, 1);
        GameAssets.loadIndicators();
        screenState = 1;
        screenState = 21;
        screenState = 21;
    }

    private void repaintNow()
    {
        // MicroEmulator calls showNotify before the canvas is current, where serviceRepaints() fails
        repaint();
    }

    /**
     * Repaints whenever the canvas is shown again.
     */
    public final void showNotify()
    {
        repaintNow();
    }

    private void pauseToMenu()
    {
        if(screenState == 6 && !gameWorld.endingActive)
        {
            exitToMenu(true);
        }
    }

    /**
     * Leaving the screen mid-play saves and goes to the menu, without starting the menu music.
     */
    public final void hideNotify()
    {
        pauseToMenu();
    }

    /**
     * Builds a fresh world and shows the map for level 0, erasing save "B" and stores "l0" to
     * "l19". Health 20 is a full HUD bar, and energy -1 hides the energy bar.
     */
    private void startNewGame()
    {
    	System.out.println("newGame() - in " + runtime.freeMemory());
    	System.out.println("1 [" + runtime.freeMemory() + "]");
		gameWorld = new LevelManager();
		System.out.println("2 [" + runtime.freeMemory() + "]");
		loadLevel(false);
		System.out.println("3 [" + runtime.freeMemory() + "]");
        deleteSave("B");
        for(int i = 0; i < 20; i++)
            deleteSave("l" + i);
        gameWorld.levelIndex = 0;
        gameWorld.player.coins = 0;
        gameWorld.player.lives = 3;
        gameWorld.player.health = 20;
        gameWorld.player.energy = -1;
        gameWorld.player.levelChanging = false;
        gameWorld.endingActive = false;
        gameWorld.endingTimer = 0;
        gameWorld.dirtyFlag = true;
        resumeAt(true, -1);
		System.out.println("5 [" + runtime.freeMemory() + "]");
    }

    /**
     * Builds a fresh world and restores save "B"; loadGame's fromMenu path ends in state 15, the
     * map.
     */
    private void continueGame()
    {
    	System.out.println("newGame() - in " + runtime.freeMemory());
    	System.out.println("1 [" + runtime.freeMemory() + "]");
		gameWorld = new LevelManager();
		System.out.println("2 [" + runtime.freeMemory() + "]");
		loadLevel(true);
		System.out.println("3 [" + runtime.freeMemory() + "]");
        loadGame("B", -1, true);
        System.out.println("5 [" + runtime.freeMemory() + "]");
    }

    /**
     * Shows the level map with the level's text, loaded from "/" + (100 + levelIndex) + ".d", so
     * level 3 reads "/103.d". It paints once synchronously before starting the game music.
     */
    private void loadLevel(boolean skipIntro)
    {
        GameAssets.frameImage = MathUtil.loadImage("/map.png");
        messageBox = new PagedText();
        messageBox.setText((new StringBuffer()).append("/")
            .append(100 + gameWorld.levelIndex).append(".d").toString(),
        128 - 2 * GameAssets.spriteSheetHeight, !skipIntro);
        GameAssets.progress = 0;
        screenState = 13;
        repaint();
        serviceRepaints();
        soundManager.playGameMusic();
    }

    /**
     * Rebuilds the current level with screenState at 0 so neither the loop nor the keys act on the
     * half-built world, then shows the map (15) or stays at 0.
     */
    public final void resumeAt(boolean showMap, int entryDoor)
    {
        screenState = 0;
        prepareLevel();
        int door;
        if((door = gameWorld.objects.findByGroup(entryDoor)) != -1)
        {
            // Places the player at the door's bottom centre, 2 px up, in units of 1/16 px: a door
            // at x 40, width 16 gives (40 + 8) << 4 = 768.
            gameWorld.player.moveTo(gameWorld.objects.xPos[door] + gameWorld.objects.width[door] / 2 << 4, (gameWorld.objects.yPos[door] + gameWorld.objects.height[door]) - 2 << 4,
            false);
        }
        screenState = showMap ? 15 : 0;
    }

    private void returnToMenu()
    {
        enterMainMenu(false);
    }

    /**
     * Holds the same lock as the play update in run. With no health left it calls loseLife and
     * leaves screenState at 0; otherwise it saves "B", stops music and enters the menu.
     */
    private synchronized void exitToMenu(boolean fromHide)
    {
        System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());
        screenState = 0;
        if(gameWorld.player.health <= 0)
        {
            gameWorld.player.loseLife();
            return;
        } else
        {
            saveGame("B");
            SoundManager.stopPlayer();
            enterMainMenu(fromHide);
            System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
            return;
        }
    }

    /**
     * Frees the world, makes sure menu assets exist, checks for save "B" and opens the main menu
     * on continue (0) when a save exists, otherwise on new game (1).
     */
    private void enterMainMenu(boolean fromHide)
    {
        screenState = 0;
        if(gameWorld != null)
        {
            gameWorld.release();
            gameWorld = null;
            System.gc();
        }
        GameAssets.loadIndicators();
        if(GameAssets.titleImage == null)
            GameAssets.titleImage = MathUtil.loadImage("/s.png");
        hasSave = saveExists("B");
        mainMenuSelection = 0;
        if(mainMenuSelection == 0 && !hasSave)
            mainMenuSelection = 1;
        if(!fromHide)
            soundManager.playMainMusic();
        screenState = 4;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears every slot of the array; throws on a null array.
     */
    public static final void clearObjects(Object ar[])
    {
        for(int i = 0; i < ar.length; i++)
            ar[i] = null;

    }

    /**
     * Fills every element with -1979.
     */
    public static final void clearInts(int ar[])
    {
        for(int i = 0; i < ar.length; i++)
            ar[i] = -1979;

    }

    /**
     * Linear search; returns true on the first element equal to searchValue.
     */
    public static final boolean containsInt(int needle[], int searchValue)
    {
        for(int i = 0; i < needle.length; i++)
        {
            if(needle[i] == searchValue)
                return true;
        }

        return false;
    }

    /**
     * Selects the stage assets for levelIndex, then starts the level and forces a HUD repaint.
     */
    private static void prepareLevel()
    {
        GameAssets.selectStage(gameWorld.levelIndex);
        gameWorld.startLevel();
        gameWorld.dirtyFlag = true;
        gameWorld.cameraX = -1;
    }

    /**
     * Ends the run: erases save "B", frees the world and, when the Menu contains an item whose id
     * equals the player's coin count, selects it and shows the Menu. Either way it then enters the
     * main menu.
     */
    private void showResultScreen()
    {
        screenState = 0;
        SoundManager.stopPlayer();
        int itemVal = gameWorld.player.coins;
        deleteSave("B");
        gameWorld.release();
        MathUtil.releaseResources();
        GameAssets.loadIndicators();
        createMenu();
        if(menu.containsItem(itemVal))
        {
            menu.select(itemVal);
            Display.getDisplay(GameMidlet.instance).setCurrent(menu);
            menu.show();
            Thread.yield();
        } else
        {
            menu = null;
            MathUtil.releaseResources();
        }
        returnToMenu();
        // Since save "B" was just deleted, hasSave is false and the cursor lands on item 1.
        mainMenuSelection = hasSave ? 0 : 1;
    }
}
