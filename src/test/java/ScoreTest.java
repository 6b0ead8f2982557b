import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class ScoreTest
{
    /** Pops one row, saves through the pause menu and returns the score kept in the record. */
    private static long scoreAfterShot(int colour) throws Exception
    {
        Play.continueGame();
        Play.shoot(colour);
        Play.saveAndLeave();
        DataInputStream game = Play.record("SmileVilleBubble");
        game.readByte();
        return game.readLong();
    }

    @Test
    public void eachTierScoresByTheCellsOneShotPops() throws Exception
    {
        Play.start();
        // one group a row, each on the straight shot's path, the lowest first
        Play.saveGame(0, 0, 3, 9,
                "4444444444444444",
                "...33333333333..",
                "......222222....",
                ".....11111......");
        assertEquals(50, scoreAfterShot(0));
        assertEquals(50 + 75, scoreAfterShot(1));
        assertEquals(50 + 75 + 225, scoreAfterShot(2));
        assertEquals(50 + 75 + 225 + 525, scoreAfterShot(3));
    }
}
