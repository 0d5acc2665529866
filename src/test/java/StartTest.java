import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundOffAnswerIsSavedAndLeadsToTheMenu() throws Exception {
        GameHost.start();
        assertEquals(21, MainGameCanvas.screenState);
        GameHost.key(-7);
        GameHost.waitFor(() -> MainGameCanvas.screenState == 4);
        RecordStore settings = RecordStore.openRecordStore("A", false);
        byte[] record = settings.getRecord(1);
        settings.closeRecordStore();
        assertEquals(0, record[0]);
        assertEquals(0, record[2]);
    }
}
