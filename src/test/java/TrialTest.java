import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The trial of src/test/resources/trial.jad: 2 plays of 2 s each, then only buying or leaving.
public class TrialTest
{
	@Test
	public void countsPlaysAndStopsPlayAtTheLimits() throws Exception
	{
		Phone.start("src/test/resources/trial.jad");
		Phone.toMainMenu();
		assertEquals(1, Screen.loadRecord("pc")[0]);

		// The next two starts, as Screen.getMenu and RaceGame begin each: the third is past the limit.
		MenuController second = new MenuController();
		second.handleKey(2);
		assertEquals(0, second.state);
		MenuController third = new MenuController();
		third.handleKey(2);
		assertEquals(1, third.state);
		assertEquals(3, Screen.loadRecord("pc")[0]);

		// Play time runs out: the blocking screen, whose left soft key buys.
		Phone.choose(1);
		Phone.waitFor(27);
		Phone.waitFor(25);
		assertEquals(1, Screen.getMenu().state);
		Phone.pause(100); // its soft keys show at the end of its first frame
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("http://localhost/buy", Phone.openedLink());
		assertTrue(GameMidlet.instance.destroyed);
	}
}
