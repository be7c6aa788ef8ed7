/*
 * Wraps the emulator calls the tests need: a start that blocks until the game canvas is on screen,
 * key events sent through the display, polling waits and descriptor edits made in place.
 */
import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.JadProperties;

/**
 * Starts the MIDlet class in MicroEmulator's Headless mode (once a test JVM) and drives it as the
 * host does.
 */
final class Host
{
    interface Condition
    {
        boolean holds();
    }

    static void start()
    {
        // RMS is kept in memory, so save records last only as long as the JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "simcitysocieties",
                "--propertiesjad", "example.jad"});
        // Waits for the canvas to exist, the midlet to finish starting and the canvas to be the
        // current displayable.
        await(() -> GameEngine.canvas != null && !GameEngine.midlet.starting
                && access().getDisplayAccess().getCurrent() == GameEngine.canvas);
    }

    static MIDletAccess access()
    {
        return MIDletBridge.getMIDletAccess(GameEngine.midlet);
    }

    static void key(int code, boolean press)
    {
        if(press)
            access().getDisplayAccess().keyPressed(code);
        else
            access().getDisplayAccess().keyReleased(code);
    }

    static void await(Condition c)
    {
        // Polls every 5 ms for up to three seconds, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 3000;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try
            {
                Thread.sleep(5);
            }
            catch(InterruptedException e) {}
        }
    }

    /** Changes the descriptor the host serves (null removes the property). */
    static void descriptor(String name, String value) throws Exception
    {
        // The emulator keeps the descriptor in Common's private jad field, whose main attributes
        // are edited in place.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        Attributes a = ((JadProperties)f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        if(value == null)
            a.remove(new Attributes.Name(name));
        else
            a.putValue(name, value);
    }
}
