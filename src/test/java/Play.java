import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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

    /**
     * Writes the saved game in saveGame's layout. rows are the top grid rows, a character a cell:
     * '.' empty, '1'..'5' colours, '6' stone, '7' heart. The block buffer is refilled at the next
     * push.
     */
    static void saveGame(int difficulty, long score, int lives, int energy, String... rows) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(difficulty);
        out.writeLong(score);
        out.writeByte(lives);
        out.writeByte(energy);
        out.writeInt(17000);
        for (int row = 0; row < 24; row++)
            for (int col = 0; col < 16; col++)
                out.writeByte(row < rows.length && col < rows[row].length() && rows[row].charAt(col) != '.' ? rows[row].charAt(col) - '0' : -1);
        out.write(new byte[12 * 16]);
        out.writeByte(-1);
        byte[] b = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("SmileVilleBubble", true);
        if (store.getNumRecords() > 0)
            store.setRecord(1, b, 0, b.length);
        else
            store.addRecord(b, 0, b.length);
    }

    /** Record 1 of a RecordStore the game writes. */
    static DataInputStream record(String name) throws Exception
    {
        return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(name, false).getRecord(1)));
    }

    /** From the main menu, with a saved game, into play; the first key starts it. */
    static void continueGame()
    {
        press(RIGHT);
        press(FIRE);
        await(1);
        press(FIRE);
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
