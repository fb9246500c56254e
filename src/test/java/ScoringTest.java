import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Matching, scoring, special dice and refill of the time mode, on GameBoard's 5 x 5 board.
public class ScoringTest
{
	private static final String BLANK = ".....";

	@Before
	public void newGame() throws Exception
	{
		Board.newGame();
	}

	private static boolean match() throws Exception
	{
		return ((Boolean) Board.call("applyMatches", false, false, true)).booleanValue();
	}

	@Test
	public void bentThreeIsNoMatch() throws Exception
	{
		Board.lay(BLANK, "00...", ".0...", BLANK, BLANK);
		assertFalse(match());
	}

	@Test
	public void straightThreeTakesItsWholeGroupAndScoresByItsSize() throws Exception
	{
		Board.lay(BLANK, BLANK, "000..", "..0..", BLANK);
		assertTrue(match());
		assertEquals(4, Hud.stats[0][1]);
		assertEquals(100, HudState.score);
		assertFalse(HudState.special2Pending || HudState.special3Pending);
	}

	@Test
	public void matchAddsTimeThatShrinksAsTheGameGoesOn() throws Exception
	{
		Board.lay("000..", BLANK, BLANK, BLANK, BLANK);
		HudState.elapsed = 90000;
		HudState.setTimeLeft(45000);
		match();
		assertEquals(46000, HudState.getTimeLeft(false));
	}

	@Test
	public void sameFaceAgainChainsACombo() throws Exception
	{
		Board.lay("000..", BLANK, BLANK, "000..", BLANK);
		match();
		assertEquals(50 + 2 * 50, HudState.score);
		assertEquals(2, Hud.stats[21][1]);
	}

	@Test
	public void otherFaceRestartsTheCombo() throws Exception
	{
		Board.lay("000..", BLANK, BLANK, "555..", BLANK);
		match();
		assertEquals(50 + 50, HudState.score);
		assertEquals(0, Hud.stats[21][1]);
	}

	@Test
	public void fiveOweABombForALowFaceAndAWaveForAHighOne() throws Exception
	{
		Board.lay(BLANK, BLANK, "00000", BLANK, BLANK);
		match();
		assertTrue(HudState.special2Pending);
		assertFalse(HudState.special3Pending);
		HudState.setSpecialPending(2, false);
		Board.lay(BLANK, BLANK, "55555", BLANK, BLANK);
		match();
		assertFalse(HudState.special2Pending);
		assertTrue(HudState.special3Pending);
	}

	@Test
	public void refillDropsTheDiceAboveAndAddsNewOnesOnTop() throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		int top = cells[2][0].getFirstSlot();
		int second = cells[2][1].getFirstSlot();
		int beside = cells[1][4].getFirstSlot();
		for (int c = 2; c < 5; c++)
		{
			cells[2][c].startIntro(true, 0);
		}
		Board.call("dropCells", true, false);
		assertEquals(second, cells[2][4].getFirstSlot());
		assertEquals(top, cells[2][3].getFirstSlot());
		assertEquals(beside, cells[1][4].getFirstSlot());
		for (int c = 0; c < 5; c++)
		{
			assertFalse(cells[2][c].isStarted());
			assertEquals(c < 3, cells[2][c].getCurrentY() == -16384);
		}
	}

	@Test
	public void refillPlacesAnOwedSpecialDieAmongTheNewOnes() throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		HudState.setSpecialPending(3, true);
		for (int r = 0; r < 3; r++)
		{
			cells[r][0].startIntro(true, 0);
		}
		Board.call("dropCells", true, false);
		int waves = 0;
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 5; c++)
			{
				if (cells[r][c].isMode3())
				{
					waves++;
					assertTrue(r < 3 && c == 0);
				}
			}
		}
		assertEquals(1, waves);
		assertFalse(HudState.special3Pending);
	}

	private static void fire(int r, int c) throws Exception
	{
		Board.set("cursorRow", r);
		Board.set("cursorCol", c);
		Board.press(Phone.FIRE);
	}

	@Test
	public void bombClearsItsEightNeighboursFor1000() throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		cells[2][2].setup(2, false, 6, false, null);
		fire(2, 2);
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 5; c++)
			{
				assertEquals(Math.abs(r - 2) < 2 && Math.abs(c - 2) < 2, cells[r][c].isStarted());
			}
		}
		assertEquals(1000, HudState.score);
		assertEquals(1, Hud.stats[9][1]);
	}

	@Test
	public void bombSparesSpecialDiceAndScores100ADie() throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		cells[0][0].setup(2, false, 6, false, null);
		cells[1][0].setup(3, false, 6, false, null);
		fire(0, 0);
		assertFalse(cells[1][0].isStarted());
		assertTrue(cells[0][1].isStarted() && cells[1][1].isStarted());
		assertEquals(200, HudState.score);
	}

	@Test
	public void waveScores250AndSpinsEveryDieLaterTheFurtherItIs() throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		cells[2][2].setup(3, false, 6, false, null);
		fire(2, 2);
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 5; c++)
			{
				if (r != 2 || c != 2)
				{
					// the frame that fired it has run 20 ms of each spin
					assertEquals(200 * (Math.abs(r - 2) + Math.abs(c - 2)) - 20, cells[r][c].spinRemaining());
				}
			}
		}
		assertEquals(250, HudState.score);
		assertEquals(1, Hud.stats[10][1]);
	}

	@Test
	public void seekerClearsALockedDieFor100() throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		cells[2][2].setup(4, false, 6, false, null);
		cells[4][0].setup(1, false, 6, false, null);
		fire(2, 2);
		assertTrue(cells[4][0].isStarted());
		assertEquals(100, HudState.score);
		assertEquals(1, Hud.stats[11][1]);
	}

	// The die at the cursor shows 3 and has 0 next in line for a turn down.
	private static PuzzleBoard[][] turnDown(String line) throws Exception
	{
		PuzzleBoard[][] cells = Board.lay(BLANK, BLANK, line, BLANK, BLANK);
		cells[2][2].setup(0, false, 6, false, new int[] { 3, 0, 1, 2, 4, 5 });
		Board.press(Phone.FIRE);
		Board.press(Phone.DOWN);
		assertEquals(0, cells[2][2].getFirstSlot());
		Board.press(Phone.FIRE);
		Board.settle();
		return cells;
	}

	@Test
	public void turnThatMakesNoMatchIsTakenBack() throws Exception
	{
		PuzzleBoard[][] cells = turnDown(BLANK);
		assertEquals(3, cells[2][2].getFirstSlot());
		assertEquals(0, HudState.score);
	}

	@Test
	public void turnThatCompletesALineClearsItAndRefills() throws Exception
	{
		PuzzleBoard[][] cells = turnDown("00...");
		assertEquals(0, GameBoard.getState());
		assertTrue(Hud.stats[0][1] >= 3);
		assertTrue(HudState.score >= 50);
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 5; c++)
			{
				assertFalse(cells[r][c].isStarted());
			}
		}
	}
}
