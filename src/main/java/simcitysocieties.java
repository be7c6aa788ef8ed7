import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The midlet owns the event queue and the game thread. Platform callbacks only enqueue packed
 * events, and the run loop applies them under the engine lock.
 */
public class simcitysocieties extends MIDlet
    implements Runnable
{
	public simcitysocieties()
		{
		eventQueue = new long[8];
		platformRequestEnabled = false;
		moreGamesUri = "";
		restarted = false;
		resumePending = false;

		Thread current = Thread.currentThread();
		GameEngine.threads[GameEngine.threadCount] = current;
		GameEngine.threadCount++;
		lastEventType = -1;
		starting = true;
		GameEngine.app = this;
		GameEngine.midlet = this;

		}

	/**
	 * Returns 0 when unset or unknown, 1 for static, 2 for wap with a URI, and 3 for wapstatic
	 * with a URI. wapstatic with no URI falls back to 1, and wap with no URI gives 0.
	 */
	public final int getMoreGamesMode()
		{
		String s = super.getAppProperty("MoreGames-Impl");
		if (s == null)
			return 0;

		s = s.toLowerCase();
		if (!s.equals("static") && !s.equals("wap") && !s.equals("wapstatic"))
			return 0;

		if (s.equals("static"))
			return 1;

		String s1 = super.getAppProperty("MoreGames-WAP-URI");
		if (s.equals("wap") && (s1 == null || s1.trim().equals("")))
			return 0;

		if (s.equals("wapstatic"))
			{
			if (s1 == null || s1.trim().equals(""))
				return 1;
			else
				return 3;
			}
		else
			return 2;

		}

	public final void startApp()
		{
		if (pauseTime != -1)
			{
			// Moves the start time forward by the paused span so elapsed game time leaves out the
			// pause.
			startTime += (int) System.currentTimeMillis() - pauseTime;
			pauseTime = -1;
			}

		startGame();
		}

	public final void startGame()
		{
		// Only the first start builds the engine and thread. Later calls during a suspend queue a
		// resume event instead.
		if (gameThread == null && starting)
			{
			gameThread = new Thread(this);
			GameEngine.threads[GameEngine.threadCount] = gameThread;
			GameEngine.threadCount++;
			GameEngine.main = new GameEngine(93);
			GameEngine.main.slots[4] = this;
			int ai[] =
				{
				240, 320, 16
			};
			GameEngine.root = null;
			GameEngine.root = new GameEngine(ai, 8);
			GameEngine.input = new GameEngine(224);
			gameThread.start();
			} else
			if (gameSuspended || paused)
				queueEvent(-1, 4);

		}

	public final void pauseApp()
		{
		int i = (int) System.currentTimeMillis();
		// Keeps the earliest pause time if pause is called twice.
		if (pauseTime == -1)
			pauseTime = i;

		if (!paused && !starting && !exiting)
			{
			pauseRequested = true;
			queueEvent(-1, 2);
			}
		}

	public final void destroyApp(boolean flag)
		{
		if (!exiting)
			{
			exiting = true;
			GameEngine.input.release();
			}
		}

	public final void exitGame()
		{
		exiting = true;
		GameEngine.input.release();
		GameEngine.persistence().flush();
		System.gc();
		if (platformRequestEnabled)
			try
				{
				super.platformRequest(moreGamesUri);
				} catch (Exception _ex)
				{}
		super.notifyDestroyed();
		}

	/**
	 * Maps the first i byte codes to two-letter tags, with unknown codes becoming "en".
	 * Force-Locale may fix a tag or give "auto-xx", which uses the detected tag if it is among
	 * these and otherwise xx (characters 5 to 7).
	 */
	public final String pickLocale(byte abyte0[], int i)
		{
		String as[] = new String[i];
		for (int j = 0; j < i; j++)
			{
			switch (abyte0[j])
				{
				case 3:
					as[j] = "en";
					break;

				case 4:
					as[j] = "es";
					break;

				case 5:
					as[j] = "fr";
					break;

				case 6:
					as[j] = "da";
					break;

				case 7:
					as[j] = "de";
					break;

				case 8:
					as[j] = "it";
					break;

				case 9:
					as[j] = "pt";
					break;

				case 10:
					as[j] = "nl";
					break;

				case 11:
					as[j] = "zh";
					break;

				case 12:
					as[j] = "jp";
					break;

				case 13:
					as[j] = "no";
					break;

				case 14:
					as[j] = "sv";
					break;

				case 15:
					as[j] = "fi";
					break;

				case 16:
					as[j] = "sc";
					break;

				case 17:
					as[j] = "tc";
					break;

				case 18:
					as[j] = "ru";
					break;

				default:
					as[j] = "en";
					break;
				}
			}

			String s = super.getAppProperty("Force-Locale");
			if (s != null && !s.equals("auto"))
				{
				if (s.startsWith("auto-"))
					{
					String s1 = detectLocale(as);
					if (s1.equals("fail"))
						return s.substring(5, 7);
					for (int k = 0; k < as.length; k++)
						if (as[k].equals(s1))
							return s1;

					return s.substring(5, 7);
					} else
					{
					return s;
					}
				}
			s = detectLocale(as);
			if (s.equals("fail"))
				return "menu";
			else
				return s;
			}

	public final String detectLocale(String as[])
		{
		int i = 0;
		String s = System.getProperty("microedition.locale");
		if (s == null)
			return "fail";
		for (int j = 0; j < as.length; j++)
			{
			System.out.println(as[j]);
			if (as[j].equals("sc") || as[j].equals("tc"))
				i++;
			}

		String s1;
		// sc and tc are chosen only when both appear in the list, which needs a count above 1;
		// otherwise the first two letters of the platform locale are used.
		if (i > 1 && s.equals("zh-CN"))
			s1 = "sc";
		else
			if (i > 1 && s.equals("zh-HK"))
				s1 = "tc";
			else
				s1 = s.substring(0, 2);
		return s1;
		}

	public void run()
		{
		int j = 0;
		
		GameEngine.canvas = new GameCanvas();
		GameEngine.dirty = true;				
		
		Display disp = Display.getDisplay(this);		
		disp.setCurrent(GameEngine.canvas);
		
		starting = false;		
		
		do
			{
			if (exiting)
				return;
			
			try
				{
				// The short sleep yields to the UI thread on each pass.
				Thread.sleep(10L);
				} catch (Exception _ex)
				{}
		
			GameEngine.lock();
			
			for (; queueSize > 0 && !GameEngine.skipEvents; queueSize--)
				{
				// low 32 bits: key code, high 32 bits: event type
				long l = eventQueue[0];
				j = (int) (l & 0xffffffffL);
				int i = (int) (l >> 32);
				// Removes the head by shifting left. This always copies all 8 slots, whatever the
				// queue size.
				if (queueSize > 1)
					{
					for (int k = 0; k < 7; k++)
						{
						eventQueue[k] = eventQueue[k + 1];
						}
		
					}
				
				switch (i)
					{
					case 1:
						j = GameEngine.canvas.mapKeyCode(j);
						GameEngine.input.press(j, true);
						break;
		
					case 0:
						j = GameEngine.canvas.mapKeyCode(j);
						// Counts slot 1 holds the key currently held; a press of that same key is
						// not sent again.
						if (GameEngine.input.counts[1] != j)
							GameEngine.input.press(j, false);
						break;
		
					// Type 2 pauses and type 4 resumes. Resume restores the saving flag taken at
					// suspend and sets restarted so paint forces a full redraw.
					case 2:
						gameSuspended = false;
						paused = true;
						
						
						GameEngine gameengine = (GameEngine) GameEngine.main.slots[0];
						GameEngine.ui().setDirty(true);
						gameengine.setActive(true);
						pauseRequested = true;
					
						break;
		
					case 4:
						eventsLocked = false;
						if (paused)
							{
							
							GameEngine.ui().setDirty(true);
							gameengine = (GameEngine) GameEngine.main.slots[0];
							GameEngine.ui().setDirty(true);
							gameengine.setActive(false);
							GameEngine.persistence().setSaving(savedState);
		
							try
								{
								Thread.sleep(1L);
								} catch (InterruptedException interruptedexception)
								{}
							paused = false;
							restarted = true;
							}
						break;
					}
		
				}
		
			GameEngine.skipEvents = false;
			GameEngine.unlock();
			if (paused)
				{
				if (resumePending && GameEngine.canvas.isShown())
					{
					resumePending = false;
					startApp();
					}
				continue;
				}
			System.currentTimeMillis();		
			GameEngine.lock();
			GameCanvas gamecanvas = GameEngine.canvas;
			int i1;
			// While paused, the clock is frozen at the pause moment.
			if (pauseTime == -1)
				i1 = (int) System.currentTimeMillis() - startTime;
			else
				i1 = pauseTime - startTime;
			int j1 = i1;
			GameEngine gameengine1 = GameEngine.ui();
			// k1 is the milliseconds since the last tick, because state holds the previous tick
			// time.
			int k1 = i1 - gamecanvas.state;
			j = gameengine1.counts[1];
			if (j != 0)
				{
				int l1 = gameengine1.counts[0];
				// The max value marks a fresh hold and starts at -350. Repeats then fire every 150
				// ms of accumulated hold, for example 350+150 = 500 ms before the first repeat.
				if (l1 == 0x7fffffff)
					l1 = -350;
				else
					l1 += k1;
				if (l1 > 150)
					{
					((GameEngine) gameengine1.slots[4]).postEvent((GameEngine) gameengine1.slots[4], -120, gameengine1.delayFor(j));
					l1 = 0;
					}
				gameengine1.counts[0] = l1;
				}
			((GameEngine) gameengine1.slots[6]).advance(i1, k1);
			
			gamecanvas.state = j1;
			GameEngine.dirty = true;
		
			GameEngine.unlock();
		
			if (exiting)
				return;
			
			// Repaint is done outside the lock, because paint takes the lock itself.
			if (GameEngine.dirty && GameEngine.ui().pending != 0)
				{
				GameEngine.canvas.repaint();
								
				try
					{
					GameEngine.canvas.serviceRepaints();
					} catch (Exception _ex)
					{}
				}
			
			GameEngine.lock();
			
			Vector vector = (Vector) GameEngine.main.slots[3];
			do
				{
				// Updates the head task until one is not done, removing each task that finishes.
				if (vector.isEmpty())
					break;
				GameEngine gameengine2 = (GameEngine) vector.elementAt(0);
				gameengine2.update();
				if (!gameengine2.isDone())
					break;
				vector.removeElement(gameengine2);
				} while (true);
			
			GameEngine.unlock();
			} while (true);
		}

	/**
	 * While suspended or paused, only resume events (type 4) are accepted. After a resume, further
	 * events are dropped until the loop handles it.
	 */
	public final void queueEvent(int i, int j)
		{
		if (gameSuspended || paused)
			{
			if (j == 4)
				;
			else
				return;
			}
		if (eventsLocked)
			return;
		switch (j)
			{
			case 0:
			case 1:
				if (pauseRequested)
					{
					pauseRequested = false;
					// The first release after a pause request is dropped unless the last queued
					// event was a press.
					if (j == 1 && lastEventType != 0)
						{
						lastEventType = j;
						return;
						}
					}
				// fall through

			default:
				if (j == 2)
					{
					gameSuspended = true;
					savedState = GameEngine.persistence().getSaved();
					GameEngine.persistence().setSaving(true);
					GameEngine.audio().stopSounds();
					
					GameEngine.lock();
					// A suspend discards all pending input.
					queueSize = 0;
					GameEngine.unlock();
					} else
					if (j == 4)
						{
						GameEngine.persistence().setSaving(false);
						eventsLocked = true;
						}
				boolean flag = true;
				GameEngine.lock();
				// Limits keep room in the 8-slot queue: presses stop at 5, other input at 6, and
				// pause/resume may fill all 8.
				switch (j)
					{
					case 0:
						if (queueSize >= 5)
							flag = false;
						break;

					case 2:
					case 4:
						if (queueSize >= 8)
							flag = false;
						break;

					default:
						if (queueSize >= 6)
							flag = false;
						break;
					}
				if (flag)
					{
					lastEventType = j;
					// Type goes in the high 32 bits and the key code in the low 32. The key is
					// masked so negative codes do not overwrite the type.
					eventQueue[queueSize++] = ((long) j << 32) | ((long) i & 0xffffffffL);
					}
				GameEngine.unlock();
				break;
			}
		}

	public Thread gameThread;
	public volatile boolean paused;
	public boolean gameSuspended;
	public long eventQueue[];
	public int queueSize;
	public boolean pauseRequested;
	public int lastEventType;
	public volatile boolean exiting;
	/**
	 * -1 means not paused.
	 */
	public int pauseTime = -1;
	public int startTime = (int) System.currentTimeMillis();
	public boolean savedState;
	public boolean starting;
	public String moreGamesUri;
	public boolean platformRequestEnabled;
	public boolean eventsLocked;
	public boolean restarted;
	public boolean resumePending;
}
