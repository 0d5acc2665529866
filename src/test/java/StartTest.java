/*
 * Checks the first-start sound question and string lookup after GameHost.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        // Answering the state 21 question with -7 must write 0 to bytes 0 and 2 of record 1 in
        // settings store "A", and must then lead to state 4.
        assertEquals(0, record[0]);
        assertEquals(0, record[2]);
    }

    @Test
    public void missingStringIsNull() {
        GameHost.start();
        assertNull(TextUtils.getString("99"));
        assertEquals(TextUtils.lookupString("40"), TextUtils.getString("40"));
    }
}
