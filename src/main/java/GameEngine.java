import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's engine object. One class plays every role, chosen by how it is built: the main
 * object (93), the input object (224), the root that is drawn (viewport and sizes), and plain
 * objects (0) such as the pause screen and the tasks that carry events.
 *
 * Main: slots 0 the pause screen, 2 the player, 3 the task vector, 4 the midlet; it is also the
 * save store, with counts 0 its saving flag. Input: counts 0 the repeat timer, 1 the held key,
 * 2 the game time of the press; slots 4 the receiver and 6 the ticked object. Root: slots 0 the
 * viewport, 1 the Graphics; counts 0 the game time, 1 the last event, 2 its argument. Pause
 * screen: counts 0 is 1 while it shows. Task: slots 0 the target (null once done), counts 0 the
 * event, 1 its argument.
 */
public final class GameEngine
{

    public static GameEngine root, main, input;
    public static simcitysocieties midlet;
    public static MIDlet app;
    public static GameCanvas canvas;
    public static Thread[] threads = new Thread[2];
    public static int threadCount;
    public static volatile boolean dirty;
    public static boolean skipEvents;

    private static final Object monitor = new Object();
    private static Thread owner;
    private static int holds;

    public Object[] slots;
    public int[] counts;
    public int pending;

    /**
     * Type 93 builds the main object and 224 the input object. Any other type gives a plain object
     * whose slots start empty.
     */
    public GameEngine(int type)
    {
        slots = new Object[8];
        counts = new int[4];
        if(type == 93)
        {
            slots[0] = new GameEngine(0);
            slots[3] = new Vector();
        } else
        if(type == 224)
        {
            // This reads root when the object is built, so root must be assigned first. Otherwise
            // the receiver and the ticked object stay null.
            slots[4] = root;
            slots[6] = root;
        }
    }

    /**
     * sizes holds width, height and the number of counts.
     */
    public GameEngine(int[] sizes, int slotCount)
    {
        slots = new Object[slotCount];
        counts = new int[sizes[2]];
        slots[0] = new short[] {0, 0, (short)sizes[0], (short)sizes[1]};
    }

    /**
     * The engine lock, shared by the host's UI thread and the game thread; the holder may take it
     * again.
     */
    public static void lock()
    {
        Thread t = Thread.currentThread();
        synchronized(monitor)
        {
            // The thread that owns the lock passes straight through. An interrupt is swallowed and
            // the wait goes on.
            while(owner != null && owner != t)
            {
                try
                {
                    monitor.wait();
                }
                catch(InterruptedException e) {}
            }
            owner = t;
            holds++;
        }
    }

    public static void unlock()
    {
        synchronized(monitor)
        {
            // Each lock call needs its own unlock. Only the last one frees the lock and wakes the
            // waiting threads.
            if(--holds == 0)
            {
                owner = null;
                monitor.notifyAll();
            }
        }
    }

    public static GameEngine ui()
    {
        return input;
    }

    public static GameEngine persistence()
    {
        return main;
    }

    public static GameEngine audio()
    {
        return main;
    }

    public final void setViewport(int x, int y, int w, int h)
    {
        // Values are cast to short, so anything outside -32768 to 32767 wraps.
        short[] rect = (short[])slots[0];
        rect[0] = (short)x;
        rect[1] = (short)y;
        rect[2] = (short)w;
        rect[3] = (short)h;
    }

    public final void setDirty(boolean b)
    {
        // Passing true counts requests up, and passing false drops them all to zero, as after a
        // paint.
        pending = b ? pending + 1 : 0;
    }

    public final void draw(GameEngine obj)
    {
        Graphics g = (Graphics)obj.slots[1];
        short[] rect = (short[])obj.slots[0];
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(0x204080);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        // The label shows while the pause screen's count 0 is nonzero, so main must be built
        // before drawing.
        if(((GameEngine)main.slots[0]).counts[0] != 0)
        {
            g.setColor(0xffffff);
            g.drawString("Paused", rect[0] + rect[2] / 2, rect[1] + rect[3] / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public final void setActive(boolean b)
    {
        counts[0] = b ? 1 : 0;
        ui().setDirty(true);
        canvas.repaint();
    }

    /**
     * A release clears the held key only when it is the key being held. A release of any other key
     * still posts an event.
     */
    public final void press(int key, boolean released)
    {
        if(!released)
        {
            counts[1] = key;
            // The repeat timer starts at its maximum. The press time is taken from the ticked
            // object's game time.
            counts[0] = Integer.MAX_VALUE;
            counts[2] = ((GameEngine)slots[6]).counts[0];
        } else
        if(counts[1] == key)
            counts[1] = 0;
        // Event -100 is a press and -101 a release; the argument is the key.
        postEvent((GameEngine)slots[4], released ? -101 : -100, key);
    }

    public final void release()
    {
        counts[1] = 0;
    }

    public final void postEvent(GameEngine target, int event, int arg)
    {
        // Tasks are appended to main's vector in call order.
        GameEngine task = new GameEngine(0);
        task.slots[0] = target;
        task.counts[0] = event;
        task.counts[1] = arg;
        ((Vector)main.slots[3]).addElement(task);
    }

    public final void update()
    {
        GameEngine target = (GameEngine)slots[0];
        // This hands over the event and its argument, then drops the target so isDone turns true.
        target.counts[1] = counts[0];
        target.counts[2] = counts[1];
        slots[0] = null;
    }

    public final boolean isDone()
    {
        return slots[0] == null;
    }

    public final void advance(int time, int delta)
    {
        counts[0] = time;
    }

    public final int delayFor(int key)
    {
        // Gives how long the key has been held, by the ticked object's clock, or 0 for any other
        // key.
        return key == counts[1] ? ((GameEngine)slots[6]).counts[0] - counts[2] : 0;
    }

    public final boolean getSaved()
    {
        return counts[0] != 0;
    }

    public final void setSaving(boolean b)
    {
        counts[0] = b ? 1 : 0;
    }

    /**
     * Writes the counts as record 1 of the "save" record store.
     */
    public final void flush()
    {
        // Any exception is swallowed, so the caller learns nothing of a failed save.
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each count is a big-endian 4-byte int, so 4 counts give 16 bytes with count 3 at
            // bytes 12 to 15.
            for(int i = 0; i < counts.length; i++)
                out.writeInt(counts[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds the record, which gets id 1 in a new store. Later saves
            // overwrite record 1.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e) {}
    }

    public final void stopSounds()
    {
        try
        {
            // Slot 2 holds the Player, and when none is set nothing is stopped.
            if(slots[2] != null)
                ((Player)slots[2]).stop();
        }
        catch(Exception e) {}
    }
}
