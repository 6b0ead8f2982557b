/*
 * From the main menu, two rights then fire reach the sound entry; each fire toggles soundEnabled
 * between 0 and 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void sesTurnsTheSoundOffAndOn()
    {
        Play.start();
        Play.await(2);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(0, BubbleCanvas.soundEnabled);
        Play.press(Play.FIRE);
        assertEquals(1, BubbleCanvas.soundEnabled);
    }
}
