/*
 * Drives the game through GameHost and checks level loading, the exit and a side-level door by
 * reading MainGameCanvas.gameWorld directly. The helpers scan the object and item pools, treating
 * slots whose x is -1979 as empty, and useDoorTo holds a key until a given level is playing. Each
 * test starts from GameHost.playLevel, so the tests depend on the world that call sets up.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

public class LevelsTest {

    // The first object of the type in the level file's order (the pool fills from its top), -1 if none
    private static int find(int type) {
        EntityPool o = MainGameCanvas.gameWorld.objects;
        // The scan runs downward over slots 199 to 0, so the highest matching index is the one
        // returned.
        for (int i = 199; i >= 0; i--) {
            if (o.xPos[i] != -1979 && o.type[i] == type) return i;
        }
        return -1;
    }

    private static int itemCount() {
        int n = 0;
        // Each slot whose x is other than -1979 adds one to the count.
        for (int x : MainGameCanvas.gameWorld.items.positionX) n += x != -1979 ? 1 : 0;
        return n;
    }

    // Holds the action key (8) until the player is in the level, playing
    private static void useDoorTo(int level) {
        // Bit 0x40 stays set until levelIndex matches. The waiter then clears it and keeps polling
        // until screenState is 6.
        MainGameCanvas.heldKeys = 0x40;
        GameHost.waitFor(() -> {
            if (MainGameCanvas.gameWorld.levelIndex != level) return false;
            MainGameCanvas.heldKeys = 0;
            return MainGameCanvas.screenState == 6;
        });
    }

    @Test
    public void everyLevelLoadsWithItsStartMarkersAndObjects() throws Exception {
        for (int n = 0; n <= 11; n++) {
            InputStream in = LevelsTest.class.getResourceAsStream("/" + n + ".b");
            long last = 0;  // the file's last 8 bytes: the start x and y
            // Shifting each byte into a long keeps only the final eight bytes. For example, 00 00
            // 00 05 00 00 00 0C gives 5 in the high half and 12 in the low half.
            for (int c = in.read(); c != -1; c = in.read()) last = last << 8 | c;
            GameHost.playLevel(n);
            LevelManager w = MainGameCanvas.gameWorld;
            assertEquals("start x of " + n, (int) (last >> 32), w.player.tileX);
            assertEquals("start y of " + n, (int) last, w.player.tileY);
            int respawn = w.findNearestRespawnPoint(w.player.tileX, w.player.tileY);
            assertEquals("respawn marker in " + n, 666, w.markerHits[respawn]);
            // Type 204 must exist in levels 0 to 9 and be absent from 10 and 11. Type 127 together
            // with enemy slot 0 of type 31 must appear only in level 10.
            assertEquals("exit in " + n, n < 10, find(204) != -1);
            assertEquals("ship and boss in " + n, n == 10, find(127) != -1 && w.enemies.type[0] == 31);
        }
    }

    @Test
    public void reachingTheExitEndsTheLevel() {
        GameHost.playLevel(0);
        EntityPool o = MainGameCanvas.gameWorld.objects;
        int exit = find(204);
        // The + binds before the <<, so an exit at x 100 gives (100 + 8) << 4 = 1728, which is
        // sixteen times the tile value.
        MainGameCanvas.gameWorld.player.moveTo(o.xPos[exit] + 8 << 4, o.yPos[exit] + 15 << 4, false);
        GameHost.waitFor(() -> MainGameCanvas.screenState == 7);
        assertEquals(1, MainGameCanvas.gameWorld.levelIndex);
    }

    @Test
    public void sideLevelDoorLeadsThereAndBackToItsDoorWithTheLevelAsLeft() {
        MainGameCanvas.deleteSave("l11");
        GameHost.playLevel(0);
        LevelManager w = MainGameCanvas.gameWorld;
        int door = find(56);
        int x = w.objects.xPos[door] + 8;
        // The item count must be the same after the round trip, so the emptied slot must not be
        // refilled.
        w.items.positionX[99] = -1979;  // a coin taken before leaving
        int items = itemCount();
        w.player.moveTo(x << 4, w.player.tileY << 4, false);
        useDoorTo(11);
        useDoorTo(0);
        assertEquals(x, w.player.tileX);
        assertEquals(items, itemCount());
    }
}
