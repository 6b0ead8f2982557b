/*
 * From the main menu, left then fire picks the exit entry; the MIDlet must end with no game-loop
 * thread left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitInTheMainMenuEndsTheMidletWithoutLicence()
    {
        Play.start();
        Play.await(2);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        assertFalse(Play.midletRunning());
        assertEquals(0, Play.gameLoops());
    }
}
