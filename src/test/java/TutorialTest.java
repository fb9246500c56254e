import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The first play starts the tutorial; a lesson done leads to the next; skipping leads to the modes,
// and later plays go there straight away.
public class TutorialTest
{
	@Test
	public void firstPlayTeachesLessonsUntilSkipped() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(1);
		Phone.waitFor(27);
		assertEquals(2, Config.mode);
		assertTrue(Player.match(-1));
		for (int i = 0; i < 200 && (Config.mode != 3 || RaceGame.currentState != 27); i++)
		{
			Phone.pause(50);
		}
		assertEquals(3, Config.mode);
		Player.idle();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(16);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(0);
		Phone.choose(1);
		Phone.waitFor(16);
	}
}
