/*
 * Tests drive a running game through GameHost and the pool in slot 0, checking rewards for a
 * defeat by a shot, the boss shield against the player's attack, a save and load round trip, and
 * the boss defeat's ending sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyPoolTest {

	// Puts an enemy of the type 40 px ahead of the player (slot 0 alone), standing still
	private static EnemyPool placeEnemy(int type) {
		LevelManager w = MainGameCanvas.gameWorld;
		EnemyPool e = w.enemies;
		MainGameCanvas.clearInts(e.posX);
		e.spawnAt(0, -999, 0, type); // off screen until its sprite is loaded
		e.finishLoading();
		// Placed again after loading; the sprite stays because the sprite table is static and per
		// type, and equal start and target keep it still.
		e.spawnAt(0, w.player.tileX + 40, w.player.tileY - 16, type);
		return e;
	}

	// A big shot (power 5) fired into the enemy of slot 0
	private static void shoot(EnemyPool e) {
		EntityPool2 shots = MainGameCanvas.gameWorld.shots;
		// Fired from 1 px inside the enemy's box, so it hits on its first step.
		int s = shots.spawn(e.posX[0] + 1, e.posY[0] + 4, 1, 0);
		shots.setSprite(s, GameAssets.sprites[173]);
		shots.power[s] = 5;
	}

	@Test
	public void enemyDefeatedByShotsGivesCoinsAndCounts() {
		GameHost.boot();
		GameHost.playLevel(0);
		PlayerActor p = MainGameCanvas.gameWorld.player;
		int coins = p.coins;
		EnemyPool e = placeEnemy(1);
		shoot(e);
		GameHost.waitFor(() -> e.posX[0] == -1979);
		assertEquals(1, p.score);
		// 50 coins is checkDefeated's reward for any type but the boss.
		assertEquals(coins + 50, p.coins);
	}

	// The player's attack (fire held, then let go) on the boss standing in its reach, boss in the state given
	private static int attackBoss(int state) {
		PlayerActor p = MainGameCanvas.gameWorld.player;
		EnemyPool e = MainGameCanvas.gameWorld.enemies;
		// Keeps contact with the boss from hurting the player during the test.
		p.invulnTimer = 1000;
		// The box's left edge is 16 px before the attack point, so its centre sits exactly 17 px
		// ahead of the player, where the attack reaches.
		e.spawnAt(0, p.tileX + (p.facing == 0 ? -17 : 17) - 16, p.tileY - 16, 31);
		e.state[0] = (byte) state;
		MainGameCanvas.heldKeys = 256;
		GameHost.waitFor(() -> p.comboCount > 0);
		MainGameCanvas.heldKeys = 0;
		GameHost.waitFor(() -> p.inAction);
		GameHost.waitFor(() -> !p.inAction);
		return e.health[0];
	}

	@Test
	public void shieldedBossTakesNoHitFromTheAttack() {
		GameHost.boot();
		GameHost.playLevel(0);
		placeEnemy(31);
		// Shielded in state 8, the boss keeps all 30 health; walking in state 2, it loses some.
		assertEquals(30, attackBoss(8));
		assertTrue(attackBoss(2) < 30);
	}

	@Test
	public void savedAndLoadedGameKeepsItsEnemies() {
		GameHost.boot();
		GameHost.playLevel(0);
		EnemyPool e = placeEnemy(21);
		e.health[0] = 2;
		int x = e.posX[0], y = e.posY[0];
		GameMidlet.screen.saveGame("B");
		GameMidlet.screen.loadGame("B", -1, false);
		e = MainGameCanvas.gameWorld.enemies;
		int live = 0;
		for (int i = 0; i < 20; i++) {
			if (e.posX[i] != -1979) live++;
		}
		assertEquals(1, live);
		assertEquals(21, e.type[0]);
		assertEquals(2, e.health[0]);
		assertEquals(x, e.posX[0]);
		assertEquals(y, e.posY[0]);
	}

	@Test
	public void bossDefeatRunsTheEndingToTheResultStep() {
		GameHost.boot();
		GameHost.playLevel(10);
		LevelManager w = MainGameCanvas.gameWorld;
		EnemyPool e = placeEnemy(31);
		// One shot of power 5 then defeats it and starts the ending.
		e.health[0] = 1;
		shoot(e);
		GameHost.waitFor(() -> w.endingActive);
		assertEquals(127, w.objects.type[w.objects.shipIndex]);
		assertEquals("/end1.d", MainGameCanvas.messageBox.text);
		assertTrue(w.endingTimer < 0);
		GameHost.waitFor(() -> MainGameCanvas.messageShowing);
		GameHost.key(53);
		GameHost.waitFor(() -> !w.endingActive && MainGameCanvas.messageShowing);
		assertEquals("/end2.d", MainGameCanvas.messageBox.text);
		GameHost.key(53);
		GameHost.waitFor(() -> MainGameCanvas.screenState == 4);
	}
}
