import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the host, as a phone would, and plays it with keys. One run per JVM.
 */
public final class Play
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static BubbleCanvas canvas;

    static BubbleCanvas start()
    {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad",
                "SmileVilleBubble.jad", "--appclassloader", "system", "SmileVilleBubble"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            sleep(50);
            if (BubbleCanvas.midlet != null)
                canvas = (BubbleCanvas) Display.getDisplay(BubbleCanvas.midlet).getCurrent();
        }
        return canvas;
    }

    /** Waits up to ten seconds for the screen state. */
    static void await(int state)
    {
        for (int i = 0; i < 200 && canvas.screenState != state; i++)
            sleep(50);
        if (canvas.screenState != state)
            throw new AssertionError("screenState " + canvas.screenState + ", expected " + state);
    }

    /** A press and release, then time for a few frames to take it. */
    static void press(int keyCode)
    {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        sleep(150);
    }

    static boolean midletRunning()
    {
        return MIDletBridge.getCurrentMIDlet() == BubbleCanvas.midlet;
    }

    /** The threads now running the game loop. */
    static int gameLoops()
    {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("BubbleCanvas") && frame.getMethodName().equals("run"))
                    n++;
        return n;
    }

    static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
