/*
 * Saves a game, continues it, then leaves through "MaIn Menu". Record 1 of the SmileVilleBubble
 * store must come back byte for byte as Play.saveGame wrote it.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void theSavedGameIsPlayedOnAndSavedBackAsItWasWritten() throws Exception
    {
        Play.start();
        Play.saveGame(1, 1234, 2, 5,
                "1234561234512345",
                "5432.6.12345.432",
                "..1.....3.......");
        // The record is copied before play, so the last assertion has the bytes as first written.
        byte[] written = RecordStore.openRecordStore("SmileVilleBubble", false).getRecord(1);
        // the menu stands on "ContInue Game" while a game is saved
        Play.continueGame();
        Play.saveAndLeave();
        assertArrayEquals(written, RecordStore.openRecordStore("SmileVilleBubble", false).getRecord(1));
    }
}
