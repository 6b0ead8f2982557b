/*
 * Checks that pausing and restarting the MIDlet twice keeps the same canvas on screen with one
 * game-loop thread. It also checks that a MIDlet never started can be paused and destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest
{
    @Test
    public void theSameCanvasGoesOnWithOneLoop() throws Exception
    {
        Play.start();
        Play.await(2);
        // One loop thread runs once the main menu is up.
        assertEquals(1, Play.gameLoops());
        MIDletAccess host = MIDletBridge.getMIDletAccess(BubbleCanvas.midlet);
        // Each startApp after pauseApp must reuse the running loop and canvas, not start another.
        for (int i = 0; i < 2; i++) {
            host.pauseApp();
            host.startApp();
        }
        Play.sleep(200);
        assertEquals(1, Play.gameLoops());
        assertSame(Play.canvas, Display.getDisplay(BubbleCanvas.midlet).getCurrent());
        // The game still takes keys: fire leads on to the difficulty screen.
        Play.press(Play.FIRE);
        Play.await(5);
        // the host may pause or end a MIDlet whose start screen has not built the canvas yet
        SmileVilleBubble unstarted = new SmileVilleBubble();
        unstarted.pauseApp();
        unstarted.destroyApp(true);
    }
}
