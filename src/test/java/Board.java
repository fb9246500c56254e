import java.lang.reflect.Field;
import java.lang.reflect.Method;

// A time-mode game on the booted phone, its loop stopped so that the test alone drives GameBoard:
// dice laid from a picture, keys given through GameBoard.onKey, private parts reached by name.
final class Board
{
	private static boolean booted;

	// Boots to the first menu, then pauses the MIDlet: its loop and painting stop.
	static void boot() throws Exception
	{
		if (!booted)
		{
			Phone.start();
			Phone.waitFor(8);
			GameMidlet.instance.pauseApp();
			Phone.pause(300);
			booted = true;
		}
	}

	// A fresh profile, every tutorial page seen, and a new time-mode game loaded as state 38 does.
	static void newGame() throws Exception
	{
		boot();
		Hud.init(2, true);
		Hud.progress = new int[56];
		InfoDialog.flags = -1;
		RaceGame.currentState = 27;
		Config.mode = 0;
		for (int i = 0; i <= 14; i++)
		{
			GameBoard.enterState(i);
		}
	}

	// Line c of the picture, character r is the top face of cells[r][c] (c grows downwards);
	// '.' is a face 1-4 that no neighbour shares. The dice rest in place; one frame starts play.
	static PuzzleBoard[][] lay(String... picture) throws Exception
	{
		PuzzleBoard[][] cells = (PuzzleBoard[][]) get("cells");
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 5; c++)
			{
				char ch = picture[c].charAt(r);
				int face = ch == '.' ? 1 + (r + 2 * c) % 4 : ch - '0';
				int[] faces = new int[6];
				for (int i = 0; i < 6; i++)
				{
					faces[i] = (face + i) % 6;
				}
				cells[r][c].setup(0, false, 6, false, faces);
				cells[r][c].setCurrentX(cells[r][c].getGoalX());
				cells[r][c].setCurrentY(cells[r][c].getGoalY());
			}
		}
		GameBoard.update(20);
		if (GameBoard.getState() != 0)
		{
			throw new AssertionError("play did not start");
		}
		return cells;
	}

	// One frame with the key pressed, then its release.
	static void press(int key)
	{
		GameBoard.onKey(key, 0);
		GameBoard.update(20);
		GameBoard.onKey(key, 1);
	}

	// Runs frames until play is back in phase 0.
	static void settle()
	{
		for (int i = 0; i < 500 && GameBoard.getState() != 0; i++)
		{
			GameBoard.update(20);
		}
	}

	static Object get(String name) throws Exception
	{
		Field f = GameBoard.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception
	{
		Field f = GameBoard.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Object... args) throws Exception
	{
		Method[] methods = GameBoard.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
			{
				methods[i].setAccessible(true);
				return methods[i].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
