import org.junit.Test;

import static org.junit.Assert.*;

/** The host's destroyApp, in a start of its own since it ends the loop. */
public class DestroyTest
{
    @Test
    public void destroyAppReleasesInputAndEndsTheLoop() throws Exception
    {
        Host.start();
        Host.key(49, true);
        // Key 49 maps to 8. Waiting for it ensures a key is held when destroyApp runs.
        Host.await(() -> GameEngine.input.counts[1] == 8);
        Host.access().destroyApp(true);
        assertEquals(0, GameEngine.input.counts[1]);
        GameEngine.threads[1].join(1000);
        assertFalse(GameEngine.threads[1].isAlive());
    }
}
