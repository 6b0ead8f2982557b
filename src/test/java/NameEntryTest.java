/*
 * Loses a game worth 500 and, on the name entry screen (state 6), types a name with fire, the
 * number keys and left/right. It accepts the name and checks that level0's top row holds it with
 * the score.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class NameEntryTest
{
    @Test
    public void aNameTypedWithTheKeysIsStoredAsTyped() throws Exception
    {
        Play.start();
        Play.saveLostGame(500);
        Play.playToTheEnd();
        Play.await(6);
        Play.press(Play.FIRE);
        Play.press('6');
        Play.press(Play.FIRE);
        Play.press('9');
        Play.press(Play.FIRE);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press('2');
        Play.press('2');
        Play.press(Play.FIRE);
        // The right soft key comes before the left soft key, which accepts the name and returns to
        // the main menu.
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.LEFT_SOFT);
        Play.await(2);
        DataInputStream table = Play.record("level0");
        assertEquals("LMWVW", table.readUTF());
        assertEquals("500", table.readUTF());
        // The first byte of the saved game reads 3, the value other tests store for a finished
        // game.
        assertEquals(3, Play.record("SmileVilleBubble").readByte());
    }
}
