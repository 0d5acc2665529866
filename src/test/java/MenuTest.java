/*
 * Ends a game with a chosen coin count and checks whether the high-score entry Menu appears. With
 * 99999 coins, a name is typed by multi-tap and committed, then read back from record store
 * "Felix2", and -7 returns the display to the canvas on state 4. With 0 coins, no menu is created
 * and the canvas stays current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest
{
    // Loses the last life with these coins and presses fire on the game-over screen
    private static void endGame(int coins)
    {
        GameHost.boot();
        GameHost.playLevel(0);
        MainGameCanvas.gameWorld.player.coins = coins;
        // Because only one life is left, loseLife ends the game, which the wait for state 17
        // confirms.
        MainGameCanvas.gameWorld.player.lives = 1;
        MainGameCanvas.gameWorld.player.loseLife();
        GameHost.waitFor(() -> MainGameCanvas.screenState == 17);
        GameHost.key(53);
    }

    private static Object current()
    {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    @Test
    public void qualifyingScoreIsEnteredAndKept() throws Exception
    {
        endGame(99999);
        Menu menu = MainGameCanvas.menu;
        // The test waits until Display reports the menu as current before sending any keys to it.
        GameHost.waitFor(() -> current() == menu);
        menu.keyPressed(50);
        menu.keyPressed(50); // multi-tap: A -> B
        menu.keyPressed(-6);
        RecordStore store = RecordStore.openRecordStore("Felix2", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // One leading byte is skipped. The record then holds the name as UTF and the score as an
        // int.
        in.readByte();
        assertEquals("B", in.readUTF());
        assertEquals(99999, in.readInt());
        menu.keyPressed(-7);
        GameHost.waitFor(() -> current() == GameMidlet.screen && MainGameCanvas.screenState == 4);
    }

    @Test
    public void scoreBelowTheMinimumIsNotAskedFor()
    {
        endGame(0);
        GameHost.waitFor(() -> MainGameCanvas.screenState == 4);
        assertNull(MainGameCanvas.menu);
        assertEquals(GameMidlet.screen, current());
    }
}
