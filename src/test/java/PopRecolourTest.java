import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class PopRecolourTest
{
    @Test
    public void aSameColourHitPopsItsGroupAndAnotherColourRecolours() throws Exception
    {
        Play.start();
        // four rows, so row parity is the row's own: odd rows sit half a cell right
        Play.saveGame(0, 0, 3, 9,
                "3333333333333333",
                ".....1.261......",
                ".....1111.......",
                ".......1........");
        Play.continueGame();
        // the 1 at row 3 is hit; (1,9) touches none of the group, (1,7) is another colour
        Play.shoot(0);
        // now (1,7) is hit: it and its neighbours of another colour take colour 5, not the stone
        Play.shoot(4);
        Play.saveAndLeave();
        DataInputStream game = Play.record("SmileVilleBubble");
        assertEquals(0, game.readByte());
        assertEquals(75, game.readLong());
        game.skipBytes(6);
        String[] rows = Play.rows(game);
        assertArrayEquals(new String[] {"3333333553333333", ".......561......"}, new String[] {rows[0], rows[1]});
        assertEquals("................", rows[2]);
        assertEquals("................", rows[3]);
    }
}
