import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// An orders-mode game: matching an order's face fills it; an order whose time runs out locks a die.
public class OrdersGameTest
{
	// The order on show (Battle's slot in state 1, or 4 while it comes in), once play is idle.
	private static int[] order() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			Player.idle();
			int[][] slots = (int[][]) Player.get(Battle.class, "slots");
			for (int j = 0; j < slots.length; j++)
			{
				if (slots[j][0] == 1 || slots[j][0] == 4)
				{
					return slots[j];
				}
			}
			Phone.pause(50);
		}
		throw new AssertionError("no order");
	}

	private static int locked() throws Exception
	{
		int n = 0;
		PuzzleBoard[][] cells = (PuzzleBoard[][]) Player.get(GameBoard.class, "cells");
		for (int r = 0; r < cells.length; r++)
		{
			for (int c = 0; c < cells[r].length; c++)
			{
				n += cells[r][c].isMode1() ? 1 : 0;
			}
		}
		return n;
	}

	// The bars' fractions in 12-bit fixed point, with amounts past 128.0.
	@Test
	public void fractionOfLargeAmountsIsRight() throws Exception
	{
		assertEquals(2048, FixedMath.div(600000, 1200000));
	}

	@Test
	public void orderFillsAndAMissedOrderLocksADie() throws Exception
	{
		Phone.toMainMenu();
		Player.toModes();
		Phone.choose(1);
		// the fastest order of this game is kept when an order fills
		for (int i = 0; i < 10 && Hud.stats[22][1] == Integer.MAX_VALUE; i++)
		{
			if (!Player.match(order()[1]))
			{
				Player.match(-1);
			}
		}
		assertTrue(Hud.stats[22][1] < Integer.MAX_VALUE);
		assertTrue(Battle.getBonus(true) > 0 || Battle.getRound() > 1);
		int before = locked();
		int[] next = order();
		next[4] = next[5];
		for (int i = 0; i < 100 && locked() == before; i++)
		{
			Phone.pause(50);
		}
		assertEquals(before + 1, locked());
	}
}
