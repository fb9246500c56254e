import java.lang.reflect.Field;

// Plays on the booted phone as a player would: menus and dice with keys, the board read from
// GameBoard's cells (cells[r][c]: r grows to the right, c downwards).
final class Player
{
	// The key that turns the face of slot k (1-4) of the die held to the top.
	private static final int[] TURN = { 0, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.RIGHT };

	// From the main menu to the mode menu; the first play's tutorial is skipped with its left soft key.
	static void toModes() throws Exception
	{
		Phone.choose(1);
		for (int i = 0; i < 200 && RaceGame.currentState != 16; i++)
		{
			if (RaceGame.currentState == 27 && GameBoard.getState() == 0)
			{
				leave(Phone.SOFT_LEFT);
			}
			Phone.pause(50);
		}
		Phone.waitFor(16);
	}

	// Waits for play to be idle (state 27, phase 0), closing the tutorial pages shown meanwhile
	// (InfoDialog.softKeyPending: a page is made but its state 39 not yet drawn).
	static void idle() throws Exception
	{
		for (int i = 0; i < 400; i++)
		{
			if (RaceGame.currentState == 39)
			{
				leave(Phone.FIRE);
			}
			else if (RaceGame.currentState == 27 && GameBoard.getState() == 0 && GameBoard.queue[0] == -1 && !InfoDialog.softKeyPending)
			{
				return;
			}
			Phone.pause(50);
		}
		throw new AssertionError("play not idle: state " + RaceGame.currentState + ", phase " + GameBoard.getState());
	}

	// Presses the key, then waits for the flow to leave the state shown (a second press would act there).
	private static void leave(int key) throws Exception
	{
		int state = RaceGame.currentState;
		Phone.press(key);
		for (int i = 0; i < 40 && RaceGame.currentState == state; i++)
		{
			Phone.pause(50);
		}
	}

	// Finds a die that one turn gives a face (this one, or any when -1) lining up with two more,
	// moves the cursor there, picks it up, turns it and waits for the score; false if none.
	static boolean match(int face) throws Exception
	{
		return match(face, -1);
	}

	// The same; with the die held, the clock is set to the time left given (ms) unless it is -1.
	static boolean match(int face, int time) throws Exception
	{
		idle();
		PuzzleBoard[][] cells = (PuzzleBoard[][]) get(GameBoard.class, "cells");
		for (int r = 0; r < cells.length; r++)
		{
			for (int c = 0; c < cells[r].length; c++)
			{
				for (int k = 1; k <= 4; k++)
				{
					int v = cells[r][c].getSlot(k);
					if (cells[r][c].getMode() == 0 && (face == -1 || v == face) && (lines(cells, r, c, v, 1, 0) || lines(cells, r, c, v, 0, 1)))
					{
						int score = HudState.score;
						for (int i = 0; i < 10 && ((Integer) get(GameBoard.class, "cursorRow")).intValue() != r; i++)
						{
							Phone.press(Phone.RIGHT);
						}
						for (int i = 0; i < 10 && ((Integer) get(GameBoard.class, "cursorCol")).intValue() != c; i++)
						{
							Phone.press(Phone.DOWN);
						}
						for (int i = 0; i < 3 && !((Boolean) get(GameBoard.class, "dragging")).booleanValue(); i++)
						{
							Phone.press(Phone.FIRE);
						}
						if (time != -1)
						{
							// under 5 s the hurry page shows, the first time only
							boolean page = time < 5000 && !InfoDialog.hasFlag(128);
							HudState.setTimeLeft(time);
							if (page)
							{
								Phone.waitFor(39);
							}
							idle();
						}
						Phone.press(TURN[k]);
						for (int i = 0; i < 100 && HudState.score == score; i++)
						{
							Phone.pause(50);
						}
						return HudState.score > score;
					}
				}
			}
		}
		return false;
	}

	// Whether face v at r, c would make three in a line along dr, dc with the faces shown now.
	private static boolean lines(PuzzleBoard[][] cells, int r, int c, int v, int dr, int dc)
	{
		int n = 1;
		for (int s = -1; s <= 1; s += 2)
		{
			for (int i = 1; r + s * i * dr >= 0 && r + s * i * dr < cells.length && c + s * i * dc >= 0 && c + s * i * dc < cells[0].length; i++)
			{
				PuzzleBoard cell = cells[r + s * i * dr][c + s * i * dc];
				if (cell.getMode() != 0 || cell.getFirstSlot() != v)
				{
					break;
				}
				n++;
			}
		}
		return n >= 3;
	}

	static Object get(Class owner, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
