import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void theHeroMovesAimsAndShoots() throws Exception
    {
        Play.start();
        Play.saveGame(0, 0, 3, 9, "1111111122222222");
        Play.continueGame();
        // a phone that could not make the pop clip: createPlayer gave null, and the sound is on
        ((Object[]) Play.field("musicPlayers"))[6] = null;
        // three steps of 5 px right put the straight shot under the 2s
        for (int i = 0; i < 3; i++)
            Play.press(Play.RIGHT);
        Play.shoot(1);
        // aimed up to the right, the shot leaves the screen and an object falls on the hero
        Play.press(Play.DOWN);
        Play.shoot(0);
        Play.sleep(1500);
        Play.saveAndLeave();
        DataInputStream game = Play.record("SmileVilleBubble");
        game.readByte();
        assertEquals(125, game.readLong());
        game.readByte();
        int energy = game.readByte();
        assertTrue("energy " + energy, energy >= 4 && energy <= 6);
        game.readInt();
        assertEquals("11111111........", Play.rows(game)[0]);
    }
}
