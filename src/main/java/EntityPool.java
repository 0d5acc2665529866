/*
 * Keeps up to 200 level objects (platforms, doors, gates, switches, traps, turrets, breakables,
 * signs, updrafts and exits) in parallel arrays indexed by slot. Each frame, update applies player
 * contact, attacks and per-type behaviour, and reads the onScreen flags that paintAll set on the
 * previous paint. toggle spreads a switch's on/off state to every slot with the same groupId. save
 * and load write and read a count followed by one record per live slot, and load fills the records
 * into slots 0 to count-1 in saved order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class EntityPool {
	// A slot whose xPos is -1979 is free
	public int xPos[] = new int[200];
	/**
	 * Pixel y of the object's top edge, used by the hit tests below.
	 */
	public int yPos[] = new int[200];
	/**
	 * Position in fixed point, 16 units per pixel; moving platforms step these and derive xPos and
	 * yPos by shifting right 4.
	 */
	public int xFixed[] = new int[200];
	public int yFixed[] = new int[200];
	/**
	 * Rest position; solids move between start and end, and type 124 also bobs relative to startY.
	 */
	public int startX[] = new int[200];
	public int startY[] = new int[200];
	public int endX[] = new int[200];
	public int endY[] = new int[200];
	/**
	 * Meaning depends on type: direction for solids (0 left, 1 right, 2 up, 3 down), required key
	 * number for gates and doors, fire period for turrets, drop selector for breakables, off
	 * duration for cycling traps.
	 */
	public byte moveState[] = new byte[200];
	public char type[] = new char[200];
	/**
	 * Per-type countdown or animation counter; it is also the frame index for types 213 and 204.
	 */
	public byte timer[] = new byte[200];
	public byte active[] = new byte[200];
	/**
	 * Objects sharing a nonzero groupId are switched together by toggle; 0 means ungrouped.
	 */
	public byte groupId[] = new byte[200];
	/**
	 * For doors, the groupId of the destination door that findPartner looks for.
	 */
	public byte linkId[] = new byte[200];
	public byte health[] = new byte[200];
	/**
	 * Trap phase: 0 harmless, 1 or 2 dangerous and drawn as that frame.
	 */
	public byte subState[] = new byte[200];
	public Sprite sprites[] = new Sprite[200];
	public byte width[] = new byte[200];
	public byte halfWidth[] = new byte[200];
	public byte height[] = new byte[200];
	/**
	 * Set by paintAll, so update works from the previous paint's visibility.
	 */
	public boolean onScreen[] = new boolean[200];
	/**
	 * Index of the sign the player stands at this frame, or the same -1979 sentinel when none.
	 */
	public int signIndex = -1979;
	public int shipIndex = -1979;
	/**
	 * Set by paintGate or paintOverlay and read right after by paintEffects to stack the door
	 * indicator above the key icon.
	 */
	public Sprite overlaySprite = null;

	/**
	 * Type 203 gets a fixed 16x64 box and is raised 48 pixels so yPos marks the box top, and save
	 * adds the 48 back to avoid shifting again on load. Widths and heights are stored as bytes.
	 */
	private void initSprite(int i) {
		sprites[i] = GameAssets.sprites[type[i]];
		if (type[i] == 203) { yPos[i] -= 48; width[i] = 16; height[i] = 64; }
		else if (type[i] == 204) { width[i] = 16; height[i] = 16; }
		else { width[i] = (byte) sprites[i].getWidth(); height[i] = (byte) sprites[i].getHeight(); }
		halfWidth[i] = (byte) (width[i] / 2);
	}

	/**
	 * Fills the highest-numbered free slot and returns its index, or -1 when all 200 are taken. A
	 * health of 0 means the default 30, so one 50-point attack destroys a default breakable.
	 */
	public final int spawn(int x, int y, char typeVal, int health_) {
		if (health_ == 0) health_ = 30;
		for (int i = xPos.length - 1; i >= 0; i--) {
			if (xPos[i] != -1979) continue;
			xPos[i] = x; yPos[i] = y;
			xFixed[i] = x << 4; yFixed[i] = y << 4;
			startX[i] = xPos[i]; startY[i] = yPos[i];
			endX[i] = 0; endY[i] = 0;
			moveState[i] = 0; type[i] = typeVal;
			health[i] = (byte) health_; timer[i] = 0;
			active[i] = 0; groupId[i] = 0; linkId[i] = 0;
			initSprite(i);
			return i;
		}
		return -1;
	}

	public static boolean isCrumbling(int t) { switch (t) { case 71: case 103: return true; } return false; }
	public static boolean isSolid(int t) { switch (t) { case 53: case 88: case 123: case 124: return true; } return false; }
	public static boolean isGate(int t) { switch (t) { case 73: case 104: return true; } return false; }
	public static boolean isTrap(int t) { switch (t) { case 72: case 95: case 96: return true; } return false; }
	private static boolean isTimed(int t) { switch (t) { case 52: case 179: return true; } return false; }
	private static int timerLimit(int t) { switch (t) { case 52: return 5; case 179: return 13; } return 0; }
	public static boolean isSwitch(int t) { switch (t) { case 70: case 97: case 125: return true; } return false; }
	public static boolean isTurret(int t) { switch (t) { case 50: case 51: case 93: case 94: return true; } return false; }
	public static boolean isBreakable(int t) { switch (t) { case 55: case 58: case 60: case 63: case 105: case 106: case 113: case 114: case 115: return true; } return false; }
	public static boolean isDoor(int t) { switch (t) { case 56: case 87: return true; } return false; }

	/**
	 * Returns a live door whose x and y lie within the door's width and height of the given point,
	 * checked on each axis separately.
	 */
	public final int findAt(int x, int y) {
		for (int i = 199; i >= 0; i--) {
			if (xPos[i] != -1979 && isDoor(type[i]) && Math.abs(xPos[i] - x) <= width[i] && Math.abs(yPos[i] - y) <= height[i]) return i;
		}
		return -1;
	}

	public final int findByGroup(int group) {
		for (int i = 199; i >= 0; i--) {
			// groupId 0 is excluded so ungrouped doors never match a group query.
			if (xPos[i] != -1979 && isDoor(type[i]) && groupId[i] != 0 && groupId[i] == group) return i;
		}
		return -1;
	}

	/**
	 * Finds the destination door: a different live door whose groupId equals this door's linkId
	 * and whose timer is 0. Unlike the other searches, this one scans from slot 0 upward.
	 */
	public final int findPartner(int self) {
		for (int i = 0; i < 200; i++) {
			if (self != i && xPos[i] != -1979 && isDoor(type[i]) && timer[i] == 0 && groupId[i] != 0 && groupId[i] == linkId[self]) return i;
		}
		return -1;
	}

	/**
	 * Flips this slot's active flag, then copies it to every other live slot in the same group.
	 * Gates also start a 3-step transition animation, and traps arm or disarm their danger phase
	 * at once. A popup names the new state.
	 */
	private void toggle(int i) {
		if (active[i] == 0) { active[i] = 1; } else { active[i] = 0; }
		MainGameCanvas.soundManager.playTone(4, 10, 2);
		if (groupId[i] == 0) return;
		for (int j = xPos.length - 1; j >= 0; j--) {
			if (j == i || xPos[j] == -1979 || groupId[j] != groupId[i]) continue;
			active[j] = active[i];
			char t = type[j];
			if (isSolid(type[j])) MainGameCanvas.gameWorld.showPopup(active[j] == 1 ? TextUtils.getString("24") : TextUtils.getString("25"), type[j]);
			if (isTurret(type[j])) MainGameCanvas.gameWorld.showPopup(active[j] == 1 ? TextUtils.getString("28") : TextUtils.getString("29"), type[j]);
			if (isGate(t)) { timer[j] = 3; MainGameCanvas.gameWorld.showPopup(active[j] == 1 ? TextUtils.getString("30") : TextUtils.getString("31"), type[j]); }
			if (isTrap(t)) { subState[j] = (byte) (active[j] == 1 ? 1 : 0); MainGameCanvas.gameWorld.showPopup(active[j] == 1 ? TextUtils.getString("26") : TextUtils.getString("27"), type[j]); }
		}
	}

	/**
	 * Writes the type-specific tail of a record. readEntity must test the same types in the same
	 * order and read the same fields. Byte fields go out through writeChar and come back through a
	 * byte cast, so negative values such as -1 round-trip.
	 */
	private void writeEntity(DataOutputStream out, int i) throws IOException {
		char t;
		// Type 179 is tested first so its sign phase is written before any category check.
		if ((t = type[i]) == 179) { out.writeChar(subState[i]); return; }
		if (isSolid(t))  { out.writeChar(groupId[i]); out.writeChar(active[i]); out.writeInt(startX[i]); out.writeInt(endX[i]); out.writeInt(startY[i]); out.writeInt(endY[i]); out.writeChar(moveState[i]); return; }
		if (isSwitch(t))   { out.writeChar(groupId[i]); out.writeChar(active[i]); return; }
		if (isTrap(t)) { out.writeChar(groupId[i]); out.writeChar(active[i]); out.writeChar(timer[i]); out.writeChar(moveState[i]); out.writeChar(subState[i]); return; }
		if (isGate(t)) { out.writeChar(groupId[i]); out.writeChar(active[i]); out.writeChar(moveState[i]); return; }
		if (isDoor(t))  { out.writeChar(groupId[i]); out.writeChar(moveState[i]); out.writeChar(timer[i]); out.writeChar(linkId[i]); return; }
		if (isTurret(t)) { out.writeChar(groupId[i]); out.writeChar(active[i]); out.writeChar(timer[i]); out.writeChar(moveState[i]); return; }
		if (isBreakable(t)) { out.writeChar(moveState[i]); return; }
		if (t == 203)    { out.writeChar(groupId[i]); out.writeChar(active[i]); return; }
		if (t == 213 || t == 204) { out.writeChar(timer[i]); }
	}

	/**
	 * Counts live slots first so load knows how many records follow. Each record is x, y, type,
	 * timer, health and linkId, then the type tail. Any I/O error is swallowed, leaving the stream
	 * partly written.
	 */
	public final void save(DataOutputStream out) {
		int count = 0;
		try {
			for (int i = 0; i < 200; i++) { if (xPos[i] != -1979) count++; }
			out.writeInt(count);
			for (int i = 0; i < 200; i++) {
				if (xPos[i] == -1979) continue;
				out.writeInt(xPos[i]);
				// Undoes the 48-pixel lift from initSprite so reloading does not raise the object
				// again.
				if (type[i] == 203) out.writeInt(yPos[i] + 48); else out.writeInt(yPos[i]);
				out.writeChar(type[i]);
				out.writeByte(timer[i]);
				out.writeByte(health[i]);
				out.writeByte(linkId[i]);
				writeEntity(out, i);
			}
		} catch (Throwable t) {}
	}

	private void readEntity(DataInputStream in, int i) throws IOException {
		char t;
		if ((t = type[i]) == 179) { subState[i] = (byte) in.readChar(); return; }
		if (isSolid(t))  { groupId[i] = (byte) in.readChar(); active[i] = (byte) in.readChar(); startX[i] = in.readInt(); endX[i] = in.readInt(); startY[i] = in.readInt(); endY[i] = in.readInt(); moveState[i] = (byte) in.readChar(); return; }
		if (isSwitch(t))   { groupId[i] = (byte) in.readChar(); active[i] = (byte) in.readChar(); return; }
		if (isTrap(t)) { groupId[i] = (byte) in.readChar(); active[i] = (byte) in.readChar(); timer[i] = (byte) in.readChar(); moveState[i] = (byte) in.readChar(); subState[i] = (byte) in.readChar(); return; }
		if (isGate(t)) { groupId[i] = (byte) in.readChar(); active[i] = (byte) in.readChar(); moveState[i] = (byte) in.readChar(); return; }
		if (isDoor(t))  { groupId[i] = (byte) in.readChar(); moveState[i] = (byte) in.readChar(); timer[i] = (byte) in.readChar(); linkId[i] = (byte) in.readChar(); return; }
		if (isTurret(t)) { groupId[i] = (byte) in.readChar(); active[i] = (byte) in.readChar(); timer[i] = (byte) in.readChar(); moveState[i] = (byte) in.readChar(); return; }
		if (isBreakable(t)) { moveState[i] = (byte) in.readChar(); return; }
		if (t == 203)    { groupId[i] = (byte) in.readChar(); active[i] = (byte) in.readChar(); return; }
		if (t == 213 || t == 204) { timer[i] = (byte) in.readChar(); }
	}

	public final void load(DataInputStream in) {
		// Clears slot positions before refilling; slots past the loaded count are expected to read
		// as free afterwards.
		MainGameCanvas.clearInts(xPos);
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				xPos[i] = in.readInt(); yPos[i] = in.readInt();
				// The fixed-point coordinates come from the stored y, so for type 203 they are
				// computed before initSprite lifts yPos by 48.
				xFixed[i] = xPos[i] << 4; yFixed[i] = yPos[i] << 4;
				type[i] = in.readChar();
				timer[i] = in.readByte();
				health[i] = in.readByte();
				linkId[i] = in.readByte();
				// The tail is read before initSprite because initSprite depends only on the type,
				// which is already set.
				readEntity(in, i);
				initSprite(i);
			}
		} catch (Throwable t) {}
	}

	/**
	 * Tests whether the player's swing reaches this slot. The strike point is 17 pixels ahead of
	 * the player in the facing direction, and horizontal reach is two-thirds of the frame width in
	 * integer math (frame width 32 gives 32/3*2 = 20). Returns true only when a breakable is
	 * destroyed, so update skips the slot it has just freed.
	 */
	private boolean hitByAttack(int i) {
		int px = MainGameCanvas.gameWorld.player.tileX;
		int py = MainGameCanvas.gameWorld.player.tileY;
		int dx = px + ((MainGameCanvas.gameWorld.player.facing == 0 ? -1 : 1) * 17);
		if (xPos[i] == -1979) return false;
		if (health[i] <= 0) return false;
		if (!onScreen[i]) return false;
		int midX = xPos[i] + width[i] / 2;
		if (Math.abs(dx - midX) > MainGameCanvas.gameWorld.player.frameWidth / 3 * 2) return false;
		int dy = py - yPos[i];
		// The player's foot y must fall between the object's top and its bottom extended by the
		// player's height.
		if (dy < 0) return false;
		if (dy > height[i] + MainGameCanvas.gameWorld.player.boundHeight) return false;
		char t = type[i];
		if (isBreakable(t)) {
			health[i] -= 50;
			if (health[i] > 0) return false;
			MainGameCanvas.soundManager.playTone(3, 9, 2);
			// moveState 0 drops item 0; moveState n above 0 drops item 139+n (for example 1 gives
			// 140).
			MainGameCanvas.gameWorld.items.spawnItem(xPos[i] + width[i] / 2, yPos[i] + height[i], moveState[i] == 0 ? 0 : 140 + moveState[i] - 1);
			Sprite effectSpr = GameAssets.sprites[206];
			if (GameAssets.stageGroup == 3) effectSpr = GameAssets.sprites[207];
			if (GameAssets.stageGroup == 5) effectSpr = GameAssets.sprites[208];
			MainGameCanvas.gameWorld.spawnSmokeBurst(xPos[i], yPos[i], 16777215, 10, effectSpr, false);
			xPos[i] = -1979;
			return true;
		}
		// Switches flip only on attack frame 3, so one swing toggles once instead of on every
		// frame that overlaps.
		if (isSwitch(t) && MainGameCanvas.gameWorld.player.frame == 3) { toggle(i); }
		return false;
	}

	/**
	 * Handles contact between the player and one object. Type 203 is processed even off screen
	 * because it is never drawn.
	 */
	private void interact(int i) {
		int px = MainGameCanvas.gameWorld.player.tileX;
		int py = MainGameCanvas.gameWorld.player.tileY;
		if (!onScreen[i] && type[i] != 203) return;
		int dx = px - (xPos[i] + halfWidth[i]);
		if (Math.abs(dx) > halfWidth[i] + MainGameCanvas.gameWorld.player.lookAhead) return;
		int dy = py - yPos[i];
		if (dy < 0) return;
		if (dy > height[i] + MainGameCanvas.gameWorld.player.boundHeight) return;
		char t;
		if ((t = type[i]) == 203) {
			if (MainGameCanvas.gameWorld.player.velY < 0) return;
			MainGameCanvas.gameWorld.player.targetIndex = i;
			// Shift binds looser than addition, so this is -((1 + r) * 4); r = 2 gives an upward
			// push of -12.
			MainGameCanvas.gameWorld.player.pushY = -(1 + MathUtil.random(5) << 2);
			return;
		}

		if (t == 204) {
			if (!PlayerActor.canProceedLevel()) return;
			// update resets the countdown to 10 unless it moved this frame, so the exit fires only
			// if the player stays in the zone on consecutive frames.
			MainGameCanvas.gameWorld.player.exitCountdown--;
			return;
		}
		// A crumbling block catches a falling player only within the top quarter of its height,
		// and each landing frame wears it by 2. When health reaches 0, update counts it further
		// down and removes it.
		if (isCrumbling(t)) {
			if (MainGameCanvas.gameWorld.player.velY < 0) return;
			if (MainGameCanvas.gameWorld.player.hitCooldown > 0) return;
			if (Math.abs(dy) < height[i] / 4 && MainGameCanvas.gameWorld.player.velY > 0) {
				MainGameCanvas.gameWorld.player.targetIndex = i;
				if (dy < height[i] / 2 && health[i] > 0) { health[i] -= 2; }
			}
			return;
		}
		if (isSolid(t)) {
			if (MainGameCanvas.gameWorld.player.velY < 0) return;
			if (MainGameCanvas.gameWorld.player.hitCooldown > 0) return;
			// Solids catch a falling player within the top third; an active platform carries the
			// player by its step on the axis it is moving along.
			if (Math.abs(dy) < height[i] / 3 && MainGameCanvas.gameWorld.player.velY > 0) {
				MainGameCanvas.gameWorld.player.targetIndex = i;
				if (active[i] == 1) {
					// computeMove may reverse direction here too, so the platform's own step in
					// update follows the reversed state.
					int step = computeMove(i);
					if (moveState[i] == 0 || moveState[i] == 1) { MainGameCanvas.gameWorld.player.pushX = step; }
					else { MainGameCanvas.gameWorld.player.pushY = step; }
				}
				// Snaps the player's feet one pixel below the platform top and rebuilds the
				// fixed-point y to match.
				MainGameCanvas.gameWorld.player.tileY = yPos[i] + 1;
				MainGameCanvas.gameWorld.player.y = MainGameCanvas.gameWorld.player.tileY << 4;
				MainGameCanvas.gameWorld.player.updateCamera();
			}
			return;
		}
		if (t == 179) { signIndex = i; return; }
		if (isGate(t)) {
			// An open gate that has finished animating lets the player pass.
			if (active[i] != 0 && timer[i] <= 0) return;
			boolean detect = true;
			// moveState n requires key slot n-1; holding it opens the gate instead of blocking.
			if (moveState[i] != 0 && active[i] == 0 && MainGameCanvas.gameWorld.player.slots[moveState[i] - 1] == 1) {
				active[i] = 1; timer[i] = 3; detect = false;
			}
			if (detect) {
				// Center alignment counts as a side so the player is still turned away.
				if (dx == 0) { if (px < xPos[i]) { dx--; } else { dx++; } }
				// turnTimer 1 marks a player on the gate's left, 0 on its right; update resets it
				// to 8 each frame.
				if (dx < 0) { MainGameCanvas.gameWorld.player.turnTimer = 1; }
				if (dx > 0) { MainGameCanvas.gameWorld.player.turnTimer = 0; }
			}
			return;
		}
		if (isTrap(t)) {
			// Type 95 hurts on any vertical overlap; other traps only when the player's top is at
			// or above the trap's top.
			if (t != 95 && py - MainGameCanvas.gameWorld.player.boundHeight > yPos[i]) return;
			if (subState[i] != 0) { MainGameCanvas.gameWorld.player.takeHit(); }
			return;
		}
	}

	/**
	 * Returns a step of 16 fixed-point units (one pixel) toward the bound for the current
	 * direction, with the bounds ordered first so start and end may be given either way. At a
	 * bound it reverses the direction and returns 0, so the platform pauses for one call.
	 */
	private int computeMove(int i) {
		int minX = startX[i]; int maxX = endX[i];
		int minY = startY[i]; int maxY = endY[i];
		int step = 0;
		if (endX[i] < startX[i]) { minX = endX[i]; maxX = startX[i]; }
		if (endY[i] < startY[i]) { minY = endY[i]; maxY = startY[i]; }
		if (moveState[i] == 0) {
			if (xPos[i] > minX) { step = -16; } else { moveState[i] = 1; }
		} else if (moveState[i] == 1) {
			if (xPos[i] < maxX) { step = 16; } else { moveState[i] = 0; }
		} else if (moveState[i] == 2) {
			if (yPos[i] > minY) { step = -16; } else { moveState[i] = 3; }
		} else if (moveState[i] == 3) {
			if (yPos[i] < maxY) { step = 16; } else { moveState[i] = 2; }
		}
		return step;
	}

	/**
	 * Runs only in screen states 6 and 22. It clears the player's per-frame contact results before
	 * the loop, so only objects touched this frame set them again.
	 */
	public final void update() {
		if (MainGameCanvas.screenState != 6 && MainGameCanvas.screenState != 22) return;
		signIndex = -1979;
		int exitDelay = MainGameCanvas.gameWorld.player.exitCountdown;
		MainGameCanvas.gameWorld.player.targetIndex = -1979;
		MainGameCanvas.gameWorld.player.pushX = 0; MainGameCanvas.gameWorld.player.pushY = 0;
		MainGameCanvas.gameWorld.player.stunTimer = 0; MainGameCanvas.gameWorld.player.turnTimer = 8;
		for (int i = xPos.length - 1; i >= 0; i--) {
			if (xPos[i] == -1979) continue;
			// A destroyed breakable is skipped so its freed slot is not processed further.
			if (onScreen[i] && MainGameCanvas.gameWorld.player.attacking && hitByAttack(i)) continue;
			char t = type[i];
			if (onScreen[i] || t == 203) { interact(i); }
			if (isCrumbling(t)) {
				if (health[i] <= 0) {
					// Crumbling runs from 0 down to -5, advancing the paint frame |health/2|, and
					// then frees the slot.
					if (health[i] > -5) { health[i]--; } else { xPos[i] = -1979; }
				}
			} else if (isSolid(t)) {
				if (active[i] != 0) {
					int step = computeMove(i);
					if (moveState[i] == 0 || moveState[i] == 1) { xFixed[i] += step; } else { yFixed[i] += step; }
					xPos[i] = xFixed[i] >> 4;
					yPos[i] = yFixed[i] >> 4;
					if (t == 124) {
						// Type 124 bobs: timer runs from 10 down to -10 and wraps, so yPos sits 0
						// to 5 pixels below startY, overriding the vertical step.
						if (timer[i] > -10) { timer[i]--; } else { timer[i] = 10; }
						yPos[i] = startY[i] + Math.abs(timer[i] / 2);
					}
					// A player standing on the platform is moved with it.
					if (MainGameCanvas.gameWorld.player.targetIndex == i) {
						MainGameCanvas.gameWorld.player.tileY = yPos[i] + 1;
						MainGameCanvas.gameWorld.player.y = MainGameCanvas.gameWorld.player.tileY << 4;
						MainGameCanvas.gameWorld.player.updateCamera();
					}
				}
			} else if (isTimed(t)) {
				// Faces the player (0 when the player is left of center) and cycles the timer from
				// 0 to the type's limit.
				if (MainGameCanvas.gameWorld.player.tileX < xPos[i] + halfWidth[i]) { moveState[i] = 0; } else { moveState[i] = 1; }
				if (timer[i] < timerLimit(t)) { timer[i]++; } else { timer[i] = 0; }
			} else if (isTurret(t)) {
				if (active[i] != 0) {
					if (timer[i] > 0) {
						timer[i]--;
					} else {
						// Reloads with moveState, so a turret fires once every moveState+1 frames.
						timer[i] = moveState[i];
						int proj = -1;
						if (type[i] == 50) { proj = MainGameCanvas.gameWorld.shots.spawn(xPos[i] + 3 - GameAssets.sprites[170].getWidth(), yPos[i] + 12, 0, 1); }
						else if (type[i] == 51) { proj = MainGameCanvas.gameWorld.shots.spawn(xPos[i] + 6, yPos[i] + 12, 1, 1); }
						else if (type[i] == 93) { proj = MainGameCanvas.gameWorld.shots.spawn(xPos[i] + 4, yPos[i] + 6, 1, 1); }
						else if (type[i] == 94) { proj = MainGameCanvas.gameWorld.shots.spawn(xPos[i] + 0 - GameAssets.sprites[170].getWidth(), yPos[i] + 6, 0, 1); }
						// Power and sprite are set only when the shot pool returned a slot.
						if (proj != -1) { MainGameCanvas.gameWorld.shots.setSprite(proj, GameAssets.sprites[170]); MainGameCanvas.gameWorld.shots.power[proj] = 3; }
					}
				}
			} else if (t == 203) {
				int dx = Math.abs(xPos[i] - MainGameCanvas.gameWorld.player.tileX);
				// Updraft particles are emitted only within 128 pixels of the player on both axes.
				if (dx > 128) continue;
				int dy = Math.abs(yPos[i] - MainGameCanvas.gameWorld.player.tileY);
				if (dy > 128) continue;
				MainGameCanvas.gameWorld.updraftUsed[0] = 0;
				// Upward speed is -10 times (3 + r); for example r = 1 gives -40, and speeds
				// beyond -30 get a random sideways drift.
				int py = -(10 * (3 + MathUtil.random(4)));
				MainGameCanvas.gameWorld.spawnUpdraftParticle(0, xPos[i] + MathUtil.randomOffset(5), yPos[i] + 48 + MathUtil.randomOffset(5), 0, py, py < -30 ? MathUtil.randomOffset(2) : MathUtil.random(1), 1 + MathUtil.random(2));
				MainGameCanvas.gameWorld.updateUpdraftParticles(0);
			} else if (isTrap(t)) {
				if (active[i] == 0) continue;
				// moveState 0 disables cycling, keeping the trap dangerous (phase 2) while active
				// is 1. Otherwise it loops 2 → 1 → 0 → 2, spending 2, moveState and 2 extra frames
				// in those phases.
				if (moveState[i] == 0) {
					subState[i] = (byte) (active[i] == 1 ? 2 : 0);
				} else if (subState[i] == 2) {
					if (timer[i] > 0) { timer[i]--; } else { timer[i] = 2; subState[i] = 1; }
				} else if (subState[i] == 1) {
					if (timer[i] > 0) { timer[i]--; } else { timer[i] = moveState[i]; subState[i] = 0; }
				} else if (subState[i] == 0) {
					if (timer[i] > 0) { timer[i]--; } else { timer[i] = 2; subState[i] = 2; }
				}
			}
		}
		// Resets the exit countdown when no exit zone decremented it this frame.
		if (MainGameCanvas.gameWorld.player.exitCountdown >= 0 && MainGameCanvas.gameWorld.player.exitCountdown == exitDelay) { MainGameCanvas.gameWorld.player.exitCountdown = 10; }
	}

	/**
	 * Type 52 (limit 5) maps timer 0 to 5 onto frames 0 to 1 by dividing by 3; type 179 (limit 13)
	 * divides by 7. The sign is mirrored unless it faces right, and it bobs by |timer-7|/2 pixels.
	 */
	private void updateFrame(int i, int px, int py) {
		char t = type[i];
		sprites[i].setFrame(timer[i] / (timerLimit(t) == 5 ? 3 : 7));
		if (t != 179) return;
		if (moveState[i] == 1) { sprites[i].setTransform(0); } else { sprites[i].setTransform(2); }
		px -= MainGameCanvas.gameWorld.cameraX;
		py += Math.abs(timer[i] - 7) / 2;
		py -= MainGameCanvas.gameWorld.cameraY;
		sprites[i].setPosition(px, py);
	}

	/**
	 * Shows frame 1 while the toggle animation counts down, then frame 2 when inactive and frame 0
	 * when active. The key icon for the required slot is drawn to the gate's left.
	 */
	private void paintGate(Graphics g, int i) {
		char t = type[i];
		if (timer[i] > 0) { sprites[i].setFrame(1); timer[i]--; }
		else if (active[i] == 0) { sprites[i].setFrame(2); }
		else { sprites[i].setFrame(0); }
		if (moveState[i] <= 0) return;
		if (t == 73) overlaySprite = GameAssets.sprites[66 + moveState[i] - 1];
		if (t == 104) overlaySprite = GameAssets.sprites[89 + moveState[i] - 1];
		if (overlaySprite == null) return;
		overlaySprite.setPosition(xPos[i] - overlaySprite.getWidth() - MainGameCanvas.gameWorld.cameraX, yPos[i] - MainGameCanvas.gameWorld.cameraY + MainGameCanvas.gameWorld.hudOffsetY + 12);
		overlaySprite.paint(g);
	}

	private void paintOverlay(Graphics g, int i) {
		char t = type[i];
		// Cleared first so a door without a key requirement does not reuse the previous object's
		// icon height in paintEffects.
		overlaySprite = null;
		if (moveState[i] <= 0) return;
		if (t == 56) overlaySprite = GameAssets.sprites[66 + moveState[i] - 1];
		if (t == 87) overlaySprite = GameAssets.sprites[89 + moveState[i] - 1];
		if (overlaySprite == null) return;
		// Centers the key icon horizontally over the door and places it just above the door's top.
		overlaySprite.setPosition(xPos[i] + (width[i] - overlaySprite.getWidth()) / 2 - MainGameCanvas.gameWorld.cameraX, yPos[i] - MainGameCanvas.gameWorld.cameraY + MainGameCanvas.gameWorld.hudOffsetY - overlaySprite.getHeight());
		overlaySprite.paint(g);
	}

	/**
	 * Draws a bobbing marker that follows the player's blinkPhase above doors, switches and signs.
	 * Signs get no marker on level 10.
	 */
	private void paintEffects(Graphics g, int i, int px, int py) {
		char t;
		if (isDoor(t = type[i])) {
			int yOff = Math.abs(MainGameCanvas.gameWorld.player.blinkPhase / 2) + (overlaySprite != null ? overlaySprite.getHeight() : 0);
			boolean flip = MainGameCanvas.gameWorld.player.blinkPhase < 0;
			GameAssets.sprite213.setFrame(flip ? 4 : 10);
			GameAssets.sprite213.setPosition(px - MainGameCanvas.gameWorld.cameraX + (width[i] - GameAssets.sprite213Width) / 2, py - MainGameCanvas.gameWorld.cameraY - yOff - GameAssets.sprite213Height);
			GameAssets.sprite213.paint(g);
		} else if (isSwitch(t)) {
			int yOff = Math.abs(MainGameCanvas.gameWorld.player.blinkPhase / 2);
			boolean flip = MainGameCanvas.gameWorld.player.blinkPhase < 0;
			GameAssets.sprite213.setFrame(flip ? 4 : 8);
			GameAssets.sprite213.setPosition(px - MainGameCanvas.gameWorld.cameraX, py - height[i] - MainGameCanvas.gameWorld.cameraY - yOff);
			GameAssets.sprite213.paint(g);
		} else if (t == 179 && MainGameCanvas.gameWorld.levelIndex != 10) {
			int yOff = Math.abs(MainGameCanvas.gameWorld.player.blinkPhase / 2);
			boolean flip = MainGameCanvas.gameWorld.player.blinkPhase < 0;
			GameAssets.sprite213.setFrame(flip ? 5 : 10);
			GameAssets.sprite213.setPosition(px - MainGameCanvas.gameWorld.cameraX + GameAssets.sprite213HalfWidth, py - GameAssets.sprite213Height - MainGameCanvas.gameWorld.cameraY);
			GameAssets.sprite213.paint(g);
		}
	}

	/**
	 * Positions and draws every visible object and records its visibility for the next update.
	 * Type 203 is skipped and stays marked off screen.
	 */
	public final void paintAll(Graphics g) {
		for (int i = xPos.length - 1; i >= 0; i--) {
			if (xPos[i] == -1979) continue;
			onScreen[i] = false;
			int px = xPos[i];
			int py = yPos[i] + MainGameCanvas.gameWorld.hudOffsetY;
			if (type[i] == 203) continue;
			int sx = px;
			int sw = width[i];
			char t;
			// Gates are tested 16 pixels wider on each side so their key icon counts toward
			// visibility.
			if (isGate(t = type[i])) { sx -= 16; sw += 32; }
			if (!MainGameCanvas.isOnScreen(sx, py, sw, height[i])) continue;
			onScreen[i] = true;
			// Type 213 bobs with the player's blink phase.
			if (t == 213) { py -= Math.abs(MainGameCanvas.gameWorld.player.blinkPhase / 2); sprites[i].setFrame(timer[i]); }
			if (t == 204) { sprites[i].setFrame(timer[i]); }
			sprites[i].setPosition(px - MainGameCanvas.gameWorld.cameraX, py - MainGameCanvas.gameWorld.cameraY);
			if (isCrumbling(t)) {
				int frame = 0;
				if (health[i] <= 0) frame = Math.abs(health[i] / 2);
				sprites[i].setFrame(frame);
			}
			// Type-specific frame selection must run after the common setPosition, because
			// updateFrame overrides the position for signs.
			if (isTimed(t)) { updateFrame(i, px, py); }
			else if (isSwitch(type[i])) { sprites[i].setFrame(active[i]); }
			else if (isGate(t)) { paintGate(g, i); }
			else if (isDoor(t)) { paintOverlay(g, i); }
			else if (isTrap(t)) sprites[i].setFrame(subState[i]);
			sprites[i].paint(g);
			paintEffects(g, i, px, py);
		}
	}
}
