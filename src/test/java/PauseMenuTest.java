/*
 * Checks the pause menu's entries. The soft key returns to play, right and fire turn the sound
 * off, "MaIn Menu" saves the game, and left with fire saves and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseMenuTest
{
    private static final String[] BOARD = {"1111111111111111"};

    @Test
    public void continueSoundMainMenuAndExitWork() throws Exception
    {
        Play.start();
        Play.saveGame(0, 0, 3, 9, BOARD);
        Play.continueGame();
        // The soft key in play opens the pause menu, which is state 2 like the main menu.
        Play.press(Play.RIGHT_SOFT);
        Play.await(2);
        // In the pause menu the soft key resumes play (state 1).
        Play.press(Play.RIGHT_SOFT);
        Play.await(1);
        Play.press(Play.RIGHT_SOFT);
        Play.await(2);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(0, BubbleCanvas.soundEnabled);
        // a finished game in the store: "MaIn Menu" saves the one being played over it
        Play.saveGame(3, 0, 3, 9, BOARD);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.sleep(300);
        // The first byte is 0 again: the easy game in play overwrote the finished one stored
        // before.
        assertEquals(0, Play.record("SmileVilleBubble").readByte());
        Play.continueGame();
        // A finished game is stored again so the exit entry must overwrite it too.
        Play.saveGame(3, 0, 3, 9, BOARD);
        Play.press(Play.RIGHT_SOFT);
        Play.await(2);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        // Exit saved the game in play before ending, as the 0 shows.
        assertEquals(0, Play.record("SmileVilleBubble").readByte());
        assertFalse(Play.midletRunning());
    }
}
