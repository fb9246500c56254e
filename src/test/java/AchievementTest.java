import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Statistics, the achievements they unlock and the profile kept in record store "gamedata".
public class AchievementTest
{
	private static final String BLANK = ".....";

	@Before
	public void newGame() throws Exception
	{
		Board.newGame();
	}

	@Test
	public void countsAddUp()
	{
		Hud.addStat(9, 2);
		Hud.addStat(9, 3);
		assertEquals(5, Hud.getStat(9));
		assertEquals(5, Hud.stats[9][1]);
	}

	@Test
	public void bestsKeepTheHighest()
	{
		Hud.addStat(21, 3);
		Hud.addStat(21, 2);
		assertEquals(3, Hud.getStat(21));
		assertEquals(3, Hud.stats[21][1]);
	}

	@Test
	public void timesKeepTheLowest()
	{
		Hud.addStat(22, 5000);
		Hud.addStat(22, 2000);
		Hud.addStat(22, 4000);
		assertEquals(2000, Hud.getStat(22));
		assertEquals(2000, Hud.stats[22][1]);
	}

	@Test
	public void newGameClearsOnlyThisGamesColumn()
	{
		Hud.addStat(9, 4);
		Hud.addStat(22, 2000);
		Hud.init(1, false);
		assertEquals(4, Hud.getStat(9));
		assertEquals(0, Hud.stats[9][1]);
		assertEquals(2000, Hud.getStat(22));
		assertEquals(Integer.MAX_VALUE, Hud.stats[22][1]);
	}

	// Frames until the achievement pause (phase 8) is over.
	private static void play()
	{
		GameBoard.update(20);
		Board.settle();
	}

	@Test
	public void thresholdsUnlockInOrderOnceEach() throws Exception
	{
		Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		Hud.addStat(21, 5);
		GameBoard.update(20);
		assertEquals(8, GameBoard.getState());
		assertEquals("Combo x3", Hud.achievementLog);
		Board.settle();
		play();
		play();
		assertEquals("Combo x3\\nCombo x5", Hud.achievementLog);
		assertEquals(2, Hud.achievementCount);
		assertEquals(100, Hud.progress[54]);
		assertEquals(5 * 100 / 9, Hud.progress[55]);
	}

	@Test
	public void timeAchievementsWaitForAFastEnoughTime() throws Exception
	{
		Board.lay(BLANK, BLANK, BLANK, BLANK, BLANK);
		play();
		assertEquals(0, Hud.achievementCount);
		Hud.addStat(22, 3000);
		play();
		play();
		assertEquals("Fast Order", Hud.achievementLog);
	}

	@Test
	public void profileReadsBackWhatWasSaved()
	{
		InfoDialog.flags = 0x15;
		Hud.progress[5] = 42;
		Hud.addStat(3, 7);
		Hud.init(1, false);
		Hud.addStat(22, 1234);
		Hud.save();
		InfoDialog.flags = 0;
		Hud.init(2, true);
		Hud.progress = new int[56];
		assertTrue(Hud.load());
		assertEquals(0x15, InfoDialog.flags);
		assertEquals(42, Hud.progress[5]);
		assertEquals(7, Hud.getStat(3));
		assertEquals(0, Hud.stats[3][1]);
		assertEquals(1234, Hud.stats[22][1]);
	}

	@Test
	public void noSavedProfileIsNotReady()
	{
		Hud.save();
		Screen.saveRecord("gamedata", null, 1);
		assertFalse(Hud.load());
	}

	@Test
	public void gameOverAfterCheatsSavesNothing()
	{
		Screen.saveRecord("gamedata", null, 1);
		Hud.gameOver(false);
		assertNull(Screen.loadRecord("gamedata"));
		Hud.gameOver(true);
		assertTrue(Hud.load());
	}
}
