import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Starts DCDice in MicroEmulator's headless phone inside the test's JVM (one start per JVM: the
// build forks one for each test class) and presses its keys the way the phone does.
final class Phone
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private static boolean started;
	// Headless MicroEmulator opens no link for platformRequest; it reports the link in this message.
	private static final String OPEN = "MIDlet requests that the device handle the following URL: ";
	private static final Vector links = new Vector();

	// Starts the game with the descriptor's app properties and an empty record store.
	static void start(String jad) throws Exception
	{
		if (!started)
		{
			System.setProperty("java.awt.headless", "true");
			Message.addListener(new MessageListener()
			{
				public void showMessage(int level, String title, String text, Throwable e)
				{
					if (text.startsWith(OPEN))
					{
						links.addElement(text.substring(OPEN.length()));
					}
				}
			});
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "DCDice" });
			started = true;
		}
	}

	static void start() throws Exception
	{
		start("DCDice.jad");
	}

	// Boots to the main menu (a trial descriptor: screen 24 shows): English, sound off, FIRE on trial screen, logo, title.
	static void toMainMenu() throws Exception
	{
		toMainMenu("DCDice.jad");
	}

	// The same with another descriptor; without a trial (no property DCHOC-10) screen 24 is passed by.
	static void toMainMenu(String jad) throws Exception
	{
		start(jad);
		waitFor(8);
		press(FIRE);
		waitFor(7);
		press(SOFT_RIGHT);
		int[] screens = { 24, 19, 20 };
		for (int i = Screen.getOption(10) == null ? 1 : 0; i < screens.length; i++)
		{
			waitFor(screens[i]);
			press(FIRE);
		}
		waitFor(0);
	}

	// The menu the flow shows now (Scene's panel), or null.
	static MenuList menu() throws Exception
	{
		Field scene = DCDice.class.getDeclaredField("scene");
		Field panel = Scene.class.getDeclaredField("panel");
		scene.setAccessible(true);
		panel.setAccessible(true);
		return (MenuList) panel.get(scene.get(GameMidlet.instance));
	}

	// Moves down the menu shown to the item, then selects it.
	static void choose(int item) throws Exception
	{
		for (int i = 0; i < 20 && menu().getSelectedIndex() != item; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	// Presses and releases a key, then lets the game run the frames that deliver it.
	static void press(int key) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		pause(60);
		display.keyReleased(key);
		pause(120);
	}

	// Waits for the game to ask the phone to open a link; gives the last one asked for.
	static String openedLink() throws Exception
	{
		for (int i = 0; i < 40 && links.isEmpty(); i++)
		{
			pause(50);
		}
		return links.isEmpty() ? null : (String) links.lastElement();
	}

	static void pause(long ms) throws Exception
	{
		Thread.sleep(ms);
	}

	// Waits until the flow shows the state, pressing nothing; fails after ten seconds.
	static void waitFor(int state) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			if (RaceGame.currentState == state)
			{
				return;
			}
			pause(50);
		}
		throw new AssertionError("state " + state + " not reached, at " + RaceGame.currentState);
	}
}
