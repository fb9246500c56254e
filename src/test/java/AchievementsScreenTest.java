import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// An achievement earned in play (a match in the last second: "Last Second") shows on the
// achievements screen (state 41) among the earned ones, which come first; back goes to the menu.
public class AchievementsScreenTest
{
	@Test
	public void achievementEarnedInPlayLeadsTheScreen() throws Exception
	{
		Phone.toMainMenu();
		Player.toModes();
		Phone.choose(0);
		assertTrue(Player.match(-1, 1000));
		Player.idle();
		for (int i = 0; i < 100 && Hud.getPercent(23) < 100; i++)
		{
			Phone.pause(50);
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(10);
		Phone.choose(6);
		Phone.waitFor(0);
		Phone.choose(5);
		Phone.waitFor(41);
		int earned = 0;
		for (int i = 0; i < 56 && Hud.getPercent(LevelScreen.achievementOrder[i]) == 100; i++)
		{
			earned += LevelScreen.achievementOrder[i] == 23 ? 1 : 0;
		}
		assertEquals(1, earned);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(0);
	}
}
