/*
 * A MIDlet that owns the game thread and a bounded, thread-shared event queue. Platform callbacks
 * such as key events, pauseApp and startApp call queueEvent, which packs an event type and key
 * code into one long. The run loop drains the queue under the GameEngine lock, then advances game
 * time, handles key repeat, repaints and steps queued tasks. Pause bookkeeping stores pauseTime,
 * and startApp shifts startTime so that elapsed game time leaves out the paused span.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class simcitysocieties extends MIDlet
    implements Runnable
{
	/**
	 * Registers the constructing thread in GameEngine.threads; the queue holds at most 8 events.
	 */
	public simcitysocieties()
		{
		eventQueue = new long[8];
		platformRequestEnabled = false;
		moreGamesUri = "";
		restarted = false;
		resumePending = false;

		GameEngine.threads[GameEngine.threadCount] = Thread.currentThread();
		GameEngine.threadCount++;
		lastEventType = -1;
		starting = true;
		GameEngine.app = this;
		GameEngine.midlet = this;

		}

	/**
	 * Returns 0 when MoreGames-Impl is absent or unknown, 1 for static, 2 for wap with a URI, and
	 * 3 for wapstatic with a URI. wapstatic without a URI falls back to 1, wap without one gives
	 * 0, and case is ignored, so "WAPStatic" with a URI gives 3.
	 */
	public final int getMoreGamesMode()
		{
		String impl = super.getAppProperty("MoreGames-Impl");
		if (impl == null)
			return 0;

		impl = impl.toLowerCase();
		if (!impl.equals("static") && !impl.equals("wap") && !impl.equals("wapstatic"))
			return 0;

		if (impl.equals("static"))
			return 1;

		String uri = super.getAppProperty("MoreGames-WAP-URI");
		if (impl.equals("wap") && (uri == null || uri.trim().equals("")))
			return 0;

		if (impl.equals("wapstatic"))
			{
			if (uri == null || uri.trim().equals(""))
				return 1;
			else
				return 3;
			}
		else
			return 2;

		}

	/**
	 * Shifts startTime by the paused span, so a pause at 10000 and a resume at 12500 add 2500.
	 */
	public final void startApp()
		{
		if (pauseTime != -1)
			{
			startTime += (int) System.currentTimeMillis() - pauseTime;
			pauseTime = -1;
			}

		startGame();
		}

	public final void startGame()
		{
		// Only the first call, before run clears starting, creates the engine objects and thread;
		// a later call while suspended or paused queues a resume event.
		if (gameThread == null && starting)
			{
			gameThread = new Thread(this);
			GameEngine.threads[GameEngine.threadCount] = gameThread;
			GameEngine.threadCount++;
			GameEngine.main = new GameEngine(93);
			GameEngine.main.slots[4] = this;
			GameEngine.root = new GameEngine(new int[] {240, 320, 16}, 8);
			GameEngine.input = new GameEngine(224);
			gameThread.start();
			} else
			if (gameSuspended || paused)
				queueEvent(-1, 4);

		}

	public final void pauseApp()
		{
		int now = (int) System.currentTimeMillis();
		// Keeps the time of the first pause, since startApp only clears it on resume.
		if (pauseTime == -1)
			pauseTime = now;

		// A suspend event is queued only once the game thread has started and only when not
		// already paused or exiting.
		if (!paused && !starting && !exiting)
			{
			pauseRequested = true;
			queueEvent(-1, 2);
			}
		}

	public final void destroyApp(boolean unconditional)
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
		// Persistence is flushed before the optional platform request and notifyDestroyed; a
		// failing request is ignored.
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
	 * Maps language codes to tags, with unknown codes giving "en". An absent or "auto"
	 * Force-Locale uses detection, falling back to "menu", and "auto-xx" uses the detected tag
	 * only when it is in the list. For example, "auto-fr" on a device reporting de with de not in
	 * the list gives "fr". Any other value is returned as is.
	 */
	public final String pickLocale(byte codes[], int count)
		{
		String tags[] = new String[count];
		for (int j = 0; j < count; j++)
			{
			switch (codes[j])
				{
				case 3:
					tags[j] = "en";
					break;

				case 4:
					tags[j] = "es";
					break;

				case 5:
					tags[j] = "fr";
					break;

				case 6:
					tags[j] = "da";
					break;

				case 7:
					tags[j] = "de";
					break;

				case 8:
					tags[j] = "it";
					break;

				case 9:
					tags[j] = "pt";
					break;

				case 10:
					tags[j] = "nl";
					break;

				case 11:
					tags[j] = "zh";
					break;

				case 12:
					tags[j] = "jp";
					break;

				case 13:
					tags[j] = "no";
					break;

				case 14:
					tags[j] = "sv";
					break;

				case 15:
					tags[j] = "fi";
					break;

				case 16:
					tags[j] = "sc";
					break;

				case 17:
					tags[j] = "tc";
					break;

				case 18:
					tags[j] = "ru";
					break;

				default:
					tags[j] = "en";
					break;
				}
			}

			String locale = super.getAppProperty("Force-Locale");
			if (locale != null && !locale.equals("auto"))
				{
				if (locale.startsWith("auto-"))
					{
					String detected = detectLocale(tags);
					if (detected.equals("fail"))
						return locale.substring(5, 7);
					for (int k = 0; k < tags.length; k++)
						if (tags[k].equals(detected))
							return detected;

					return locale.substring(5, 7);
					} else
					{
					return locale;
					}
				}
			locale = detectLocale(tags);
			if (locale.equals("fail"))
				return "menu";
			else
				return locale;
			}

	/**
	 * Returns "fail" without a device locale, otherwise its first two characters. If two or more
	 * sc or tc tags are present, zh-CN gives "sc" and zh-HK gives "tc"; with only one, zh-HK gives
	 * "zh".
	 */
	public final String detectLocale(String tags[])
		{
		int chineseTags = 0;
		String locale = System.getProperty("microedition.locale");
		if (locale == null)
			return "fail";
		for (int j = 0; j < tags.length; j++)
			{
			System.out.println(tags[j]);
			if (tags[j].equals("sc") || tags[j].equals("tc"))
				chineseTags++;
			}

		String tag;
		if (chineseTags > 1 && locale.equals("zh-CN"))
			tag = "sc";
		else
			if (chineseTags > 1 && locale.equals("zh-HK"))
				tag = "tc";
			else
				tag = locale.substring(0, 2);
		return tag;
		}

	public void run()
		{
		int key = 0;
		
		GameEngine.canvas = new GameCanvas();
		GameEngine.dirty = true;				
		
		Display.getDisplay(this).setCurrent(GameEngine.canvas);
		
		// From here pauseApp queues suspend events instead of ignoring them.
		starting = false;		
		
		do
			{
			if (exiting)
				return;
			
			try
				{
				Thread.sleep(10L);
				} catch (Exception _ex)
				{}
		
			GameEngine.lock();
			
			// When skipEvents is set, draining stops early and the remaining events stay queued.
			for (; queueSize > 0 && !GameEngine.skipEvents; queueSize--)
				{
				// low 32 bits: key code, high 32 bits: event type
				long event = eventQueue[0];
				key = (int) (event & 0xffffffffL);
				int type = (int) (event >> 32);
				// The head is always slot 0, so the others shift down by one.
				if (queueSize > 1)
					{
					for (int k = 0; k < 7; k++)
						{
						eventQueue[k] = eventQueue[k + 1];
						}
		
					}
				
				switch (type)
					{
					case 1:
						key = GameEngine.canvas.mapKeyCode(key);
						GameEngine.input.press(key, true);
						break;
		
					case 0:
						key = GameEngine.canvas.mapKeyCode(key);
						// Skipped when the mapped key equals the key held in counts[1].
						if (GameEngine.input.counts[1] != key)
							GameEngine.input.press(key, false);
						break;
		
					// Suspend: the pause screen held in main slot 0 is activated.
					case 2:
						gameSuspended = false;
						paused = true;
						
						
						GameEngine pauseScreen = (GameEngine) GameEngine.main.slots[0];
						GameEngine.ui().setDirty(true);
						pauseScreen.setActive(true);
						pauseRequested = true;
					
						break;
		
					case 4:
						// Lets queueEvent accept events again after it blocked them when the
						// resume was queued.
						eventsLocked = false;
						if (paused)
							{
							
							GameEngine.ui().setDirty(true);
							pauseScreen = (GameEngine) GameEngine.main.slots[0];
							GameEngine.ui().setDirty(true);
							pauseScreen.setActive(false);
							// Restores the persistence saving flag captured when the suspend was
							// queued.
							GameEngine.persistence().setSaving(savedState);
		
							try
								{
								Thread.sleep(1L);
								} catch (InterruptedException e)
								{}
							paused = false;
							restarted = true;
							}
						break;
					}
		
				}
		
			GameEngine.skipEvents = false;
			GameEngine.unlock();
			// While paused no game time passes, and only the resume check runs.
			if (paused)
				{
				if (resumePending && GameEngine.canvas.isShown())
					{
					resumePending = false;
					startApp();
					}
				continue;
				}
			GameEngine.lock();
			GameCanvas canvas = GameEngine.canvas;
			int time;
			// While paused, time is frozen at pauseTime.
			if (pauseTime == -1)
				time = (int) System.currentTimeMillis() - startTime;
			else
				time = pauseTime - startTime;
			GameEngine input = GameEngine.ui();
			// delta is the milliseconds since the last tick.
			int delta = time - canvas.lastTick;
			key = input.counts[1];
			if (key != 0)
				{
				// counts[0] accumulates ms; Integer.MAX_VALUE marks a fresh press and resets it to
				// -350, so the first repeat comes after about 500 ms and later ones after each
				// further 150 ms.
				int repeat = input.counts[0];
				if (repeat == Integer.MAX_VALUE)
					repeat = -350;
				else
					repeat += delta;
				if (repeat > 150)
					{
					((GameEngine) input.slots[4]).postEvent((GameEngine) input.slots[4], -120, input.delayFor(key));
					repeat = 0;
					}
				input.counts[0] = repeat;
				}
			((GameEngine) input.slots[6]).advance(time, delta);
			
			canvas.lastTick = time;
			GameEngine.dirty = true;
		
			GameEngine.unlock();
		
			if (exiting)
				return;
			
			// serviceRepaints blocks until paint has finished, so drawing completes before the
			// lock is taken again.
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
			
			// Tasks in main slot 3 run in order; the loop stops at the first unfinished one, which
			// is updated again on the next iteration.
			Vector tasks = (Vector) GameEngine.main.slots[3];
			do
				{
				if (tasks.isEmpty())
					break;
				GameEngine task = (GameEngine) tasks.elementAt(0);
				task.update();
				if (!task.isDone())
					break;
				tasks.removeElement(task);
				} while (true);
			
			GameEngine.unlock();
			} while (true);
		}

	/**
	 * While suspended or paused only resume (type 4) is accepted, and after a resume is queued
	 * everything is blocked until the run loop handles it.
	 */
	public final void queueEvent(int keyCode, int type)
		{
		if (gameSuspended || paused)
			{
			if (type != 4)
				return;
			}
		if (eventsLocked)
			return;
		switch (type)
			{
			case 0:
			case 1:
				// After a pause request, the next key event clears it, and a release that does not
				// follow a press is dropped.
				if (pauseRequested)
					{
					pauseRequested = false;
					if (type == 1 && lastEventType != 0)
						{
						lastEventType = type;
						return;
						}
					}
				// fall through

			default:
				if (type == 2)
					{
					gameSuspended = true;
					savedState = GameEngine.persistence().getSaved();
					GameEngine.persistence().setSaving(true);
					GameEngine.audio().stopSounds();
					
					GameEngine.lock();
					// The queue is emptied so the suspend event lands in slot 0 and is handled
					// first.
					queueSize = 0;
					GameEngine.unlock();
					} else
					if (type == 4)
						{
						GameEngine.persistence().setSaving(false);
						eventsLocked = true;
						}
				boolean accepted = true;
				GameEngine.lock();
				// Presses stop at 5 queued, suspend and resume at 8, and other types at 6, which
				// keeps room for control events.
				switch (type)
					{
					case 0:
						if (queueSize >= 5)
							accepted = false;
						break;

					case 2:
					case 4:
						if (queueSize >= 8)
							accepted = false;
						break;

					default:
						if (queueSize >= 6)
							accepted = false;
						break;
					}
				if (accepted)
					{
					lastEventType = type;
					eventQueue[queueSize++] = ((long) type << 32) | ((long) keyCode & 0xffffffffL);
					}
				GameEngine.unlock();
				break;
			}
		}

	public Thread gameThread;
	/**
	 * Read by the canvas callbacks and written by the game thread.
	 */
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
