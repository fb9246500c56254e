import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The platform layer: canvas, keys, soft keys, resources, texts, record stores, properties, sound.
public final class Screen
{
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	private static GameMidlet midlet;
	private static View canvas;
	private static RenderContext context;
	private static MenuController menu;
	private static Bar bar;

	// Keys and soft-key presses since the last frame, as {key, type}; keys held down.
	private static final Vector events = new Vector();
	private static final Vector held = new Vector();

	// Soft keys: id -> {label text id, image, type}; the ids shown left and right.
	private static Hashtable softKeys = new Hashtable();
	private static int[] shown = { -1, -1 };
	private static int relabelId = -1;
	private static String relabelText;
	private static BitmapFont font;

	private static String[] codes;
	private static String[][] languages;
	private static int language;
	private static Hashtable texts;

	private static Player player;
	private static int soundLevel;

	// ----- Lifecycle

	static void attach(GameMidlet game)
	{
		midlet = game;
		context = new RenderContext();
		canvas = new View();
		bar = new Bar();
	}

	static void init()
	{
		String list = readText("langs");
		Vector lines = splitLines(list);
		codes = new String[lines.size()];
		languages = new String[lines.size()][2];
		for (int i = 0; i < codes.length; i++)
		{
			String line = (String) lines.elementAt(i);
			int tab = line.indexOf('\t');
			int tab2 = line.indexOf('\t', tab + 1);
			codes[i] = line.substring(0, tab);
			languages[i][0] = line.substring(tab + 1, tab2);
			languages[i][1] = line.substring(tab2 + 1);
		}
		// property 7 names the language; otherwise the first one
		String preset = getOption(7);
		for (int i = 0; i < codes.length; i++)
		{
			if (codes[i].equals(preset))
			{
				language = i;
			}
		}
		setLanguage(language);
	}

	static void setActive(boolean active)
	{
		if (active)
		{
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	static void beginFrame()
	{
		int[][] pending;
		synchronized (events)
		{
			pending = new int[events.size()][];
			events.copyInto(pending);
			events.removeAllElements();
		}
		for (int i = 0; i < pending.length; i++)
		{
			GameMidlet.instance.inputEvent(pending[i][0], pending[i][1]);
		}
	}

	static void setPhase(int phase)
	{
		if (phase == 0)
		{
			synchronized (events)
			{
				for (int i = 0; i < held.size(); i++)
				{
					events.addElement(new int[] { ((Integer) held.elementAt(i)).intValue(), 1 });
				}
				held.removeAllElements();
			}
		}
	}

	static void commit()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}

	static void pause()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception e)
		{
		}
	}

	static void release()
	{
		stopSound();
	}

	static void shutdown()
	{
		stopSound();
		soundLevel = 0;
	}

	public static int getWidth()
	{
		return canvas.getWidth();
	}

	public static int getHeight()
	{
		return canvas.getHeight();
	}

	// ----- Keys: digits, '*' and '#' as they are, else the game action as its keypad digit, else 0

	public static int mapKey(int keyCode)
	{
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
		{
			return keyCode;
		}
		int action = 0;
		try
		{
			action = canvas.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		}
		return 0;
	}

	public static int getKeyType(int id)
	{
		Object[] key = (Object[]) softKeys.get(new Integer(id));
		if (key == null)
		{
			return -1;
		}
		return ((Integer) key[2]).intValue();
	}

	// ----- Soft keys

	public static void addSoftKey(int id, int labelId, Image image, int type)
	{
		softKeys.put(new Integer(id), new Object[] { new Integer(labelId), image, new Integer(type) });
	}

	// A soft key id (< 65536) is shown on its side; a sound resource id is played, loops -1 = endless.
	public static void setCommand(int id, int loops)
	{
		if (id >= 65536)
		{
			stopSound();
			if (soundLevel == 0)
			{
				return;
			}
			try
			{
				player = Manager.createPlayer(openStream(id), "audio/x-wav");
				player.realize();
				player.prefetch();
				// 1 is the default; MicroEmulator would play such a sound twice
				if (loops != 1)
				{
					player.setLoopCount(loops);
				}
				player.start();
			}
			catch (Throwable e)
			{
				stopSound();
			}
			return;
		}
		Object[] key = (Object[]) softKeys.get(new Integer(id));
		if (key != null)
		{
			shown[((Integer) key[2]).intValue() == 0 ? 0 : 1] = id;
		}
	}

	public static void clearCommands()
	{
		shown[0] = -1;
		shown[1] = -1;
	}

	// Gives the select key shown now another label (the language list: each language's own word).
	public static void relabelSelectKey(String label)
	{
		relabelId = shown[0];
		relabelText = label;
	}

	public static void setDefaultFont(BitmapFont softKeyFont)
	{
		font = softKeyFont;
	}

	public static int getBarHeight()
	{
		return (font != null ? font.getHeight() : Font.getDefaultFont().getHeight()) + 2;
	}

	private static void drawSoftKey(Graphics g, int side)
	{
		Object[] key = (Object[]) softKeys.get(new Integer(shown[side]));
		if (key == null)
		{
			return;
		}
		int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
		int x = side == 0 ? 2 : getWidth() - 2;
		int y = getHeight() - 1;
		if (key[1] != null)
		{
			g.drawImage((Image) key[1], x, y, anchor);
			return;
		}
		String label = getText(((Integer) key[0]).intValue());
		if (side == 0 && shown[0] == relabelId && relabelText != null)
		{
			label = relabelText;
		}
		if (font != null)
		{
			font.drawString(g, label, x, y, anchor);
		}
		else
		{
			g.setColor(0xFFFFFF);
			g.drawString(label, x, y, anchor);
		}
	}

	// ----- Sound

	public static void stopSound()
	{
		try
		{
			if (player != null)
			{
				player.close();
			}
		}
		catch (Exception e)
		{
		}
		player = null;
	}

	// Whether a sound was started and not stopped since (MicroEmulator's players report no state).
	public static boolean isSoundPlaying()
	{
		return player != null;
	}

	public static void setSoundLevel(int level)
	{
		soundLevel = level;
		if (level == 0)
		{
			stopSound();
		}
	}

	public static int getSoundLevel()
	{
		return soundLevel;
	}

	// ----- Resources: resource N is /res/N; null when absent

	public static DataInputStream openStream(int id)
	{
		return open("" + id);
	}

	private static DataInputStream open(String name)
	{
		InputStream in = Screen.class.getResourceAsStream("/res/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	private static byte[] read(String name)
	{
		DataInputStream in = open(name);
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static byte[] loadBytes(int id)
	{
		return read("" + id);
	}

	public static Image loadImage(int id)
	{
		DataInputStream in = openStream(id);
		if (in == null)
		{
			return null;
		}
		try
		{
			Image image = Image.createImage(in);
			in.close();
			return image;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	// ----- Texts of the current language: res/text_<code>, lines "<id><TAB><text>"; a missing id is ""

	private static String readText(String name)
	{
		byte[] data = read(name);
		if (data == null)
		{
			return "";
		}
		try
		{
			return new String(data, "UTF-8");
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private static Vector splitLines(String text)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
			{
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			if (line.startsWith("\uFEFF"))
			{
				line = line.substring(1);
			}
			if (line.length() > 0)
			{
				lines.addElement(line);
			}
			start = end + 1;
		}
		return lines;
	}

	public static String getText(int id)
	{
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	// Replaces {0}, {1}, ... with the arguments.
	public static String format(String text, String[] args)
	{
		for (int n = 0; n < args.length; n++)
		{
			String mark = "{" + n + "}";
			int at = text.indexOf(mark);
			while (at != -1)
			{
				text = text.substring(0, at) + args[n] + text.substring(at + mark.length());
				at = text.indexOf(mark, at + args[n].length());
			}
		}
		return text;
	}

	// ----- Languages: res/langs, lines "<code><TAB><name><TAB><select-key word>"

	public static String[][] getLanguages()
	{
		return languages;
	}

	public static int getLanguageIndex()
	{
		return language;
	}

	public static void setLanguage(int index)
	{
		language = index;
		relabelId = -1;
		texts = new Hashtable();
		Vector lines = splitLines(readText("text_" + codes[index]));
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int tab = line.indexOf('\t');
			try
			{
				texts.put(new Integer(Integer.parseInt(line.substring(0, tab))), line.substring(tab + 1));
			}
			catch (Exception e)
			{
			}
		}
	}

	// ----- Application properties (JAD / manifest)

	public static String readProperty(String name)
	{
		return midlet.getAppProperty(name);
	}

	public static String getOption(int n)
	{
		return readProperty("DCHOC-" + n);
	}

	// Fills text 53, which is shown only when property 23 is set.
	public static String getRegionCode()
	{
		return getOption(23);
	}

	// ----- Record stores, one record each; null bytes delete the store

	public static byte[] loadRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = null;
			if (store.getNumRecords() > 0)
			{
				data = store.getRecord(1);
			}
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// flags (0 or 1 in the code) change nothing here.
	public static void saveRecord(String name, byte[] data, int flags)
	{
		try
		{
			if (data == null)
			{
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// ----- Shared objects

	public static RenderContext getRenderContext()
	{
		return context;
	}

	// The one trial controller; making it counts a play.
	public static MenuController getMenu()
	{
		if (menu == null)
		{
			menu = new MenuController();
		}
		return menu;
	}

	// Drawn behind the menus: the soft-key bar.
	public static Bar getSoftKeyBar()
	{
		return bar;
	}

	// The play count is already saved when the MenuController is made.
	public static void saveProgress()
	{
	}

	// Leaving the trial screens: their soft keys go.
	public static void clearSession()
	{
		clearCommands();
	}

	static final class Bar
	{
		public void paint(Graphics g)
		{
			g.setColor(0x000000);
			g.fillRect(0, getHeight() - getBarHeight(), getWidth(), getBarHeight());
		}
	}

	private static final class View extends Canvas
	{
		View()
		{
			setFullScreenMode(true);
		}

		protected void paint(Graphics g)
		{
			context.setGraphics(g);
			GameMidlet.instance.render(g);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, getWidth(), getHeight());
			drawSoftKey(g, 0);
			drawSoftKey(g, 1);
		}

		protected void keyPressed(int keyCode)
		{
			synchronized (events)
			{
				if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
				{
					int id = shown[keyCode == SOFT_LEFT ? 0 : 1];
					if (id != -1)
					{
						events.addElement(new int[] { id, 3 });
					}
					return;
				}
				Integer key = new Integer(keyCode);
				if (!held.contains(key))
				{
					held.addElement(key);
				}
				events.addElement(new int[] { keyCode, 0 });
			}
		}

		protected void keyReleased(int keyCode)
		{
			synchronized (events)
			{
				Integer key = new Integer(keyCode);
				if (held.removeElement(key))
				{
					events.addElement(new int[] { keyCode, 1 });
				}
			}
		}
	}
}
