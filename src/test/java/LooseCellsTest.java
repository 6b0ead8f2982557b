/*
 * Saves a board with a loose cell, a stone-held pair and a cell over the hero. It plays for two
 * seconds and saves. It checks that only cells held by neither the top row nor a stone have
 * fallen.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class LooseCellsTest
{
    @Test
    public void cellsHeldByNeitherTheTopRowNorAStoneFall() throws Exception
    {
        Play.start();
        Play.saveGame(0, 0, 3, 9,
                "1111111111111111",
                "2...............",
                "",
                "",
                "",
                "..3.........36..",
                "",
                "",
                ".......2........");
        Play.continueGame();
        Play.sleep(2000);
        Play.saveAndLeave();
        DataInputStream game = Play.record("SmileVilleBubble");
        // Skips the difficulty, score and lives bytes to reach energy.
        game.skipBytes(1 + 8 + 1);
        // the cell that fell on the hero cost 2 energy
        assertEquals(7, game.readByte());
        // Skips the row interval.
        game.readInt();
        String[] rows = Play.rows(game);
        // This 2 hangs from the top row and stays.
        assertEquals("2...............", rows[1]);
        // The lone 3 at column 2 fell; the 3 beside the stone at column 13 stays.
        assertEquals("............36..", rows[5]);
        assertEquals("................", rows[8]);
    }
}
