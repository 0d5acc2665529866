/*
 * Runs a pool of up to 20 enemies held in parallel arrays indexed by slot, with positions kept in
 * quarter pixels (xFixed, yFixed) and copied into whole pixels (posX, posY) after each move.
 * spawnAt fills a slot, and finishLoading then loads one sprite per enemy type into a static table
 * that paintAll draws from, so it must run before painting any new type. Each tick, update moves
 * every live slot, lets the player's attack hit it, and hurts the player on contact. checkDefeated
 * frees a slot whose health has run out and pays coins; the boss's defeat also starts the ending.
 * save writes only live slots and load packs them back into slots 0 upwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The level's enemies: 20 slots, a slot whose posX is -1979 is free.
// Types: 1 walker, 20 walker with its own speed, 21 flyer, 31 the boss.
// States: 2 walk, 5 run (type 20); the boss: 2 walk, 8 shield, 23 attack (shielded after 40 ticks).
// A defeated enemy's slot is freed at once.
// Speeds are in quarter pixels a tick.
public final class EnemyPool {
	public int posX[] = new int[20];
	public int posY[] = new int[20];
	public int xFixed[] = new int[20];
	public int yFixed[] = new int[20];
	public int startPos[] = new int[20];   // start x (start y for the flyer)
	public int targetPos[] = new int[20];  // the marker's x (its y for the flyer)
	public char type[] = new char[20];
	public byte state[] = new byte[20];
	public int counter[] = new int[20];
	public byte speed[] = new byte[20];
	public byte health[] = new byte[20];
	public byte dir[] = new byte[20];      // 0 left/up, 1 right/down
	public byte hurtTimer[] = new byte[20];
	// The hit box: left x hitX, top y posY
	public int hitX[] = new int[20];
	public byte hitWidth[] = new byte[20];
	public byte hitHeight[] = new byte[20];
	public byte hitRadius[] = new byte[20];
	/**
	 * Shared by every pool and indexed by the type character, so types 0..31 fit; a type's sprite
	 * stays loaded until releaseAll.
	 */
	private static Sprite typeSprites[] = new Sprite[32];

	public final void spawnAt(int i, int x, int y, int t) {
		posX[i] = x; posY[i] = y;
		// Pixels to quarter pixels, e.g. x = 100 gives xFixed = 400.
		xFixed[i] = x << 2; yFixed[i] = y << 2;
		type[i] = (char) t;
		state[i] = 2; counter[i] = 0; dir[i] = 0; hurtTimer[i] = 0;
		// 4 quarter pixels is one pixel a tick for the boss; other types move three quarters of a
		// pixel.
		speed[i] = (byte) (t == 31 ? 4 : 3);
		health[i] = (byte) (t == 31 ? 30 : 3);
		startPos[i] = t == 21 ? y : x;
		// With start and target equal, patrol clamps to the same point every tick and only flips
		// dir, so a new enemy stands still until targetPos is set.
		targetPos[i] = startPos[i];
		// The boss box is 32 px and the others 16 px; hitRadius, half the width, is the offset
		// from the left edge to the centre.
		int size = t == 31 ? 32 : 16;
		hitWidth[i] = (byte) size; hitHeight[i] = (byte) size; hitRadius[i] = (byte) (size / 2);
		hitX[i] = x;
	}

	public final void finishLoading() {
		for (int i = posX.length - 1; i >= 0; i--) {
			// Only the first live slot of each type loads its image; free slots are skipped.
			if (posX[i] == -1979 || typeSprites[type[i]] != null) continue;
			Image img = MathUtil.loadImage("/e" + (int) type[i] + ".png");
			// The frame count is the image width over the box width, e.g. a 64 px image for a 16
			// px box gives 4 frames.
			typeSprites[type[i]] = MathUtil.createSprite(img, img.getWidth() / hitWidth[i], 1);
		}
	}

	public static void releaseAll() {
		// The next finishLoading reloads every type it meets.
		for (int t = typeSprites.length - 1; t >= 0; t--) typeSprites[t] = null;
	}

	// A hit of the given power from direction dir (a shot's or the player's facing)
	public final void takeHit(int i, int power, int fromDir) {
		// Health is a byte and may go below zero; checkDefeated treats anything at or under zero
		// as defeated.
		health[i] -= power;
		// For six ticks, update ignores the player's attack on this slot and paintAll skips odd
		// values so the enemy blinks.
		hurtTimer[i] = 6;
		MainGameCanvas.soundManager.playTone(0, 9, 2);
		if (type[i] == 31) return;
		// Knockback of 16 quarter pixels, 4 px, away from the side the hit came from; the boss is
		// never pushed.
		xFixed[i] += (fromDir == 1 ? 16 : -16);
		posX[i] = xFixed[i] >> 2;
		hitX[i] = posX[i];
	}

	// After a hit: the coins it gives, non-zero when it was defeated
	public final int checkDefeated(int i) {
		// Setting state 0 below makes a second call for the same defeat return 0.
		if (health[i] > 0 || state[i] == 0) return 0;
		LevelManager w = MainGameCanvas.gameWorld;
		state[i] = 0;
		// Effects and the dropped item start at the box centre.
		int cx = posX[i] + hitRadius[i];
		int cy = posY[i] + hitHeight[i] / 2;
		MainGameCanvas.soundManager.playTone(3, 9, 2);
		w.spawnSpriteBurst(cx, cy, 0xF3E35D, 12, GameAssets.sprites[205], false);
		w.spawnSmokeBurst(cx, cy, 0xFFFFFF, 10, GameAssets.sprites[206], false);
		// An item drops on half the defeats.
		if (MathUtil.random(2) == 0) w.items.spawnItem(cx, posY[i], 0);
		w.player.score++;
		// The slot is freed at once, so update and paintAll skip it from the next pass.
		posX[i] = -1979;
		if (type[i] != 31) return 50;
		startEnding();
		return 1000;
	}

	private static void startEnding() {
		LevelManager w = MainGameCanvas.gameWorld;
		MainGameCanvas.messageBox = new PagedText();
		MainGameCanvas.messageBox.setText("/end1.d", 128 - 2 * GameAssets.spriteSheetHeight, true);
		w.endingActive = true;
		w.endingTimer = -1;
		// Scanning downward, the last match is the lowest slot holding type 127, and that index
		// becomes shipIndex.
		for (int j = w.objects.xPos.length - 1; j >= 0; j--) {
			if (w.objects.xPos[j] != -1979 && w.objects.type[j] == 127) w.objects.shipIndex = j;
		}
	}

	// Moves slot i a step of its speed towards the end of its path, turning there
	private void patrol(int i, int[] fixed) {
		// Bounds in quarter pixels whichever end is larger, e.g. start 100 and target 60 give lo
		// 240 and hi 400; on reaching a bound it clamps and turns.
		int lo = Math.min(startPos[i], targetPos[i]) << 2;
		int hi = Math.max(startPos[i], targetPos[i]) << 2;
		if (dir[i] == 1) {
			fixed[i] += speed[i];
			if (fixed[i] >= hi) { fixed[i] = hi; dir[i] = 0; }
		} else {
			fixed[i] -= speed[i];
			if (fixed[i] <= lo) { fixed[i] = lo; dir[i] = 1; }
		}
	}

	private void updateBoss(int i, PlayerActor p) {
		// 1 when the player is right of the boss's centre.
		byte face = (byte) (p.tileX > posX[i] + hitRadius[i] ? 1 : 0);
		if (state[i] == 2) {
			patrol(i, xFixed);
			// update increments counter before this runs, so each phase lasts until counter passes
			// its limit: 61 ticks walking, then 31 shielded, then 61 attacking.
			if (counter[i] > 60) { state[i] = 8; counter[i] = 0; }
		} else if (state[i] == 8) {
			dir[i] = face;
			if (counter[i] > 30) { state[i] = 23; counter[i] = 0; }
		} else if (state[i] == 23) {
			// The first 40 ticks fire at counters 10, 20, 30 and 40, four shots facing the player;
			// ticks 41 to 60 are the dash.
			if (counter[i] <= 40) {
				dir[i] = face;
				if (counter[i] % 10 == 0) {
					// The shot starts just past the boss's 32 px box on the facing side, 12 px
					// down; -1 means no free shot slot.
					int shot = MainGameCanvas.gameWorld.shots.spawn(posX[i] + (face == 1 ? 32 : -8), posY[i] + 12, face, 1);
					if (shot != -1) {
						MainGameCanvas.gameWorld.shots.setSprite(shot, GameAssets.sprites[170]);
						MainGameCanvas.gameWorld.shots.power[shot] = 3;
					}
				}
			} else {
				// Shielded dash along its path
				int lo = Math.min(startPos[i], targetPos[i]) << 2;
				int hi = Math.max(startPos[i], targetPos[i]) << 2;
				// 10 quarter pixels, 2.5 px, a tick, clamped to the path ends.
				xFixed[i] = Math.max(lo, Math.min(hi, xFixed[i] + (dir[i] == 1 ? 10 : -10)));
			}
			if (counter[i] > 60) { state[i] = 2; counter[i] = 0; }
		}
	}

	public final void update() {
		// Enemies only act in screen states 6 and 22, and not while the ending runs.
		if (MainGameCanvas.screenState != 6 && MainGameCanvas.screenState != 22) return;
		LevelManager w = MainGameCanvas.gameWorld;
		if (w.endingActive) return;
		PlayerActor p = w.player;
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] == -1979) continue;
			counter[i]++;
			if (hurtTimer[i] > 0) hurtTimer[i]--;
			if (type[i] == 31) updateBoss(i, p);
			else if (type[i] == 21) patrol(i, yFixed);
			else patrol(i, xFixed);
			// Floors quarter pixels to pixels, e.g. xFixed 401 gives posX 100; the hit box
			// follows.
			posX[i] = xFixed[i] >> 2;
			posY[i] = yFixed[i] >> 2;
			hitX[i] = posX[i];
			int midX = posX[i] + hitRadius[i];
			// The player's attack frames
			if (p.attacking && hurtTimer[i] == 0 && !(type[i] == 31 && (state[i] == 8 || state[i] == 23 && counter[i] > 40))) {
				// The attack point is 17 px in front of the player.
				int ax = p.tileX + 17 * (p.facing == 0 ? -1 : 1);
				int dy = p.tileY - posY[i];
				// Horizontal reach is two thirds of the player's frame width in integer steps,
				// e.g. 32 gives 20; vertically, the player's y must lie from the enemy's top down
				// to its bottom plus the player's height.
				if (Math.abs(ax - midX) <= p.frameWidth / 3 * 2 && dy >= 0 && dy <= hitHeight[i] + p.boundHeight) {
					takeHit(i, 2, p.facing);
					p.addCoins(checkDefeated(i));
					// A hit ends this slot's tick, so the same enemy cannot also hurt the player
					// on that tick.
					continue;
				}
			}
			// Touching the player
			if (p.invulnTimer == 0 && Math.abs(p.tileX - midX) <= hitRadius[i] + p.lookAhead && p.tileY >= posY[i] && p.tileY - p.boundHeight <= posY[i] + hitHeight[i]) {
				p.takeDamage(type[i] == 31 ? 4 : 2);
				// 20 ticks of invulnerability unless takeDamage already set some.
				if (p.invulnTimer == 0) p.invulnTimer = 20;
				// Walkers turn back on contact; the boss and the flyer keep their course.
				if (type[i] != 31 && type[i] != 21) dir[i] = (byte) (1 - dir[i]);
			}
		}
	}

	public final void paintAll(Graphics g) {
		LevelManager w = MainGameCanvas.gameWorld;
		for (int i = posX.length - 1; i >= 0; i--) {
			if (posX[i] == -1979) continue;
			// Hidden on odd hurtTimer values for the blink.
			if (hurtTimer[i] % 2 == 1) continue;
			if (!MainGameCanvas.isOnScreen(posX[i], posY[i], hitWidth[i], hitHeight[i])) continue;
			Sprite s = typeSprites[type[i]];
			// Walk frames swap every 4 ticks: counters 0–3 show frame 0, 4–7 frame 1; shield and
			// attack use frames 2 and 3.
			int frame = counter[i] / 4 % 2;
			if (state[i] == 8) frame = 2;
			if (state[i] == 23) frame = 3;
			int face = dir[i];
			// The flyer always faces the player instead of its direction of travel.
			if (type[i] == 21) face = w.player.tileX > posX[i] + hitRadius[i] ? 1 : 0;
			s.setFrame(frame);
			s.setTransform(face == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
			// World to screen coordinates through the camera, shifted by the HUD offset.
			s.setPosition(posX[i] - w.cameraX, posY[i] - w.cameraY + w.hudOffsetY);
			s.paint(g);
		}
	}

	public final void save(DataOutputStream out) {
		// Format: a count, then each live slot's fields; hurtTimer, hit box and fixed positions
		// are not written, as spawnAt rebuilds them on load.
		int count = 0;
		try {
			for (int i = 0; i < 20; i++) { if (posX[i] != -1979) count++; }
			out.writeInt(count);
			for (int i = 0; i < 20; i++) {
				if (posX[i] == -1979) continue;
				out.writeInt(posX[i]); out.writeInt(posY[i]);
				out.writeChar(type[i]);
				out.writeByte(state[i]); out.writeInt(counter[i]);
				out.writeByte(speed[i]); out.writeByte(health[i]); out.writeByte(dir[i]);
				out.writeInt(startPos[i]); out.writeInt(targetPos[i]);
			}
		} catch (Throwable t) {}
	}

	public final void load(DataInputStream in) {
		MainGameCanvas.clearInts(posX);
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Arguments are evaluated left to right, so x, y and type are read in the order
				// save wrote them; spawnAt then rebuilds fixed positions and the box, and the
				// saved fields overwrite its defaults.
				spawnAt(i, in.readInt(), in.readInt(), in.readChar());
				state[i] = in.readByte(); counter[i] = in.readInt();
				speed[i] = in.readByte(); health[i] = in.readByte(); dir[i] = in.readByte();
				startPos[i] = in.readInt(); targetPos[i] = in.readInt();
			}
		} catch (Throwable t) {}
		// Runs even when reading stopped early, so whatever slots were restored get their sprites.
		finishLoading();
	}
}
