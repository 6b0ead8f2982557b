/*
 * Checks that the intro screen (state 3) still shows 1.5 s after start, then gives way to the main
 * menu (state 2).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void showsTheIntroThenTheMainMenu()
    {
        Play.start();
        assertEquals(3, Play.canvas.screenState);
        Play.sleep(1500);
        assertEquals(3, Play.canvas.screenState);
        Play.await(2);
    }
}
