/*
 * Starts a new game from the main menu, picks normal on the difficulty screen (state 5) and plays
 * into state 1. It then saves through the pause menu and checks the record's header fields.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void aNewGameOnNormalIsLoadedAndPlayed() throws Exception
    {
        Play.start();
        Play.await(2);
        Play.press(Play.FIRE);
        Play.await(5);
        // keys count once the labels have slid in
        Play.sleep(2500);
        Play.press(Play.RIGHT);
        Play.sleep(2500);
        Play.press(Play.FIRE);
        Play.await(8);
        Play.await(1);
        Play.press(Play.FIRE);
        Play.sleep(800);
        Play.saveAndLeave();
        DataInputStream game = Play.record("SmileVilleBubble");
        // 1 is the difficulty picked by one step right.
        assertEquals(1, game.readByte());
        assertEquals(0, game.readLong());
        assertEquals(3, game.readByte());
        assertEquals(9, game.readByte());
        // The row interval saved for this game; Play.saveGame always writes 600000 here instead.
        assertEquals(13000, game.readInt());
    }
}
