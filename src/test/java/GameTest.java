/*
 * Starts the MIDlet once for the class and checks its jobs against the live engine, from the loop
 * thread and painting to keys, the event queue, pause and resume and the descriptor-driven
 * choices. Most checks poll root's counts 1 and 2, where each finished task copies its event and
 * argument, so a value seen there proves the game thread handled it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The MIDlet's jobs in one Headless start, with example.jad as its descriptor. */
public class GameTest
{
    static simcitysocieties midlet;

    @BeforeClass
    public static void start()
    {
        Host.start();
        midlet = GameEngine.midlet;
    }

    static int rgb(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /**
     * Row 156 sits four pixels above the baseline that draw gives the pause label (320 / 2 = 160
     * for a full-height viewport), so white there means the label was drawn.
     */
    static boolean labelled(Image image)
    {
        for(int x = 0; x < 240; x++)
            if(rgb(image, x, 156) == 0xffffff)
                return true;
        return false;
    }

    @Test
    public void startBuildsTheEngineAndRunsTheLoop()
    {
        assertEquals(2, GameEngine.threadCount);
        assertTrue(GameEngine.threads[1].isAlive());
        // Building the input object copies root into its receiver and ticked-object slots, so root
        // must already exist at that point.
        assertSame(GameEngine.root, GameEngine.ui().slots[6]);
        // Root's counts 0 is the game time, so seeing it rise proves the loop is ticking.
        int time = GameEngine.root.counts[0];
        Host.await(() -> GameEngine.root.counts[0] > time);
    }

    @Test
    public void paintDrawsTheRootInItsViewport()
    {
        Image image = Image.createImage(240, 320);
        GameEngine.ui().setDirty(true);
        GameEngine.canvas.paint(image.getGraphics());
        assertSame(image.getGraphics().getClass(), GameEngine.root.slots[1].getClass());
        assertEquals(0x204080, rgb(image, 120, 160));
        assertFalse(labelled(image));
        assertEquals(0, GameEngine.ui().pending);
    }

    @Test
    public void keysReachTheReceiverAsMappedKeys()
    {
        Host.key(49, true);
        // Key 49 maps to 8, between the table's 48 to 7 and 57 to 16, and the press reaches root
        // as event -100 with that argument.
        Host.await(() -> GameEngine.root.counts[1] == -100 && GameEngine.root.counts[2] == 8);
        assertEquals(8, GameEngine.input.counts[1]);
        Host.key(49, false);
        Host.await(() -> GameEngine.root.counts[1] == -101 && GameEngine.root.counts[2] == 8);
        assertEquals(0, GameEngine.input.counts[1]);
    }

    @Test
    public void aHeldKeyRepeatsAfterHalfASecond() throws Exception
    {
        long pressed = System.currentTimeMillis();
        Host.key(Canvas.KEY_NUM2, true);
        // Event -120 is the repeat; the two 450 checks leave 50 ms of slack below the half second,
        // on the wall clock and on root's counts 2.
        Host.await(() -> GameEngine.root.counts[1] == -120);
        assertTrue(System.currentTimeMillis() - pressed >= 450);
        assertTrue(GameEngine.root.counts[2] >= 450);
        Host.key(Canvas.KEY_NUM2, false);
        Host.await(() -> GameEngine.input.counts[1] == 0);
    }

    @Test
    public void mapKeyCodeFollowsItsTable()
    {
        GameCanvas canvas = GameEngine.canvas;
        // Raw codes 1, 6, 2 and 5 equal MIDP's UP, DOWN, LEFT and RIGHT game actions and map to 1
        // to 4; -6 and -9996 share 24, -7 and -9997 share 25, and 4242 maps to 0.
        int[][] table = {{48, 7}, {57, 16}, {42, 17}, {35, 18}, {-5, 20}, {-6, 24}, {-9996, 24},
                {-7, 25}, {-9997, 25}, {1, 1}, {6, 2}, {2, 3}, {5, 4}, {4242, 0},
                {canvas.getKeyCode(Canvas.LEFT), 3}, {canvas.getKeyCode(Canvas.FIRE), 20}};
        for(int i = 0; i < table.length; i++)
            assertEquals("key " + table[i][0], table[i][1], canvas.mapKeyCode(table[i][0]));
    }

    @Test
    public void queueKeepsItsCaps()
    {
        // Holding the engine lock keeps the game thread from draining the queue, so queueSize
        // counts only these calls.
        GameEngine.lock();
        try
        {
            for(int i = 0; i < 8; i++)
                midlet.queueEvent(49, 0);
            // Presses stop at five queued, and releases then add just one more, so the queue stops
            // at six.
            assertEquals(5, midlet.queueSize);
            for(int i = 0; i < 8; i++)
                midlet.queueEvent(49, 1);
            assertEquals(6, midlet.queueSize);
        }
        finally
        {
            GameEngine.unlock();
        }
        Host.await(() -> midlet.queueSize == 0 && GameEngine.input.counts[1] == 0);
    }

    @Test
    public void pauseFreezesTheGameAndResumeRestoresIt() throws Exception
    {
        GameEngine.persistence().setSaving(false);
        Host.access().pauseApp();
        Host.await(() -> midlet.paused);
        assertTrue(GameEngine.persistence().getSaved());
        int frozen = GameEngine.root.counts[0];
        Host.key(49, true);
        // A press during the pause must not be queued, and game time must not move over these 400
        // ms.
        Thread.sleep(400);
        assertEquals(0, midlet.queueSize);
        assertEquals(frozen, GameEngine.root.counts[0]);
        Image image = Image.createImage(240, 320);
        GameEngine.canvas.paint(image.getGraphics());
        assertTrue(labelled(image));

        Host.access().startApp();
        Host.await(() -> !midlet.paused && !midlet.restarted);
        assertFalse(GameEngine.persistence().getSaved());
        assertEquals(0, GameEngine.input.counts[1]);
        // Game time moves by less than 300 although at least 400 ms passed while paused, so the
        // paused span is not counted.
        assertTrue(GameEngine.root.counts[0] - frozen < 300);
        GameEngine.canvas.paint(image.getGraphics());
        assertFalse(labelled(image));
    }

    @Test
    public void firstReleaseAfterAPauseRequestIsDroppedUnlessAPressCameLast()
    {
        GameEngine.lock();
        try
        {
            // With a pause requested and a release last, the first release is dropped and the next
            // one queued; with a press last, the release is kept.
            midlet.pauseRequested = true;
            midlet.lastEventType = 1;
            midlet.queueEvent(49, 1);
            assertEquals(0, midlet.queueSize);
            midlet.queueEvent(49, 1);
            assertEquals(1, midlet.queueSize);
            midlet.pauseRequested = true;
            midlet.lastEventType = 0;
            midlet.queueEvent(49, 1);
            assertEquals(2, midlet.queueSize);
        }
        finally
        {
            GameEngine.unlock();
        }
    }

    @Test
    public void tasksRunInOrderAndLeaveTheQueue()
    {
        Vector tasks = (Vector)GameEngine.main.slots[3];
        Host.await(() -> midlet.queueSize == 0 && tasks.isEmpty());
        GameEngine.lock();
        // Both posts happen under the lock, so the game thread sees the two tasks together; root
        // ending on event 2 with argument 20 shows the later task ran last.
        GameEngine.input.postEvent(GameEngine.root, 1, 10);
        GameEngine.input.postEvent(GameEngine.root, 2, 20);
        GameEngine.unlock();
        Host.await(() -> tasks.isEmpty());
        assertEquals(2, GameEngine.root.counts[1]);
        assertEquals(20, GameEngine.root.counts[2]);
    }

    @Test
    public void moreGamesModeFollowsTheDescriptor() throws Exception
    {
        assertEquals(3, midlet.getMoreGamesMode());
        // STATIC and wapstatic give 1 with a null or blank URI, wap gives 2 only with a non-empty
        // URI, and other or absent kinds give 0.
        String[][] rules = {{"STATIC", null, "1"}, {"wapstatic", " ", "1"}, {"wap", "u", "2"},
                {"wap", "", "0"}, {"other", "u", "0"}, {null, "u", "0"}};
        for(int i = 0; i < rules.length; i++)
        {
            Host.descriptor("MoreGames-Impl", rules[i][0]);
            Host.descriptor("MoreGames-WAP-URI", rules[i][1]);
            assertEquals(rules[i][0] + "/" + rules[i][1], Integer.parseInt(rules[i][2]), midlet.getMoreGamesMode());
        }
    }

    @Test
    public void pickLocaleFollowsForceLocaleAndThePlatform() throws Exception
    {
        byte[] codes = {3, 7, 16, 17, 99};
        String[][] rules = {{"auto-de", "fr-FR", "de"}, {"auto-de", "en-GB", "en"}, {"auto-fi", null, "fi"},
                {"it", "en-GB", "it"}, {"auto", "zh-CN", "sc"}, {null, "zh-HK", "tc"}, {null, "pt-BR", "pt"},
                {null, null, "menu"}};
        for(int i = 0; i < rules.length; i++)
        {
            Host.descriptor("Force-Locale", rules[i][0]);
            if(rules[i][1] == null)
                System.clearProperty("microedition.locale");
            else
                System.setProperty("microedition.locale", rules[i][1]);
            assertEquals(rules[i][0] + "/" + rules[i][1], rules[i][2], midlet.pickLocale(codes, codes.length));
        }
        // A count of 3 offers only the first three codes, and zh-CN then yields zh instead of sc.
        System.setProperty("microedition.locale", "zh-CN");
        assertEquals("zh", midlet.pickLocale(codes, 3));
    }
}
