/*
 * Opens the rules and about screens (state 4) from the main menu and pages them with left and
 * right. textScroll must stop at the first and last pages.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextScreenTest
{
    /**
     * Presses one key a given number of times, each with Play.press's pause.
     */
    private static void pages(int key, int times)
    {
        for (int i = 0; i < times; i++)
            Play.press(key);
    }

    @Test
    public void rulesAndAboutPageAndStopAtTheirLastPage() throws Exception
    {
        Play.start();
        Play.await(2);
        pages(Play.RIGHT, 3);
        Play.press(Play.FIRE);
        Play.await(4);
        // 81 lines at 20 a page: pages 0 to 4, the last with one line
        pages(Play.RIGHT, 6);
        assertEquals(4, Play.field("textScroll"));
        // Six lefts from page 4 stop at page 0.
        pages(Play.LEFT, 6);
        assertEquals(0, Play.field("textScroll"));
        Play.press(Play.RIGHT_SOFT);
        Play.await(2);
        // Four rights from the first entry reach about, one entry past rules.
        pages(Play.RIGHT, 4);
        Play.press(Play.FIRE);
        Play.await(4);
        // nine lines fit one page
        Play.press(Play.RIGHT);
        assertEquals(0, Play.field("textScroll"));
        Play.press(Play.RIGHT_SOFT);
        Play.await(2);
    }
}
