/*
 * A full-screen canvas fixed at 240 by 320 pixels that passes lifecycle and key callbacks to the
 * MIDlet and draws the engine's root UI tree. Key presses and releases are queued raw with types 0
 * and 1, and the game thread later turns them into engine key numbers through mapKeyCode. paint
 * holds the engine lock while it draws, and on its first call it copies the viewport from the
 * root. When the MIDlet reports a restart, paint marks everything dirty again so the following
 * frame redraws too.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
{

    /**
     * Game time in ms of the previous tick, written by the run loop, which subtracts it from the
     * current time to get the tick's delta.
     */
    public int lastTick;
    public GameEngine screen = GameEngine.root;
    /**
     * Viewport as x, y, width, height, copied once from the short[4] in root slot 0.
     */
    public short viewX, viewY, viewWidth, viewHeight;
    public boolean loaded;

    /**
     * resumePending lets the paused run loop call startApp once the canvas is shown again.
     */
    public final void hideNotify()
    {
        GameEngine.midlet.pauseApp();
        GameEngine.midlet.resumePending = true;
    }

    public final void showNotify()
    {
        GameEngine.midlet.startApp();
        GameEngine.ui().setDirty(true);
    }

    /**
     * Matches the 240 by 320 size given to the root engine object in startGame.
     */
    public final int getWidth()
    {
        return 240;
    }

    public final int getHeight()
    {
        return 320;
    }

    /**
     * The new size is ignored because the reported dimensions are fixed; only a redraw is forced.
     */
    public final void sizeChanged(int w, int h)
    {
        GameEngine.ui().setDirty(true);
    }

    public final void keyPressed(int keyCode)
    {
        GameEngine.midlet.queueEvent(keyCode, 0);
    }

    public final void keyReleased(int keyCode)
    {
        GameEngine.midlet.queueEvent(keyCode, 1);
    }

    public final void paint(Graphics g)
    {
        // Serializes drawing with the run loop's locked update sections.
        GameEngine.lock();
        if(!loaded)
        {
            short[] rect = (short[])GameEngine.root.slots[0];
            viewX = rect[0];
            viewY = rect[1];
            viewWidth = rect[2];
            viewHeight = rect[3];
            loaded = true;
        }
        screen.setViewport(viewX, viewY, viewWidth, viewHeight);
        // The Graphics object reaches the draw call through slot 1 of the screen.
        screen.slots[1] = g;
        GameEngine.ui().draw(GameEngine.root);
        GameEngine.ui().setDirty(false);
        GameEngine.unlock();
        GameEngine.dirty = false;
        // restarted is set when the run loop handles a resume, so the frame after it is forced to
        // repaint.
        if(GameEngine.midlet.restarted)
        {
            GameEngine.dirty = true;
            GameEngine.ui().setDirty(true);
            GameEngine.midlet.restarted = false;
        }
    }

    /**
     * Explicit codes are checked before game actions: codes 1, 6, 2 and 5 give directions 1 to 4,
     * -6 and -7 give soft keys 24 and 25, -5 gives 20, and digits 0 to 9 give 7 to 16, so KEY_NUM5
     * maps to 12.
     */
    public final int mapKeyCode(int keyCode)
    {
        if(keyCode == 1)
            return 1;
        if(keyCode == 6)
            return 2;
        if(keyCode == 2)
            return 3;
        if(keyCode == 5)
            return 4;
        if(keyCode == 99999)
            return 22;
        if(keyCode == 99999)
            return 23;
        if(keyCode == KEY_STAR)
            return 17;
        if(keyCode == KEY_POUND)
            return 18;
        if(keyCode == -5)
            return 20;
        if(keyCode == -6)
            return 24;
        if(keyCode == -9996)
            return 24;
        if(keyCode == -7)
            return 25;
        if(keyCode == -9997)
            return 25;
        if(keyCode == KEY_STAR)
            return 17;
        if(keyCode == KEY_POUND)
            return 18;
        if(keyCode == KEY_NUM0)
            return 7;
        if(keyCode == KEY_NUM1)
            return 8;
        if(keyCode == KEY_NUM2)
            return 9;
        if(keyCode == KEY_NUM3)
            return 10;
        if(keyCode == KEY_NUM4)
            return 11;
        if(keyCode == KEY_NUM5)
            return 12;
        if(keyCode == KEY_NUM6)
            return 13;
        if(keyCode == KEY_NUM7)
            return 14;
        if(keyCode == KEY_NUM8)
            return 15;
        if(keyCode == KEY_NUM9)
            return 16;
        if(keyCode == -10)
            return 0;
        if(keyCode == 99999)
            return 0;
        if(keyCode == 99999)
            return 0;
        if(keyCode == 99999)
            return 0;
        // Code 0 returns before getGameAction is reached.
        if(keyCode == 0)
            return 0;
        try
        {
        switch(getGameAction(keyCode))
        {
        case GameCanvas.UP:
            return 1;

        case GameCanvas.DOWN:
            return 2;

        case GameCanvas.LEFT:
            return 3;

        case GameCanvas.RIGHT:
            return 4;

        case FIRE:
            return 20;

        default:
            return 0;
        }
        }
        catch(Exception e)
        {
            return 0;
        }
    }
}
