/*
 * Drives the game loop on the display's serial-call queue: each run call performs one frame and,
 * unless the app is paused or destroyed, queues itself again with callSerially. Each frame passes
 * the subclass update the average of the last eight frame times, each capped at 500 ms, and then
 * commits the screen. Lifecycle events reach the subclass as keyEvent codes: 2 on first run, 1 on
 * resume, 0 on pause, 3 on destroy and 5 when the menu countdown expires. runQueued, guarded by
 * the instance lock, keeps startApp from queuing a second run while one is pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
	private long lastTimeMillis;
	private int frameIndex;
	private int[] frameTimes;
	private int accumulatedTime;
	private boolean started;
	private boolean initialized;
	protected boolean destroyed;
	private boolean cleanedUp;
	private boolean paused;
	private boolean resumeRequested;
	private boolean runQueued;
	static GameMidlet instance;
	static boolean skipTimer;

	protected GameMidlet()
	{
		instance = this;
		Screen.attach(this);
	}

	public void run()
	{
		try
		{
			if (!initialized)
			{
				frameTimes = new int[8];
				resetTiming();
				Screen.init();
				keyEvent(2);
				initialized = true;
			}
			if (resumeRequested)
			{
				keyEvent(1);
				Screen.setPhase(1);
				paused = false;
				resumeRequested = false;
				Screen.commit();
			}
			if (!paused && !destroyed)
			{
				long currentTime = System.currentTimeMillis();
				int deltaMs = (int)(currentTime - lastTimeMillis);
				lastTimeMillis = currentTime;
				// Rolling sum over an 8-entry ring: the oldest sample leaves and the new one
				// enters, both capped at 500. With eight samples of 40 and a new one of 120, the
				// sum goes from 320 to 400 and the smoothed delta is 50.
				accumulatedTime -= Math.min(frameTimes[frameIndex], 500);
				accumulatedTime += Math.min(deltaMs, 500);
				frameTimes[frameIndex] = deltaMs;
				frameIndex = frameIndex + 1 & 7;
				int smoothedDelta = accumulatedTime >> 3;
				if (!skipTimer)
				{
					MenuController menu = Screen.getMenu();
					// The slot just written, so lastDelta is this frame's raw, uncapped time.
					int idx = frameIndex - 1;
					if (idx < 0)
					{
						idx = 7;
					}
					int lastDelta = frameTimes[idx];
					// While the menu's exit request is open, raw frame time adds up toward
					// timeoutMs; once it is exceeded, the menu state becomes 1 and the subclass
					// gets keyEvent(5).
					if (menu.exitRequested && menu.timeoutMs != 0)
					{
						menu.pendingCount += lastDelta;
						if (menu.pendingCount > menu.timeoutMs)
						{
							menu.state = 1;
							menu.exitRequested = false;
							instance.keyEvent(5);
						}
					}
				}
				// skipTimer suppresses the menu countdown for one frame only.
				skipTimer = false;
				Screen.beginFrame();
				update(smoothedDelta);
				Screen.setPhase(2);
				Screen.commit();
			}
			Thread.sleep(1L);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (!destroyed && !paused)
			{
				Display.getDisplay(this).callSerially(this);
			}
			else
			{
				synchronized (this)
				{
					// a resume that came while this frame ended found it still queued
					runQueued = resumeRequested && !destroyed;
					if (runQueued)
					{
						Display.getDisplay(this).callSerially(this);
					}
				}
			}
		}
		// Reached when destroyApp(false) set destroyed without cleanedUp, so this run finishes the
		// shutdown and calls notifyDestroyed.
		if (destroyed && !cleanedUp)
		{
			Screen.release();
			Screen.shutdown();
			keyEvent(3);
			notifyDestroyed();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		Screen.release();
		Screen.shutdown();
		cleanedUp = unconditional;
		destroyed = true;
		if (unconditional)
		{
			keyEvent(3);
		}
	}

	protected void pauseApp()
	{
		if (!paused)
		{
			Screen.pause();
			Screen.release();
			keyEvent(0);
			Screen.setPhase(0);
			paused = true;
		}
	}

	protected void startApp()
	{
		if (!started || !paused)
		{
			if (!started)
			{
				Screen.setActive(true);
				synchronized (this)
				{
					if (!runQueued)
					{
						runQueued = true;
						Display.getDisplay(this).callSerially(this);
					}
				}
				started = true;
			}
		}
		else
		{
			// Resume path: the timestamp is refreshed so the first frame after resuming does not
			// count the paused time as its delta.
			lastTimeMillis = System.currentTimeMillis();
			resumeRequested = true;
			synchronized (this)
			{
				if (paused && !runQueued)
				{
					runQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		}
	}

	public abstract void render(Graphics g);

	public abstract void update(int dt_ms);

	public abstract void inputEvent(int key, int type);

	public abstract void keyEvent(int code);

	public final void resetTiming()
	{
		lastTimeMillis = System.currentTimeMillis();
		frameIndex = 0;
		for (int i = 0; i < 8; i++)
		{
			frameTimes[i] = 0;
		}
		accumulatedTime = 0;
	}

	public static boolean openUrl(String url)
	{
		boolean success = true;
		try
		{
			instance.platformRequest(url);
			instance.destroyApp(false);
		}
		catch (Exception e)
		{
			success = false;
		}
		return success;
	}
}
