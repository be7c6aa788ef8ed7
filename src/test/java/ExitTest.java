/*
 * Exits through the game itself, then checks that the held key is cleared, the game thread ends,
 * the save record holds a marker count and the more-games URI reaches a shown message.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.*;

/** The game's own exit, in a start of its own since it ends the loop. */
public class ExitTest
{
    @Test
    public void exitGameReleasesInputSavesAndOpensMoreGames() throws Exception
    {
        Host.start();
        StringBuffer shown = new StringBuffer();
        Message.addListener((level, title, text, error) -> shown.append(text));
        Host.key(49, true);
        Host.await(() -> GameEngine.input.counts[1] == 8);
        simcitysocieties midlet = GameEngine.midlet;
        midlet.platformRequestEnabled = true;
        midlet.moreGamesUri = "http://localhost/more-games";
        GameEngine.persistence().counts[3] = 42;
        midlet.exitGame();

        assertEquals(0, GameEngine.input.counts[1]);
        GameEngine.threads[1].join(1000);
        assertFalse(GameEngine.threads[1].isAlive());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("save", false).getRecord(1)));
        // flush writes each count as a four-byte int, so skipping 12 bytes passes counts 0 to 2
        // and lands on counts 3, which was set to 42 above.
        in.skip(12);
        assertEquals(42, in.readInt());
        Host.await(() -> shown.indexOf("http://localhost/more-games") >= 0);
    }
}
