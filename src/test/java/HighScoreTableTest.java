/*
 * Saves lost games with scores of 600 and then 300 over a full level0 table. It checks that the
 * first takes the row it beats under the default name and the second is not entered.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTableTest
{
    /**
     * Reads record 1 of level0 as ten writeUTF strings, names alternating with scores, joined by
     * single spaces.
     */
    private static String table() throws Exception
    {
        DataInputStream in = Play.record("level0");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 10; i++)
            text.append(in.readUTF()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void aScoreTakesTheFirstRowItBeatsAndOneThatBeatsNoneIsNotEntered() throws Exception
    {
        Play.start();
        Play.saveScores("level0", "P0", "900", "P1", "700", "P2", "500", "P3", "300", "P4", "100");
        Play.saveLostGame(600);
        Play.playToTheEnd();
        // State 6 is name entry; the left soft key accepts the name with nothing typed.
        Play.await(6);
        // an empty name is saved as the default name
        Play.press(Play.LEFT_SOFT);
        Play.await(2);
        // 600 beats 500 but not 700, so it takes the third row, everything below moves down, and
        // P4 100 drops off.
        assertEquals("P0 900 P1 700 novaplay 600 P2 500 P3 300", table());
        // the finished game was marked, so the menu stands on "New Game"
        Play.saveLostGame(300);
        // Right moves the menu from "New Game" onto "ContInue Game", where continueGame expects to
        // start.
        Play.press(Play.RIGHT);
        Play.playToTheEnd();
        Play.await(2);
        // 300 only ties P3's 300 and beats no row, so the table is unchanged.
        assertEquals("P0 900 P1 700 novaplay 600 P2 500 P3 300", table());
    }
}
