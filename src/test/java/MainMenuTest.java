/*
 * Exercises the main menu, the options screen, music switching and saving through GameHost key
 * presses, checking MainGameCanvas.screenState after each step. The open helper waits for state 4
 * before it navigates, so it can be called straight after a boot or after leaving play. Results
 * are read back from record store "A", from SoundManager's private static player field, and from
 * the save and message-box state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest {

    // Moves the main menu's selection to the item with the right key and opens it with fire
    private static void open(int item) {
        GameHost.waitFor(() -> MainGameCanvas.screenState == 4);
        // Navigation stops after six presses even if the item is never reached, and fire is then
        // pressed on whatever is selected.
        for (int i = 0; i < 6 && MainGameCanvas.mainMenuSelection != item; i++) {
            GameHost.key(54);
        }
        GameHost.key(53);
    }

    @Test
    public void optionsAreSavedInTheSettingsStore() throws Exception {
        GameHost.boot();
        open(3);
        assertEquals(8, MainGameCanvas.screenState);
        GameHost.key(50);
        assertTrue(SoundManager.musicEnabled);
        GameHost.key(54);
        GameHost.key(54);
        GameHost.key(54);
        GameHost.key(53);
        assertEquals(4, MainGameCanvas.screenState);
        RecordStore settings = RecordStore.openRecordStore("A", false);
        byte[] record = settings.getRecord(1);
        settings.closeRecordStore();
        // After key 50 turned music on and the screen returned to state 4, byte 2 of record 1 must
        // be 1 and byte 3 must be 30.
        assertEquals(1, record[2]);
        assertEquals(30, record[3]);
    }

    @Test
    public void switchingMusicClosesTheOldPlayer() throws Exception {
        GameHost.boot();
        SoundManager.musicEnabled = true;
        MainGameCanvas.soundManager.playGameMusic();
        Field field = SoundManager.class.getDeclaredField("player");
        field.setAccessible(true);
        // Because the field is static, it is read with a null target.
        Player old = (Player) field.get(null);
        MainGameCanvas.soundManager.playGameOverMusic();
        assertEquals(Player.CLOSED, old.getState());
    }

    @Test
    public void leavingPlaySavesTheGameAndNewGameAsksFirst() {
        GameHost.playLevel(0);
        PlayerActor player = MainGameCanvas.gameWorld.player;
        // This moves the player 32 tiles right (32 << 4 position units), so the restored tileX can
        // be told apart from the start position.
        player.moveTo(player.x + (32 << 4), player.y, false);
        int x = player.tileX;
        GameHost.key(-6);
        GameHost.waitFor(() -> MainGameCanvas.screenState == 4);
        assertTrue(MainGameCanvas.hasSave);
        open(0);
        GameHost.waitFor(() -> MainGameCanvas.screenState == 15);
        assertEquals(x, MainGameCanvas.gameWorld.player.tileX);
        GameHost.key(-7);
        assertEquals(6, MainGameCanvas.screenState);
        GameHost.key(-6);
        open(1);
        assertEquals(23, MainGameCanvas.screenState);
        GameHost.key(-6);
        // Pressing -6 on state 23 must show the text "/100.d" and leave no save named "B".
        assertEquals("/100.d", MainGameCanvas.messageBox.text);
        assertFalse(MainGameCanvas.saveExists("B"));
    }
}
