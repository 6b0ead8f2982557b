import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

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

    /** Starts the MIDlet and returns during the 2 s intro. */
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
     * Writes the saved game in saveGame's layout, with a row interval too long for a row to come
     * down. rows are the top grid rows, a character a cell: '.' empty, '1'..'5' colours, '6'
     * stone, '7' heart. The block buffer is refilled at the next push.
     */
    static void saveGame(int difficulty, long score, int lives, int energy, String... rows) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(difficulty);
        out.writeLong(score);
        out.writeByte(lives);
        out.writeByte(energy);
        out.writeInt(600000);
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

    /** Saves a game on easy whose stone at the hero's feet ends it as soon as it is played. */
    static void saveLostGame(long score) throws Exception
    {
        String[] rows = new String[24];
        Arrays.fill(rows, "");
        rows[0] = "1111111111111111";
        rows[23] = ".......6........";
        saveGame(0, score, 1, 9, rows);
    }

    /** Continues the saved game up to its game over, and leaves that screen with the soft key. */
    static void playToTheEnd()
    {
        continueGame();
        await(9);
        press(RIGHT_SOFT);
    }

    /** Writes a score table as saveHighScores lays it out: five names, each with its score. */
    static void saveScores(String store, String... namesAndScores) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++)
            out.writeUTF(namesAndScores[i]);
        RecordStore.openRecordStore(store, true).addRecord(bytes.toByteArray(), 0, bytes.size());
    }

    /** Record 1 of a RecordStore the game writes. */
    static DataInputStream record(String name) throws Exception
    {
        return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(name, false).getRecord(1)));
    }

    /** The grid rows of the saved game, in saveGame's characters, after the header fields. */
    static String[] rows(DataInputStream game) throws Exception
    {
        String[] rows = new String[24];
        for (int row = 0; row < 24; row++) {
            StringBuffer text = new StringBuffer();
            for (int col = 0; col < 16; col++) {
                byte cell = game.readByte();
                text.append(cell == -1 ? '.' : (char) ('0' + cell));
            }
            rows[row] = text.toString();
        }
        return rows;
    }

    /** From the main menu standing on "ContInue Game" into play, started and ready to shoot. */
    static void continueGame()
    {
        await(2);
        press(FIRE);
        await(1);
        press(FIRE);
        sleep(800);
    }

    /** Fires a missile of the given colour (a cell of colour + 1 matches) and lets it settle. */
    static void shoot(int colour) throws Exception
    {
        Field current = BubbleCanvas.class.getDeclaredField("currentColor");
        current.setAccessible(true);
        current.setByte(canvas, (byte) colour);
        press(FIRE);
        sleep(3000);
    }

    /** Pause menu, then "MaIn Menu", which saves the game. */
    static void saveAndLeave()
    {
        for (int i = 0; i < 50 && canvas.screenState != 2; i++)
            press(RIGHT_SOFT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        sleep(300);
    }

    /** A field of the game, static or the canvas's own, as the game keeps it. */
    static Object field(String name) throws Exception
    {
        Field field = BubbleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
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
