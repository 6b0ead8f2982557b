/*
 * Stores a five-row table in "level1", then opens Best Scorers (state 7) from the main menu with
 * right and fire. The table shown first has "novaplay" on top. Right switches to the level1 table,
 * and the soft key goes back to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BestScorersTest
{
    @Test
    public void rightShowsTheNextTableAndTheSoftKeyGoesBack() throws Exception
    {
        Play.start();
        Play.saveScores("level1", "N0", "500", "N1", "400", "N2", "300", "N3", "200", "N4", "100");
        Play.await(2);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.await(7);
        // Keys count only once the labels have slid in, so the test waits before pressing right.
        Play.sleep(2500);
        assertEquals("novaplay", ((String[][]) Play.field("highScores"))[0][0]);
        Play.press(Play.RIGHT);
        String[][] table = (String[][]) Play.field("highScores");
        assertEquals("N0", table[0][0]);
        assertEquals("100", table[4][1]);
        Play.sleep(2500);
        Play.press(Play.RIGHT_SOFT);
        Play.await(2);
    }
}
